/*
 * Checks BlockCapacityReader.readCapacity, which picks one storage kind for a block and returns
 * that kind's current amount and maximum as a StorageCapacity. The read helper places a block at
 * (x, 64, 0) and fills it with 30 items in slot 0, 500 water in tank 0 and a quarter of its energy
 * capacity. It then reads the block from UP. The tests vary the sizes, the aimed face, a plain
 * Container without the item capability, and an unloaded chunk, all in one shared NeoForge
 * session.
 */
package com.pelvatec.machinemetrics.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.storage.BlockCapacityReader.StorageCapacity;
import com.pelvatec.machinemetrics.storage.BlockCapacityReader.StorageType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GameSession;
import standin.StorageBlockEntity;

class BlockCapacityReaderTest {
    static GameSession game;
    /**
     * Built with no arguments; used for the 30 items the read helper puts in slot 0.
     */
    static final Item IRON = new Item();

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("neoforge");
    }

    static StorageCapacity read(String id, int x, int slots, int tanks, int tankCapacity, int energy) {
        BlockPos pos = new BlockPos(x, 64, 0);
        StorageBlockEntity be = game.placeStorage(id, pos, slots, tanks, tankCapacity, energy);
        if (slots > 0) be.addItems(0, IRON, 30);
        if (tanks > 0) be.addFluid(0, Fluids.WATER, 500);
        if (energy > 0) be.addEnergy(energy / 4);
        return BlockCapacityReader.readCapacity(game.level, pos, Direction.UP);
    }

    /**
     * Sizes traced: 27 slots are 1,728 items of room against 1,000 or 4,000 of fluid; 5 slots are
     * 320 against 100 of fluid or a 10,000 buffer. The tank block and the 320-against-100 case
     * show the choice is not by size alone, and 1,728 items still beat 10,000 energy.
     */
    @Test
    void rankingPicksTheKindTheBlockIsMostAbout() {
        assertEquals(new StorageCapacity(StorageType.ITEM, 30, 27 * 64, false, true),
                read("example:machine", 0, 27, 1, 1000, 0), "more item room than fluid");
        assertEquals(new StorageCapacity(StorageType.FLUID, 500, 4000, false, true),
                read("example:machine", 2, 27, 1, 4000, 0), "more fluid room than item");
        assertEquals(StorageType.FLUID, read("example:steel_tank", 4, 27, 1, 1000, 0).type(), "a tank block");
        assertEquals(StorageType.FLUID, read("example:machine", 6, 5, 1, 100, 0).type(), "a small inventory beside a tank");
        // The stored energy is 10,000 / 4 = 2,500.
        assertEquals(new StorageCapacity(StorageType.ENERGY, 2500, 10000, false, true),
                read("example:machine", 8, 5, 0, 0, 10000), "a small inventory beside a buffer");
        assertEquals(StorageType.ITEM, read("example:machine", 10, 27, 0, 0, 10000).type());
    }

    @Test
    void aimedFaceExposingOneKindWins() {
        BlockPos pos = new BlockPos(0, 64, 10);
        // From UP this block exposes only the energy capability; every other face, and a null
        // face, falls through to the full block.
        var be = new StorageBlockEntity(pos, GameSession.state("example:machine"), 27, 0, 0, 10000) {
            @Override
            public Object capability(Object token, Direction side) {
                return side == Direction.UP && token != Capabilities.Energy.BLOCK ? null : super.capability(token, side);
            }
        };
        game.level.setBlockEntity(be);
        // Only energy is visible from UP, so it wins even though 27 slots beat a 10,000 buffer in
        // the ranking; SOUTH and no face see the items.
        assertEquals(StorageType.ENERGY, BlockCapacityReader.readCapacity(game.level, pos, Direction.UP).type());
        assertEquals(StorageType.ITEM, BlockCapacityReader.readCapacity(game.level, pos, Direction.SOUTH).type());
        assertEquals(StorageType.ITEM, BlockCapacityReader.readCapacity(game.level, pos, null).type());
    }

    @Test
    void infiniteBuffersVanillaContainersAndUnloadedChunks() {
        StorageCapacity creative = read("example:creative_cell", 12, 0, 0, 0, Integer.MAX_VALUE);
        assertTrue(creative.isInfinite());
        // 0x3FFF_FFFF_FFFF_FFFF equals Long.MAX_VALUE / 2.
        assertEquals(0x3FFF_FFFF_FFFF_FFFFL, creative.max());

        BlockPos pos = new BlockPos(0, 64, 20);
        game.level.setBlockEntity(new Crate(pos));
        // The expected room is 16 for the slot of pearls plus 99 for each empty slot, 214 in all,
        // with the 10 pearls as the current amount.
        assertEquals(new StorageCapacity(StorageType.ITEM, 10, 16 + 99 + 99, false, true),
                BlockCapacityReader.readCapacity(game.level, pos, Direction.UP));

        // An unloaded position reads as StorageCapacity.EMPTY; it is loaded again afterwards
        // because the level is shared.
        game.level.setLoaded(pos, false);
        assertEquals(StorageCapacity.EMPTY, BlockCapacityReader.readCapacity(game.level, pos, Direction.UP));
        game.level.setLoaded(pos, true);
    }

    /** A vanilla container with no item capability: ten pearls (stack 16) and two empty slots. */
    static class Crate extends BlockEntity implements Container {
        /**
         * Slot 0 holds 10 of an item built with 16, the stack size noted above; the other two
         * slots are empty.
         */
        final ItemStack[] items = {new ItemStack(new Item(16), 10), ItemStack.EMPTY, ItemStack.EMPTY};

        Crate(BlockPos pos) { super(pos, GameSession.state("example:crate")); }

        @Override public int getContainerSize() { return items.length; }
        @Override public ItemStack getItem(int slot) { return items[slot]; }
    }
}
