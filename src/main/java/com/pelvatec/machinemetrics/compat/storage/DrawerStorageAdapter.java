package com.pelvatec.machinemetrics.compat.storage;

import com.pelvatec.machinemetrics.compat.CompatRegistry;
import com.pelvatec.machinemetrics.compat.Reflect;
import com.pelvatec.machinemetrics.storage.BlockCapacityReader;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Adapter for partial compatibility with drawer mods.
 * Supports: Functional Storage (functionalstorage), Storage Drawers (storagedrawers).
 * 
 * Important constraints:
 * - We DO NOT import third-party classes in this class
 * - We do NOT access private fields directly without wrappers
 * - All reflection goes through the Reflect helper
 * - Guarded by presence checks to prevent dependency hard-failures
 */
public class DrawerStorageAdapter {

    // Infinite detection threshold (near max long but not exact for safe math)
    private static final long INFINITE_THRESHOLD = (Long.MAX_VALUE / 2L);

    // Cache presence checks to avoid repeated classloading
    private static Boolean functionalStorageLoadedCache = null;
    private static Boolean storageDrawersLoadedCache = null;

    // data record for drawer metrics
    public record DrawerMetricData(boolean isDrawer, long storedItems, long maxCapacity, boolean isInfinite) {
        public static final DrawerMetricData EMPTY = new DrawerMetricData(false, 0, 0, false);

        public boolean isEmpty() {
            return !isDrawer;
        }
    }

    /**
     * Check if Functional Storage mod is loaded
     */
    public static boolean isFunctionalStorageLoaded() {
        if (functionalStorageLoadedCache == null) {
            try {
                Class.forName("com.buuz135.functionalstorage.block.tile.ControllableDrawerTile", false,
                        DrawerStorageAdapter.class.getClassLoader());
                functionalStorageLoadedCache = true;
            } catch (Throwable ignored) {
                functionalStorageLoadedCache = false;
            }
        }
        return functionalStorageLoadedCache;
    }

    /**
     * Check if Storage Drawers mod is loaded
     */
    public static boolean isStorageDrawersLoaded() {
        if (storageDrawersLoadedCache == null) {
            try {
                Class.forName("com.jaquadro.minecraft.storagedrawers.api.storage.IDrawerGroup", false,
                        DrawerStorageAdapter.class.getClassLoader());
                storageDrawersLoadedCache = true;
            } catch (Throwable ignored) {
                // classic mod naming fallback
                try {
                    Class.forName("com.jaquadro.minecraft.storagedrawers.block.tile.BlockEntityDrawers", false,
                            DrawerStorageAdapter.class.getClassLoader());
                    storageDrawersLoadedCache = true;
                } catch (Throwable ignored2) {
                    storageDrawersLoadedCache = false;
                }
            }
        }
        return storageDrawersLoadedCache;
    }

    /**
     * Inspect a drawer-like container at the given position
     * Returns DrawerMetricData if successful, an empty Optional if not a drawer or on error
     * All operations are wrapped in try/catch for safety
     */
    public static Optional<DrawerMetricData> inspectDrawer(Level level, BlockPos pos) {
        return inspectDrawer(level, pos, null);
    }

    /**
     * Inspect a drawer-like container at the given position with a hint face (e.g.
     * from a hit position).
     * Falls back gracefully if no capability is exposed.
     */
    public static Optional<DrawerMetricData> inspectDrawer(Level level, BlockPos pos, net.minecraft.core.Direction hitFace) {
        if (level == null || pos == null) {
            return Optional.empty();
        }

        // Check mod categories
        String namespace = CompatRegistry.namespaceOf(level, pos);
        boolean isFunctionalStorage = "functionalstorage".equals(namespace);
        boolean isStorageDrawers = "storagedrawers".equals(namespace);

        if (!isFunctionalStorage && !isStorageDrawers) {
            return Optional.empty();
        }

        // Ignore fluid tank blocks globally (FS provides fluid tank type)
        if (CompatRegistry.isFluidTankBlock(level, pos)) {
            return Optional.empty();
        }

        // Get block entity
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return Optional.empty();
        }

        // Try Functional Storage first
        if (isFunctionalStorage || isFunctionalStorageLoaded()) {
            try {
                Optional<DrawerMetricData> fsData = FunctionalStorageWorker.inspect(be);
                if (fsData.isPresent()) {
                    return fsData;
                }
            } catch (Throwable ignored) {
                // Fall through to next handler
            }
        }

        // Try Storage Drawers
        if (isStorageDrawers || isStorageDrawersLoaded()) {
            try {
                Optional<DrawerMetricData> sdData = StorageDrawersWorker.inspect(be);
                if (sdData.isPresent()) {
                    return sdData;
                }
            } catch (Throwable ignored) {
                // No handler found
            }
        }

        // Fallback to the generic block capacity reader
        try {
            BlockCapacityReader.StorageCapacity cap = BlockCapacityReader.readCapacity(level, pos, hitFace);
            if (cap.hasStorage() && cap.type() == BlockCapacityReader.StorageType.ITEM) {
                return Optional.of(new DrawerMetricData(true, cap.current(), cap.max(), cap.isInfinite()));
            }
        } catch (Throwable ignored) {
            // no capability available
        }

