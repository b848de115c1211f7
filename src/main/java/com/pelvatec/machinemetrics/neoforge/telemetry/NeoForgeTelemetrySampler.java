/*
 * Samples one block on the client's current level and turns two readings taken at least 100 ms
 * apart into item, fluid, energy and chemical rates, along with Create kinetic, AE2 network and
 * storage figures, all packed into one TelemetryData. sampleTargetBlock is the entry point. It
 * reads capabilities through a per-call CapabilityCache, picks the aggregate handlers with the
 * resolve* helpers, which rely on the safe* lookups, and builds a Sample. That sample is stored in
 * the static CACHE, keyed by position and hit face. The SampleHistory kept there holds the
 * previous sample plus peak rates that stay visible for 1.5 s after activity stops.
 * cleanupStaleEntries prunes the cache at most once a second.
 */
package com.pelvatec.machinemetrics.neoforge.telemetry;

import com.pelvatec.machinemetrics.compat.CompatRegistry;
import com.pelvatec.machinemetrics.compat.ae2.AE2NetworkInspector;
import com.pelvatec.machinemetrics.compat.create.CreateKineticInspector;
import com.pelvatec.machinemetrics.compat.mekanism.MekanismChemicalInspector;
import com.pelvatec.machinemetrics.compat.mekanism.MekanismTransporterInspector;
import com.pelvatec.machinemetrics.compat.storage.DrawerStorageAdapter;
import com.pelvatec.machinemetrics.compat.storage.SophisticatedStorageAdapter;
import com.pelvatec.machinemetrics.config.ServerConfig;
import com.pelvatec.machinemetrics.storage.BlockCapacityReader;
import com.pelvatec.machinemetrics.telemetry.DirectionalCapabilityScanner;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.HashMap;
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
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NeoForge client telemetry sampler.
 *
 * Reads NeoForge Transfer API capabilities (net.neoforged.neoforge.transfer) from the
 * client level and computes item/fluid/energy throughput using a sampling
 * window (100 ms) to prevent 20 FPS micro-jitter.
 */
public class NeoForgeTelemetrySampler {
    /**
     * Used only for the debug line, which is written only when ServerConfig.DEBUG_LOGGING is on
     * and the call stored a new sample.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NeoForgeTelemetrySampler.class);

    /**
     * History is kept per position and per hit face, so the same block viewed from two faces keeps
     * two independent histories. A null face is its own key; the one-argument overload uses it.
     */
    private record SampleKey(BlockPos pos, Direction face) {}

    /**
     * Per-call capability view. Results for a concrete face are memoized (including a missing
     * capability) so repeated lookups within one sampling pass don't query the level again.
     * Unsided (null) lookups are never memoized.
     */
    private static final class CapabilityCache {
        private final Level level;
        private final BlockPos pos;
        /**
         * These maps also store null for faces where the lookup found nothing. That is why
         * containsKey, not get, decides whether a face was already queried.
         */
        private final Map<Direction, ResourceHandler<ItemResource>> item = new HashMap<>();
        private final Map<Direction, ResourceHandler<FluidResource>> fluid = new HashMap<>();
        private final Map<Direction, EnergyHandler> energy = new HashMap<>();

        CapabilityCache(Level level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
        }

        /** Returns the item capability for the exact requested face. No fallbacks. */
        ResourceHandler<ItemResource> item(Direction side) {
            // Checking containsKey instead of get returning non-null lets a memoized missing
            // capability, stored as null, come back without another level query.
            if (side != null && item.containsKey(side)) {
                return item.get(side);
            }
            // safeItem turns any exception from the lookup into null, so a face whose lookup
            // throws is cached as having no handler.
            ResourceHandler<ItemResource> h = safeItem(level, pos, side);
            if (side != null) {
                item.put(side, h);
            }
            return h;
        }

        /** Returns the fluid capability for the exact requested face. No fallbacks. */
        ResourceHandler<FluidResource> fluid(Direction side) {
            if (side != null && fluid.containsKey(side)) {
                return fluid.get(side);
            }
            // Same memoizing rule as item(): a null result is stored too, but only for concrete
            // faces.
            ResourceHandler<FluidResource> h = safeFluid(level, pos, side);
            if (side != null) {
                fluid.put(side, h);
            }
            return h;
        }

        /** Returns the energy capability for the exact requested face. No fallbacks. */
        EnergyHandler energy(Direction side) {
            if (side != null && energy.containsKey(side)) {
                return energy.get(side);
            }
            // Same memoizing rule as item(): a null result is stored too, but only for concrete
            // faces.
            EnergyHandler h = safeEnergy(level, pos, side);
            if (side != null) {
                energy.put(side, h);
            }
            return h;
        }
    }

    /**
     * Snapshot of one reading; rates come from comparing two of these. itemSlots and fluidTanks
     * hold one entry per slot or tank in handler order, so deltas are taken index by index. The
     * totals are kept separately to give the signed net rate.
     */
    private static record Sample(
            long timestampMs,
            int[] itemSlots,
            int[] fluidTanks,
            long energyAmount,
            long totalItems,
            long totalFluid,
            long chemicalAmount,
            float[] sideMetrics // Per-face encoding: [0-5]: Items, [6-11]: Fluids, [12-17]: Chemicals
            ) {}

