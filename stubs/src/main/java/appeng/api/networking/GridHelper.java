// Stand-in for Applied Energistics 2 API: grid lookups by world position.
package appeng.api.networking;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class GridHelper {
    private GridHelper() {}

    /** The block entity at {@code pos} when it hosts grid nodes, else null. */
    public static @Nullable IInWorldGridNodeHost getNodeHost(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof IInWorldGridNodeHost host ? host : null;
    }

    /** The node the host at {@code pos} exposes on {@code side} (null = unsided), else null. */
    public static @Nullable IGridNode getExposedNode(Level level, BlockPos pos, @Nullable Direction side) {
        IInWorldGridNodeHost host = getNodeHost(level, pos);
        return host != null ? host.getGridNode(side) : null;
    }
}
