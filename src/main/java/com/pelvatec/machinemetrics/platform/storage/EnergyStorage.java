/*
 * Exposes a neighbour's stored and maximum energy; both transfer flags default to false unless
 * overridden.
 */
package com.pelvatec.machinemetrics.platform.storage;

/**
 * Loader-neutral view of a neighbouring container's energy store.
 */
public interface EnergyStorage {
    int getEnergyStored();
    int getMaxEnergyStored();

    default boolean canReceive() {
        return false;
    }

    default boolean canExtract() {
        return false;
    }
}
