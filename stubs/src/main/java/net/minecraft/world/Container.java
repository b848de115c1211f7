// Stand-in for Minecraft (net.minecraft): an inventory of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    default int getMaxStackSize() { return 99; }
}
