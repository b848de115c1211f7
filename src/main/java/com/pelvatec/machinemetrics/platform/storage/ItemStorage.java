/*
 * Exposes a neighbour's item slots by index with per-slot limits; insert and extract flags default
 * to false unless overridden.
 */
package com.pelvatec.machinemetrics.platform.storage;

import net.minecraft.world.item.ItemStack;

/**
 * Loader-neutral view of a neighbouring container's item slots.
 */
public interface ItemStorage {
    int getSlots();
    ItemStack getStackInSlot(int slot);
    int getSlotLimit(int slot);

    default boolean canInsert() {
        return false;
    }

    default boolean canExtract() {
        return false;
    }
}
