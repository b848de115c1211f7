/*
 * Connects the loader-neutral NetworkPlatform to NeoForge networking on two paths. install gives
 * NetworkPlatform a sender that forwards each client payload to PacketDistributor.sendToServer.
 * register runs the bridge's registration hook with an adapter event that turns each requested
 * version into an optional PayloadRegistrar wrapped as a neutral Registrar. Its playToServer and
 * playToClient register NeoForge handlers that re-wrap every incoming IPayloadContext as a
 * NetworkPlatform.Context before calling the neutral handler. No state is held here; the hook and
 * sender live in NetworkPlatform.
 */
package com.pelvatec.machinemetrics.neoforge.platform;

import com.pelvatec.machinemetrics.platform.network.NetworkPlatform;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Hooks {@link NetworkPlatform} into NeoForge's payload registrar.
 *
 * <p>Two paths:
 * <ul>
 *   <li><b>Client sender</b>: calls {@link PacketDistributor#sendToServer}.</li>
 *   <li><b>Per-payload registrations</b>: passed to the bridge's registration
 *       hook from {@link RegisterPayloadHandlersEvent}.</li>
 * </ul>
 */
public final class NeoForgeNetworkPlatform {

    /** Bind the client-to-server sender. */
    public static void install() {
        // The lambda adapts the neutral sender's single payload argument to NeoForge's static send
        // call.
        NetworkPlatform.setClientSender(payload ->
                PacketDistributor.sendToServer(payload));
    }

    /**
     * Run the bridge's registration hook against NeoForge's payload
     * registrar. Call from a {@code @SubscribeEvent} on
     * {@link RegisterPayloadHandlersEvent}.
     *
     * <p>Payloads are always registered via {@code optional()}, so peers
     * without these channels are not rejected.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        NetworkPlatform.RegistrationHook hook = NetworkPlatform.registrationHook();
        // With no hook set, this event registers nothing; registration only happens while NeoForge
        // fires the event, so a hook set later is not used for it.
        if (hook == null) return;

        hook.register(new NetworkPlatform.RegisterEvent() {
            @Override
            public NetworkPlatform.Registrar registrar(String version) {
                // The version string goes to NeoForge as-is, and every payload registered through
                // the returned Registrar shares that version.
                PayloadRegistrar registrar = event.registrar(version).optional();

                return new NetworkPlatform.Registrar() {
                    @Override
                    public <T extends CustomPacketPayload> void playToServer(Class<T> type, CustomPacketPayload.Type<T> packetType,
                                                                              StreamCodec<? super FriendlyByteBuf, T> codec,
                                                                              NetworkPlatform.Handler<T> handler) {
                        // Each received packet reaches the neutral handler together with a Context
                        // freshly wrapped from NeoForge's per-packet context.
                        registrar.playToServer(packetType, codec, (payload, ctx) ->
                                handler.handle(payload, wrap(ctx)));
                    }

                    @Override
                    public <T extends CustomPacketPayload> void playToClient(Class<T> type, CustomPacketPayload.Type<T> packetType,
                                                                              StreamCodec<? super FriendlyByteBuf, T> codec,
                                                                              NetworkPlatform.Handler<T> handler) {
                        // Mirrors playToServer for server-to-client payloads; on the receiving
                        // client the wrapped context's player() yields null because that player is
                        // not a ServerPlayer.
                        registrar.playToClient(packetType, codec, (payload, ctx) ->
                                handler.handle(payload, wrap(ctx)));
                    }
                };
            }
        });
    }

    /** Adapts NeoForge's {@link IPayloadContext} to the loader-neutral {@link NetworkPlatform.Context}. */
    private static NetworkPlatform.Context wrap(IPayloadContext ctx) {
        return new NetworkPlatform.Context() {
            @Override public ServerPlayer player() {
                // Any non-server player maps to null, so server handlers get a typed player
                // without casting, while callers must handle null.
                return ctx.player() instanceof ServerPlayer sp ? sp : null;
            }
            @Override public void enqueueWork(Runnable task) {
                // Defers the task through NeoForge's context to the game's main thread instead of
                // running it inside the handler.
                ctx.enqueueWork(task);
            }
            @Override public void reply(CustomPacketPayload payload) {
                // Sends the payload back over the connection the packet arrived on.
                ctx.reply(payload);
            }
        };
    }
}
