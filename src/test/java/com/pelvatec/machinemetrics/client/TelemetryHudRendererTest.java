/*
 * Tests the Forge HUD layer end to end. Blocks are placed through the GameSession, the player is
 * aimed at them, the game is ticked, and one frame of draws is captured and checked for text,
 * colours and fill or outline geometry. All tests share one session and the static ClientConfig,
 * so @AfterEach restores every setting they change, clears per-tick work and drops any pin. Rate
 * assertions need pauses of over 100 ms between ticks so the samplers take new samples.
 */
package com.pelvatec.machinemetrics.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.config.ClientConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Draw;
import net.minecraft.client.gui.GuiGraphicsExtractor.Kind;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import standin.GameSession;
import standin.StorageBlockEntity;

/** What the Forge HUD layer draws for the block the player looks at. */
class TelemetryHudRendererTest {
    static GameSession game;
    /**
     * Registered once for the whole class and reused as the item stored in every chest.
     */
    static Item cobble;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("forge");
        cobble = BuiltInRegistries.ITEM.register(Identifier.parse("test:cobble"), new Item());
    }

    @AfterEach
    void resetClient() {
        // Tickers run on every game tick, so they are cleared to keep one test's per-tick work out
        // of the next test.
        game.tickers.clear();
        PinnedTargetManager.unpin();
        ClientConfig.HUD_ENABLED.set(true);
        ClientConfig.COMPACT_MODE.set(false);
        ClientConfig.COMPACT_TEMPLATE.set("{name} | {speed} RPM {dir} | {stress}/{cap} SU ({load_pct}%) | {state}");
        ClientConfig.COLOR_ITEMS.set("#FFD54F");
        ClientConfig.SHOW_ITEMS_THROUGHPUT.set(true);
        ClientConfig.HUD_ANCHOR.set(ClientConfig.HudAnchor.TOP_LEFT);
        ClientConfig.HUD_X_OFFSET.set(10);
        ClientConfig.HUD_Y_OFFSET.set(10);
        ClientConfig.HUD_SCALE.set(1.0);
        ClientConfig.REQUIRE_INSPECTION_ITEM.set(false);
        game.player.setMainHandItem(ItemStack.EMPTY);
    }

    /** A chest with 32 cobblestone, the player aimed at its south face. */
    private StorageBlockEntity chestAt(BlockPos pos) {
        // The detailed test shows this chest's capacity as 1,728, so 32 items read as 32/1728 =
        // 1.85%, which is shown as 1.9%.
        StorageBlockEntity chest = game.placeStorage("minecraft:chest", pos, 27, 0, 0, 0);
        chest.addItems(0, cobble, 32);
        game.aimAt(pos, Direction.SOUTH);
        return chest;
    }

    private GuiGraphicsExtractor tickAndFrame() {
        game.tick();
        return game.frame();
    }

    private static Draw first(GuiGraphicsExtractor frame, Kind kind) {
        // Fails with the whole frame in the message, so a missing draw can be diagnosed from the
        // test output.
        return frame.draws().stream().filter(d -> d.kind() == kind).findFirst().orElseThrow(() -> new AssertionError("no " + kind + " in\n" + frame));
    }

    private static Draw line(GuiGraphicsExtractor frame, String prefix) {
        // Returns null rather than failing, so callers can assert that a line is absent.
        return frame.draws().stream().filter(d -> d.kind() == Kind.TEXT && d.text().startsWith(prefix)).findFirst().orElse(null);
    }

    @Test
    void detailedHudShowsMovingItemsAndHonoursShowFlags() throws Exception {
        StorageBlockEntity chest = chestAt(new BlockPos(0, 64, 0));
        // 32 items a tick into the next slot: past the server's 1% storage deadband, so every tick is answered.
        int[] slot = {0};
        // The index is held in a one-element array so the lambda can advance it on each tick.
        game.tickers.add(() -> chest.addItems(++slot[0], cobble, 32));
        ClientConfig.COLOR_ITEMS.set("#123456");
        GuiGraphicsExtractor frame = null;
        // Four ticks, each followed by a 120 ms pause, give the sampler several gaps above its 100
        // ms minimum to compute a rate over.
        for (int i = 0; i < 4; i++) {
            frame = tickAndFrame();
            TestGame.pause();
        }
        List<String> text = frame.drawnText();
        assertEquals("Chest", text.get(0), frame.toString());
        assertEquals("[Optimal]", text.get(1));
        Draw items = line(frame, "Items: ");
        // The rate must have one decimal and be non-zero, because items really moved.
        assertTrue(items.text().matches("Items: \\d+\\.\\d /s") && !items.text().equals("Items: 0.0 /s"), items.text());
        // COLOR_ITEMS was set to "#123456", which has six digits, so the line is drawn with alpha
        // FF.
        assertEquals(0xFF123456, items.color());
        assertTrue(text.stream().anyMatch(t -> t.matches("\\[[█░]{10}] \\d+\\.\\d% \\(\\d+ / 1,728\\)")), text.toString());
        assertNotNull(line(frame, "Full in "), frame.toString());

        // Hiding item throughput removes only the Items line; the title and the ETA remain.
        ClientConfig.SHOW_ITEMS_THROUGHPUT.set(false);
        frame = tickAndFrame();
        assertNull(line(frame, "Items: "), frame.toString());
        assertEquals("Chest", frame.drawnText().get(0));
        assertNotNull(line(frame, "Full in "));
    }

    @Test
    void compactModeDrawsTheTemplateLine() {
        chestAt(new BlockPos(100, 64, 0));
        ClientConfig.COMPACT_MODE.set(true);
        ClientConfig.COMPACT_TEMPLATE.set("{name} | {items} | {storage} | {eta}");
        GuiGraphicsExtractor frame = tickAndFrame();
        // Nothing moves, so items show 0.0 /s and the ETA shows a dash. Storage is at 32/1728,
        // shown as 1.9%.
        assertEquals(List.of("Chest | 0.0 /s | 📦 1.9% | —"), frame.drawnText(), frame.toString());
        // This is the same colour the outline has after unpinning in the pin test.
        assertEquals(0xFF00FFCC, first(frame, Kind.TEXT).color());
    }

    @Test
    void bottomRightAnchorWithOffsetsAndScalePlacesTheBox() {
        chestAt(new BlockPos(200, 64, 0));
        ClientConfig.HUD_ANCHOR.set(ClientConfig.HudAnchor.BOTTOM_RIGHT);
        ClientConfig.HUD_X_OFFSET.set(20);
        ClientConfig.HUD_Y_OFFSET.set(15);
        ClientConfig.HUD_SCALE.set(2.0);
        GuiGraphicsExtractor frame = tickAndFrame();
        // Unscaled box: widest line (30 chars, 180 px) + 16 = 196 wide; 5 lines * 12 + 10 = 70 high.
        Draw fill = first(frame, Kind.FILL);
        // At scale 2 the 196 x 70 box becomes 392 x 140. Its right edge is 480 - 20 = 460 and its
        // bottom edge is 270 - 15 = 255, so the left edge is 460 - 392 = 68 and the top is 255 -
        // 140 = 115.
        assertEquals(List.of(480 - 20 - 392, 270 - 15 - 140, 480 - 20, 270 - 15),
                List.of(fill.x(), fill.y(), fill.x2(), fill.y2()), frame.toString());
        Draw title = first(frame, Kind.TEXT);
        // The title sits 16 px right of and 12 px below the box corner, which is twice 8 and 6 at
        // scale 2, and it is drawn at scale 2.0.
        assertEquals(List.of(fill.x() + 16, fill.y() + 12), List.of(title.x(), title.y()));
        assertEquals(2.0f, title.scale());
    }

    @Test
    void toggleKeyHidesAndShowsTheHudAndSavesTheSetting() throws Exception {
        chestAt(new BlockPos(300, 64, 0));
        assertFalse(tickAndFrame().draws().isEmpty());

        // Each toggle writes hud_enabled to machinemetrics-client.toml at once, without waiting
        // for a screen to close.
        KeyBindings.TOGGLE_HUD_KEY.click();
        assertTrue(tickAndFrame().draws().isEmpty());
        assertTrue(Files.readString(TestGame.CONFIG_DIR.resolve("machinemetrics-client.toml")).contains("hud_enabled = false"));

        KeyBindings.TOGGLE_HUD_KEY.click();
        assertEquals("Chest", tickAndFrame().drawnText().get(0));
        assertTrue(Files.readString(TestGame.CONFIG_DIR.resolve("machinemetrics-client.toml")).contains("hud_enabled = true"));
    }

    @Test
    void pinKeyKeepsThePinnedBlockOnTheHudUntilPressedAgain() {
        BlockPos chestPos = new BlockPos(400, 64, 0);
        BlockPos cauldronPos = new BlockPos(403, 64, 0);
        chestAt(chestPos);
        game.placeStorage("minecraft:cauldron", cauldronPos, 0, 1, 1000, 0).addFluid(0, Fluids.WATER, 500);
        ClientConfig.PINNED_BORDER_COLOR.set("#FF112233");

        // The pin takes the block currently looked at, the chest, and reports it in the overlay
        // message.
        KeyBindings.PIN_TARGET_KEY.click();
        tickAndFrame();
        assertEquals("Pinned Chest", game.player.getLastOverlayMessage().getString());

        game.aimAt(cauldronPos, Direction.SOUTH);
        GuiGraphicsExtractor frame = tickAndFrame();
        // While the chest is pinned, looking at the cauldron still shows the chest, outlined in
        // PINNED_BORDER_COLOR.
        assertEquals("Chest", frame.drawnText().get(0), frame.toString());
        assertEquals(0xFF112233, first(frame, Kind.OUTLINE).color());

        game.aimAt(chestPos, Direction.SOUTH);
        KeyBindings.PIN_TARGET_KEY.click();
        tickAndFrame();
        assertEquals("Unpinned", game.player.getLastOverlayMessage().getString());
        game.aimAt(cauldronPos, Direction.SOUTH);
        frame = tickAndFrame();
        assertEquals("Cauldron", frame.drawnText().get(0), frame.toString());
        // Once unpinned, the HUD follows the aimed block again, and the outline goes back to
        // 0xFF00FFCC.
        assertEquals(0xFF00FFCC, first(frame, Kind.OUTLINE).color());

        // A pin whose block is broken is dropped.
        KeyBindings.PIN_TARGET_KEY.click();
        // The cauldron is pinned and then broken. On the next tick the HUD falls back to the aimed
        // chest and reports the removal.
        tickAndFrame();
        game.level.setBlock(cauldronPos, Blocks.AIR.defaultBlockState());
        game.aimAt(chestPos, Direction.SOUTH);
        assertEquals("Chest", tickAndFrame().drawnText().get(0));
        assertEquals("Pinned block was removed", game.player.getLastOverlayMessage().getString());
    }

    @Test
    void hudNeedsAListedInspectionItemWhenRequired() {
        chestAt(new BlockPos(500, 64, 0));
        Item gauge = BuiltInRegistries.ITEM.register(Identifier.parse("test:gauge"), new Item());
        BuiltInRegistries.ITEM.addToTag(TagKey.create(Registries.ITEM, Identifier.parse("test:gauges")), gauge);
        ClientConfig.REQUIRE_INSPECTION_ITEM.set(true);
        ClientConfig.INSPECTION_ITEM_TAGS.set(List.of("#test:gauges"));

        // With the requirement on, an empty hand shows nothing, cobble outside the tag shows
        // nothing, and the tagged gauge shows the chest.
        assertTrue(tickAndFrame().draws().isEmpty());
        game.player.setMainHandItem(new ItemStack(cobble));
        assertTrue(tickAndFrame().draws().isEmpty());
        game.player.setMainHandItem(new ItemStack(gauge));
        assertEquals("Chest", tickAndFrame().drawnText().get(0));
    }
}
