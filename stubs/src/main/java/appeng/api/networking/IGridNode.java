// Stand-in for Applied Energistics 2 API: a node of a grid.
package appeng.api.networking;

import net.minecraft.server.level.ServerLevel;

public interface IGridNode {
    IGrid getGrid();

    ServerLevel getLevel();

    int getUsedChannels();

    int getMaxChannels();
}
