// Stand-in for Forge: ForgeConfigSpec, the config spec builder and values (file logic in standin.config.TomlConfigSpec).
package net.minecraftforge.common;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import standin.config.TomlConfigSpec;

public class ForgeConfigSpec extends TomlConfigSpec {
    private ForgeConfigSpec(Builder builder) {
        super(builder);
    }

    public static class ConfigValue<T> extends TomlConfigSpec.Value<T> {
        ConfigValue(T defaultValue, Function<Object, T> reader) {
            super(defaultValue, reader);
        }
    }

    public static class Builder extends TomlConfigSpec.Builder<Builder> {
        /**
         * Returns a plain ConfigValue; real Forge returns BooleanValue here and IntValue,
         * DoubleValue or EnumValue from the range and enum methods.
         */
        public ConfigValue<Boolean> define(String key, boolean defaultValue) {
            return add(key, new ConfigValue<>(defaultValue, ofType(Boolean.class)));
        }

        public ConfigValue<String> define(String key, String defaultValue) {
            return add(key, new ConfigValue<>(defaultValue, ofType(String.class)));
        }

        public ConfigValue<Integer> defineInRange(String key, int defaultValue, int min, int max) {
            return add(key, new ConfigValue<>(defaultValue, intRange(min, max)));
        }

        public ConfigValue<Double> defineInRange(String key, double defaultValue, double min, double max) {
            return add(key, new ConfigValue<>(defaultValue, doubleRange(min, max)));
        }

        public <E extends Enum<E>> ConfigValue<E> defineEnum(String key, E defaultValue) {
            return add(key, new ConfigValue<>(defaultValue, enumName(defaultValue.getDeclaringClass())));
        }

        public ConfigValue<List<? extends String>> defineList(String key, List<? extends String> defaultValue,
                                                              Predicate<Object> elementValidator) {
            return add(key, new ConfigValue<>(defaultValue, stringList(elementValidator)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(this);
        }
    }
}
