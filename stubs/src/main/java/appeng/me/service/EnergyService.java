// Stand-in for Applied Energistics 2: a grid's energy buffer with average usage and injection per tick.
package appeng.me.service;

import appeng.api.networking.energy.IEnergyService;

public class EnergyService implements IEnergyService {
    private double storedPower;
    private double maxStoredPower;
    private double avgPowerUsage;
    private double avgPowerInjection;

    /** Host: sets the buffer (stored is clamped to [0, max]). */
    public void setBuffer(double stored, double max) {
        maxStoredPower = max;
        storedPower = Math.max(0, Math.min(stored, max));
    }

    /** Host: sets the average usage and injection per tick. */
    public void setAverages(double usage, double injection) {
        avgPowerUsage = usage;
        avgPowerInjection = injection;
    }

    /** Host: one tick, the buffer takes the injection and pays the usage. */
    public void tick() {
        setBuffer(storedPower + avgPowerInjection - avgPowerUsage, maxStoredPower);
    }

    @Override
    public double getStoredPower() {
        return storedPower;
    }

    @Override
    public double getMaxStoredPower() {
        return maxStoredPower;
    }

    @Override
    public double getAvgPowerUsage() {
        return avgPowerUsage;
    }

    @Override
    public double getAvgPowerInjection() {
        return avgPowerInjection;
    }

    /** Powered while the buffer holds energy or the injection covers the usage. */
    @Override
    public boolean isNetworkPowered() {
        return storedPower > 0 || (avgPowerInjection > 0 && avgPowerInjection >= avgPowerUsage);
    }
}
