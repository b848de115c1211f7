// Stand-in for NeoForge (FML): a loaded mod, with its extension points and registered configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }

    /** Registers the spec as "<modid>-<type>.toml": loads <gameDir>/config/<file> if present, then writes it. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        String fileName = modId + "-" + type.extension() + ".toml";
        spec.register(fileName);
        configs.add(new ModConfig(type, fileName, spec));
    }

    public <T> void registerExtensionPoint(Class<T> type, T value) { extensions.put(type, () -> value); }

    public <T> void registerExtensionPoint(Class<T> type, Supplier<T> supplier) { extensions.put(type, supplier); }

    /** The extension registered for a type (e.g. the config screen factory). */
    public <T> Optional<T> getCustomExtension(Class<T> type) {
        Supplier<?> supplier = extensions.get(type);
        return supplier == null ? Optional.empty() : Optional.ofNullable(type.cast(supplier.get()));
    }

    /** Host: the configs registered so far, in order. */
    public List<ModConfig> getConfigs() { return List.copyOf(configs); }
}
