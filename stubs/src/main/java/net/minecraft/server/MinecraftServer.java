// Stand-in for Minecraft (net.minecraft): the integrated server with its overworld and one connected player.
package net.minecraft.server;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class MinecraftServer {
    private final ServerLevel overworld;
    private @Nullable ServerPlayer player;

    /** Host: a server over the given world. */
    public MinecraftServer(ServerLevel overworld) { this.overworld = overworld; }

    public ServerLevel overworld() { return overworld; }

    /** The one connected player, or null. */
    public @Nullable ServerPlayer getPlayer() { return player; }

    /** Host: connects (or, with null, removes) the player. */
    public void setPlayer(@Nullable ServerPlayer player) { this.player = player; }
}
