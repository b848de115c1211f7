/*
 * Samples one block on the server side per call and turns what it finds into a single
 * TelemetryData value. The block's item, fluid, energy, chemical, kinetic, AE2 and storage-adapter
 * views are read into a Sample, which goes into a SampleHistory keyed by position and face. Rates
 * come from the difference between the two newest samples of that history. A short momentum window
 * keeps recent rates on show between bursts of activity. Two static concurrent maps hold state
 * that lasts between calls: the per-face histories and a short-lived record of positions that
 * yielded nothing. Both maps are pruned at the start of each call, at most once per second.
 */
package com.pelvatec.machinemetrics.forge.telemetry;

import com.pelvatec.machinemetrics.compat.CompatRegistry;
import com.pelvatec.machinemetrics.compat.ae2.AE2NetworkInspector;
import com.pelvatec.machinemetrics.compat.create.CreateKineticInspector;
import com.pelvatec.machinemetrics.compat.mekanism.MekanismChemicalInspector;
import com.pelvatec.machinemetrics.compat.mekanism.MekanismTransporterInspector;
import com.pelvatec.machinemetrics.compat.storage.DrawerStorageAdapter;
import com.pelvatec.machinemetrics.compat.storage.SophisticatedStorageAdapter;
import com.pelvatec.machinemetrics.config.ServerConfig;
import com.pelvatec.machinemetrics.platform.storage.EnergyStorage;
import com.pelvatec.machinemetrics.platform.storage.FluidStorage;
import com.pelvatec.machinemetrics.platform.storage.ItemStorage;
import com.pelvatec.machinemetrics.platform.storage.StorageAccess;
import com.pelvatec.machinemetrics.storage.BlockCapacityReader;
import com.pelvatec.machinemetrics.telemetry.DirectionalCapabilityScanner;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forge server-side telemetry sampler.
 * <p>
 * Reads block entity capabilities (Items, Fluids, Energy) and computes
 * historical rates (Throughput, Net Delta, Momentum Latching).
 * History is cached per (BlockPos, Face).
 * Periodically clears stale cache records to prevent leaks.
 */
public class ForgeServerTelemetrySampler {

    /**
     * Declared but not used by any shown code path.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeServerTelemetrySampler.class);

    /**
     * Maps each sampled (position, face) pair to its rate history. An entry is created on the
     * first successful sample and removed by cleanupStaleEntries once it has not been touched for
     * CLEANUP_EXPIRE_MS.
     */
    private static final Map<SampleKey, SampleHistory> CACHE = new ConcurrentHashMap<>();
    /**
     * Maps a position to the millisecond time it was last found to have nothing worth sampling.
     * markInert never adds compat-mod blocks here, so only vanilla or other-mod blocks can take
     * the fast empty exit.
     */
    private static final Map<BlockPos, Long> INERT_BLOCK_CACHE = new ConcurrentHashMap<>();
    /**
     * A history entry untouched for longer than this is dropped. A block that is looked at again
     * after a longer gap therefore starts over with no previous sample and zero rates.
     */
    private static final long CLEANUP_EXPIRE_MS = 10000L; // 10 seconds
    /**
     * Minimum gap between two pruning passes. It keeps the full scans of both maps from running on
     * every call.
     */
    private static final long CLEANUP_INTERVAL_MS = 1000L; // 1 second check interval
    /**
     * How long an inert marker short-circuits sampling. After this the block is inspected again,
     * so a block entity that later gains a capability shows up within five seconds.
     */
    private static final long INERT_EXPIRE_MS = 5000L; // 5 seconds cache for inert block entities
    /**
     * Wall-clock time of the last pruning pass. A value of zero makes the first call always run
     * cleanup.
     */
    private static volatile long lastCleanupMs = 0;

    /**
     * Blocks in this namespace are never sampled.
     */
    private static final String WAYSTONE_NAMESPACE = "waystones";

    /**
     * Unique cache key for throughput monitoring of a specific block face.
     */
    private record SampleKey(BlockPos pos, Direction face) {}

    /**
     * Namespaces of mods that expose rich capabilities.
     * <ul>
     *   <li>{@code ae2} – AE2</li>
     *   <li>{@code mekanism} – Mekanism</li>
     *   <li>{@code create} – Create</li>
     *   <li>{@code functionalstorage} – Functional Storage</li>
     *   <li>{@code storagedrawers} – Storage Drawers</li>
     *   <li>{@code sophisticatedstorage} – Sophisticated Storage</li>
     *   <li>{@code sophisticatedcore} – Sophisticated Core</li>
     * </ul>
     * Blocks belonging to one of these namespaces are never cached as inert.
     */
    private static final Set<String> COMPAT_NAMESPACES = Set.of(
            "ae2", "mekanism", "create",
            "functionalstorage", "storagedrawers",
            "sophisticatedstorage", "sophisticatedcore"
    );

    /**
     * Looks up the block's registry namespace through CompatRegistry and tests it against
     * COMPAT_NAMESPACES. It is used both when marking a block inert and when honouring an inert
     * marker.
     */
    private static boolean isCompatModBlock(Level level, BlockPos pos) {
        return COMPAT_NAMESPACES.contains(CompatRegistry.namespaceOf(level, pos));
    }

    /**
     * Records pos as inert at time now, except for blocks from the compat namespaces. Those blocks
     * can report nothing on one call and real data on the next, so they are always re-sampled.
     */
    private static void markInert(Level level, BlockPos pos, long now) {
        if (!isCompatModBlock(level, pos)) {
            INERT_BLOCK_CACHE.put(pos, now);
        }
    }

    /**
     * Captured sample point of machine state at a given time.
     */
    private record Sample(
            long timestampMs,
            int[] itemSlots,
            int[] fluidTanks,
            int energyAmount,
            long totalItems,
            long totalFluid,
            long totalChemical,
            float[] sideMetrics
    ) {}

