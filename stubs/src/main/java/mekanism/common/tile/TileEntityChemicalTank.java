// Stand-in for Mekanism: a chemical tank block entity (one tank) with side configuration.
package mekanism.common.tile;

import mekanism.api.RelativeSide;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ISidedChemicalHandler;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class TileEntityChemicalTank extends BlockEntity implements ISidedChemicalHandler {
    private final TileComponentConfig config = new TileComponentConfig();
    private final long capacity;
    private ChemicalStack stored = ChemicalStack.EMPTY;

    public TileEntityChemicalTank(BlockPos pos, BlockState state, long capacity) {
        super(pos, state);
        this.capacity = capacity;
    }

    /** Host: sets the tank's contents (the amount is capped at the capacity). */
    public void setStack(ChemicalStack stack) {
        stored = stack.getAmount() > capacity ? new ChemicalStack(stack.getChemical(), capacity) : stack;
    }

    public TileComponentConfig getConfig() {
        return config;
    }

    /** The tank shows on every side, unless a CHEMICAL side config is set up and marks that side NONE. */
    private boolean exposes(@Nullable Direction side) {
        ConfigInfo info = config.getConfig(TransmissionType.CHEMICAL);
        if (side == null || info == null) return true;
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        return info.getDataType(RelativeSide.byDirections(facing, side)) != DataType.NONE;
    }

    @Override
    public int getCountChemicalTanks(@Nullable Direction side) {
        return exposes(side) ? 1 : 0;
    }

    @Override
    public ChemicalStack getChemicalInTank(int tank, @Nullable Direction side) {
        return tank == 0 && exposes(side) ? stored : ChemicalStack.EMPTY;
    }

    @Override
    public long getChemicalTankCapacity(int tank, @Nullable Direction side) {
        return tank == 0 && exposes(side) ? capacity : 0;
    }
}
