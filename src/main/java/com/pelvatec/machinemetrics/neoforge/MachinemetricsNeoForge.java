/*
 * Entry point that NeoForge constructs when it loads the mod. Like the Forge entry point, it
 * installs the NeoForge-backed config, storage and network implementations into the shared
 * platform hooks, publishes the server sampler, registers the server config and, on a client,
 * runs client setup.
 */
package com.pelvatec.machinemetrics.neoforge;

import com.pelvatec.machinemetrics.config.ServerConfig;
import com.pelvatec.machinemetrics.forge.telemetry.ForgeServerTelemetrySampler;
import com.pelvatec.machinemetrics.neoforge.client.NeoForgeClientInit;
import com.pelvatec.machinemetrics.neoforge.platform.NeoForgeConfigFactory;
import com.pelvatec.machinemetrics.neoforge.platform.NeoForgeNetworkPlatform;
import com.pelvatec.machinemetrics.neoforge.platform.NeoForgeStorageLookup;
import com.pelvatec.machinemetrics.network.NetworkHandler;
import com.pelvatec.machinemetrics.platform.Services;
import com.pelvatec.machinemetrics.platform.network.NetworkPlatform;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;

@Mod("machinemetrics")
public class MachinemetricsNeoForge {

    public MachinemetricsNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        NeoForgeConfigFactory.install();
        NeoForgeStorageLookup.install();
        NeoForgeNetworkPlatform.install();
        NetworkPlatform.setRegistrationHook(NetworkHandler::register);
        // The server sampler reads only through StorageAccess, which NeoForgeStorageLookup serves.
        Services.SERVER_SAMPLER = ForgeServerTelemetrySampler::sampleTargetBlock;
        modEventBus.addListener(NeoForgeNetworkPlatform::register);

        modContainer.registerConfig(ModConfig.Type.SERVER, (ModConfigSpec) ServerConfig.SPEC.nativeSpec());

        if (FMLEnvironment.dist == Dist.CLIENT) {
            NeoForgeClientInit.init(modEventBus, modContainer);
        }
    }
}
