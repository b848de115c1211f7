// Stand-in for Mekanism API: a block entity's chemical tanks as seen from a side (null = unsided).
package mekanism.api.chemical;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;

public interface ISidedChemicalHandler {
    int getCountChemicalTanks(@Nullable Direction side);

    ChemicalStack getChemicalInTank(int tank, @Nullable Direction side);

    long getChemicalTankCapacity(int tank, @Nullable Direction side);
}
