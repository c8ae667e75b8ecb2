/*
 * Checks BaseWorkContactRules.overlap for two bodies: offsets dx, dy and dz, then width and height
 * for each body.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BaseWorkContactRulesTest {
    @Test
    void horizontalReachIsHalfWidthsPlusMarginAndVerticalSpansMustCross() {
        // Two half-widths of 0.3 plus a margin place the horizontal limit between 0.71 and 0.73,
        // checked on each axis separately.
        assertTrue(BaseWorkContactRules.overlap(0.71, 0, -0.71, 0.6, 1.8, 0.6, 1.0));
        assertFalse(BaseWorkContactRules.overlap(0.73, 0, 0, 0.6, 1.8, 0.6, 1.0));
        assertFalse(BaseWorkContactRules.overlap(0, 0, 0.73, 0.6, 1.8, 0.6, 1.0));
        // The 1.8-tall span offset by -1.7 still crosses the 1.0-tall one.
        assertTrue(BaseWorkContactRules.overlap(0, -1.7, 0, 0.6, 1.8, 0.6, 1.0));
        // At -1.8 the spans only touch, which does not count.
        assertFalse(BaseWorkContactRules.overlap(0, -1.8, 0, 0.6, 1.8, 0.6, 1.0));
        assertTrue(BaseWorkContactRules.overlap(0, 0.9, 0, 0.6, 1.8, 0.6, 1.0));
        // At 1.0 the spans only touch again and fail.
        assertFalse(BaseWorkContactRules.overlap(0, 1.0, 0, 0.6, 1.8, 0.6, 1.0));
    }
}
