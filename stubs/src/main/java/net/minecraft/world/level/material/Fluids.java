// Stand-in for Minecraft (net.minecraft): the vanilla fluids the mod names.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only the still fluids; vanilla also has flowing water and flowing lava.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");
    public static final Fluid LAVA = register("lava");

    private Fluids() {}

    private static Fluid register(String path) {
        return BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace(path), new Fluid());
    }
}
