/*
 * Checks BaseDefenseRules' two range tests. inside decides whether a body of a given width stays
 * within a horizontal span and a vertical band. target applies the working radius plus eight
 * blocks to threat positions.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BaseDefenseRulesTest {
    @Test
    void insideKeepsTheWholeBodyWithinTheSpanAndTwelveBlocksVertically() {
        // At -3, a body 1 wide reaches 3.5, which is still inside span 4, and a height of 12 is
        // still allowed.
        assertTrue(BaseDefenseRules.inside(-3, 12, 3, 4, 1));
        // At 3.5 the body's edge reaches 4 exactly, which already counts as outside.
        assertFalse(BaseDefenseRules.inside(3.5, 0, 0, 4, 1));
        assertFalse(BaseDefenseRules.inside(0, 0, -3.5, 4, 1));
        assertFalse(BaseDefenseRules.inside(0, -12.1, 0, 4, 1));
        // A negative width is rejected, and so are NaN and infinite coordinates below.
        assertFalse(BaseDefenseRules.inside(0, 0, 0, 4, -0.5));
        // Width 2 cannot fit inside span 1 even at the origin.
        assertFalse(BaseDefenseRules.inside(0, 0, 0, 1, 2));
        assertFalse(BaseDefenseRules.inside(Double.NaN, 0, 0, 4, 1));
        assertFalse(BaseDefenseRules.inside(0, Double.POSITIVE_INFINITY, 0, 4, 1));
    }

    @Test
    void threatTargetsMayStandEightBlocksPastTheWorkingRadius() {
        // Radius 24 plus 8 gives 32, and 32 is accepted on both axes.
        assertTrue(BaseDefenseRules.target(32, 0, -32, 24));
        assertFalse(BaseDefenseRules.target(32.01, 0, 0, 24));
        // A height of 13 fails even with no horizontal offset.
        assertFalse(BaseDefenseRules.target(0, 13, 0, 24));
    }
}
