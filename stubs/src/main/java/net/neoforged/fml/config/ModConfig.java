// Stand-in for NeoForge (FML): a config registered by a mod (its type, file name and spec).
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(Type type, String fileName, ModConfigSpec spec) {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        /** "common", "client", "server" or "startup": the file name suffix. */
        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
}
