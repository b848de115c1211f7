// Stand-in for Applied Energistics 2 API: a grid's energy service (values in AE).
package appeng.api.networking.energy;

public interface IEnergyService {
    double getStoredPower();

    double getMaxStoredPower();

    double getAvgPowerUsage();

    double getAvgPowerInjection();

    boolean isNetworkPowered();
}
