// Stand-in for Applied Energistics 2 API: a node of a grid.
package appeng.api.networking;

import java.util.List;

public interface IGridNode {
    IGrid getGrid();

    List<IGridConnection> getConnections();

    int getUsedChannels();

    int getMaxChannels();
}
