/*
 * Fixed tuning values and pure helpers for Jetragon riding: flight velocity from input and view
 * angles, shot timing by index, and a gait level with hysteresis.
 */
package com.evbeza.common.player;

public final class PalJetragonMountRules {
    public static final float WIDTH = 2.0F;
    public static final float HEIGHT = 4.6F;
    public static final double SEAT_Y = 2.8;
    public static final double SEAT_Z = 0.55;
    public static final double CRUISE = 0.32;
    public static final double SPRINT = 0.55;
    public static final double ASCENT = 0.35;
    public static final int SHOTS = 6;
    public static final int INTERVAL = 2;
    public static final int LIFE = 50;
    public static final int MAX_FLIGHTS = 96;
    public static final int MAX_SALVOS = 16;
    public static final double SPEED = 1.2;
    public static final double RADIUS = 0.16;
    public static final double RANGE = 60.0;
    public static final double DAMAGE = 3.0;
    public static final long COOLDOWN_MS = 60_000L;

    private PalJetragonMountRules() {
    }

    public static double[] velocity(
        double strafe,
        double forward,
        double pitch,
        double yaw,
        boolean ascend,
        boolean sprinting
    ) {
        // Any non-finite input yields a zero vector.
        if (!Double.isFinite(strafe) || !Double.isFinite(forward)
            || !Double.isFinite(pitch) || !Double.isFinite(yaw)) {
            return new double[3];
        }
        double side = Math.max(-1.0, Math.min(1.0, strafe)) * 0.7;
        double depth = Math.max(-1.0, Math.min(1.0, forward));
        if (depth < 0.0) {
            depth *= 0.45;
        }
        // Normalizes only when the combined input exceeds 1; for example, strafe 1 and forward 1
        // give side 0.7 and depth 1, length about 1.221, and so about 0.573 and 0.819.
        double length = Math.max(1.0, Math.hypot(side, depth));
        side /= length;
        depth /= length;
        double speed = sprinting ? SPRINT : CRUISE;
        double radians = Math.toRadians(Math.max(-90.0, Math.min(90.0, pitch)));
        double pitchScale = Math.cos(radians);
        // Ascending replaces the pitch-driven term with a fixed ASCENT; otherwise a positive pitch
        // while moving forward descends.
        double y = ascend ? ASCENT : -Math.sin(radians) * depth * speed;
        double yawRadians = Math.toRadians(yaw);
        // At yaw 0, forward points along +z, so full forward, level and cruising gives (0, 0,
        // 0.32); at yaw 90, x becomes -0.32.
        return new double[] {
            (side * Math.cos(yawRadians) - depth * pitchScale * Math.sin(yawRadians)) * speed,
            y,
            (side * Math.sin(yawRadians) + depth * pitchScale * Math.cos(yawRadians)) * speed
        };
    }

    public static boolean due(int tick, int index) {
        // Shots fall on ticks 0, 2, 4, 6, 8 and 10.
        return index >= 0 && index < SHOTS && tick == index * INTERVAL;
    }

    /**
     * Returns 0, 1 or 2 with hysteresis: gait 0 holds up to 2.4 and gait 2 holds down to 6.0. For
     * example, 0.1 per tick (2.0 after multiplying by 20) keeps gait 0 but gives 1 when coming
     * from gait 1.
     */
    public static int gait(int previous, double horizontalSpeed) {
        double blocksPerSecond = horizontalSpeed * 20.0;
        if (blocksPerSecond < 1.8) {
            return 0;
        }
        if (blocksPerSecond > 7.0) {
            return 2;
        }
        if (previous == 0 && blocksPerSecond <= 2.4) {
            return 0;
        }
        if (previous == 2 && blocksPerSecond >= 6.0) {
            return 2;
        }
        return 1;
    }
}
