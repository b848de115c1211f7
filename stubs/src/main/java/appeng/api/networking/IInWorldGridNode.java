// Stand-in for Applied Energistics 2 API: a grid node that sits at a block position.
package appeng.api.networking;

import net.minecraft.core.BlockPos;

public interface IInWorldGridNode extends IGridNode {
    BlockPos getLocation();
}
