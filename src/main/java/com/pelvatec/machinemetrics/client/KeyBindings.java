/*
 * The mod's two key mappings, registered by each loader's client init and read every client tick.
 */
package com.pelvatec.machinemetrics.client;

import net.minecraft.client.KeyMapping;

public final class KeyBindings {
    private KeyBindings() {}

    private static final String CATEGORY = "key.categories.machinemetrics";

    /** Default key H (GLFW key code 72). */
    public static final KeyMapping TOGGLE_HUD_KEY = new KeyMapping("key.machinemetrics.toggle_hud", 72, CATEGORY);
    /** Default key P (GLFW key code 80). */
    public static final KeyMapping PIN_TARGET_KEY = new KeyMapping("key.machinemetrics.pin_target", 80, CATEGORY);
}
