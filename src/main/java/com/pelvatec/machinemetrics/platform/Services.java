/*
 * Process-wide hooks that a loader's entry point fills: the server-side sampler that answers
 * telemetry requests, and the client-side sender of those requests. Both stay null until set.
 */
package com.pelvatec.machinemetrics.platform;

import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public final class Services {
    private Services() {}

    public static ServerSampler SERVER_SAMPLER;
    public static NetworkSender NETWORK_SENDER;

    @FunctionalInterface
    public interface ServerSampler {
        TelemetryData sample(ServerLevel level, BlockPos pos, Direction face);
    }

    @FunctionalInterface
    public interface NetworkSender {
        void sendRequest(BlockPos pos, Direction face);
    }
}
