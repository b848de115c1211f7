// Stand-in for Minecraft (net.minecraft): the client's world.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** Host: a world of its own. */
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension); }

    /** Host: the client's view of another level's world (e.g. the integrated server's), sharing its blocks and block entities. */
    public ClientLevel(Level shared) { super(shared); }
}
