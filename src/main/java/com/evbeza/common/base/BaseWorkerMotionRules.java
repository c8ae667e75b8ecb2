/*
 * Pure numeric tests for whether a worker stands at a work or rest point, with the shared
 * tolerances kept as constants. Each boolean test rejects non-finite input, so a NaN or infinite
 * value gives false instead of slipping through a comparison.
 */
package com.evbeza.common.base;

final class BaseWorkerMotionRules {
    static final double INITIAL_WORK_RADIUS = 0.12D;
    static final double RETAINED_WORK_RADIUS = 0.24D;
    static final double FOOT_HEIGHT_TOLERANCE = 0.03D;
    static final double MAX_SETTLED_VERTICAL_SPEED = 0.12D;
    static final double MAX_WORK_APPROACH_DISTANCE = 1.75D;
    static final double MAX_RECOVERY_DROP = 0.5D;

    private BaseWorkerMotionRules() {
    }

    /**
     * A box test rather than a circle: dx and dz are checked separately, so an offset up to the
     * radius on both axes still counts as contact.
     */
    static boolean contact(double dx, double dy, double dz, double verticalSpeed, boolean onGround,
            double radius, boolean requireGroundContact) {
        return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
                && Double.isFinite(verticalSpeed) && Double.isFinite(radius) && radius > 0D
                && Math.abs(dx) <= radius && Math.abs(dz) <= radius
                && Math.abs(dy) <= FOOT_HEIGHT_TOLERANCE
                && Math.abs(verticalSpeed) <= MAX_SETTLED_VERTICAL_SPEED
                && (!requireGroundContact || onGround);
    }

    /**
     * Covers a grounded, level worker between INITIAL_WORK_RADIUS and 1.75 blocks away, that is,
     * close but not yet in contact.
     */
    static boolean shortApproach(double horizontalDistance, double dy, double verticalSpeed, boolean grounded) {
        return Double.isFinite(horizontalDistance) && Double.isFinite(dy) && Double.isFinite(verticalSpeed)
                && grounded && horizontalDistance > INITIAL_WORK_RADIUS
                && horizontalDistance <= MAX_WORK_APPROACH_DISTANCE
                && Math.abs(dy) <= FOOT_HEIGHT_TOLERANCE
                && Math.abs(verticalSpeed) <= MAX_SETTLED_VERTICAL_SPEED;
    }

    static boolean shortRecoveryDrop(double horizontalDistance, double drop) {
        return Double.isFinite(horizontalDistance) && Double.isFinite(drop)
                && horizontalDistance > 0D
                && horizontalDistance <= 1.25D
                && drop > 0D && drop <= MAX_RECOVERY_DROP;
    }

    /**
     * Half a block, plus half the body width, plus 0.125, never below 1; width 0.6 gives 0.925,
     * which is raised to 1, and width 2 gives 1.625.
     */
    static double storageSideOffset(double bodyWidth) {
        if (!Double.isFinite(bodyWidth) || bodyWidth <= 0D) return Double.NaN;
        return Math.max(1D, 0.5D + bodyWidth / 2D + 0.125D);
    }
}
