/*
 * Samples the block the client is looking at, reading item, fluid, energy, chemical, kinetic and
 * AE2 network data through StorageAccess and the compat inspectors, and packs it into one
 * TelemetryData. Each call builds a Sample of slot counts, tank amounts, energy and per-face
 * totals, keeps it in a static cache keyed by position and hit face, and derives rates from the
 * last two samples taken at least 100 ms apart. Recent activity is held for 1.5 s so rates do not
 * drop to zero between changes, and then a bottleneck state and a primary storage figure are
 * chosen. Cache entries with no accepted sample for over 10 s are purged, at most once per second,
 * at the start of each sample call.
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
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side telemetry sampler for Forge.
 * <p>
 * Holds the sampling history, throughput calculation, state machine
 * determination, and AE2/Kinetic inspection for the targeted block.
 */
public class ForgeClientTelemetrySampler {

    /**
     * Written to only by the debug line near the end of sampleTargetBlock, and only when the
     * DEBUG_LOGGING config is on.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeClientTelemetrySampler.class);

    /**
     * Shared by every sample call. A history entry is only created after a block passes both
     * capability checks, so blocks that return empty never take a slot here.
     */
    private static final Map<SampleKey, SampleHistory> CACHE = new ConcurrentHashMap<>();

    /**
     * An entry whose lastAccessMs is more than this far behind the current time is removed by
     * cleanupStaleEntries.
     */
    private static final long CLEANUP_EXPIRE_MS = 10000;
    /**
     * Sets how often a purge may run. Calls that arrive sooner than this after the previous purge
     * skip it.
     */
    private static final long CLEANUP_INTERVAL_MS = 1000;

    /**
     * Holds the time of the last purge. It starts at zero, so the first sample call always purges.
     */
    private static volatile long lastCleanupMs = 0;

    private static final String WAYSTONE_NAMESPACE = "waystones";

    /**
     * Record equality covers both fields, so the same block seen from two faces, or with a null
     * face, keeps separate histories.
     */
    private record SampleKey(BlockPos pos, Direction face) {}

    /**
     * Snapshot of one sample. itemSlots and fluidTanks follow the resolved handler's slot or tank
     * order, and sideMetrics uses the 18-entry layout built in sampleTargetBlock.
     */
    private record Sample(
            long timestampMs,
            int[] itemSlots,
            int[] fluidTanks,
            int energyAmount,
            long totalItems,
            long totalFluid,
            float[] sideMetrics
    ) {}

    /** Internal history tracker for a block position's operational state. */
    private static class SampleHistory {
        /**
         * Stays null until a second sample is accepted. Rates are only computed while it is set,
         * so the first sample of a key always reports zero rates.
         */
        private Sample previousSample;
        private Sample lastSample;
        /**
         * Updated only in the constructor and in addSample, which are the points where a sample is
         * accepted. cleanupStaleEntries compares against this value.
         */
        private long lastAccessMs;

        // Active animation / tp holding fields
        private long lastActiveTimeMs;
        /**
         * Peak item throughput since the last inactive period. The hysteresis step uses it to fill
         * a rate that has dropped to zero.
         */
        private float lastItemTp;
        private float lastFluidTp;
        private float lastEnergyDelta;
        /**
         * Peak per-side rates, using the same 0-5 item, 6-11 fluid, 12-17 chemical layout as
         * sideMetrics.
         */
        private float[] lastSideRates = new float[18];

        // Capacity caches
        private int cachedItemSlotCount = -1;
        /**
         * Sum of getSlotLimit over all slots. It is reused while the slot count stays equal to
         * cachedItemSlotCount, and -1 in that field means nothing has been cached yet.
         */
        private long cachedMaxItemCapacity = 0;

        /**
         * lastActiveTimeMs starts at 0, so the hysteresis check (now minus 0 is at least 1500)
         * treats a new history as inactive until real activity is seen.
         */
        public SampleHistory(Sample initialSample) {
            this.lastSample = initialSample;
            this.lastAccessMs = System.currentTimeMillis();
            this.lastActiveTimeMs = 0;
        }

