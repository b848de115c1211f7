/*
 * Resolves item, fluid and energy storage at a block position through one replaceable Lookup. The
 * static wrappers call the installed Lookup and turn any Throwable into null, so callers see only
 * two outcomes: a storage or null. The adjacency helpers build on the item and fluid wrappers.
 * They look one block out from pos and query the neighbour from its facing side.
 */
package com.pelvatec.machinemetrics.platform.storage;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Storage lookup hooks. Installed by the loader entrypoint; the default lookup
 * resolves nothing. Implementations return the platform storage exposed as the
 * interfaces in this package, or {@code null} when the side exposes none.
 */
public final class StorageAccess {
    private StorageAccess() {}

    public interface Lookup {
        @Nullable ItemStorage item(Level level, BlockPos pos, @Nullable Direction side);
        @Nullable FluidStorage fluid(Level level, BlockPos pos, @Nullable Direction side);
        @Nullable EnergyStorage energy(Level level, BlockPos pos, @Nullable Direction side);
    }

    /**
     * Returns null for every kind, so before setLookup all queries and both adjacency checks
     * report nothing.
     */
    private static Lookup lookup = new Lookup() {
        @Override
        public ItemStorage item(Level level, BlockPos pos, Direction side) {
            return null;
        }

        @Override
        public FluidStorage fluid(Level level, BlockPos pos, Direction side) {
            return null;
        }

        @Override
        public EnergyStorage energy(Level level, BlockPos pos, Direction side) {
            return null;
        }
    };

    /**
     * Replaces the lookup for all later calls. A null impl makes each wrapper catch the resulting
     * NullPointerException and return null.
     */
    public static void setLookup(Lookup impl) {
        lookup = impl;
    }

    /** Item storage behind {@code pos} on {@code side}, or null when none is exposed or lookup fails. */
    public static @Nullable ItemStorage item(Level level, BlockPos pos, @Nullable Direction side) {
        try {
            return lookup.item(level, pos, side);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Fluid storage behind {@code pos} on {@code side}, or null when none is exposed or lookup fails. */
    public static @Nullable FluidStorage fluid(Level level, BlockPos pos, @Nullable Direction side) {
        try {
            return lookup.fluid(level, pos, side);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Energy storage behind {@code pos} on {@code side}, or null when none is exposed or lookup fails. */
    public static @Nullable EnergyStorage energy(Level level, BlockPos pos, @Nullable Direction side) {
        try {
            return lookup.energy(level, pos, side);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** True when the loaded, non-empty block one step out on {@code side} exposes any item slot. */
    public static boolean hasAdjacentItemTarget(Level level, BlockPos pos, Direction side) {
        if (level == null || pos == null || side == null) {
            return false;
        }
        try {
            BlockPos adjPos = pos.relative(side);
            // An unloaded or empty neighbour returns false without consulting the lookup.
            if (!level.isLoaded(adjPos) || level.isEmptyBlock(adjPos)) {
                return false;
            }
            // The neighbour is asked about its own face that touches pos. For example, side NORTH
            // checks the block at pos.north() on its SOUTH face.
            ItemStorage adjStorage = item(level, adjPos, side.getOpposite());
            // A storage exposing zero slots does not count as a target.
            return adjStorage != null && adjStorage.getSlots() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** True when the loaded, non-empty block one step out on {@code side} exposes any fluid tank. */
    public static boolean hasAdjacentFluidTarget(Level level, BlockPos pos, Direction side) {
        if (level == null || pos == null || side == null) {
            return false;
        }
        try {
            BlockPos adjPos = pos.relative(side);
            if (!level.isLoaded(adjPos) || level.isEmptyBlock(adjPos)) {
                return false;
            }
            FluidStorage adjStorage = fluid(level, adjPos, side.getOpposite());
            // As with items, a store exposing zero tanks is not a target.
            return adjStorage != null && adjStorage.getTanks() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
