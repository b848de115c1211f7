/*
 * Declares the client-side config spec for the metrics HUD, plus a helper that turns its
 * color strings into packed ARGB ints. A static initializer runs once when the class loads. It
 * defines every option through one shared builder, grouped into hud, elements, formatting, colors
 * and inspection sections, and builds SPEC only at the end. Each public field is therefore a
 * handle whose value comes from that spec. Color options are stored as free text and are only
 * interpreted when read through parseHexColor, which returns a caller-supplied fallback instead of
 * throwing.
 */
package com.pelvatec.machinemetrics.config;

import java.util.List;

import com.pelvatec.machinemetrics.platform.config.Config;

public class ClientConfig {
    /**
     * Assigned last in the static block, after every define call, because the builder can only
     * produce the spec once all sections and values are declared; every value field below is tied
     * to this spec.
     */
    public static final Config.Spec SPEC;
    
    public static final Config.Value<Boolean> HUD_ENABLED;
    /**
     * Stored by constant name, so the config file must hold one of the HudAnchor names exactly;
     * renaming a constant means an existing file's value no longer matches the accepted set.
     */
    public static final Config.Value<HudAnchor> HUD_ANCHOR;
    public static final Config.Value<Integer> HUD_X_OFFSET;
    public static final Config.Value<Integer> HUD_Y_OFFSET;
    public static final Config.Value<Double> HUD_SCALE;
    /**
     * Color fields are plain strings with no format check at definition time; any text is accepted
     * into the file, and only parseHexColor decides later whether it is usable.
     */
    public static final Config.Value<String> BACKGROUND_COLOR;
    public static final Config.Value<String> BORDER_COLOR;
    public static final Config.Value<String> PINNED_BORDER_COLOR;

    public static final Config.Value<Boolean> SHOW_MACHINE_TITLE;
    public static final Config.Value<Boolean> AUTO_HIDE_TITLE_WITH_INFO_MODS;
    public static final Config.Value<Boolean> AUTO_HIDE_REDUNDANT_WITH_INFOHUD;
    public static final Config.Value<Boolean> SHOW_STATUS_BADGE;
    public static final Config.Value<Boolean> SHOW_ITEMS_THROUGHPUT;
    public static final Config.Value<Boolean> SHOW_FLUIDS_THROUGHPUT;
    public static final Config.Value<Boolean> SHOW_CHEMICALS_THROUGHPUT;
    public static final Config.Value<Boolean> SHOW_SPEED;
    public static final Config.Value<Boolean> SHOW_ROTATION_DIRECTION;
    public static final Config.Value<Boolean> SHOW_LOCAL_IMPACT;
    public static final Config.Value<Boolean> SHOW_NETWORK_STRESS;
    public static final Config.Value<Boolean> SHOW_HEADROOM;
    public static final Config.Value<Boolean> SHOW_ENERGY_FE;
    public static final Config.Value<Boolean> SHOW_SIDES;
    public static final Config.Value<Boolean> SHOW_AE2_POWER;
    public static final Config.Value<Boolean> SHOW_AE2_STABILITY;
    public static final Config.Value<Boolean> AUTO_HIDE_AE2_CHANNELS_WITH_INFOHUD;
    public static final Config.Value<Boolean> SHOW_AE2_CHANNELS;
    public static final Config.Value<String> AE2_POWER_UNIT;
    public static final Config.Value<Boolean> SHOW_STORAGE_CAPACITY;
    public static final Config.Value<Boolean> SHOW_TIME_TO_FULL;
    public static final Config.Value<Boolean> SHOW_TARGETED_FACE_IO;

    public static final Config.Value<Boolean> COMPACT_MODE;
    public static final Config.Value<String> COMPACT_TEMPLATE;
    public static final Config.Value<Double> STORAGE_WARNING_THRESHOLD;
    public static final Config.Value<Double> STORAGE_CRITICAL_THRESHOLD;
    public static final Config.Value<Integer> ETA_WARNING_THRESHOLD_SECONDS;
    public static final Config.Value<Integer> ETA_CRITICAL_THRESHOLD_SECONDS;

