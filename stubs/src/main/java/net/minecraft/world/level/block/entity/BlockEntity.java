// Stand-in for Minecraft (net.minecraft) with the Forge patch: a block entity at a position, plus the stand-in capability hook.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class BlockEntity {
    protected @Nullable Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    private boolean remove;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    public @Nullable Level getLevel() { return level; }

    /** Host: set by Level.setBlockEntity. */
    public void setLevel(Level level) { this.level = level; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    /** Host: the level updates this when the block's state changes in place. */
    public void setBlockState(BlockState state) { this.blockState = state; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { remove = true; }

    /**
     * Stand-in hook: what this block entity offers for a capability token (a Forge Capability or a
     * NeoForge BlockCapability) on a side (null = unsided). World-building block entities override it.
     */
    public @Nullable Object capability(Object token, @Nullable Direction side) { return null; }

    /** Forge patch: the capability from the hook, wrapped. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        @SuppressWarnings("unchecked") T value = (T) capability(cap, side);
        return value == null ? LazyOptional.empty() : LazyOptional.of(() -> value);
    }
}
