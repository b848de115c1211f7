/*
 * Caches HUD telemetry on the client, keyed by block position, in a concurrent map. Each entry
 * holds the raw data, a prebuilt render layout, the time it was stored, a smoothed net rate and a
 * storage ETA. putSynced always overwrites and carries the smoothed rate forward from a fresh
 * previous entry. put only fills positions that have no fresh entry. Every reader goes through
 * getEntry, which evicts entries older than EXPIRE_MS when they are read, while putSynced also
 * runs a throttled sweep that spares pinned positions. buildRenderData turns one TelemetryData
 * into the compact line and the detailed rows, with colors, text widths and box sizes, so
 * rendering only draws.
 */
package com.pelvatec.machinemetrics.client;

import com.pelvatec.machinemetrics.compat.create.CreateKineticInspector;
import com.pelvatec.machinemetrics.config.ClientConfig;
import com.pelvatec.machinemetrics.telemetry.DirectionalIo;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Client-side cache of HUD telemetry per block position.
 * Features:
 * 1. Components, strings and colors are built once per update and reused when rendering.
 * 2. Entries expire 2000ms after they were received.
 * 3. HUD dimensions are calculated ahead of rendering.
 */
public class ClientTelemetryCache {

    /**
     * One detailed HUD line. valueWidth is the value's pixel width, measured when the row is
     * built, and is 0 when there is no font or no value text; the label's width is measured later,
     * in the layout loop of buildRenderData.
     */
    public record RenderRow(Component labelComp, Component valueComp, int color, int valueWidth) {}

    /**
     * The complete layout for one block: the compact box fields, then the detailed box fields. The
     * sizes are in pixels and are computed from the same font that measured the text.
     */
    public record CachedHudRenderData(
        TelemetryData rawData,
        Component compactTitleComp,
        Component compactMainMetricComp,
        int compactMetricColor,
        int compactWidth,
        int compactHeight,
        int compactBadgeColor,
        Component detailedTitleComp,
        Component detailedStateComp,
        int detailedStateColor,
        List<RenderRow> detailedRows,
        int detailedWidth,
        int detailedHeight,
        int headerColor
    ) {}

    /**
     * smoothedNetRate is kept so the next putSynced can continue smoothing from it, and etaResult
     * is derived from that smoothed rate rather than from data.netRate().
     */
    public record Entry(TelemetryData data, CachedHudRenderData renderData, long receivedTimeMs, float smoothedNetRate, MetricResolver.EtaResult etaResult) {}

    /**
     * The map is concurrent, so the removeIf sweep, the puts and the expiring reads can touch it
     * without a ConcurrentModificationException.
     */
    private static final Map<BlockPos, Entry> CACHE = new ConcurrentHashMap<>();
    /**
     * Entries older than this are treated as absent by readers and are removed by both the sweep
     * and getEntry.
     */
    private static final long EXPIRE_MS = 2000; // 2 seconds lifespan
    private static final long SWEEP_INTERVAL_MS = 5000; // Sweep expired entries at most every 5 seconds
    /**
     * Starts at 0, so the first putSynced always sweeps; volatile so every caller sees the latest
     * sweep time.
     */
    private static volatile long lastSweepMs = 0;

    /**
     * Sweeps expired entries lazily, using the 2000ms expiry threshold.
     * Entries pinned via PinnedTargetManager are exempt from eviction.
     */
    private static void sweepIfDue() {
        long now = System.currentTimeMillis();
        // Throttles the sweep. With a last sweep at 10000 ms, a call at 14000 returns early and a
        // call at 15000 sweeps.
        if (now - lastSweepMs < SWEEP_INTERVAL_MS) return;
        lastSweepMs = now;
        CACHE.entrySet().removeIf(entry -> {
            // Pinned positions survive the sweep at any age.
            if (PinnedTargetManager.isPinned(entry.getKey())) return false;
            // Strictly greater: an entry exactly 2000 ms old is kept by the sweep.
            return (now - entry.getValue().receivedTimeMs) > EXPIRE_MS;
        });
    }

