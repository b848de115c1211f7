/*
 * Loads a Forge game session only after writing its server config file, then sends telemetry
 * requests through Services.NETWORK_SENDER. The request helper removes the client cache entry for
 * the position, sends, and reads the entry back straight away, with no tick in between. A null
 * result therefore means the server sent no reply. The tests cover the reply's figures, the range
 * and loaded-chunk checks, the per-second limit, the storage deadband and the server-disabled
 * notices on the HUD. Each ServerConfig value a test changes is reset in a finally block.
 */
package com.pelvatec.machinemetrics.network;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.client.ClientTelemetryCache;
import com.pelvatec.machinemetrics.config.ServerConfig;
import com.pelvatec.machinemetrics.platform.Services;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GameSession;
import standin.StorageBlockEntity;

/**
 * Server sync on Forge, asked as the client asks (Services.NETWORK_SENDER). The server config file
 * switches fluid and side telemetry off for the whole class. Only the permissions test draws a
 * frame (at its own position), so every other cache entry is a server reply.
 */
class NetworkHandlerTest {
    /**
     * Default face for request(pos); the deadband test shows that a request on another face is
     * answered at once.
     */
    static final Direction FACE = Direction.SOUTH;
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        // Clearing first keeps config files left by earlier test classes from being loaded
        // alongside the one written next.
        TestGame.clearConfig();
        Files.createDirectories(TestGame.CONFIG_DIR);
        Files.writeString(TestGame.CONFIG_DIR.resolve("machinemetrics-server.toml"), "[features]\nallow_fluids_telemetry = false\nallow_side_metrics_telemetry = false\n");
        // The session loads only after the file exists, so its two switches apply from the start.
        game = new GameSession("forge").load();
    }

    /** A chest of 25 slots (1,600 items) holding count dirt. */
    static StorageBlockEntity chest(BlockPos pos, int count) {
        StorageBlockEntity chest = game.placeStorage("minecraft:chest", pos, 25, 0, 0, 0);
        chest.addItems(0, Items.DIRT, count);
        return chest;
    }

    /** The server's reply the client cached for pos, or null when none came. */
    static TelemetryData request(BlockPos pos) {
        return request(pos, FACE);
    }

    static TelemetryData request(BlockPos pos, Direction face) {
        // Removing the entry first is what lets a null below mean that no reply came, rather than
        // returning an earlier reply.
        ClientTelemetryCache.remove(pos);
        Services.NETWORK_SENDER.sendRequest(pos, face);
        ClientTelemetryCache.Entry entry = ClientTelemetryCache.getCacheEntry(pos);
        return entry == null ? null : entry.data();
    }

    @Test
    void requestIsAnsweredWithTheServersFiguresIntoTheClientCache() {
        BlockPos pos = new BlockPos(0, 64, 0);
        chest(pos, 40);
        game.aimAt(pos, FACE);
        TelemetryData data = request(pos);
        assertNotNull(data);
        assertEquals(40, data.storageCurrent());
        assertEquals(1600, data.storageMax());
        assertEquals(FACE, data.targetedFace());
    }

    @Test
    void requestBeyondMaxRangeOrInAnUnloadedChunkIsNotAnswered() {
        // beside is 5 blocks east of the aimed chest, and unloaded is 5 blocks north of it.
        BlockPos aimed = new BlockPos(100, 64, 0), beside = new BlockPos(105, 64, 0), unloaded = new BlockPos(100, 64, -5);
        chest(aimed, 1);
        chest(beside, 1);
        chest(unloaded, 1);
        game.aimAt(aimed, FACE);
        try {
            // With a range of 4 the chest 5 blocks away is refused; once the range is 12 it is
            // answered.
            ServerConfig.MAX_REQUEST_RANGE.set(4.0);
            assertNotNull(request(aimed));
            assertNull(request(beside));
            ServerConfig.MAX_REQUEST_RANGE.set(12.0);
            assertNotNull(request(beside));
            game.level.setLoaded(unloaded, false); // another chunk than the aimed chest's
            assertNull(request(unloaded));
            game.level.setLoaded(unloaded, true);
            assertNotNull(request(unloaded));
        } finally {
            // Put back to 12 even when an assertion fails, because the config is shared by every
            // test.
            ServerConfig.MAX_REQUEST_RANGE.set(12.0);
        }
    }

    /**
     * Five chests get one request each within the same second: at a limit of 3 only three are
     * answered, and a limit of 0 removes the cap.
     */
    @Test
    void requestsPastThePerSecondLimitAreNotAnsweredUnlessUnlimited() throws InterruptedException {
        BlockPos[] chests = new BlockPos[5];
        for (int i = 0; i < chests.length; i++) chest(chests[i] = new BlockPos(200 + i, 64, 0), 1);
        game.aimAt(chests[2], FACE);
        ServerConfig.MAX_REQUESTS_PER_SECOND.set(3);
        try {
            // Waits for the next whole second of wall-clock time, so the five requests are
            // unlikely to straddle a second boundary.
            Thread.sleep(1000 - System.currentTimeMillis() % 1000);
            int answered = 0;
            for (BlockPos pos : chests) if (request(pos) != null) answered++;
            assertEquals(3, answered);
            ServerConfig.MAX_REQUESTS_PER_SECOND.set(0);
            assertNotNull(request(chests[4]));
        } finally {
            ServerConfig.MAX_REQUESTS_PER_SECOND.set(20);
        }
    }

    @Test
    void storageReplyGoesOnlyWhenFillMovedPastTheDeadband() throws InterruptedException {
        BlockPos pos = new BlockPos(300, 64, 0);
        StorageBlockEntity chest = chest(pos, 40);
        game.aimAt(pos, FACE);
        assertNotNull(request(pos), "first reply always goes");
        chest.addItems(0, Items.DIRT, 16); // 2.5% -> 3.5%: exactly the 1% deadband
        TestGame.pause();
        assertNull(request(pos));
        // One more item makes 57 / 1,600 = 3.56 %, 1.06 points above the 2.5 % last sent, which is
        // past the deadband.
        chest.addItems(0, Items.DIRT, 1);
        TestGame.pause();
        assertEquals(57, request(pos).storageCurrent());
        TestGame.pause();
        // Nothing has changed since the reply of 57, so this one is held back until a second has
        // passed.
        assertNull(request(pos));
        Thread.sleep(1000);
        assertNotNull(request(pos), "held back for a second at most");
        assertNotNull(request(pos, Direction.NORTH), "another face goes at once");
        ServerConfig.STORAGE_SYNC_DEADBAND_PERCENT.set(0.0);
        try {
            TestGame.pause();
            assertNotNull(request(pos), "deadband 0 sends every time");
        } finally {
            ServerConfig.STORAGE_SYNC_DEADBAND_PERCENT.set(1.0);
        }

        // A block without storage is answered every time.
        BlockPos shaft = new BlockPos(302, 64, 0);
        KineticBlockEntity be = new KineticBlockEntity(shaft, GameSession.state("create:shaft"), 1f, 0f);
        game.level.setBlockEntity(be);
        be.setSpeed(32);
        game.aimAt(shaft, FACE);
        // hasKinetic shows the reply carries the shaft's rotation figures after setSpeed(32).
        assertTrue(request(shaft).hasKinetic());
        TestGame.pause();
        assertNotNull(request(shaft));
    }

    @Test
    void categoriesSwitchedOffInTheServerFileShowAsDisabledByServerOnTheHud() throws InterruptedException {
        BlockPos pos = new BlockPos(400, 64, 0);
        game.placeStorage("minecraft:cauldron", pos, 0, 1, 1000, 0).addFluid(0, Fluids.WATER, 500);
        game.aimAt(pos, FACE);
        game.tick(); // asks the server; only its reply carries the disabled flags
        assertTrue(game.frame().drawnText().contains("Fluids: Disabled by server"));
        // Ticks and draws every 50 ms for 2.5 s; the checks after the loop need both notices to
        // still be drawn at the end.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(50)) {
            game.tick(); // the unchanging cauldron, looked at for longer than the client's 2 s expiry
            game.frame();
        }
        var text = game.frame().drawnText();
        assertTrue(text.contains("Fluids: Disabled by server"), text::toString);
        assertTrue(text.contains("Sides: Disabled by server"), text::toString);
    }
}
