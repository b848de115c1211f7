/*
 * Identifies blocks by their registry namespace and path, so compat code can tell which mod a
 * block comes from using only strings and no classes from those mods. Position-based queries first
 * read the block state from loaded chunks only, through blockStateOf. They then hand the block to
 * namespaceOf or pathOf, which cache results per Block instance. The category checks compare
 * against the namespace constants or search the path for fragments. Every lookup failure collapses
 * into a fallback string instead of an exception.
 */
package com.pelvatec.machinemetrics.compat;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Single source of truth for mod/block identification.
 *
 * <h3>Usage</h3>
 * <pre>
 *   if (CompatRegistry.isDrawerBlock(level, pos)) { ... }
 *   String ns = CompatRegistry.namespaceOf(level, pos);
 *   if (CompatRegistry.NAMESPACE_FUNCTIONAL_STORAGE.equals(ns)) { ... }
 * </pre>
 *
 */
public final class CompatRegistry {

    /**
     * These constants are matched with exact, case-sensitive equals against registry namespaces.
     */
    public static final String NAMESPACE_AE2 = "ae2";
    public static final String NAMESPACE_MEKANISM = "mekanism";
    public static final String NAMESPACE_CREATE = "create";

    public static final String NAMESPACE_FUNCTIONAL_STORAGE = "functionalstorage";
    public static final String NAMESPACE_STORAGE_DRAWERS = "storagedrawers";
    public static final String NAMESPACE_SOPHISTICATED_STORAGE = "sophisticatedstorage";
    public static final String NAMESPACE_SOPHISTICATED_CORE = "sophisticatedcore";

    /**
     * Shared fallback for namespace and path queries; friendlyNameOf returns the literal "unknown"
     * instead.
     */
    private static final String UNKNOWN = "";

    // Block -> namespace cache (registry lookups are stable for a session)
    private static final Map<Block, String> NAMESPACE_CACHE = new ConcurrentHashMap<>();
    // Block -> path cache (registry lookups are stable for a session)
    private static final Map<Block, String> PATH_CACHE = new ConcurrentHashMap<>();

    private CompatRegistry() {
    }

    // ============================================================
    // Core queries
    // ============================================================

    /**
     * @return the lowercase namespace of the block at {@code pos}, or
     *         empty string when the position is unloaded or the registry
     *         lookup fails.
     */
    public static String namespaceOf(Level level, BlockPos pos) {
        BlockState state = blockStateOf(level, pos);
        if (state == null)
            return UNKNOWN;
        // The cache key is the Block, so every state of one block shares a single entry.
        return namespaceOf(state.getBlock());
    }

    /**
     * @return the lowercase namespace of the supplied block, or empty string
     *         when the registry lookup fails.
     */
    public static String namespaceOf(Block block) {
        if (block == null)
            return UNKNOWN;
        // computeIfAbsent also stores UNKNOWN when the lookup throws. A block that failed once
        // keeps returning UNKNOWN for the rest of the session instead of retrying.
        return NAMESPACE_CACHE.computeIfAbsent(block, b -> {
            try {
                Identifier key = BuiltInRegistries.BLOCK.getKey(b);
                return key != null ? key.getNamespace() : UNKNOWN;
            } catch (Throwable ignored) {
                return UNKNOWN;
            }
        });
    }

    /**
     * @return the lowercase path of the block at {@code pos}, or empty
     *         string when the position is unloaded or the registry
     *         lookup fails.
     */
    public static String pathOf(Level level, BlockPos pos) {
        BlockState state = blockStateOf(level, pos);
        if (state == null)
            return UNKNOWN;
        return pathOf(state.getBlock());
    }

