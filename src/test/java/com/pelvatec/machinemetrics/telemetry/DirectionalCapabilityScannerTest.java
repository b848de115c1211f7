/*
 * Tests how DirectionalCapabilityScanner classifies one face of a block: which way items (or
 * energy) move through it, and whether its fill level and rate make it starved, clogged, idle or
 * optimal. The first test uses a machine with Mekanism side configuration, including one check
 * through the rendered overlay text after aiming and ticking. The second test has no side
 * configuration, so the face's capabilities and a WorldlyContainer's slot rules decide. Both tests
 * share one started game, so each places its blocks at its own positions.
 */
package com.pelvatec.machinemetrics.telemetry;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.telemetry.DirectionalCapabilityScanner.TargetedResult;
import com.pelvatec.machinemetrics.telemetry.TelemetryData.BottleneckState;

import mekanism.api.RelativeSide;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.config.DataType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GameSession;
import standin.StorageBlockEntity;

class DirectionalCapabilityScannerTest {
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the whole class, so every test uses the same level.
        game = TestGame.start("neoforge");
    }

    /** A Mekanism machine (27 item slots on every face) with side configuration. */
    public static class Machine extends StorageBlockEntity {
        final TileComponentConfig config = new TileComponentConfig();

        Machine(BlockPos pos, Direction facing) {
            // The block must declare HORIZONTAL_FACING for setValue to work; the machine gets 27
            // item slots and zero for the other three counts.
            super(pos, MACHINE.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing), 27, 0, 0, 0);
        }

        public TileComponentConfig getConfig() { return config; }
    }

    static final Block MACHINE = BuiltInRegistries.BLOCK.register(Identifier.parse("mekanism:metallurgic_infuser"),
            new Block(BlockStateProperties.HORIZONTAL_FACING));

    /**
     * Registered so that stack.is(COAL) in the furnace matches coal stacks.
     */
    static final Item COAL = BuiltInRegistries.ITEM.register(Identifier.parse("minecraft:coal"), new Item());

    /** A furnace-like worldly container: top slot input only, side slot fuel only, bottom slot output only. */
    static class Furnace extends StorageBlockEntity implements WorldlyContainer {
        Furnace(BlockPos pos) { super(pos, GameSession.state("example:furnace"), 3, 0, 0, 0); }

        @Override public int getContainerSize() { return slots.length; }
        @Override public ItemStack getItem(int slot) { return slots[slot]; }
        /**
         * UP maps to slot 0, DOWN to slot 2, and every horizontal face to slot 1.
         */
        @Override public int[] getSlotsForFace(Direction side) { return new int[] {side == Direction.UP ? 0 : side == Direction.DOWN ? 2 : 1}; }
        /**
         * && binds tighter than ||, so slot 0 takes any item, slot 1 takes only coal, and slot 2
         * takes nothing.
         */
        @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return slot == 0 || slot == 1 && stack.is(COAL); }
        @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return slot == 2; }
    }

    /**
     * Fills in only the item rate, stored count and capacity, and passes zero for the remaining
     * numeric arguments.
     */
    static TargetedResult scan(BlockEntity be, Direction face, float itemRate, long items, long maxItems) {
        return DirectionalCapabilityScanner.scan(game.level, be.getBlockPos(), face, be, itemRate, 0, 0, items, maxItems, 0, 0, 0, 0);
    }

    @Test
    void mekanismSideConfigDecidesTheAimedFaceRelativeToFacing() {
        BlockPos pos = new BlockPos(0, 64, 0);
        Machine machine = new Machine(pos, Direction.EAST);
        game.level.setBlockEntity(machine);
        var items = machine.getConfig().setupConfig(TransmissionType.ITEM);
        items.setDataType(RelativeSide.LEFT, DataType.INPUT);   // north, facing east
        items.setDataType(RelativeSide.RIGHT, DataType.OUTPUT); // south
        items.setDataType(RelativeSide.BACK, DataType.INPUT);   // west
        // Only the back (west) also gets an energy setting, so only that face mixes two
        // transmission types.
        machine.getConfig().setupConfig(TransmissionType.ENERGY).setDataType(RelativeSide.BACK, DataType.OUTPUT);

        // Aiming at north and ticking once draws the overlay. The empty machine, with no item rate
        // on an input face, is expected to read Starved.
        game.aimAt(pos, Direction.NORTH);
        game.tick();
        assertTrue(game.frame().drawnText().contains("▶ [NORTH] [Input] [Starved]"), game.frame().drawnText()::toString);

        // 95 of 100 items on an output face with a rate of 0 is expected to count as clogged.
        TargetedResult south = scan(machine, Direction.SOUTH, 0, 95, 100);
        assertEquals(DirectionalIo.OUTPUT, south.io());
        assertEquals(BottleneckState.CLOGGED, south.state());
        assertEquals(DirectionalIo.BIDIRECTIONAL, scan(machine, Direction.WEST, 0, 0, 100).io(), "item input + energy output");
        // The same west face with a rate of 2 instead of 0 moves from the idle cases to optimal.
        assertEquals(BottleneckState.OPTIMAL, scan(machine, Direction.WEST, 2, 0, 100).state());
        // Facing east, UP maps to TOP, which this test never assigns an item data type.
        assertEquals(TargetedResult.NONE, scan(machine, Direction.UP, 0, 0, 100), "configured NONE hides the item handler");
    }

    @Test
    void withoutSideConfigTheFaceCapabilitiesAndSlotRulesDecide() {
        BlockPos pos = new BlockPos(0, 64, 10);
        StorageBlockEntity chest = game.placeStorage("minecraft:chest", pos, 27, 0, 0, 0);
        // Removing DOWN from the chest's faces leaves that face with no capabilities, while UP
        // still has both insert and extract.
        chest.faces.remove(Direction.DOWN);
        // 1728 is 27 slots × 64. Holding 10 items with no rate is expected to be idle rather than
        // starved or clogged.
        assertEquals(DirectionalIo.BIDIRECTIONAL, scan(chest, Direction.UP, 0, 10, 1728).io());
        assertEquals(BottleneckState.IDLE, scan(chest, Direction.UP, 0, 10, 1728).state());
        assertEquals(TargetedResult.NONE, scan(chest, Direction.DOWN, 0, 10, 1728), "nothing on that face");

        Furnace furnace = new Furnace(new BlockPos(0, 64, 12));
        game.level.setBlockEntity(furnace);
        // 192 is 3 slots × 64. The top face can only insert, and it is empty, so it is expected to
        // be starved.
        TargetedResult top = scan(furnace, Direction.UP, 0, 0, 192);
        assertEquals(DirectionalIo.INPUT, top.io());
        assertEquals(BottleneckState.STARVED, top.state());
        assertEquals(DirectionalIo.INPUT, scan(furnace, Direction.NORTH, 0, 0, 192).io(), "the fuel side takes coal");
        // 58 of 64 on the extract-only bottom face is expected to be clogged.
        TargetedResult bottom = scan(furnace, Direction.DOWN, 0, 58, 64);
        assertEquals(DirectionalIo.OUTPUT, bottom.io());
        assertEquals(BottleneckState.CLOGGED, bottom.state());
    }
}
