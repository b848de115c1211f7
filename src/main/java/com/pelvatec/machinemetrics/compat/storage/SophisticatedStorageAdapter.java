/*
 * Reads Sophisticated Storage blocks for display, producing either a readable name or an
 * item-count snapshot without changing the world. Both public entry points first confirm the block
 * through CompatRegistry and then fetch the block entity. Naming tries a custom name and then a
 * tier label probed by reflection. Inspection finds an item ResourceHandler and sums per-slot
 * amounts and capacities into a StorageMetricData. Every lookup swallows throwables and answers
 * Optional.empty(), so callers treat any failure the same as a non-storage block, and no state is
 * shared between calls apart from the logger.
 */
package com.pelvatec.machinemetrics.compat.storage;

import com.pelvatec.machinemetrics.compat.CompatRegistry;
import com.pelvatec.machinemetrics.config.ServerConfig;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only adapter for Sophisticated Storage blocks.
 *
 * <ul>
 *   <li>Detect target is a Sophisticated Storage block via {@link CompatRegistry}.</li>
 *   <li>Resolve a human-readable display name: custom name (via {@link Nameable} or a
 *       reflective {@code getCustomName()}) first, then the block's description id
 *       translated with a tier/material label read reflectively from the BlockEntity.</li>
 *   <li>Read item occupancy through the standard item {@code ResourceHandler}
 *       capability, summing the amount of items present in every slot and the
 *       per-slot capacities. Returns {@link Optional#empty()} when the target is not
 *       storage, the capability is absent, or inspection throws.</li>
 *   <li>Flag a summed capacity at or above {@link #INFINITE_THRESHOLD} as infinite.</li>
 * </ul>
 */
public class SophisticatedStorageAdapter {

    /**
     * Written to only when debug logging is enabled in ServerConfig, at most once per inspection.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SophisticatedStorageAdapter.class);

    // Any total capacity at or above this threshold is treated as infinite.
    private static final long INFINITE_THRESHOLD = 0x3FFFFFFFFFFFFFFFL;

    /**
     * Snapshot of resolved Sophisticated Storage metrics. Immutable.
     * {@code isStorage=false} signals "not a Sophisticated Storage target".
     * @param isStorage    True when the block IDs as a Sophisticated Storage block.
     * @param storedItems  Total amount of items stored across all slots.
     * @param maxCapacity  Total item capacity summed across all slots.
     * @param isInfinite   True when the capacity is at or above the infinite threshold.
     */
    public record StorageMetricData(boolean isStorage, long storedItems, long maxCapacity, boolean isInfinite) {

        /**
         * Shared "not storage" value whose isEmpty() returns true; its zero counts carry no
         * meaning because isStorage is false.
         */
        public static final StorageMetricData EMPTY = new StorageMetricData(false, 0, 0, false);

        public boolean isEmpty() {
            // Emptiness follows only the isStorage flag, so a real storage holding zero items is
            // not empty.
            return !isStorage;
        }
    }

    /**
     * Resolve a human-readable display name for a Sophisticated Storage block.
     * Returns {@link Optional#empty()} when the target is not Sophisticated Storage
     * or when no name can be resolved.
     */
    public static Optional<String> resolveDisplayName(Level level, BlockPos pos) {
        // Both guards run before touching the world, so null arguments and non-matching blocks
        // never reach the block-entity lookup.
        if (level == null || pos == null) return Optional.empty();
        if (!CompatRegistry.isSophisticatedStorageBlock(level, pos)) return Optional.empty();

        BlockEntity be;
        BlockState state;
        // The lookups are wrapped so that any throwable from the level yields an empty result
        // instead of propagating to the caller.
        try {
            be = level.getBlockEntity(pos);
            state = level.getBlockState(pos);
        } catch (Throwable ignored) {
            return Optional.empty();
        }

        if (be == null || state == null) return Optional.empty();

        // 1) Custom name via generic Nameable contract.
        String custom = readCustomName(be);
        // A player-set name wins outright; the tier label is consulted only when no non-blank
        // custom name exists.
        if (custom != null && !custom.isEmpty()) return Optional.of(custom);

        // 2) Tier/material label read defensively from the BlockEntity, applied to
        //    the block's description id. Skipped when any call throws.
        String tier = readTierMaterialName(be);
        String base = state.getBlock().getDescriptionId();
        if (tier != null && !tier.isEmpty()) {
            try {
                // The tier is passed as the first translation argument to the block's key; when no
                // translation exists the resulting string equals the key itself, which the check
                // below rejects.
                String prefixed = Component.translatable(base, tier).getString();
                if (prefixed != null && !prefixed.isEmpty() && !prefixed.equals(base)) {
                    return Optional.of(prefixed);
                }
            } catch (Throwable ignored) {
                // no name resolved
            }
            // A rejected translation and a missing tier both end with no name, so callers must
            // supply their own fallback label.
            return Optional.empty();
        }

        return Optional.empty();
    }

    /**
     * Read the custom name via the generic {@link Nameable} contract
     * ({@code hasCustomName()} + {@code getCustomName()}). Returns {@code null}
     * when no custom name is set or the contract is unavailable.
     */
    private static String readCustomName(BlockEntity be) {
        try {
            // Covers block entities implementing Nameable; a throwing hasCustomName or
            // getCustomName falls through to the reflective path rather than failing.
            if (be instanceof Nameable nameable && nameable.hasCustomName()) {
                Component custom = nameable.getCustomName();
                if (custom != null) {
                    String s = custom.getString();
                    if (s != null && !s.isEmpty()) return s;
                }
            }
        } catch (Throwable ignored) {
            // fall through
        }
        // Defensive fallback: BlockEntity may expose getCustomName() directly.
        for (String methodName : new String[]{"getCustomName"}) {
            try {
                var m = be.getClass().getMethod(methodName);
                Object result = m.invoke(be);
                if (result instanceof Component comp) {
                    String s = comp.getString();
                    if (s != null && !s.isEmpty()) return s;
                }
            } catch (Throwable ignored) {
                // try next
            }
        }
        return null;
    }

    /**
     * Read the storage tier / material as a human-readable label defensively. Walks
     * a list of likely getter names. Returns {@code null} when no tier information
     * can be read.
     */
    private static String readTierMaterialName(BlockEntity be) {
        Object tier = null;
        // Names are tried in this order, and the first getter returning non-null wins even if its
        // value later yields no readable label.
        for (String methodName : new String[]{"getStorageTier", "getTier", "getMaterial", "getStorageMaterial", "getWoodType"}) {
            try {
                var m = be.getClass().getMethod(methodName);
                Object result = m.invoke(be);
                if (result != null) {
                    tier = result;
                    break;
                }
            } catch (Throwable ignored) {
                // try next
            }
        }
        if (tier == null) return null;
        // A Component tier is used as its rendered text, with blank text treated as no label.
        if (tier instanceof Component comp) {
            String s = comp.getString();
            return (s == null || s.isEmpty()) ? null : s;
        }
        // Prefer getSerializedName() if present, otherwise the raw toString
        // unless it looks like a class name or identity hash.
        try {
            var idM = tier.getClass().getMethod("getSerializedName");
            Object serialized = idM.invoke(tier);
            if (serialized != null) {
                String s = serialized.toString();
                // Underscores become spaces and only the first character is uppercased, so
                // "dark_oak" becomes "Dark oak".
                if (!s.isEmpty()) return capitalize(s.replace('_', ' '));
            }
        } catch (Throwable ignored) {
            // not serializable, fall through
        }
        try {
            String s = tier.toString();
            // Strings containing "@" or "." are rejected as likely identity-hash or qualified
            // class names, so a tier whose toString is "Tier@1a2b" gives null.
            if (s != null && !s.isEmpty() && !s.contains("@") && !s.contains(".")) {
                return capitalize(s.replace('_', ' '));
            }
        } catch (Throwable ignored) {
            // no readable label
        }
        return null;
    }

    private static String capitalize(String s) {
        // Null and empty strings are returned unchanged; otherwise only index 0 changes, so "iron"
        // becomes "Iron".
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Inspect the storage at {@code pos} without a preferred face. Returns
     * {@link Optional#empty()} when the target is not Sophisticated Storage or
     * inspection fails.
     */
    public static Optional<StorageMetricData> inspectStorage(Level level, BlockPos pos) {
        // A null face means no side is preferred, so the capability probe starts with the
        // side-agnostic query.
        return inspectStorage(level, pos, null);
    }

    /**
     * Inspect the storage at {@code pos}, preferring the item handler exposed on
     * {@code hitFace}. Falls back to trying each face when {@code hitFace} yields no
     * handler, and finally to the side-agnostic capability. A block with no item
     * handler returns empty.
     */
    public static Optional<StorageMetricData> inspectStorage(Level level, BlockPos pos, Direction hitFace) {
        if (level == null || pos == null) return Optional.empty();
        if (!CompatRegistry.isSophisticatedStorageBlock(level, pos)) return Optional.empty();

        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return Optional.empty();

        // Probe for the item ResourceHandler capability via NeoForge's capability API.
        // Prefer the hit side, then every face, then side-agnostic.
        ResourceHandler<ItemResource> handler = null;
        try {
            // When the hit face exposes no handler, the probe scans all six Direction values in
            // enum order and stops at the first handler found.
            handler = level.getCapability(Capabilities.Item.BLOCK, pos, hitFace);
            if (handler == null) {
                for (Direction side : Direction.values()) {
                    handler = level.getCapability(Capabilities.Item.BLOCK, pos, side);
                    if (handler != null) break;
                }
            }
            if (handler == null) {
                handler = level.getCapability(Capabilities.Item.BLOCK, pos, null);
            }
        } catch (Throwable ignored) {
            // Capability resolution failure — treat as non-storage.
        }

        // Any throw during probing happens while the handler is still null, so it ends here with
        // an empty result.
        if (handler == null) return Optional.empty();

        try {
            int slots = handler.size();
            // A handler reporting zero or negative slots is not counted as storage.
            if (slots <= 0) return Optional.empty();

            // storedItems: sum of getAmountAsLong(i) over occupied slots.
            // maxItems: per slot, the handler-reported capacity when positive, otherwise
            // the item's max stack size (or 64 for an empty slot), summed across slots.
            long storedItems = 0;
            long maxItems = 0;
            // The flag is read once per call, and the StringBuilder exists only when it is set, so
            // non-debug inspections build no probe text.
            boolean debug = ServerConfig.DEBUG_LOGGING.get();
            StringBuilder probe = debug ? new StringBuilder() : null;
            if (probe != null) probe.append("[SSDebug] handler=").append(handler.getClass().getName()).append(" slots=").append(slots);
            for (int i = 0; i < slots; i++) {
                ItemResource resource = handler.getResource(i);
                ItemStack stack = resource.toStack();
                boolean hasItem = !stack.isEmpty();
                if (hasItem) {
                    // The stored amount is read from the handler's long amount for the slot; the
                    // stack only decides whether the slot is occupied.
                    storedItems += handler.getAmountAsLong(i);
                }
                long slotLimit = 0;
                try {
                    // A throwing capacity query leaves slotLimit at 0, which sends the slot to the
                    // stack-size fallbacks below.
                    slotLimit = handler.getCapacityAsLong(i, resource);
                } catch (Throwable ignored) {}
                long slotMax;
                // For example, an empty slot reporting capacity 0 counts 64, a slot reporting 0
                // while holding ender pearls counts their max stack size of 16, and a slot
                // reporting 1024 counts 1024.
                if (slotLimit == Integer.MAX_VALUE) {
                    slotMax = Integer.MAX_VALUE;
                } else if (slotLimit > 0) {
                    slotMax = slotLimit;
                } else if (hasItem) {
                    slotMax = stack.getMaxStackSize();
                } else {
                    slotMax = 64;
                }
                // An occupied slot's capacity is never below its item's max stack size.
                if (hasItem && stack.getMaxStackSize() > slotMax) {
                    slotMax = stack.getMaxStackSize();
                }
                // Saturates, so huge per-slot capacities still reach the infinite threshold.
                maxItems = maxItems > Long.MAX_VALUE - slotMax ? Long.MAX_VALUE : maxItems + slotMax;
                if (probe != null) {
                    probe.append(" | i=").append(i)
                         .append(" count=").append(hasItem ? stack.getCount() : 0)
                         .append(" maxSS=").append(hasItem ? stack.getMaxStackSize() : 0)
                         .append(" slotLimit=").append(slotLimit);
                }
            }

            // A total capacity at or above the threshold is reported as infinite.
            boolean infinite = maxItems >= INFINITE_THRESHOLD;

            // One info line per inspection lists the handler class, the slot count, the per-slot
            // values and the totals.
            if (probe != null) { probe.append(" => stored=").append(storedItems).append(" max=").append(maxItems).append(" infinite=").append(infinite); LOGGER.info(probe.toString()); }

            // A non-positive total is reported as empty unless the infinite flag is set.
            if (maxItems <= 0 && !infinite) return Optional.empty();

            // isStorage is true here, so a successful result never equals StorageMetricData.EMPTY,
            // even with zero stored items.
            return Optional.of(new StorageMetricData(true, storedItems, maxItems, infinite));
        } catch (Throwable ignored) {
            // Graceful non-storage on read failure.
            return Optional.empty();
        }
    }
}
