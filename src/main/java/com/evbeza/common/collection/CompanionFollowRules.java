/*
 * Decides when a following companion should be moved next to its trainer, and lists the spots to
 * try. step takes the last Track and returns a new one plus a relocate flag. attempted stamps a
 * cooldown after a move is tried. A Track's anchor records when and where the companion last made
 * progress, so time since the anchor measures being stuck.
 */
package com.evbeza.common.collection;

import java.util.ArrayList;
import java.util.List;

/** Bounded teleport policy that distinguishes following from mechanical failure. */
public final class CompanionFollowRules {
    public static final int PERIOD = 10;
    public static final int STUCK_TICKS = 60;
    public static final int COOLDOWN = 40;
    public static final int PLANS_PER_PASS = 4;
    public static final double GROUND_LIMIT = 20.0;
    public static final double FLYING_LIMIT = 28.0;
    public static final double STUCK_DISTANCE = 7.0;
    public static final double MAX_VERTICAL = 12.0;

    public record Point(double x, double y, double z) {
        public double distance(Point other) {
            return Math.sqrt(square(x - other.x) + square(y - other.y)
                    + square(z - other.z));
        }

        private static double square(double value) {
            return value * value;
        }
    }

    public record Track(long anchorTick, double anchorDistance, Point anchor,
            long cooldownUntil) {}

    public record Step(Track track, boolean relocate) {}

    private CompanionFollowRules() {}

    public static Step step(Track previous, long now, Point pal, Point trainer,
            boolean flying) {
        double distance = pal.distance(trainer);
        // A null track, or a now earlier than the anchor tick, starts a fresh anchor with no
        // cooldown.
        Track track = previous == null || now < previous.anchorTick
                ? new Track(now, distance, pal, 0L) : previous;
        // Close enough counts as following: the anchor moves to now, so stuck time never builds
        // while near, but a running cooldown is kept.
        if (distance <= STUCK_DISTANCE) {
            return new Step(new Track(now, distance, pal, track.cooldownUntil), false);
        }
        // Closing more than one block on the anchor distance, or moving 1.5 blocks from the anchor
        // point, counts as progress and restarts the stuck clock.
        if (distance < track.anchorDistance - 1.0 || pal.distance(track.anchor) >= 1.5) {
            track = new Track(now, distance, pal, track.cooldownUntil);
        }
        if (now < track.cooldownUntil) {
            return new Step(track, false);
        }
        boolean far = distance > (flying ? FLYING_LIMIT : GROUND_LIMIT)
                || Math.abs(pal.y - trainer.y) > MAX_VERTICAL;
        // Example: anchored at tick 100, 10 blocks away on the ground with no progress, tick 159
        // gives false and tick 160 gives true; 25 blocks away relocates at once unless flying,
        // where the limit is 28.
        return new Step(track, far || now - track.anchorTick >= STUCK_TICKS);
    }

    public static Track attempted(Track track, long now, Point moved,
            Point trainer) {
        // A failed try (null moved) keeps the old anchor so stuck time keeps counting; a success
        // anchors on the new spot; either way relocation waits 40 ticks.
        return moved == null ? new Track(track.anchorTick, track.anchorDistance,
                track.anchor, now + COOLDOWN)
                : new Track(now, moved.distance(trainer), moved, now + COOLDOWN);
    }

    public static List<Point> candidates(Point trainer, double yawDegrees, double width,
            boolean flying) {
        if (!Double.isFinite(width) || width <= 0.0) {
            throw new IllegalArgumentException("Invalid companion body width");
        }
        var candidates = new ArrayList<Point>();
        // Width 0.6 gives gap 1.5 and radii 1.5, 3.0 and 4.5, so nearer rings come first in the
        // list.
        double gap = 1.2 + width / 2.0;
        double base = Math.floor(trainer.y);
        for (double radius : new double[] {gap, gap + 1.5, gap + 3.0}) {
            // Turns alternate sides away from the point opposite the (-sin yaw, cos yaw)
            // direction; the result holds 3 × 8 × 3 = 72 points when flying, 144 otherwise.
            for (int turn : new int[] {0, 40, -40, 80, -80, 130, -130, 180}) {
                double angle = Math.toRadians(yawDegrees + 180.0 + turn);
                double x = Math.floor(trainer.x - Math.sin(angle) * radius) + 0.5;
                double z = Math.floor(trainer.z + Math.cos(angle) * radius) + 0.5;
                int[] heights = flying ? new int[] {1, 0, 2}
                        : new int[] {0, 1, -1, 2, -2, -3};
                for (int dy : heights) {
                    candidates.add(new Point(x, base + dy, z));
                }
            }
        }
        return List.copyOf(candidates);
    }
}
