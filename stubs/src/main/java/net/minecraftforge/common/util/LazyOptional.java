// Stand-in for Forge: a capability value resolved on first use.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);

    private Supplier<T> supplier;
    private T value;

    private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return new LazyOptional<>(supplier); }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    private T get() {
        if (supplier != null) { value = supplier.get(); supplier = null; }
        return value;
    }

    /**
     * Resolves the supplier; Forge's isPresent only checks for a supplier and validity.
     */
    public boolean isPresent() { return get() != null; }

    public T orElse(T other) {
        T v = get();
        return v != null ? v : other;
    }
}
