// Stand-in for Minecraft (net.minecraft): the vanilla items the mod (and the launcher) name.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air", new Item());
    public static final Item DIRT = register("dirt", new Item());
    public static final Item SPYGLASS = register("spyglass", new Item(1));

    private Items() {}

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(path), item);
    }
}