    /**
     * Stores/updates cache from network packet, pre-calculating render component lists.
     */
    public static void putSynced(BlockPos pos, TelemetryData data) {
        // Null position or data is ignored silently and nothing is stored.
        if (pos == null || data == null) return;
        // Only this method triggers the periodic sweep; put and the readers do not.
        sweepIfDue();
        Entry existing = CACHE.get(pos);
        // A previous entry counts only if it is younger than 2000 ms. A stale entry is treated
        // like no entry, so smoothing restarts instead of blending with old data.
        boolean hasExisting = existing != null && (System.currentTimeMillis() - existing.receivedTimeMs < EXPIRE_MS);
        // The previous smoothed value is passed only when a fresh entry exists, otherwise 0f. The
        // last argument is true exactly when there is no usable previous value.
        float smoothedRate = MetricResolver.smoothRate(
            data.netRate(),
            hasExisting ? existing.smoothedNetRate : 0f,
            MetricResolver.DEFAULT_SMOOTHING_ALPHA,
            !hasExisting
        );
        // The ETA uses the smoothed rate, so it moves less from packet to packet than a raw-rate
        // ETA would.
        MetricResolver.EtaResult eta = MetricResolver.calculateEta(
            data.storageCurrent(),
            data.storageMax(),
            smoothedRate,
            data.isStorageInfinite(),
            data.isStorageDraining()
        );
        // The layout is built before the entry is stored, so a reader never sees an entry without
        // render data.
        CachedHudRenderData renderData = buildRenderData(data);
        // The time is read again after building, so the entry's age counts from when it was
        // stored, not from when the call started.
        CACHE.put(pos, new Entry(data, renderData, System.currentTimeMillis(), smoothedRate, eta));
    }

    /**
     * Stores data unless a fresh entry already exists for the position.
     */
    public static void put(BlockPos pos, TelemetryData data) {
        if (pos == null || data == null) return;
        
        Entry existing = CACHE.get(pos);
        // A fresh entry, for example one just stored by putSynced, wins. put can only fill a
        // position that is empty or older than 2000 ms.
        if (existing != null && (System.currentTimeMillis() - existing.receivedTimeMs < EXPIRE_MS)) {
            return; // Cache hit, keep latest synced data
        }

        // There is no previous value to blend with, so smoothing always starts over here (previous
        // 0f, last argument true).
        float smoothedRate = MetricResolver.smoothRate(
            data.netRate(), 
            0f, 
            MetricResolver.DEFAULT_SMOOTHING_ALPHA, 
            true
        );
        
        MetricResolver.EtaResult eta = MetricResolver.calculateEta(
            data.storageCurrent(),
            data.storageMax(),
            smoothedRate,
            data.isStorageInfinite(),
            data.isStorageDraining()
        );

        CachedHudRenderData renderData = buildRenderData(data);
        CACHE.put(pos, new Entry(data, renderData, System.currentTimeMillis(), smoothedRate, eta));
    }

    /**
     * Retrieves cached TelemetryData or empty.
     */
    public static TelemetryData get(BlockPos pos) {
        Entry entry = getEntry(pos);
        // Never returns null: a missing or expired position gives TelemetryData.empty().
        return entry != null ? entry.data : TelemetryData.empty();
    }

    /**
     * Gets smoothed net rate directly.
     */
    public static float getSmoothedNetRate(BlockPos pos) {
        Entry entry = getEntry(pos);
        // Returns 0f for a missing or expired position.
        return entry != null ? entry.smoothedNetRate : 0f;
    }

    /**
     * Gets smoothed ETA.
     */
    public static MetricResolver.EtaResult getEta(BlockPos pos) {
        Entry entry = getEntry(pos);
        // Falls back to a STATIONARY result with -1 seconds, so callers never get null.
        return entry != null && entry.etaResult != null ? entry.etaResult : new MetricResolver.EtaResult(MetricResolver.EtaType.STATIONARY, -1);
    }

    /**
     * Retrieves pre-compiled Component render data.
     */
    public static CachedHudRenderData getRenderData(BlockPos pos, TelemetryData rawDataFallback) {
        Entry entry = getEntry(pos);
        // A cached layout is returned as-is, so a change in config colors shows up only after the
        // next put or putSynced rebuilds it.
        if (entry != null && entry.renderData != null) {
            return entry.renderData;
        }
        // Fallback: build on the fly without caching
        return buildRenderData(rawDataFallback != null ? rawDataFallback : TelemetryData.empty());
    }

    /**
     * Retrieves cache entry.
     */
    public static Entry getCacheEntry(BlockPos pos) {
        // Returns null rather than an empty value when the position is missing or expired.
        return getEntry(pos);
    }

    /**
     * Every lookup goes through here, so an expired entry is removed by the read that finds it.
     * Expiry therefore does not depend on the sweep running.
     */
    private static Entry getEntry(BlockPos pos) {
        if (pos == null) return null;
        Entry entry = CACHE.get(pos);
        if (entry == null) return null;
        // Example: stored at 1000 ms and read at 3001 ms gives an age of 2001, which is more than
        // 2000, so the entry is removed and the result is null.
        if (System.currentTimeMillis() - entry.receivedTimeMs > EXPIRE_MS) {
            CACHE.remove(pos);
            return null;
        }
        return entry;
    }

