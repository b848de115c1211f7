// Stand-in for Minecraft (net.minecraft): the client, with its world, player, screen and integrated server.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** Host: block reach used by updateHitResult. */
    public static final double BLOCK_REACH = 4.5;

    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable HitResult hitResult;
    public final Font font = new Font();
    public final Options options = new Options();
    public @Nullable Screen screen;
    /** Host: the GUI-scaled window size screens are opened with. */
    public int guiWidth = 480, guiHeight = 270;
    private @Nullable MinecraftServer singleplayerServer;
    private @Nullable ClientPacketListener connection;

    public static Minecraft getInstance() { return INSTANCE; }

    /** Closes the current screen (removed()) and opens the new one at the GUI size (null = back to the game). */
    public void setScreen(@Nullable Screen newScreen) {
        Screen old = screen;
        screen = newScreen;
        if (old != null && old != newScreen) old.removed();
        if (newScreen != null) newScreen.init(this, guiWidth, guiHeight);
    }

    public @Nullable ClientPacketListener getConnection() { return connection; }

    public @Nullable MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    /** Host: joins the integrated server (getConnection() becomes non-null). */
    public void connect(MinecraftServer server) {
        singleplayerServer = server;
        connection = new ClientPacketListener();
    }

    /** Host: leaves the server. */
    public void disconnect() {
        singleplayerServer = null;
        connection = null;
    }

    /** Host: the crosshair target, a block ray of BLOCK_REACH from the player's eyes (what the game does each tick). */
    public void updateHitResult() {
        if (player == null || level == null) { hitResult = null; return; }
        Vec3 eye = player.getEyePosition();
        hitResult = level.clip(new ClipContext(eye, eye.add(player.getViewVector(1.0f).scale(BLOCK_REACH)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }
}