        return Optional.empty();
    }



    /**
     * Inner worker for Functional Storage drawers
     */
    private static final class FunctionalStorageWorker {

        // Method names to try for getting the drawer group or storage
        private static final String[] STORAGE_METHODS = {"getStorage", "getHandler", "getItemHandler"};
        
        // Method names for slot count
        private static final String[] SLOT_COUNT_METHODS = {"getSlots", "getSlotCount", "getDrawerCount"};

        /**
         * Inspect Functional Storage BE
        */
        private static Optional<DrawerMetricData> inspect(BlockEntity be) {
            try {
                // Read compacting/creative flags (best-effort)
                boolean isCreative = Reflect.getBooleanField(be, false, "isCreative", "creative", "unlimited");
                // Tile may have a 'mult' field.
                Integer multObj = Reflect.getIntField(be, "mult", "multiplier");
                int mult = multObj != null ? multObj : 1;

                // Try to get storage/handler via known method names
                Object storageHandler = null;
                java.lang.reflect.Method storageMethod = Reflect.findMethod(be.getClass(), STORAGE_METHODS);
                if (storageMethod != null) {
                    storageHandler = Reflect.invokeSafe(storageMethod, be);
                }

                if (storageHandler == null) {
                    return Optional.empty();
                }

                // Determine slot count
                int slots = slotCount(storageHandler);
                if (slots <= 0) {
                    return Optional.empty();
                }

                // Check if compacting mode (single slot, or compacting flag via upgrade)
                boolean isCompacting = determineCompacting(storageHandler, slots);

                long storedItems = 0;
                long maxCapacity = 0;
                // A slot limit of Integer.MAX_VALUE marks an unlimited drawer, before any sum or multiplier.
                boolean unlimitedSlot = false;

                if (isCompacting) {
                    // Compacting mode: single item stack
                    storedItems = slotCountStored(storageHandler, 0);
                    maxCapacity = slotLimit(storageHandler, 0);
                    unlimitedSlot = maxCapacity == Integer.MAX_VALUE;
                } else {
                    // Normal per-slot aggregation
                    for (int i = 0; i < slots; i++) {
                        storedItems += slotCountStored(storageHandler, i);
                        long limit = slotLimit(storageHandler, i);
                        unlimitedSlot |= limit == Integer.MAX_VALUE;
                        maxCapacity += limit;
                    }
                }

                // Apply multiplier
                if (mult > 1 && maxCapacity > 0) {
                    maxCapacity *= mult;
                }

                boolean isInfinite = isCreative;
                if (maxCapacity >= INFINITE_THRESHOLD || unlimitedSlot) {
                    isInfinite = true;
                    maxCapacity = INFINITE_THRESHOLD;
                }

                return Optional.of(new DrawerMetricData(true, storedItems, maxCapacity, isInfinite));

            } catch (Throwable ignored) {
                return Optional.empty();
            }
        }

        /**
         * Get slot count from storage handler
         */
        private static int slotCount(Object handler) {
            java.lang.reflect.Method slotCountMethod = Reflect.findMethod(handler.getClass(), SLOT_COUNT_METHODS);
            Integer slots = Reflect.invokeInt(slotCountMethod, handler);
            return slots != null ? slots : 0;
        }

        /**
         * Get stored item count for a slot
         */
        private static long slotCountStored(Object handler, int slot) {
            java.lang.reflect.Method method = Reflect.findMethodTyped(handler.getClass(),
                    new Class<?>[] {int.class}, "getStackInSlot");
            Object stack = Reflect.invokeSafe(method, handler, slot);

            if (stack instanceof ItemStack s) {
                return s.isEmpty() ? 0 : s.getCount();
            }

            return 0;
        }

        /**
         * Get max capacity for a slot (0 if not available)
         */
        private static long slotLimit(Object handler, int slot) {
            java.lang.reflect.Method method = Reflect.findMethodTyped(handler.getClass(),
                    new Class<?>[] {int.class}, "getSlotLimit", "getSlotCapacity");
            Object res = Reflect.invokeSafe(method, handler, slot);

            if (res instanceof Number n) {
                return n.longValue();
            }

            return 0; // Fallback
        }

        /**
         * Determine if drawer is in compacting/single-slot mode
         * Based on single slot count or isCompacting flag
         */
        private static boolean determineCompacting(Object storageHandler, int slots) {
            try {
                // Try method names
                Object compacting = Reflect.invokeSafe(
                        Reflect.findMethod(storageHandler.getClass(), "isCompacting", "isCompactingDrawer", "getCompacting"),
                        storageHandler);
                if (compacting instanceof Boolean b) return b;
                
                // Try field
                Object fieldVal = Reflect.getField(storageHandler, "compacting", "isCompacting");
                if (fieldVal instanceof Boolean fieldFlag) return fieldFlag;
            } catch (Throwable ignored) {}
            
            // If exactly 1 slot, treat as compacting mode
            return slots == 1;
        }
    }

    /**
     * Inner worker for Storage Drawers drawers
     */
    private static final class StorageDrawersWorker {

        private static final String[] GROUP_METHODS = {"getGroup", "getDrawerGroup"};
        private static final String[] DRAWER_COUNT_METHODS = {"getDrawerCount"};

        /**
         * Inspect Storage Drawers BE
         */
        private static Optional<DrawerMetricData> inspect(BlockEntity be) {
            try {
                Object drawerGroup = Reflect.invokeSafe(
                        Reflect.findMethod(be.getClass(), GROUP_METHODS),
                        be);
                if (drawerGroup == null) return Optional.empty();

                // Get drawer count
            java.lang.reflect.Method countMethod = Reflect.findMethod(drawerGroup.getClass(), DRAWER_COUNT_METHODS);
                Integer countObj = Reflect.invokeInt(countMethod, drawerGroup);
                int drawerCount = countObj != null ? countObj : 0;
                if (drawerCount <= 0) return Optional.empty();

                java.lang.reflect.Method getDrawerMethod = Reflect.findMethodTyped(drawerGroup.getClass(),
                        new Class<?>[] {int.class}, "getDrawer");
                if (getDrawerMethod == null) {
                    return Optional.empty();
                }

                // Check compacting mode (single drawer)
                boolean isCompacting = determineCompacting(drawerGroup, drawerCount);

                long storedItems = 0;
                long maxCapacity = 0;
                boolean isInfinite = false;

                if (isCompacting) {
                    Object drawer0 = Reflect.invokeSafe(getDrawerMethod, drawerGroup, 0);
                    if (drawer0 != null) {
                        storedItems = drawerStoredCount(drawer0);
                        maxCapacity = drawerMaxCapacity(drawer0);
                        if (drawerInfinite(drawer0, maxCapacity)) {
                            isInfinite = true;
                        }
                    }
                } else {
                    for (int i = 0; i < drawerCount; i++) {
                        Object drawer = Reflect.invokeSafe(getDrawerMethod, drawerGroup, i);
                        if (drawer != null) {
                            // Skip disabled drawers
                            Object enabled = Reflect.invokeSafe(
                                    Reflect.findMethod(drawer.getClass(), "isEnabled"),
                                    drawer);
                            if (enabled instanceof Boolean b && !b) {
                                continue;
                            }
                            
                            // Add stored count
                            storedItems += drawerStoredCount(drawer);
                            
                            // Get capacity
                            long cap = drawerMaxCapacity(drawer);
                            maxCapacity += cap;
                            
                            if (drawerInfinite(drawer, cap)) {
                                isInfinite = true;
                            }
                        }
                    }
                }

                // Adjust for infinite
                if (isInfinite || maxCapacity >= INFINITE_THRESHOLD || maxCapacity == Integer.MAX_VALUE) {
                    isInfinite = true;
                    maxCapacity = INFINITE_THRESHOLD;
                }

                return Optional.of(new DrawerMetricData(true, storedItems, maxCapacity, isInfinite));

            } catch (Throwable ignored) {
                return Optional.empty();
            }
        }

        /**
         * Determine if drawer group is in compacting mode (single drawer)
         */
        private static boolean determineCompacting(Object drawerGroup, int drawerCount) {
            try {
                Object compacting = Reflect.invokeSafe(
                        Reflect.findMethod(drawerGroup.getClass(), "isCompacting", "isCompactingDrawer"),
                        drawerGroup);
                if (compacting instanceof Boolean b) return b;
            } catch (Throwable ignored) {}
            
            return drawerCount == 1;
        }

        /**
         * Get stored count from a drawer
         */
        private static long drawerStoredCount(Object drawer) {
            java.lang.reflect.Method method = Reflect.findMethod(drawer.getClass(),
                    "getStoredItemCount", "getStoredCount");
            Long stored = Reflect.invokeLong(method, drawer);
            return stored != null ? stored : 0;
        }

        /**
         * Get max capacity from a drawer
         */
        private static long drawerMaxCapacity(Object drawer) {
            // Try direct getMaxCapacity()
            java.lang.reflect.Method directMethod = Reflect.findMethod(drawer.getClass(),
                    "getMaxCapacity", "getMaxItemCount");
            Long cap = Reflect.invokeLong(directMethod, drawer);
            if (cap != null) return cap;

            // Try getMaxCapacity(ItemStack)
            java.lang.reflect.Method capMethod = Reflect.findMethodTyped(drawer.getClass(),
                    new Class<?>[] {ItemStack.class}, "getMaxCapacity");
            Object res = Reflect.invokeSafe(capMethod, drawer, ItemStack.EMPTY);
            if (res instanceof Number n) {
                return n.longValue();
            }

            return 0; // Fallback
        }

        /**
         * Check if drawer is marked infinite/unlimited
         */
        private static boolean drawerInfinite(Object drawer, long cap) {
            if (cap >= INFINITE_THRESHOLD || cap == Integer.MAX_VALUE) {
                return true;
            }
            Object unlimited = Reflect.invokeSafe(
                    Reflect.findMethod(drawer.getClass(), "isUnlimited"),
                    drawer);
            return unlimited instanceof Boolean b && b;
        }

    }
}
