/*
 * Draws the HUD after the GUI each frame, with NeoForgeTelemetrySampler as the data source.
 */
package com.pelvatec.machinemetrics.neoforge.client;

import com.pelvatec.machinemetrics.client.TelemetryHudRenderer;
import com.pelvatec.machinemetrics.neoforge.telemetry.NeoForgeTelemetrySampler;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public class NeoForgeHudRenderer {

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        TelemetryHudRenderer.renderHud(event.getGuiGraphics(), NeoForgeTelemetrySampler::sampleTargetBlock);
    }
}
