/*
 * Keeps one pinned block target in static fields, so the HUD keeps showing it and the server keeps
 * sending fresh data for it. togglePinCurrentTarget pins or unpins from the current raycast. tick
 * drops the pin once the dimension, chunk, block or distance no longer fits. pollIfDue sends a
 * throttled request for the pinned position and face. pin and unpin always write every field
 * together, and a non-null pinnedPos is what marks a pin as active. Nothing here synchronizes this
 * state.
 */
package com.pelvatec.machinemetrics.client;

import com.pelvatec.machinemetrics.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side state machine for pinning a HUD target.
 *
 * When a target is pinned, the HUD stays on it regardless of where the
 * player is looking, and the client actively polls the server for fresh
 * snapshots at a steady cadence.
 *
 * The pinned target may be viewed from afar so long as the chunk is still
 * loaded client-side; the manager auto-unpins when the pin becomes invalid
 * (block destroyed, chunk unloaded, dimension changed, player too far away
 * relative to current render distance).
 */
@SuppressWarnings("null")
public final class PinnedTargetManager {

    // ---- Pinned target state (single source of truth) ----
    private static BlockPos pinnedPos = null;
    /**
     * This face is sent with every poll request; pin stores UP when it receives none.
     */
    private static Direction pinnedFace = null;
    private static ResourceKey<Level> pinnedDimension = null;
    /**
     * The block type is captured at pin time so tick can tell a replaced block from the original.
     */
    private static Block pinnedBlock = null;
    /**
     * Resolved once at pin time and never refreshed afterwards.
     */
    private static String pinnedMachineName = null;

    // ---- Poll bookkeeping ----
    private static long lastPollTimeMs = 0L;
    /**
     * Minimum wall-clock gap between poll requests, which allows at most about five per second.
     */
    private static final long POLL_INTERVAL_MS = 200L;

    private PinnedTargetManager() {}

    // ============================================================
    // Read accessors
    // ============================================================

    public static boolean isPinned() {
        return pinnedPos != null;
    }

    public static boolean isPinned(BlockPos pos) {
        // Calling equals on the argument keeps this false when nothing is pinned, since
        // equals(null) is false.
        return pos != null && pos.equals(pinnedPos);
    }

    public static BlockPos getPinnedPos() {
        return pinnedPos;
    }

    public static Direction getPinnedFace() {
        return pinnedFace;
    }

    /** Display name for the pinned machine, or null if none/unavailable. */
    public static String getPinnedMachineName() {
        return pinnedMachineName;
    }

    // ============================================================
    // Mutators
    // ============================================================

    public static void pin(BlockPos pos, Direction face, Level level, String machineName) {
        // A null position or level is ignored silently, leaving any existing pin untouched.
        if (pos == null || level == null) return;
        pinnedPos = pos;
        pinnedFace = face != null ? face : Direction.UP;
        pinnedDimension = level.dimension();
        // Reads the block now; tick later compares the live state against it.
        pinnedBlock = level.getBlockState(pos).getBlock();
        // When the caller passes no name, it is resolved from the level instead.
        pinnedMachineName = machineName != null ? machineName : MetricResolver.getBlockOrMachineName(level, pos);
        // Resetting to zero makes the next pollIfDue send at once, because now minus zero exceeds
        // the interval.
        lastPollTimeMs = 0L;
    }

    public static void unpin() {
        pinnedPos = null;
        pinnedFace = null;
        pinnedDimension = null;
        pinnedBlock = null;
        pinnedMachineName = null;
        lastPollTimeMs = 0L;
    }

    // ============================================================
    // Trigger
    // ============================================================

