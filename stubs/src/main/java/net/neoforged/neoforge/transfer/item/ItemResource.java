// Stand-in for NeoForge: an item kind without an amount (transfer API); amounts live in the handler.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;

public final class ItemResource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);

    /** One item of the kind (or empty). */
    private final ItemStack prototype;

    private ItemResource(ItemStack prototype) { this.prototype = prototype; }

    /** The kind of item in the stack; its count is not kept. */
    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    public boolean isEmpty() { return prototype.isEmpty(); }

    /** A stack of one of this item (empty for the empty resource). */
    public ItemStack toStack() { return toStack(1); }

    public ItemStack toStack(int count) { return isEmpty() ? ItemStack.EMPTY : prototype.copyWithCount(count); }
}
