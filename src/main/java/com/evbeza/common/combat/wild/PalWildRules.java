package com.evbeza.common.combat.wild;

import java.util.Locale;
import java.util.Map;

/** Pure wild-pal decisions: response table, authority, memory validity, escape goals, retry. */
public final class PalWildRules {
    public enum Response { IGNORE, OBSERVE, BATTLE, ESCAPE }

    public enum Stimulus { SIGHT, HURT }

    /** One species' published facts; responses are keyed like "Discover_Player". */
    public record Profile(
            String preset,
            int grade,
            int viewDistance,
            boolean groupAlert,
            Map<String, Response> responses) {}

    /** What currently holds a pal; only a pal that nothing holds may act on its own. */
    public record Authority(
            boolean alive,
            boolean profiled,
            boolean owned,
            boolean baseWorker,
            boolean carried,
            boolean capturing,
            boolean riding,
            float captureScale) {}

    public record Point(double x, double y, double z) {}

    /** Horizontal distance of an escape goal from the pal. */
    private static final double ESCAPE_DISTANCE = 12.0;
    /** Later attempts turn the escape direction in steps of this many degrees. */
    private static final double ESCAPE_TURN = 30.0;
    /** 0, +1, -1, +2, -2, +3, -3 steps, then the fan repeats. */
    private static final int ESCAPE_DIRECTIONS = 7;
    /** The retry wait doubles per failure up to 2^3 times retryTicks. */
    private static final int MAX_BACKOFF_SHIFT = 3;

    private PalWildRules() {}

    /** Reads the published names case-insensitively, so "Escape" is ESCAPE; others throw. */
    public static Response decode(String value) {
        return Response.valueOf(value.toUpperCase(Locale.ROOT));
    }

    /**
     * A key the profile's map lacks gives null, so callers must treat null as having no defined
     * response.
     */
    public static Response response(Profile self, Profile other, Stimulus stimulus) {
        String event = stimulus == Stimulus.SIGHT ? "Discover" : "Damaged";
        // Anything without a profile (players and non-pal mobs) is a "Player"; pals compare by
        // grade, so "Greater" means the other pal outranks this one.
        String category = other == null ? "Player"
                : other.grade() > self.grade() ? "Greater"
                : other.grade() == self.grade() ? "Equal"
                : "Smaller";
        return self.responses().get(event + "_" + category);
    }

    /**
     * The capture scale must be exactly 1.0F, so a pal shrunk even slightly by a capture in
     * progress counts as held.
     */
    public static boolean free(Authority authority) {
        return authority.alive()
                && authority.profiled()
                && !authority.owned()
                && !authority.baseWorker()
                && !authority.carried()
                && !authority.capturing()
                && !authority.riding()
                && authority.captureScale() == 1.0F;
    }

    /**
     * Saved memory counts only for versions 1 and 2, the same pal and dimension, and an expiry
     * that is still ahead but no more than one full duration away.
     */
    public static boolean validMemory(int version, String key, String currentKey, String dimension,
            String currentDimension, long until, long now, int duration) {
        // With now 100 and duration 200, an expiry of 150 is valid, while 100 (already reached)
        // and 301 (beyond one full duration) are not.
        return version >= 1 && version <= 2
                && key.equals(currentKey)
                && dimension.equals(currentDimension)
                && now < until
                && until <= now + duration;
    }

    /**
     * A point ESCAPE_DISTANCE away from the threat at the pal's own height. Attempt 0 runs
     * straight away; later attempts fan out to alternating sides, so a blocked direction is not
     * tried again at once.
     */
    public static Point escapeGoal(Point self, Point threat, int attempt) {
        // The vector runs from the threat to the pal, so its angle points away from the threat.
        double dx = self.x() - threat.x(), dz = self.z() - threat.z();
        // A threat exactly above or below gives no direction, so the pal runs toward +x.
        double away = Math.hypot(dx, dz) < 1.0E-6 ? 0.0 : Math.atan2(dz, dx);
        // floorMod keeps negative attempts in 0..6 as well, so the fan cycles for any attempt
        // number.
        int step = Math.floorMod(attempt, ESCAPE_DIRECTIONS);
        // The integer division (step + 1) / 2 pairs the steps: 0 gives 0, 1 gives +30, 2 gives
        // -30, 3 gives +60, up to 6 giving -90 degrees.
        double turn = Math.toRadians(ESCAPE_TURN * ((step + 1) / 2) * (step % 2 == 0 ? -1 : 1));
        return new Point(
                self.x() + Math.cos(away + turn) * ESCAPE_DISTANCE,
                self.y(),
                self.z() + Math.sin(away + turn) * ESCAPE_DISTANCE);
    }

    /** Back-off for blocked escapes: each failure doubles the wait before planning again. */
    public static final class Retry {
        private long deadline;
        private int failures;

        /**
         * A new Retry has a deadline of 0, so it permits every tick from 0 onward until its first
         * failure.
         */
        public boolean permits(long tick) {
            return tick >= deadline;
        }

        public void failed(long tick, int retryTicks) {
            // With retryTicks 20, the waits run 20, 40, 80, then 160 for every later failure. The
            // long cast keeps the shifted value from overflowing int.
            deadline = tick + ((long) retryTicks << Math.min(failures, MAX_BACKOFF_SHIFT));
            failures++;
        }

        public long deadline() {
            return deadline;
        }
    }
}