    /**
     * Historical rate tracker and momentum latcher.
     */
    private static class SampleHistory {
        /**
         * The sample before lastSample. It is null until a second sample has been accepted, and
         * rate calculation is skipped while it is null.
         */
        private Sample previousSample;
        /**
         * Newest accepted sample. It is replaced only when at least 100 ms have passed since its
         * timestamp.
         */
        private Sample lastSample;
        /**
         * Refreshed on every accepted sample; cleanupStaleEntries compares it against
         * CLEANUP_EXPIRE_MS.
         */
        private long lastAccessMs;
        /**
         * Time of the last call that saw real movement. Zero means never, which leaves the 1500 ms
         * momentum window closed from the start.
         */
        private long lastActiveTimeMs;
        /**
         * Peak item throughput seen during the current activity window. It is replayed while the
         * window is open and reset to zero when the window closes.
         */
        private float lastItemTp;
        private float lastFluidTp;
        /**
         * Last energy delta whose magnitude exceeded 0.1 per tick. It is kept with its sign,
         * unlike the throughput peaks, which are always positive.
         */
        private float lastEnergyDelta;
        /**
         * Per-side peak rates, using the same 18-slot layout as sideMetrics: items 0–5, fluids
         * 6–11, chemicals 12–17, each indexed by Direction ordinal.
         */
        private float[] lastSideRates = new float[18];
        /**
         * Slot count for which cachedMaxItemCapacity was computed. The value -1 never matches a
         * real count, so the first full pass always sums the slot limits.
         */
        private int cachedItemSlotCount = -1;
        /**
         * Sum of getSlotLimit over all slots. It is reused instead of querying every limit again
         * while the handler's slot count stays the same.
         */
        private long cachedMaxItemCapacity = 0;

        /**
         * Starts a history with only a last sample and no previous one. The first call for a key
         * therefore always reports zero measured rates.
         */
        public SampleHistory(Sample initialSample) {
            this.lastSample = initialSample;
            this.lastAccessMs = System.currentTimeMillis();
            this.lastActiveTimeMs = 0L;
        }

        /**
         * Shifts the newest sample into previousSample so that rates always compare exactly the
         * two most recent accepted samples.
         */
        public void addSample(Sample sample) {
            this.previousSample = this.lastSample;
            this.lastSample = sample;
            this.lastAccessMs = System.currentTimeMillis();
        }
    }

    /**
     * Samples telemetry from the target block across all available capability providers,
     * without face information.
     *
     * @param level    the server level
     * @param pos      the block position
     * @return aggregated {@link TelemetryData}, or {@link TelemetryData#empty()} if no capabilities were found
     */
    public static TelemetryData sampleTargetBlock(ServerLevel level, BlockPos pos) {
        // Passes a null face, so this shares one history entry keyed (pos, null) that is separate
        // from every face-specific entry at the same position.
        return sampleTargetBlock(level, pos, null);
    }

