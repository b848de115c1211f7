/*
 * Decides whether the local player may inspect a block, and finds which block they are looking at.
 * canInspect passes when the config toggle is off; otherwise it checks both hands through
 * matchesInspectionItem, which walks the configured entries and accepts either plain item IDs or
 * #-prefixed tags. performRaycast replaces the vanilla crosshair target with a longer, block-only
 * ray while the player scopes. Other classes, such as the pin manager, use it to pick their
 * target.
 */
package com.pelvatec.machinemetrics.client;

import com.pelvatec.machinemetrics.config.ClientConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Determines whether the local player is allowed to inspect / view the HUD
 * for a target block, based on a config-driven list of item/tag IDs.
 *
 * When the requirement is enabled, an empty list in {@link ClientConfig} means
 * no item qualifies. The entries may be either a plain item registry ID
 * ({@code namespace:path}) or a tag reference prefixed with {@code #}
 * ({@code #namespace:path}).
 */
public final class InspectionGate {

    private InspectionGate() {}

    /**
     * @return true if the requirement is disabled, or if the player has at least
     * one of the configured inspection items in their main or off-hand.
     */
    public static boolean canInspect(Player player) {
        // Feature toggled off entirely -> everyone can inspect.
        if (ClientConfig.REQUIRE_INSPECTION_ITEM != null
            && !ClientConfig.REQUIRE_INSPECTION_ITEM.get()) {
            return true;
        }
        // A null toggle entry does not count as disabled, so execution reaches here and the item
        // requirement applies.
        if (player == null) return false;

        // Either hand is enough; the off-hand is only checked when the main hand fails.
        return matchesInspectionItem(player.getMainHandItem())
            || matchesInspectionItem(player.getOffhandItem());
    }

    /**
     * Checks whether the given stack matches any of the configured inspection
     * item / tag entries.
     */
    public static boolean matchesInspectionItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;

        // A missing config spec is handled like an empty list, so nothing matches.
        List<? extends String> configured = ClientConfig.INSPECTION_ITEM_TAGS != null
            ? ClientConfig.INSPECTION_ITEM_TAGS.get() : null;

        // An empty list means nothing is permitted.
        if (configured == null || configured.isEmpty()) return false;

        for (String rawEntry : configured) {
            if (rawEntry == null) continue;
            // Entries are trimmed, so " #c:tools " works as the tag c:tools. Null and blank
            // entries are skipped rather than ending the loop.
            String entry = rawEntry.trim();
            if (entry.isEmpty()) continue;

            if (entry.startsWith("#")) {
                // The '#' is stripped before parsing; an entry that fails to parse is skipped
                // silently.
                Identifier tagLoc = Identifier.tryParse(entry.substring(1));
                if (tagLoc != null) {
                    TagKey<Item> tagKey = TagKey.create(Registries.ITEM, tagLoc);
                    if (stack.is(tagKey)) return true;
                }
            } else {
                Identifier itemLoc = Identifier.tryParse(entry);
                if (itemLoc != null) {
                    // The lookup yields an Optional holder, and an unregistered ID becomes null.
                    // Air is rejected even when listed, so it never matches.
                    Item item = BuiltInRegistries.ITEM.get(itemLoc).map(Holder::value).orElse(null);
                    if (item != null && item != Items.AIR && stack.is(item)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Performs a distance-extended raycast when the player is scoping with the
     * Spyglass, return the default MC target otherwise.
     */
    public static HitResult performRaycast(Minecraft mc) {
        if (mc == null || mc.player == null || mc.level == null) return mc != null ? mc.hitResult : null;

        if (mc.player.isScoping()) {
            // Distance is in blocks along the unit view vector, and 32.0 is used when the config
            // entry is absent. Example: with 64 and the eye at (0,65,0) looking along +X, the ray
            // ends at (64,65,0).
            double dist = ClientConfig.SPYGLASS_RAYCAST_DISTANCE != null ? ClientConfig.SPYGLASS_RAYCAST_DISTANCE.get() : 32.0;
            Vec3 eyePos = mc.player.getEyePosition();
            Vec3 viewVec = mc.player.getViewVector(1.0f);
            Vec3 endPos = eyePos.add(viewVec.scale(dist));
            // OUTLINE tests block outline shapes and fluids are ignored, so the ray passes through
            // water. The result is a miss when no block lies within range.
            return mc.level.clip(new ClipContext(eyePos, endPos, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
        }

        // When not scoping, the vanilla crosshair target is returned unchanged.
        return mc.hitResult;
    }
}
