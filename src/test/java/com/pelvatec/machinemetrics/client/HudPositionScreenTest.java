/*
 * Tests the HUD position config screen by driving it with synthetic mouse events and button
 * presses, then reading back ClientConfig values and the saved TOML file. One game session is
 * started with the forge loader for the whole class. ClientConfig values are static, so each test
 * resets the anchor to TOP_LEFT with offsets of 10,10 and reopens the screen. The preview panel is
 * found by its 0x90000000 fill in a fresh render extraction, and drags start 20 px inside it.
 */
package com.pelvatec.machinemetrics.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.config.ClientConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Draw;
import net.minecraft.client.gui.GuiGraphicsExtractor.Kind;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import standin.GameSession;

/** The config screen the mod registers with Forge, used with the mouse as a player would. */
class HudPositionScreenTest {
    /**
     * Shared by all tests in the class; its config state outlives each test, which is why open()
     * resets it.
     */
    static GameSession game;
    Screen screen;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("forge");
    }

    @BeforeEach
    void open() {
        // Earlier tests move the anchor and offsets, so they are put back to a known start before
        // the screen reads them.
        ClientConfig.HUD_ANCHOR.set(ClientConfig.HudAnchor.TOP_LEFT);
        ClientConfig.HUD_X_OFFSET.set(10);
        ClientConfig.HUD_Y_OFFSET.set(10);
        // Clears any screen a previous test left open, then opens the config screen anew.
        game.mc.setScreen(null);
        screen = game.openConfigScreen();
    }

    private Button button(String labelStart) {
        // Matches by label prefix so toggling labels can be found. For example, "Title:" matches
        // both "Title: On" and "Title: Off". orElseThrow fails the test when no widget matches.
        return screen.widgets().stream().filter(b -> b.getMessage().getString().startsWith(labelStart)).findFirst().orElseThrow();
    }

    private String label(String labelStart) {
        return button(labelStart).getMessage().getString();
    }

    /** The preview panel's background as the screen draws it now. */
    private Draw panel() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(g, 0, 0, 0);
        // Renders with the mouse at 0,0 and takes the first fill in the panel colour. If the
        // screen draws no such fill, the test fails with NoSuchElementException.
        return g.draws().stream().filter(d -> d.kind() == Kind.FILL && d.color() == 0x90000000).findFirst().orElseThrow();
    }

    /** Left-drags from inside the panel by (dx, dy) and returns the offsets written. */
    private List<Integer> drag(int dx, int dy) {
        Draw p = panel();
        // Starts 20 px in from the panel's top-left corner so the press lands inside the panel.
        int x = p.x() + 20, y = p.y() + 20;
        // mouseClicked must report the press as handled, otherwise no drag begins.
        assertTrue(screen.mouseClicked(new MouseButtonEvent(x, y, 0), false));
        // The drag comes in two halves, each with a delta of dx/2.0 and dy/2.0. For dx = 30 the
        // pointer goes to +15 and then +30. For dx = 5 the first position is +2 because of integer
        // division, but the two deltas of 2.5 still sum to 5.
        screen.mouseDragged(new MouseButtonEvent(x + dx / 2, y + dy / 2, 0), dx / 2.0, dy / 2.0);
        screen.mouseDragged(new MouseButtonEvent(x + dx, y + dy, 0), dx / 2.0, dy / 2.0);
        // The offsets are read only after the release has ended the drag.
        screen.mouseReleased(new MouseButtonEvent(x + dx, y + dy, 0));
        return List.of(ClientConfig.HUD_X_OFFSET.get(), ClientConfig.HUD_Y_OFFSET.get());
    }

    @Test
    void draggingThePanelMovesTheOffsetsMirroredForRightAndBottom() {
        Draw before = panel();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(g, before.x() + 20, before.y() + 20, 0);
        assertTrue(g.drawnText().containsAll(List.of(screen.getTitle().getString(), "Drag the panel to move the HUD", "Click and drag to move")), g.drawnText()::toString);
        // Under TOP_LEFT, a drag of 30,20 from offsets of 10,10 gives 10+30 = 40 and 10+20 = 30.
        assertEquals(List.of(40, 30), drag(30, 20));
        Draw after = panel();
        assertEquals(List.of(before.x() + 30, before.y() + 20), List.of(after.x(), after.y()));

        // After the release, moving the mouse drags nothing.
        screen.mouseDragged(new MouseButtonEvent(300, 200, 0), 100, 100);
        assertEquals(40, ClientConfig.HUD_X_OFFSET.get());

        ClientConfig.HUD_ANCHOR.set(ClientConfig.HudAnchor.BOTTOM_RIGHT);
        ClientConfig.HUD_X_OFFSET.set(10);
        ClientConfig.HUD_Y_OFFSET.set(10);
        before = panel();
        // Under BOTTOM_RIGHT the offsets count inward from the right and bottom edges, so the same
        // drag gives 10-30 = -20 and 10-20 = -10. The panel still moves 30 right and 20 down on
        // screen.
        assertEquals(List.of(-20, -10), drag(30, 20));
        after = panel();
        assertEquals(List.of(before.x() + 30, before.y() + 20), List.of(after.x(), after.y()));
    }

    @Test
    void cyclingTheAnchorResetsTheOffsetsAndResetRestoresThem() {
        // Moves the offsets away from 10,10 first, so the next assertion shows that the anchor
        // press resets them.
        drag(30, 20);
        button("Anchor:").onPress();
        assertEquals("Anchor: Top Right", label("Anchor:"));
        assertEquals(ClientConfig.HudAnchor.TOP_RIGHT, ClientConfig.HUD_ANCHOR.get());
        assertEquals(List.of(10, 10), List.of(ClientConfig.HUD_X_OFFSET.get(), ClientConfig.HUD_Y_OFFSET.get()));

        drag(-30, 20);
        button("Reset").onPress();
        assertEquals(List.of(10, 10), List.of(ClientConfig.HUD_X_OFFSET.get(), ClientConfig.HUD_Y_OFFSET.get()));

        // One press from Top Left gave Top Right; three more reach Crosshair, and one more after
        // that wraps back to Top Left.
        for (int i = 0; i < 3; i++) button("Anchor:").onPress();
        assertEquals("Anchor: Crosshair", label("Anchor:"));
        // Crosshair uses offsets of 0,0 rather than 10,10, and Reset later restores 0,0 for it.
        assertEquals(List.of(0, 0), List.of(ClientConfig.HUD_X_OFFSET.get(), ClientConfig.HUD_Y_OFFSET.get()));
        drag(15, 5);
        button("Reset").onPress();
        assertEquals(List.of(0, 0), List.of(ClientConfig.HUD_X_OFFSET.get(), ClientConfig.HUD_Y_OFFSET.get()));

        button("Anchor:").onPress();
        assertEquals("Anchor: Top Left", label("Anchor:"));
        assertEquals(List.of(10, 10), List.of(ClientConfig.HUD_X_OFFSET.get(), ClientConfig.HUD_Y_OFFSET.get()));
    }

    @Test
    void presetsAndTitleToggleWriteTheFlagsAndDoneSavesThem() throws Exception {
        // The defaults show the local stress impact, which no preset does.
        assertEquals("Preset: Custom", label("Preset:"));
        // Each press advances the preset: Custom, then Full Diagnostic, then Minimalist Bar, then
        // Create Only. Each step writes that preset's flags into ClientConfig.
        button("Preset:").onPress();
        assertEquals("Preset: Full Diagnostic", label("Preset:"));
        assertFalse(ClientConfig.SHOW_LOCAL_IMPACT.get());
        button("Preset:").onPress();
        assertEquals("Preset: Minimalist Bar", label("Preset:"));
        assertTrue(ClientConfig.COMPACT_MODE.get());
        button("Preset:").onPress();
        assertEquals("Preset: Create Only", label("Preset:"));
        assertFalse(ClientConfig.COMPACT_MODE.get());
        assertFalse(ClientConfig.SHOW_ITEMS_THROUGHPUT.get());
        assertTrue(ClientConfig.SHOW_SPEED.get());

        // Changing a single flag makes the settings match no preset, so the preset label falls
        // back to Custom.
        button("Title: On").onPress();
        assertEquals("Title: Off", label("Title:"));
        assertFalse(ClientConfig.SHOW_MACHINE_TITLE.get());
        assertEquals("Preset: Custom", label("Preset:"));

        // Offsets start at 10,10, so this drag saves 15 as hud_x_offset.
        drag(5, 5);
        button("Done").onPress();
        // Done closes the screen and writes machinemetrics-client.toml into the config folder.
        assertNull(game.mc.screen);
        String file = Files.readString(TestGame.CONFIG_DIR.resolve("machinemetrics-client.toml"));
        for (String saved : List.of("show_machine_title = false", "show_items_throughput = false", "show_speed = true",
                "compact_mode = false", "show_local_impact = false", "hud_x_offset = 15")) {
            assertTrue(file.contains(saved), saved);
        }
    }
}
