/*
 * Tests the AE2 integration against a game session that all the tests share. Helpers put a
 * controller block entity on a new grid and map the inspector's stability ordinal back to its
 * state. Each test sets the grid's energy, channel and pathing values directly. It then checks the
 * HUD text drawn after a tick, the stability state, subnet count and drain across linked grids,
 * and the byte totals of a drive's cells. Unit settings changed by a test are put back so later
 * tests read AE.
 */
package com.pelvatec.machinemetrics.compat.ae2;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.compat.ae2.AE2NetworkInspector.AE2StabilityState;
import com.pelvatec.machinemetrics.config.ClientConfig;
import com.pelvatec.machinemetrics.forge.telemetry.ForgeServerTelemetrySampler;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import appeng.api.config.PowerUnits;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.AEConfig;
import appeng.me.Grid;
import appeng.me.GridNode;
import appeng.me.cells.BasicCellInventory;
import appeng.me.service.EnergyService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GameSession;

class AE2NetworkInspectorTest {
    /**
     * Started once and shared, so block entities from one test stay in the level; each test works
     * at its own z coordinate to keep them apart.
     */
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("neoforge");
    }

    /** A controller at pos on a fresh grid. */
    static Grid controller(BlockPos pos) {
        // The block entity must be in the level for the inspector to find it by position, and its
        // main node joins a grid made on each call, so every controller starts a separate network.
        var be = new AENetworkedBlockEntity(pos, GameSession.state("ae2:controller"));
        game.level.setBlockEntity(be);
        Grid grid = new Grid();
        grid.addNode(be.getMainNode());
        return grid;
    }

    static AE2StabilityState stability(BlockPos pos) {
        // orElseThrow fails the test when the position gives no network data; the record keeps the
        // state as an ordinal, turned back into the enum here.
        var data = AE2NetworkInspector.inspectNetwork(game.level, pos, Direction.UP).orElseThrow();
        return AE2StabilityState.fromOrdinal(data.stabilityState());
    }

    @Test
    void dischargingNetworkShowsOnHudInTheUnitAe2Selects() {
        BlockPos pos = new BlockPos(0, 64, 0);
        Grid grid = controller(pos);
        ((GridNode) grid.getNodes().iterator().next()).setChannels(5, 32);
        // 400 of 1000 is 40% full; the HUD writes the 1000 as 1.0k.
        grid.getEnergyService().setBuffer(400, 1000);
        // The first average is the 80 AE/t the HUD shows; because it is above the second, the
        // network reads DISCHARGING at this 40% fill.
        grid.getEnergyService().setAverages(80, 50);
        game.aimAt(pos, Direction.SOUTH);
        game.tick();
        assertTrue(game.frame().drawnText().containsAll(java.util.List.of(
                "AE2 Power: 400 / 1.0k AE | 80 AE/t", "Stability: [DISCHARGING]", "Channels: 5 / 32")));

        // AUTO follows the unit selected in AE2's own config; with FE selected the same values
        // read doubled: 400 AE as 800 FE, 1000 as 2.0k, 80 AE/t as 160 FE/t.
        AEConfig.instance().setSelectedEnergyUnit(PowerUnits.FE);
        ClientConfig.AE2_POWER_UNIT.set("AUTO");
        try {
            game.tick();
            assertTrue(game.frame().drawnText().contains("AE2 Power: 800 / 2.0k FE | 160 FE/t"), game.frame().drawnText()::toString);
        } finally {
            // Both settings are global state in the shared session, so they are restored even when
            // the assertion fails, leaving AE for the other tests.
            ClientConfig.AE2_POWER_UNIT.set("AE");
            AEConfig.instance().setSelectedEnergyUnit(PowerUnits.AE);
        }
    }

    @Test
    void stabilityFollowsPowerBootingAndBuffer() {
        BlockPos pos = new BlockPos(0, 64, 10);
        Grid grid = controller(pos);
        EnergyService energy = grid.getEnergyService();

        energy.setBuffer(400, 1000);
        // A first average of 10 below a second of 20 counts as charging, so 40% fill stays STABLE.
        energy.setAverages(10, 20);
        assertEquals(AE2StabilityState.STABLE, stability(pos), "charging");
        energy.setAverages(80, 50);
        assertEquals(AE2StabilityState.DISCHARGING, stability(pos), "losing power at 40%");
        energy.setBuffer(600, 1000);
        // At 60% the fill is above half, so the same loss of power no longer counts as
        // DISCHARGING.
        assertEquals(AE2StabilityState.STABLE, stability(pos), "losing power above half");
        energy.setBuffer(0, 1000);
        assertEquals(AE2StabilityState.BROWNOUT, stability(pos), "unpowered");

        // While booting, stored energy is weighed against usage: with usage 20, a buffer of 30 is
        // under 2 × 20 = 40 and gives BROWNOUT, while 100 passes and gives BOOTING.
        grid.getPathingService().setBooting(true);
        energy.setAverages(20, 20);
        energy.setBuffer(30, 1000);
        assertEquals(AE2StabilityState.BROWNOUT, stability(pos), "booting with under twice the usage stored");
        energy.setBuffer(100, 1000);
        assertEquals(AE2StabilityState.BOOTING, stability(pos));

        // A buffer maximum of 1.0E12 makes the grid creative, which is reported even with nothing
        // stored; a null face is accepted, and the server sampler marks the storage infinite.
        energy.setBuffer(0, 1.0E12);
        var data = AE2NetworkInspector.inspectNetwork(game.level, pos, null).orElseThrow();
        assertEquals(AE2StabilityState.CREATIVE, AE2StabilityState.fromOrdinal(data.stabilityState()), "creative wins over unpowered");
        assertTrue(data.isCreative());
        assertTrue(ForgeServerTelemetrySampler.sampleTargetBlock(game.level, pos, Direction.UP).isStorageInfinite());
    }

    @Test
    void subnetsAreCountedAndDrainedThreeLinksDeep() {
        BlockPos pos = new BlockPos(0, 64, 20);
        Grid root = controller(pos);
        var cable = new AENetworkedBlockEntity(pos.relative(Direction.WEST), GameSession.state("ae2:cable"));
        game.level.setBlockEntity(cable);
        root.addNode(cable.getMainNode()); // inside the root grid: no subnet
        for (int i = 1; i <= 4; i++) { // each subnet's interface sits beside the last grid's storage bus
            // Controllers one to four blocks east each start their own grid with a first average
            // of i, so the expected drain of 1 + 2 + 3 = 6 leaves out the fourth grid, which is
            // one link too deep to be counted.
            controller(pos.relative(Direction.EAST, i)).getEnergyService().setAverages(i, 0);
        }
        var data = AE2NetworkInspector.inspectNetwork(game.level, pos, Direction.UP).orElseThrow();
        assertEquals(3, data.subnetCount());
        assertEquals(1 + 2 + 3, data.subnetDrain(), 0.001f);
        assertTrue(AE2NetworkInspector.inspectNetwork(game.level, pos.relative(Direction.UP), null).isEmpty(), "no block entity");
    }

    @Test
    void driveSumsItsCellsInBytesAndACreativeCellMakesItInfinite() {
        BlockPos pos = new BlockPos(0, 64, 30);
        // The drive has four cell slots; only slots 0 and 2 get cells at first, and the rest stay
        // empty.
        var drive = new DriveBlockEntity(pos, GameSession.state("ae2:drive"), 4);
        game.level.setBlockEntity(drive);
        Item cellItem = BuiltInRegistries.ITEM.register(Identifier.parse("ae2:item_storage_cell_1k"), new Item());
        BasicCellInventory small = new BasicCellInventory(1024);
        small.setUsedBytes(256);
        BasicCellInventory large = new BasicCellInventory(4096);
        large.setUsedBytes(1000);
        drive.setCell(0, small, cellItem);
        drive.setCell(2, large, cellItem);

        TelemetryData data = ForgeServerTelemetrySampler.sampleTargetBlock(game.level, pos, Direction.UP);
        assertTrue(data.hasStorage());
        // Used bytes are 256 + 1000 = 1256 across the two cells, against a total of 1024 + 4096 =
        // 5120.
        assertEquals(1256, data.storageCurrent());
        assertEquals(5120, data.storageMax());
        assertFalse(data.isStorageInfinite());

        Item creative = BuiltInRegistries.ITEM.register(Identifier.parse("ae2:creative_storage_cell"), new Item());
        // The creative cell is recognised through the item registered under its name, and it makes
        // the whole drive infinite while the used bytes stay at the finite cells' total.
        drive.setCell(3, new BasicCellInventory(1 << 20), creative);
        var cells = AE2NetworkInspector.inspectCellStorage(game.level, pos).orElseThrow();
        assertTrue(cells.isInfinite());
        assertEquals(1256, cells.usedBytes(), "the finite cells' use");
        // Cell storage is read without any grid, but network inspection needs the block to be on
        // one.
        assertTrue(AE2NetworkInspector.inspectNetwork(game.level, pos, Direction.UP).isEmpty(), "drive on no grid");
    }
}
