// Stand-in for NeoForge (FML): the side this process runs as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** Host-settable; the stand-in game is a client with an integrated server. */
    public static Dist dist = Dist.CLIENT;
}
