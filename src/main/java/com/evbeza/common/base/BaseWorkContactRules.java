package com.evbeza.common.base;

/**
 * Work-contact rules.
 */
public final class BaseWorkContactRules {

    private BaseWorkContactRules() {
    }

    /**
     * True when the source body box, widened by a small margin, overlaps the target box
     * horizontally and vertically.
     */
    public static boolean overlap(double dx, double dy, double dz, double sourceWidth,
            double sourceHeight, double targetWidth, double targetHeight) {
        // Adds a 0.12 margin to the sum of the half-widths. For example, two 0.6-wide bodies
        // overlap horizontally while |dx| < 0.72.
        double radius = (sourceWidth + targetWidth) / 2.0D + 0.12D;
        // The target's base is at dy = 0, so the source's vertical span [dy, dy + sourceHeight]
        // must cross [0, targetHeight].
        return Math.abs(dx) < radius && Math.abs(dz) < radius && dy < targetHeight
                && dy + sourceHeight > 0.0D;
    }
}
