/*
 * Reads live metrics from an AE2 network or storage block at a world position and packs them into
 * immutable records, returning empty results when AE2 is absent or any step fails. Each public
 * static method first rejects null arguments and checks a cached class-presence probe, then
 * delegates to the nested worker, which holds the code that touches AE2 types. Network inspection
 * resolves a grid node, reads the energy and pathing services, derives a stability state, and
 * walks neighbouring grids breadth-first to total subnet drain. Cell inspection sums per-cell byte
 * usage, read reflectively, and treats creative or huge cells as infinite.
 */
package com.pelvatec.machinemetrics.compat.ae2;

import appeng.api.implementations.blockentities.IChestOrDrive;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.pathing.IPathingService;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;

import com.pelvatec.machinemetrics.compat.Reflect;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Optional AE2 compatibility layer.
 */
public class AE2NetworkInspector {

    /**
     * Constant order is part of the data: AE2MetricData stores the ordinal as a byte, so
     * reordering or inserting constants changes what stored bytes mean.
     */
    public enum AE2StabilityState {
        STABLE, DISCHARGING, BROWNOUT, BOOTING, CREATIVE;

        public static AE2StabilityState fromOrdinal(byte ord) {
            AE2StabilityState[] values = values();
            // Out-of-range bytes, including negatives, decode to STABLE rather than throwing; for
            // example 2 gives BROWNOUT and 7 gives STABLE.
            if (ord < 0 || ord >= values.length) return STABLE;
            return values[ord];
        }
    }

    /**
     * When hasNetwork is false, no other field carries meaning; callers should test isEmpty first.
     */
    public record AE2MetricData(
            boolean hasNetwork,
            float powerRate,         // +: Producing, -: Consuming
            float powerDrain,        // Average usage
            float subnetDrain,       // Total average usage of linked subnets
            int subnetCount,         // Subnet count
            double storedPower,      // Power in network
            double maxPower,         // Network buffer capacity
            byte stabilityState,     // Stability state (0-4 see AE2StabilityState)
            boolean isCreative,      // Creative / infinite buffer
            int usedChannels,        // Used channels
            int maxChannels          // Max channels
    ) {
        /**
         * All-zero placeholder for "no network"; its stabilityState byte 0 decodes to STABLE.
         */
        public static final AE2MetricData EMPTY = new AE2MetricData(
                false, 0.0f, 0.0f, 0.0f, 0, 0.0d, 0.0d, (byte) 0, false, 0, 0
        );

        public boolean isEmpty() {
            return !hasNetwork;
        }
    }

    /** Result from BFS subnet traversal. */
    public record SubnetDrainResult(float totalSubnetDrain, int subnetCount) {}

    /**
     * AE2 cell storage snapshot data, summed in bytes over all cells.
     */
    public record AE2CellStorageData(boolean isCellStorage, long usedBytes, long totalBytes, boolean isInfinite) {
        /**
         * Placeholder for a position with no chest or drive; isEmpty is true for it.
         */
        public static final AE2CellStorageData EMPTY = new AE2CellStorageData(false, 0L, 0L, false);

        public boolean isEmpty() {
            return !isCellStorage;
        }
    }

    /**
     * Null means the probe has not run yet; after the first call it holds the result for the life
     * of the class.
     */
    private static Boolean ae2LoadedCache = null;

    public static boolean isAE2Loaded() {
        if (ae2LoadedCache == null) {
            try {
                // Passing false for initialize checks that the class is present without running
                // its static initializers; any Throwable, not only ClassNotFoundException, is
                // taken to mean AE2 is absent.
                Class.forName("appeng.api.networking.IGridNode", false,
                        AE2NetworkInspector.class.getClassLoader());
                ae2LoadedCache = true;
            } catch (Throwable ignored) {
                ae2LoadedCache = false;
            }
        }
        return ae2LoadedCache;
    }

