/*
 * Runs the HUD's per-tick routine (keys, pin upkeep, server requests) after every client tick.
 */
package com.pelvatec.machinemetrics.neoforge.client;

import com.pelvatec.machinemetrics.client.TelemetryHudRenderer;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public class NeoForgeClientEventHandler {

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        TelemetryHudRenderer.onClientTick();
    }
}
