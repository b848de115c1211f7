// Stand-in for Forge: the context a network message consumer receives.
package net.minecraftforge.event.network;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class CustomPayloadEvent extends Event {
    public static class Context {
        private final ServerPlayer sender;

        /** Host: sender is the sending player on the server side, null on the client side. */
        public Context(@Nullable ServerPlayer sender) { this.sender = sender; }

        public @Nullable ServerPlayer getSender() { return sender; }

        /** Client and server share one thread here, so the work runs at once. */
        public void enqueueWork(Runnable work) { work.run(); }
    }
}