    /**
     * Toggle pinning based on what the player is currently targeting.
     */
    public static void togglePinCurrentTarget(Minecraft mc) {
        if (mc == null || mc.player == null || mc.level == null) return;

        // Uses the spyglass-aware raycast, so a scoped player can pin blocks beyond normal reach.
        HitResult hitResult = InspectionGate.performRaycast(mc);

        // A miss clears an existing pin, so the player does not need to aim back at the pinned
        // block to release it.
        if (hitResult == null || hitResult.getType() != HitResult.Type.BLOCK) {
            // No block under the cursor
            if (isPinned()) {
                unpin();
                mc.player.sendOverlayMessage(
                        Component.translatable("machinemetrics.pin.unpinned")
                                .withStyle(ChatFormatting.YELLOW));
            } else {
                mc.player.sendOverlayMessage(
                        Component.translatable("machinemetrics.pin.no_target")
                                .withStyle(ChatFormatting.RED));
            }
            return;
        }

        // The cast holds because the type was checked as BLOCK above.
        BlockHitResult bhr = (BlockHitResult) hitResult;
        BlockPos targetPos = bhr.getBlockPos();

        // Only positions are compared, so aiming at a different face of the pinned block also
        // unpins.
        if (isPinned(targetPos)) {
            // Tapping the same block again -> unpin
            unpin();
            mc.player.sendOverlayMessage(
                    Component.translatable("machinemetrics.pin.unpinned")
                            .withStyle(ChatFormatting.YELLOW));
        } else {
            // The name is resolved once and passed to pin, so the overlay message and the stored
            // name agree.
            String name = MetricResolver.getBlockOrMachineName(mc.level, targetPos);
            pin(targetPos, bhr.getDirection(), mc.level, name);
            mc.player.sendOverlayMessage(
                    Component.translatable("machinemetrics.pin.pinned", name)
                            .withStyle(ChatFormatting.GOLD));
        }
    }

    // ============================================================
    // Per-tick validation (client world available)
    // ============================================================

    /**
     * Auto-unpins when the pinned target is no longer viewable (dimension
     * change, chunk unloaded, block removed, too far from player relative to
     * current render distance).
     */
    public static void tick(Minecraft mc) {
        if (!isPinned()) return;
        if (mc == null || mc.level == null || mc.player == null) return;

        // Dimension check (player and pinned target live in the same client world)
        if (pinnedDimension != null && mc.level.dimension() != pinnedDimension) {
            unpin();
            mc.player.sendOverlayMessage(
                    Component.translatable("machinemetrics.pin.lost_dimension")
                            .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Chunk loaded?
        if (!mc.level.hasChunkAt(pinnedPos)) {
            unpin();
            mc.player.sendOverlayMessage(
                    Component.translatable("machinemetrics.pin.lost_out_of_range")
                            .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Block still exists?
        BlockState state = mc.level.getBlockState(pinnedPos);
        // Air, or any block other than the pinned type, counts as destroyed. A machine replaced by
        // a different block therefore drops the pin even at the same position.
        if (state.isAir() || (pinnedBlock != null && !state.is(pinnedBlock))) {
            unpin();
            mc.player.sendOverlayMessage(
                    Component.translatable("machinemetrics.pin.lost_destroyed")
                            .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Drop the pin once the player is farther away than the current render distance.
        int renderDist = mc.options.renderDistance().get();
        // Render distance is in chunks; multiplying by 16 gives blocks. Example: 12 chunks gives
        // 192 blocks, compared as 36864 against the squared distance to the block's center.
        double maxDist = renderDist * 16.0;
        if (mc.player.distanceToSqr(Vec3.atCenterOf(pinnedPos))
                > maxDist * maxDist) {
            unpin();
            mc.player.sendOverlayMessage(
                    Component.translatable("machinemetrics.pin.lost_out_of_range")
                            .withStyle(ChatFormatting.YELLOW));
        }
    }

    // ============================================================
    // Auto-poll loop
    // ============================================================

    /**
     * Sends a fresh poll request to the server for the pinned target if the
     * poll interval has elapsed.
     */
    public static void pollIfDue(Minecraft mc) {
        if (!isPinned()) return;
        // Returning here leaves lastPollTimeMs untouched, so polling starts at once when a
        // connection appears.
        if (mc == null || mc.getConnection() == null) return;

        long now = System.currentTimeMillis();
        // Example: with the last poll at 1000 ms, a call at 1150 gives 150 < 200 and is skipped. A
        // call at 1200 sends and stores 1200.
        if (now - lastPollTimeMs < POLL_INTERVAL_MS) return;
        // The timestamp is recorded before sending, so a failing send still waits out the full
        // interval.
        lastPollTimeMs = now;

        try {
            // With no sender registered nothing is sent, but the interval still restarts.
            if (Services.NETWORK_SENDER != null) {
                Services.NETWORK_SENDER.sendRequest(pinnedPos, pinnedFace);
            }
        } catch (Exception ignored) {
            // Platform methods are best-effort; failures shouldn't crash the tick.
        }
    }
}
