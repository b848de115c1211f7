// Stand-in for Minecraft (net.minecraft): client options.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    /** In chunks. */
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
}