    /**
     * Rolling state for one SampleKey. Only the last two stored samples are kept. The last* fields
     * hold peak rates from recent activity, which are replayed while the block stays within the
     * 1.5 s active window.
     */
    private static class SampleHistory {
        private Sample previousSample;
        private Sample lastSample; // Sampled every 100ms
        private long lastAccessMs; // Last time a sample was stored in this entry
        /**
         * Starts at 0, so a new entry reads as inactive, because now minus 0 is far above 1500 ms,
         * until the first activity is seen.
         */
        private long lastActiveTimeMs;
        private float lastItemTp;
        private float lastFluidTp;
        private float lastEnergyDelta;
        /**
         * Peak per-face rates in the same 18-entry layout as Sample.sideMetrics, with each block
         * of six indexed by Direction ordinal.
         */
        private float[] lastSideRates = new float[18];

        // Cache item slot count and total capacity to skip per-slot capacity queries
        // on repeated samples of the same handler
        private int cachedItemSlotCount = -1;
        /**
         * A count of -1 never equals a real slot count, and a capacity of 0 fails the > 0 test. A
         * fresh history therefore always computes capacities once before a cached total is reused.
         */
        private long cachedMaxItemCapacity = 0;

        /**
         * The first sample becomes lastSample with no previous sample, so no rate exists until a
         * second sample at least 100 ms later is added.
         */
        public SampleHistory(Sample initialSample) {
            this.lastSample = initialSample;
            this.lastAccessMs = System.currentTimeMillis();
            this.lastActiveTimeMs = 0;
        }

        /**
         * Shifts the window by one: the old last sample becomes the previous one, and the older
         * previous sample is dropped. lastAccessMs is refreshed only here and in the constructor,
         * so an entry stays fresh only while samples keep being stored.
         */
        public void addSample(Sample sample) {
            this.previousSample = this.lastSample;
            this.lastSample = sample;
            this.lastAccessMs = System.currentTimeMillis();
        }
    }

    /**
     * Keyed by position and face. Entries are created only by computeIfAbsent in sampleTargetBlock
     * and removed only by cleanupStaleEntries.
     */
    private static final Map<SampleKey, SampleHistory> CACHE = new ConcurrentHashMap<>();
    // Throttled GC: at most once per second, drop entries untouched for >10s.
    private static final long CLEANUP_EXPIRE_MS = 10_000L;
    private static final long CLEANUP_INTERVAL_MS = 1_000L;
    /**
     * Volatile so the throttle check sees the latest pass time. Starting at 0 means the first call
     * always runs a pass.
     */
    private static volatile long lastCleanupMs = 0L;

    // Waystone blocks are matched by namespace string.
    private static final String WAYSTONE_NAMESPACE = "waystones";

    /**
     * Passes a null hit face. Handlers are then resolved from the unsided capability first, and
     * the directional diagnostic is TargetedResult.NONE.
     */
    public static TelemetryData sampleTargetBlock(BlockPos pos) {
        return sampleTargetBlock(pos, null);
    }

