// Stand-in for Minecraft's Direction (six faces with axis, step and 2D index).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public enum Direction {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d, oppositeIndex, data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final int stepX, stepY, stepZ;

    Direction(int data3d, int opposite, int data2d, String name, AxisDirection ad, Axis axis, int sx, int sy, int sz) {
        this.data3d = data3d; this.oppositeIndex = opposite; this.data2d = data2d; this.name = name;
        this.axisDirection = ad; this.axis = axis; this.stepX = sx; this.stepY = sy; this.stepZ = sz;
    }

    /** from2DDataValue */
    public static Direction m_122407_(int value) { return BY_2D[Math.floorMod(value, 4)]; }
    public static Direction fromYRot(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    /** getOpposite */
    public Direction m_122424_() { return values()[oppositeIndex]; }
    /** getAxis */
    public Axis m_122434_() { return axis; }
    /** getAxisDirection */
    public AxisDirection m_122421_() { return axisDirection; }
    /** getStepX */
    public int m_122429_() { return stepX; }
    /** getStepY */
    public int m_122430_() { return stepY; }
    /** getStepZ */
    public int m_122431_() { return stepZ; }
    /** getName */
    public String m_122433_() { return name; }
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Starting below every possible dot product makes a zero vector pick DOWN here. The game
        // starts at Float.MIN_VALUE and returns NORTH for a zero vector.
        double max = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > max) { max = dot; best = d; }
        }
        return best;
    }
    public static Direction byName(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }
    public Direction getClockWise() {
        // UP and DOWN return themselves here, where the game throws IllegalStateException. The
        // same holds for getCounterClockWise.
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this; };
    }
    public Direction getCounterClockWise() {
        return switch (this) { case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH; default -> this; };
    }
    @Override public String toString() { return name; }

    public enum Axis implements Predicate<Direction> {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        /** isHorizontal */
        public boolean m_122479_() { return this != Y; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        @Override public boolean test(Direction d) { return d != null && d.m_122434_() == this; }
        @Override public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)), VERTICAL(List.of(UP, DOWN));
        private final List<Direction> faces;
        Plane(List<Direction> faces) { this.faces = faces; }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
        @Override public boolean test(Direction d) { return d != null && faces.contains(d); }
    }
}