    /**
     * Reads the AE2 selected energy unit as a string, or null if unavailable.
     */
    public static String getClientSelectedPowerUnit() {
        if (!isAE2Loaded()) return null;
        try {
            return Ae2Worker.getClientSelectedPowerUnit();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns empty if AE2 isn't installed or if we failed to get grid/services.
     */
    public static Optional<AE2MetricData> inspectNetwork(Level level, BlockPos pos, Direction side) {
        if (level == null || pos == null) return Optional.empty();
        if (!isAE2Loaded()) return Optional.empty();
        try {
            // Catching Throwable means linkage errors raised while the worker resolves AE2 classes
            // also become an empty result.
            return Ae2Worker.inspectNetwork(level, pos, side);
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * Sums the byte usage of all cells in an AE2 chest or drive at the given position.
     */
    public static Optional<AE2CellStorageData> inspectCellStorage(Level level, BlockPos pos) {
        if (level == null || pos == null) return Optional.empty();
        if (!isAE2Loaded()) return Optional.empty();
        try {
            return Ae2Worker.inspectCellStorage(level, pos);
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * All methods referencing AE2 types live here.
     */
    private static final class Ae2Worker {

        /**
         * AEConfig is reached by name and reflection, so this worker method compiles and links
         * without a direct reference to that class.
         */
        private static String getClientSelectedPowerUnit() {
            // Read reflectively via AEConfig.instance().getSelectedEnergyUnit().
            try {
                Class<?> aeConfigClass = Class.forName("appeng.core.AEConfig");
                Object instance = aeConfigClass.getMethod("instance").invoke(null);
                // A null config instance or a null unit both give null; otherwise the unit's
                // toString() is returned as is.
                if (instance == null) return null;

                Object unit = aeConfigClass.getMethod("getSelectedEnergyUnit").invoke(instance);
                if (unit == null) return null;

                return unit.toString();
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Breadth-first walk over grids reachable through neighbouring blocks, one layer per depth
         * step. Example with maxDepth 3: if the root links to A and B and A links to C, layer 1
         * adds A and B, layer 2 adds C, and the result counts 3 subnets. The root is never counted
         * or drained.
         */
        private static SubnetDrainResult calculateSubnetDrain(IGrid rootGrid, int maxDepth) {
            if (rootGrid == null) return new SubnetDrainResult(0.0f, 0);
            try {
                Set<IGrid> visited = new HashSet<>();
                visited.add(rootGrid);
                Queue<IGrid> queue = new ArrayDeque<>();
                queue.add(rootGrid);

                double totalSubnetDrain = 0.0;
                int subnetCount = 0;
                int depth = 0;

                // The cap on visited is checked only before each layer, so a single wide layer can
                // push the set past 16 grids before the walk stops.
                while (!queue.isEmpty() && depth < maxDepth && visited.size() <= 16) {
                    // The queue size is fixed before polling, so grids added during this layer are
                    // handled in the next one and depth counts layers, not grids.
                    int levelSize = queue.size();
                    depth++;

                    for (int i = 0; i < levelSize; i++) {
                        IGrid current = queue.poll();
                        if (current == null) continue;

                        for (IGridNode n : current.getNodes()) {
                            if (!(n instanceof IInWorldGridNode inWorld)) continue;
                            // Connected nodes always share a grid, so a subnet is found through
                            // the node that a neighbouring block exposes towards this one, as a
                            // storage bus or interface links it.
                            for (Direction dir : Direction.values()) {
                                // The try sits per side, so one failing side is skipped without
                                // losing the totals gathered so far.
                                try {
                                    IGridNode otherNode = GridHelper.getExposedNode(inWorld.getLevel(), inWorld.getLocation().relative(dir), dir.getOpposite());
                                    if (otherNode == null) continue;
                                    IGrid otherGrid = otherNode.getGrid();
                                    // Set.add returns false for grids already seen, so each grid
                                    // is counted and drained once, and neighbours inside the
                                    // current grid add nothing.
                                    if (otherGrid != null && visited.add(otherGrid)) {
                                        subnetCount++;
                                        IEnergyService es = otherGrid.getService(IEnergyService.class);
                                        if (es != null) {
                                            totalSubnetDrain += es.getAvgPowerUsage();
                                        }
                                        queue.add(otherGrid);
                                    }
                                } catch (Throwable ignored) {
                                    // Ignore errors during subnet traversal
                                }
                            }
                        }
                    }
                }

                // Drain is accumulated in double and narrowed to float only once, at the end.
                return new SubnetDrainResult((float) totalSubnetDrain, subnetCount);
            } catch (Throwable ignored) {
                return new SubnetDrainResult(0.0f, 0);
            }
        }

        private static Optional<AE2MetricData> inspectNetwork(Level level, BlockPos pos, Direction side) {
            try {
                BlockEntity be = level.getBlockEntity(pos);
                if (be == null) return Optional.empty();

                // Prefer an actual grid-node host on this BE.
                IInWorldGridNodeHost host = null;
                IGridNode node = null;

                // A block entity that is itself a host is used directly; otherwise GridHelper is
                // asked, and a failure there leaves host null so the exposed-node fallback below
                // still runs.
                if (be instanceof IInWorldGridNodeHost directHost) {
                    host = directHost;
                } else {
                    // Fallback: use AE2's helper if this BE isn't a host itself.
                    try {
                        host = GridHelper.getNodeHost(level, pos);
                    } catch (Throwable ignored) {
                        // Ignore host resolution failures
                    }
                }

                if (host != null) {
                    // Node search order is the requested side, then the unsided node, then every
                    // Direction in enum order until one is non-null.
                    if (side != null) node = host.getGridNode(side);
                    if (node == null) node = host.getGridNode(null);
                    if (node == null) {
                        // Last resort: try each side.
                        for (Direction d : Direction.values()) {
                            node = host.getGridNode(d);
                            if (node != null) break;
                        }
                    }
                }

                // Reached only when there is no host or the host yields no node on any side.
                if (node == null) {
                    // No host node found; try the exposed node on the given side, then the unsided one.
                    try {
                        if (side != null) {
                            node = GridHelper.getExposedNode(level, pos, side);
                        }
                        if (node == null) {
                            node = GridHelper.getExposedNode(level, pos, null);
                        }
                    } catch (Throwable ignored) {
                        // No exposed node available.
                    }
                }

                if (node == null) return Optional.empty();

                IGrid grid = node.getGrid();
                // A missing grid or energy service ends the inspection; the pathing service is
                // optional and only feeds the booting check.
                if (grid == null) return Optional.empty();

                IEnergyService energyService = grid.getService(IEnergyService.class);
                IPathingService pathingService = grid.getService(IPathingService.class);

                if (energyService == null) return Optional.empty();

                double storedPower = energyService.getStoredPower();
                double maxPower = energyService.getMaxStoredPower();
                double avgUsage = energyService.getAvgPowerUsage();
                double avgInjection = energyService.getAvgPowerInjection();
                boolean isPowered = energyService.isNetworkPowered();
                boolean isBooting = pathingService != null && pathingService.isNetworkBooting();

                // Infinite values or a buffer of at least 1.0E12 are treated as creative, which
                // later overrides every other stability state.
                boolean isCreative = Double.isInfinite(storedPower)
                        || Double.isInfinite(maxPower)
                        || maxPower >= 1.0E12;

                // Positive means injection exceeds usage; for example injection 50 and usage 80
                // gives -30.
                float powerRate = (float) (avgInjection - avgUsage);
                float powerDrain = (float) avgUsage;

                // Subnet drain
                SubnetDrainResult subnetResult = calculateSubnetDrain(grid, 3);

                // Stability state
                AE2StabilityState stabilityState;
                // Check order matters: creative first, then unpowered, then booting, then
                // discharging. For booting with avgUsage 20 the threshold is max(10, 40) = 40, so
                // stored 30 gives BROWNOUT and stored 100 gives BOOTING. For discharging, rate -5
                // with 400 of 1000 stored (40%) gives DISCHARGING, while 600 of 1000 gives STABLE.
                if (isCreative) {
                    stabilityState = AE2StabilityState.CREATIVE;
                } else if (!isPowered) {
                    stabilityState = AE2StabilityState.BROWNOUT;
                } else if (isBooting && storedPower <= Math.max(10.0d, avgUsage * 2.0d)) {
                    // Booting with too little stored power.
                    stabilityState = AE2StabilityState.BROWNOUT;
                } else if (isBooting) {
                    // Enough power, but the network is still booting.
                    stabilityState = AE2StabilityState.BOOTING;
                } else if (powerRate < -0.01f && maxPower > 0.0 && (storedPower / maxPower) <= 0.50d) {
                    stabilityState = AE2StabilityState.DISCHARGING;
                } else {
                    stabilityState = AE2StabilityState.STABLE;
                }

                // Channels
                int usedChannels = 0;
                // The defaults of 0 used and 32 max survive if the channel calls throw; if only
                // getMaxChannels throws, the real used count is kept alongside the 32 default.
                int maxChannels = 32;
                try {
                    usedChannels = node.getUsedChannels();
                    maxChannels = node.getMaxChannels();
                } catch (Throwable ignored) {}

                // Stability is stored as its ordinal byte; fromOrdinal turns it back into the
                // enum.
                AE2MetricData data = new AE2MetricData(
                        true,
                        powerRate,
                        powerDrain,
                        subnetResult.totalSubnetDrain(),
                        subnetResult.subnetCount(),
                        storedPower,
                        maxPower,
                        (byte) stabilityState.ordinal(),
                        isCreative,
                        usedChannels,
                        maxChannels
                );

                return Optional.of(data);
            } catch (Throwable ignored) {
                return Optional.empty();
            }
        }

        private static boolean isCreativeCellItem(Item cellItem) {
            if (cellItem == null) return false;
            try {
                Identifier key = BuiltInRegistries.ITEM.getKey(cellItem);
                // A cell counts as creative only when its registry id is in the "ae2" namespace
                // and its path contains "creative"; a null key or a lookup failure gives false.
                return key != null && "ae2".equals(key.getNamespace()) && key.getPath().contains("creative");
            } catch (Throwable ignored) {
                return false;
            }
        }

        private static Long firstLong(Object target, String... names) {
            // The method is looked up on the runtime class of target under the candidate names and
            // invoked for a long; the callers treat a null result as "no value" and keep their 0
            // default.
            Method m = Reflect.findMethod(target.getClass(), names);
            return Reflect.invokeLong(m, target);
        }

        /**
         * Sums AE2 cell usage in bytes over all cells on an IChestOrDrive.
         */
        private static Optional<AE2CellStorageData> inspectCellStorage(Level level, BlockPos pos) {
            try {
                BlockEntity be = level.getBlockEntity(pos);
                if (be == null) return Optional.empty();
                if (!(be instanceof IChestOrDrive chestOrDrive)) return Optional.empty();

                int cellCount = chestOrDrive.getCellCount();
                // A block with zero cell slots gives empty rather than a 0/0 snapshot.
                if (cellCount <= 0) return Optional.empty();

                long sumUsedBytes = 0L;
                long sumTotalBytes = 0L;
                boolean isInfinite = false;

                for (int slot = 0; slot < cellCount; slot++) {
                    StorageCell cell = null;
                    // Each of the three per-slot getters has its own try, so one failing getter
                    // leaves only that source null.
                    try {
                        cell = chestOrDrive.getOriginalCellInventory(slot);
                    } catch (Throwable ignored) {}

                    MEStorage meStorage = null;
                    try {
                        meStorage = chestOrDrive.getCellInventory(slot);
                    } catch (Throwable ignored) {}

                    Item cellItem = null;
                    try {
                        cellItem = chestOrDrive.getCellItem(slot);
                    } catch (Throwable ignored) {}

                    // A slot with no cell from any of the three sources contributes nothing to
                    // either sum.
                    if (cell == null && meStorage == null && cellItem == null) {
                        // Absent cell: count as 0/0.
                        continue;
                    }

                    boolean cellIsCreative = false;
                    long cellUsed = 0L;
                    long cellTotal = 0L;

                    if (isCreativeCellItem(cellItem)) {
                        cellIsCreative = true;
                    }

                    // Grab per-cell used/total from the most direct source.
                    Object target = cell != null ? cell : meStorage;
                    if (target != null) {
                        // Candidate method names are tried in the listed order, and the same
                        // target serves both the used and the total lookup.
                        Long used = firstLong(target, "getUsedBytes", "usedBytes", "getStoredItemCount");
                        if (used != null) cellUsed = used;

                        Long total = firstLong(target, "getTotalBytes", "totalBytes", "getBytes");
                        if (total != null) cellTotal = total;
                    }

                    // Very large or creative cells count as infinite.
                    if (cellTotal >= Long.MAX_VALUE / 2 || cellUsed >= Long.MAX_VALUE / 2 || cellIsCreative) {
                        isInfinite = true;
                        continue;
                    }

                    // Only sum finite usage.
                    sumUsedBytes += Math.max(0L, cellUsed);
                    sumTotalBytes += Math.max(0L, cellTotal);
                }

                // A finite total that reaches the same threshold also marks the storage infinite.
                if (sumTotalBytes >= Long.MAX_VALUE / 2) {
                    isInfinite = true;
                }

                // When infinite, the total is reported as the threshold value, while used stays
                // the sum of the finite cells only; isCellStorage is true even when every slot was
                // empty.
                return Optional.of(new AE2CellStorageData(true, sumUsedBytes,
                        isInfinite ? Long.MAX_VALUE / 2 : sumTotalBytes, isInfinite));
            } catch (Throwable ignored) {
                return Optional.empty();
            }
        }
    }
}
