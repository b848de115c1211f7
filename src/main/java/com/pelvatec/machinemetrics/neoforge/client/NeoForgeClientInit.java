/*
 * Connects the mod's client side to NeoForge by registering the client config spec, a config
 * screen factory, a key-mapping listener on the mod event bus, and two handler classes on the game
 * event bus. Because classes rather than instances are registered there, only their static
 * subscriber methods receive events.
 */
package com.pelvatec.machinemetrics.neoforge.client;

import com.pelvatec.machinemetrics.client.HudPositionScreen;
import com.pelvatec.machinemetrics.client.KeyBindings;
import com.pelvatec.machinemetrics.config.ClientConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge-side client initialization.
 */
public class NeoForgeClientInit {

    /**
     * Must run during mod construction, before the mod bus posts RegisterKeyMappingsEvent; a
     * listener added later would leave both keys unregistered.
     */
    @SuppressWarnings("removal")
    public static void init(IEventBus modEventBus, ModContainer modContainer) {
        // Register the client config
        modContainer.registerConfig(ModConfig.Type.CLIENT, (ModConfigSpec) ClientConfig.SPEC.nativeSpec());
        // The factory ignores the container argument and only hands the parent screen to
        // HudPositionScreen.
        modContainer.registerExtensionPoint(
            IConfigScreenFactory.class,
            (IConfigScreenFactory) (container, parent) -> new HudPositionScreen(parent)
        );

        // Register key mappings on the mod event bus
        modEventBus.addListener(NeoForgeClientInit::registerKeyMappings);

        // Register the client event handler
        NeoForge.EVENT_BUS.register(NeoForgeClientEventHandler.class);

        // Register the HUD rendering handler
        NeoForge.EVENT_BUS.register(NeoForgeHudRenderer.class);

    }

    /**
     * Invoked by the mod event bus when it posts RegisterKeyMappingsEvent.
     */
    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(KeyBindings.TOGGLE_HUD_KEY);
        event.register(KeyBindings.PIN_TARGET_KEY);
    }
}
