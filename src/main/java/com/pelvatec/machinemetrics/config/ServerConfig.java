/*
 * Declares the server-side config spec that controls which telemetry kinds are allowed to
 * be sent and how client requests are bounded. A static initializer defines values in three
 * sections (features, debug and sync) on one shared builder. It assigns SPEC last, once every
 * value handle exists and each section has been popped.
 */
package com.pelvatec.machinemetrics.config;

import com.pelvatec.machinemetrics.platform.config.Config;

public class ServerConfig {
    public static final Config.Spec SPEC;
    
    // Features
    public static final Config.Value<Boolean> ALLOW_ITEMS;
    /**
     * Every feature flag defaults to true, so all metric kinds stay allowed until one is switched
     * off in the file.
     */
    public static final Config.Value<Boolean> ALLOW_FLUIDS;
    public static final Config.Value<Boolean> ALLOW_ENERGY;
    public static final Config.Value<Boolean> ALLOW_KINETIC;
    public static final Config.Value<Boolean> ALLOW_CHEMICALS;
    public static final Config.Value<Boolean> ALLOW_SIDE_METRICS;
    public static final Config.Value<Boolean> ALLOW_AE2;

    // Debug
    public static final Config.Value<Boolean> DEBUG_LOGGING;

    // Sync & throttling
    public static final Config.Value<Double> STORAGE_SYNC_DEADBAND_PERCENT;
    public static final Config.Value<Double> MAX_REQUEST_RANGE;
    /**
     * An IntValue capped at 200, where the lower bound 0 is a meaningful setting rather than a
     * block on all requests.
     */
    public static final Config.Value<Integer> MAX_REQUESTS_PER_SECOND;

    static {
        Config.Builder builder = Config.builder();

        // Keys here are snake_case while the debug key is camelCase. These strings are what the
        // file stores, so they must stay as they are for existing files to keep their values.
        builder.comment("Server Telemetry Metric Permissions (What data the server samples and sends to clients)").push("features");
        ALLOW_ITEMS = builder.comment("Allow sending item transfer throughput metrics to clients")
                .define("allow_items_telemetry", true);
        ALLOW_FLUIDS = builder.comment("Allow sending fluid transfer throughput metrics to clients")
                .define("allow_fluids_telemetry", true);
        ALLOW_ENERGY = builder.comment("Allow sending Forge Energy (FE/t) rate metrics to clients")
                .define("allow_energy_telemetry", true);
        ALLOW_KINETIC = builder.comment("Allow sending Create kinetic rotational metrics (Speed, Stress, Capacity) to clients")
                .define("allow_kinetic_telemetry", true);
        ALLOW_CHEMICALS = builder.comment("Allow sending Mekanism chemical metrics (Gases, Infuse Types, Pigments, Slurries) to clients")
                .define("allow_chemicals_telemetry", true);
        ALLOW_SIDE_METRICS = builder.comment("Allow sending per-side / per-face throughput metrics to clients")
                .define("allow_side_metrics_telemetry", true);
        ALLOW_AE2 = builder.comment("Allow sending Applied Energistics 2 grid power and stability metrics to clients")
                .define("allow_ae2_telemetry", true);
        builder.pop();

        builder.comment("Telemetry Server & Logic Configuration").push("debug");
        DEBUG_LOGGING = builder.comment("Enable detailed telemetry debug logging in game console")
                .define("enableDebugLogging", false);
        builder.pop();

        builder.comment("Telemetry Synchronization & Throttling Configuration").push("sync");
        // A percentage from 0.0 to 100.0 with default 1.0; at 0.0 the range allows no deadband at
        // all.
        STORAGE_SYNC_DEADBAND_PERCENT = builder.comment("Storage synchronization deadband percentage (only sync when container fill percentage changes by more than this threshold)")
                .defineInRange("storage_sync_deadband_percent", 1.0, 0.0, 100.0);
        // Bounded to 1 to 64 blocks, with a default of 12.
        MAX_REQUEST_RANGE = builder.comment("Maximum distance (in blocks) between the player and the block they may request telemetry for")
                .defineInRange("max_request_range", 12.0, 1.0, 64.0);
        MAX_REQUESTS_PER_SECOND = builder.comment("Maximum telemetry request packets processed per player per second (0 = unlimited)")
                .defineInRange("max_requests_per_second", 20, 0, 200);
        builder.pop();

        // Built only after the sync section is popped, so all three sections are closed when the
        // spec is created.
        SPEC = builder.build();
    }
}
