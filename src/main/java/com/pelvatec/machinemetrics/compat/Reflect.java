package com.pelvatec.machinemetrics.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection helpers for compat providers. Centralises the boilerplate of
 * searching for getter methods (e.g. {@code getEnergyStored()}) and
 * fields (e.g. {@code energy}, with inherited-field support), plus a few
 * value-coercion helpers that return {@code Float}, {@code Long} or
 * {@code Integer} values, or {@code null} on failure.
 *
 * <h3>Typical usage</h3>
 * <pre>
 *   Method m = Reflect.findMethod(blockEntity.getClass(), "getEnergyStored", "getStored");
 *   Float val = Reflect.invokeFloat(m, blockEntity);
 *
 *   // Or for field access:
 *   Float val = Reflect.getFloatField(be, "energy", "storedEnergy");
 * </pre>
 *
 */
public final class Reflect {

    private static final Map<Class<?>, Map<String, Method>> METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Method>> TYPED_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Method MISSING_METHOD;
    private static final Field MISSING_FIELD;
    static {
        Method m = null;
        Field f = null;
        try {
            m = Reflect.class.getDeclaredMethod("missSentinel");
            f = Reflect.class.getDeclaredField("METHOD_CACHE");
        } catch (Throwable ignored) {
        }
        MISSING_METHOD = m;
        MISSING_FIELD = f;
    }

    /** Dummy sentinel method for resolve failures. */
    private static void missSentinel() {
    }

    private Reflect() {
    }

    // ============================================================
    // Method lookup (cached)
    // ============================================================

    /**
     * Find a public-or-not method with no parameters whose name is in
     * {@code names} (in priority order). Walks the class hierarchy.
     *
     * @return the first matching Method (with {@code setAccessible(true)}),
     *         or {@code null} if no candidate matches.
     */
    public static Method findMethod(Class<?> clazz, String... names) {
        if (clazz == null || names == null || names.length == 0)
            return null;
        Map<String, Method> slot = METHOD_CACHE.computeIfAbsent(clazz, c -> new ConcurrentHashMap<>());
        String key = cacheKey(names);
        if (slot.containsKey(key)) {
            Method cached = slot.get(key);
            return cached == MISSING_METHOD ? null : cached;
        }
        Method resolved = resolveMethod(clazz, names);
        slot.put(key, resolved != null ? resolved : MISSING_METHOD);
        return resolved;
    }

    /**
     * Find a public-or-not method with specific parameter types whose name is in
     * {@code names}
     * (in priority order). Walks the class hierarchy up to (but not including)
     * {@link Object}.
     *
     * @param clazz      the class to search
     * @param paramTypes the parameter type array
     * @param names      possible method names
     * @return the first matching Method with {@code setAccessible(true)}, or
     *         {@code null}
     */
    public static Method findMethodTyped(Class<?> clazz, Class<?>[] paramTypes, String... names) {
        if (clazz == null || names == null) return null;
        Map<String, Method> slot = TYPED_METHOD_CACHE.computeIfAbsent(clazz, c -> new ConcurrentHashMap<>());
        String key = typedCacheKey(paramTypes, names);
        if (slot.containsKey(key)) {
            Method cached = slot.get(key);
            return cached == MISSING_METHOD ? null : cached;
        }
        Method resolved = resolveMethodTyped(clazz, paramTypes, names);
        slot.put(key, resolved != null ? resolved : MISSING_METHOD);
        return resolved;
    }

