// Stand-in for Forge: energy storage exposed as a capability.
package net.minecraftforge.energy;

public interface IEnergyStorage {
    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
