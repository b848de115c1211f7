/*
 * Starts a NeoForge game session once and checks the mod's startup wiring, then both ways the HUD
 * gets data. In the first, a frame drawn with no tick shows the client-side sampler's reading. In
 * the second, a tick sends a request whose server reply lands in ClientTelemetryCache. The two
 * tests use separate chests in the shared level.
 */
package com.pelvatec.machinemetrics.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.client.ClientTelemetryCache;
import com.pelvatec.machinemetrics.client.HudPositionScreen;
import com.pelvatec.machinemetrics.client.KeyBindings;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GameSession;

class MachinemetricsNeoForgeTest {
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("neoforge");
    }

    @Test
    void startRegistersConfigsScreenKeysPayloadsAndDrawsTheHudFromTheClientSampler() throws Exception {
        // Startup must have written both config files; each is checked for one key that belongs in
        // it.
        assertTrue(Files.readString(TestGame.CONFIG_DIR.resolve("machinemetrics-server.toml")).contains("max_request_range"));
        assertTrue(Files.readString(TestGame.CONFIG_DIR.resolve("machinemetrics-client.toml")).contains("hud_enabled"));
        assertInstanceOf(HudPositionScreen.class, game.openConfigScreen());
        // The list comparison is ordered, so the toggle key must be registered before the pin key.
        assertEquals(List.of(KeyBindings.TOGGLE_HUD_KEY, KeyBindings.PIN_TARGET_KEY), game.keyMappings);
        // Exactly one payload id in each direction: the request goes to the server and the sync
        // comes back.
        assertEquals(List.of(Identifier.parse("machinemetrics:telemetry_request")), NetworkRegistry.serverboundIds());
        assertEquals(List.of(Identifier.parse("machinemetrics:telemetry_sync")), NetworkRegistry.clientboundIds());

        // No tick, so no server request: what is drawn is NeoForgeTelemetrySampler's reading.
        BlockPos pos = new BlockPos(0, 64, 0);
        // 40 dirt in 27 slots is 40 / 1,728 = 2.31 %, drawn as 2.3 % with all ten bar cells still
        // empty.
        game.placeStorage("minecraft:chest", pos, 27, 0, 0, 0).addItems(0, Items.DIRT, 40);
        game.aimAt(pos, Direction.SOUTH);
        List<String> text = game.frame().drawnText();
        assertEquals("Chest", text.get(0));
        assertTrue(text.contains("[░░░░░░░░░░] 2.3% (40 / 1,728)"), text::toString);
    }

    @Test
    void clientTickAsksTheServerAndItsReplyReachesTheClientCache() {
        BlockPos pos = new BlockPos(10, 64, 0);
        // 25 slots give 25 × 64 = 1,600, the maximum expected in the reply.
        game.placeStorage("minecraft:chest", pos, 25, 0, 0, 0).addItems(0, Items.DIRT, 30);
        game.aimAt(pos, Direction.EAST);
        game.tick();
        // No frame is drawn, so the entry can only be the server's reply.
        ClientTelemetryCache.Entry entry = ClientTelemetryCache.getCacheEntry(pos);
        assertNotNull(entry);
        TelemetryData data = entry.data();
        assertEquals(30, data.storageCurrent());
        assertEquals(1600, data.storageMax());
        assertEquals(Direction.EAST, data.targetedFace());
    }
}