    /**
     * Samples the block at pos as seen from hitFace and returns empty data whenever nothing
     * measurable is found. The order is: prune caches, honour the inert marker, gather every
     * capability into locals and sideMetrics, and store a Sample in the history for (pos,
     * hitFace). It then derives rates from the two newest samples, applies momentum latching, and
     * picks a bottleneck state and storage figures by fixed precedence. A null hitFace falls back
     * to the unsided and then per-side handlers in the resolve helpers.
     */
    public static TelemetryData sampleTargetBlock(ServerLevel level, BlockPos pos, Direction hitFace) {
        // Skip missing levels/positions and unloaded chunks.
        if (level == null || pos == null || !level.isLoaded(pos)) {
            // Nothing is cached for these early exits, because no block entity was inspected.
            return TelemetryData.empty();
        }

        // One timestamp is used for the whole call, so cleanup, the inert check, the sample
        // timestamp and the momentum window all agree.
        long now = System.currentTimeMillis();
        // Runs before the inert lookup so that expired markers may already be gone when the cache
        // is consulted.
        cleanupStaleEntries(now);

        // --------------------------------------------------------------------------
        // Fast-exit for blocks recently found to have no block entity or no capabilities
        // --------------------------------------------------------------------------
        var inertTimestamp = INERT_BLOCK_CACHE.get(pos);
        if (inertTimestamp != null) {
            // The compat check is repeated here even though markInert filters the same blocks. A
            // block whose namespace changed at this position is never kept out by an old marker.
            if (now - inertTimestamp < INERT_EXPIRE_MS && !isCompatModBlock(level, pos)) {
                return TelemetryData.empty();
            } else {
                // Expired or no-longer-applicable markers are removed so the block is fully
                // re-inspected below.
                INERT_BLOCK_CACHE.remove(pos);
            }
        }

        // With no block entity there is nothing to read capabilities from, so the position is
        // marked inert.
        var be = level.getBlockEntity(pos);
        if (be == null) {
            markInert(level, pos, now);
            return TelemetryData.empty();
        }

        // --------------------------------------------------------------------------
        // AE2 connection blocks (cables, multiparts, buses) and waystones
        // --------------------------------------------------------------------------
        // AE2 connection blocks are skipped when AE2 metrics are disabled;
        // waystones are always skipped.
        boolean allowAe2 = ServerConfig.ALLOW_AE2 == null || ServerConfig.ALLOW_AE2.get();
        // Each ALLOW flag counts as enabled when its config value is null, so sampling works
        // before the server config has loaded.
        boolean isAe2Block = CompatRegistry.isAe2Block(level, pos);
        // Detects AE2 cables, multiparts and buses by a substring of the block's registry path,
        // not by type.
        boolean isAe2ConnectionBlock = isAe2Block && (
                CompatRegistry.blockPathContains(level, pos, "cable") ||
                CompatRegistry.blockPathContains(level, pos, "multipart") ||
                CompatRegistry.blockPathContains(level, pos, "bus")
        );
        // Waystone blocks are rejected whatever the config says. AE2 connection blocks are
        // rejected only while AE2 metrics are off.
        if ((isAe2ConnectionBlock && !allowAe2) || CompatRegistry.blockIsInNamespace(level, pos, WAYSTONE_NAMESPACE)) {
            markInert(level, pos, now);
            return TelemetryData.empty();
        }

        // hitFace may be null; the record then keys the unsided history for this position.
        SampleKey sampleKey = new SampleKey(pos, hitFace);
        // Read before the new sample is recorded, so on the very first call this is null and the
        // item capacity cache is not filled.
        SampleHistory existingHistory = CACHE.get(sampleKey);

        boolean allowItems = ServerConfig.ALLOW_ITEMS == null || ServerConfig.ALLOW_ITEMS.get();
        boolean allowFluids = ServerConfig.ALLOW_FLUIDS == null || ServerConfig.ALLOW_FLUIDS.get();
        boolean allowEnergy = ServerConfig.ALLOW_ENERGY == null || ServerConfig.ALLOW_ENERGY.get();
        boolean allowKinetic = ServerConfig.ALLOW_KINETIC == null || ServerConfig.ALLOW_KINETIC.get();
        boolean allowChemicals = ServerConfig.ALLOW_CHEMICALS == null || ServerConfig.ALLOW_CHEMICALS.get();
        boolean allowSides = ServerConfig.ALLOW_SIDE_METRICS == null || ServerConfig.ALLOW_SIDE_METRICS.get();

        // Running totals filled by each capability section below; they stay zero for any section
        // that is disabled or finds nothing.
        long currentItems = 0;
        long maxItems = 0;
        long currentFluid = 0;
        long maxFluid = 0;
        int currentEnergy = 0;
        int maxEnergy = 0;
        // Set by any section that finds a usable handler. Together with the capacity totals it
        // decides whether the block is treated as inert.
        boolean hasAnyCapability = false;
        // Absolute per-side amounts for this sample. Rates per side come later from comparing two
        // such arrays.
        float[] sideMetrics = new float[18]; // 6 Items + 6 Fluids + 6 Chemicals

        // Per-slot item counts in handler order. Slot positions must line up between samples for
        // the per-slot deltas below to mean anything.
        IntArrayList allSlotCounts = new IntArrayList();

        // 1. Mekanism logistical transporter metrics.
        var transporterOpt = MekanismTransporterInspector.inspect(be);
        // A present inspection result that is not a transporter is treated like any other block.
        boolean isTransporter = transporterOpt.isPresent() && transporterOpt.get().isTransporter();

        // 2. Items
        if (allowItems) {
            // Transporters report their contents through the inspector rather than an item
            // handler, so both the totals and the per-side counts come from it.
            if (isTransporter) {
                // Transporters: use live inspector counts.
                var tData = transporterOpt.get();
                hasAnyCapability = true;
                currentItems = tData.currentItems();
                maxItems = tData.maxCapacity();

                // Item counts for graph rendering.
                for (int count : tData.slotCounts()) {
                    allSlotCounts.add(count);
                }

                if (allowSides) {
                    float[] sideCounts = tData.sideItemCounts();
                    // Copies the first six entries, so sideItemCounts must hold at least six
                    // values, one per Direction ordinal.
                    for (int i = 0; i < 6; i++) {
                        sideMetrics[i] = sideCounts[i];
                    }
                }
            } else {
                // Per-side item counts from each face's item handler.
                if (allowSides) {
                    // Sums every slot of every face's handler. A handler shared across faces is
                    // therefore counted once per face.
                    for (Direction side : Direction.values()) {
                        try {
                            var itemHandler = StorageAccess.item(level, pos, side);
                            // Faces with no handler or no slots leave their entry at zero.
                            if (itemHandler != null && itemHandler.getSlots() > 0) {
                                int sideCount = 0;
                                for (int i = 0; i < itemHandler.getSlots(); i++) {
                                    ItemStack stack = itemHandler.getStackInSlot(i);
                                    if (!stack.isEmpty()) sideCount += stack.getCount();
                                }
                                // Item counts occupy indices 0–5 by Direction ordinal.
                                sideMetrics[side.ordinal()] = sideCount;
                            }
                        } catch (Throwable t) {
                            // Suppress exceptions thrown by other mods' capability implementations
                        }
                    }
                }

                // The main item handler comes from one face only (hit face, then unsided, then
                // first side with slots). Totals and slot counts reflect that single handler.
                ItemStorage itemHandler = resolveItemHandler(level, pos, hitFace);
                if (itemHandler != null && itemHandler.getSlots() > 0) {
                    hasAnyCapability = true;
                    int slotCount = itemHandler.getSlots();

                    // The cached capacity is reused only when a history already exists, the slot
                    // count matches the cached one and the cached total is positive.
                    boolean useCachedLimit = existingHistory != null &&
                            existingHistory.cachedItemSlotCount == slotCount &&
                            existingHistory.cachedMaxItemCapacity > 0;

                    // Both branches fill allSlotCounts with one entry per slot, including zeros
                    // for empty slots, so sample arrays stay aligned by slot index.
                    long handlerMaxCap = 0;
                    if (useCachedLimit) {
                        handlerMaxCap = existingHistory.cachedMaxItemCapacity;
                        for (int i = 0; i < slotCount; i++) {
                            ItemStack stack = itemHandler.getStackInSlot(i);
                            if (!stack.isEmpty()) {
                                int count = stack.getCount();
                                currentItems += count;
                                allSlotCounts.add(count);
                            } else {
                                allSlotCounts.add(0);
                            }
                        }
                    } else {
                        // Full pass that also sums per-slot limits. For example, 27 slots with a
                        // limit of 64 give 1728.
                        for (int i = 0; i < slotCount; i++) {
                            handlerMaxCap += itemHandler.getSlotLimit(i);
                            ItemStack stack = itemHandler.getStackInSlot(i);
                            if (!stack.isEmpty()) {
                                int count = stack.getCount();
                                currentItems += count;
                                allSlotCounts.add(count);
                            } else {
                                allSlotCounts.add(0);
                            }
                        }
                        // Stored only into an existing history. The first sample of a key always
                        // takes this full path, and the second one as well.
                        if (existingHistory != null) {
                            existingHistory.cachedItemSlotCount = slotCount;
                            existingHistory.cachedMaxItemCapacity = handlerMaxCap;
                        }
                    }
                    // Summed with +=, although at most one handler contributes in this branch.
                    maxItems += handlerMaxCap;
                }
            }
        }

        // Snapshotted into a plain array for the Sample, while the list itself is handed to
        // TelemetryData at the end.
        int[] itemSlots = allSlotCounts.toIntArray();

        // 3. Fluids
        String fluidName = "";
        // One entry per tank of the resolved fluid handler, zero for empty tanks, matching the
        // slot layout used for items.
        IntArrayList allTankAmounts = new IntArrayList();
        if (allowFluids) {
            if (allowSides) {
                for (Direction side : Direction.values()) {
                    try {
                        var fluidHandler = StorageAccess.fluid(level, pos, side);
                        // Same per-face pattern as items. Exceptions from any face are swallowed
                        // and leave that face's entry at zero.
                        if (fluidHandler != null && fluidHandler.getTanks() > 0) {
                            int sideFluidAmount = 0;
                            for (int i = 0; i < fluidHandler.getTanks(); i++) {
                                if (!fluidHandler.isTankEmpty(i)) {
                                    sideFluidAmount += fluidHandler.getTankAmount(i);
                                }
                            }
                            // Fluid amounts occupy indices 6–11.
                            sideMetrics[6 + side.ordinal()] = sideFluidAmount;
                        }
                    } catch (Throwable t) {}
                }
            }

            // Resolved in the same order as items: hit face, unsided, then any side with tanks.
            FluidStorage fluidHandler = resolveFluidHandler(level, pos, hitFace);
            if (fluidHandler != null && fluidHandler.getTanks() > 0) {
                hasAnyCapability = true;
                for (int i = 0; i < fluidHandler.getTanks(); i++) {
                    // Capacity is added for every tank, full or empty, so maxFluid covers the
                    // whole handler.
                    long tankCap = fluidHandler.getTankCapacity(i);
                    if (!fluidHandler.isTankEmpty(i)) {
                        long amount = fluidHandler.getTankAmount(i);
                        currentFluid += amount;
                        // Tank amounts are narrowed to int when stored per tank in the sample.
                        allTankAmounts.add((int) amount);
                    } else {
                        allTankAmounts.add(0);
                    }
                    maxFluid += tankCap;
                }
            }
        }

        // Taken after the fluid section, so it is empty when fluids are disabled or no handler has
        // tanks.
        int[] fluidTanks = allTankAmounts.toIntArray();

        // 3b. Mekanism chemical amounts per face
        if (allowChemicals && allowSides) {
            // Per-side chemical amounts are gathered only when both chemicals and side metrics are
            // enabled.
            for (Direction side : Direction.values()) {
                try {
                    var chemOpt = MekanismChemicalInspector.inspectChemicals(level, pos, side);
                    if (chemOpt.isPresent()) {
                        // Chemical amounts occupy indices 12–17, converted from the inspector's
                        // amount to float.
                        sideMetrics[12 + side.ordinal()] = chemOpt.get().amount();
                    }
                } catch (Throwable t) {}
            }
        }

        // 4. Energy
        if (allowEnergy) {
            // Only a storage with a positive maximum is returned by the resolver, so the check
            // below mainly guards against that value changing between calls.
            EnergyStorage energyStorage = resolveEnergyStorage(level, pos, hitFace);
            if (energyStorage != null) {
                int maxCap = energyStorage.getMaxEnergyStored();
                // A zero-capacity energy storage neither counts as a capability nor adds to the
                // totals.
                if (maxCap > 0) {
                    hasAnyCapability = true;
                    currentEnergy += energyStorage.getEnergyStored();
                    maxEnergy += maxCap;
                }
            }
        }

        // Collect Create Kinetic data if enabled
        float kineticSpeed = 0f;
        float kineticStress = 0f;
        float kineticCapacity = 0f;
        float kineticBlockStress = 0f;
        boolean isOverstressed = false;
        boolean hasKinetic = false;
        // Defaults describe a non-rotating block and are kept when Create inspection is disabled,
        // finds nothing or throws.
        CreateKineticInspector.RotationDirection kineticDirection =
                CreateKineticInspector.RotationDirection.STATIONARY;

        // Any Throwable from the inspector is swallowed and leaves the defaults in place.
        if (allowKinetic) {
            try {
                var kineticOpt = CreateKineticInspector.inspectKinetic(level, pos, hitFace);
                if (kineticOpt.isPresent()) {
                    var kData = kineticOpt.get();
                    hasKinetic = true;
                    kineticSpeed = kData.speed();
                    kineticStress = kData.stress();
                    kineticCapacity = kData.capacity();
                    kineticBlockStress = kData.blockStress();
                    isOverstressed = kData.isOverstressed();
                    kineticDirection = kData.direction();
                    hasAnyCapability = true;
                }
            } catch (Throwable ignored) {}
        }

        // 5. Mekanism Chemicals Inspector
        boolean hasChemicals = false;
        // The chemical read here uses hitFace, which may be null, and is separate from the
        // per-side loop above.
        String chemicalName = "";
        long chemicalAmount = 0;
        long chemicalCapacity = 0;

        if (allowChemicals) {
            try {
                var chemOpt = MekanismChemicalInspector.inspectChemicals(level, pos, hitFace);
                if (chemOpt.isPresent()) {
                    var chemData = chemOpt.get();
                    hasChemicals = true;
                    chemicalName = chemData.chemicalName();
                    chemicalAmount = chemData.amount();
                    chemicalCapacity = chemData.capacity();
                    hasAnyCapability = true;
                }
            } catch (Throwable ignored) {}
        }

        // Storage known through the capacity reader or the drawer/Sophisticated Storage checks
        boolean isAe2Storage = allowAe2 && isAe2Block;
        // Drawer and Sophisticated Storage blocks count as storage even when none of the earlier
        // sections found a handler.
        boolean hasStorageCapacity = BlockCapacityReader.readCapacity(level, pos, hitFace).hasStorage()
                || CompatRegistry.isDrawerBlock(level, pos)
                || CompatRegistry.isSophisticatedStorageBlock(level, pos);
        // A chemical reading with zero capacity does not on its own keep a block from being marked
        // inert.
        boolean hasChemicalStorage = hasChemicals && chemicalCapacity > 0;

        // If a block has no capability at all (no inventory, no energy, no kinetic, no AE2, no chemicals),
        // mark it inert and return empty data.
        if (!hasAnyCapability && !hasKinetic && !isAe2Storage && !hasStorageCapacity && !hasChemicalStorage) {
            // Everything came up empty, so repeated looks at this block skip straight to empty
            // data for up to five seconds.
            markInert(level, pos, now);
            return TelemetryData.empty();
        }

        // Capabilities found but all capacities are zero and nothing else applies: return empty data.
        if (maxItems == 0L && maxFluid == 0 && maxEnergy == 0 && !hasKinetic && !isAe2Storage && !hasStorageCapacity && !hasChemicalStorage) {
            // Handlers were found but all report zero capacity and no other metric applies, which
            // is treated the same as having nothing.
            markInert(level, pos, now);
            return TelemetryData.empty();
        }

        // Any marker is removed here as well, since the block produced data on this call.
        INERT_BLOCK_CACHE.remove(pos);

        // 6. Record new sample history
        Sample currentSample = new Sample(now, itemSlots, fluidTanks, currentEnergy, currentItems, currentFluid, chemicalAmount, sideMetrics);
        // The first call for a key seeds the history with this sample, and the check below then
        // sees a zero time difference and adds nothing.
        SampleHistory history = CACHE.computeIfAbsent(sampleKey, key -> new SampleHistory(currentSample));

        // Refresh metric cache only if at least 100ms has passed since the last sample.
        if (now - history.lastSample.timestampMs() >= 100L) {
            // Calls less than 100 ms apart reuse the existing sample pair. This keeps the time
            // difference large enough for stable rates, and the reported rates repeat until a new
            // sample is accepted.
            history.addSample(currentSample);
        }

        // 7. Throughput & Net Delta Calculate
        float itemThroughput = 0f;
        // All rates stay zero until the history holds two samples with different timestamps.
        float fluidThroughput = 0f;
        float energyDelta = 0f;
        float[] sideRates = new float[18]; // 6 Items + 6 Fluids + 6 Chemicals

        float itemNetRate = 0f;
        float fluidNetRate = 0f;
        float energyNetRate = 0f;
        float chemicalNetRate = 0f;

        // Every rate below compares lastSample with previousSample, not with the readings of this
        // call, unless this call's sample was just added.
        if (history.previousSample != null) {
            float timeDiffSec = (history.lastSample.timestampMs() - history.previousSample.timestampMs()) / 1000f;
            if (timeDiffSec > 0) {
                // Item Flow & Net
                int[] prevSlots = history.previousSample.itemSlots();
                // Arrays may differ in length when a handler's slot count changes; missing slots
                // count as zero.
                int[] currSlots = history.lastSample.itemSlots();

                long slotDeltaSum = 0;
                int maxLen = Math.max(prevSlots.length, currSlots.length);
                for (int i = 0; i < maxLen; i++) {
                    int p = i < prevSlots.length ? prevSlots[i] : 0;
                    int c = i < currSlots.length ? currSlots[i] : 0;
                    // Each moved item shows up twice, once leaving one slot and once arriving in
                    // another. Slot 0 going 10→4 and slot 1 going 0→6 sum to 12, halved to 6 items
                    // moved.
                    slotDeltaSum += Math.abs(c - p);
                }

                // Over a 0.5 s sample gap, the 6 items above give 12 items per second.
                itemThroughput = (slotDeltaSum / 2.0f) / timeDiffSec;
                // Signed change in the total, unlike the throughput, which also counts movement
                // inside the block. Moving items between slots gives throughput but a net rate of
                // zero.
                itemNetRate = (history.lastSample.totalItems() - history.previousSample.totalItems()) / timeDiffSec;

                if (isTransporter) {
                    float tpRate = transporterOpt.get().throughputRate();
                    if (tpRate > 0.001f) {
                        // The inspector's own rate wins whenever it is higher than the measured
                        // slot movement.
                        itemThroughput = Math.max(itemThroughput, tpRate);
                    }
                }

                // Fluid Flow & Net
                int[] prevTanks = history.previousSample.fluidTanks();
                // Handled exactly like item slots, with absent tanks counting as zero.
                int[] currTanks = history.lastSample.fluidTanks();

                long tankDeltaSum = 0;
                int maxTankLen = Math.max(prevTanks.length, currTanks.length);
                for (int i = 0; i < maxTankLen; i++) {
                    int p = i < prevTanks.length ? prevTanks[i] : 0;
                    int c = i < currTanks.length ? currTanks[i] : 0;
                    tankDeltaSum += Math.abs(c - p);
                }

                // Same halving as for items, since transfers between tanks are counted on both
                // sides.
                fluidThroughput = (tankDeltaSum / 2.0f) / timeDiffSec;
                fluidNetRate = (history.lastSample.totalFluid() - history.previousSample.totalFluid()) / timeDiffSec;

                // Chemical Net Rate
                chemicalNetRate = (history.lastSample.totalChemical() - history.previousSample.totalChemical()) / timeDiffSec;

                // Energy change per tick (20 ticks per second)
                float timeDiffTicks = timeDiffSec * 20f;
                // Divides by ticks, not seconds. A rise of 2000 over 0.5 s is 10 ticks, giving 200
                // per tick.
                energyDelta = (history.lastSample.energyAmount() - history.previousSample.energyAmount()) / timeDiffTicks;
                energyNetRate = energyDelta * 20f; // per second, as the ETA takes it

                // Per-side rates; zeroed when no adjacent target exists on that side
                float[] prevSideMetrics = history.previousSample.sideMetrics();
                // Both arrays always have 18 entries here, because every Sample is built from a
                // fresh float[18].
                float[] currSideMetrics = history.lastSample.sideMetrics();

                if (prevSideMetrics != null && currSideMetrics != null) {
                    for (int i = 0; i < 18; i++) {
                        float p = i < prevSideMetrics.length ? prevSideMetrics[i] : 0f;
                        float c = i < currSideMetrics.length ? currSideMetrics[i] : 0f;
                        // Side rates are absolute, so filling and draining a face both give a
                        // positive rate.
                        float rate = Math.abs(c - p) / timeDiffSec;

                        // Transporter side rates are never checked against adjacent targets, and
                        // neither are rates too small to count.
                        if (rate > 0.001f && !isTransporter) {
                            // Index modulo 6 gives the Direction ordinal within each group of six.
                            Direction side = Direction.values()[i % 6];

                            boolean hasTarget = false;
                            // The range of the index selects the kind of neighbour to look for:
                            // items, fluids or chemicals.
                            if (i < 6) {
                                hasTarget = StorageAccess.hasAdjacentItemTarget(level, pos, side);
                            } else if (i < 12) {
                                hasTarget = StorageAccess.hasAdjacentFluidTarget(level, pos, side);
                            } else {
                                hasTarget = MekanismChemicalInspector.hasAdjacentChemicalTarget(level, pos, side);
                            }

                            if (!hasTarget) {
                                // A face whose contents changed but which has no matching
                                // neighbour gets no rate, so changes caused only by internal work
                                // are not shown as flow through that face.
                                rate = 0f;
                            }
                        }
                        sideRates[i] = rate;
                    }
                }
            }
        }

        // Covers the case where no rate was computed yet, such as the first sample or calls within
        // 100 ms, by using the transporter's reported rate.
        if (isTransporter && itemThroughput <= 0.001f) {
            itemThroughput = transporterOpt.get().throughputRate();
        }

        // Log meter activity history
        boolean hasImmediateActivity = (itemThroughput > 0.001f || fluidThroughput > 0.001f
                || Math.abs(energyDelta) > 0.1f || Math.abs(kineticSpeed) > 0.001f
                || Math.abs(chemicalNetRate) > 0.001f);

        // Small changes below the thresholds do not count as activity.
        if (hasImmediateActivity) {
            history.lastActiveTimeMs = now;
            // Peaks only ever grow while the window stays open, so the latched value is the
            // largest rate seen in the current burst.
            history.lastItemTp = Math.max(history.lastItemTp, itemThroughput);
            history.lastFluidTp = Math.max(history.lastFluidTp, fluidThroughput);
            if (Math.abs(energyDelta) > 0.1f) {
                // Energy is latched as the latest significant value rather than as a peak, which
                // keeps its sign.
                history.lastEnergyDelta = energyDelta;
            }
            // Only positive side rates are merged into the latched per-side peaks.
            for (int i = 0; i < 18; i++) {
                if (sideRates[i] > 0.001f) {
                    history.lastSideRates[i] = Math.max(history.lastSideRates[i], sideRates[i]);
                }
            }
        }

        // Momentum latching: keep the last observed rates for 1.5 seconds after activity
        boolean isActive = (now - history.lastActiveTimeMs < 1500L);
        // Activity at time T keeps rates on show until T plus 1500 ms. A sample at 1000 ms shows
        // latched values until 2500 ms.
        if (isActive) {
            // Only exact zeros are replaced, so a smaller non-zero rate measured now is shown
            // as-is rather than the latched peak.
            if (itemThroughput == 0) itemThroughput = history.lastItemTp;
            if (fluidThroughput == 0) fluidThroughput = history.lastFluidTp;
            if (energyDelta == 0) energyDelta = history.lastEnergyDelta;

            // Side rates are filled in slot by slot from the latched array while the window is
            // open.
            for (int i = 0; i < 18; i++) {
                if (sideRates[i] == 0 && history.lastSideRates[i] > 0) {
                    sideRates[i] = history.lastSideRates[i];
                }
            }
        } else {
            // After the window closes every latched value is cleared, and the current side rates
            // are zeroed too, even ones just measured below the activity thresholds.
            history.lastItemTp = 0;
            history.lastFluidTp = 0;
            history.lastEnergyDelta = 0;
            Arrays.fill(history.lastSideRates, 0f);
            Arrays.fill(sideRates, 0f);
        }

        float chemicalThroughput = 0f;
        // Chemical throughput is the sum of the six chemical side rates, after latching and after
        // the adjacent-target filter.
        for (int i = 12; i < 18; i++) {
            chemicalThroughput += sideRates[i];
        }

        // 8. AE2 network metrics (if allowed)
        boolean hasAe2Network = false;
        // Defaults are reported whenever AE2 is disabled, the inspector finds no network or it
        // throws.
        float aePowerRate = 0f;
        float aePowerDrain = 0f;
        float aeSubnetDrain = 0f;
        int aeSubnetCount = 0;
        double aeStoredPower = 0.0;
        double aeMaxPower = 0.0;
        byte aeStabilityState = 0;
        boolean aeIsCreative = false;
        int aeUsedChannels = 0;
        int aeMaxChannels = 0;

        // Network metrics are read for every block while AE2 is allowed, not only for AE2
        // connection blocks.
        if (allowAe2) {
            try {
                var aeOpt = AE2NetworkInspector.inspectNetwork(level, pos, hitFace);
                if (aeOpt.isPresent()) {
                    var aeData = aeOpt.get();
                    hasAe2Network = true;
                    aePowerRate = aeData.powerRate();
                    aePowerDrain = aeData.powerDrain();
                    aeSubnetDrain = aeData.subnetDrain();
                    aeSubnetCount = aeData.subnetCount();
                    aeStoredPower = aeData.storedPower();
                    aeMaxPower = aeData.maxPower();
                    aeStabilityState = aeData.stabilityState();
                    aeIsCreative = aeData.isCreative();
                    aeUsedChannels = aeData.usedChannels();
                    aeMaxChannels = aeData.maxChannels();
                    hasAnyCapability = true;
                }
            } catch (Throwable ignored) {
            }
        }

        // 9. Build Disable Mask
        short disabledMask = 0;
        // Each disabled category sets one bit: items 0x01, fluids 0x02, energy 0x04, kinetic 0x08,
        // chemicals 0x10, side metrics 0x20, AE2 0x40.
        if (!allowItems) disabledMask |= 0x01;
        if (!allowFluids) disabledMask |= 0x02;
        if (!allowEnergy) disabledMask |= 0x04;
        if (!allowKinetic) disabledMask |= 0x08;
        if (!allowChemicals) disabledMask |= 0x10;
        if (!allowSides) disabledMask |= 0x20;
        if (!allowAe2) disabledMask |= 0x40;

        // 10. Resource Constraints calculation (Bottleneck, Storage derivation)
        // Fluid or chemical storage blocks may also expose item slots. For such blocks the
        // item metrics are suppressed \u2014 UNLESS items are actively moving through the block.
        boolean isFluidStorage = maxFluid > 0 &&
                (CompatRegistry.isFluidTankBlock(level, pos) ||
                 maxFluid >= maxItems);
        // A block counts as a fluid store when a tank-block check matches or its fluid capacity is
        // at least its item capacity. Chemical storage needs chemicals with no fluid or energy
        // capacity at all.
        boolean isChemicalStorage = hasChemicals && chemicalCapacity > 0L && maxFluid == 0 && maxEnergy == 0;

        // Hide item metrics on fluid/chemical storage unless there is item throughput
        boolean suppressItems = (isFluidStorage || isChemicalStorage) && itemThroughput <= 0.001f;

        // maxItems and the slot counts are still reported; only the hasItems flag is cleared when
        // items are suppressed.
        boolean hasItems = maxItems > 0 && !suppressItems;
        boolean hasFluids = maxFluid > 0;
        boolean hasEnergy = maxEnergy > 0;

        // The branches are checked in order and the first match wins: overstress, AE2 brownout,
        // kinetic rotation, recent activity, AE2 stability, empty energy, then fill level.
        TelemetryData.BottleneckState state;
        if (isOverstressed) {
            state = TelemetryData.BottleneckState.OVERLOADED;
        } else if (hasAe2Network && aeStabilityState == (byte) AE2NetworkInspector.AE2StabilityState.BROWNOUT.ordinal()) {
            // A network in brownout is reported as starved before kinetic or activity checks are
            // reached.
            state = TelemetryData.BottleneckState.STARVED;
        } else if (hasKinetic && Math.abs(kineticSpeed) > 0.001f) {
            // A rotating kinetic block takes precedence over storage-based states
            state = TelemetryData.BottleneckState.OPTIMAL;
        } else if (hasKinetic && Math.abs(kineticSpeed) <= 0.001f) {
            // A Create block that is not turning is starved even if its storage is busy.
            state = TelemetryData.BottleneckState.STARVED;
        } else if (isActive) {
            // Recent item/fluid/energy activity -> Optimal
            state = TelemetryData.BottleneckState.OPTIMAL;
        } else if (hasAe2Network) {
            // Networks that are neither stable nor creative fall to IDLE here, not to the energy
            // or fill checks below.
            if (aeStabilityState == (byte) AE2NetworkInspector.AE2StabilityState.STABLE.ordinal() ||
                aeStabilityState == (byte) AE2NetworkInspector.AE2StabilityState.CREATIVE.ordinal()) {
                state = TelemetryData.BottleneckState.OPTIMAL;
            } else {
                state = TelemetryData.BottleneckState.IDLE;
            }
        } else if (hasEnergy && maxEnergy > 0 && currentEnergy == 0) {
            state = TelemetryData.BottleneckState.STARVED;
        } else {
            // Fill ratios are computed even for suppressed items. With 1000 of 1728 items, the
            // ratio is about 0.58, below the 0.9 threshold.
            float itemFillRatio = (maxItems > 0) ? (float) currentItems / maxItems : 0f;
            float fluidFillRatio = (maxFluid > 0) ? (float) currentFluid / maxFluid : 0f;
            // Above 90% of either item or fluid capacity counts as clogged. Fluids at 950 of 1000
            // would give CLOGGED.
            boolean isOutputClogged = (hasItems || hasFluids) && (itemFillRatio > 0.9f || fluidFillRatio > 0.9f);
            if (isOutputClogged) {
                state = TelemetryData.BottleneckState.CLOGGED;
            } else {
                state = TelemetryData.BottleneckState.IDLE;
            }
        }

        // 11. Extract storage values (Current, Max, Net Rate) for Scrolling Labels
        long storageCurrent = 0;
        long storageMax = 0;
        float primaryNetRate = 0f;
        boolean hasStorage = false;
        boolean isInfiniteStorage = false;

        // Precedence 1a: Dedicated drawer adapters (Functional Storage, Storage Drawers)
        if (CompatRegistry.isDrawerBlock(level, pos)) {
            // Drawer data is used only when the adapter reports a non-empty result; otherwise the
            // later precedence steps run.
            try {
                var drawerOpt = DrawerStorageAdapter.inspectDrawer(level, pos, hitFace);
                // Rates for drawer storage use the item net rate from the sampled item handler,
                // not a rate from the adapter.
                if (drawerOpt.isPresent() && !drawerOpt.get().isEmpty()) {
                    var drawer = drawerOpt.get();
                    storageCurrent = drawer.storedItems();
                    storageMax = drawer.maxCapacity();
                    primaryNetRate = itemNetRate;
                    hasStorage = true;
                    if (drawer.isInfinite()) isInfiniteStorage = true;
                }
            } catch (Throwable ignored) {}
        }

        // Precedence 1b: Sophisticated Storage
        if (!hasStorage && CompatRegistry.isSophisticatedStorageBlock(level, pos)) {
            // Consulted only when no drawer data was taken.
            try {
                var ssOpt = SophisticatedStorageAdapter.inspectStorage(level, pos, hitFace);
                if (ssOpt.isPresent() && !ssOpt.get().isEmpty()) {
                    var ss = ssOpt.get();
                    storageCurrent = ss.storedItems();
                    storageMax = ss.maxCapacity();
                    primaryNetRate = itemNetRate;
                    hasStorage = true;
                    if (ss.isInfinite()) isInfiniteStorage = true;
                }
            } catch (Throwable ignored) {}
        }

        // Precedence 2: AE2 Storage Cells & Drives (byte count); overrides the adapters above
        if (allowAe2) {
            // This step does not check hasStorage, so AE2 cell data replaces drawer or
            // Sophisticated Storage figures when both apply.
            try {
                var aeCellOpt = AE2NetworkInspector.inspectCellStorage(level, pos);
                // Figures here are bytes, while the net rate is still the item net rate.
                if (aeCellOpt.isPresent() && aeCellOpt.get().isCellStorage()) {
                    var aeCell = aeCellOpt.get();
                    storageCurrent = aeCell.usedBytes();
                    storageMax = aeCell.totalBytes();
                    primaryNetRate = itemNetRate;
                    hasStorage = true;
                    if (aeCell.isInfinite()) isInfiniteStorage = true;
                }
            } catch (Throwable ignored) {}
        }

        // Precedence 3: Chemical storage
        if (!hasStorage && isChemicalStorage) {
            // Chemical storage applies only when no adapter or AE2 cell supplied figures.
            storageCurrent = chemicalAmount;
            storageMax = chemicalCapacity;
            primaryNetRate = chemicalNetRate;
            hasStorage = true;

            // Creative tank check (half of Long.MAX_VALUE or more)
            if (chemicalCapacity >= Long.MAX_VALUE / 2) {
                // A capacity at or above half of Long.MAX_VALUE is taken to mean creative,
                // unlimited storage.
                isInfiniteStorage = true;
            }
        }

        // Precedence 4: Fluid storage
        if (!hasStorage && isFluidStorage && maxFluid > 0) {
            // Fluid figures are used only when isFluidStorage already required maxFluid to be
            // positive and nothing earlier applied.
            storageCurrent = currentFluid;
            storageMax = maxFluid;
            primaryNetRate = fluidNetRate;
            hasStorage = true;

            if (maxFluid >= Long.MAX_VALUE / 2) {
                isInfiniteStorage = true;
            }
        }

        // Precedence 5: BlockCapacityReader fallback
        if (!hasStorage) {
            // Read again rather than reusing the earlier call's result. Its type chooses which net
            // rate goes with the figures, and item storage on a transporter reports no net rate.
            BlockCapacityReader.StorageCapacity cap = BlockCapacityReader.readCapacity(level, pos, hitFace);
            if (cap.hasStorage()) {
                storageCurrent = cap.current();
                storageMax = cap.max();
                hasStorage = true;
                if (cap.isInfinite()) isInfiniteStorage = true;
                // Any type other than FLUID or ENERGY uses the item net rate.
                primaryNetRate = switch (cap.type()) {
                    case FLUID -> fluidNetRate;
                    case ENERGY -> energyNetRate;
                    default -> isTransporter ? 0f : itemNetRate;
                };
            }
        }

        // Final Infinite Flag checks
        boolean isInfinite = isInfiniteStorage
                || storageMax >= Long.MAX_VALUE / 2
                || (hasAe2Network && aeIsCreative);

        // Falling by more than 0.001 per second counts as draining. A fluid net rate of -250 per
        // second sets this flag.
        boolean isDraining = primaryNetRate < -0.001f;

        // Pack logistics flags: 1 = has storage, 2 = infinite, 4 = draining
        byte logisticsFlags = 0;
        // Bit 1 means storage figures are present, 2 means infinite, 4 means draining. A draining
        // finite store gives the value 5.
        if (hasStorage)  logisticsFlags |= 1;
        if (isInfinite)  logisticsFlags |= 2;
        if (isDraining)  logisticsFlags |= 4;

        // Directional diagnostic
        var targetedDiag = hitFace != null
                ? DirectionalCapabilityScanner.scan(level, pos, hitFace, be,
                        sideRates[hitFace.ordinal()],
                        sideRates[6 + hitFace.ordinal()],
                        sideRates[12 + hitFace.ordinal()],
                        currentItems, maxItems, currentFluid, maxFluid, currentEnergy, maxEnergy)
                : DirectionalCapabilityScanner.TargetedResult.NONE;

        // The face-specific rates passed here are the latched, filtered side rates, so the
        // diagnostic reflects the momentum window too. Without a hit face no scan is made and NONE
        // is used.
        return new TelemetryData(
                itemThroughput, hasItems,
                fluidThroughput, hasFluids, fluidName, currentFluid, maxFluid,
                energyDelta, hasEnergy,
                chemicalThroughput, hasChemicals, chemicalName, chemicalAmount, chemicalCapacity,
                kineticSpeed, kineticStress, kineticCapacity, kineticBlockStress, hasKinetic, kineticDirection,
                state, allSlotCounts, allTankAmounts, sideRates, disabledMask,
                hasAe2Network, aePowerRate, aePowerDrain, aeSubnetDrain, aeSubnetCount,
                aeStoredPower, aeMaxPower, aeStabilityState, aeIsCreative, aeUsedChannels, aeMaxChannels,
                storageCurrent, storageMax, primaryNetRate, logisticsFlags,
                targetedDiag.face(), targetedDiag.io(), targetedDiag.state(), targetedDiag.throughput()
        );
    }

