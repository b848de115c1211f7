// Stand-in for Forge: the side this process runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Host-settable; the stand-in game is a client with an integrated server. */
    public static Dist dist = Dist.CLIENT;
}
