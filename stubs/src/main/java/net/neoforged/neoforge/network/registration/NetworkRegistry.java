// Stand-in for NeoForge: the registered payloads and their in-process delivery between the client and the
// integrated server. Every payload is encoded and decoded through its registered codec; unregistered ones are dropped.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private static final Map<Identifier, Entry<?>> TO_SERVER = new LinkedHashMap<>();
    private static final Map<Identifier, Entry<?>> TO_CLIENT = new LinkedHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new Entry<>(codec, handler));
    }

    /** Host: ids of payloads registered client-to-server, in registration order. */
    public static List<Identifier> serverboundIds() { return List.copyOf(TO_SERVER.keySet()); }

    /** Host: ids of payloads registered server-to-client, in registration order. */
    public static List<Identifier> clientboundIds() { return List.copyOf(TO_CLIENT.keySet()); }

    /** Host: all registered payload ids (server-bound first). */
    public static List<Identifier> payloadIds() {
        List<Identifier> ids = new ArrayList<>(TO_SERVER.keySet());
        ids.addAll(TO_CLIENT.keySet());
        return ids;
    }

    /** Host: forget all registrations (e.g. between tests). */
    public static void clear() {
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }

    /** Client to integrated server; false when dropped (no server, or type not registered to the server). */
    public static boolean sendToServer(CustomPacketPayload payload) {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) return false;
        return deliver(TO_SERVER.get(payload.type().id()), payload, new Context(server.getPlayer(), true));
    }

    /** Integrated server to client; false when dropped (type not registered to the client). */
    public static boolean sendToClient(CustomPacketPayload payload) {
        return deliver(TO_CLIENT.get(payload.type().id()), payload, new Context(Minecraft.getInstance().player, false));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> boolean deliver(Entry<T> entry, CustomPacketPayload payload, IPayloadContext ctx) {
        if (entry == null) return false;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        entry.codec().encode(buf, (T) payload);
        T received = entry.codec().decode(buf);
        entry.handler().handle(received, ctx);
        return true;
    }

    /** Context of one received payload; a reply goes back the other way. */
    private record Context(Player player, boolean onServer) implements IPayloadContext {
        @Override public void enqueueWork(Runnable task) { task.run(); }

        @Override public void reply(CustomPacketPayload payload) {
            if (onServer) sendToClient(payload); else sendToServer(payload);
        }
    }
}
