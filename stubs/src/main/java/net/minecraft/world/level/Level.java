// Stand-in for Minecraft (net.minecraft) with the NeoForge capability patch: a world of block states and block entities.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks;
    private final Map<BlockPos, BlockEntity> blockEntities;
    /** Chunk columns (16x16) that are not loaded; everything else is. */
    private final Set<Long> unloadedChunks;

    /** Host: a new, empty world. */
    public Level(ResourceKey<Level> dimension) { this(dimension, new HashMap<>(), new HashMap<>(), new HashSet<>()); }

    /** Host: another view of the same world (same blocks, block entities and loaded area). */
    protected Level(Level shared) { this(shared.dimension, shared.blocks, shared.blockEntities, shared.unloadedChunks); }

    private Level(ResourceKey<Level> dimension, Map<BlockPos, BlockState> blocks, Map<BlockPos, BlockEntity> blockEntities, Set<Long> unloadedChunks) {
        this.dimension = dimension;
        this.blocks = blocks;
        this.blockEntities = blockEntities;
        this.unloadedChunks = unloadedChunks;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    private static long chunkKey(BlockPos pos) { return ((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xFFFFFFFFL); }

    public boolean isLoaded(BlockPos pos) { return !unloadedChunks.contains(chunkKey(pos)); }

    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    /** Host: loads or unloads the chunk column holding pos. */
    public void setLoaded(BlockPos pos, boolean loaded) {
        if (loaded) unloadedChunks.remove(chunkKey(pos));
        else unloadedChunks.add(chunkKey(pos));
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Host: places a state; a different block drops the block entity there, the same block updates its state. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        BlockEntity be = blockEntities.get(pos);
        if (be != null) {
            if (old.getBlock() != state.getBlock()) blockEntities.remove(pos).setRemoved();
            else be.setBlockState(state);
        }
        return true;
    }

    /** Host: puts a block entity at its position (placing its block state there) and sets its level to this. */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        blocks.put(pos, be.getBlockState());
        be.setLevel(this);
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
    }

    /**
     * Walks the voxels along the ray and returns the first loaded non-air block, with the face the
     * ray entered through, or a miss at the end point.
     */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        BlockPos cur = BlockPos.containing(from.x, from.y, from.z);
        Direction exitX = dx > 0 ? Direction.EAST : Direction.WEST;
        Direction exitY = dy > 0 ? Direction.UP : Direction.DOWN;
        Direction exitZ = dz > 0 ? Direction.SOUTH : Direction.NORTH;
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        // The face looking back along the ray's main axis (used when starting inside a block and for a miss).
        Direction back = (ax >= ay && ax >= az ? exitX : ay >= az ? exitY : exitZ).getOpposite();
        if (isSolid(cur)) return new BlockHitResult(from, back, cur);
        double tMaxX = boundary(from.x, dx), tMaxY = boundary(from.y, dy), tMaxZ = boundary(from.z, dz);
        double tDx = 1 / ax, tDy = 1 / ay, tDz = 1 / az; // infinite on an axis the ray does not move along
        while (true) {
            double t;
            Direction step;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) { t = tMaxX; tMaxX += tDx; step = exitX; }
            else if (tMaxY <= tMaxZ) { t = tMaxY; tMaxY += tDy; step = exitY; }
            else { t = tMaxZ; tMaxZ += tDz; step = exitZ; }
            if (t > 1) return BlockHitResult.miss(to, back, BlockPos.containing(to.x, to.y, to.z));
            cur = cur.relative(step);
            if (isSolid(cur)) return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), step.getOpposite(), cur);
        }
    }

    /** Ray fraction at which the coordinate first crosses a whole-block boundary. */
    private static double boundary(double start, double delta) {
        if (delta == 0) return Double.POSITIVE_INFINITY;
        double floor = Math.floor(start);
        return (delta > 0 ? floor + 1 - start : start - floor) / Math.abs(delta);
    }

    private boolean isSolid(BlockPos pos) { return isLoaded(pos) && !isEmptyBlock(pos); }

    /** NeoForge patch: the capability the block entity at pos offers for the token on the context side (null = none). */
    public <T, C> @Nullable T getCapability(BlockCapability<T, C> cap, BlockPos pos, @Nullable C context) {
        BlockEntity be = getBlockEntity(pos);
        if (be == null) return null;
        @SuppressWarnings("unchecked") T value = (T) be.capability(cap, context instanceof Direction d ? d : null);
        return value;
    }
}
