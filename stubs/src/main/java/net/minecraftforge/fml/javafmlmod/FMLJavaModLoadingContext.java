// Stand-in for Forge: what the loader hands a Java mod's constructor (its mod bus, container, config registration).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {
    private final ModContainer container;
    private final IEventBus modEventBus = IEventBus.create();

    /** Host: the launcher builds one per mod. */
    public FMLJavaModLoadingContext(ModContainer container) { this.container = container; }

    public IEventBus getModEventBus() { return modEventBus; }

    public ModContainer getContainer() { return container; }

    /** Loads/writes config/<modid>-<type>.toml through the spec and records it on the container. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        String fileName = container.getModId() + "-" + type.extension() + ".toml";
        spec.register(fileName);
        container.addConfig(new ModConfig(type, fileName, spec));
    }
}
