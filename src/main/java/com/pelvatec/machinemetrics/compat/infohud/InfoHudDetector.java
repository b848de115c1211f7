package com.pelvatec.machinemetrics.compat.infohud;

/**
 * Detects the presence of in-game information HUDs (Jade, WAILA, TOP).
 */
public class InfoHudDetector {
    private static Boolean infoHudPresentCache = null;

    /**
     * Checks if any of the supported in-game information HUD systems are loaded
     * on the client classpath.
     *
     * @return true if Jade, WAILA, or TOP is present on the classpath
     */
    public static boolean isInfoHudPresent() {
        if (infoHudPresentCache == null) {
            infoHudPresentCache = checkClassPresence(
                    // Jade
                    "snownee.jade.Jade",
                    "snownee.jade.api.JadePlugin",
                    "snownee.jade.api.IWailaClientRegistration",
                    // WAILA
                    "mcp.mobius.waila.api.IBlockAccessor",
                    "mcp.mobius.waila.Waila",
                    "mcp.mobius.waila.api.IWailaPlugin",
                    // TOP (The One Probe)
                    "mcjty.theoneprobe.TheOneProbe",
                    "mcjty.theoneprobe.api.ITheOneProbe"
            );
        }
        return infoHudPresentCache;
    }

    private static boolean checkClassPresence(String... classNames) {
        for (String className : classNames) {
            try {
                // Use the classloader of this class to check classpath
                Class.forName(className, false, InfoHudDetector.class.getClassLoader());
                return true;
            } catch (Throwable ignored) {
                // Not present, check next
            }
        }
        return false;
    }
}