    public static final Config.Value<String> COLOR_HEADER;
    public static final Config.Value<String> COLOR_ITEMS;
    public static final Config.Value<String> COLOR_FLUIDS;
    public static final Config.Value<String> COLOR_CHEMICALS;
    public static final Config.Value<String> COLOR_KINETIC;
    public static final Config.Value<String> COLOR_ENERGY_POSITIVE;
    public static final Config.Value<String> COLOR_ENERGY_NEGATIVE;
    public static final Config.Value<String> COLOR_ENERGY_NEUTRAL;
    public static final Config.Value<String> COLOR_SIDES;
    public static final Config.Value<String> COLOR_AE2_POWER;
    public static final Config.Value<String> COLOR_AE2_BROWNOUT;
    public static final Config.Value<String> COLOR_STORAGE_NORMAL;
    public static final Config.Value<String> COLOR_STORAGE_WARNING;
    public static final Config.Value<String> COLOR_STORAGE_CRITICAL;
    public static final Config.Value<String> COLOR_ETA_NORMAL;
    public static final Config.Value<String> COLOR_ETA_WARNING;
    public static final Config.Value<String> COLOR_ETA_CRITICAL;
    public static final Config.Value<String> COLOR_STATE_OPTIMAL;
    public static final Config.Value<String> COLOR_STATE_STARVED;
    public static final Config.Value<String> COLOR_STATE_CLOGGED;
    public static final Config.Value<String> COLOR_STATE_OVERLOADED;
    public static final Config.Value<String> COLOR_STATE_IDLE;

    public static final Config.Value<String> COLOR_IO_INPUT;
    public static final Config.Value<String> COLOR_IO_OUTPUT;
    public static final Config.Value<String> COLOR_IO_BIDIRECTIONAL;

    public static final Config.Value<Boolean> REQUIRE_INSPECTION_ITEM;
    /**
     * The wildcard element type matches what defineList returns; entries reach this list only
     * after passing the String check given in the static block.
     */
    public static final Config.Value<List<? extends String>> INSPECTION_ITEM_TAGS;
    public static final Config.Value<Double> SPYGLASS_RAYCAST_DISTANCE;

    /**
     * Values are persisted by name through defineEnum for HUD_ANCHOR; adding a constant widens the
     * accepted set without changing the TOP_LEFT default.
     */
    public enum HudAnchor {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CROSSHAIR
    }

