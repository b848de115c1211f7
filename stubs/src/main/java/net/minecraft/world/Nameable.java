// Stand-in for Minecraft (net.minecraft): something with a (custom) name.
package net.minecraft.world;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

public interface Nameable {
    Component getName();

    default boolean hasCustomName() { return getCustomName() != null; }

    default @Nullable Component getCustomName() { return null; }
}