    /**
     * Clears tracking for a block.
     */
    public static void remove(BlockPos pos) {
        if (pos != null) {
            CACHE.remove(pos);
        }
    }

    /**
     * Cleans all cached telemetry.
     */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Builds the components, colors and dimensions used to render the HUD for the given data.
     */
    public static CachedHudRenderData buildRenderData(TelemetryData data) {
        // Needs the client Minecraft instance. The font may be null, and then every width below
        // takes a fixed fallback value.
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        // The colors are parsed from config on every build, with the given hex value as the
        // fallback.
        int itemsColor = ClientConfig.parseHexColor(ClientConfig.COLOR_ITEMS, 0xFFD54F);
        int fluidsColor = ClientConfig.parseHexColor(ClientConfig.COLOR_FLUIDS, 0x4FC3F7);
        int chemicalsColor = ClientConfig.parseHexColor(ClientConfig.COLOR_CHEMICALS, 0xAEEA00);
        int kineticColor = ClientConfig.parseHexColor(ClientConfig.COLOR_KINETIC, 0xFF9E59);
        int positiveEnergyColor = ClientConfig.parseHexColor(ClientConfig.COLOR_ENERGY_POSITIVE, 0x69F0AE);
        int negativeEnergyColor = ClientConfig.parseHexColor(ClientConfig.COLOR_ENERGY_NEGATIVE, 0xFF5252);
        int neutralEnergyColor = ClientConfig.parseHexColor(ClientConfig.COLOR_ENERGY_NEUTRAL, 0xE040FB);
        int detailedPositiveEnergyColor = ClientConfig.parseHexColor(ClientConfig.COLOR_ENERGY_POSITIVE, 0x69F0AE);
        int sideColor = ClientConfig.parseHexColor(ClientConfig.COLOR_SIDES, 0x69F0AE);
        int idleColor = ClientConfig.parseHexColor(ClientConfig.COLOR_STATE_IDLE, 0xAAAAAA);
        int headerColor = ClientConfig.parseHexColor(ClientConfig.COLOR_HEADER, 0x00FFCC);

        // 1. Resolve Compact Metric Values
        String compactMetricStr;
        // The compact metric is chosen by priority, and the first matching branch wins: kinetic,
        // items, fluids, chemicals, energy, storage, then idle. For example, a block with items
        // and energy but zero item throughput skips the items branch (energy is present), skips
        // fluids and chemicals, and shows the energy rate.
        int compactMetricColor = 0xFFFFFF;

        if (data.hasKinetic() || Math.abs(data.kineticSpeed()) > 0.0f) {
            String dirSuffix = (data.kineticDirection() != null && data.kineticDirection() != CreateKineticInspector.RotationDirection.STATIONARY)
                ? " " + data.kineticDirection().getLabel()
                : "";
            // Speed is shown as a magnitude, and the direction comes from the label suffix. For
            // example, a speed of -32.4 formats as "32 RPM" plus the label.
            compactMetricStr = String.format("%.0f RPM%s", Math.abs(data.kineticSpeed()), dirSuffix);
            compactMetricColor = kineticColor;
        } else if (data.itemThroughput() > 0.0f || (data.hasItems() && !data.hasFluids() && !data.hasChemicals() && !data.hasEnergy())) {
            compactMetricStr = formatItemRate(data.itemThroughput());
            compactMetricColor = itemsColor;
        } else if (data.fluidThroughput() > 0.0f || (data.hasFluids() && !data.hasChemicals() && !data.hasEnergy())) {
            compactMetricStr = formatFluidRate(data.fluidThroughput());
            compactMetricColor = fluidsColor;
        } else if (data.chemicalThroughput() > 0.0f || (data.hasChemicals() && !data.hasEnergy())) {
            // Chemical rates at or below 0.001 are treated as zero, so this branch can be entered
            // with a tiny positive throughput and still show the amount/capacity form.
            if (data.chemicalThroughput() > 0.001f) {
                compactMetricStr = formatChemicalRate(data.chemicalThroughput());
            } else if (data.chemicalCapacity() > 0) {
                compactMetricStr = "\uD83E\uDDEA " + MetricResolver.formatVolumeWithCapacity(data.chemicalAmount(), data.chemicalCapacity());
            } else {
                // No capacity and no throughput above 0.001: formatChemicalRate returns the
                // translated "none" text here.
                compactMetricStr = formatChemicalRate(data.chemicalThroughput());
            }
            compactMetricColor = chemicalsColor;
        } else if (data.hasEnergy() || data.energyDelta() != 0.0f) {
            compactMetricStr = formatEnergyRate(data.energyDelta());
            // The sign of energyDelta picks the color: positive, negative, or neutral when it is
            // exactly zero.
            compactMetricColor = data.energyDelta() > 0.0f ? positiveEnergyColor :
                                 (data.energyDelta() < 0.0f ? negativeEnergyColor : neutralEnergyColor);
        } else if (data.hasStorage()) {
            // Uses the raw netRate for the ETA, because buildRenderData has no access to the
            // smoothed rate kept in Entry.
            compactMetricStr = MetricResolver.formatCompactStorageSummary(
                data.storageCurrent(), 
                data.storageMax(), 
                data.isStorageInfinite(), 
                MetricResolver.calculateEta(data.storageCurrent(), data.storageMax(), data.netRate(), data.isStorageInfinite(), data.isStorageDraining())
            );
            compactMetricColor = MetricResolver.getStorageBarColor(data.storageCurrent(), data.storageMax(), data.isStorageInfinite());
        } else {
            // The translated idle text is resolved to a plain string here, so the compact metric
            // becomes a literal.
            compactMetricStr = Component.translatable("machinemetrics.state.idle").getString();
            compactMetricColor = idleColor;
        }

        Component compactTitleComp = Component.translatable("machinemetrics.hud.title");
        Component compactMetricComp = Component.literal(compactMetricStr);

        // Without a font, both widths default to 80.
        int compactTitleWidth = font != null ? font.width(compactTitleComp) : 80;
        int compactMetricWidth = font != null ? font.width(compactMetricStr) : 80;
        // Padding is 30, with a 110 minimum. Example: a 60 px title and a 90 px metric give
        // max(110, 90 + 30) = 120; with no font the result is max(110, 80 + 30) = 110.
        int compactWidth = Math.max(110, Math.max(compactTitleWidth, compactMetricWidth) + 30);
        // The compact box has a fixed height of two text lines plus padding, whatever the content.
        int compactHeight = 30;
        int compactBadgeColor = getStatusColor(data.bottleneckState());

        // 2. Resolve Detailed Header
        Component detailedTitleComp = Component.translatable("machinemetrics.hud.detailed_title");
        Component detailedStateComp = getStateComponent(data.bottleneckState());
        int detailedStateColor = getStatusColor(data.bottleneckState());

        // 3. Precompile Detailed Rows
        List<RenderRow> detailedRows = new ArrayList<>();

        // Kinetic metrics
        if (data.hasKinetic() || Math.abs(data.kineticSpeed()) > 0.0f || data.kineticCapacity() > 0.0f) {
            String dirSuffix = (data.kineticDirection() != null && data.kineticDirection() != CreateKineticInspector.RotationDirection.STATIONARY)
                ? " " + data.kineticDirection().getLabel()
                : "";
            String speedLabel = Component.translatable("machinemetrics.metrics.speed").getString() + ":";
            String speedVal = String.format("%.0f RPM%s", Math.abs(data.kineticSpeed()), dirSuffix);
            detailedRows.add(new RenderRow(
                Component.literal(speedLabel),
                Component.literal(speedVal),
                kineticColor,
                font != null ? font.width(speedVal) : 0
            ));

            float actualCapacity = data.kineticCapacity();
            float actualStress = data.kineticStress();
            
            String stressLabel = Component.translatable("machinemetrics.metrics.stress").getString() + ":";
            String stressVal;
            if (actualCapacity > 0) {
                // The stress share of capacity. Example: 256 stress on 512 capacity formats as
                // "256 / 512 SU (50%)"; %% prints a literal percent sign.
                float stressPct = (actualStress / actualCapacity) * 100.0f;
                stressVal = String.format("%.0f / %.0f SU (%.0f%%)", actualStress, actualCapacity, stressPct);
            } else if (actualStress > 0) {
                stressVal = String.format("%.0f SU", actualStress);
            } else {
                stressVal = "0 SU";
            }
            // Only the OVERLOADED state recolors the stress row; every other state keeps the
            // kinetic color.
            int stressColor = data.bottleneckState() == TelemetryData.BottleneckState.OVERLOADED ?
                ClientConfig.parseHexColor(ClientConfig.COLOR_STATE_OVERLOADED, 0xFF3333) :
                kineticColor;
            detailedRows.add(new RenderRow(
                Component.literal(stressLabel),
                Component.literal(stressVal),
                stressColor,
                font != null ? font.width(stressVal) : 0
            ));

            // The stress-impact row is added only above 0.001 SU, so blocks with no impact get no
            // empty row.
            if (data.kineticBlockStress() > 0.001f) {
                String impactLabel = Component.translatable("machinemetrics.metrics.stress_impact").getString() + ":";
                String impactVal = String.format("%.0f SU", data.kineticBlockStress());
                detailedRows.add(new RenderRow(
                    Component.literal(impactLabel),
                    Component.literal(impactVal),
                    kineticColor,
                    font != null ? font.width(impactVal) : 0
                ));
            }
        }
        
        // When idle, the item, fluid, chemical and energy rows are skipped. Kinetic, storage,
        // directional and side rows are still added below.
        if (data.bottleneckState() != TelemetryData.BottleneckState.IDLE) {
            // Items / Fluids / Chemicals / Energy
            if (data.hasItems() || data.itemThroughput() > 0) {
                String labelStr = Component.translatable("machinemetrics.metrics.items").getString() + ":";
                String valStr = formatItemRate(data.itemThroughput());
                detailedRows.add(new RenderRow(
                    Component.literal(labelStr),
                    Component.literal(valStr),
                    itemsColor,
                    font != null ? font.width(valStr) : 0
                ));
            }

            if (data.hasFluids() || data.fluidThroughput() > 0) {
                String labelStr = Component.translatable("machinemetrics.metrics.fluids").getString() + ":";
                String valStr;
                // With a known capacity the row shows the optional fluid name and the
                // amount/capacity, and the rate follows only when it is above 0.001; without a
                // capacity only the rate (or "none") is shown.
                if (data.fluidCapacity() > 0) {
                    String vol = MetricResolver.formatVolumeWithCapacity(data.fluidAmount(), data.fluidCapacity());
                    String namePart = (data.fluidName() != null && !data.fluidName().isEmpty()) ? data.fluidName() + " " : "";
                    valStr = data.fluidThroughput() > 0.001f ?
                        namePart + vol + " | " + formatFluidRate(data.fluidThroughput()) :
                        namePart + vol;
                } else {
                    valStr = formatFluidRate(data.fluidThroughput());
                }
                detailedRows.add(new RenderRow(
                    Component.literal(labelStr),
                    Component.literal(valStr),
                    fluidsColor,
                    font != null ? font.width(valStr) : 0
                ));
            }

            if (data.hasChemicals() || data.chemicalThroughput() > 0) {
                String labelStr = Component.translatable("machinemetrics.metrics.chemicals").getString() + ":";
                String valStr;
                if (data.chemicalCapacity() > 0) {
                    String vol = MetricResolver.formatVolumeWithCapacity(data.chemicalAmount(), data.chemicalCapacity());
                    // Same layout as fluids, but without a name part.
                    valStr = data.chemicalThroughput() > 0.001f ?
                        vol + " | " + formatChemicalRate(data.chemicalThroughput()) :
                        vol;
                } else {
                    valStr = formatChemicalRate(data.chemicalThroughput());
                }
                detailedRows.add(new RenderRow(
                    Component.literal(labelStr),
                    Component.literal(valStr),
                    chemicalsColor,
                    font != null ? font.width(valStr) : 0
                ));
            }

            if (data.hasEnergy() || data.energyDelta() != 0) {
                String labelStr = Component.translatable("machinemetrics.metrics.energy").getString() + ":";
                String valStr = formatEnergyRate(data.energyDelta());
                // Same sign-based color choice as the compact metric, using the separately parsed
                // positive color.
                int energyColor = data.energyDelta() > 0.0f ? detailedPositiveEnergyColor :
                                 (data.energyDelta() < 0.0f ? negativeEnergyColor : neutralEnergyColor);
                detailedRows.add(new RenderRow(
                    Component.literal(labelStr),
                    Component.literal(valStr),
                    energyColor,
                    font != null ? font.width(valStr) : 0
                ));
            }
        }

        if (data.hasStorage()) {
            // A null config value counts as enabled, so the row still shows if the setting is
            // unavailable.
            boolean showStorage = (ClientConfig.SHOW_STORAGE_CAPACITY == null) || ClientConfig.SHOW_STORAGE_CAPACITY.get();
            if (showStorage) {
                // The bar is carried entirely in the label with an empty value and width 0. The
                // layout loop measures the label, so the bar still counts toward the box width.
                String progressBar = MetricResolver.buildStorageProgressBar(data.storageCurrent(), data.storageMax(), data.isStorageInfinite());
                int barColor = MetricResolver.getStorageBarColor(data.storageCurrent(), data.storageMax(), data.isStorageInfinite());
                detailedRows.add(new RenderRow(
                    Component.literal(progressBar),
                    Component.literal(""),
                    barColor,
                    0
                ));
            }
            
            boolean showTimeToFull = (ClientConfig.SHOW_TIME_TO_FULL == null) || ClientConfig.SHOW_TIME_TO_FULL.get();
            if (showTimeToFull) {
                // Computed from the raw netRate, not the smoothed one, matching the compact
                // storage summary.
                MetricResolver.EtaResult eta = MetricResolver.calculateEta(
                    data.storageCurrent(), data.storageMax(), data.netRate(), data.isStorageInfinite(), data.isStorageDraining()
                );
                // A row is added only when an ETA exists. The FULL_IN type picks the "full in"
                // text; every other type uses "empty in".
                if (eta.hasEta()) {
                    Component etaComp = (eta.type() == MetricResolver.EtaType.FULL_IN)
                        ? Component.translatable("machinemetrics.hud.storage.full_in", eta.formatted())
                        : Component.translatable("machinemetrics.hud.storage.empty_in", eta.formatted());
                    int etaColor = MetricResolver.getEtaColor(eta.seconds());
                    detailedRows.add(new RenderRow(etaComp, Component.literal(""), etaColor, 0));
                }
            }
        }

        // Directional IO
        if (data.targetedFace() != null && data.targetedIo() != null && data.targetedIo() != DirectionalIo.NONE) {
            int ioColor = switch (data.targetedIo()) {
                case INPUT -> ClientConfig.parseHexColor(ClientConfig.COLOR_IO_INPUT, 0x4FC3F7);
                case OUTPUT -> ClientConfig.parseHexColor(ClientConfig.COLOR_IO_OUTPUT, 0xFFA726);
                case BIDIRECTIONAL -> ClientConfig.parseHexColor(ClientConfig.COLOR_IO_BIDIRECTIONAL, 0xCE93D8);
                default -> 0xFFFFFF;
            };

            // Produces text such as "▶ [NORTH] [" + IO component + "]", with the face name in
            // bold.
            MutableComponent faceLabel = Component.literal("▶ [")
                .append(Component.literal(data.targetedFace().getName().toUpperCase()).withStyle(ChatFormatting.BOLD))
                .append(Component.literal("] ["))
                .append(MetricResolver.getDirectionalIoComponent(data.targetedIo()))
                .append(Component.literal("]"));

            StringBuilder valSb = new StringBuilder();
            // Throughput is included only above 0.001. The state is included only when it is not
            // IDLE or OPTIMAL, so the value may end up empty.
            if (data.targetedThroughput() > 0.001f) {
                valSb.append(String.format("%.1f/s ", data.targetedThroughput()));
            }
            if (data.targetedState() != null && data.targetedState() != TelemetryData.BottleneckState.IDLE && data.targetedState() != TelemetryData.BottleneckState.OPTIMAL) {
                valSb.append("[").append(MetricResolver.getStateComponent(data.targetedState()).getString()).append("]");
            }
            // trim removes the trailing space left by the rate when no state follows it.
            String valStr = valSb.toString().trim();

            detailedRows.add(new RenderRow(
                faceLabel,
                Component.literal(valStr),
                ioColor,
                font != null ? font.width(valStr) : 0
            ));
        }

        // Side rates summary
        if (data.hasActiveSides()) {
            // Direction.values() yields the six faces, and each side list below can hold at most
            // six entries.
            Direction[] directions = Direction.values();
            List<Direction> activeItemSides = new ArrayList<>();
            List<Direction> activeFluidSides = new ArrayList<>();
            List<Direction> activeChemicalSides = new ArrayList<>();

            Float firstItemRate = null;
            Float firstFluidRate = null;
            Float firstChemicalRate = null;
            boolean allItemRatesEqual = true;
            boolean allFluidRatesEqual = true;
            boolean allChemicalRatesEqual = true;

            for (Direction dir : directions) {
                float itemVal = data.getItemSideRate(dir);
                float fluidVal = data.getFluidSideRate(dir);
                float chemVal = data.getChemicalSideRate(dir);

                // Side rates use a 0.01 threshold, higher than the 0.001 used for totals, so very
                // small per-side flows are ignored.
                if (itemVal > 0.01f) {
                    activeItemSides.add(dir);
                    if (firstItemRate == null) {
                        firstItemRate = itemVal;
                    } else if (Math.abs(firstItemRate - itemVal) > 0.01f) {
                        allItemRatesEqual = false;
                    }
                }
                if (fluidVal > 0.01f) {
                    activeFluidSides.add(dir);
                    if (firstFluidRate == null) {
                        firstFluidRate = fluidVal;
                    } else if (Math.abs(firstFluidRate - fluidVal) > 0.01f) {
                        allFluidRatesEqual = false;
                    }
                }
                if (chemVal > 0.01f) {
                    activeChemicalSides.add(dir);
                    if (firstChemicalRate == null) {
                        firstChemicalRate = chemVal;
                    } else if (Math.abs(firstChemicalRate - chemVal) > 0.01f) {
                        allChemicalRatesEqual = false;
                    }
                }
            }

            // Grouping needs every resource type to be either absent or active on all six faces at
            // one rate, and at least one type must be present. Example: items at 4.0 on all six
            // faces and no fluids or chemicals give one "all sides" row; items on only five faces
            // give per-side rows.
            boolean canGroupAll = (activeItemSides.isEmpty() || (activeItemSides.size() == 6 && allItemRatesEqual)) &&
                                  (activeFluidSides.isEmpty() || (activeFluidSides.size() == 6 && allFluidRatesEqual)) &&
                                  (activeChemicalSides.isEmpty() || (activeChemicalSides.size() == 6 && allChemicalRatesEqual)) &&
                                  !(activeItemSides.isEmpty() && activeFluidSides.isEmpty() && activeChemicalSides.isEmpty());

            if (canGroupAll) {
                String allSidesLabel = Component.translatable("machinemetrics.metrics.all_sides").getString();
                StringBuilder summaryText = new StringBuilder("  └ [").append(allSidesLabel).append("] ");
                // The shared rate is the first face's rate, which the equality check kept within
                // 0.01 of every other face.
                if (firstItemRate != null) summaryText.append(String.format("📦 %s ", formatItemRate(firstItemRate)));
                if (firstFluidRate != null) summaryText.append(String.format("💧 %s ", formatFluidRate(firstFluidRate)));
                if (firstChemicalRate != null) summaryText.append(String.format("🧪 %s", formatChemicalRate(firstChemicalRate)));
                // A colon is appended to the trimmed text, and the row has an empty value of width
                // 0.
                String labelStr = summaryText.toString().trim() + ":";
                detailedRows.add(new RenderRow(Component.literal(labelStr), Component.literal(""), sideColor, 0));
            } else {
                for (Direction dir : directions) {
                    float itemVal = data.getItemSideRate(dir);
                    float fluidVal = data.getFluidSideRate(dir);
                    float chemVal = data.getChemicalSideRate(dir);

                    boolean isTargetedFace = data.targetedFace() != null && dir == data.targetedFace();
                    // The targeted face is left out of the per-side list whenever it has any side
                    // flow or a targeted throughput above 0.001.
                    boolean hasTargetedIo = isTargetedFace && (data.targetedThroughput() > 0.001f || itemVal > 0.01f || fluidVal > 0.01f || chemVal > 0.01f);

                    if (hasTargetedIo) continue;

                    // A face gets a row only if at least one of its rates passes 0.01, and that
                    // row lists only the rates that pass.
                    if (itemVal > 0.01f || fluidVal > 0.01f || chemVal > 0.01f) {
                        StringBuilder sideText = new StringBuilder();
                        sideText.append("  └ [").append(dir.getName().toUpperCase()).append("] ");
                        if (itemVal > 0.01f) sideText.append(String.format("📦 %s ", formatItemRate(itemVal)));
                        if (fluidVal > 0.01f) sideText.append(String.format("💧 %s ", formatFluidRate(fluidVal)));
                        if (chemVal > 0.01f) sideText.append(String.format("🧪 %s", formatChemicalRate(chemVal)));
                        String labelStr = sideText.toString().trim() + ":";
                        detailedRows.add(new RenderRow(Component.literal(labelStr), Component.literal(""), sideColor, 0));
                    }
                }
            }
        }

        // Calculate detailed overall box width/height
        int headerLineWidth = (font != null ? font.width(detailedTitleComp) + font.width(detailedStateComp) : 100) + 20;
        int maxRowWidth = 0;
        for (RenderRow row : detailedRows) {
            int labelW = font != null ? font.width(row.labelComp()) : 0;
            // Each row's width is its label width plus its value width plus 20 px padding. Without
            // a font both widths are 0, so rows contribute only the padding.
            int rowW = labelW + row.valueWidth() + 20;
            if (rowW > maxRowWidth) maxRowWidth = rowW;
        }
        // The detailed box is never narrower than 140 px.
        int detailedWidth = Math.max(140, Math.max(headerLineWidth, maxRowWidth));
        int lineHeight = 12;
        // Each row adds 12 px to a 24 px base. Example: 3 rows give 24 + 36 = 60, and no rows give
        // 22.
        int detailedHeight = detailedRows.isEmpty() ? 22 : 24 + detailedRows.size() * lineHeight;

        return new CachedHudRenderData(
            data,
            compactTitleComp,
            compactMetricComp,
            compactMetricColor,
            compactWidth,
            compactHeight,
            compactBadgeColor,
            detailedTitleComp,
            detailedStateComp,
            detailedStateColor,
            detailedRows,
            detailedWidth,
            detailedHeight,
            headerColor
        );
    }

