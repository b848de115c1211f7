// Stand-in for Minecraft (net.minecraft): frame timing handed to HUD layers.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ZERO = runsNormally -> 0.0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