    static {
        // One builder is shared by every section. Each push opens a named section and pop closes
        // it, so each key lands under a path such as hud.hud_enabled, and every push must be
        // matched by a pop before build is called.
        Config.Builder builder = Config.builder();

        builder.comment("HUD Position & Appearance").push("hud");
        // The define key strings are the names written to the config file. Changing one means a
        // value saved under the old name is no longer read back, and the default is used instead.
        HUD_ENABLED = builder.comment("Enable or disable HUD").define("hud_enabled", true);
        HUD_ANCHOR = builder.comment("Anchor: TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CROSSHAIR").defineEnum("hud_anchor", HudAnchor.TOP_LEFT);
        // Numbers outside the given bounds fail the spec's range check; both offsets span -4000 to
        // 4000, so negative values are allowed.
        HUD_X_OFFSET = builder.comment("Horizontal offset from anchor").defineInRange("hud_x_offset", 10, -4000, 4000);
        HUD_Y_OFFSET = builder.comment("Vertical offset from anchor").defineInRange("hud_y_offset", 10, -4000, 4000);
        HUD_SCALE = builder.comment("Scale multiplier for the entire HUD (0.5 to 3.0)").defineInRange("hud_scale", 1.0, 0.5, 3.0);
        // These defaults carry an explicit 8-digit alpha, which parseHexColor keeps as written;
        // for example, #90000000 becomes 0x90000000 with alpha 0x90.
        BACKGROUND_COLOR = builder.comment("Background color (hex ARGB, default #90000000)").define("backgroundColor", "#90000000");
        BORDER_COLOR = builder.comment("Border color (hex ARGB, default #FF00FFCC)").define("borderColor", "#FF00FFCC");
        PINNED_BORDER_COLOR = builder.comment("Border color for pinned telemetry cards (hex ARGB, default #FFFFD700)").define("pinnedBorderColor", "#FFFFD700");
        builder.pop();

        builder.comment("Toggle Individual Metric Lines").push("elements");
        SHOW_MACHINE_TITLE = builder.comment("Show machine title at top of HUD").define("show_machine_title", true);
        AUTO_HIDE_TITLE_WITH_INFO_MODS = builder.comment("Auto-hide machine title if Jade, WTHIT, or TOP is installed to avoid duplication").define("auto_hide_title_with_info_mods", true);
        AUTO_HIDE_REDUNDANT_WITH_INFOHUD = builder.comment("Auto-hide items, fluids, and energy throughput if Jade, WTHIT, or TOP is active").define("auto_hide_redundant_with_infohud", false);
        SHOW_STATUS_BADGE = builder.comment("Show machine status badge [OPTIMAL], [STARVED], [CLOGGED], [OVERLOADED]").define("show_status_badge", true);
        SHOW_ITEMS_THROUGHPUT = builder.comment("Show items throughput rate").define("show_items_throughput", true);
        SHOW_FLUIDS_THROUGHPUT = builder.comment("Show fluids throughput rate").define("show_fluids_throughput", true);
        SHOW_CHEMICALS_THROUGHPUT = builder.comment("Show Mekanism chemicals throughput rate").define("show_chemicals_throughput", true);
        SHOW_SPEED = builder.comment("Show kinetic speed (RPM)").define("show_speed", true);
        SHOW_ROTATION_DIRECTION = builder.comment("Show kinetic rotation direction (CW/CCW)").define("show_rotation_direction", true);
        SHOW_LOCAL_IMPACT = builder.comment("Show local kinetic stress impact (SU)").define("show_local_impact", true);
        SHOW_NETWORK_STRESS = builder.comment("Show total network stress and capacity (SU)").define("show_network_stress", true);
        SHOW_HEADROOM = builder.comment("Show remaining network headroom (SU)").define("show_headroom", true);
        SHOW_ENERGY_FE = builder.comment("Show energy flow rate (FE/t)").define("show_energy_fe", true);
        SHOW_SIDES = builder.comment("Show per-side metrics breakdown").define("show_sides", true);
        SHOW_AE2_POWER = builder.comment("Show AE2 grid stored power, max power, drain rate, and network status").define("show_ae2_power", true);
        SHOW_AE2_STABILITY = builder.comment("Show AE2 network stability badge [ONLINE], [BROWNOUT], [OFFLINE]").define("show_ae2_stability", true);
        AUTO_HIDE_AE2_CHANNELS_WITH_INFOHUD = builder.comment("Auto-hide AE2 channel count if Jade/TOP provides it").define("auto_hide_ae2_channels_with_infohud", true);
        SHOW_AE2_CHANNELS = builder.comment("Show AE2 cable channel usage (used/max channels)").define("show_ae2_channels", true);
        // Defined as a plain string rather than an enum, so the spec accepts any text here, not
        // just AE or FE.
        AE2_POWER_UNIT = builder.comment("Unit for AE2 power display: AE or FE (2 FE = 1 AE)").define("ae2_power_unit", "AE");
        SHOW_STORAGE_CAPACITY = builder.comment("Show storage fill percentage and capacity bar for containers and tanks").define("show_storage_capacity", true);
        SHOW_TIME_TO_FULL = builder.comment("Show estimated time until storage is full or empty (ETA)").define("show_time_to_full", true);
        SHOW_TARGETED_FACE_IO = builder.comment("Show targeted face directional I/O and bottleneck diagnostics").define("show_targeted_face_io", true);
        builder.pop();

        builder.comment("Compact Template & Thresholds").push("formatting");
        COMPACT_MODE = builder.comment("Enable single-line compact HUD").define("compact_mode", false);
        // The template is stored verbatim; nothing in this class checks which placeholders the
        // string actually uses.
        COMPACT_TEMPLATE = builder.comment("Placeholders: {name}, {speed}, {dir}, {stress}, {cap}, {headroom}, {load_pct}, {state}, {items}, {fluids}, {storage}, {eta}")
            .define("compact_template", "{name} | {speed} RPM {dir} | {stress}/{cap} SU ({load_pct}%) | {state}");
        // Both storage thresholds are percentages checked separately against 0 to 100, so nothing
        // here keeps the warning value (default 80) below the critical value (default 95).
        STORAGE_WARNING_THRESHOLD = builder.comment("Storage capacity percentage threshold for warning color (0.0 to 100.0)")
            .defineInRange("storage_warning_threshold", 80.0, 0.0, 100.0);
        STORAGE_CRITICAL_THRESHOLD = builder.comment("Storage capacity percentage threshold for critical color (0.0 to 100.0)")
            .defineInRange("storage_critical_threshold", 95.0, 0.0, 100.0);
        // ETA thresholds are whole seconds from 1 to 3600; like the storage pair, warning (default
        // 60) and critical (default 15) are range-checked independently and never compared with
        // each other.
        ETA_WARNING_THRESHOLD_SECONDS = builder.comment("Remaining ETA seconds threshold for warning color")
            .defineInRange("eta_warning_threshold_seconds", 60, 1, 3600);
        ETA_CRITICAL_THRESHOLD_SECONDS = builder.comment("Remaining ETA seconds threshold for critical blinking color")
            .defineInRange("eta_critical_threshold_seconds", 15, 1, 3600);
        builder.pop();

        // Most defaults in this section are 6-digit RGB, which parseHexColor widens to full
        // opacity; for example, #00FFCC becomes 0xFF00FFCC.
        builder.comment("Colors (Hex ARGB or RGB)").push("colors");
        COLOR_HEADER = builder.comment("Title & border accent").define("headerColor", "#00FFCC");
        COLOR_ITEMS = builder.comment("Items text color").define("itemsColor", "#FFD54F");
        COLOR_FLUIDS = builder.comment("Fluids text color").define("fluidsColor", "#4FC3F7");
        COLOR_CHEMICALS = builder.comment("Chemicals text color").define("chemicalsColor", "#AEEA00");
        COLOR_KINETIC = builder.comment("Kinetic (speed/stress) color").define("kineticColor", "#FF9E59");
        COLOR_ENERGY_POSITIVE = builder.comment("Positive energy (+FE/t) color").define("energyPositiveColor", "#69F0AE");
        COLOR_ENERGY_NEGATIVE = builder.comment("Negative energy (-FE/t) color").define("energyNegativeColor", "#FF5252");
        COLOR_ENERGY_NEUTRAL = builder.comment("Neutral energy (0 FE/t) color").define("energyNeutralColor", "#E040FB");
        COLOR_SIDES = builder.comment("Per-side metrics color").define("sidesColor", "#69F0AE");
        COLOR_AE2_POWER = builder.comment("AE2 grid power color (Fluix purple)").define("ae2PowerColor", "#A259FF");
        COLOR_AE2_BROWNOUT = builder.comment("AE2 grid brownout alert color").define("ae2BrownoutColor", "#FF3333");
        COLOR_STORAGE_NORMAL = builder.comment("Storage capacity bar normal color (< warning threshold)").define("storageNormalColor", "#55FF55");
        COLOR_STORAGE_WARNING = builder.comment("Storage capacity bar warning color (>= warning threshold and < critical threshold)").define("storageWarningColor", "#FFA726");
        COLOR_STORAGE_CRITICAL = builder.comment("Storage capacity bar critical color (>= critical threshold)").define("storageCriticalColor", "#FF5555");
        COLOR_ETA_NORMAL = builder.comment("ETA line normal color").define("etaNormalColor", "#55FF55");
        COLOR_ETA_WARNING = builder.comment("ETA line warning color (< warning threshold seconds)").define("etaWarningColor", "#FFA726");
        COLOR_ETA_CRITICAL = builder.comment("ETA line critical alert color (< critical threshold seconds, flashes red)").define("etaCriticalColor", "#FF3333");
        COLOR_STATE_OPTIMAL = builder.comment("OPTIMAL status color").define("stateOptimalColor", "#55FF55");
        COLOR_STATE_STARVED = builder.comment("STARVED status color").define("stateStarvedColor", "#FFFF55");
        COLOR_STATE_CLOGGED = builder.comment("CLOGGED status color").define("stateCloggedColor", "#FF5555");
        COLOR_STATE_OVERLOADED = builder.comment("OVERLOADED status color").define("stateOverloadedColor", "#FF3333");
        COLOR_STATE_IDLE = builder.comment("IDLE status color").define("stateIdleColor", "#AAAAAA");
        COLOR_IO_INPUT = builder.comment("Targeted face [INPUT] badge color").define("color_io_input", "#4FC3F7");
        COLOR_IO_OUTPUT = builder.comment("Targeted face [OUTPUT] badge color").define("color_io_output", "#FFA726");
        COLOR_IO_BIDIRECTIONAL = builder.comment("Targeted face [BIDIRECTIONAL] badge color").define("color_io_bidirectional", "#CE93D8");
        builder.pop();

        builder.comment("Inspection Gate & Zoom Mode").push("inspection");
        REQUIRE_INSPECTION_ITEM = builder.comment("Require holding an inspection item (wrench, spyglass, etc.) to view HUD and poll server").define("requireInspectionItem", false);
        // Each entry must be a String to pass the list validator. The default mixes a #-prefixed
        // tag entry with a plain item ID, but no entry format is checked here.
        INSPECTION_ITEM_TAGS = builder.comment("List of valid item IDs or item tags (prefixed with #) for inspection requirement").defineList("inspectionItemTags", List.of("#c:tools/wrench", "minecraft:spyglass"), o -> o instanceof String);
        // Bounded to 4 to 64 blocks, with 32 as the default.
        SPYGLASS_RAYCAST_DISTANCE = builder.comment("Raycast distance (in blocks) when zooming through a Spyglass").defineInRange("spyglassRaycastDistance", 32.0, 4.0, 64.0);
        builder.pop();

        // Built only after the final pop, so every section opened above is closed before the spec
        // is created.
        SPEC = builder.build();
    }