    /**
     * Safe resolver for item storage: hit face first, then unsided, then every side.
     */
    private static ItemStorage resolveItemHandler(Level level, BlockPos pos, Direction hitFace) {
        // Faces come first because sided handlers can differ from the unsided one. A handler with
        // zero slots is treated as absent at every step.
        if (hitFace != null) {
            ItemStorage h = StorageAccess.item(level, pos, hitFace);
            if (h != null && h.getSlots() > 0) return h;
        }
        ItemStorage h = StorageAccess.item(level, pos, null);
        if (h != null && h.getSlots() > 0) return h;
        for (Direction side : Direction.values()) {
            h = StorageAccess.item(level, pos, side);
            if (h != null && h.getSlots() > 0) return h;
        }
        return null;
    }

    /**
     * Safe resolver for fluid storage: hit face first, then unsided, then every side.
     */
    private static FluidStorage resolveFluidHandler(Level level, BlockPos pos, Direction hitFace) {
        // Same order as the item resolver; a handler with zero tanks is skipped.
        if (hitFace != null) {
            FluidStorage h = StorageAccess.fluid(level, pos, hitFace);
            if (h != null && h.getTanks() > 0) return h;
        }
        FluidStorage h = StorageAccess.fluid(level, pos, null);
        if (h != null && h.getTanks() > 0) return h;
        for (Direction side : Direction.values()) {
            h = StorageAccess.fluid(level, pos, side);
            if (h != null && h.getTanks() > 0) return h;
        }
        return null;
    }

