/*
 * Lets common code declare payload registration and client-to-server sends without depending on a
 * loader. A loader installs a RegistrationHook, exposed through registrationHook(). That hook
 * receives a RegisterEvent, which yields a Registrar per mod id, and playToServer or playToClient
 * binds each payload class, type id, codec and Handler. Outgoing client packets always pass
 * through the currently installed Sender.
 */
package com.pelvatec.machinemetrics.platform.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Loader-neutral network registration abstraction. The common module
 * declares typed payloads; each loader registers them through this facade.
 */
public final class NetworkPlatform {
    private NetworkPlatform() {}

    @FunctionalInterface
    public interface Handler<T extends CustomPacketPayload> {
        /**
         * Receives the decoded payload together with its Context, whose enqueueWork is the route
         * for moving work onto the main thread.
         */
        void handle(T payload, Context ctx);
    }

    /** Per-dispatch handler context. */
    public interface Context {
        /** The server player associated with this dispatch. */
        ServerPlayer player();

        /** Queues work to run on the main thread. */
        void enqueueWork(Runnable runnable);

        /** Sends a payload back down the connection that delivered this one. */
        void reply(CustomPacketPayload payload);
    }

    public interface Registrar {
        <T extends CustomPacketPayload> void playToServer(Class<T> type, CustomPacketPayload.Type<T> id, StreamCodec<? super FriendlyByteBuf, T> codec, Handler<T> handler);
        <T extends CustomPacketPayload> void playToClient(Class<T> type, CustomPacketPayload.Type<T> id, StreamCodec<? super FriendlyByteBuf, T> codec, Handler<T> handler);
    }

    public interface RegisterEvent {
        Registrar registrar(String modId);
    }

    /** Loader registration hook. */
    public interface RegistrationHook {
        void register(RegisterEvent event);
    }

    /**
     * Stays null until setRegistrationHook is called, and registrationHook() returns it unchecked,
     * so callers must handle null.
     */
    private static RegistrationHook registrationHook;
    /**
     * The default sender drops payloads, so sendToServer before installation loses the packet
     * without any error.
     */
    private static Sender clientSender = payload -> {
        // no-op until the loader entrypoint installs the real sender
    };

    public static void setRegistrationHook(RegistrationHook hook) {
        registrationHook = hook;
    }

    public static void setClientSender(Sender sender) {
        // A null sender would make every later sendToServer throw NullPointerException.
        clientSender = sender;
    }

    public static RegistrationHook registrationHook() {
        return registrationHook;
    }

    /** Sends a payload to the server (no-op until a sender is installed). */
    public static void sendToServer(CustomPacketPayload payload) {
        clientSender.sendToServer(payload);
    }

    public interface Sender {
        void sendToServer(CustomPacketPayload payload);
    }
}