    /**
     * Maps each bottleneck state to its translated label. The switch covers every constant and
     * needs a non-null state.
     */
    static Component getStateComponent(TelemetryData.BottleneckState state) {
        return switch (state) {
            case OPTIMAL -> Component.translatable("machinemetrics.state.optimal");
            case STARVED -> Component.translatable("machinemetrics.state.starved");
            case CLOGGED -> Component.translatable("machinemetrics.state.clogged");
            case OVERLOADED -> Component.translatable("machinemetrics.state.overloaded");
            case IDLE -> Component.translatable("machinemetrics.state.idle");
        };
    }

    /**
     * Maps each state to its config color, with a hex fallback per state. The same color is used
     * for the compact badge and the detailed state text.
     */
    static int getStatusColor(TelemetryData.BottleneckState state) {
        return switch (state) {
            case OPTIMAL -> ClientConfig.parseHexColor(ClientConfig.COLOR_STATE_OPTIMAL, 0x55FF55);
            case STARVED -> ClientConfig.parseHexColor(ClientConfig.COLOR_STATE_STARVED, 0xFFFF55);
            case CLOGGED -> ClientConfig.parseHexColor(ClientConfig.COLOR_STATE_CLOGGED, 0xFF5555);
            case OVERLOADED -> ClientConfig.parseHexColor(ClientConfig.COLOR_STATE_OVERLOADED, 0xFF3333);
            case IDLE -> ClientConfig.parseHexColor(ClientConfig.COLOR_STATE_IDLE, 0xAAAAAA);
        };
    }

