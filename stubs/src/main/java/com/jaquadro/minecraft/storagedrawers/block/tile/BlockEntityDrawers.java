// Stand-in for Storage Drawers: a drawers block entity, itself the group of its drawers.
package com.jaquadro.minecraft.storagedrawers.block.tile;

import com.jaquadro.minecraft.storagedrawers.api.storage.IDrawer;
import com.jaquadro.minecraft.storagedrawers.api.storage.IDrawerGroup;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityDrawers extends BlockEntity implements IDrawerGroup {
    private final Drawer[] drawers;

    /** {@code drawerCount} drawers, each holding up to {@code capacity} items. */
    public BlockEntityDrawers(BlockPos pos, BlockState state, int drawerCount, int capacity) {
        super(pos, state);
        drawers = new Drawer[drawerCount];
        for (int i = 0; i < drawerCount; i++) drawers[i] = new Drawer(capacity);
    }

    public IDrawerGroup getGroup() {
        return this;
    }

    @Override
    public int getDrawerCount() {
        return drawers.length;
    }

    @Override
    public Drawer getDrawer(int slot) {
        return drawers[slot];
    }

    public static class Drawer implements IDrawer {
        private int capacity;
        private int stored;
        private boolean enabled = true;
        private boolean unlimited;

        Drawer(int capacity) {
            this.capacity = capacity;
        }

        /** Host: sets the stored count (capped at the capacity unless unlimited). */
        public void setStoredItemCount(int count) {
            stored = unlimited ? count : Math.min(count, capacity);
        }

        /** Host: sets the capacity, enabled and unlimited flags (e.g. after upgrades). */
        public void configure(int capacity, boolean enabled, boolean unlimited) {
            this.capacity = capacity;
            this.enabled = enabled;
            this.unlimited = unlimited;
        }

        @Override
        public int getStoredItemCount() {
            return stored;
        }

        @Override
        public int getMaxCapacity() {
            return unlimited ? Integer.MAX_VALUE : capacity;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean isUnlimited() {
            return unlimited;
        }
    }
}
