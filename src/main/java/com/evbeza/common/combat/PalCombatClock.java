/*
 * Stateless static checks that work from tick counts: whether an attack is still preparing or
 * already acting, whether a scheduled release tick was just crossed, what yaw offset a sweep has
 * reached, and whether a projectile batch stays under a cap. Ticks are divided by 20 to compare
 * against windows given in seconds.
 */
package com.evbeza.common.combat;

/** Tick timing rules for attack action windows and releases. */
public final class PalCombatClock {
    /**
     * Bounds are in seconds. Non-finite values, a negative start, and an empty or reversed span
     * are rejected.
     */
    public record Window(double start, double end) {
        public Window {
            if (!Double.isFinite(start) || !Double.isFinite(end) || start < 0 || end <= start) {
                throw new IllegalArgumentException("Invalid attack action window");
            }
        }
    }

    private PalCombatClock() {
    }

    /** True when the scheduled tick was passed since the previous tick, tolerating only a small catch-up. */
    public static boolean crossed(int previous, int elapsed, int scheduled) {
        // With `previous` 4, `elapsed` 6 and `scheduled` 5 the result is true. `elapsed` 9 is over
        // 2 ticks late, and `previous` 2 to `elapsed` 6 is a 4-tick jump, so both give false.
        return scheduled >= 0 && previous < scheduled && elapsed >= scheduled
                && elapsed - scheduled <= 2 && elapsed - previous <= 3;
    }

    public static boolean preparing(Window window, int elapsed) {
        // A null window counts as preparing and, through `acting`, as acting at the same time.
        // `elapsed` 10 is 0.5 s, so a window starting at 0.5 is no longer preparing.
        return elapsed >= 0 && (window == null || elapsed / 20.0 < window.start());
    }

    public static boolean acting(Window window, int elapsed) {
        return elapsed >= 0 && (window == null
                || (elapsed / 20.0 >= window.start() && elapsed / 20.0 < window.end()));
    }

    /** @return center-relative yaw offset in degrees. */
    public static double sweep(double degrees, Window window, int elapsed, int index, int releases) {
        // Without a window, progress comes from the release index. With 90 degrees and 3 releases,
        // indices 0 and 2 give -45 and +45. The degrees are clamped to 0..120.
        double progress = window == null
                ? index / (double) Math.max(1, releases - 1)
                : Math.max(0, Math.min(1, (elapsed / 20.0 - window.start())
                        / (window.end() - window.start())));
        return Math.min(120, Math.max(0, degrees)) * (progress - 0.5);
    }

    public static boolean projectileBatchFits(int live, int maximum, int repeats,
            int anchors, int fan) {
        // The long product avoids int overflow. With each factor capped at 16, one batch adds at
        // most 4096. For example, `live` 10, `maximum` 40 and 2×3×5 just fits.
        return live >= 0 && maximum >= live && repeats >= 1 && repeats <= 16
                && anchors >= 1 && anchors <= 16 && fan >= 1 && fan <= 16
                && live + (long) repeats * anchors * fan <= maximum;
    }
}
