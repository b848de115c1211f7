// Stand-in for Mekanism: the kinds of things a machine side can transmit.
package mekanism.common.lib.transmitter;

public enum TransmissionType {
    ENERGY, FLUID, CHEMICAL, ITEM, HEAT
}
