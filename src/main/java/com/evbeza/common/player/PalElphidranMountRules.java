/*
 * Holds size, seat and speed constants for the "elphidran" and "elphidran_aqua" species ids, turns
 * rider input into a velocity, and takes gait from PalJetragonMountRules.
 */
package com.evbeza.common.player;

public final class PalElphidranMountRules {
    public static final float WIDTH = 1.6F;
    public static final float HEIGHT = 4.92F;
    public static final float BODY_HEIGHT = 3.4F;
    public static final double SEAT_Y = 2.873D;
    public static final double SEAT_Z = -0.13D;

    public static final double CRUISE = 0.30D;
    public static final double SPRINT = 0.52D;
    public static final double ASCENT = 0.32D;

    private PalElphidranMountRules() {
    }

    public static boolean species(String id) {
        return "elphidran".equals(id) || "elphidran_aqua".equals(id);
    }

    public static double[] velocity(
            double strafing,
            double forward,
            double pitch,
            double yaw,
            boolean ascending,
            boolean sprinting) {
        if (!Double.isFinite(strafing) || !Double.isFinite(forward)
                || !Double.isFinite(pitch) || !Double.isFinite(yaw)) {
            // Any non-finite input gives a zero vector.
            return new double[] {0.0D, 0.0D, 0.0D};
        }
        // Strafe is scaled by 0.70 and backward input by 0.45, then the pair is normalised only
        // when longer than 1. For example, strafing 1 and forward 1 give a length of about 1.221,
        // so side ≈ 0.573 and ahead ≈ 0.819.
        double side = Math.max(-1.0D, Math.min(1.0D, strafing)) * 0.70D;
        double ahead = Math.max(-1.0D, Math.min(1.0D, forward));
        if (ahead < 0.0D) {
            ahead *= 0.45D;
        }
        double length = Math.max(1.0D, Math.hypot(side, ahead));
        side /= length;
        ahead /= length;
        double speed = sprinting ? SPRINT : CRUISE;
        double pitchRadians = Math.toRadians(Math.max(-90.0D, Math.min(90.0D, pitch)));
        double horizontal = ahead * Math.cos(pitchRadians);
        // Ascending gives a fixed 0.32 whatever the sprint state; otherwise positive pitch sinks,
        // so pitch 90 with forward 1 at cruise gives -0.30.
        double vertical = ascending ? ASCENT : -Math.sin(pitchRadians) * ahead * speed;
        double yawRadians = Math.toRadians(yaw);
        // Rotates by yaw; at yaw 0, X is side times speed and Z is horizontal times speed.
        return new double[] {
                (side * Math.cos(yawRadians) - horizontal * Math.sin(yawRadians)) * speed,
                vertical,
                (side * Math.sin(yawRadians) + horizontal * Math.cos(yawRadians)) * speed};
    }

    public static int gait(int previous, double blocksPerTick) {
        return PalJetragonMountRules.gait(previous, blocksPerTick);
    }
}
