// Stand-in for Minecraft (net.minecraft): the server's world.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    /** Host: a new, empty world. */
    public ServerLevel(ResourceKey<Level> dimension) { super(dimension); }
}
