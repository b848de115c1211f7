/*
 * Turns raw machine telemetry into HUD text and colours. It holds formatters for numbers, storage,
 * volumes, rates and durations, colour pickers that read ClientConfig thresholds, and the maths
 * for ETAs and rate smoothing. resolveTemplate is the hub: it reads the TelemetryData fields, runs
 * each one through the matching formatter, replaces any category the server disabled with a
 * translated label, and then fills every {placeholder} in the template. Every member is static and
 * keeps no state between calls. smoothRate keeps its history only through the caller, who passes
 * the previous smoothed value back in with each new sample.
 */
package com.pelvatec.machinemetrics.client;

import com.pelvatec.machinemetrics.compat.ae2.AE2NetworkInspector;
import com.pelvatec.machinemetrics.compat.create.CreateKineticInspector;
import com.pelvatec.machinemetrics.compat.infohud.InfoHudDetector;
import com.pelvatec.machinemetrics.compat.storage.SophisticatedStorageAdapter;
import com.pelvatec.machinemetrics.config.ClientConfig;
import com.pelvatec.machinemetrics.telemetry.DirectionalIo;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stateless helper holder. Config-dependent values such as colours, thresholds and the AE power
 * unit are read again from ClientConfig on every call, so config edits show up on the next frame
 * without any cache to reset.
 */
public class MetricResolver {

    /**
     * Bar length used by the short buildStorageProgressBar overload, counted in block characters
     * and not including the brackets or the trailing text.
     */
    public static final int    DEFAULT_STORAGE_BAR_LENGTH = 10;
    /**
     * A value for the alpha parameter of smoothRate: 0.15 gives the newest sample 15% weight and
     * keeps 85% of the previous smoothed value.
     */
    public static final float  DEFAULT_SMOOTHING_ALPHA    = 0.15f;

    /**
     * Last-resort name, returned only when a block's name is an unresolved format string, no
     * storage display name exists and the registry gives no id.
     */
    public static final String DEFAULT_BLOCK_NAME         = "Oak netherite chest";

    // ==================== NUMBER FORMATTING ====================

    public static String formatCompactNumber(float value) {
        // NaN shows as "0" rather than "NaN", so a missing or undefined reading does not leak into
        // the HUD.
        if (Float.isNaN(value)) return "0";

        if (Float.isInfinite(value)) return "∞";

        float abs = Math.abs(value);

        // Thresholds are checked largest first on the absolute value, so negatives keep their
        // sign, e.g. -2500f gives "-2.5k" and 1_500_000f gives "1.5M".
        if (abs >= 1_000_000_000f)
            return String.format(Locale.ROOT, "%.1fG", value / 1_000_000_000f);
        if (abs >= 1_000_000f)
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000f);
        if (abs >= 1_000f)
            return String.format(Locale.ROOT, "%.1fk", value / 1_000f);
        // Small fractions keep one decimal, e.g. 0.5f gives "0.5", while values at or below 0.001
        // fall through and print as "0".
        if (abs < 1f && abs > 0.001f)
            return String.format(Locale.ROOT, "%.1f", value);