    private static Method resolveMethodTyped(Class<?> clazz, Class<?>[] paramTypes, String... names) {
        for (Class<?> curr = clazz; curr != null && curr != Object.class; curr = curr.getSuperclass()) {
            for (String name : names) {
                try {
                    Method m = curr.getDeclaredMethod(name, paramTypes);
                    m.setAccessible(true);
                    return m;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    // ============================================================
    // Field lookup (cached)
    // ============================================================

    /**
     * Find a field with any of the given names. Walks the class hierarchy
     * (subclass first, parents last) so inherited fields are found too.
     */
    public static Field findField(Class<?> clazz, String... names) {
        if (clazz == null || names == null || names.length == 0)
            return null;
        Map<String, Field> slot = FIELD_CACHE.computeIfAbsent(clazz, c -> new ConcurrentHashMap<>());
        String key = cacheKey(names);
        if (slot.containsKey(key)) {
            Field cached = slot.get(key);
            return cached == MISSING_FIELD ? null : cached;
        }
        Field resolved = resolveField(clazz, names);
        slot.put(key, resolved != null ? resolved : MISSING_FIELD);
        return resolved;
    }

    // ============================================================
    // Coercion helpers (null on any failure)
    // ============================================================

    public static Float invokeFloat(Method method, Object target) {
        if (method == null || target == null)
            return null;
        try {
            Object res = method.invoke(target);
            if (!(res instanceof Number num))
                return null;
            return num.floatValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Long invokeLong(Method method, Object target) {
        if (method == null || target == null)
            return null;
        try {
            Object res = method.invoke(target);
            if (!(res instanceof Number num))
                return null;
            return num.longValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Integer invokeInt(Method method, Object target) {
        if (method == null || target == null)
            return null;
        try {
            Object res = method.invoke(target);
            if (!(res instanceof Number num))
                return null;
            return num.intValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Generic method invoker with optional arguments.
     * Returns the raw result or null if invocation fails.
     */
    public static Object invokeSafe(Method method, Object target, Object... args) {
        if (method == null || target == null)
            return null;
        try {
            return method.invoke(target, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Float getFloatField(Object target, String... names) {
        return getNumber(target, Float.class, names);
    }

    public static Long getLongField(Object target, String... names) {
        return getNumber(target, Long.class, names);
    }

    public static Integer getIntField(Object target, String... names) {
        return getNumber(target, Integer.class, names);
    }

    public static boolean getBooleanField(Object target, boolean fallback, String... names) {
        if (target == null)
            return fallback;
        Field f = findField(target.getClass(), names);
        if (f == null)
            return fallback;
        try {
            return f.getBoolean(target);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    public static Object getField(Object target, String... names) {
        if (target == null) return null;
        Field f = findField(target.getClass(), names);
        if (f == null) return null;
        try {
            return f.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static <N extends Number> N getNumber(Object target, Class<N> type, String... names) {
        if (target == null)
            return null;
        Field f = findField(target.getClass(), names);
        if (f == null)
            return null;
        try {
            Object res = f.get(target);
            if (type == Float.class && res instanceof Number num) {
                return type.cast(num.floatValue());
            }
            if (type == Long.class && res instanceof Number num) {
                return type.cast(num.longValue());
            }
            if (type == Integer.class && res instanceof Number num) {
                return type.cast(num.intValue());
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ============================================================
    // Internals
    // ============================================================

    private static Method resolveMethod(Class<?> clazz, String... names) {
        for (Class<?> curr = clazz; curr != null && curr != Object.class; curr = curr.getSuperclass()) {
            for (String name : names) {
                try {
                    Method m = curr.getDeclaredMethod(name);
                    m.setAccessible(true);
                    return m;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static Field resolveField(Class<?> clazz, String... names) {
        for (Class<?> curr = clazz; curr != null && curr != Object.class; curr = curr.getSuperclass()) {
            for (String name : names) {
                try {
                    Field f = curr.getDeclaredField(name);
                    f.setAccessible(true);
                    return f;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static String cacheKey(String... names) {
        return String.join("\u0000", names);
    }

    private static String typedCacheKey(Class<?>[] paramTypes, String... names) {
        StringBuilder sb = new StringBuilder();
        if (paramTypes != null) {
            for (Class<?> p : paramTypes) sb.append(p != null ? p.getName() : "null").append('\u0001');
        }
        sb.append('\u0000');
        sb.append(String.join("\u0000", names));
        return sb.toString();
    }
}
