/*
 * Bridges the loader-neutral Config API to Forge's config spec builder. install() registers a
 * factory, and each builder() call wraps a new ForgeConfigSpec.Builder. Every define call forwards
 * to Forge and wraps the returned ConfigValue as a Config.Value. build() turns the collected
 * definitions into a ForgeConfigSpec exposed through Config.Spec. The factory must be installed
 * before any spec is built, and push and pop must stay balanced, because the Forge builder tracks
 * section nesting.
 */
package com.pelvatec.machinemetrics.forge.platform;

import com.pelvatec.machinemetrics.platform.config.Config;

import java.util.List;
import java.util.function.Predicate;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ForgeConfigFactory implements Config.Factory {

    /**
     * ForgeConfigFactory has no state, so calling this more than once just swaps in an equivalent
     * instance.
     */
    public static void install() {
        Config.setFactory(new ForgeConfigFactory());
    }

    @Override
    public Config.Builder builder() {
        // Each call gets its own Forge builder, so separate specs never share sections or keys.
        return new BuilderImpl(new ForgeConfigSpec.Builder());
    }

    /**
     * Every method forwards to the delegate and returns this, so a chain of calls lays out the
     * config file in the order it is written.
     */
    private static final class BuilderImpl implements Config.Builder {

        private final ForgeConfigSpec.Builder delegate;

        BuilderImpl(ForgeConfigSpec.Builder delegate) {
            this.delegate = delegate;
        }

        @Override
        public Config.Builder comment(String... comments) {
            delegate.comment(comments);
            return this;
        }

        @Override
        public Config.Builder push(String path) {
            delegate.push(path);
            return this;
        }

        @Override
        public Config.Builder pop() {
            delegate.pop();
            return this;
        }

        @Override
        public Config.Value<Boolean> define(String key, boolean defaultValue) {
            return wrap(delegate.define(key, defaultValue));
        }

        @Override
        public Config.Value<Integer> defineInRange(String key, int defaultValue, int min, int max) {
            return wrap(delegate.defineInRange(key, defaultValue, min, max));
        }

        @Override
        public Config.Value<Double> defineInRange(String key, double defaultValue, double min, double max) {
            return wrap(delegate.defineInRange(key, defaultValue, min, max));
        }

        @Override
        public Config.Value<String> define(String key, String defaultValue) {
            return wrap(delegate.define(key, defaultValue));
        }

        @Override
        public <E extends Enum<E>> Config.Value<E> defineEnum(String key, E defaultValue) {
            return wrap(delegate.defineEnum(key, defaultValue));
        }

        @Override
        public Config.Value<List<? extends String>> defineList(
                String key, List<? extends String> defaultValue, Predicate<Object> elementValidator) {
            return wrap(delegate.defineList(key, defaultValue, elementValidator));
        }

        @Override
        public Config.Spec build() {
            // nativeSpec exposes the raw ForgeConfigSpec so it can be passed to registerConfig,
            // and save() writes the current values through Forge.
            ForgeConfigSpec spec = delegate.build();
            return new Config.Spec() {
                @Override
                public Object nativeSpec() {
                    return spec;
                }

                @Override
                public void save() {
                    spec.save();
                }
            };
        }

        /**
         * get and set go straight to the Forge ConfigValue on every call, so values are read live
         * and nothing is cached in this wrapper.
         */
        private static <T> Config.Value<T> wrap(ForgeConfigSpec.ConfigValue<T> value) {
            return new Config.Value<T>() {
                @Override
                public T get() {
                    return value.get();
                }

                @Override
                public void set(T v) {
                    value.set(v);
                }
            };
        }
    }
}
