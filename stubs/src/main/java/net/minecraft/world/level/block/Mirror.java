// Stand-in for Minecraft's Mirror (flip along the x or z axis).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction direction) {
        if (this == FRONT_BACK && (direction == Direction.WEST || direction == Direction.EAST)) return direction.m_122424_();
        if (this == LEFT_RIGHT && (direction == Direction.NORTH || direction == Direction.SOUTH)) return direction.m_122424_();
        return direction;
    }

    /** getRotation: the rotation that takes the direction to its mirror image. */
    public Rotation m_54846_(Direction direction) {
        Direction mirrored = mirror(direction);
        for (Rotation rotation : Rotation.values()) {
            if (rotation.m_55954_(direction) == mirrored) return rotation;
        }
        return Rotation.NONE;
    }
}
