/*
 * Entry point that Forge constructs when it loads the mod. It installs the Forge-backed config,
 * storage and network implementations into the shared platform hooks, publishes the server
 * sampler, registers the server config and, on a client, runs client setup. All of this happens
 * once, in the constructor, before any config value or packet is used.
 */
package com.pelvatec.machinemetrics.forge;

import com.pelvatec.machinemetrics.config.ServerConfig;
import com.pelvatec.machinemetrics.forge.client.ForgeClientInit;
import com.pelvatec.machinemetrics.forge.platform.ForgeConfigFactory;
import com.pelvatec.machinemetrics.forge.platform.ForgeNetworkPlatform;
import com.pelvatec.machinemetrics.forge.platform.ForgeStorageLookup;
import com.pelvatec.machinemetrics.forge.telemetry.ForgeServerTelemetrySampler;
import com.pelvatec.machinemetrics.network.NetworkHandler;
import com.pelvatec.machinemetrics.platform.Services;
import com.pelvatec.machinemetrics.platform.network.NetworkPlatform;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod("machinemetrics")
public class MachinemetricsForge {

    public static final Logger LOGGER = LogUtils.getLogger();

    public MachinemetricsForge(FMLJavaModLoadingContext context) {
        ForgeConfigFactory.install();
        ForgeStorageLookup.install();
        // The hook must be set before install(), which registers the payloads through it.
        NetworkPlatform.setRegistrationHook(NetworkHandler::register);
        ForgeNetworkPlatform.install();
        // The sampler lives in a shared static field, so any code that later reads
        // Services.SERVER_SAMPLER gets ForgeServerTelemetrySampler::sampleTargetBlock.
        Services.SERVER_SAMPLER = ForgeServerTelemetrySampler::sampleTargetBlock;

        // The cast holds because ForgeConfigFactory, installed above, builds every spec so that
        // nativeSpec() returns a ForgeConfigSpec.
        context.registerConfig(ModConfig.Type.SERVER, (ForgeConfigSpec) ServerConfig.SPEC.nativeSpec());

        // Client-only setup is skipped on a dedicated server, so screen, key and overlay
        // registration never run there.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClientInit.init(context, context.getContainer());
        }

        LOGGER.info("Machinemetrics Forge telemetry mod initialized.");
    }
}
