/*
 * Tests the Mekanism integration with hydrogen tanks, the adjacent-target check that decides which
 * sides may count chemical flow, and a logistical transporter's items in transit. Rates come from
 * two server samples with a pause between them, and the first sample only records the earlier
 * reading. Results are checked through the HUD text, through the inspectors directly, and through
 * the Forge server sampler's telemetry.
 */
package com.pelvatec.machinemetrics.compat.mekanism;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.forge.telemetry.ForgeServerTelemetrySampler;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.common.content.transporter.TransporterStack;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tier.TransporterTier;
import mekanism.common.tile.TileEntityChemicalTank;
import mekanism.common.tile.transmitter.TileEntityLogisticalTransporterBase;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GameSession;

class MekanismInspectorsTest {
    static GameSession game;
    /**
     * One chemical shared by every tank in these tests.
     */
    static final Chemical HYDROGEN = new Chemical(Identifier.parse("mekanism:hydrogen"));

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("neoforge");
    }

    static TileEntityChemicalTank tank(BlockPos pos, long amount) {
        // Each tank holds 64000 mB; its stack is set before the tank is placed in the level.
        var be = new TileEntityChemicalTank(pos, GameSession.state("mekanism:basic_chemical_tank"), 64000);
        be.setStack(new ChemicalStack(HYDROGEN, amount));
        game.level.setBlockEntity(be);
        return be;
    }

    @Test
    void chemicalTankShowsNameAndFillOnHudAndCountsAsChemicalStorage() {
        BlockPos pos = new BlockPos(0, 64, 0);
        tank(pos, 16000);
        game.aimAt(pos, Direction.SOUTH);
        game.tick();
        // 16000 of 64000 mB shows as 16.00 B / 64.00 B, at 1000 mB per bucket; a single sample has
        // no earlier reading, so the rate is 0.0.
        assertTrue(game.frame().drawnText().contains("Chemicals: mekanism:hydrogen 16.00 B / 64.00 B | 0.0 mB/s"),
                () -> game.frame().drawnText().toString());

        TelemetryData server = ForgeServerTelemetrySampler.sampleTargetBlock(game.level, pos, Direction.SOUTH);
        assertTrue(server.hasChemicals());
        assertTrue(server.hasStorage());
        // Server telemetry counts this storage in mB, not in buckets.
        assertEquals(16000, server.storageCurrent());
        assertEquals(64000, server.storageMax());
    }

    @Test
    void onlyTheSideWithANeighbouringTankCountsItsChemicalRate() throws Exception {
        BlockPos pos = new BlockPos(0, 64, 10);
        TileEntityChemicalTank source = tank(pos, 1000);
        // The empty tank to the east is the only neighbour, so only the east side can report a
        // rate.
        tank(pos.relative(Direction.EAST), 0);
        // This first sample only records the starting fill of 1000 mB.
        ForgeServerTelemetrySampler.sampleTargetBlock(game.level, pos, Direction.SOUTH);
        TestGame.pause();
        // Raising the fill by 4000 mB between the two samples gives a rise to measure.
        source.setStack(new ChemicalStack(HYDROGEN, 5000));
        TelemetryData data = ForgeServerTelemetrySampler.sampleTargetBlock(game.level, pos, Direction.SOUTH);

        assertTrue(data.getChemicalSideRate(Direction.EAST) > 0);
        assertEquals(0f, data.getChemicalSideRate(Direction.WEST));
        // With a single counted side, the total chemical throughput equals that side's rate.
        assertEquals(data.getChemicalSideRate(Direction.EAST), data.chemicalThroughput(), 0.001f);
        assertTrue(data.netRate() > 0, "the fill rises");
    }

    @Test
    void adjacentChemicalTargetNeedsATankExposedOnTheTouchingFace() {
        BlockPos pos = new BlockPos(0, 64, 20);
        tank(pos, 0);
        assertFalse(MekanismChemicalInspector.hasAdjacentChemicalTarget(game.level, pos, Direction.EAST), "air");
        game.placeStorage("minecraft:chest", pos.relative(Direction.WEST), 1, 1, 1000, 0);
        assertFalse(MekanismChemicalInspector.hasAdjacentChemicalTarget(game.level, pos, Direction.WEST), "no chemical handler");
        // A neighbour whose chemical side config is set up leaves every side NONE: nothing exposed.
        tank(pos.relative(Direction.NORTH), 0).getConfig().setupConfig(TransmissionType.CHEMICAL);
        assertFalse(MekanismChemicalInspector.hasAdjacentChemicalTarget(game.level, pos, Direction.NORTH), "side disabled");
        tank(pos.relative(Direction.SOUTH), 0);
        assertTrue(MekanismChemicalInspector.hasAdjacentChemicalTarget(game.level, pos, Direction.SOUTH));
        // The north tank, with every side set to NONE, also gives no chemical data when it is
        // inspected through its south face.
        assertTrue(MekanismChemicalInspector.inspectChemicals(game.level, pos.relative(Direction.NORTH), Direction.SOUTH).isEmpty());
    }

    @Test
    void transporterReportsItemsInTransitPerSideAndTierThroughput() {
        BlockPos pos = new BlockPos(0, 64, 30);
        // The elite tier sets the expected capacity of 64 and the speed used for the throughput.
        var be = new TileEntityLogisticalTransporterBase(pos, GameSession.state("mekanism:elite_logistical_transporter"), TransporterTier.ELITE);
        game.level.setBlockEntity(be);
        Item iron = new Item();
        // Each stack records the side it travels toward: 10 iron east and 5 up.
        be.getTransmitter().addStack(new TransporterStack(new ItemStack(iron, 10), Direction.EAST));
        be.getTransmitter().addStack(new TransporterStack(new ItemStack(iron, 5), Direction.UP));

        var data = MekanismTransporterInspector.inspect(be).orElseThrow();
        assertEquals(15, data.currentItems());
        assertEquals(64, data.maxCapacity());
        assertEquals(60f, data.throughputRate(), 0.001f, "15 items at elite speed 20 (4 blocks/s)");
        // Slot counts follow the order in which the stacks were added, while side counts are
        // indexed by Direction ordinal.
        assertArrayEquals(new int[] {10, 5}, data.slotCounts());
        assertEquals(10f, data.sideItemCounts()[Direction.EAST.ordinal()]);
        assertEquals(5f, data.sideItemCounts()[Direction.UP.ordinal()]);
        // The server sampler reports the transporter's throughput as item throughput.
        assertEquals(60f, ForgeServerTelemetrySampler.sampleTargetBlock(game.level, pos, Direction.UP).itemThroughput(), 0.001f);
        // A block entity that is not a transporter, or no block entity, gives an empty result.
        assertTrue(MekanismTransporterInspector.inspect(game.level.getBlockEntity(new BlockPos(0, 64, 0))).isEmpty());
    }
}
