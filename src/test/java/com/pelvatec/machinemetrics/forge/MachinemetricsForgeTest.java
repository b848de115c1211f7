/*
 * Starts a Forge game session and checks what mod startup registers: server and client config
 * files with their keys, the config screen, two key mappings in order, the HUD layer placed right
 * after the crosshair, and the two telemetry payloads in order on the main channel. It then checks
 * that the HUD draws an aimed chest and that the toggle key hides it.
 */
package com.pelvatec.machinemetrics.forge;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.client.HudPositionScreen;
import com.pelvatec.machinemetrics.client.KeyBindings;
import com.pelvatec.machinemetrics.network.NetworkHandler;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.network.SimpleChannel;

import org.junit.jupiter.api.Test;

import standin.GameSession;

class MachinemetricsForgeTest {
    @Test
    void startRegistersConfigsScreenKeysHudLayerPayloadsAndClientTick() throws Exception {
        GameSession game = TestGame.start("forge");
        assertTrue(Files.readString(TestGame.CONFIG_DIR.resolve("machinemetrics-server.toml")).contains("max_request_range"));
        assertTrue(Files.readString(TestGame.CONFIG_DIR.resolve("machinemetrics-client.toml")).contains("hud_enabled"));
        assertInstanceOf(HudPositionScreen.class, game.openConfigScreen());
        assertEquals(List.of(KeyBindings.TOGGLE_HUD_KEY, KeyBindings.PIN_TARGET_KEY), game.keyMappings);
        List<Identifier> layers = game.layers.layerIds();
        // Index plus one pins the HUD layer directly after the crosshair, not merely somewhere
        // after it.
        assertEquals(layers.indexOf(ForgeLayeredDraw.CROSSHAIR) + 1, layers.indexOf(Identifier.parse("machinemetrics:hud")));
        assertEquals(List.of(NetworkHandler.TelemetryRequestPayload.class, NetworkHandler.TelemetrySyncPayload.class),
                SimpleChannel.get(Identifier.parse("machinemetrics:main")).messageTypes());

        // The HUD layer draws the aimed chest; the toggle key, handled on the next tick, hides it.
        BlockPos pos = new BlockPos(0, 64, 0);
        game.placeStorage("minecraft:chest", pos, 27, 0, 0, 0).addItems(0, Items.DIRT, 40);
        game.aimAt(pos, Direction.SOUTH);
        // Aiming alone is enough for the frame to show the chest, before any tick runs.
        assertTrue(game.frame().drawnText().contains("Chest"));
        KeyBindings.TOGGLE_HUD_KEY.click();
        game.tick();
        // With the HUD hidden, nothing at all is drawn.
        assertTrue(game.frame().drawnText().isEmpty());
    }
}
