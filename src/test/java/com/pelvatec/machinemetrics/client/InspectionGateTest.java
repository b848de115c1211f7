/*
 * Tests InspectionGate.canInspect against REQUIRE_INSPECTION_ITEM and INSPECTION_ITEM_TAGS, and
 * tests performRaycast with and without spyglass scoping. Both tests share one forge game session
 * and its static config. Each test therefore sets back the config values and player state it
 * changed before returning.
 */
package com.pelvatec.machinemetrics.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.config.ClientConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import standin.GameSession;

/** The inspection item requirement and the spyglass raycast. */
class InspectionGateTest {
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("forge");
    }

    @Test
    void inspectionItemMatchesByIdOrTagInEitherHand() {
        // Registers a test item and tag so that the "#namespace:path" tag form can be checked
        // alongside plain item ids.
        Item wrench = BuiltInRegistries.ITEM.register(Identifier.parse("test:wrench"), new Item());
        BuiltInRegistries.ITEM.addToTag(TagKey.create(Registries.ITEM, Identifier.parse("test:wrenches")), wrench);
        var player = game.player;
        assertTrue(InspectionGate.canInspect(player), "no requirement: anyone may inspect");

        ClientConfig.REQUIRE_INSPECTION_ITEM.set(true);
        // The unknown id must not break matching; the spyglass still matches by its item id.
        ClientConfig.INSPECTION_ITEM_TAGS.set(List.of("test:unknown", "minecraft:spyglass"));
        assertFalse(InspectionGate.canInspect(player));
        player.setMainHandItem(new ItemStack(Items.DIRT));
        assertFalse(InspectionGate.canInspect(player));
        // Dirt in the main hand fails, but a listed item in the off hand passes, so either hand
        // counts.
        player.setOffhandItem(new ItemStack(Items.SPYGLASS));
        assertTrue(InspectionGate.canInspect(player));

        // A blank entry and the spaces around "#test:wrenches" are tolerated. The leading #
        // switches the entry from an item id to a tag.
        ClientConfig.INSPECTION_ITEM_TAGS.set(List.of("", " #test:wrenches "));
        assertFalse(InspectionGate.canInspect(player), "a spyglass is not in the tag");
        player.setMainHandItem(new ItemStack(wrench));
        assertTrue(InspectionGate.canInspect(player));

        // With the requirement on, an empty list admits no item at all.
        ClientConfig.INSPECTION_ITEM_TAGS.set(List.of());
        assertFalse(InspectionGate.canInspect(player), "an empty list lets nothing through");

        ClientConfig.REQUIRE_INSPECTION_ITEM.set(false);
        player.setMainHandItem(ItemStack.EMPTY);
        player.setOffhandItem(ItemStack.EMPTY);
    }

    @Test
    void scopingWithASpyglassReachesBlocksPastTheNormalTarget() {
        // The player stands at x 1000.5 and the block's near face is at x 1010, which gives the
        // 9.5 blocks quoted below.
        BlockPos far = new BlockPos(1010, 65, 0);
        game.placeStorage("minecraft:chest", far, 27, 0, 0, 0).addItems(0, Items.DIRT, 10);
        game.player.setPos(1000.5, 64, 0.5);
        game.player.lookAt(Vec3.atCenterOf(far));
        game.player.setMainHandItem(new ItemStack(Items.SPYGLASS));

        // Without scoping, the raycast misses, and the HUD frame is empty.
        game.tick();
        assertEquals(HitResult.Type.MISS, InspectionGate.performRaycast(game.mc).getType());
        assertTrue(game.frame().draws().isEmpty(), "9.5 blocks is past the normal reach");

        // Scoping with the spyglass lets the raycast reach the far chest. Lowering
        // SPYGLASS_RAYCAST_DISTANCE to 8.0 makes it miss again, and the value is then set back to
        // 32.0.
        game.player.setScoping(true);
        game.tick();
        HitResult hit = InspectionGate.performRaycast(game.mc);
        assertEquals(HitResult.Type.BLOCK, hit.getType());
        assertEquals(far, ((net.minecraft.world.phys.BlockHitResult) hit).getBlockPos());
        assertEquals("Chest", game.frame().drawnText().get(0));

        ClientConfig.SPYGLASS_RAYCAST_DISTANCE.set(8.0);
        assertEquals(HitResult.Type.MISS, InspectionGate.performRaycast(game.mc).getType());
        ClientConfig.SPYGLASS_RAYCAST_DISTANCE.set(32.0);
        game.player.setScoping(false);
    }
}
