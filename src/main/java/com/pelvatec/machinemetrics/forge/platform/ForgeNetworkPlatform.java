/*
 * Implements the shared NetworkPlatform on a single Forge SimpleChannel named machinemetrics:main.
 * install() creates the channel and sets a client-to-server sender. It then passes a Registrar to
 * the registration hook, if one is set at that moment, which turns play-to-server and
 * play-to-client declarations into Forge message registrations. The channel is built only after
 * that step. Incoming messages reach their handlers on the main thread through a Context adapter,
 * which also lets server-side handlers reply to the sending player.
 */
package com.pelvatec.machinemetrics.forge.platform;

import com.pelvatec.machinemetrics.platform.network.NetworkPlatform;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

public final class ForgeNetworkPlatform {

    /**
     * Set by install(); the client sender, register and reply all read it, so none of them may run
     * before install.
     */
    private static SimpleChannel channel;

    public static void install() {
        channel = ChannelBuilder.named(
                Identifier.fromNamespaceAndPath("machinemetrics", "main"))
            .networkProtocolVersion(1)
            .acceptedVersions((status, version) -> true)
            .simpleChannel();

        // Every client-side send goes to the server, whatever the payload is.
        NetworkPlatform.setClientSender(payload -> channel.send(payload, PacketDistributor.SERVER.noArg()));

        NetworkPlatform.RegistrationHook hook = NetworkPlatform.registrationHook();
        // If no hook is set, no message is registered and the channel is built empty.
        if (hook != null) {
            hook.register(new NetworkPlatform.RegisterEvent() {
                @Override
                public NetworkPlatform.Registrar registrar(String version) {
                    return new NetworkPlatform.Registrar() {
                        @Override
                        public <T extends CustomPacketPayload> void playToServer(
                                Class<T> type,
                                CustomPacketPayload.Type<T> packetType,
                                StreamCodec<? super FriendlyByteBuf, T> codec,
                                NetworkPlatform.Handler<T> handler) {
                            ForgeNetworkPlatform.register(type, codec, handler, PacketFlow.SERVERBOUND);
                        }

                        @Override
                        public <T extends CustomPacketPayload> void playToClient(
                                Class<T> type,
                                CustomPacketPayload.Type<T> packetType,
                                StreamCodec<? super FriendlyByteBuf, T> codec,
                                NetworkPlatform.Handler<T> handler) {
                            ForgeNetworkPlatform.register(type, codec, handler, PacketFlow.CLIENTBOUND);
                        }
                    };
                }
            });
        }

        // Registration has to come before build so that the messages added by the hook are part of
        // the channel.
        channel.build();
    }

    private static <T extends CustomPacketPayload> void register(
            Class<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec,
            NetworkPlatform.Handler<T> handler,
            PacketFlow flow) {
        // direction ties each message to a single flow, and consumerMainThread runs the handler on
        // the game thread rather than the network thread.
        channel.messageBuilder(type)
            .codec(codec)
            .direction(flow)
            .consumerMainThread((payload, ctx) -> handler.handle(payload, wrap(ctx)))
            .add();
    }

    private static NetworkPlatform.Context wrap(CustomPayloadEvent.Context ctx) {
        return new NetworkPlatform.Context() {
            @Override
            public ServerPlayer player() {
                // Returns null for a message received on the client, since only server-side
                // contexts have a sending player.
                return ctx.getSender();
            }

            @Override
            public void enqueueWork(Runnable task) {
                ctx.enqueueWork(task);
            }

            @Override
            public void reply(CustomPacketPayload payload) {
                // A reply goes only to the player who sent the packet; when there is no sender, as
                // on the client, the reply is dropped.
                ServerPlayer sender = ctx.getSender();
                if (sender != null) {
                    channel.send(payload, PacketDistributor.PLAYER.with(sender));
                }
            }
        };
    }
}
