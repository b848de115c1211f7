// Stand-in for Mekanism API: a side relative to a machine's facing.
package mekanism.api;

import net.minecraft.core.Direction;

public enum RelativeSide {
    FRONT, LEFT, BACK, RIGHT, TOP, BOTTOM;

    /** The side of a machine facing {@code facing} that the absolute face {@code side} is. */
    public static RelativeSide byDirections(Direction facing, Direction side) {
        if (side == facing) return FRONT;
        if (side == facing.getOpposite()) return BACK;
        if (facing == Direction.UP || facing == Direction.DOWN) {
            // Facing up or down: north is the top edge, east the right.
            return switch (side) {
                case NORTH -> TOP;
                case SOUTH -> BOTTOM;
                case EAST -> RIGHT;
                default -> LEFT;
            };
        }
        if (side == Direction.UP) return TOP;
        if (side == Direction.DOWN) return BOTTOM;
        // Horizontal facing: the machine's right is its facing turned clockwise.
        return side == clockWise(facing) ? RIGHT : LEFT;
    }

    private static Direction clockWise(Direction horizontal) {
        return switch (horizontal) {
            case NORTH -> Direction.EAST;
            case EAST -> Direction.SOUTH;
            case SOUTH -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }
}
