/*
 * Pure geometry tests for base defense, on coordinates already made relative to a base origin: a
 * square horizontal footprint plus a vertical band of 12 blocks either way.
 */
package com.evbeza.common.base;

public final class BaseDefenseRules {
    public static final int THREAT_MARGIN = 8;

    private BaseDefenseRules() {
    }

    /**
     * Fails on non-finite input or when halfWidth exceeds halfSpan. A body fits only if |x| +
     * halfWidth and |z| + halfWidth both stay within halfSpan.
     */
    public static boolean inside(double x, double y, double z, double halfSpan, double halfWidth) {
        return Double.isFinite(x)
                && Double.isFinite(y)
                && Double.isFinite(z)
                && Double.isFinite(halfWidth)
                && halfWidth >= 0.0
                && halfSpan >= halfWidth
                && Math.abs(x) + halfWidth <= halfSpan
                && Math.abs(z) + halfWidth <= halfSpan
                && Math.abs(y) <= 12.0;
    }

    /**
     * Widens the span by THREAT_MARGIN, so a point up to 8 blocks outside the working square still
     * counts as a target.
     */
    public static boolean target(double x, double y, double z, double workingRadius) {
        return inside(x, y, z, workingRadius + THREAT_MARGIN, 0.0);
    }
}
