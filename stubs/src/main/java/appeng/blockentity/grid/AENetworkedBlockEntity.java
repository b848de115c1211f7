// Stand-in for Applied Energistics 2: a block entity with one grid node, exposed on every side.
package appeng.blockentity.grid;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.me.GridNode;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AENetworkedBlockEntity extends BlockEntity implements IInWorldGridNodeHost {
    private final GridNode mainNode = new GridNode(this);

    public AENetworkedBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Host: the node to add to a Grid and to connect. */
    public GridNode getMainNode() {
        return mainNode;
    }

    @Override
    public @Nullable IGridNode getGridNode(@Nullable Direction dir) {
        return mainNode;
    }
}
