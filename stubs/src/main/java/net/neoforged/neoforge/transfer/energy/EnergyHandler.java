// Stand-in for NeoForge: energy storage with long amounts (transfer API).
package net.neoforged.neoforge.transfer.energy;

public interface EnergyHandler {
    long getAmountAsLong();

    long getCapacityAsLong();
}
