/*
 * Turns successive position samples into a smoothed horizontal speed, grounded distance and an
 * idle, walk or run choice with hysteresis. Each sample call replaces the per-sample outputs that
 * the getters and groundGait then read, so one instance belongs to one moving body. The static
 * advance and wrap map grounded distance onto looped animation ticks.
 */
package com.evbeza.common.entity;

/** Turns real movement into deterministic walk/run selection and footfall time. */
public final class PalLocomotionClock {
    private boolean initialized;
    private double lastTick;
    private double lastX;
    private double lastZ;
    private boolean lastGrounded;
    private double speed;
    private double distance;
    private double totalDistance;
    private double elapsedTicks;
    private int discontinuities;
    private boolean walking;
    private boolean running;

    public void sample(double tick, double x, double z, boolean grounded) {
        // Cleared first, so a rejected, repeated or reset sample reports no distance and no
        // elapsed time.
        distance = 0.0;
        elapsedTicks = 0.0;
        if (!Double.isFinite(tick) || !Double.isFinite(x) || !Double.isFinite(z)) {
            return;
        }
        double dt = tick - lastTick;
        if (initialized && dt == 0.0) {
            return;
        }
        double increment = Math.hypot(x - lastX, z - lastZ);
        // A jump resets speed and gait: a backward tick, a gap over 5, or a step longer than the
        // larger of 0.6 and 1.25 times dt; at dt 0.2 the limit is 0.6, so a 0.7 step resets.
        boolean hardReset = initialized && (dt < 0.0 || dt > 5.0 || increment > Math.max(0.6, dt * 1.25));
        if (!initialized || hardReset) {
            if (hardReset) discontinuities++;
            speed = 0.0;
            walking = false;
            running = false;
        } else {
            elapsedTicks = dt;
            double instant = increment * 20.0 / dt;
            double alpha = 1.0 - Math.exp(-dt / 1.5);
            // With dt 1, alpha is about 0.49, so from speed 0 an instant of 4 moves speed to about
            // 1.95; instants under 0.015 drop it straight to 0.
            speed = instant < 0.015 ? 0.0 : speed + (instant - speed) * alpha;
            // Distance only counts while grounded on both samples.
            if (grounded && lastGrounded) {
                distance = increment;
                totalDistance += increment;
            }
        }
        initialized = true;
        lastTick = tick;
        lastX = x;
        lastZ = z;
        lastGrounded = grounded;
    }

    public String groundGait(double runEnter, double runExit) {
        // Walking starts above 0.06 but stops only at 0.025 or below; the call updates state, so
        // make it once per sample.
        walking = walking ? speed > 0.025 : speed > 0.06;
        if (!walking) {
            running = false;
            return "idle";
        }
        // Running toggles only above runEnter or below runExit; between the two the current gait
        // holds.
        if (running ? speed < runExit : speed > runEnter) {
            running = !running;
        }
        return running ? "run" : "walk";
    }

    public double speed() { return speed; }
    public double distance() { return distance; }
    public double totalDistance() { return totalDistance; }
    public double elapsedTicks() { return elapsedTicks; }
    public int discontinuities() { return discontinuities; }

    public static double advance(double distance, double durationSeconds, double distancePerCycle) {
        if (distance <= 0.0) return 0.0;
        if (!Double.isFinite(distance) || !Double.isFinite(durationSeconds)
                || !Double.isFinite(distancePerCycle) || durationSeconds <= 0.0 || distancePerCycle <= 0.0) {
            throw new IllegalArgumentException("Invalid locomotion distance profile");
        }
        // For example, distance 0.5, duration 1 and cycle 2 give 5 ticks; a non-positive distance
        // returns 0 before the profile is checked.
        return distance * durationSeconds * 20.0 / distancePerCycle;
    }

    public static double wrap(double tick, double length) {
        // Floor-based, so negative ticks wrap forward: wrap(-3, 20) is 17.
        return tick - Math.floor(tick / length) * length;
    }
}
