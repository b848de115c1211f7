// Stand-in for NeoForge: a named block capability token; Level.getCapability asks the block entity's
// capability(token, side) hook for it.
package net.neoforged.neoforge.capabilities;

public final class BlockCapability<T, C> {
    private final String name;

    public BlockCapability(String name) { this.name = name; }

    public String name() { return name; }

    @Override public String toString() { return "BlockCapability[" + name + "]"; }
}
