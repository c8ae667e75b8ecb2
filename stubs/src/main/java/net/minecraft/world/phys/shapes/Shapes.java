// Stand-in for Minecraft's Shapes (box shapes: empty, full block, box, union, axis collision).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private Shapes() {}

    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final double EPSILON = 1.0E-7;

    /** empty */
    public static VoxelShape m_83040_() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x0 > x1 || y0 > y1 || z0 > z1) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        // Only an extent of exactly zero gives the empty shape here, whereas Minecraft also
        // returns empty for any extent thinner than 1.0E-7.
        if (x0 == x1 || y0 == y1 || z0 == z1) return EMPTY;
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    /** or(a, b): union */
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        if (a.m_83281_()) return b;
        if (b.m_83281_()) return a;
        List<AABB> all = new ArrayList<>(a.m_83299_());
        all.addAll(b.m_83299_());
        return new VoxelShape(all);
    }

    /** collide(axis, movingBox, shapes, distance): the movement left along the axis before touching a shape. */
    public static double m_193135_(Direction.Axis axis, AABB moving, Iterable<VoxelShape> shapes, double distance) {
        for (VoxelShape s : shapes) {
            if (Math.abs(distance) < EPSILON) return 0.0;
            distance = s.collide(axis, moving, distance);
        }
        return distance;
    }

    static double collideBox(Direction.Axis axis, AABB moving, AABB solid, double distance) {
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other == axis) continue;
            if (moving.max(other) - EPSILON <= solid.min(other) || moving.min(other) + EPSILON >= solid.max(other)) return distance;
        }
        if (distance > 0 && moving.max(axis) - EPSILON <= solid.min(axis)) {
            return Math.min(distance, solid.min(axis) - moving.max(axis));
        }
        if (distance < 0 && moving.min(axis) + EPSILON >= solid.max(axis)) {
            return Math.max(distance, solid.max(axis) - moving.min(axis));
        }
        return distance;
    }
}
