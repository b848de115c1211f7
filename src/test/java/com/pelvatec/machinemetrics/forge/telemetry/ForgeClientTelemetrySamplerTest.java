/*
 * Tests the Forge client sampler against storage blocks placed in a shared session. Each test
 * takes a baseline sample, changes slot contents, pauses and samples again, so that rates come
 * from the stored pair of samples. The checks compare throughput with the net rate and cover a
 * call within 100 ms that does not replace the pair. They also cover a throughput held for 1500 ms
 * after activity stops, and side rates limited to faces that meet an open item target.
 */
package com.pelvatec.machinemetrics.forge.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.telemetry.DirectionalIo;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;
import com.pelvatec.machinemetrics.telemetry.TelemetryData.BottleneckState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import standin.GameSession;
import standin.StorageBlockEntity;

/** Forge's HUD sampler: rates from two samples, momentum, and side rates toward adjacent targets. */
class ForgeClientTelemetrySamplerTest {
    /**
     * Shared by all tests; each works at its own x position so their blocks never touch.
     */
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("forge");
    }

    @Test
    void itemThroughputAndNetRateComeFromTwoSamplesAtLeast100msApart() throws Exception {
        BlockPos pos = new BlockPos(0, 64, 0);
        StorageBlockEntity chest = game.placeStorage("minecraft:chest", pos, 27, 0, 0, 0);
        chest.addItems(0, Items.DIRT, 30);
        long t0 = System.currentTimeMillis();
        // No earlier sample exists yet, so both rates are zero while the counts are read at once.
        TelemetryData first = ForgeClientTelemetrySampler.sampleTargetBlock(pos, Direction.NORTH);
        long t1 = System.currentTimeMillis();
        assertTrue(first.hasItems());
        assertEquals(0f, first.itemThroughput());
        assertEquals(0f, first.netRate());
        assertEquals(30, first.storageCurrent());
        // 27 slots of 64 dirt each.
        assertEquals(27 * 64, first.storageMax());

        TestGame.pause();
        chest.addItems(0, Items.DIRT, -10); // 10 moved inside the chest: throughput, no net change
        chest.addItems(1, Items.DIRT, 10);
        chest.addItems(2, Items.DIRT, 6);   // 6 put in: counted once in and once (halved) in throughput
        long t2 = System.currentTimeMillis();
        TelemetryData second = ForgeClientTelemetrySampler.sampleTargetBlock(pos, Direction.NORTH);
        long t3 = System.currentTimeMillis();
        // The slot changes of -10, +10 and +6 sum to 26 in absolute terms, which halves to 13
        // moved, while the net change is +6; the elapsed time is only known to lie between t2 − t1
        // and t3 − t0, so both spans are passed.
        TestGame.assertRate(13, t2 - t1, t3 - t0, second.itemThroughput());
        TestGame.assertRate(6, t2 - t1, t3 - t0, second.netRate());
        // 30 + 6.
        assertEquals(36, second.storageCurrent());
        assertEquals(BottleneckState.OPTIMAL, second.bottleneckState());
        assertTrue(second.hasStorage() && !second.isStorageDraining() && !second.isStorageInfinite());

        // A call within 100 ms of the last accepted sample keeps the stored pair: same rates.
        chest.addItems(3, Items.DIRT, 40);
        TelemetryData third = ForgeClientTelemetrySampler.sampleTargetBlock(pos, Direction.NORTH);
        // Checked only when the call truly came within 100 ms, because a slow run would have taken
        // a new pair.
        if (System.currentTimeMillis() - t2 < 100) {
            assertEquals(second.itemThroughput(), third.itemThroughput());
            assertEquals(second.netRate(), third.netRate());
        }

        // Taking items out gives a negative net rate and the draining flag.
        TestGame.pause();
        chest.addItems(3, Items.DIRT, -40);
        chest.addItems(2, Items.DIRT, -6);
        TelemetryData fourth = ForgeClientTelemetrySampler.sampleTargetBlock(pos, Direction.NORTH);
        assertTrue(fourth.netRate() < 0, "net " + fourth.netRate());
        assertTrue(fourth.isStorageDraining());
    }

    @Test
    void activityHoldsItsRateFor1500msAfterItStops() throws Exception {
        BlockPos pos = new BlockPos(10, 64, 0);
        StorageBlockEntity chest = game.placeStorage("minecraft:chest", pos, 27, 0, 0, 0);
        // Baseline sample of the empty chest.
        ForgeClientTelemetrySampler.sampleTargetBlock(pos, Direction.UP);
        TestGame.pause();
        chest.addItems(0, Items.DIRT, 20);
        TelemetryData moving = ForgeClientTelemetrySampler.sampleTargetBlock(pos, Direction.UP);
        assertTrue(moving.itemThroughput() > 0);

        TestGame.pause(); // nothing moves: the new pair measures zero, the held rate is shown
        TelemetryData held = ForgeClientTelemetrySampler.sampleTargetBlock(pos, Direction.UP);
        assertEquals(moving.itemThroughput(), held.itemThroughput());
        // The held throughput also keeps the state at OPTIMAL rather than IDLE.
        assertEquals(BottleneckState.OPTIMAL, held.bottleneckState());
        assertEquals(0f, held.netRate()); // only throughput is held, not the net rate

        // 1600 ms is past the 1500 ms hold, so the zero measurement is finally shown.
        Thread.sleep(1600);
        TelemetryData after = ForgeClientTelemetrySampler.sampleTargetBlock(pos, Direction.UP);
        assertEquals(0f, after.itemThroughput());
        assertEquals(BottleneckState.IDLE, after.bottleneckState());
    }

    @Test
    void sideRatesCountOnlyTowardAnAdjacentTargetOnAnOfferedFace() throws Exception {
        BlockPos pos = new BlockPos(20, 64, 0);
        StorageBlockEntity machine = game.placeStorage("minecraft:barrel", pos, 9, 0, 0, 0);
        // The machine offers only these four faces; south and down are closed.
        machine.faces.retainAll(EnumSet.of(Direction.EAST, Direction.WEST, Direction.NORTH, Direction.UP));
        game.placeStorage("minecraft:chest", pos.relative(Direction.EAST), 27, 0, 0, 0);           // a target
        game.placeStorage("minecraft:chest", pos.relative(Direction.WEST), 27, 0, 0, 0).faces.remove(Direction.EAST); // its face toward pos is closed
        game.placeStorage("minecraft:cauldron", pos.relative(Direction.NORTH), 0, 1, 1000, 0);    // fluid only: no item target
        game.placeStorage("minecraft:chest", pos.relative(Direction.SOUTH), 27, 0, 0, 0);         // target, but pos offers no south face
        // up: air

        ForgeClientTelemetrySampler.sampleTargetBlock(pos, Direction.EAST);
        // The sample above set the baseline; the pause lets the next sample take a rate from the
        // 12 items added.
        TestGame.pause();
        machine.addItems(0, Items.DIRT, 12);
        TelemetryData data = ForgeClientTelemetrySampler.sampleTargetBlock(pos, Direction.EAST);
        // East is the only side where pos offers its face, the neighbour's face toward pos is
        // open, and the neighbour takes items.
        assertTrue(data.getItemSideRate(Direction.EAST) > 0);
        for (Direction side : new Direction[] {Direction.WEST, Direction.NORTH, Direction.SOUTH, Direction.UP, Direction.DOWN}) {
            assertEquals(0f, data.getItemSideRate(side), side.toString());
        }
        // The aimed face's role and flow come from the east side rate.
        assertEquals(Direction.EAST, data.targetedFace());
        assertEquals(DirectionalIo.BIDIRECTIONAL, data.targetedIo());
        assertEquals(BottleneckState.OPTIMAL, data.targetedState());
        assertEquals(data.getItemSideRate(Direction.EAST), data.targetedThroughput());
    }
}