    /**
     * Rates at or below 0.001 return the translated "none" text. Below 1 there are two decimals
     * (0.25 gives "0.25 /s"), otherwise one (12.34 gives "12.3 /s").
     */
    private static String formatItemRate(float rate) {
        if (rate <= 0.001f) return Component.translatable("machinemetrics.metrics.none").getString();
        if (rate < 1.0f) return String.format("%.2f /s", rate);
        return String.format("%.1f /s", rate);
    }

    /**
     * The sign comes from the prefix and the magnitude from absRate. Examples: -2500 gives "-2.5
     * kFE/t", 3,200,000 gives "+3.20 MFE/t", and 0.5 gives "+0.50 FE/t".
     */
    static String formatEnergyRate(float rate) {
        float absRate = Math.abs(rate);
        if (absRate <= 0.001f) return Component.translatable("machinemetrics.metrics.none").getString();
        String prefix = rate > 0 ? "+" : (rate < 0 ? "-" : "");
        if (absRate >= 1_000_000.0f) {
            return String.format("%s%.2f MFE/t", prefix, absRate / 1_000_000.0f);
        } else if (absRate >= 1_000.0f) {
            return String.format("%s%.1f kFE/t", prefix, absRate / 1_000.0f);
        } else if (absRate < 1.0f) {
            return String.format("%s%.2f FE/t", prefix, absRate);
        } else {
            return String.format("%s%.0f FE/t", prefix, absRate);
        }
    }

    /**
     * The input is in mB per second, and from 1000 up it switches to buckets: 1500 gives "1.50
     * B/s", 0.5 gives "0.50 mB/s", and 250 gives "250.0 mB/s".
     */
    private static String formatFluidRate(float rate) {
        if (rate <= 0.001f) return Component.translatable("machinemetrics.metrics.none").getString();
        if (rate >= 1000.0f) {
            return String.format("%.2f B/s", rate / 1000.0f);
        } else if (rate < 1.0f) {
            return String.format("%.2f mB/s", rate);
        } else {
            return String.format("%.1f mB/s", rate);
        }
    }

    /**
     * Uses the same thresholds and units as formatFluidRate, so chemical and fluid rates read
     * alike on the HUD.
     */
    private static String formatChemicalRate(float rate) {
        if (rate <= 0.001f) return Component.translatable("machinemetrics.metrics.none").getString();
        if (rate >= 1000.0f) {
            return String.format("%.2f B/s", rate / 1000.0f);
        } else if (rate < 1.0f) {
            return String.format("%.2f mB/s", rate);
        } else {
            return String.format("%.1f mB/s", rate);
        }
    }
}
