/*
 * Adapts the loader-neutral Config builder onto NeoForge's ModConfigSpec.Builder. install hands
 * Config a factory, each builder() call wraps a fresh ModConfigSpec.Builder in BuilderImpl, and
 * every builder call forwards straight to that delegate. Section nesting through push and pop
 * therefore follows NeoForge's own builder rules. The Value objects returned by the define calls
 * are thin views over NeoForge ConfigValue handles, and build() exposes the finished ModConfigSpec
 * through Config.Spec.
 */
package com.pelvatec.machinemetrics.neoforge.platform;

import com.pelvatec.machinemetrics.platform.config.Config;

import java.util.List;
import java.util.function.Predicate;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NeoForgeConfigFactory implements Config.Factory {

    /**
     * The factory holds no state, so every instance passed to Config.setFactory behaves the same.
     */
    public static void install() {
        Config.setFactory(new NeoForgeConfigFactory());
    }

    @Override
    public Config.Builder builder() {
        // Each call gets its own ModConfigSpec.Builder, so two builders never share push depth or
        // defined keys.
        return new BuilderImpl(new ModConfigSpec.Builder());
    }

    private static final class BuilderImpl implements Config.Builder {
        /**
         * Carries all path and entry state; every call mutates it in place.
         */
        private final ModConfigSpec.Builder delegate;

        BuilderImpl(ModConfigSpec.Builder delegate) {
            this.delegate = delegate;
        }

        @Override
        public Config.Builder comment(String... comments) {
            // Returns this BuilderImpl rather than the delegate's return value, so chained calls
            // stay on the neutral interface.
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
            // Bounds are passed through unchanged, so defineInRange("interval", 20, 1, 100)
            // becomes the same NeoForge ranged entry and range checking is left to ModConfigSpec.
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
        public Config.Value<List<? extends String>> defineList(String key,
                                                               List<? extends String> defaultValue,
                                                               Predicate<Object> elementValidator) {
            // The validator is handed to NeoForge, which applies it to each element of the list.
            return wrap(delegate.defineList(key, defaultValue, elementValidator));
        }

        @Override
        public Config.Spec build() {
            // The delegate is built once here, and the returned Spec closes over that single
            // ModConfigSpec; nativeSpec gives it back as Object for code that needs the NeoForge
            // type.
            ModConfigSpec spec = delegate.build();
            return new Config.Spec() {
                @Override public Object nativeSpec() { return spec; }
                @Override public void save() { spec.save(); }
            };
        }

        /**
         * get and set go through the NeoForge value on every call with nothing cached, so a set is
         * seen by the next get.
         */
        private static <T> Config.Value<T> wrap(ModConfigSpec.ConfigValue<T> value) {
            return new Config.Value<>() {
                @Override public T get() { return value.get(); }
                @Override public void set(T v) { value.set(v); }
            };
        }
    }
}
