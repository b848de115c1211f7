// Stand-in for Functional Storage: a drawer block entity (slots of one item each, an upgrade multiplier).
package com.buuz135.functionalstorage.block.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ControllableDrawerTile extends BlockEntity {
    public boolean isCreative;
    /** Storage upgrade multiplier applied to every slot's base limit. */
    public int mult = 1;
    private final DrawerStorage storage;

    public ControllableDrawerTile(BlockPos pos, BlockState state, int slots, int slotLimit) {
        super(pos, state);
        storage = new DrawerStorage(slots, slotLimit);
    }

    public DrawerStorage getStorage() {
        return storage;
    }

    /** The drawer's slots; a slot's stack may hold more than a normal stack. */
    public static class DrawerStorage {
        private final ItemStack[] stacks;
        private final int slotLimit;

        DrawerStorage(int slots, int slotLimit) {
            stacks = new ItemStack[slots];
            java.util.Arrays.fill(stacks, ItemStack.EMPTY);
            this.slotLimit = slotLimit;
        }

        /** Host: sets the contents of {@code slot}. */
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }

        public int getSlots() {
            return stacks.length;
        }

        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        /** The slot's base limit, before the tile's multiplier. */
        public int getSlotLimit(int slot) {
            return slotLimit;
        }
    }
}
