/*
 * Checks BaseWorkerMotionRules' limits for arriving at a work spot. contact requires a horizontal
 * offset within the radius, a small foot-height difference, a small fourth value and ground unless
 * ground is not required. The short-move and side-offset rules cap their inputs at both ends and
 * turn bad input into false or NaN.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BaseWorkerMotionRulesTest {
    @Test
    void contactNeedsRadiusFootHeightSettledSpeedAndOptionalGround() {
        // Values of exactly 0.12 pass on each axis, and ground is ignored because the last
        // argument is false.
        assertTrue(BaseWorkerMotionRules.contact(0.12, 0.03, -0.12, -0.12, false, 0.12, false));
        assertFalse(BaseWorkerMotionRules.contact(0.13, 0, 0, 0, true, 0.12, true));
        // A foot-height gap of 0.04 fails where 0.03 passed.
        assertFalse(BaseWorkerMotionRules.contact(0, 0.04, 0, 0, true, 0.12, true));
        assertFalse(BaseWorkerMotionRules.contact(0, 0, 0, 0.13, true, 0.12, true));
        assertFalse(BaseWorkerMotionRules.contact(0, 0, 0, 0, false, 0.12, true));
        // A zero radius never makes contact.
        assertFalse(BaseWorkerMotionRules.contact(0, 0, 0, 0, true, 0, true));
        assertFalse(BaseWorkerMotionRules.contact(Double.NaN, 0, 0, 0, true, 0.12, true));
    }

    @Test
    void shortMovesAreBoundedOnBothEnds() {
        // A distance of 0.12 is already close enough, so it is not a short approach.
        assertFalse(BaseWorkerMotionRules.shortApproach(0.12, 0, 0, true));
        // 1.75 is the inclusive upper bound, and 1.76 fails just below.
        assertTrue(BaseWorkerMotionRules.shortApproach(1.75, 0.03, 0.12, true));
        assertFalse(BaseWorkerMotionRules.shortApproach(1.76, 0, 0, true));
        assertFalse(BaseWorkerMotionRules.shortApproach(1, 0, 0, false));
        assertFalse(BaseWorkerMotionRules.shortApproach(1, 0.04, 0, true));
        // The second value must lie in (0, 0.5] and the first must be positive.
        assertTrue(BaseWorkerMotionRules.shortRecoveryDrop(1.25, 0.5));
        assertFalse(BaseWorkerMotionRules.shortRecoveryDrop(0, 0.5));
        assertFalse(BaseWorkerMotionRules.shortRecoveryDrop(1, 0));
        assertFalse(BaseWorkerMotionRules.shortRecoveryDrop(1, 0.51));
    }

    @Test
    void storageSideOffsetClearsHalfTheBodyWithAtLeastOneBlock() {
        // Width 2 gives 1.625, which is 0.625 beyond half the body.
        assertEquals(1.625, BaseWorkerMotionRules.storageSideOffset(2));
        // Width 0.5 gives the one-block minimum.
        assertEquals(1.0, BaseWorkerMotionRules.storageSideOffset(0.5));
        // Zero and infinite widths give NaN instead of throwing.
        assertTrue(Double.isNaN(BaseWorkerMotionRules.storageSideOffset(0)));
        assertTrue(Double.isNaN(BaseWorkerMotionRules.storageSideOffset(Double.POSITIVE_INFINITY)));
    }
}
