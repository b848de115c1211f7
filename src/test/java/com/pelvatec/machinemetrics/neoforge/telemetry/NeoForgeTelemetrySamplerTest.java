/*
 * Calls NeoForgeTelemetrySampler.sampleTargetBlock, which takes no level argument, on blocks
 * placed in one shared NeoForge session, always aimed at NORTH. Rate checks take a baseline
 * sample, pause, change the block's storage and sample again. The timestamps taken around each
 * sample bound the elapsed time passed to TestGame.assertRate. Bottleneck states are checked from
 * fill ratios, stored energy and Create kinetic networks, and side rates from which neighbours
 * expose a fluid face toward the sampled block.
 */
package com.pelvatec.machinemetrics.neoforge.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;
import com.pelvatec.machinemetrics.telemetry.TelemetryData.BottleneckState;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import standin.GameSession;
import standin.StorageBlockEntity;

/** NeoForge's HUD sampler, which reads the transfer API: rates, bottleneck states, fluid side rates. */
class NeoForgeTelemetrySamplerTest {
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("neoforge");
    }

    private static TelemetryData sample(BlockPos pos) {
        return NeoForgeTelemetrySampler.sampleTargetBlock(pos, Direction.NORTH);
    }

    @Test
    void fluidAndEnergyRatesFromTransferHandlers() throws Exception {
        BlockPos pos = new BlockPos(0, 70, 0);
        // No slots, two tanks of 4,000 each and a 10,000 energy buffer; the reported fluid
        // capacity is the two tanks summed, 8,000.
        StorageBlockEntity machine = game.placeStorage("minecraft:machine", pos, 0, 2, 4000, 10000);
        machine.addFluid(0, Fluids.WATER, 1000);
        machine.addEnergy(5000);
        // t0 and t1 bracket the first sample and t2 and t3 the second, so t2 - t1 and t3 - t0 are
        // the least and the most time that can have passed between the two readings.
        long t0 = System.currentTimeMillis();
        TelemetryData first = sample(pos);
        long t1 = System.currentTimeMillis();
        // The expected name is taken from a one-unit water stack, so the check follows whatever
        // display text water has.
        assertEquals(new FluidStack(Fluids.WATER, 1).getHoverName().getString(), first.fluidName());
        assertEquals(1000, first.fluidAmount());
        assertEquals(8000, first.fluidCapacity());
        assertEquals(IntArrayList.of(1000, 0), first.tankAmounts());
        assertTrue(first.hasEnergy());

        TestGame.pause();
        machine.addFluid(0, Fluids.WATER, -400); // 400 moved to the second tank, 200 more come in
        machine.addFluid(1, Fluids.WATER, 600);
        machine.addEnergy(2000);
        long t2 = System.currentTimeMillis();
        TelemetryData second = sample(pos);
        long t3 = System.currentTimeMillis();
        // Across both tanks 1,000 units changed (400 out of one, 600 into the other); the expected
        // throughput of 500 is half of that, and the net gain of 200 over 500 gives the 0.4 ratio
        // checked next.
        TestGame.assertRate(500, t2 - t1, t3 - t0, second.fluidThroughput());
        assertEquals(200f / 500f, second.netRate() / second.fluidThroughput(), 1e-4f); // fluid storage: net = fluid net rate
        TestGame.assertRate(2000 / 20f, t2 - t1, t3 - t0, second.energyDelta()); // energy is per tick
        assertEquals(IntArrayList.of(600, 600), second.tankAmounts());
    }

    /**
     * Each chest case has one slot, 64 items of room: 58 / 64 is 90.6 % and 57 / 64 is 89.1 %.
     */
    @Test
    void bottleneckStates() {
        StorageBlockEntity full = game.placeStorage("minecraft:chest", new BlockPos(10, 70, 0), 1, 0, 0, 0);
        full.addItems(0, Items.DIRT, 58); // 58/64 > 90 %
        assertEquals(BottleneckState.CLOGGED, sample(full.getBlockPos()).bottleneckState());

        StorageBlockEntity most = game.placeStorage("minecraft:chest", new BlockPos(12, 70, 0), 1, 0, 0, 0);
        most.addItems(0, Items.DIRT, 57); // 57/64 < 90 %
        assertEquals(BottleneckState.IDLE, sample(most.getBlockPos()).bottleneckState());

        // An empty energy buffer is starved even when the output is full.
        StorageBlockEntity unpowered = game.placeStorage("minecraft:furnace", new BlockPos(14, 70, 0), 1, 0, 0, 1000);
        // The output slot is full, and the 1,000 buffer stays at zero because no energy is ever
        // added.
        unpowered.addItems(0, Items.DIRT, 64);
        assertEquals(BottleneckState.STARVED, sample(unpowered.getBlockPos()).bottleneckState());

        // Create: overstressed is overloaded; with a motor on its network it turns within capacity: optimal.
        KineticBlockEntity press = new KineticBlockEntity(new BlockPos(16, 70, 0), GameSession.state("create:mechanical_press"), 4, 0);
        game.level.setBlockEntity(press);
        // Speed and a network are both set before sampling; the motor is then added to the network
        // the press's later call returns.
        press.setSpeed(16);
        press.getOrCreateNetwork();
        assertEquals(BottleneckState.OVERLOADED, sample(press.getBlockPos()).bottleneckState());
        KineticBlockEntity motor = new KineticBlockEntity(new BlockPos(16, 71, 0), GameSession.state("create:motor"), 0, 8);
        game.level.setBlockEntity(motor);
        motor.setSpeed(16);
        press.getOrCreateNetwork().add(motor);
        assertEquals(BottleneckState.OPTIMAL, sample(press.getBlockPos()).bottleneckState());
    }

    /**
     * Neighbours of the sampled tank: a tank below, a chest above, and a tank to the east whose
     * WEST face, the face that touches the sampled tank, is removed. Only DOWN should get a rate.
     */
    @Test
    void fluidSideRatesCountOnlyTowardAnAdjacentFluidTarget() throws Exception {
        BlockPos pos = new BlockPos(20, 70, 0);
        StorageBlockEntity tank = game.placeStorage("minecraft:tank", pos, 0, 1, 8000, 0);
        game.placeStorage("minecraft:tank", pos.relative(Direction.DOWN), 0, 1, 8000, 0);            // fluid target
        game.placeStorage("minecraft:chest", pos.relative(Direction.UP), 27, 0, 0, 0);              // items only
        game.placeStorage("minecraft:tank", pos.relative(Direction.EAST), 0, 1, 8000, 0).faces.remove(Direction.WEST);

        // Baseline sample; the 500 lava added after the pause is the change the side rates come
        // from.
        sample(pos);
        TestGame.pause();
        tank.addFluid(0, Fluids.LAVA, 500);
        TelemetryData data = sample(pos);
        assertTrue(data.getFluidSideRate(Direction.DOWN) > 0);
        // Item side rates are checked too, and must stay zero because the tank holds no items.
        for (Direction side : new Direction[] {Direction.UP, Direction.EAST, Direction.WEST, Direction.NORTH, Direction.SOUTH}) {
            assertEquals(0f, data.getFluidSideRate(side), side.toString());
            assertEquals(0f, data.getItemSideRate(side), side.toString());
        }
    }
}
