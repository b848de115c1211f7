// Stand-in for Forge: a config registered by a mod (its type, file name and spec).
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type type, String fileName, ForgeConfigSpec spec) {
    public enum Type {
        COMMON, CLIENT, SERVER;

        /** "common", "client" or "server": the file name suffix. */
        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
