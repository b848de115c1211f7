// Stand-in for Forge: where a message goes (the server, or one player's client).
package net.minecraftforge.network;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only SERVER and PLAYER targets exist here, unlike Forge's distributor, which offers more
 * targets.
 */
public final class PacketDistributor<T> {
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(PacketFlow.SERVERBOUND);
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(PacketFlow.CLIENTBOUND);

    private final PacketFlow flow;

    private PacketDistributor(PacketFlow flow) { this.flow = flow; }

    public PacketTarget noArg() { return new PacketTarget(flow, null); }

    public PacketTarget with(T target) { return new PacketTarget(flow, target); }

    public record PacketTarget(PacketFlow flow, @Nullable Object target) {}
}
