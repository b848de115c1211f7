/*
 * Measures how much a block stores by querying its item, fluid and energy capabilities, then
 * reports one kind as a StorageCapacity. readCapacity first notes which kinds the aimed face
 * exposes. It then resolves one handler per kind through the resolve helpers, which try the aimed
 * face, then the unsided query, then every side; the safe helpers turn any thrown error into null.
 * Per-kind totals are summed and capped at INFINITE_THRESHOLD, and a ranking picks one kind,
 * preferring the kind the aimed face alone exposes. Blocks with no item capability fall back to
 * vanilla Container slots.
 */
package com.pelvatec.machinemetrics.storage;

import com.pelvatec.machinemetrics.compat.CompatRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Inspects arbitrary block positions to determine storage capacity
 * and current occupancy from the item, fluid, and energy capabilities.
 *
 * <p>This reader itself does no caching.</p>
 */
public class BlockCapacityReader {

    /** What storage type was successfully resolved. */
    public enum StorageType { NONE, ITEM, FLUID, ENERGY }

    /**
     * Aggregate storage capacity from the detected capabilities.
     *
     * @param type        The primary storage type
     * @param current     Total current occupancy
     * @param max         Total maximum capacity
     * @param isInfinite  True if unlimited storage detected
     * @param hasStorage  False if block has no detectable storage capabilities
     */
    public record StorageCapacity(
        StorageType type,
        long current,
        long max,
        boolean isInfinite,
        boolean hasStorage
    ) {
        /**
         * Shared result for unloaded positions, missing block entities and blocks where no kind
         * was selected; in the shown code only this instance has hasStorage false.
         */
        public static final StorageCapacity EMPTY = new StorageCapacity(StorageType.NONE, 0, 0, false, false);
    }

