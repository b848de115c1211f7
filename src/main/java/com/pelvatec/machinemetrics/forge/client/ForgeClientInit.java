/*
 * Runs client-side setup when the mod constructor calls it. It registers the client config and a
 * config-screen factory that opens HudPositionScreen from the mod list. It also adds mod-bus
 * listeners that Forge calls later to register the key mappings and the HUD overlay layer, and a
 * game-bus listener that runs the HUD's per-tick work at the end of each client tick.
 */
package com.pelvatec.machinemetrics.forge.client;

import com.pelvatec.machinemetrics.client.HudPositionScreen;
import com.pelvatec.machinemetrics.client.KeyBindings;
import com.pelvatec.machinemetrics.client.TelemetryHudRenderer;
import com.pelvatec.machinemetrics.config.ClientConfig;
import com.pelvatec.machinemetrics.forge.platform.ForgeConfigFactory;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ForgeClientInit {

    public static void init(FMLJavaModLoadingContext context, ModContainer modContainer) {
        ForgeConfigFactory.install();
        // As with the server config, the cast expects ClientConfig.SPEC to have been built through
        // ForgeConfigFactory, which is installed on the line above.
        context.registerConfig(ModConfig.Type.CLIENT, (ForgeConfigSpec) ClientConfig.SPEC.nativeSpec());
        // The factory passes the current parent screen through to HudPositionScreen each time the
        // config button is pressed.
        modContainer.registerExtensionPoint(
            ConfigScreenHandler.ConfigScreenFactory.class,
            () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new HudPositionScreen(parent))
        );

        IEventBus modBus = context.getModEventBus();
        modBus.addListener(ForgeClientInit::registerKeyMappings);
        modBus.addListener(ForgeHudRenderer::onAddLayers);
        MinecraftForge.EVENT_BUS.addListener(ForgeClientInit::onClientTick);
    }

    /** Forge posts START and END each client tick; the HUD's tick work runs once, at END. */
    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) TelemetryHudRenderer.onClientTick();
    }

    /**
     * Called when Forge fires RegisterKeyMappingsEvent on the mod bus, which is the point at which
     * both bindings must be registered to exist in the game.
     */
    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(KeyBindings.TOGGLE_HUD_KEY);
        event.register(KeyBindings.PIN_TARGET_KEY);
    }
}
