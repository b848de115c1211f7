// Stand-in for Forge: a channel of registered message classes, delivered in process between the
// client and the integrated server, always encoded and decoded through the message's codec.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class SimpleChannel {
    private static final Map<Identifier, SimpleChannel> CHANNELS = new HashMap<>();

    private final Identifier name;
    private final int version;
    private final ChannelBuilder.VersionTest acceptedVersions;
    private final Map<Class<?>, Message<?>> messages = new LinkedHashMap<>();
    private boolean built;

    SimpleChannel(Identifier name, int version, ChannelBuilder.VersionTest acceptedVersions) {
        this.name = name;
        this.version = version;
        this.acceptedVersions = acceptedVersions;
        CHANNELS.put(name, this);
    }

    /** Host: the latest channel made with this name, or null. */
    public static @Nullable SimpleChannel get(Identifier name) { return CHANNELS.get(name); }

    /** Host: the registered message classes, in registration order. */
    public List<Class<?>> messageTypes() { return List.copyOf(messages.keySet()); }

    public <T> MessageBuilder<T> messageBuilder(Class<T> type) { return new MessageBuilder<>(type); }

    public void build() { built = true; }

    /** Drops the message if the channel is not built, the class is unregistered or goes the other way. */
    public void send(Object payload, PacketDistributor.PacketTarget target) {
        Message<?> message = built ? messages.get(payload.getClass()) : null;
        if (message == null || message.consumer == null || (message.flow != null && message.flow != target.flow())) return;
        // Both ends are this channel, so the receiver checks the same protocol version.
        if (!acceptedVersions.accepts(ChannelBuilder.VersionTest.Status.PRESENT, version)) return;
        ServerPlayer sender = null;
        if (target.flow() == PacketFlow.SERVERBOUND) {
            MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
            if (server == null) return;
            sender = server.getPlayer();
        }
        message.deliver(payload, new CustomPayloadEvent.Context(sender));
    }

    private record Message<T>(Class<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, @Nullable PacketFlow flow,
                              BiConsumer<T, CustomPayloadEvent.Context> consumer) {
        void deliver(Object payload, CustomPayloadEvent.Context ctx) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            codec.encode(buf, type.cast(payload));
            consumer.accept(codec.decode(buf), ctx);
        }
    }

    public class MessageBuilder<T> {
        private final Class<T> type;
        private StreamCodec<? super FriendlyByteBuf, T> codec;
        private PacketFlow flow;
        private BiConsumer<T, CustomPayloadEvent.Context> consumer;

        MessageBuilder(Class<T> type) { this.type = type; }

        public MessageBuilder<T> codec(StreamCodec<? super FriendlyByteBuf, T> codec) {
            this.codec = codec;
            return this;
        }

        /** Without a direction the message may go either way. */
        public MessageBuilder<T> direction(PacketFlow flow) {
            this.flow = flow;
            return this;
        }

        public MessageBuilder<T> consumerMainThread(BiConsumer<T, CustomPayloadEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (built) throw new IllegalStateException("Channel " + name + " is already built");
            if (codec == null) throw new IllegalStateException("Message " + type.getName() + " has no codec");
            messages.put(type, new Message<>(type, codec, flow, consumer));
        }
    }
}
