// Stand-in for Minecraft (net.minecraft): the facing properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /**
     * Minecraft lists FACING's values in Direction order, DOWN first.
     */
    public static final Property<Direction> FACING = new Property<>("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    private BlockStateProperties() {}
}
