/*
 * Turns a synchronized server combat age into a clip playhead in ticks. phase adds a clamped
 * partial tick to the age, and follow moves a previous client phase forward within one tick of the
 * age. Both reject a negative age, non-finite input and a non-positive length, and both cap
 * results just below the clip length.
 */
package com.evbeza.common.entity;

public final class PalCombatAnimationClock {
    private PalCombatAnimationClock() {}

    public static double phase(int serverAge, double partialTick, double clipLengthTicks) {
        if (serverAge < 0
                || !Double.isFinite(partialTick)
                || !Double.isFinite(clipLengthTicks)
                || clipLengthTicks <= 0.0D) {
            throw new IllegalArgumentException("Invalid synchronized combat animation clock");
        }
        // E.g. age 5 with partial 1.7 gives 6.0; with a length of 6 it is capped to
        // Math.nextDown(6).
        return Math.min(Math.nextDown(clipLengthTicks),
                serverAge + Math.max(0.0D, Math.min(1.0D, partialTick)));
    }

    public static double follow(double previous, int serverAge, double elapsedTicks, double clipLengthTicks) {
        if (serverAge < 0
                || !Double.isFinite(previous)
                || !Double.isFinite(elapsedTicks)
                || !Double.isFinite(clipLengthTicks)
                || clipLengthTicks <= 0.0D) {
            throw new IllegalArgumentException("Invalid synchronized combat animation clock");
        }
        // Elapsed time is clamped to [0, 2], then the result to [age, age + 1]: previous 4.2, age
        // 5 and elapsed 0.5 give 4.7, which is raised to 5.0.
        double next = Math.min(serverAge + 1.0D, Math.max(serverAge, previous + Math.max(0.0D, Math.min(2.0D, elapsedTicks))));
        // Never below previous: previous 9 with age 3 stays 9, so callers snap back before
        // calling.
        next = Math.max(previous, next);
        return Math.min(Math.nextDown(clipLengthTicks), next);
    }
}
