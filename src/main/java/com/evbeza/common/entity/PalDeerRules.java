/*
 * Fixed geometry, speed and jump values for the two deer species ids, plus pure checks. species
 * matches those ids, lumbering adjusts an aptitude level, and extraJump decides whether a second
 * jump is allowed in the air.
 */
package com.evbeza.common.entity;

public final class PalDeerRules {
    public static final double LOGGING_REACH = 2.11D;
    public static final double LOGGING_CONTACT_HEIGHT = 0.46D;
    public static final double SEAT_HEIGHT = 2.03D;
    public static final double SEAT_Z = -0.18D;
    public static final float MOUNT_HEIGHT = 3.85F;
    public static final float CRUISE_SPEED = 0.30F;
    public static final float GALLOP_SPEED = 0.46F;
    public static final double FIRST_JUMP_SPEED = 0.42D;
    public static final double EXTRA_JUMP_SPEED = 0.48D;

    private PalDeerRules() {}

    public static boolean species(String id) {
        return "eikthyrdeer".equals(id) || "eikthyrdeer_terra".equals(id);
    }

    /**
     * An aptitude of zero or below stays 0 whatever the flag; otherwise another live terra adds
     * one, e.g. 2 becomes 3.
     */
    public static int lumbering(int aptitude, boolean anotherLiveTerra) {
        return aptitude <= 0 ? 0 : aptitude + (anotherLiveTerra ? 1 : 0);
    }

    public static boolean extraJump(boolean ground, boolean armed, boolean used,
                                    int elapsedTicks, double verticalSpeed) {
        // Requires being airborne, armed and unused, at least 2 elapsed ticks, and a finite
        // vertical speed within [-1, EXTRA_JUMP_SPEED]; NaN fails.
        return !ground && armed && !used && elapsedTicks >= 2
                && Double.isFinite(verticalSpeed)
                && verticalSpeed >= -1.0D && verticalSpeed <= EXTRA_JUMP_SPEED;
    }
}
