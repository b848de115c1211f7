/*
 * Tests the storage adapters for barrels and two drawer mods against block entities built inside
 * the tests. Each case checks totals through the Forge server sampler or the adapter directly:
 * stored and maximum item counts, the condition that makes storage infinite, and blocks the
 * adapter must turn away, such as a vanilla chest or a fluid drawer. A barrel subclass supplies
 * its own item capability so a test can set the slot limit.
 */
package com.pelvatec.machinemetrics.compat.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.compat.CompatRegistry;
import com.pelvatec.machinemetrics.forge.telemetry.ForgeServerTelemetrySampler;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import com.buuz135.functionalstorage.block.tile.ControllableDrawerTile;
import com.jaquadro.minecraft.storagedrawers.block.tile.BlockEntityDrawers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GameSession;
import standin.StorageBlockEntity;

class StorageAdaptersTest {
    static GameSession game;
    /**
     * Stacks to 64, while PEARL stacks to 16, so the two items give slots of different sizes.
     */
    static final Item IRON = new Item();
    static final Item PEARL = new Item(16);
    /**
     * The maximum capacity expected once storage reads as infinite.
     */
    static final long INFINITE = Long.MAX_VALUE / 2;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("neoforge");
    }

    /**
     * A Sophisticated Storage barrel (27 slots) with a tier and an optional custom name; its item
     * capability reports no slot limit (0) unless set, which the adapter reads as the stack size.
     */
    static class Barrel extends StorageBlockEntity implements Nameable {
        Component customName;
        long slotCapacity;

        Barrel(BlockPos pos) {
            super(pos, GameSession.state("sophisticatedstorage:barrel"), 27, 0, 0, 0);
        }

        /**
         * Read by the adapter for the HUD title, which the test expects as "Iron Barrel".
         */
        public String getStorageTier() { return "iron"; }
        @Override public Component getName() { return getBlockState().getBlock().getName(); }
        @Override public Component getCustomName() { return customName; }

        @Override
        public Object capability(Object token, Direction side) {
            // Only the item capability is replaced; every other token falls through to the base
            // block entity.
            if (token != Capabilities.Item.BLOCK) return super.capability(token, side);
            // A new view over the live slots on each call, so items added later are seen; every
            // slot reports the same capacity.
            return new ResourceHandler<ItemResource>() {
                @Override public int size() { return slots.length; }
                @Override public ItemResource getResource(int i) { return ItemResource.of(slots[i]); }
                @Override public long getAmountAsLong(int i) { return slots[i].getCount(); }
                @Override public long getCapacityAsLong(int i, ItemResource resource) { return slotCapacity; }
            };
        }
    }

    @Test
    void sophisticatedBarrelShowsItsTierNameAndFill() {
        BlockPos pos = new BlockPos(0, 64, 0);
        Barrel barrel = new Barrel(pos);
        barrel.addItems(0, PEARL, 10);
        barrel.addItems(5, IRON, 60);
        game.level.setBlockEntity(barrel);
        game.aimAt(pos, Direction.SOUTH);
        game.tick();
        // The title joins the tier with the block's name.
        assertEquals("Iron Barrel", game.frame().drawnText().get(0));

        TelemetryData data = ForgeServerTelemetrySampler.sampleTargetBlock(game.level, pos, Direction.SOUTH);
        assertTrue(data.hasStorage());
        assertEquals(70, data.storageCurrent());
        assertEquals(16 + 26 * 64, data.storageMax(), "pearls' slot holds 16, the others 64");

        barrel.slotCapacity = 1L << 62; // unlimited: the 27 slots' sum passes the long range
        assertTrue(SophisticatedStorageAdapter.inspectStorage(game.level, pos, Direction.SOUTH).orElseThrow().isInfinite());

        barrel.customName = Component.literal("Ores");
        // A custom name replaces the tier title.
        assertEquals("Ores", SophisticatedStorageAdapter.resolveDisplayName(game.level, pos).orElseThrow());
        BlockPos chest = new BlockPos(0, 64, 2);
        game.placeStorage("minecraft:chest", chest, 27, 0, 0, 0);
        assertTrue(SophisticatedStorageAdapter.resolveDisplayName(game.level, chest).isEmpty());
        // A vanilla chest is not handled by this adapter, so it gives neither a name nor storage
        // data.
        assertTrue(SophisticatedStorageAdapter.inspectStorage(game.level, chest, Direction.UP).isEmpty());
    }

    @Test
    void functionalStorageDrawerAppliesItsMultiplierAndCreativeFlag() {
        BlockPos pos = new BlockPos(0, 64, 10);
        var drawer = new ControllableDrawerTile(pos, GameSession.state("functionalstorage:oak_2"), 2, 1024);
        // A multiplier of 4 raises each 1024 slot to 4096, so slot 1's 2000 items fit and the
        // maximum is 2 × 1024 × 4 = 8192.
        drawer.mult = 4;
        drawer.getStorage().setStackInSlot(0, new ItemStack(IRON, 100));
        drawer.getStorage().setStackInSlot(1, new ItemStack(IRON, 2000));
        game.level.setBlockEntity(drawer);

        TelemetryData data = ForgeServerTelemetrySampler.sampleTargetBlock(game.level, pos, Direction.SOUTH);
        assertTrue(data.hasStorage());
        // 100 + 2000 items across both slots.
        assertEquals(2100, data.storageCurrent());
        assertEquals(2 * 1024 * 4, data.storageMax());

        // The creative flag alone makes the drawer infinite.
        drawer.isCreative = true;
        assertTrue(DrawerStorageAdapter.inspectDrawer(game.level, pos, Direction.SOUTH).orElseThrow().isInfinite());

        BlockPos tank = new BlockPos(0, 64, 12);
        // A fluid drawer fails the drawer check, so the adapter returns no item data.
        game.level.setBlockEntity(new ControllableDrawerTile(tank, GameSession.state("functionalstorage:fluid_1"), 1, 1024));
        assertFalse(CompatRegistry.isDrawerBlock(game.level, tank), "fluid drawers are tanks");
        assertTrue(DrawerStorageAdapter.inspectDrawer(game.level, tank, Direction.SOUTH).isEmpty());
    }

    @Test
    void storageDrawersSkipDisabledDrawersAndAnUnlimitedOneMakesThemInfinite() {
        BlockPos pos = new BlockPos(0, 64, 20);
        // Four drawers of 2048 each; only drawers 0 and 1 hold items.
        var drawers = new BlockEntityDrawers(pos, GameSession.state("storagedrawers:oak_full_drawers_4"), 4, 2048);
        game.level.setBlockEntity(drawers);
        drawers.getDrawer(0).setStoredItemCount(500);
        drawers.getDrawer(1).setStoredItemCount(300);
        // Reconfigured with both flags false, drawer 1 drops out of the totals below, which leave
        // out both its 300 items and its 2048 capacity.
        drawers.getDrawer(1).configure(2048, false, false);

        var data = DrawerStorageAdapter.inspectDrawer(game.level, pos, Direction.SOUTH).orElseThrow();
        assertEquals(500, data.storedItems());
        assertEquals(3 * 2048, data.maxCapacity());
        assertFalse(data.isInfinite());

        // Drawer 2 set with both flags true makes the whole block infinite, and the maximum
        // becomes INFINITE instead of a sum.
        drawers.getDrawer(2).configure(2048, true, true);
        data = DrawerStorageAdapter.inspectDrawer(game.level, pos, Direction.SOUTH).orElseThrow();
        assertTrue(data.isInfinite());
        assertEquals(INFINITE, data.maxCapacity());
    }
}