    private static final Direction[] ALL_SIDES = {null, Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /**
     * Half of Long.MAX_VALUE, so adding two values already capped at this bound cannot overflow
     * before Math.min clamps the sum back down.
     */
    private static final long INFINITE_THRESHOLD = 0x3FFF_FFFF_FFFF_FFFFL; // ~4.6 quintillion (infinite tanks)

    public static StorageCapacity readCapacity(Level level, BlockPos pos) {
        return readCapacity(level, pos, null);
    }

    /**
     * hitFace may be null; face detection is then skipped, and only the resolve order and the
     * auto-detect ranking decide the kind. An unloaded position returns EMPTY before any
     * capability is touched.
     */
    public static StorageCapacity readCapacity(Level level, BlockPos pos, Direction hitFace) {
        if (level == null || pos == null || !level.isLoaded(pos)) return StorageCapacity.EMPTY;

        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return StorageCapacity.EMPTY;

        // 1. Probe hit face for capabilities to detect directional I/O configuration
        boolean hitFaceHasItems = false;
        boolean hitFaceHasFluids = false;
        boolean hitFaceHasEnergy = false;

        // Each probe is wrapped on its own so a failure in one kind leaves the other flags intact.
        // A face counts as exposing items or fluids with at least one slot or tank, and energy
        // only with capacity above zero.
        if (hitFace != null) {
            try {
                ResourceHandler<ItemResource> h = safeItem(level, pos, hitFace);
                if (h != null && h.size() > 0) hitFaceHasItems = true;
            } catch (Throwable t) {}
            try {
                ResourceHandler<FluidResource> ft = safeFluid(level, pos, hitFace);
                if (ft != null && ft.size() > 0) hitFaceHasFluids = true;
            } catch (Throwable t) {}
            try {
                EnergyHandler eh = safeEnergy(level, pos, hitFace);
                if (eh != null && eh.getCapacityAsLong() > 0L) hitFaceHasEnergy = true;
            } catch (Throwable t) {}
        }

        // 2. Resolve Item handler (try hit face, then All Sides if none detected, then other sides)
        long totalItemCurrent = 0;
        long totalItemMax = 0;
        boolean isItemInfinite = false;
        boolean hasItemCapability = false;

        // Only the first qualifying handler is read and nothing from other sides is added in, so a
        // block with separate handlers per side reports just one of them.
        ResourceHandler<ItemResource> itemHandler = resolveItemHandler(level, pos, hitFace);
        if (itemHandler != null && itemHandler.size() > 0) {
            hasItemCapability = true;
            int slots = itemHandler.size();
            for (int i = 0; i < slots; i++) {
                totalItemCurrent += itemHandler.getAmountAsLong(i);
                long limit = itemHandler.getCapacityAsLong(i, itemHandler.getResource(i));
                // Any slot limit at or above Integer.MAX_VALUE marks the whole item total
                // infinite; a slot reporting 2147483647, for example, counts as INFINITE_THRESHOLD
                // rather than its literal value.
                if (limit >= Integer.MAX_VALUE || limit >= INFINITE_THRESHOLD) {
                    isItemInfinite = true;
                    limit = INFINITE_THRESHOLD;
                }
                // Saturate so many infinite slots cannot overflow the total
                totalItemMax = Math.min(totalItemMax + limit, INFINITE_THRESHOLD);
            }
        }

        // Vanilla Container fallback check (NeoForge capability probe failed)
        if (!hasItemCapability && be instanceof Container container) {
            try {
                // Runs only when no capability handler with slots was found. If the container
                // throws partway, the counts gathered before the error are kept.
                int size = container.getContainerSize();
                if (size > 0) {
                    hasItemCapability = true;
                    for (int i = 0; i < size; i++) {
                        ItemStack stack = container.getItem(i);
                        if (!stack.isEmpty()) totalItemCurrent += stack.getCount();
                        // Fallback vanilla container stack limits
                        int slotMax = stack.isEmpty() ? container.getMaxStackSize() : Math.min(container.getMaxStackSize(), stack.getMaxStackSize());
                        totalItemMax += slotMax;
                    }
                }
            } catch (Throwable ignored) {}
        }

        // 3. Resolve Fluid handler (try hit face, then All Sides if none detected, then other sides)
        long totalFluidCurrent = 0;
        long totalFluidMax = 0;
        boolean isFluidInfinite = false;
        boolean hasFluidCapability = false;

        ResourceHandler<FluidResource> fluidHandler = resolveFluidHandler(level, pos, hitFace);
        if (fluidHandler != null && fluidHandler.size() > 0) {
            hasFluidCapability = true;
            int tanks = fluidHandler.size();
            for (int i = 0; i < tanks; i++) {
                var resource = fluidHandler.getResource(i);
                // Capacity is asked for the resource currently held in the tank, so the reported
                // limit can depend on the tank's contents.
                long cap = fluidHandler.getCapacityAsLong(i, resource);
                if (cap >= Integer.MAX_VALUE || cap >= INFINITE_THRESHOLD) {
                    isFluidInfinite = true;
                    cap = INFINITE_THRESHOLD;
                }
                // Saturate so many infinite tanks cannot overflow the total
                totalFluidMax = Math.min(totalFluidMax + cap, INFINITE_THRESHOLD);
                totalFluidCurrent += fluidHandler.getAmountAsLong(i);
            }
        }

        // 4. Resolve Energy storage (try hit face then All Sides if none detected, then other sides)
        long totalEnergyCurrent = 0;
        long totalEnergyMax = 0;
        boolean isEnergyInfinite = false;
        boolean hasEnergyCapability = false;

        var energyStorage = resolveEnergyStorage(level, pos, hitFace);
        // A handler reporting zero capacity is treated as absent, matching the test
        // resolveEnergyStorage applies.
        if (energyStorage != null && energyStorage.getCapacityAsLong() > 0) {
            hasEnergyCapability = true;
            long cap = energyStorage.getCapacityAsLong();
            if (cap >= Integer.MAX_VALUE || cap >= INFINITE_THRESHOLD) {
                isEnergyInfinite = true;
                cap = INFINITE_THRESHOLD;
            }
            // Only one handler is read, so no saturation is needed; cap is already at most
            // INFINITE_THRESHOLD.
            totalEnergyMax += cap;
            totalEnergyCurrent += energyStorage.getAmountAsLong();
        }

        // 5. Pick the best match
        StorageType selectedType = StorageType.NONE;
        long selectedCurrent = 0;
        long selectedMax = 0;
        boolean selectedInfinite = false;

        // Priority 0: Aiming face detection
        if (hitFace != null) {
            // Face priority applies only when exactly one kind is exposed on the aimed face and
            // that kind's resolved total is nonzero; a face exposing both items and fluids falls
            // through to auto-detect.
            if (hitFaceHasFluids && !hitFaceHasItems && !hitFaceHasEnergy && totalFluidMax > 0) {
                selectedType = StorageType.FLUID;
            } else if (hitFaceHasEnergy && !hitFaceHasItems && !hitFaceHasFluids && totalEnergyMax > 0) {
                selectedType = StorageType.ENERGY;
            } else if (hitFaceHasItems && !hitFaceHasFluids && !hitFaceHasEnergy && totalItemMax > 0) {
                selectedType = StorageType.ITEM;
            }
        }

        // Priority 1: Auto-Detect based on block resources presence
        if (selectedType == StorageType.NONE) {
            boolean hasOnlyItems = totalItemMax > 0 && totalFluidMax == 0 && totalEnergyMax == 0;
            boolean hasOnlyFluids = totalFluidMax > 0 && totalItemMax == 0 && totalEnergyMax == 0;
            boolean hasOnlyEnergy = totalEnergyMax > 0 && totalItemMax == 0 && totalFluidMax == 0;

            if (hasOnlyItems) {
                selectedType = StorageType.ITEM;
            } else if (hasOnlyFluids) {
                selectedType = StorageType.FLUID;
            } else if (hasOnlyEnergy) {
                selectedType = StorageType.ENERGY;
            } else if (CompatRegistry.isFluidTankBlock(level, pos) && totalFluidMax > 0) {
                selectedType = StorageType.FLUID;
            } else if (totalFluidMax > 0 && (totalItemMax <= 512 || totalFluidMax >= totalItemMax)) {
                selectedType = StorageType.FLUID;
            } else if (totalEnergyMax > 0 && totalItemMax <= 512 && totalFluidMax == 0) {
                selectedType = StorageType.ENERGY;
            } else if (totalItemMax > 0 && totalItemMax > totalFluidMax) {
                // Otherwise priority to Items
                selectedType = StorageType.ITEM;
            } else if (totalFluidMax > 0) {
                selectedType = StorageType.FLUID;
            } else if (totalEnergyMax > 0) {
                selectedType = StorageType.ENERGY;
            }
        }

        // Only the chosen kind's totals are returned; the figures for the other kinds are
        // discarded.
        switch (selectedType) {
            case ITEM -> {
                selectedCurrent = totalItemCurrent;
                selectedMax = totalItemMax;
                if (isItemInfinite) selectedInfinite = true;
            }
            case FLUID -> {
                selectedCurrent = totalFluidCurrent;
                selectedMax = totalFluidMax;
                if (isFluidInfinite) selectedInfinite = true;
            }
            case ENERGY -> {
                selectedCurrent = totalEnergyCurrent;
                selectedMax = totalEnergyMax;
                if (isEnergyInfinite) selectedInfinite = true;
            }
            default -> {
                return StorageCapacity.EMPTY;
            }
        }

        // If capacity is zero and it isn't infinite, report no storage
        if (selectedMax == 0 && !selectedInfinite) {
            return StorageCapacity.EMPTY;
        }
        // Every infinite result reports exactly INFINITE_THRESHOLD as its max, so one fixed value
        // marks unlimited storage.
        if (selectedInfinite || selectedMax >= INFINITE_THRESHOLD) {
            selectedInfinite = true;
            selectedMax = INFINITE_THRESHOLD;
        }

        return new StorageCapacity(selectedType, selectedCurrent, selectedMax, selectedInfinite, true);
    }

    /**
     * Returns the first item handler with at least one slot, trying the aimed face, then the
     * unsided query, then all six directions in Direction order; the loop may query the aimed face
     * again. Returns null when none qualifies.
     */
    private static ResourceHandler<ItemResource> resolveItemHandler(Level level, BlockPos pos, Direction hitFace) {
        // 1. Try AIMING face
        if (hitFace != null) {
            var h = safeItem(level, pos, hitFace);
            if (h != null && h.size() > 0) return h;
        }
        // 2. Try All Sides
        var h = safeItem(level, pos, null);
        if (h != null && h.size() > 0) return h;
        // 3. Try others
        for (Direction side : Direction.values()) {
            h = safeItem(level, pos, side);
            if (h != null && h.size() > 0) return h;
        }
        return null;
    }

    /**
     * Catches any Throwable from the lookup, so a block that fails here yields null instead of
     * aborting the whole read.
     */
    private static ResourceHandler<ItemResource> safeItem(Level level, BlockPos pos, Direction side) {
        try {
            return level.getCapability(Capabilities.Item.BLOCK, pos, side);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the same order and the same slot-count test as resolveItemHandler, applied to fluid
     * tanks.
     */
    private static ResourceHandler<FluidResource> resolveFluidHandler(Level level, BlockPos pos, Direction hitFace) {
        // 1. Try AIMING face
        if (hitFace != null) {
            var h = safeFluid(level, pos, hitFace);
            if (h != null && h.size() > 0) return h;
        }
        // 2. Try All Sides
        var h = safeFluid(level, pos, null);
        if (h != null && h.size() > 0) return h;
        // 3. Try others
        for (Direction side : Direction.values()) {
            h = safeFluid(level, pos, side);
            if (h != null && h.size() > 0) return h;
        }
        return null;
    }

    private static ResourceHandler<FluidResource> safeFluid(Level level, BlockPos pos, Direction side) {
        try {
            return level.getCapability(Capabilities.Fluid.BLOCK, pos, side);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the same order as the other resolvers, but a handler qualifies only with capacity above
     * zero.
     */
    private static EnergyHandler resolveEnergyStorage(Level level, BlockPos pos, Direction hitFace) {
        // 1. Try AIMING face
        if (hitFace != null) {
            var s = safeEnergy(level, pos, hitFace);
            if (s != null && s.getCapacityAsLong() > 0) return s;
        }
        // 2. Try All Sides
        var s = safeEnergy(level, pos, null);
        if (s != null && s.getCapacityAsLong() > 0) return s;
        // 3. Try others
        for (Direction side : Direction.values()) {
            s = safeEnergy(level, pos, side);
            if (s != null && s.getCapacityAsLong() > 0) return s;
        }
        return null;
    }

    private static EnergyHandler safeEnergy(Level level, BlockPos pos, Direction side) {
        try {
            return level.getCapability(Capabilities.Energy.BLOCK, pos, side);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
