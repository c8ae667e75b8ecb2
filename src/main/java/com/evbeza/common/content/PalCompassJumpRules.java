package com.evbeza.common.content;

/** Who may take a compass test jump, where it lands, and when a chunk load gives up. */
public final class PalCompassJumpRules {
    public enum Kind { STATUE, PLANNED, PALBOX, ENTITY, ITEM }

    public record Point(double x, double y, double z) {}

    /** A load still running, or one that settled, after this much wall time counts as timed out. */
    private static final long LOAD_TIMEOUT_NANOS = 10_000_000_000L;

    private PalCompassJumpRules() {}

    /** Jumps are a testing aid: creative mode and permission level 2 are both required. */
    public static boolean allowed(boolean creative, boolean op) {
        return creative && op;
    }

    /**
     * Statues, planned statues and palboxes land on the front pad, two blocks toward -z like the
     * first arrival pad; a planned statue keeps its NaN height for the caller to resolve. A block
     * or nest without an entity lands on top of it; entities and dropped items land where they
     * are.
     */
    public static Point landing(Kind kind, Point target, boolean hasEntity) {
        return switch (kind) {
            // Only z changes, so a NaN height passes through unchanged.
            case STATUE, PLANNED, PALBOX -> new Point(target.x(), target.y(), target.z() - 2);
            case ENTITY, ITEM -> hasEntity ? target : new Point(target.x(), target.y() + 1, target.z());
        };
    }

    /**
     * completedAfterNanos is -1 while the load runs. A running load expires on elapsed time; a
     * settled one only if it settled too late, so a slow tick never times out a finished load.
     */
    public static boolean loadExpired(long elapsedNanos, long completedAfterNanos) {
        // A load still running at 12 s is expired. One that settled after 4 s is not, even when 12
        // s have passed since it started.
        return (completedAfterNanos < 0 ? elapsedNanos : completedAfterNanos) >= LOAD_TIMEOUT_NANOS;
    }
}