    /**
     * @return the lowercase path of the supplied block, or empty
     *         string when the registry lookup fails.
     */
    public static String pathOf(Block block) {
        if (block == null)
            return UNKNOWN;
        // Same caching as namespaceOf, but in a separate map, so path and namespace entries fill
        // independently.
        return PATH_CACHE.computeIfAbsent(block, b -> {
            try {
                Identifier key = BuiltInRegistries.BLOCK.getKey(b);
                return key != null ? key.getPath() : UNKNOWN;
            } catch (Throwable ignored) {
                return UNKNOWN;
            }
        });
    }

    /**
     * Canonical {@code namespace:path} string or {@code "unknown"}.
     */
    public static String friendlyNameOf(Level level, BlockPos pos) {
        BlockState state = blockStateOf(level, pos);
        if (state == null)
            return "unknown";
        try {
            // Not cached; every call repeats the registry lookup and builds the full string.
            Identifier key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            return key != null ? key.toString() : "unknown";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    // ============================================================
    // Block Category Queries (Soft-deps friendly)
    // ============================================================

    public static boolean isAe2Block(Level level, BlockPos pos) {
        return NAMESPACE_AE2.equals(namespaceOf(level, pos));
    }

    public static boolean isMekanismBlock(Level level, BlockPos pos) {
        return NAMESPACE_MEKANISM.equals(namespaceOf(level, pos));
    }

    public static boolean isCreateBlock(Level level, BlockPos pos) {
        return NAMESPACE_CREATE.equals(namespaceOf(level, pos));
    }

    public static boolean isFluidTankBlock(Level level, BlockPos pos) {
        // Matching is by fragment anywhere in the path, so "fluid_tank" matches on both "tank" and
        // "fluid".
        String path = pathOf(level, pos).toLowerCase(Locale.ROOT);
        return path.contains("tank") ||
                path.contains("fluid") ||
                path.contains("vat") ||
                path.contains("drum") ||
                path.contains("reservoir");
    }

    public static boolean isDrawerBlock(Level level, BlockPos pos) {
        String ns = namespaceOf(level, pos);
        boolean isDrawerNs = NAMESPACE_FUNCTIONAL_STORAGE.equals(ns)
                || NAMESPACE_STORAGE_DRAWERS.equals(ns);
        // Tank-like paths in the drawer namespaces are excluded. A storagedrawers block whose path
        // contains "fluid", for example, is not treated as a drawer.
        return isDrawerNs && !isFluidTankBlock(level, pos);
    }

    public static boolean isSophisticatedStorageBlock(Level level, BlockPos pos) {
        return NAMESPACE_SOPHISTICATED_STORAGE.equals(namespaceOf(level, pos));
    }

    // ============================================================
    // Generic helpers
    // ============================================================

    /** Returns true if the block at pos belongs to the given namespace. */
    public static boolean blockIsInNamespace(Level level, BlockPos pos, String namespace) {
        // A null namespace returns false immediately.
        if (namespace == null)
            return false;
        return namespace.equals(namespaceOf(level, pos));
    }

    /**
     * Returns true when the block's registry path contains the supplied fragment
     * (case-insensitive).
     */
    public static boolean blockPathContains(Level level, BlockPos pos, String fragment) {
        // A null or empty fragment returns false rather than matching every path.
        if (fragment == null || fragment.isEmpty())
            return false;
        // Both sides are lowercased with Locale.ROOT, so the result does not depend on the default
        // locale.
        return pathOf(level, pos).toLowerCase(Locale.ROOT)
                .contains(fragment.toLowerCase(Locale.ROOT));
    }

    // ============================================================
    // Internals
    // ============================================================

    private static BlockState blockStateOf(Level level, BlockPos pos) {
        // Null inputs and unloaded positions both yield null, which the public queries turn into
        // their fallback string.
        if (level == null || pos == null)
            return null;
        try {
            // Never trigger a chunk load query
            if (!level.isLoaded(pos)) {
                return null;
            }
            return level.getBlockState(pos);
        } catch (Throwable ignored) {
            // Any throwable from the level is swallowed and treated as an unreadable position.
            return null;
        }
    }
}
