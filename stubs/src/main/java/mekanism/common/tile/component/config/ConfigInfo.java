// Stand-in for Mekanism: one transmission type's side configuration of a machine.
package mekanism.common.tile.component.config;

import mekanism.api.RelativeSide;

import java.util.EnumMap;
import java.util.Map;

public class ConfigInfo {
    private final Map<RelativeSide, DataType> sides = new EnumMap<>(RelativeSide.class);

    /** Host: sets what {@code side} does. */
    public void setDataType(RelativeSide side, DataType type) {
        sides.put(side, type);
    }

    /** What {@code side} does; NONE when not set. */
    public DataType getDataType(RelativeSide side) {
        return sides.getOrDefault(side, DataType.NONE);
    }
}
