/*
 * Supplies config builders through one process-wide factory that a loader swaps in. builder()
 * delegates to whatever factory is current. Each define call returns a Value handle that reads and
 * overwrites one entry. build() yields a Spec that exposes the loader's own spec object and can
 * persist values. setFactory must run before the first builder() call, or that call throws.
 */
package com.pelvatec.machinemetrics.platform.config;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Loader-neutral configuration declarations.
 *
 * <p>The common module declares config in this neutral form. The loader
 * entrypoint installs a {@link Factory} via {@link #setFactory(Factory)}
 * before any config class is referenced; until then {@link #builder()} throws.
 */
public final class Config {
    private Config() {}

    /**
     * The default throws on first use, so a missing install fails loudly at the first builder()
     * call instead of producing a builder that silently does nothing.
     */
    private static Factory factory = () -> {
        throw new IllegalStateException(
                "Config factory not installed; the loader entrypoint must call "
                        + "setFactory() before referencing ClientConfig/ServerConfig.");
    };

    /** Installed by the loader entrypoint before config classes load. */
    public static void setFactory(Factory impl) {
        // No null check. A null impl makes the next builder() throw NullPointerException rather
        // than the descriptive IllegalStateException. A later replacement affects only builders
        // requested after it.
        factory = impl;
    }

    public static Builder builder() {
        return factory.builder();
    }

    /** A typed handle onto one configured value. */
    public interface Value<T> extends Supplier<T> {
        /** The current value of this config entry. */
        @Override
        T get();

        /** Overwrites this config entry. */
        void set(T value);
    }

    /** The built spec. */
    public interface Spec {
        /** The loader's native spec object. */
        Object nativeSpec();

        /** Persists the current values. */
        void save();
    }

    /**
     * Declaration builder. Call the define* methods to describe values,
     * then {@link #build()}.
     */
    public interface Builder {
        Builder comment(String... lines);

        Builder push(String name);

        Builder pop();

        Value<Boolean> define(String path, boolean defaultValue);

        Value<Integer> defineInRange(String path, int defaultValue, int min, int max);

        Value<Double> defineInRange(String path, double defaultValue, double min, double max);

        Value<String> define(String path, String defaultValue);

        <E extends Enum<E>> Value<E> defineEnum(String path, E defaultValue);

        Value<List<? extends String>> defineList(
                String path, List<? extends String> defaultValue, Predicate<Object> validator);

        Spec build();
    }

    /** Supplies loader-specific {@link Builder} construction. */
    public interface Factory {
        Builder builder();
    }
}
