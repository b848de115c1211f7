// Stand-in for Mekanism: a machine's side configuration, one ConfigInfo per supported transmission type.
package mekanism.common.tile.component;

import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.config.ConfigInfo;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

public class TileComponentConfig {
    private final Map<TransmissionType, ConfigInfo> configs = new EnumMap<>(TransmissionType.class);

    /** Host: makes {@code type} configurable (all sides NONE) and returns its config. */
    public ConfigInfo setupConfig(TransmissionType type) {
        return configs.computeIfAbsent(type, t -> new ConfigInfo());
    }

    /** The config of {@code type}, or null when the machine does not support it. */
    public @Nullable ConfigInfo getConfig(TransmissionType type) {
        return configs.get(type);
    }
}