        // Values in [1, 1000) are rounded to a whole number, e.g. 42.7f gives "43" and 999.6f
        // gives "1000".
        return String.format(Locale.ROOT, "%.0f", value);
    }

    public static String formatCompactNumber(long value) {
        // Negative counts and anything from Long.MAX_VALUE / 2 upward are treated as sentinel
        // "infinite" values and show as "∞". Other values go through float, so very large counts
        // lose precision, which the one-decimal output hides.
        if (value >= Long.MAX_VALUE / 2 || value < 0) return "∞";
        return formatCompactNumber((float) value);
    }

    /**
     * Same sentinel rule as formatCompactNumber(long), with an extra explicit isInfinite flag for
     * storages that report unlimited capacity.
     */
    public static String formatStorageNumber(long value, boolean isInfinite) {
        if (isInfinite || value >= Long.MAX_VALUE / 2 || value < 0) return "∞";
        return formatCompactNumber(value);
    }

    public static String formatStorageCount(long value, boolean isInfinite) {
        if (isInfinite || value >= Long.MAX_VALUE / 2 || value < 0) return "∞";

        // Below ten million the exact count is shown with grouping commas, e.g. 1234567 gives
        // "1,234,567". From ten million upward it switches to compact form, e.g. 12_000_000 gives
        // "12.0M".
        if (value >= 10_000_000) return formatCompactNumber(value);
        return String.format(Locale.ROOT, "%,d", value);
    }

    public static String formatStoragePercent(long current, long max, boolean isInfinite) {
        if (isInfinite || max >= Long.MAX_VALUE / 2) return "∞";
        if (max <= 0) return "0%";

        // The division is done in double so that long-by-long division does not truncate to 0 or
        // 1. For example, 750 of 1000 gives "75.0%". Overfull storage is not clamped here, unlike
        // the progress bar.
        float pct = (float) (current / (double) max * 100.0);
        return String.format(Locale.ROOT, "%.1f%%", pct);
    }

    public static String buildStorageProgressBar(long current, long max, boolean isInfinite) {
        return buildStorageProgressBar(current, max, isInfinite, DEFAULT_STORAGE_BAR_LENGTH);
    }

    /**
     * Builds a text bar of filled and empty blocks followed by a percentage and exact counts. For
     * example, current 3, max 10 and length 10 gives "[███░░░░░░░] 30.0% (3 / 10)".
     */
    public static String buildStorageProgressBar(long current, long max, boolean isInfinite, int barLength) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        if (isInfinite || max >= Long.MAX_VALUE / 2) {
            // The infinite bar is drawn fully filled, with at least one block even when barLength
            // is zero or negative.
            sb.append("█".repeat(Math.max(1, barLength)));
            sb.append("] ∞% (∞ / ∞)");
            return sb.toString();
        }

        // The ratio is clamped to [0, 1], so overfull or negative current values still draw a
        // valid bar. A max of zero or less is treated as empty.
        double ratio = max <= 0 ? 0 : Math.max(0, Math.min(1.0, current / (double) max));

        int filled = (int) Math.round(ratio * barLength);
        // Clamping again after rounding keeps filled within [0, barLength], so the repeat counts
        // below can never go negative.
        filled = Math.max(0, Math.min(barLength, filled));
        int unfilled = barLength - filled;

        sb.append("█".repeat(filled));
        sb.append("░".repeat(unfilled));

        sb.append("] ");

        sb.append(String.format(Locale.ROOT, "%.1f%%", ratio * 100));
        // The counts show the raw current, not the clamped ratio, so an overfull store can read
        // "100.0% (12 / 10)".
        sb.append(String.format(Locale.ROOT, " (%s / %s)",
                formatStorageCount(current, false),
                formatStorageCount(max, false)));

        return sb.toString();
    }

    /**
     * Chooses the storage bar colour from fill level. Unparseable config colours fall back to the
     * hex defaults given here.
     */
    public static int getStorageBarColor(long current, long max, boolean isInfinite) {
        int normalColor   = ClientConfig.parseHexColor(ClientConfig.COLOR_STORAGE_NORMAL,   0x55FF55);
        int warningColor  = ClientConfig.parseHexColor(ClientConfig.COLOR_STORAGE_WARNING,  0xFFA726);
        int criticalColor = ClientConfig.parseHexColor(ClientConfig.COLOR_STORAGE_CRITICAL, 0xFF5555);

        if (isInfinite || max <= 0) return normalColor;

        // When a threshold config entry is null, the literal defaults of 80% for warning and 95%
        // for critical apply.
        double warningThreshold  = ClientConfig.STORAGE_WARNING_THRESHOLD  != null ? ClientConfig.STORAGE_WARNING_THRESHOLD.get()  : 80.0;
        double criticalThreshold = ClientConfig.STORAGE_CRITICAL_THRESHOLD != null ? ClientConfig.STORAGE_CRITICAL_THRESHOLD.get() : 95.0;

        double pct = (current / (double) max) * 100.0;
        // Critical is checked before warning, so a fill of 96% returns criticalColor even though
        // it also passes the warning threshold.
        if (pct >= criticalThreshold) return criticalColor;
        if (pct >= warningThreshold)  return warningColor;
        return normalColor;
    }

    public static int getEtaColor(long seconds) {
        int normalColor   = ClientConfig.parseHexColor(ClientConfig.COLOR_ETA_NORMAL,   0x55FF55);
        int warningColor  = ClientConfig.parseHexColor(ClientConfig.COLOR_ETA_WARNING,  0xFFA726);
        int criticalColor = ClientConfig.parseHexColor(ClientConfig.COLOR_ETA_CRITICAL, 0xFF3333);

        // A negative seconds value means there is no ETA, as produced by calculateEta for
        // STATIONARY or INFINITE, and it gets the calm colour.
        if (seconds < 0) return normalColor;

        int warningSeconds  = ClientConfig.ETA_WARNING_THRESHOLD_SECONDS  != null ? ClientConfig.ETA_WARNING_THRESHOLD_SECONDS.get()  : 60;
        int criticalSeconds = ClientConfig.ETA_CRITICAL_THRESHOLD_SECONDS != null ? ClientConfig.ETA_CRITICAL_THRESHOLD_SECONDS.get() : 15;

        // With the defaults of 60 s and 15 s: 10 s flashes, 30 s is warning and 90 s is normal.
        if (seconds < criticalSeconds) {
            // Wall-clock time split into 400 ms slots makes the colour alternate between critical
            // and warning every 400 ms, with no stored timer state.
            boolean flash = (System.currentTimeMillis() / 400) % 2 == 0;
            return flash ? criticalColor : warningColor;
        } else if (seconds < warningSeconds) {
            return warningColor;
        }
        return normalColor;
    }

    // ==================== COMPACT FORMATTERS ====================

    public static String formatCompactStorage(long current, long max, boolean isInfinite) {
        // Short form for tight layouts: a box icon followed by the percentage from
        // formatStoragePercent, e.g. "📦 75.0%".
        return "📦 " + formatStoragePercent(current, max, isInfinite);
    }

    public static String formatCompactEta(EtaResult eta) {
        // A null result, or one that is STATIONARY or INFINITE, shows a dash instead of a
        // duration.
        if (eta == null || !eta.hasEta()) return "—";
        return "⏳ " + eta.formatted();
    }

    public static String formatCompactStorageSummary(long current, long max,
                                                     boolean isInfinite, EtaResult eta) {
        String storagePart = formatCompactStorage(current, max, isInfinite);
        // The ETA segment is added only when there is a real countdown, so a stationary store
        // shows just the percentage.
        if (eta != null && eta.hasEta()) {
            return storagePart + " | " + formatCompactEta(eta);
        }
        return storagePart;
    }

    // ==================== ETA CALCULATION ====================

    public enum EtaType {
        /**
         * Only FULL_IN and EMPTY_IN carry a usable seconds count. calculateEta builds STATIONARY
         * and INFINITE results with -1.
         */
        FULL_IN,
        EMPTY_IN,
        STATIONARY,
        INFINITE
    }

    /**
     * Pairs the ETA kind with whole seconds. formatted relies on formatDuration turning -1 into
     * "—".
     */
    public record EtaResult(EtaType type, long seconds) {

        public boolean hasEta() {
            return type == EtaType.FULL_IN || type == EtaType.EMPTY_IN;
        }

        public String formatted() {
            return formatDuration(seconds);
        }
    }

    /**
     * Estimates seconds until the store fills or empties from a per-second net rate. A positive
     * rate fills unless isDraining is set; a negative rate, or isDraining set, counts down to
     * empty.
     */
    public static EtaResult calculateEta(long current, long max, float netRate,
                                         boolean isInfinite, boolean isDraining) {

        // Infinite or sentinel-sized capacity has no meaningful fill time, so the result is
        // INFINITE with -1 seconds.
        if (isInfinite || max >= Long.MAX_VALUE / 2 || max < 0) {
            return new EtaResult(EtaType.INFINITE, -1);
        }

        // Rates whose magnitude is 0.001 or less, and NaN or infinite rates, count as no movement.
        // This also avoids dividing by a near-zero rate below.
        if (Float.isNaN(netRate) || Float.isInfinite(netRate) ||
                Math.abs(netRate) <= 0.001f) {
            return new EtaResult(EtaType.STATIONARY, -1);
        }

        // isDraining overrides the sign of the rate: a positive rate with isDraining true takes
        // the empty branch and uses the rate's magnitude.
        if (netRate > 0 && !isDraining) {
            if (current >= max) {
                return new EtaResult(EtaType.FULL_IN, 0);
            }
            long remaining = Math.max(0, max - current);
            // Example: current 200, max 1000 and a rate of 16 per second leaves 800 remaining, and
            // 800 / 16 gives FULL_IN 50 s.
            long sec = Math.round(remaining / (double) netRate);
            return new EtaResult(EtaType.FULL_IN, Math.max(0, sec));
        } else {
            if (current <= 0) {
                return new EtaResult(EtaType.EMPTY_IN, 0);
            }
            float absRate = Math.abs(netRate);
            // Example: current 300 and a rate of -4 per second gives 300 / 4, so EMPTY_IN 75 s. A
            // store already at zero or below reports 0 seconds at once.
            long sec = Math.round(current / (double) absRate);
            return new EtaResult(EtaType.EMPTY_IN, Math.max(0, sec));
        }
    }

    // ==================== RATE SMOOTHING ====================

    public static float smoothRate(float instantRate, float prevSmoothRate,
                                   float alpha, boolean isFirstSample) {
        // A NaN sample is ignored. The previous value is kept, or 0 on the very first sample, so
        // one bad reading cannot poison the average.
        if (Float.isNaN(instantRate)) {
            return isFirstSample ? 0f : prevSmoothRate;
        }
        // The first real sample seeds the average directly instead of blending with an undefined
        // previous value.
        if (isFirstSample) return instantRate;

        // Alpha is clamped to [0.01, 1] so the average always moves. Example: instant 10, previous
        // 0 and alpha 0.15 gives 1.5.
        float effectiveAlpha = Math.max(0.01f, Math.min(1.0f, alpha));
        float smoothed = effectiveAlpha * instantRate + (1 - effectiveAlpha) * prevSmoothRate;

        // Tiny remainders snap to exactly 0, so a decaying average eventually reads as stationary
        // in calculateEta instead of trailing off forever.
        if (Math.abs(smoothed) < 0.001f) return 0f;
        return smoothed;
    }

    // ==================== DURATION FORMATTING ====================

    public static String formatDuration(long seconds) {
        // Negative input means no duration and prints "—". Under a minute it prints plain seconds,
        // e.g. "45s".
        if (seconds < 0) return "—";
        if (seconds < 60) return String.format(Locale.ROOT, "%ds", seconds);

        final long MINUTE = 60;
        final long HOUR   = 3600;
        final long DAY    = 86400;
        // Fixed average lengths in seconds: MONTH is 2,630,016 and YEAR is 31,557,600. Calendar
        // months are not used.
        final long MONTH  = Math.round(2.630016e6);
        final long YEAR   = Math.round(3.15576e7);

        long[] units = {YEAR, MONTH, DAY, HOUR, MINUTE, 1L};
        String[] labels = {"y", "mo", "d", "h", "m", "s"};

        long remaining = seconds;
        StringBuilder sb = new StringBuilder();
        int shown = 0;

        // Units are tried from largest to smallest and output stops after three non-zero units.
        // Example: 3725 gives "1h 2m 5s", while 90061 gives "1d 1h 1m" and drops the trailing
        // second.
        for (int i = 0; i < units.length && shown < 3; i++) {
            long value = remaining / units[i];
            // Subtracting each unit's share leaves only the lower-order remainder for the next
            // unit.
            remaining -= value * units[i];

            // Zero-valued units are never printed, so 3600 gives "1h" rather than "1h 0m 0s", and
            // skipped units do not count towards the three-unit limit.
            if (value > 0 || shown != 0) {
                if (value > 0) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(value).append(labels[i]);
                    shown++;
                }
            }
        }

        return sb.length() > 0 ? sb.toString() : "0s";
    }

    public static String formatEta(long seconds) {
        return formatDuration(seconds);
    }

    /**
     * Float durations are rounded to the nearest second. NaN and negative values print "—", as
     * formatDuration does for negatives.
     */
    public static String formatEta(float seconds) {
        if (Float.isNaN(seconds) || seconds < 0) return "—";
        return formatDuration(Math.round(seconds));
    }

    // ==================== RATE & HEADROOM FORMATTERS ====================

    public static String formatHeadroom(float headroom) {
        // Spare capacity is marked with a leading "+", e.g. 1500f gives "+1.5k". Zero and negative
        // values keep formatCompactNumber's own form.
        if (headroom > 0.001f) return "+" + formatCompactNumber(headroom);
        return formatCompactNumber(headroom);
    }

    public static String formatItemRate(float rate) {
        // Rates at or below 0.001, including negatives, print as zero. Sub-unit rates get two
        // decimals, e.g. 0.25 gives "0.25 /s", and larger rates get one, e.g. 12.34 gives "12.3
        // /s".
        if (rate <= 0.001f) return "0.0 /s";
        if (rate < 1f) return String.format(Locale.ROOT, "%.2f /s", rate);
        return String.format(Locale.ROOT, "%.1f /s", rate);
    }

    public static String formatFluidRate(float rate) {
        if (rate <= 0.001f) return "0.0 mB/s";
        // From 1000 mB/s upward the unit switches to buckets, e.g. 2500 gives "2.50 B/s".
        if (rate >= 1000f) return String.format(Locale.ROOT, "%.2f B/s", rate / 1000f);
        if (rate < 1f) return String.format(Locale.ROOT, "%.2f mB/s", rate);
        return String.format(Locale.ROOT, "%.1f mB/s", rate);
    }

    /**
     * Chemical rates share the millibucket formatting and thresholds of fluid rates.
     */
    public static String formatChemicalRate(float rate) {
        return formatFluidRate(rate);
    }

    public static String formatVolume(long millibuckets) {
        if (millibuckets < 0) return "0 mB";
        // Volumes in millibuckets: 1500 gives "1.50 B" and 250 gives "250 mB". Negative amounts
        // print as "0 mB".
        if (millibuckets >= 1000) return String.format(Locale.ROOT, "%.2f B", millibuckets / 1000.0);
        return String.format(Locale.ROOT, "%,d mB", millibuckets);
    }

    public static String formatChemicalVolume(long amount, long capacity) {
        // Without a positive capacity only the amount is shown. Unlike formatVolumeWithCapacity,
        // there is no infinite check.
        if (capacity <= 0) return formatVolume(amount);
        return formatVolume(amount) + " / " + formatVolume(capacity);
    }

    public static String formatVolumeWithCapacity(long amount, long capacity) {
        // Capacities at Integer.MAX_VALUE or above are treated as unlimited tanks, so both sides
        // show "∞".
        if (isInfiniteVolume(capacity)) return "∞ / ∞";
        if (capacity <= 0) return formatVolume(amount);
        return formatVolume(amount) + " / " + formatVolume(capacity);
    }

    public static boolean isInfiniteVolume(long capacity) {
        // Capacity sentinel test: any value of Integer.MAX_VALUE or more counts as infinite.
        return capacity >= Integer.MAX_VALUE || capacity >= Long.MAX_VALUE / 2;
    }

    public static String resolveRotationDirection(CreateKineticInspector.RotationDirection dir,
                                                  float speed) {
        // An explicit direction from telemetry wins. Otherwise the label is derived from the speed
        // through RotationDirection.fromSpeed.
        if (dir != null) return dir.getLabel();
        return CreateKineticInspector.RotationDirection.fromSpeed(speed).getLabel();
    }

    // ==================== STATE ====================

    public static MutableComponent getStateComponent(TelemetryData.BottleneckState state) {
        // A null state is shown the same way as IDLE, in grey, so a missing reading never throws.
        if (state == null) return Component.translatable("machinemetrics.state.idle").withStyle(ChatFormatting.GRAY);
        return switch (state) {
            case OPTIMAL    -> Component.translatable("machinemetrics.state.optimal").withStyle(ChatFormatting.GREEN);
            case STARVED    -> Component.translatable("machinemetrics.state.starved").withStyle(ChatFormatting.YELLOW);
            case CLOGGED    -> Component.translatable("machinemetrics.state.clogged").withStyle(ChatFormatting.RED);
            case OVERLOADED -> Component.translatable("machinemetrics.state.overloaded").withStyle(ChatFormatting.RED);
            case IDLE       -> Component.translatable("machinemetrics.state.idle").withStyle(ChatFormatting.GRAY);
        };
    }

    public static MutableComponent getDirectionalIoComponent(DirectionalIo io) {
        // The translation key is built from the DirectionalIo label, so each label needs a
        // matching "machinemetrics.io.<label>" lang entry.
        return Component.translatable("machinemetrics.io." + io.getLabel());
    }

    /**
     * Plain-string version of getStateComponent for text templates. The colour is prepended as a
     * legacy formatting-code string, because the result is spliced into a String rather than a
     * Component.
     */
    public static String resolveStateLabelWithFormatting(TelemetryData.BottleneckState state) {
        if (state == null) return ChatFormatting.GRAY + Component.translatable("machinemetrics.state.idle").getString();
        return switch (state) {
            case OPTIMAL    -> ChatFormatting.GREEN  + Component.translatable("machinemetrics.state.optimal").getString();
            case STARVED    -> ChatFormatting.YELLOW + Component.translatable("machinemetrics.state.starved").getString();
            case CLOGGED    -> ChatFormatting.RED    + Component.translatable("machinemetrics.state.clogged").getString();
            case OVERLOADED -> ChatFormatting.RED    + Component.translatable("machinemetrics.state.overloaded").getString();
            case IDLE       -> ChatFormatting.GRAY   + Component.translatable("machinemetrics.state.idle").getString();
        };
    }

    // ==================== BLOCK NAME RESOLUTION ====================
    /**
     *
     * @param level  client level; when null the HUD title is returned
     * @param pos    block position; when null the HUD title is returned
     * @return block name, or its registry id when the name is an unresolved format string
     *         and no storage display name is available
     */
    public static String getBlockOrMachineName(Level level, BlockPos pos) {
        if (level == null || pos == null) return Component.translatable("machinemetrics.hud.title").getString();

        BlockState state = level.getBlockState(pos);
        // Air, such as a block broken since the last lookup, gets the generic HUD title instead of
        // a block name.
        if (state.isAir()) return Component.translatable("machinemetrics.hud.title").getString();

        // getString resolves the translation on the client, so an untranslated name can come back
        // with its raw %-placeholders still in it.
        String name = state.getBlock().getName().getString();

        // A block name containing %s/%d/%f/etc. is a raw format string
        // rather than a properly resolved name.
        if (containsFormatPlaceholder(name)) {
            // Try the storage adapter's display name
            String resolved = resolveStorageDisplayName(level, pos);
            if (resolved != null && !resolved.isEmpty()) return resolved;
            // no display name available: the block's registry id names it
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            // Example: a name that resolves to "Chest %s" with no storage display name returns the
            // block's registry id as text.
            return id != null ? id.toString() : DEFAULT_BLOCK_NAME;
        }

        return name;
    }

    // calls SophisticatedStorageAdapter for client-side block entity display name.
    private static String resolveStorageDisplayName(Level level, BlockPos pos) {
        // Throwable is caught, so any failure inside the adapter, including a linkage error,
        // simply means no display name and the caller moves on to the registry id.
        try {
            Optional<String> ss = SophisticatedStorageAdapter.resolveDisplayName(level, pos);
            if (ss.isPresent() && !ss.get().isEmpty()) return ss.get();
        } catch (Throwable ignored) {

        }
        return null;
    }

    private static boolean containsFormatPlaceholder(String name) {
        if (name == null) return false;
        // Scans each '%' together with the character after it. Example: "Chest %s" and "%1$s"
        // match, "100% oak" does not, and a '%' at the very end is never checked.
        for (int i = 0; i + 1 < name.length(); i++) {
            if (name.charAt(i) == '%') {
                char next = name.charAt(i + 1);
                if (next == 's' || next == 'd' || next == 'f' ||
                        next == 'b' || next == 'n' || (next >= '0' && next <= '9') || next == '$') {
                    return true;
                }
            }
        }
        return false;
    }

    // ==================== TEMPLATE RESOLUTION ====================

    public static String resolveTemplate(String template, String blockName, TelemetryData data) {
        return resolveTemplate(template, blockName, data, null);
    }

    /**
     * Fills the template from one telemetry snapshot. Every placeholder value is formatted first,
     * then the values are substituted in a single replace chain. A supplied eta is used as is;
     * otherwise it is computed from the snapshot. A null data falls back to zeros and dashes.
     */
    public static String resolveTemplate(String template, String blockName, TelemetryData data, EtaResult eta) {
        if (template == null || template.isEmpty()) return "";

        // The speed is shown as its magnitude, while dirStr still receives the signed speed so the
        // direction can be derived from the sign.
        float speed           = data != null ? Math.abs(data.kineticSpeed()) : 0f;
        String speedStr       = String.format(Locale.ROOT, "%.1f", speed);
        String dirStr         = resolveRotationDirection(data != null ? data.kineticDirection() : null,
                data != null ? data.kineticSpeed() : 0f);

        float stress          = data != null ? data.kineticStress()   : 0f;
        float cap             = data != null ? data.kineticCapacity() : 0f;
        // Headroom is clamped at 0, so an overstressed network shows "0" rather than a negative or
        // "+" value.
        float headroom        = Math.max(0, cap - stress);

        // Example: stress 768 and capacity 1024 gives a load of 75, shown as "75". A capacity of
        // 0.001 or less yields 0% and avoids dividing by zero.
        float loadPct         = cap > 0.001f ? (stress / cap) * 100f : 0f;

        String stressStr      = formatCompactNumber(stress);
        String capStr         = formatCompactNumber(cap);
        String headroomStr    = formatHeadroom(headroom);
        String loadPctStr     = String.format(Locale.ROOT, "%.0f", loadPct);
        String stateStr       = resolveStateLabelWithFormatting(data != null ? data.bottleneckState() : TelemetryData.BottleneckState.IDLE);

        boolean itemsDisabled    = data != null && data.isItemsDisabledByServer();
        boolean fluidsDisabled   = data != null && data.isFluidsDisabledByServer();
        boolean kineticDisabled  = data != null && data.isKineticDisabledByServer();


        String disabledLabel  = Component.translatable("machinemetrics.metrics.disabled_by_server").getString();

        // Server-disabled categories show the translated disabled label in place of real numbers.
        String itemsStr  = itemsDisabled  ? disabledLabel : formatItemRate(data != null ? data.itemThroughput() : 0f);
        String fluidsStr = fluidsDisabled ? disabledLabel : formatFluidRate(data != null ? data.fluidThroughput() : 0f);
        String fluidAmountStr  = "—";
        String fluidCapacityStr = "—";
        String fluidPctStr     = "—";
        String fluidNameStr    = "—";

        // Fluid detail placeholders stay "—" when the machine reports no fluids. A capacity of
        // zero or less also leaves capacity and percent as "—".
        if (data != null && data.hasFluids()) {
            long fluidAmount   = data.fluidAmount();
            long fluidCapacity = data.fluidCapacity();

            if (fluidsDisabled) {
                fluidAmountStr   = disabledLabel;
                fluidCapacityStr = disabledLabel;
                fluidPctStr      = disabledLabel;
                fluidNameStr     = disabledLabel;
            } else {
                fluidAmountStr   = formatVolume(fluidAmount);
                fluidCapacityStr = fluidCapacity > 0
                        ? formatVolume(fluidCapacity) : "—";
                fluidPctStr      = fluidCapacity > 0
                        ? String.format(Locale.ROOT, "%.1f",
                        (double) fluidAmount / fluidCapacity * 100) : "—";

                if (data.fluidName() != null && !data.fluidName().isEmpty()) {
                    fluidNameStr = data.fluidName();
                    // The fluid name is prefixed to the {fluids} rate as well as filling
                    // {fluid_name}, e.g. "Water 12.5 mB/s".
                    fluidsStr    = data.fluidName() + " " + fluidsStr;
                }
            }
        }

        boolean chemicalsDisabled = data != null && data.isChemicalsDisabledByServer();
        String chemicalsStr = "—";
        String chemicalAmountStr = "—";
        String chemicalCapacityStr = "—";
        String chemicalPctStr = "—";

        if (data != null && data.hasChemicals()) {
            long chemAmount   = data.chemicalAmount();
            long chemCapacity = data.chemicalCapacity();

            if (chemicalsDisabled) {
                chemicalsStr         = disabledLabel;
                chemicalAmountStr    = disabledLabel;
                chemicalCapacityStr  = disabledLabel;
                chemicalPctStr       = disabledLabel;
            } else {
                // Chemical rates at or below 0.001 are printed as a fixed "0.0 mB/s" without
                // calling the formatter.
                chemicalsStr = data.chemicalThroughput() > 0.001f
                        ? formatChemicalRate(data.chemicalThroughput()) : "0.0 mB/s";
                chemicalAmountStr   = formatVolume(chemAmount);
                chemicalCapacityStr = chemCapacity > 0
                        ? formatVolume(chemCapacity) : "—";
                chemicalPctStr      = chemCapacity > 0
                        ? String.format(Locale.ROOT, "%.1f",
                        (double) chemAmount / chemCapacity * 100) : "—";

                if (data.chemicalName() != null && !data.chemicalName().isEmpty()) {
                    chemicalsStr = data.chemicalName() + " " + chemicalsStr;
                }
            }
        }


        String aePowerStr = "—";
        String aeStateStr = "—";
        String aeDrainStr = "—";
        String aeSubnetsStr = "—";

        if (data != null && data.hasAe2Network()) {
            if (data.isAe2DisabledByServer()) {
                aePowerStr    = disabledLabel;
                aeStateStr    = disabledLabel;
                aeDrainStr    = disabledLabel;
                aeSubnetsStr  = disabledLabel;
            } else {
                // The AE2_POWER_UNIT setting picks the unit. "FE" forces FE; "AUTO", also used
                // when the config entry is null, follows AE2NetworkInspector's client-side
                // selection; any other value shows AE.
                String unitConfig = ClientConfig.AE2_POWER_UNIT != null
                        ? ClientConfig.AE2_POWER_UNIT.get() : "AUTO";
                boolean isFe = "FE".equalsIgnoreCase(unitConfig);
                if ("AUTO".equalsIgnoreCase(unitConfig)) {
                    isFe = "FE".equalsIgnoreCase(AE2NetworkInspector.getClientSelectedPowerUnit());
                }

                // FE values are the AE values doubled. Example: a drain of 150 becomes "300 FE/t"
                // in FE mode or stays "150 AE/t" in AE mode.
                float mult = isFe ? 2f : 1f;
                String unitStr = isFe ? "FE/t" : "AE/t";

                // Creative networks, and infinite stored or max power, replace the power rate with
                // a plain "∞" in the chosen unit.
                boolean isInfiniteEnergy = data.aeIsCreative()
                        || Double.isInfinite(data.aeStoredPower())
                        || Double.isInfinite(data.aeMaxPower());

                if (isInfiniteEnergy) {
                    aePowerStr = "∞ " + (isFe ? "FE" : "AE");
                } else {
                    aePowerStr = formatCompactNumber(data.aePowerRate() * mult) + " " + unitStr;
                }
                aeDrainStr    = formatCompactNumber(data.aePowerDrain() * mult) + " " + unitStr;
                aeSubnetsStr  = String.format(Locale.ROOT, "%d (+%s %s)",
                        data.aeSubnetCount(), formatCompactNumber(data.aeSubnetDrain() * mult), unitStr);
                // The stability state travels as an ordinal and is mapped back to its enum
                // constant name for display.
                aeStateStr    = AE2NetworkInspector.AE2StabilityState.fromOrdinal(data.aeStabilityState()).name();
            }
        }

        String storageStr = "—";
        String etaStr     = "—";

        if (data != null && data.hasStorage()) {
            storageStr = formatCompactStorage(
                    data.storageCurrent(), data.storageMax(), data.isStorageInfinite());

            // A caller-provided eta, for example one built from a smoothed rate, takes precedence
            // over an ETA computed from this snapshot's netRate.
            EtaResult effectiveEta = eta != null ? eta : calculateEta(
                    data.storageCurrent(), data.storageMax(), data.netRate(),
                    data.isStorageInfinite(), data.isStorageDraining());

            etaStr = formatCompactEta(effectiveEta);
        }

        // When an info HUD mod is present, strip a leading "{name} | " or "{name} " from the template.
        boolean autoHideTitle = ClientConfig.AUTO_HIDE_TITLE_WITH_INFO_MODS == null
                || ClientConfig.AUTO_HIDE_TITLE_WITH_INFO_MODS.get();
        // A null AUTO_HIDE_TITLE_WITH_INFO_MODS entry counts as enabled, so the title is hidden
        // whenever an info HUD is detected.
        boolean hideTitle = autoHideTitle && InfoHudDetector.isInfoHudPresent();
        String effectiveTemplate = template;
        // The longer "{name} | " prefix is checked first, so the separator is removed too.
        // Example: "{name} | {speed} RPM" becomes "{speed} RPM". A {name} later in the template is
        // replaced with an empty string.
        if (hideTitle && effectiveTemplate.startsWith("{name} | ")) {
            effectiveTemplate = effectiveTemplate.substring("{name} | ".length());
        } else if (hideTitle && effectiveTemplate.startsWith("{name} ")) {
            effectiveTemplate = effectiveTemplate.substring("{name} ".length());
        }
        // Substitute blockName
        String effectiveName = hideTitle ? "" : (blockName != null ? blockName : Component.translatable("machinemetrics.hud.title").getString());

        // Placeholders are brace-delimited, so keys that share a prefix, such as {fluids} and
        // {fluid_name}, do not collide. Unknown placeholders are left in the output as written.
        return effectiveTemplate
                .replace("{name}",           effectiveName)
                .replace("{speed}",          kineticDisabled ? "—" : speedStr)
                .replace("{dir}",            kineticDisabled ? "—" : dirStr)
                .replace("{stress}",         kineticDisabled ? "—" : stressStr)
                .replace("{cap}",            kineticDisabled ? "—" : capStr)
                .replace("{headroom}",       kineticDisabled ? "—" : headroomStr)
                .replace("{load_pct}",       kineticDisabled ? "—" : loadPctStr)
                .replace("{state}",          stateStr)
                .replace("{items}",          itemsStr)
                .replace("{fluids}",         fluidsStr)
                .replace("{fluid_amount}",   fluidAmountStr)
                .replace("{fluid_capacity}", fluidCapacityStr)
                .replace("{fluid_pct}",      fluidPctStr)
                .replace("{fluid_name}",     fluidNameStr)
                .replace("{chemicals}",          chemicalsStr)
                .replace("{chemical_amount}",    chemicalAmountStr)
                .replace("{chemical_capacity}",  chemicalCapacityStr)
                .replace("{chemical_pct}",       chemicalPctStr)
                .replace("{storage}",        storageStr)
                .replace("{eta}",            etaStr)
                .replace("{ae_power}",       aePowerStr)
                .replace("{ae_drain}",       aeDrainStr)
                .replace("{ae_subnets}",     aeSubnetsStr)
                .replace("{ae_state}",       aeStateStr);
    }
}
