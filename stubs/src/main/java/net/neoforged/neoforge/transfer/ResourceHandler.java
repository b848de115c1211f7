// Stand-in for NeoForge: indexed storage of resources with long amounts (transfer API).
package net.neoforged.neoforge.transfer;

public interface ResourceHandler<T> {
    int size();

    /** The resource held at an index (an empty resource when none). */
    T getResource(int index);

    long getAmountAsLong(int index);

    /** How much of the given resource the index can hold. */
    long getCapacityAsLong(int index, T resource);
}
