// Stand-in for Minecraft (net.minecraft): a player with hand items, spyglass scoping and an overlay message line.
package net.minecraft.world.entity.player;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private boolean scoping;
    private @Nullable Component lastOverlayMessage;

    public Player(Level level, UUID uuid) { super(level, uuid); }

    @Override protected double getEyeHeight() { return 1.62; }

    public ItemStack getMainHandItem() { return mainHand; }

    public ItemStack getOffhandItem() { return offHand; }

    /** Host. */
    public void setMainHandItem(ItemStack stack) { mainHand = stack == null ? ItemStack.EMPTY : stack; }

    /** Host. */
    public void setOffhandItem(ItemStack stack) { offHand = stack == null ? ItemStack.EMPTY : stack; }

    /** True while the host says the player is using (looking through) a spyglass held in a hand. */
    public boolean isScoping() { return scoping && (mainHand.is(Items.SPYGLASS) || offHand.is(Items.SPYGLASS)); }

    /** Host: starts/stops using the spyglass. */
    public void setScoping(boolean scoping) { this.scoping = scoping; }

    public void sendOverlayMessage(Component message) { lastOverlayMessage = message; }

    /** Host: the last overlay (action bar) message, or null. */
    public @Nullable Component getLastOverlayMessage() { return lastOverlayMessage; }
}
