// Stand-in for Applied Energistics 2 API: a block entity hosting grid nodes in the world.
package appeng.api.networking;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;

public interface IInWorldGridNodeHost {
    /** The node reachable from {@code dir} (null = the unsided node), or null. */
    @Nullable IGridNode getGridNode(@Nullable Direction dir);
}