    /**
     * Returns TelemetryData.empty() when there is no level, position or block entity, for an AE2
     * connection block without AE2 loaded, for a waystone, and for a block with nothing to report.
     * Otherwise it builds a full reading. Capabilities are queried afresh on every call; only the
     * rates depend on earlier calls for the same position and face.
     */
    public static TelemetryData sampleTargetBlock(BlockPos pos, Direction hitFace) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || pos == null) {
            return TelemetryData.empty();
        }

        long now = System.currentTimeMillis();
        // Cleanup runs before any early return, so stale entries are pruned even while the player
        // looks at blocks that yield no telemetry.
        cleanupStaleEntries(now);

        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return TelemetryData.empty();
        }

        // AE2 connection blocks (cables, multiparts, buses) are skipped when AE2 is not loaded.
        boolean isAe2Block = CompatRegistry.isAe2Block(level, pos);
        // A block is a connection block when it belongs to AE2 and its block path contains cable,
        // multipart or bus. The path checks run only when isAe2Block is true.
        boolean isAe2ConnectionBlock = isAe2Block && (
                CompatRegistry.blockPathContains(level, pos, "cable")
                || CompatRegistry.blockPathContains(level, pos, "multipart")
                || CompatRegistry.blockPathContains(level, pos, "bus")
        );
        if (isAe2ConnectionBlock && !AE2NetworkInspector.isAE2Loaded()) {
            return TelemetryData.empty();
        }

        // Waystone blocks never show telemetry.
        if (CompatRegistry.blockIsInNamespace(level, pos, WAYSTONE_NAMESPACE)) {
            return TelemetryData.empty();
        }

        // Read before the new sample exists, and only to reuse the cached item capacity. The
        // history itself is fetched or created later with computeIfAbsent, after all early
        // returns.
        SampleHistory existingHistory = CACHE.get(new SampleKey(pos, hitFace));

        // One cache per call, shared by the per-face loops and the resolve helpers below. Each
        // concrete face is therefore queried from the level at most once per capability type.
        CapabilityCache capabilities = new CapabilityCache(level, pos);
        
        long currentItems = 0;
        long maxItems = 0;
        long currentFluid = 0;
        long maxFluid = 0;
        long currentEnergy = 0;
        long maxEnergy = 0;
        boolean hasAnyCapability = false;
        // The per-face loops fill item counts at indices 0-5 and summed fluid amounts at 6 +
        // ordinal.
        float[] sideMetrics = new float[18];

        // --- ITEM MONITORING ---
        IntArrayList allSlotCounts = new IntArrayList();
        Optional<MekanismTransporterInspector.TransporterMetricData> transporterOpt = MekanismTransporterInspector.inspect(be);
        // A transporter replaces the capability-based item reading entirely. Its totals, per-slot
        // counts and per-side counts come from the inspector, and the per-face item loop is
        // skipped.
        boolean isTransporter = transporterOpt.isPresent() && transporterOpt.get().isTransporter();

        if (isTransporter) {
            MekanismTransporterInspector.TransporterMetricData tData = transporterOpt.get();
            hasAnyCapability = true;
            currentItems = tData.currentItems();
            maxItems = tData.maxCapacity();
            for (int count : tData.slotCounts()) {
                allSlotCounts.add(count);
            }
            // Map custom transporter side rates (Items block: indices 0-5) as baseline
            float[] sideCounts = tData.sideItemCounts();
            // sideItemCounts is read at indices 0-5 with no length check, so it must hold at least
            // six values in Direction ordinal order.
            for (int i = 0; i < 6; i++) {
                sideMetrics[i] = sideCounts[i];
            }
        } else {
            // Check item capabilities on all 6 faces for side metrics (including side-specific handlers)
            for (Direction side : Direction.values()) {
                // Each face is wrapped on its own, so one throwing handler leaves that face at 0
                // without stopping the others.
                try {
                    ResourceHandler<ItemResource> itemHandler = capabilities.item(side);
                    if (itemHandler != null && itemHandler.size() > 0) {
                        int sideCount = 0;
                        for (int i = 0; i < itemHandler.size(); i++) {
                            // Sums every slot exposed on this face. For example, slots holding 32,
                            // nothing and 16 store 48 at sideMetrics[side.ordinal()].
                            ItemStack stack = itemHandler.getResource(i).toStack((int) itemHandler.getAmountAsLong(i));
                            if (!stack.isEmpty()) sideCount += stack.getCount();
                        }
                        sideMetrics[side.ordinal()] = sideCount;
                    }
                } catch (Throwable ignored) {}
            }

            // The aggregate uses a single handler: the hit face first, then unsided, then the
            // first face in Direction order that has slots. Totals are therefore never summed
            // across faces.
            ResourceHandler<ItemResource> itemHandler = resolveItemHandler(capabilities, hitFace);
            if (itemHandler != null && itemHandler.size() > 0) {
                hasAnyCapability = true;
                int slotCount = itemHandler.size();
                // The cached capacity is reused only when the slot count still matches and a
                // positive total was stored. A handler whose slot count changed forces a full
                // capacity pass, which then overwrites the cache.
                boolean useCachedLimit = (existingHistory != null && existingHistory.cachedItemSlotCount == slotCount
                        && existingHistory.cachedMaxItemCapacity > 0);
                long handlerMaxCap = 0;
                if (useCachedLimit) {
                    handlerMaxCap = existingHistory.cachedMaxItemCapacity;
                    for (int i = 0; i < slotCount; i++) {
                        ItemStack stack = itemHandler.getResource(i).toStack((int) itemHandler.getAmountAsLong(i));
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
                        // Each slot's capacity is queried with that slot's current resource and
                        // summed, saturating at Long.MAX_VALUE. For example, three slots of 64 give
                        // handlerMaxCap 192.
                        long slotCap = itemHandler.getCapacityAsLong(i, itemHandler.getResource(i));
                        handlerMaxCap = handlerMaxCap > Long.MAX_VALUE - slotCap ? Long.MAX_VALUE : handlerMaxCap + slotCap;
                        ItemStack stack = itemHandler.getResource(i).toStack((int) itemHandler.getAmountAsLong(i));
                        if (!stack.isEmpty()) {
                            int count = stack.getCount();
                            currentItems += count;
                            allSlotCounts.add(count);
                        } else {
                            allSlotCounts.add(0);
                        }
                    }
                    // On the very first sample there is no history yet, so nothing is cached here,
                    // and the second call computes capacities again before caching them.
                    if (existingHistory != null) {
                        existingHistory.cachedItemSlotCount = slotCount;
                        existingHistory.cachedMaxItemCapacity = handlerMaxCap;
                    }
                }
                maxItems += handlerMaxCap;
            }
        }
        // Order follows the handler's slots or the transporter's list; the rate code compares
        // these arrays position by position.
        int[] itemSlots = allSlotCounts.toIntArray();

        // --- FLUID MONITORING ---
        IntArrayList allTankAmounts = new IntArrayList();
        String fluidName = "";
        // Per-face fluid totals for the side metrics. The aggregate below again uses only one
        // resolved handler.
        for (Direction side : Direction.values()) {
            try {
                ResourceHandler<FluidResource> fluidHandler = capabilities.fluid(side);
                if (fluidHandler != null && fluidHandler.size() > 0) {
                    float sideAmount = 0;
                    for (int i = 0; i < fluidHandler.size(); i++) {
                        sideAmount += fluidHandler.getAmountAsLong(i);
                    }
                    sideMetrics[6 + side.ordinal()] = sideAmount;
                }
            } catch (Throwable ignored) {}
        }

        ResourceHandler<FluidResource> fluidHandler = resolveFluidHandler(capabilities, hitFace);
        if (fluidHandler != null && fluidHandler.size() > 0) {
            hasAnyCapability = true;
            for (int i = 0; i < fluidHandler.size(); i++) {
                FluidResource fluid = fluidHandler.getResource(i);
                long tankCap = fluidHandler.getCapacityAsLong(i, fluid);
                if (!fluid.isEmpty()) {
                    long amount = fluidHandler.getAmountAsLong(i);
                    currentFluid += amount;
                    // Each amount is clamped to int range for the per-tank array, while
                    // currentFluid keeps the full long sum.
                    allTankAmounts.add((int) Math.min(amount, Integer.MAX_VALUE));
                    // The display name comes from the first non-empty tank only; later tanks
                    // holding other fluids do not change it.
                    if (fluidName.isEmpty()) {
                        fluidName = fluid.toStack(1).getHoverName().getString();
                    }
                } else {
                    allTankAmounts.add(0);
                }
                // Capacity is added for empty tanks too. For example, an empty 8000 tank beside a
                // full 4000 tank gives maxFluid 12000 and currentFluid 4000.
                maxFluid += tankCap;
            }
        }
        int[] fluidTanks = allTankAmounts.toIntArray();

        // --- ENERGY MONITORING ---
        EnergyHandler energyStorage = resolveEnergyStorage(capabilities, hitFace);
        // A handler only counts when its capacity is positive, which matches the test
        // resolveEnergyStorage used to pick it.
        if (energyStorage != null) {
            long maxCap = energyStorage.getCapacityAsLong();
            if (maxCap > 0) {
                hasAnyCapability = true;
                currentEnergy += energyStorage.getAmountAsLong();
                maxEnergy += maxCap;
            }
        }

        // --- CHEMICAL MONITORING (Mekanism) — respects allowChemicals ---
        boolean hasChemicals = false;
        String chemicalName = "";
        long chemicalAmount = 0;
        long chemicalCapacity = 0;
        // Chemicals are read only when Mekanism is loaded and the server config allows them; a
        // null ALLOW_CHEMICALS counts as not allowed.
        if (MekanismChemicalInspector.isMekanismLoaded()
                && ServerConfig.ALLOW_CHEMICALS != null
                && ServerConfig.ALLOW_CHEMICALS.get()) {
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

        // --- KINETIC MONITORING (Create) ---
        float kineticSpeed = 0f;
        float kineticStress = 0f;
        float kineticCapacity = 0f;
        float kineticBlockStress = 0f;
        boolean isOverstressed = false;
        boolean hasKinetic = false;
        CreateKineticInspector.RotationDirection kineticDirection = CreateKineticInspector.RotationDirection.STATIONARY;
        // Queried whatever the block is. Any exception leaves the defaults in place: speed 0, no
        // stress and STATIONARY.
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

        // --- AE2 NETWORK MONITORING ---
        boolean hasAe2Network = false;
        // Wrap AE2 inspection in try-catch to prevent telemetry poisoning if AE2 is present but
        // failing
        float aePowerRate = 0f;
        float aePowerDrain = 0f;
        float aeSubnetDrain = 0f;
        int aeSubnetCount = 0;
        double aeStoredPower = 0;
        double aeMaxPower = 0;
        byte aeStabilityState = 0;
        boolean aeIsCreative = false;
        int aeUsedChannels = 0;
        int aeMaxChannels = 0;
        boolean isAe2Storage = false;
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
        } catch (Throwable ignored) {
            // AE2 present but inspection failed — don't let this poison telemetry
        }

        // Use the already-computed isAe2Block — marks the block as a potential AE2 storage block.
        isAe2Storage = AE2NetworkInspector.isAE2Loaded() && isAe2Block;

        // Passive storage capacity
        boolean hasStorageCapacity = false;
        BlockCapacityReader.StorageCapacity detectedStorage =
                BlockCapacityReader.readCapacity(level, pos, hitFace);
        // Drawer and Sophisticated Storage blocks count as storage by block type alone, even when
        // the reader finds no capacity.
        if (detectedStorage.hasStorage() || 
                CompatRegistry.isDrawerBlock(level, pos) ||
                CompatRegistry.isSophisticatedStorageBlock(level, pos)) {
            hasStorageCapacity = true;
        }

        // Chemical-only storage (e.g., Mekanism Chemical Tank with no item capabilities)
        boolean hasChemicalStorage = hasChemicals && chemicalCapacity > 0;

        // --- NO CAPABILITIES BLOCK ---
        // Prevents showing blocks that don't have ANY supported capabilities (items, fluids, energy, kinetic, AE2, chemical)
        // or valid capacities.
        if (!hasAnyCapability && !hasKinetic && !hasAe2Network && !isAe2Storage && !hasStorageCapacity && !hasChemicalStorage) {
            return TelemetryData.empty();
        }

        // Guard: blocks with zero item, fluid and energy capacity and no other supported
        // telemetry source are not displayed.
        if (maxItems == 0 && maxFluid == 0 && maxEnergy == 0
                && !hasKinetic && !hasAe2Network && !isAe2Storage
                && !hasStorageCapacity && !hasChemicalStorage) {
            // For example, an item handler whose slots report a total capacity of 0 sets
            // hasAnyCapability, yet the block is still dropped here.
            return TelemetryData.empty();
        }

        // Built only after both guards, so blocks with nothing to show never create a history
        // entry.
        Sample currentSample = new Sample(now, itemSlots, fluidTanks, currentEnergy, currentItems, currentFluid, chemicalAmount, sideMetrics);
        // computeIfAbsent seeds a new history with this very sample. The 100 ms check below then
        // sees a difference of 0, so the first call yields no slot-based rates.
        SampleHistory history = CACHE.computeIfAbsent(new SampleKey(pos, hitFace), key -> new SampleHistory(currentSample));

        boolean addedNewSample = false;
        // Sampling resolution: 100ms timeDiff — smooths out 20 FPS micro-jitters
        if (now - history.lastSample.timestampMs() >= 100) {
            history.addSample(currentSample);
            addedNewSample = true;
        }

        float itemThroughput = 0f;
        float fluidThroughput = 0f;
        float energyDelta = 0f;
        float[] sideRates = new float[18];
        float itemNetRate = 0f;
        float fluidNetRate = 0f;
        float energyNetRate = 0f;
        float chemicalThroughput = 0f;

        // Compute rates from the two most recent samples
        if (history.previousSample != null) {
            // Rates always come from the two stored samples, not from the current reading. A call
            // that stored nothing therefore repeats the rates of the last stored pair.
            float timeDiffSec = (history.lastSample.timestampMs() - history.previousSample.timestampMs()) / 1000.0f;
            // Samples are only stored at least 100 ms apart, so with two samples this is normally
            // 0.1 or more; the check guards the divisions below.
            if (timeDiffSec > 0) {

                // --- ITEMS ---
                int[] prevSlots = history.previousSample.itemSlots();
                int[] currSlots = history.lastSample.itemSlots();
                long slotDeltaSum = 0;
                int maxLen = Math.max(prevSlots.length, currSlots.length);
                // Missing indices read as 0, so a slot that appears or disappears contributes its
                // full count.
                for (int i = 0; i < maxLen; i++) {
                    int p = i < prevSlots.length ? prevSlots[i] : 0;
                    int c = i < currSlots.length ? currSlots[i] : 0;
                    slotDeltaSum += Math.abs(c - p);
                }
                // Halving the summed absolute change counts a moved item once, since one slot
                // loses it and another gains it. Example: slot 0 goes from 10 to 4 and slot 1 from
                // 0 to 6 over 0.5 s; the sum is 12, half is 6, and the rate is 12 items/s.
                itemThroughput = (slotDeltaSum / 2.0f) / timeDiffSec;
                // Signed and based on totals: positive while filling, negative while draining. It
                // feeds primaryNetRate and the draining flag.
                itemNetRate = (history.lastSample.totalItems() - history.previousSample.totalItems()) / timeDiffSec;
                // Transporter: use its real-time push/pull rate if it exceeds the slot-based throughput
                if (isTransporter) {
                    // When the transporter reports more than 0.001, the larger of the slot-based
                    // and reported rates is kept.
                    float transporterRate = transporterOpt.get().throughputRate();
                    if (transporterRate > 0.001f) {
                        itemThroughput = Math.max(itemThroughput, transporterRate);
                    }
                }

                // --- FLUIDS ---
                int[] prevTanks = history.previousSample.fluidTanks();
                int[] currTanks = history.lastSample.fluidTanks();
                long tankDeltaSum = 0;
                int maxTankLen = Math.max(prevTanks.length, currTanks.length);
                for (int i = 0; i < maxTankLen; i++) {
                    int p = i < prevTanks.length ? prevTanks[i] : 0;
                    int c = i < currTanks.length ? currTanks[i] : 0;
                    tankDeltaSum += Math.abs(c - p);
                }
                // Same halving as for item slots. For example, one tank going from 1000 to 0 and
                // another from 0 to 1000 over 1 s gives 1000 per second.
                fluidThroughput = (tankDeltaSum / 2.0f) / timeDiffSec;
                fluidNetRate = (history.lastSample.totalFluid() - history.previousSample.totalFluid()) / timeDiffSec;

                // --- ENERGY ---
                float timeDiffTicks = timeDiffSec * 20.0f;
                energyDelta = (history.lastSample.energyAmount() - history.previousSample.energyAmount()) / timeDiffTicks;
                energyNetRate = energyDelta * 20.0f; // per second, as the ETA takes it

                // --- CHEMICALS ---
                chemicalThroughput = Math.abs(history.lastSample.chemicalAmount() - history.previousSample.chemicalAmount()) / timeDiffSec;

                // --- PER-SIDE ROUTE RATES ---
                float[] prevSideMetrics = history.previousSample.sideMetrics();
                float[] currSideMetrics = history.lastSample.sideMetrics();
                // Missing entries on either side read as 0, so arrays of differing length still
                // compare index by index.
                if (prevSideMetrics != null && currSideMetrics != null) {
                    for (int i = 0; i < 18; i++) {
                        float p = i < prevSideMetrics.length ? prevSideMetrics[i] : 0.0f;
                        float c = i < currSideMetrics.length ? currSideMetrics[i] : 0.0f;
                        float rate = Math.abs(c - p) / timeDiffSec;

                        // Only keep a side rate where an adjacent block exposes a matching
                        // capability on the opposite face.
                        // Bypassed for Mekanism transporter blocks.
                        if (rate > 0.001f && !isTransporter) {
                            // i % 6 maps each block of six back to its Direction ordinal; index 8,
                            // for example, is the fluid rate for Direction.values()[2].
                            Direction side = Direction.values()[i % 6];
                            boolean hasTarget;
                            if (i < 6) {
                                hasTarget = hasAdjacentItemTarget(level, pos, side);
                            } else if (i < 12) {
                                hasTarget = hasAdjacentFluidTarget(level, pos, side);
                            } else {
                                hasTarget = MekanismChemicalInspector.hasAdjacentChemicalTarget(level, pos, side);
                            }
                            if (!hasTarget) {
                                rate = 0.0f;
                            }
                        }
                        sideRates[i] = rate;
                    }
                }
            }
        }

        // Transporter: if slot-delta throughput is zero, fall back to its throughput rate directly
        if (isTransporter && itemThroughput <= 0.001f) {
            itemThroughput = transporterOpt.get().throughputRate();
        }

        // Hysteresis cache: a block counts as active if it had activity in the last 1.5s
        boolean hasImmediateActivity = itemThroughput > 0.001f || fluidThroughput > 0.001f || Math.abs(energyDelta) > 0.1f || Math.abs(kineticSpeed) > 0.001f;
        if (hasImmediateActivity) {
            history.lastActiveTimeMs = now;
            // The cached rates keep the peak seen during an active stretch rather than the latest
            // value, and they reset only after 1.5 s without activity.
            history.lastItemTp = Math.max(history.lastItemTp, itemThroughput);
            history.lastFluidTp = Math.max(history.lastFluidTp, fluidThroughput);
            if (Math.abs(energyDelta) > 0.1f) {
                // Energy keeps the latest significant value, sign included, rather than a peak.
                history.lastEnergyDelta = energyDelta;
            }
            for (int i = 0; i < 18; i++) {
                if (sideRates[i] > 0.001f) {
                    history.lastSideRates[i] = Math.max(history.lastSideRates[i], sideRates[i]);
                }
            }
        }

        // For a new history lastActiveTimeMs is 0, so the block is inactive until its first
        // activity.
        boolean isActive = (now - history.lastActiveTimeMs) < 1500;
        if (isActive) {
            // Recently active: fill zero rates with the cached values
            if (itemThroughput == 0f) itemThroughput = history.lastItemTp;
            if (fluidThroughput == 0f) fluidThroughput = history.lastFluidTp;
            if (energyDelta == 0f) energyDelta = history.lastEnergyDelta;
            for (int i = 0; i < 18; i++) {
                if (sideRates[i] == 0f && history.lastSideRates[i] > 0f) {
                    sideRates[i] = history.lastSideRates[i];
                }
            }
        } else {
            // Leaving the active window resets every peak, so a later burst starts a fresh
            // maximum.
            history.lastItemTp = 0f;
            history.lastFluidTp = 0f;
            history.lastEnergyDelta = 0f;
            Arrays.fill(history.lastSideRates, 0f);
            Arrays.fill(sideRates, 0f); // Clear side rates for inactive blocks
        }

        // Classify the block as fluid storage (known tank block, or fluid capacity at least the
        // item capacity) or chemical-only storage.
        boolean isFluidStorage = (maxFluid > 0 && (CompatRegistry.isFluidTankBlock(level, pos) || maxFluid >= maxItems));
        boolean isChemicalStorage = hasChemicals && chemicalCapacity > 0 && maxFluid == 0 && maxEnergy == 0;
        // Suppress item metrics only when this block is a dedicated fluid/chemical container AND
        // there is zero actual item traffic (delta-based check). If items are moving, always show.
        boolean suppressItems = (isFluidStorage || isChemicalStorage) && itemThroughput <= 0.001f;

        boolean hasItems = maxItems > 0 && !suppressItems;
        boolean hasFluids = maxFluid > 0;
        boolean hasEnergy = maxEnergy > 0;

        TelemetryData.BottleneckState state;
        // The first matching branch wins, in this order: overstress, AE2 brownout, Create speed,
        // recent activity, AE2 stability, an empty energy buffer, and finally the fill level.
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
            if (aeStabilityState == (byte) AE2NetworkInspector.AE2StabilityState.STABLE.ordinal()
                    || aeStabilityState == (byte) AE2NetworkInspector.AE2StabilityState.CREATIVE.ordinal()) {
                state = TelemetryData.BottleneckState.OPTIMAL;
            } else {
                state = TelemetryData.BottleneckState.IDLE;
            }
        } else if (hasEnergy && maxEnergy > 0 && currentEnergy == 0) {
            state = TelemetryData.BottleneckState.STARVED;
        } else {
            float itemFillRatio = maxItems > 0 ? (float) currentItems / maxItems : 0.0f;
            float fluidFillRatio = maxFluid > 0 ? (float) currentFluid / maxFluid : 0.0f;
            // Either buffer above 90% marks the block clogged; for example, 60 of 64 items is
            // about 0.94. The item ratio uses maxItems even when item metrics are suppressed.
            boolean isOutputClogged = (hasItems || hasFluids) && (itemFillRatio > 0.9f || fluidFillRatio > 0.9f);
            if (isOutputClogged) {
                state = TelemetryData.BottleneckState.CLOGGED;
            } else {
                state = TelemetryData.BottleneckState.IDLE;
            }
        }

        // Logged only when this call stored a sample, which limits output to about ten lines a
        // second per watched block.
        if (addedNewSample && ServerConfig.DEBUG_LOGGING.get()) {
            LOGGER.info("[TelemetryDebug] Block: {} | Slots: {} | Tanks: {} | itemTp: {}/s | fluidTp: {} mB/s | energyDelta: {} FE/t | state: {}",
                CompatRegistry.friendlyNameOf(level, pos),
                itemSlots.length,
                Arrays.toString(fluidTanks),
                itemThroughput, fluidThroughput, energyDelta, state);
        }

        // --- UNIFIED STORAGE CAPACITY (priority: Drawer → SS → AE2 Cell → Chemical → Fluid → BlockCapacityReader) ---
        long storageCurrent = 0;
        long storageMax = 0;
        float primaryNetRate = 0.0f;
        boolean hasStorage = false;
        boolean isInfiniteStorage = false;

        // Drawer blocks — highest priority
        if (CompatRegistry.isDrawerBlock(level, pos)) {
            try {
                Optional<DrawerStorageAdapter.DrawerMetricData> drawerOpt =
                    DrawerStorageAdapter.inspectDrawer(level, pos, hitFace);
                // Drawer values are used only when the adapter returns data that is not empty;
                // otherwise the later sources are tried.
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
                Optional<SophisticatedStorageAdapter.StorageMetricData> ssOpt =
                    SophisticatedStorageAdapter.inspectStorage(level, pos, hitFace);
                if (ssOpt.isPresent() && !ssOpt.get().isEmpty()) {
                    var ss = ssOpt.get();
                    storageCurrent = ss.storedItems();
                    storageMax = ss.maxCapacity();
                    // Sophisticated Storage reports item totals, so the item net rate describes
                    // its trend.
                    primaryNetRate = itemNetRate;
                    hasStorage = true;
                    if (ss.isInfinite()) isInfiniteStorage = true;
                }
            } catch (Throwable ignored) {}
        }

        // AE2 storage cell (overrides earlier storage sources when present)
        try {
            Optional<AE2NetworkInspector.AE2CellStorageData> aeCellOpt =
                    AE2NetworkInspector.inspectCellStorage(level, pos);
            if (aeCellOpt.isPresent() && aeCellOpt.get().isCellStorage()) {
                var aeCell = aeCellOpt.get();
                // Bytes used and total bytes take the place of item counts here, while the rate
                // stays the item net rate.
                storageCurrent = aeCell.usedBytes();
                storageMax = aeCell.totalBytes();
                primaryNetRate = itemNetRate;
                hasStorage = true;
                if (aeCell.isInfinite()) isInfiniteStorage = true;
            }
        } catch (Throwable ignored) {}

        // Chemical-only storage
        if (!hasStorage && isChemicalStorage) {
            storageCurrent = chemicalAmount;
            storageMax = chemicalCapacity;
            primaryNetRate = 0.0f; // No chemical net rate tracked
            hasStorage = true;
            // A capacity at or above this fixed threshold is treated as infinite. The same
            // threshold is applied to fluid capacity and to the final storageMax.
            if (chemicalCapacity >= Long.MAX_VALUE / 2) isInfiniteStorage = true;
        }

        // Fluid storage
        if (!hasStorage && isFluidStorage && maxFluid > 0) {
            // Reports the totals across the resolved handler's tanks together with the signed
            // fluid net rate.
            storageCurrent = currentFluid;
            storageMax = maxFluid;
            primaryNetRate = fluidNetRate;
            hasStorage = true;
            if (maxFluid >= Long.MAX_VALUE / 2) isInfiniteStorage = true;
        }

        // Passive fallback: BlockCapacityReader
        if (!hasStorage && detectedStorage.hasStorage()) {
            storageCurrent = detectedStorage.current();
            storageMax = detectedStorage.max();
            hasStorage = true;
            if (detectedStorage.isInfinite()) isInfiniteStorage = true;
            // The reader's storage type picks which net rate describes the fill trend. Item-type
            // storage on a transporter gets 0.
            switch (detectedStorage.type()) {
                case FLUID:
                    primaryNetRate = fluidNetRate;
                    break;
                case ENERGY:
                    primaryNetRate = energyNetRate;
                    break;
                default:
                    primaryNetRate = isTransporter ? 0.0f : itemNetRate;
                    break;
            }
        }

        // Infinite override: infinite storage source, huge capacity, or creative AE2 network.
        boolean isInfinite = isInfiniteStorage
                || storageMax >= Long.MAX_VALUE / 2
                || (hasAe2Network && aeIsCreative);

        // Direction based on definitive trend net rate.
        boolean isDraining = primaryNetRate < -0.001f;

        // --- LOGISTICS CONTEXT FLAGS ---
        // Compressed into one byte to fit TelemetryData record
        byte logisticsFlags = 0;
        // Bit 0 means storage, bit 1 infinite and bit 2 draining. For example, draining finite
        // storage gives 1 | 4 = 5.
        if (hasStorage) logisticsFlags |= 1;
        if (isInfinite) logisticsFlags |= 2;
        if (isDraining) logisticsFlags |= 4;

        // Directional diagnostic for the hit face
        DirectionalCapabilityScanner.TargetedResult targetedDiag =
            hitFace != null ? DirectionalCapabilityScanner.scan(
                    level, pos, hitFace, be,
                    sideRates[hitFace.ordinal()], sideRates[6 + hitFace.ordinal()], sideRates[12 + hitFace.ordinal()],
                    currentItems, maxItems, currentFluid, maxFluid, currentEnergy, maxEnergy)
            : DirectionalCapabilityScanner.TargetedResult.NONE;

        // Arguments must follow TelemetryData's constructor order exactly. Many neighbouring
        // parameters share a type, so a swapped pair would still compile.
        return new TelemetryData(
            itemThroughput, hasItems,
            fluidThroughput, hasFluids, fluidName, currentFluid, maxFluid,
            energyDelta, hasEnergy,
            chemicalThroughput, hasChemicals, chemicalName, chemicalAmount, chemicalCapacity,
            kineticSpeed, kineticStress, kineticCapacity, kineticBlockStress, hasKinetic, kineticDirection,
            state,
            allSlotCounts,
            allTankAmounts,
            sideRates,
            (short) 0,
            hasAe2Network, aePowerRate, aePowerDrain, aeSubnetDrain, aeSubnetCount, aeStoredPower, aeMaxPower, aeStabilityState, aeIsCreative, aeUsedChannels, aeMaxChannels,
            storageCurrent, storageMax,
            primaryNetRate,
            // Diagnostic flags
            logisticsFlags,
            targetedDiag.face(),
            targetedDiag.io(),
            targetedDiag.state(),
            targetedDiag.throughput()
        );
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    /** Resolves the item handler: hit face → null sided → all other sides */
    private static ResourceHandler<ItemResource> resolveItemHandler(CapabilityCache cache, Direction hitFace) {
        if (hitFace != null) {
            ResourceHandler<ItemResource> h = cache.item(hitFace);
            // A handler with zero slots counts as absent, and the search moves on.
            if (h != null && h.size() > 0) return h;
        }
        ResourceHandler<ItemResource> h = cache.item(null);
        if (h != null && h.size() > 0) return h;
        // This loop checks the hit face again, but the cache returns it without another level
        // query.
        for (Direction side : Direction.values()) {
            h = cache.item(side);
            if (h != null && h.size() > 0) return h;
        }
        return null;
    }

    private static ResourceHandler<ItemResource> safeItem(Level level, BlockPos pos, Direction side) {
        try {
            // Catches Throwable rather than Exception, so even an Error thrown during the lookup
            // reads as no capability.
            return level.getCapability(Capabilities.Item.BLOCK, pos, side);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Resolves the fluid handler: hit face → null sided → all other sides */
    private static ResourceHandler<FluidResource> resolveFluidHandler(CapabilityCache cache, Direction hitFace) {
        if (hitFace != null) {
            ResourceHandler<FluidResource> h = cache.fluid(hitFace);
            // A handler with zero tanks counts as absent, and the search moves on.
            if (h != null && h.size() > 0) return h;
        }
        ResourceHandler<FluidResource> h = cache.fluid(null);
        if (h != null && h.size() > 0) return h;
        for (Direction side : Direction.values()) {
            h = cache.fluid(side);
            if (h != null && h.size() > 0) return h;
        }
        return null;
    }

    private static ResourceHandler<FluidResource> safeFluid(Level level, BlockPos pos, Direction side) {
        try {
            // Catches Throwable, so any failure during the lookup reads as no capability.
            return level.getCapability(Capabilities.Fluid.BLOCK, pos, side);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Resolves the energy storage: hit face → null sided → all other sides */
    private static EnergyHandler resolveEnergyStorage(CapabilityCache cache, Direction hitFace) {
        if (hitFace != null) {
            EnergyHandler s = cache.energy(hitFace);
            // Energy has no slots, so a positive capacity is the test for a usable handler.
            if (s != null && s.getCapacityAsLong() > 0) return s;
        }
        EnergyHandler s = cache.energy(null);
        if (s != null && s.getCapacityAsLong() > 0) return s;
        for (Direction side : Direction.values()) {
            s = cache.energy(side);
            if (s != null && s.getCapacityAsLong() > 0) return s;
        }
        return null;
    }

    private static EnergyHandler safeEnergy(Level level, BlockPos pos, Direction side) {
        try {
            // Catches Throwable, so any failure during the lookup reads as no capability.
            return level.getCapability(Capabilities.Energy.BLOCK, pos, side);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void cleanupStaleEntries(long now) {
        // Example: at now 25000, an entry last stored at 14000 is 11000 ms old and is removed,
        // while one stored at 16000 stays.
        if (now - lastCleanupMs < CLEANUP_INTERVAL_MS) return;
        lastCleanupMs = now;
        CACHE.entrySet().removeIf(entry -> now - entry.getValue().lastAccessMs > CLEANUP_EXPIRE_MS);
    }

    /**
     * True when the neighbour on this side exposes an item handler with at least one slot on the
     * face pointing back at pos.
     */
    private static boolean hasAdjacentItemTarget(Level level, BlockPos pos, Direction side) {
        if (level == null || pos == null || side == null) return false;
        BlockPos adjacent = pos.relative(side);
        // Unloaded neighbours count as no target and are never passed to the capability lookup.
        if (!level.isLoaded(adjacent)) return false;
        try {
            ResourceHandler<ItemResource> handler = level.getCapability(
                    Capabilities.Item.BLOCK,
                    adjacent,
                    side.getOpposite()
            );
            return handler != null && handler.size() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Fluid counterpart of hasAdjacentItemTarget, with the same opposite-face rule, the same
     * unloaded-position check and the same at-least-one-tank test.
     */
    private static boolean hasAdjacentFluidTarget(Level level, BlockPos pos, Direction side) {
        if (level == null || pos == null || side == null) return false;
        BlockPos adjacent = pos.relative(side);
        if (!level.isLoaded(adjacent)) return false;
        try {
            ResourceHandler<FluidResource> handler = level.getCapability(
                    Capabilities.Fluid.BLOCK,
                    adjacent,
                    side.getOpposite()
            );
            return handler != null && handler.size() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
