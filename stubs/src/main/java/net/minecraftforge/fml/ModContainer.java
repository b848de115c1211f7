// Stand-in for Forge: a loaded mod, with its extension points and registered configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }

    public <T> void registerExtensionPoint(Class<T> type, Supplier<T> supplier) { extensions.put(type, supplier); }

    /** Host: the extension registered for a type (e.g. the config screen factory). */
    public <T> Optional<T> getCustomExtension(Class<T> type) {
        Supplier<?> supplier = extensions.get(type);
        return supplier == null ? Optional.empty() : Optional.ofNullable(type.cast(supplier.get()));
    }

    /** Host: records a config registered for this mod. */
    public void addConfig(ModConfig config) { configs.add(config); }

    /** Host: the configs registered so far, in order. */
    public List<ModConfig> getConfigs() { return List.copyOf(configs); }
}
