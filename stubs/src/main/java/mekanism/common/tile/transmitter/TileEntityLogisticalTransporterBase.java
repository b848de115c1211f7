// Stand-in for Mekanism: the block entity of a logistical transporter.
package mekanism.common.tile.transmitter;

import mekanism.common.content.network.transmitter.LogisticalTransporterBase;
import mekanism.common.tier.TransporterTier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityLogisticalTransporterBase extends BlockEntity {
    private final LogisticalTransporterBase transmitter;

    public TileEntityLogisticalTransporterBase(BlockPos pos, BlockState state, TransporterTier tier) {
        super(pos, state);
        transmitter = new LogisticalTransporterBase(tier);
    }

    public LogisticalTransporterBase getTransmitter() {
        return transmitter;
    }
}
