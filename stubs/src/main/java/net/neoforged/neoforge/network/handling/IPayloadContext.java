// Stand-in for NeoForge: context of a received payload (the receiving side's player, main-thread work, reply).
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending ServerPlayer; on the client the client's player. */
    Player player();

    /** Single-threaded host: runs the task at once. */
    void enqueueWork(Runnable task);

    /** Sends a payload back to the side this one came from. */
    void reply(CustomPacketPayload payload);
}
