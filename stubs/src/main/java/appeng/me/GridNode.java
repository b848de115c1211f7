// Stand-in for Applied Energistics 2: a grid node of a block entity, with its channel use.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IInWorldGridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public class GridNode implements IInWorldGridNode {
    private final BlockEntity owner;
    private IGrid grid;
    private int usedChannels;
    private int maxChannels = 8;

    public GridNode(BlockEntity owner) {
        this.owner = owner;
    }

    void setGrid(IGrid grid) {
        this.grid = grid;
    }

    /** Host: sets the channels in use and the channel limit. */
    public void setChannels(int used, int max) {
        usedChannels = used;
        maxChannels = max;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) owner.getLevel();
    }

    @Override
    public BlockPos getLocation() {
        return owner.getBlockPos();
    }

    @Override
    public int getUsedChannels() {
        return usedChannels;
    }

    @Override
    public int getMaxChannels() {
        return maxChannels;
    }
}
