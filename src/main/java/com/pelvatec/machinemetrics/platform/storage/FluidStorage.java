/*
 * Exposes a neighbour's tanks by index, with long capacities and amounts; fill and drain flags
 * default to false unless an implementation overrides them.
 */
package com.pelvatec.machinemetrics.platform.storage;

/**
 * Loader-neutral view of a neighbouring container's tanks.
 */
public interface FluidStorage {
    int getTanks();

    /** Capacity of the given tank. */
    long getTankCapacity(int tank);

    boolean isTankEmpty(int tank);

    /** Current fluid amount in the given tank. */
    long getTankAmount(int tank);

    default boolean canFill() {
        return false;
    }

    default boolean canDrain() {
        return false;
    }
}