        /**
         * Only two samples are ever kept. Each accepted sample pushes the older one out, and rates
         * are always computed from exactly this pair.
         */
        public void addSample(Sample sample) {
            this.previousSample = lastSample;
            this.lastSample = sample;
            this.lastAccessMs = System.currentTimeMillis();
        }
    }

    /**
     * Samples a target block entity directly from the Minecraft client level,
     * without a hit face.
     */
    public static TelemetryData sampleTargetBlock(BlockPos pos) {
        // Passes a null face, so the history is kept under a separate key from any face-specific
        // sampling of the same block.
        return sampleTargetBlock(pos, null);
    }

    /**
     * Returns TelemetryData.empty() when there is no level, no block entity, an excluded block, or
     * no usable capability. Otherwise it updates the cached history and computes rates from it.
     */
    public static TelemetryData sampleTargetBlock(BlockPos pos, Direction hitFace) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || pos == null) {
            return TelemetryData.empty();
        }

        long now = System.currentTimeMillis();
        // Runs before the cache lookup, so an entry that has expired is dropped and then rebuilt
        // from this sample rather than reused.
        cleanupStaleEntries(now);

        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return TelemetryData.empty();
        }

        // Cable, multipart and bus blocks are found by substring matching on the block path. When
        // AE2NetworkInspector reports AE2 as not loaded, these are skipped, and blocks in the
        // waystones namespace are always skipped.
        boolean isAe2Block = CompatRegistry.isAe2Block(level, pos);
        boolean isAe2ConnectionBlock = isAe2Block && (
                CompatRegistry.blockPathContains(level, pos, "cable") ||
                CompatRegistry.blockPathContains(level, pos, "multipart") ||
                CompatRegistry.blockPathContains(level, pos, "bus")
        );
        if ((isAe2ConnectionBlock && !AE2NetworkInspector.isAE2Loaded()) ||
            CompatRegistry.blockIsInNamespace(level, pos, WAYSTONE_NAMESPACE)) {
            return TelemetryData.empty();
        }

        SampleKey sampleKey = new SampleKey(pos, hitFace);
        // Read here only so the item capacity cache can be used. It is null on the first sample of
        // a key, so the cache is first filled on the second accepted call.
        SampleHistory existingHistory = CACHE.get(sampleKey);

        // Container state scanning
        long currentItems = 0;
        long maxItems = 0;
        long currentFluid = 0;
        long maxFluid = 0;
        int currentEnergy = 0;
        int maxEnergy = 0;
        boolean hasAnyCapability = false;

        // Per-face index is Direction.ordinal(). With DOWN, UP, NORTH, SOUTH, WEST, EAST order,
        // the north face's fluid total lands at index 6 + 2 = 8.
        float[] sideMetrics = new float[18]; // 0-5: items, 6-11: fluids, 12-17: chemicals
        IntArrayList allSlotCounts = new IntArrayList();

        // --- Items ---
        Optional<MekanismTransporterInspector.TransporterMetricData> transporterOpt = MekanismTransporterInspector.inspect(be);
        // A transporter takes its totals, slot counts and side counts from the inspector, and the
        // normal handler scan below is skipped for it.
        boolean isTransporter = transporterOpt.isPresent() && transporterOpt.get().isTransporter();

        if (isTransporter) {
            MekanismTransporterInspector.TransporterMetricData tData = transporterOpt.get();
            hasAnyCapability = true;
            currentItems = tData.currentItems();
            maxItems = tData.maxCapacity();

            for (int count : tData.slotCounts()) {
                allSlotCounts.add(count);
            }

            float[] sideCounts = tData.sideItemCounts();
            // Only the first six side counts are copied, filling the item block of sideMetrics.
            for (int i = 0; i < 6; i++) {
                sideMetrics[i] = sideCounts[i];
            }
        } else {
            // Per-face item counts
            for (Direction side : Direction.values()) {
                try {
                    ItemStorage itemHandler = StorageAccess.item(level, pos, side);
                    if (itemHandler != null && itemHandler.getSlots() > 0) {
                        int sideCount = 0;
                        for (int i = 0; i < itemHandler.getSlots(); i++) {
                            ItemStack stack = itemHandler.getStackInSlot(i);
                            if (!stack.isEmpty()) {
                                sideCount += stack.getCount();
                            }
                        }
                        sideMetrics[side.ordinal()] = sideCount;
                    }
                } catch (Throwable ignored) {}
            }

            // Resolve hit face or primary for items
            ItemStorage itemHandler = resolveItemHandler(level, pos, hitFace);
            if (itemHandler != null && itemHandler.getSlots() > 0) {
                hasAnyCapability = true;
                int slotCount = itemHandler.getSlots();
                // Summing getSlotLimit is skipped when the slot count matches the cached one and
                // the cached cap is positive. For example, 27 slots at 64 each caches 1728, and
                // later 27-slot reads reuse that value.
                boolean useCachedLimit = existingHistory != null && existingHistory.cachedItemSlotCount == slotCount && existingHistory.cachedMaxItemCapacity > 0;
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
                    // Nothing is stored on the very first sample, because the history is only
                    // created further down.
                    if (existingHistory != null) {
                        existingHistory.cachedItemSlotCount = slotCount;
                        existingHistory.cachedMaxItemCapacity = handlerMaxCap;
                    }
                }
                maxItems += handlerMaxCap;
            }
        }

        int[] itemSlots = allSlotCounts.toIntArray();

        // --- Fluids ---
        IntArrayList allTankAmounts = new IntArrayList();
        String fluidName = "";

        // Per-face fluid amounts
        for (Direction side : Direction.values()) {
            try {
                FluidStorage fluidHandler = StorageAccess.fluid(level, pos, side);
                if (fluidHandler != null && fluidHandler.getTanks() > 0) {
                    float sideAmount = 0;
                    for (int i = 0; i < fluidHandler.getTanks(); i++) {
                        sideAmount += fluidHandler.getTankAmount(i);
                    }
                    sideMetrics[6 + side.ordinal()] = sideAmount;
                }
            } catch (Throwable ignored) {}
        }

        // Resolve hit face or primary for fluids
        FluidStorage fluidHandler = resolveFluidHandler(level, pos, hitFace);
        if (fluidHandler != null && fluidHandler.getTanks() > 0) {
            hasAnyCapability = true;
            for (int i = 0; i < fluidHandler.getTanks(); i++) {
                long tankCap = fluidHandler.getTankCapacity(i);
                if (!fluidHandler.isTankEmpty(i)) {
                    long amount = fluidHandler.getTankAmount(i);
                    currentFluid += amount;
                    allTankAmounts.add((int) amount);
                } else {
                    allTankAmounts.add(0);
                }
                maxFluid += tankCap;
            }
        }

        int[] fluidTanks = allTankAmounts.toIntArray();

        // --- Energy ---
        EnergyStorage energyStorage = resolveEnergyStorage(level, pos, hitFace);
        if (energyStorage != null) {
            int maxCap = energyStorage.getMaxEnergyStored();
            if (maxCap > 0) {
                hasAnyCapability = true;
                currentEnergy += energyStorage.getEnergyStored();
                maxEnergy += maxCap;
            }
        }

        // --- Chemicals ---
        boolean hasChemicals = false;
        String chemicalName = "";
        long chemicalAmount = 0;
        long chemicalCapacity = 0;

        // Chemicals are read only when Mekanism is loaded and the config value exists and is
        // enabled. The null check covers the case where ServerConfig has not been set up.
        if (MekanismChemicalInspector.isMekanismLoaded() && ServerConfig.ALLOW_CHEMICALS != null && ServerConfig.ALLOW_CHEMICALS.get()) {
            try {
                Optional<MekanismChemicalInspector.ChemicalMetricData> chemOpt = MekanismChemicalInspector.inspectChemicals(level, pos, hitFace);
                if (chemOpt.isPresent()) {
                    MekanismChemicalInspector.ChemicalMetricData chemData = chemOpt.get();
                    hasChemicals = true;
                    chemicalName = chemData.chemicalName();
                    chemicalAmount = chemData.amount();
                    chemicalCapacity = chemData.capacity();
                    hasAnyCapability = true;
                }
            } catch (Throwable ignored) {}
        }

        // --- Kinetic ---
        float kineticSpeed = 0;
        float kineticStress = 0;
        float kineticCapacity = 0;
        float kineticBlockStress = 0;
        boolean isOverstressed = false;
        boolean hasKinetic = false;
        CreateKineticInspector.RotationDirection kineticDirection = CreateKineticInspector.RotationDirection.STATIONARY;

        // Any failure inside the inspector leaves the kinetic defaults in place: zero values, not
        // overstressed, and STATIONARY.
        try {
            Optional<CreateKineticInspector.KineticData> kineticOpt = CreateKineticInspector.inspectKinetic(level, pos, hitFace);
            if (kineticOpt.isPresent()) {
                CreateKineticInspector.KineticData kData = kineticOpt.get();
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

        // --- AE2 Network ---
        boolean hasAe2Network = false;
        float aePowerRate = 0;
        float aePowerDrain = 0;
        float aeSubnetDrain = 0;
        int aeSubnetCount = 0;
        double aeStoredPower = 0;
        double aeMaxPower = 0;
        byte aeStabilityState = 0;
        boolean aeIsCreative = false;
        int aeUsedChannels = 0;
        int aeMaxChannels = 0;

        // Any failure here leaves hasAe2Network false and all AE2 figures at zero.
        try {
            Optional<AE2NetworkInspector.AE2MetricData> aeOpt = AE2NetworkInspector.inspectNetwork(level, pos, hitFace);
            if (aeOpt.isPresent()) {
                AE2NetworkInspector.AE2MetricData aeData = aeOpt.get();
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
        } catch (Throwable ignored) {}

        // --- Storage / Logistics Discovery ---
        boolean isAe2Storage = AE2NetworkInspector.isAE2Loaded() && isAe2Block;
        boolean hasStorageCapacity = BlockCapacityReader.readCapacity(level, pos, hitFace).hasStorage() ||
                                     CompatRegistry.isDrawerBlock(level, pos) ||
                                     CompatRegistry.isSophisticatedStorageBlock(level, pos);
        boolean hasChemicalStorage = hasChemicals && chemicalCapacity > 0;

        // Returns before any history is created, so a block with nothing to report never enters
        // CACHE.
        if (!hasAnyCapability && !hasKinetic && !hasAe2Network && !isAe2Storage && !hasStorageCapacity && !hasChemicalStorage) {
            return TelemetryData.empty();
        }

        // This catches blocks whose capabilities were found but all have zero capacity and no
        // kinetic, AE2, storage or chemical data.
        if (maxItems == 0 && maxFluid == 0 && maxEnergy == 0 && !hasKinetic && !hasAe2Network && !isAe2Storage && !hasStorageCapacity && !hasChemicalStorage) {
            return TelemetryData.empty();
        }

        Sample currentSample = new Sample(now, itemSlots, fluidTanks, currentEnergy, currentItems, currentFluid, sideMetrics);
        // On the first call the new history takes currentSample as lastSample, so previousSample
        // is still null and the rates below stay zero.
        SampleHistory history = CACHE.computeIfAbsent(sampleKey, key -> new SampleHistory(currentSample));

        boolean addedNewSample = false;
        // Samples closer than 100 ms to the last accepted one are dropped, but rates are still
        // recomputed from the stored pair. With calls at 0, 50 and 120 ms, the 50 ms call is
        // ignored and the rate spans 120 ms.
        if (now - history.lastSample.timestampMs() >= 100) {
            history.addSample(currentSample);
            addedNewSample = true;
        }

        float itemThroughput = 0;
        float fluidThroughput = 0;
        float energyDelta = 0;
        float[] sideRates = new float[18];

        float itemNetRate = 0;
        float fluidNetRate = 0;
        float energyNetRate = 0;
        float chemicalThroughput = 0; // Always zero here

        if (history.previousSample != null) {
            float timeDiffSec = (history.lastSample.timestampMs() - history.previousSample.timestampMs()) / 1000f;
            if (timeDiffSec > 0) {
                // Items Throughput (gross slots diff / 2)
                int[] prevSlots = history.previousSample.itemSlots();
                int[] currSlots = history.lastSample.itemSlots();
                long slotDeltaSum = 0;
                int maxLen = Math.max(prevSlots.length, currSlots.length);
                for (int i = 0; i < maxLen; i++) {
                    int p = i < prevSlots.length ? prevSlots[i] : 0;
                    int c = i < currSlots.length ? currSlots[i] : 0;
                    slotDeltaSum += Math.abs(c - p);
                }
                itemThroughput = slotDeltaSum / 2.0f / timeDiffSec;

                // Items Net rate
                itemNetRate = (history.lastSample.totalItems() - history.previousSample.totalItems()) / timeDiffSec;

                // The inspector's own rate wins when it is higher than the rate measured from slot
                // changes.
                if (isTransporter) {
                    float transporterRate = transporterOpt.get().throughputRate();
                    if (transporterRate > 0.001f) {
                        itemThroughput = Math.max(itemThroughput, transporterRate);
                    }
                }

                // Fluids Throughput (gross tank diff / 2)
                int[] prevTanks = history.previousSample.fluidTanks();
                int[] currTanks = history.lastSample.fluidTanks();
                long tankDeltaSum = 0;
                int maxTankLen = Math.max(prevTanks.length, currTanks.length);
                for (int i = 0; i < maxTankLen; i++) {
                    int p = i < prevTanks.length ? prevTanks[i] : 0;
                    int c = i < currTanks.length ? currTanks[i] : 0;
                    tankDeltaSum += Math.abs(c - p);
                }
                fluidThroughput = tankDeltaSum / 2.0f / timeDiffSec;

                // Fluids Net rate
                fluidNetRate = (history.lastSample.totalFluid() - history.previousSample.totalFluid()) / timeDiffSec;

                // Energy Delta (Ticks = seconds * 20, so diff / ticks gives diff per tick)
                float timeDiffTicks = timeDiffSec * 20.0f;
                energyDelta = (history.lastSample.energyAmount() - history.previousSample.energyAmount()) / timeDiffTicks;
                energyNetRate = energyDelta * 20.0f; // Per second, as the ETA takes it

                // Sided Rates (absolute diff / sec)
                float[] prevSideMetrics = history.previousSample.sideMetrics();
                float[] currSideMetrics = history.lastSample.sideMetrics();
                if (prevSideMetrics != null && currSideMetrics != null) {
                    for (int i = 0; i < 18; i++) {
                        float p = i < prevSideMetrics.length ? prevSideMetrics[i] : 0;
                        float c = i < currSideMetrics.length ? currSideMetrics[i] : 0;
                        float rate = Math.abs(c - p) / timeDiffSec;

                        // A nonzero rate is kept only if a matching neighbour exists on that side.
                        // i % 6 maps each block back to its Direction, so index 14 checks the
                        // chemical target to the north. Transporters skip this check.
                        if (rate > 0.001f && !isTransporter) {
                            Direction side = Direction.values()[i % 6];
                            boolean hasTarget;
                            if (i < 6) {
                                hasTarget = StorageAccess.hasAdjacentItemTarget(level, pos, side);
                            } else if (i < 12) {
                                hasTarget = StorageAccess.hasAdjacentFluidTarget(level, pos, side);
                            } else {
                                hasTarget = MekanismChemicalInspector.hasAdjacentChemicalTarget(level, pos, side);
                            }
                            if (!hasTarget) {
                                rate = 0;
                            }
                        }
                        sideRates[i] = rate;
                    }
                }
            }
        }

        // --- Transporter throughput fallback ---
        if (isTransporter && itemThroughput <= 0.001f) {
            itemThroughput = transporterOpt.get().throughputRate();
        }

        // --- Activity tracking ---
        boolean hasImmediateActivity = itemThroughput > 0.001f || fluidThroughput > 0.001f || Math.abs(energyDelta) > 0.1f;
        if (hasImmediateActivity) {
            history.lastActiveTimeMs = now;
            // Peaks only grow while activity continues. They are cleared only once the block has
            // been inactive for the full hold time.
            history.lastItemTp = Math.max(history.lastItemTp, itemThroughput);
            history.lastFluidTp = Math.max(history.lastFluidTp, fluidThroughput);
            if (Math.abs(energyDelta) > 0.1f) {
                history.lastEnergyDelta = energyDelta;
            }
            for (int i = 0; i < 18; i++) {
                if (sideRates[i] > 0.001f) {
                    history.lastSideRates[i] = Math.max(history.lastSideRates[i], sideRates[i]);
                }
            }
        }

        // --- Active hysteresis ---
        boolean isActive = (now - history.lastActiveTimeMs) < 1500;

        if (isActive) {
            if (itemThroughput == 0.0f) itemThroughput = history.lastItemTp;
            if (fluidThroughput == 0.0f) fluidThroughput = history.lastFluidTp;
            // A held value replaces only an exact zero, so any small measured rate is shown as it
            // is.
            if (energyDelta == 0.0f) energyDelta = history.lastEnergyDelta;

            for (int i = 0; i < 18; i++) {
                if (sideRates[i] == 0.0f && history.lastSideRates[i] > 0) {
                    sideRates[i] = history.lastSideRates[i];
                }
            }
        } else {
            // Being inactive clears both the held peaks and this call's side rates, so any side
            // rates that were below the activity threshold are hidden too.
            history.lastItemTp = 0;
            history.lastFluidTp = 0;
            history.lastEnergyDelta = 0;
            Arrays.fill(history.lastSideRates, 0f);
            Arrays.fill(sideRates, 0f);
        }

        // Suppress item metrics on pure storage containers
        boolean isFluidStorage = maxFluid > 0 && (CompatRegistry.isFluidTankBlock(level, pos) || maxFluid >= maxItems);
        boolean isChemicalStorage = hasChemicals && chemicalCapacity > 0 && maxFluid == 0 && maxEnergy == 0;

        // Items stay visible on fluid or chemical storage only while items are actually moving.
        boolean suppressItems = (isFluidStorage || isChemicalStorage) && itemThroughput <= 0.001f;

        boolean hasItems = maxItems > 0 && !suppressItems;
        boolean hasFluids = maxFluid > 0;
        boolean hasEnergy = maxEnergy > 0;

        // --- State Machine Status calculation ---
        TelemetryData.BottleneckState state;
        if (isOverstressed) {
            state = TelemetryData.BottleneckState.OVERLOADED;
        } else if (hasAe2Network && aeStabilityState == (byte) AE2NetworkInspector.AE2StabilityState.BROWNOUT.ordinal()) {
            state = TelemetryData.BottleneckState.STARVED;
        } else if (hasKinetic && Math.abs(kineticSpeed) > 0.001f) {
            state = TelemetryData.BottleneckState.OPTIMAL;
        } else if (hasKinetic && Math.abs(kineticSpeed) <= 0.001f) {
            state = TelemetryData.BottleneckState.STARVED;
        } else if (isActive) {
            state = TelemetryData.BottleneckState.OPTIMAL;
        } else if (hasAe2Network) {
            if (aeStabilityState == (byte) AE2NetworkInspector.AE2StabilityState.STABLE.ordinal() ||
                aeStabilityState == (byte) AE2NetworkInspector.AE2StabilityState.CREATIVE.ordinal()) {
                state = TelemetryData.BottleneckState.OPTIMAL;
            } else {
                state = TelemetryData.BottleneckState.IDLE;
            }
        } else if (hasEnergy && maxEnergy > 0 && currentEnergy == 0) {
            state = TelemetryData.BottleneckState.STARVED;
        } else {
            // Either fill level above 90% marks the block clogged. For example, 1600 of 1728 items
            // is about 0.93, which gives CLOGGED.
            float itemFillRatio = maxItems > 0 ? (float) currentItems / maxItems : 0;
            float fluidFillRatio = maxFluid > 0 ? (float) currentFluid / maxFluid : 0;
            boolean isOutputClogged = (hasItems || hasFluids) && (itemFillRatio > 0.9f || fluidFillRatio > 0.9f);
            if (isOutputClogged) {
                state = TelemetryData.BottleneckState.CLOGGED;
            } else {
                state = TelemetryData.BottleneckState.IDLE;
            }
        }

        // Debug logging
        if (addedNewSample && ServerConfig.DEBUG_LOGGING != null && ServerConfig.DEBUG_LOGGING.get()) {
            LOGGER.info("[TelemetryDebug] Block: {} | Slots: {} | Tanks: {} | itemTp: {}/s | fluidTp: {} mB/s | energyDelta: {} FE/t | state: {}",
                    CompatRegistry.friendlyNameOf(level, pos), itemSlots.length, Arrays.toString(fluidTanks),
                    itemThroughput, fluidThroughput, energyDelta, state);
        }

        // --- Primary Logistics Resolution ---
        long storageCurrent = 0;
        long storageMax = 0;
        float primaryNetRate = 0;
        boolean hasStorage = false;
        boolean isInfiniteStorage = false;

        // Drawer storage
        if (CompatRegistry.isDrawerBlock(level, pos)) {
            try {
                Optional<DrawerStorageAdapter.DrawerMetricData> drawerOpt = DrawerStorageAdapter.inspectDrawer(level, pos, hitFace);
                if (drawerOpt.isPresent() && !drawerOpt.get().isEmpty()) {
                    DrawerStorageAdapter.DrawerMetricData drawer = drawerOpt.get();
                    storageCurrent = drawer.storedItems();
                    storageMax = drawer.maxCapacity();
                    primaryNetRate = itemNetRate;
                    hasStorage = true;
                    if (drawer.isInfinite()) isInfiniteStorage = true;
                }
            } catch (Throwable ignored) {}
        }

        // Sophisticated Storage
        if (!hasStorage && CompatRegistry.isSophisticatedStorageBlock(level, pos)) {
            try {
                Optional<SophisticatedStorageAdapter.StorageMetricData> ssOpt = SophisticatedStorageAdapter.inspectStorage(level, pos, hitFace);
                if (ssOpt.isPresent() && !ssOpt.get().isEmpty()) {
                    SophisticatedStorageAdapter.StorageMetricData ss = ssOpt.get();
                    storageCurrent = ss.storedItems();
                    storageMax = ss.maxCapacity();
                    primaryNetRate = itemNetRate;
                    hasStorage = true;
                    if (ss.isInfinite()) isInfiniteStorage = true;
                }
            } catch (Throwable ignored) {}
        }

        // AE2 Cell Storage
        try {
            Optional<AE2NetworkInspector.AE2CellStorageData> aeCellOpt = AE2NetworkInspector.inspectCellStorage(level, pos);
            if (aeCellOpt.isPresent() && aeCellOpt.get().isCellStorage()) {
                AE2NetworkInspector.AE2CellStorageData aeCell = aeCellOpt.get();
                storageCurrent = aeCell.usedBytes();
                storageMax = aeCell.totalBytes();
                primaryNetRate = itemNetRate;
                hasStorage = true;
                if (aeCell.isInfinite()) isInfiniteStorage = true;
            }
        } catch (Throwable ignored) {}

        // Mekanism Chemical Logistics Buffers
        if (!hasStorage && isChemicalStorage) {
            storageCurrent = chemicalAmount;
            storageMax = chemicalCapacity;
            primaryNetRate = chemicalThroughput;
            hasStorage = true;
            // A capacity of at least half of Long.MAX_VALUE is treated as unlimited.
            if (chemicalCapacity >= Long.MAX_VALUE / 2) {
                isInfiniteStorage = true;
            }
        }

        // Cisterns / Fluid Storages
        if (!hasStorage && isFluidStorage && maxFluid > 0) {
            storageCurrent = currentFluid;
            storageMax = maxFluid;
            primaryNetRate = fluidNetRate;
            hasStorage = true;
            if (maxFluid >= Long.MAX_VALUE / 2) {
                isInfiniteStorage = true;
            }
        }

        // Fallback strategy (BlockCapacityReader)
        if (!hasStorage) {
            BlockCapacityReader.StorageCapacity cap = BlockCapacityReader.readCapacity(level, pos, hitFace);
            if (cap.hasStorage()) {
                storageCurrent = cap.current();
                storageMax = cap.max();
                hasStorage = true;
                if (cap.isInfinite()) isInfiniteStorage = true;
                primaryNetRate = switch(cap.type()) {
                    case FLUID -> fluidNetRate;
                    case ENERGY -> energyNetRate;
                    default -> isTransporter ? 0.0f : itemNetRate;
                };
            }
        }

        // Final check for infinite capacity limits or creative nodes
        boolean isInfinite = isInfiniteStorage || storageMax >= Long.MAX_VALUE / 2 || (hasAe2Network && aeIsCreative);

        // Compute logistics flags (1: has storage, 2: infinite capacity, 4: draining)
        boolean isDraining = primaryNetRate < -0.001f;
        byte logisticsFlags = 0;
        if (hasStorage) logisticsFlags |= 1;
        if (isInfinite) logisticsFlags |= 2;
        if (isDraining) logisticsFlags |= 4;

        // Compute individual side state breakdown via the centralized DirectionalCapabilityScanner
        DirectionalCapabilityScanner.TargetedResult targetedDiag = hitFace != null 
                ? DirectionalCapabilityScanner.scan(
                        level, pos, hitFace, be,
                        sideRates[hitFace.ordinal()], 
                        sideRates[6 + hitFace.ordinal()], 
                        0f,
                        currentItems, maxItems, currentFluid, maxFluid, currentEnergy, maxEnergy)
                : DirectionalCapabilityScanner.TargetedResult.NONE;

        return new TelemetryData(
                itemThroughput,
                hasItems,
                fluidThroughput, hasFluids,
                fluidName, currentFluid, maxFluid,
                energyDelta, hasEnergy,
                chemicalThroughput, hasChemicals, chemicalName, chemicalAmount, chemicalCapacity,
                kineticSpeed, kineticStress, kineticCapacity,
                kineticBlockStress, hasKinetic, kineticDirection,
                state,
                allSlotCounts,
                allTankAmounts,
                sideRates,
                (short) 0,
                hasAe2Network, aePowerRate, aePowerDrain,
                aeSubnetDrain, aeSubnetCount,
                aeStoredPower, aeMaxPower, aeStabilityState, aeIsCreative,
                aeUsedChannels, aeMaxChannels,
                storageCurrent,
                storageMax,
                primaryNetRate,
                logisticsFlags,
                targetedDiag.face(),
                targetedDiag.io(),
                targetedDiag.state(),
                targetedDiag.throughput()
        );
    }

    // --- Capability resolution helpers ---

    private static ItemStorage resolveItemHandler(Level level, BlockPos pos, Direction hitFace) {
        // Lookup order is the hit face, then the null side, then each Direction in ordinal order.
        // The first handler with at least one slot wins, and null is returned if none has any.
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
     * Uses the same lookup order as resolveItemHandler, skipping handlers that report no tanks.
     */
    private static FluidStorage resolveFluidHandler(Level level, BlockPos pos, Direction hitFace) {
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
     * Uses the same lookup order, but a storage counts only when its max energy stored is
     * positive.
     */
    private static EnergyStorage resolveEnergyStorage(Level level, BlockPos pos, Direction hitFace) {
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
     * Runs at most once per CLEANUP_INTERVAL_MS. A key stays cached as long as a sample is
     * accepted for it within every 10 s; with lastAccessMs at 0, a purge at 10001 ms removes it.
     */
    private static void cleanupStaleEntries(long now) {
        if (now - lastCleanupMs < CLEANUP_INTERVAL_MS) {
            return;
        }
        lastCleanupMs = now;
        CACHE.entrySet().removeIf(entry -> now - entry.getValue().lastAccessMs > CLEANUP_EXPIRE_MS);
    }
}