    /**
     * Reads the current config value and delegates to the string overload; a null handle or null
     * value reaches it as null and returns the fallback (with full alpha) without any parsing.
     */
    public static int parseHexColor(Config.Value<String> configValue, int fallbackColor) {
        return parseHexColor(configValue == null ? null : configValue.get(), fallbackColor);
    }

    /**
     * Turns #RRGGBB, #AARRGGBB and 0x-prefixed forms into a packed ARGB int. Blank, unparsable, or
     * empty-after-stripping input yields fallbackColor, given full alpha when it has none, so
     * callers always get a visible colour back.
     */
    public static int parseHexColor(String hexStr, int fallbackColor) {
        if ((fallbackColor & 0xFF000000) == 0) fallbackColor |= 0xFF000000;
        if (hexStr == null || hexStr.isBlank()) return fallbackColor;
        try {
            // Trims surrounding whitespace first, then removes every # and every 0x or 0X anywhere
            // in the string, not only a leading prefix; a lone "#" becomes an empty string here,
            // which parseLong rejects.
            String hex = hexStr.trim()
                    .replace("#", "")
                    .replace("0x", "")
                    .replace("0X", "");
            // Parsed as a long because an 8-digit ARGB value such as FF00FFCC exceeds
            // Integer.MAX_VALUE and would fail an int parse.
            long val = Long.parseLong(hex, 16);
            // If it was a 6-character hex (RGB), prepend 0xFF alpha (0xFF000000)
            if (hex.length() <= 6) {
                val = val | 0xFF000000L;
            }
            // The cast keeps the low 32 bits, so 0xFF00FFCCL becomes the negative int -16711732,
            // which holds the same ARGB bits.
            return (int) val;
        } catch (Exception e) {
            return fallbackColor;
        }
    }
}