    /**
     * Safe resolver for energy storage: hit face first, then unsided, then every side.
     */
    private static EnergyStorage resolveEnergyStorage(Level level, BlockPos pos, Direction hitFace) {
        // Same order again; a storage with zero capacity is skipped.
        if (hitFace != null) {
            EnergyStorage s = StorageAccess.energy(level, pos, hitFace);
            if (s != null && s.getMaxEnergyStored() > 0) return s;
        }
        EnergyStorage s = StorageAccess.energy(level, pos, null);
        if (s != null && s.getMaxEnergyStored() > 0) return s;
        for (Direction side : Direction.values()) {
            s = StorageAccess.energy(level, pos, side);
            if (s != null && s.getMaxEnergyStored() > 0) return s;
        }
        return null;
    }

    /**
     * Periodically prune stale history entries and expired inert markers.
     */
    private static void cleanupStaleEntries(long now) {
        // Throttles pruning to one pass per CLEANUP_INTERVAL_MS. The time is written before the
        // scans so that calls arriving meanwhile skip them.
        if (now - lastCleanupMs < CLEANUP_INTERVAL_MS) return;
        lastCleanupMs = now;

        // Histories expire by last accepted sample. A key queried only within 100 ms of its last
        // sample keeps its old access time.
        CACHE.entrySet().removeIf(entry -> now - entry.getValue().lastAccessMs > CLEANUP_EXPIRE_MS);
        // Removes markers past the inert window so the inert map does not keep growing with
        // positions that are never looked at again.
        INERT_BLOCK_CACHE.entrySet().removeIf(entry -> now - entry.getValue() > INERT_EXPIRE_MS);
    }
}
