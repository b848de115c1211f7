/*
 * Declares the mod's two payloads and their handlers. The client asks for a block's telemetry with
 * a request (position and face); the server checks the player's range and request rate, samples
 * the block through Services.SERVER_SAMPLER and replies with a sync payload, which the client
 * stores in ClientTelemetryCache. For blocks with storage, the configured deadband holds a reply
 * back while the fill percentage has moved by no more than it since the last reply to that player
 * for that position, that reply was for the same face and is younger than one second (half the
 * client cache's 2 s expiry, so the client never falls back to its own reading while the server
 * is answering).
 */
package com.pelvatec.machinemetrics.network;

import com.pelvatec.machinemetrics.client.ClientTelemetryCache;
import com.pelvatec.machinemetrics.config.ServerConfig;
import com.pelvatec.machinemetrics.platform.Services;
import com.pelvatec.machinemetrics.platform.network.NetworkPlatform;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class NetworkHandler {
    private NetworkHandler() {}

    public static final String MOD_ID = "machinemetrics";

    /** Per player: the current second and how many requests were processed in it. */
    private static final Map<UUID, long[]> REQUEST_WINDOWS = new HashMap<>();
    /** Per player and position: the storage fill percentage, face and time of the last reply. */
    private static final Map<UUID, Map<BlockPos, LastSent>> LAST_SENT = new HashMap<>();
    private static final long DEADBAND_HOLD_MS = 1000L;

    private record LastSent(double fill, Direction face, long timeMs) {}

    public record TelemetryRequestPayload(BlockPos pos, Direction face) implements CustomPacketPayload {
        public static final Type<TelemetryRequestPayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath(MOD_ID, "telemetry_request"));
        public static final StreamCodec<FriendlyByteBuf, TelemetryRequestPayload> STREAM_CODEC = StreamCodec.ofMember(
                (payload, buf) -> {
                    buf.writeBlockPos(payload.pos());
                    buf.writeEnum(payload.face());
                },
                buf -> new TelemetryRequestPayload(buf.readBlockPos(), buf.readEnum(Direction.class)));

        @Override
        public Type<TelemetryRequestPayload> type() { return TYPE; }
    }

    public record TelemetrySyncPayload(BlockPos pos, TelemetryData data) implements CustomPacketPayload {
        public static final Type<TelemetrySyncPayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath(MOD_ID, "telemetry_sync"));
        public static final StreamCodec<FriendlyByteBuf, TelemetrySyncPayload> STREAM_CODEC = StreamCodec.ofMember(
                (payload, buf) -> {
                    buf.writeBlockPos(payload.pos());
                    TelemetryData.STREAM_CODEC.encode(buf, payload.data());
                },
                buf -> new TelemetrySyncPayload(buf.readBlockPos(), TelemetryData.STREAM_CODEC.decode(buf)));

        @Override
        public Type<TelemetrySyncPayload> type() { return TYPE; }
    }

    public static void register(NetworkPlatform.RegisterEvent event) {
        NetworkPlatform.Registrar registrar = event.registrar(MOD_ID);
        registrar.playToServer(TelemetryRequestPayload.class, TelemetryRequestPayload.TYPE,
                TelemetryRequestPayload.STREAM_CODEC, NetworkHandler::handleRequest);
        registrar.playToClient(TelemetrySyncPayload.class, TelemetrySyncPayload.TYPE,
                TelemetrySyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientTelemetryCache.putSynced(payload.pos(), payload.data())));
        Services.NETWORK_SENDER = (pos, face) -> NetworkPlatform.sendToServer(new TelemetryRequestPayload(pos, face));
    }

    private static void handleRequest(TelemetryRequestPayload payload, NetworkPlatform.Context ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.player();
            if (player == null) return;
            ServerLevel level = player.level();
            BlockPos pos = payload.pos();
            if (!level.isLoaded(pos)) return;
            double range = ServerConfig.MAX_REQUEST_RANGE.get();
            if (player.distanceToSqr(Vec3.atCenterOf(pos)) > range * range) return;
            if (!allowRequest(player.getUUID())) return;

            TelemetryData data = Services.SERVER_SAMPLER.sample(level, pos, payload.face());
            if (data.hasStorage() && !fillMoved(player.getUUID(), pos, payload.face(), data)) return;
            ctx.reply(new TelemetrySyncPayload(pos, data));
        });
    }

    /** Counts the request in the player's current second; false once the limit is reached. */
    private static boolean allowRequest(UUID player) {
        int limit = ServerConfig.MAX_REQUESTS_PER_SECOND.get();
        if (limit == 0) return true;
        long second = System.currentTimeMillis() / 1000L;
        long[] window = REQUEST_WINDOWS.computeIfAbsent(player, id -> new long[2]);
        if (window[0] != second) {
            window[0] = second;
            window[1] = 0;
        }
        if (window[1] >= limit) return false;
        window[1]++;
        return true;
    }

    /**
     * True (and remembered) when the fill percentage moved past the deadband since the last reply,
     * or that reply was for another face or is a second old.
     */
    private static boolean fillMoved(UUID player, BlockPos pos, Direction face, TelemetryData data) {
        double fill = data.storageMax() > 0 ? data.storageCurrent() * 100.0 / data.storageMax() : 0.0;
        double deadband = ServerConfig.STORAGE_SYNC_DEADBAND_PERCENT.get();
        long now = System.currentTimeMillis();
        Map<BlockPos, LastSent> sent = LAST_SENT.computeIfAbsent(player, id -> new HashMap<>());
        LastSent last = sent.get(pos);
        if (last != null && last.face() == face && now - last.timeMs() < DEADBAND_HOLD_MS
                && deadband > 0 && Math.abs(fill - last.fill()) <= deadband) return false;
        sent.put(pos, new LastSent(fill, face, now));
        return true;
    }
}
