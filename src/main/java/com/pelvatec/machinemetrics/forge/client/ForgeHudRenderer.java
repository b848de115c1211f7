/*
 * Adds an overlay layer named machinemetrics:hud directly above the crosshair layer. On every
 * frame the layer calls TelemetryHudRenderer.renderHud and hands it
 * ForgeClientTelemetrySampler::sampleTargetBlock as the data source.
 */
package com.pelvatec.machinemetrics.forge.client;

import com.pelvatec.machinemetrics.client.TelemetryHudRenderer;
import com.pelvatec.machinemetrics.forge.telemetry.ForgeClientTelemetrySampler;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

public class ForgeHudRenderer {

    /**
     * This id names the layer inside the layered draw, so it must not clash with another layer's
     * id.
     */
    private static final Identifier LAYER =
        Identifier.fromNamespaceAndPath("machinemetrics", "hud");

    public static void onAddLayers(AddGuiOverlayLayersEvent event) {
        event.getLayeredDraw().addAbove(ForgeLayeredDraw.CROSSHAIR, LAYER,
            (GuiGraphicsExtractor guiGraphics, DeltaTracker deltaTracker) ->
                TelemetryHudRenderer.renderHud(guiGraphics, ForgeClientTelemetrySampler::sampleTargetBlock));
    }
}
