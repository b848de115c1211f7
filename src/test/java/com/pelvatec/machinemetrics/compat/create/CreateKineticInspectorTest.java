/*
 * Tests the Create kinetics integration on a two-block network: a motor driving a machine, both at
 * 32 RPM, with the machine's stress per RPM chosen by each test. The checks cover the HUD lines
 * drawn after a tick, the rotation direction given by per-face speed modifiers, and an
 * overstressed network read by both the inspector and the server sampler. A lone, stopped block
 * must give no data.
 */
package com.pelvatec.machinemetrics.compat.create;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.compat.create.CreateKineticInspector.RotationDirection;
import com.pelvatec.machinemetrics.forge.telemetry.ForgeServerTelemetrySampler;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GameSession;

class CreateKineticInspectorTest {
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("neoforge");
    }

    /** A motor (16 SU per RPM) under a machine using stressPerRpm, both turning at 32 RPM; returns the machine. */
    static KineticBlockEntity network(BlockPos pos, float stressPerRpm) {
        // The motor gives 16 SU per RPM, so 512 SU at 32 RPM; the machine's impact is stressPerRpm
        // × 32, so 4 gives 128 SU and leaves 384 SU of headroom.
        var motor = new KineticBlockEntity(pos.relative(Direction.DOWN), GameSession.state("create:creative_motor"), 0, 16);
        var machine = new KineticBlockEntity(pos, GameSession.state("create:mechanical_press"), stressPerRpm, 0);
        game.level.setBlockEntity(motor);
        game.level.setBlockEntity(machine);
        new KineticNetwork().add(motor).add(machine);
        motor.setSpeed(32);
        machine.setSpeed(32);
        return machine;
    }

    @Test
    void turningMachineShowsSpeedDirectionAndNetworkStressOnHud() {
        BlockPos pos = new BlockPos(0, 64, 0);
        network(pos, 4);
        game.aimAt(pos, Direction.SOUTH);
        game.tick();
        assertTrue(game.frame().drawnText().containsAll(List.of("[Optimal]", "Speed: 32 RPM", "Direction: CW ⟳",
                "Impact: 128 SU", "Stress: 128 / 512 SU", "Headroom: +384 SU")), game.frame().drawnText()::toString);
    }

    @Test
    void speedModifierOnTheAimedFaceSetsTheDirection() {
        BlockPos pos = new BlockPos(0, 64, 10);
        KineticBlockEntity machine = network(pos, 4);
        // A -1 modifier on the east face reverses the direction seen from that face, while the
        // reported speed stays at a positive 32.
        machine.setRotationSpeedModifier(Direction.EAST, -1);
        machine.setRotationSpeedModifier(Direction.WEST, 0); // a zero modifier is ignored

        var east = CreateKineticInspector.inspectKinetic(game.level, pos, Direction.EAST).orElseThrow();
        assertEquals(RotationDirection.COUNTER_CLOCKWISE, east.direction());
        assertEquals(32f, east.speed());
        assertEquals(RotationDirection.CLOCKWISE, CreateKineticInspector.inspectKinetic(game.level, pos, Direction.WEST).orElseThrow().direction());

        // A negative speed combined with the -1 east modifier cancels out, so east reads clockwise
        // again.
        machine.setSpeed(-32);
        assertEquals(RotationDirection.CLOCKWISE, CreateKineticInspector.inspectKinetic(game.level, pos, Direction.EAST).orElseThrow().direction());
    }

    @Test
    void overstressedNetworkIsOverloadedAndAStoppedLoneBlockReadsNothing() {
        BlockPos pos = new BlockPos(0, 64, 20);
        // At 20 SU per RPM and 32 RPM the machine needs 640 SU against the motor's 512, so the
        // network is overstressed; headroom is expected as 0, not -128.
        network(pos, 20);
        var data = CreateKineticInspector.inspectKinetic(game.level, pos, Direction.UP).orElseThrow();
        assertTrue(data.isOverstressed());
        assertEquals(640f, data.stress());
        assertEquals(0f, data.headroom());
        TelemetryData server = ForgeServerTelemetrySampler.sampleTargetBlock(game.level, pos, Direction.UP);
        assertEquals(TelemetryData.BottleneckState.OVERLOADED, server.bottleneckState());

        BlockPos lone = new BlockPos(0, 64, 30);
        // This shaft belongs to no network and is never given a speed, so the inspector returns
        // empty.
        game.level.setBlockEntity(new KineticBlockEntity(lone, GameSession.state("create:shaft"), 1, 0));
        assertTrue(CreateKineticInspector.inspectKinetic(game.level, lone, Direction.UP).isEmpty());
    }
}
