/*
 * Drives ForgeServerTelemetrySampler.sampleTargetBlock against blocks placed in one NeoForge game
 * session, started once for the class, and checks the TelemetryData it returns. Each test places
 * its blocks at its own positions because the level is shared. Tests that check a rate take a
 * baseline sample, call TestGame.pause(), change the block and sample again, so that order must be
 * kept. ServerConfig switches turned off in a test are turned back on in a finally block.
 */
package com.pelvatec.machinemetrics.forge.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.config.ServerConfig;
import com.pelvatec.machinemetrics.telemetry.DirectionalIo;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;
import com.pelvatec.machinemetrics.telemetry.TelemetryData.BottleneckState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import standin.GameSession;
import standin.StorageBlockEntity;

/**
 * The server sampler (both loaders), run here on NeoForge so it reads through NeoForge's storage
 * lookup: storage precedence and flags, the disabled mask, inert positions, the aimed face's role.
 */
class ForgeServerTelemetrySamplerTest {
    /**
     * Shared by every test; the positions used never overlap, so one test's blocks don't sit where
     * another test samples.
     */
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("neoforge");
    }

    /**
     * Always aims at UP; the furnace test calls the sampler directly when it needs the DOWN and
     * NORTH faces.
     */
    private static TelemetryData sample(BlockPos pos) {
        return ForgeServerTelemetrySampler.sampleTargetBlock(game.level, pos, Direction.UP);
    }

    /**
     * For the tank block, 27 slots give 1,728 items of room against 1,000 of fluid room, yet the
     * fluid figures are reported: 800 of 1,000.
     */
    @Test
    void storageFiguresFollowPrecedenceWithFlags() throws Exception {
        // A tank block shows its fluid even with more item room; its items are hidden while still.
        StorageBlockEntity tank = game.placeStorage("minecraft:tank", new BlockPos(0, 80, 0), 27, 1, 1000, 0);
        tank.addItems(0, Items.DIRT, 10);
        tank.addFluid(0, Fluids.LAVA, 800);
        TelemetryData first = sample(tank.getBlockPos());
        assertEquals(800, first.storageCurrent());
        assertEquals(1000, first.storageMax());
        assertEquals(1, first.logisticsFlags());
        assertFalse(first.hasItems());
        assertEquals(0, first.disabledMask());
        // The pause separates the baseline from the drained sample, so the 300 removed shows up as
        // a rate; the net rate is negative because fluid left.
        TestGame.pause();
        tank.addFluid(0, Fluids.LAVA, -300);
        TelemetryData drained = sample(tank.getBlockPos());
        assertEquals(500, drained.storageCurrent());
        assertEquals(-2 * drained.fluidThroughput(), drained.netRate(), 1e-3f); // the fluid net rate drives the ETA
        assertEquals(1 | 4, drained.logisticsFlags());

        // Any block with at least as much fluid room as item room is fluid storage too.
        StorageBlockEntity barrel = game.placeStorage("minecraft:barrel", new BlockPos(4, 80, 0), 1, 1, 1000, 0);
        // One slot is 64 items of room against 1,000 of fluid room, so the fluid's 1,000 is the
        // maximum reported.
        barrel.addItems(0, Items.DIRT, 10);
        assertEquals(1000, sample(barrel.getBlockPos()).storageMax());

        // Otherwise the capacity reader picks the larger item store.
        StorageBlockEntity machine = game.placeStorage("minecraft:machine", new BlockPos(8, 80, 0), 27, 1, 1000, 0);
        // Same sizes as the tank block, 1,728 against 1,000, but here the items win: 10 of 27 ×
        // 64, with fluids still flagged as present.
        machine.addItems(0, Items.DIRT, 10);
        machine.addFluid(0, Fluids.LAVA, 800);
        TelemetryData items = sample(machine.getBlockPos());
        assertEquals(10, items.storageCurrent());
        assertEquals(27 * 64, items.storageMax());
        assertTrue(items.hasItems() && items.hasFluids());

        // A creative-sized energy buffer is infinite storage.
        StorageBlockEntity cell = game.placeStorage("minecraft:energy_cell", new BlockPos(12, 80, 0), 0, 0, 0, Integer.MAX_VALUE);
        // No slots or tanks and an energy capacity of Integer.MAX_VALUE; the reported maximum is
        // Long.MAX_VALUE / 2, not the raw capacity.
        cell.addEnergy(1000);
        TelemetryData energy = sample(cell.getBlockPos());
        assertEquals(1000, energy.storageCurrent());
        assertEquals(Long.MAX_VALUE / 2, energy.storageMax());
        assertEquals(1 | 2, energy.logisticsFlags());
        TestGame.pause();
        cell.addEnergy(500);
        TelemetryData charged = sample(cell.getBlockPos());
        assertTrue(charged.energyDelta() > 0);
        // energyDelta is per tick and a game second is 20 ticks, which gives the factor of 20.
        assertEquals(20 * charged.energyDelta(), charged.netRate(), 1e-3f); // the ETA takes FE per second
    }

    /**
     * The machine has 27 slots and a 1,000 tank; the chest to its east is the neighbour that gives
     * it a side rate.
     */
    @Test
    void disallowedMetricsAreLeftOutAndMarkedInTheMask() throws Exception {
        BlockPos pos = new BlockPos(20, 80, 0);
        StorageBlockEntity machine = game.placeStorage("minecraft:machine", pos, 27, 1, 1000, 0);
        game.placeStorage("minecraft:chest", pos.relative(Direction.EAST), 27, 0, 0, 0);
        // These are static config values shared with the other tests, so the finally block must
        // switch them back on even when an assertion fails.
        ServerConfig.ALLOW_FLUIDS.set(false);
        ServerConfig.ALLOW_SIDE_METRICS.set(false);
        try {
            // Baseline sample; the items and water added after the pause give the second sample
            // its rates.
            sample(pos);
            TestGame.pause();
            machine.addItems(0, Items.DIRT, 10);
            machine.addFluid(0, Fluids.WATER, 100);
            TelemetryData data = sample(pos);
            // Exactly two bits are set while the two switches are off; once they are back on, the
            // mask is 0.
            assertEquals(0x02 | 0x20, data.disabledMask());
            assertTrue(data.isFluidsDisabledByServer() && !data.isItemsDisabledByServer());
            assertFalse(data.hasFluids());
            assertEquals(0, data.fluidCapacity());
            assertTrue(data.tankAmounts().isEmpty());
            // Items stay allowed, so their throughput still comes through while every fluid figure
            // is blanked.
            assertTrue(data.itemThroughput() > 0);
            assertFalse(data.hasActiveSides());
        } finally {
            ServerConfig.ALLOW_FLUIDS.set(true);
            ServerConfig.ALLOW_SIDE_METRICS.set(true);
        }
        // A new pause and more items give a fresh item rate for the east side; the 100 water added
        // earlier is still in the tank and is now shown.
        TestGame.pause();
        machine.addItems(0, Items.DIRT, 10);
        TelemetryData allowed = sample(pos);
        assertEquals(0, allowed.disabledMask());
        assertEquals(100, allowed.fluidAmount());
        assertTrue(allowed.getItemSideRate(Direction.EAST) > 0);
    }

    /**
     * A block with nothing to read is remembered as inert, so a chest placed there straight away
     * still samples as empty; assertSame checks for the one shared empty instance.
     */
    @Test
    void positionsWithNothingToReadStaySkippedUnlessFromACompatMod() {
        BlockPos plain = new BlockPos(30, 80, 0);
        game.level.setBlock(plain, GameSession.state("minecraft:stone"));
        assertSame(TelemetryData.empty(), sample(plain));
        game.placeStorage("minecraft:chest", plain, 27, 0, 0, 0);
        assertSame(TelemetryData.empty(), sample(plain)); // marked inert for 5 s

        BlockPos compat = new BlockPos(34, 80, 0);
        // The same steps under the mekanism namespace: the first sample is empty too, but the
        // position is not remembered, so the bin placed next is read.
        game.level.setBlock(compat, GameSession.state("mekanism:basic_bin"));
        assertSame(TelemetryData.empty(), sample(compat));
        game.placeStorage("mekanism:basic_bin", compat, 1, 0, 0, 0);
        assertTrue(sample(compat).hasItems()); // compat blocks are never marked inert
    }

    /** A furnace-like block: items go in from the top (slot 0) and come out at the bottom (slot 1). */
    private static final class Furnace extends StorageBlockEntity implements WorldlyContainer {
        /**
         * Two item slots and no tanks or energy; slots is the array held by StorageBlockEntity.
         */
        Furnace(BlockPos pos) { super(pos, GameSession.state("minecraft:furnace"), 2, 0, 0, 0); }
        @Override public int getContainerSize() { return slots.length; }
        @Override public ItemStack getItem(int slot) { return slots[slot]; }
        /**
         * UP maps to slot 0, DOWN to slot 1 and each horizontal face to no slot; the sampler takes
         * the aimed face's role from these rules.
         */
        @Override public int[] getSlotsForFace(Direction side) {
            return side == Direction.UP ? new int[] {0} : side == Direction.DOWN ? new int[] {1} : new int[0];
        }
        @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return slot == 0; }
        @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return slot == 1; }
    }

    /**
     * Sampling UP, DOWN and NORTH in turn covers an input face, an output face and a face with no
     * slots.
     */
    @Test
    void aimedFaceRoleAndStateFollowTheContainerSlotRules() {
        Furnace furnace = new Furnace(new BlockPos(40, 80, 0));
        game.level.setBlockEntity(furnace);
        TelemetryData top = sample(furnace.getBlockPos());
        assertEquals(Direction.UP, top.targetedFace());
        assertEquals(DirectionalIo.INPUT, top.targetedIo());
        assertEquals(BottleneckState.STARVED, top.targetedState()); // an input with nothing in the block

        // A full slot 0 of 64 plus 58 in slot 1 makes 122 of 128, about 95 %.
        furnace.addItems(0, Items.DIRT, 64);
        furnace.addItems(1, Items.DIRT, 58); // 122/128 > 90 %
        TelemetryData bottom = ForgeServerTelemetrySampler.sampleTargetBlock(game.level, furnace.getBlockPos(), Direction.DOWN);
        assertEquals(DirectionalIo.OUTPUT, bottom.targetedIo());
        assertEquals(BottleneckState.CLOGGED, bottom.targetedState());

        TelemetryData side = ForgeServerTelemetrySampler.sampleTargetBlock(game.level, furnace.getBlockPos(), Direction.NORTH);
        assertEquals(null, side.targetedFace()); // no slots on this face
        assertEquals(DirectionalIo.NONE, side.targetedIo());
    }
}
