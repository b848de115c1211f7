// Stand-in for Applied Energistics 2 API: a grid (network) of nodes and its services.
package appeng.api.networking;

import javax.annotation.Nullable;

public interface IGrid {
    Iterable<IGridNode> getNodes();

    /** The grid's service implementing {@code serviceClass}, or null. */
    @Nullable <T> T getService(Class<T> serviceClass);
}
