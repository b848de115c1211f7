// Stand-in for Applied Energistics 2: its config (only the client's selected energy unit).
package appeng.core;

import appeng.api.config.PowerUnits;

public final class AEConfig {
    private static final AEConfig INSTANCE = new AEConfig();
    private PowerUnits selectedEnergyUnit = PowerUnits.AE;

    private AEConfig() {}

    public static AEConfig instance() {
        return INSTANCE;
    }

    public PowerUnits getSelectedEnergyUnit() {
        return selectedEnergyUnit;
    }

    public void setSelectedEnergyUnit(PowerUnits unit) {
        selectedEnergyUnit = unit;
    }
}
