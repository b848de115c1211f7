// Stand-in for Applied Energistics 2 API: the energy units AE2 can display.
package appeng.api.config;

public enum PowerUnits {
    AE, FE
}
