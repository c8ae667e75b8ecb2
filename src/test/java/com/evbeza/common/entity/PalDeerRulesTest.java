/*
 * Checks the deer rules: species matching, the lumbering bonus and when an extra jump is allowed.
 */
package com.evbeza.common.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PalDeerRulesTest {
    @Test
    void terraBonusOnlyAddsToAPositiveAptitude() {
        assertTrue(PalDeerRules.species("eikthyrdeer_terra"));
        assertFalse(PalDeerRules.species("elphidran"));
        // The bonus adds one to a positive aptitude only; 0 stays 0 and -1 gives 0.
        assertEquals(3, PalDeerRules.lumbering(2, true));
        assertEquals(2, PalDeerRules.lumbering(2, false));
        assertEquals(0, PalDeerRules.lumbering(0, true));
        assertEquals(0, PalDeerRules.lumbering(-1, true));
    }

    @Test
    void extraJumpNeedsAirTimeAnArmedUnusedJumpAndABoundedFall() {
        // A jump needs the first and third flags false, the second true, a count of at least 2 and
        // a speed from -1.0 up to EXTRA_JUMP_SPEED; a count of 1, or a speed of -1.01, 0.49 or
        // NaN, each fail.
        assertTrue(PalDeerRules.extraJump(false, true, false, 2, -1.0));
        assertTrue(PalDeerRules.extraJump(false, true, false, 9, PalDeerRules.EXTRA_JUMP_SPEED));
        assertFalse(PalDeerRules.extraJump(true, true, false, 9, 0));
        assertFalse(PalDeerRules.extraJump(false, false, false, 9, 0));
        assertFalse(PalDeerRules.extraJump(false, true, true, 9, 0));
        assertFalse(PalDeerRules.extraJump(false, true, false, 1, 0));
        assertFalse(PalDeerRules.extraJump(false, true, false, 9, -1.01));
        assertFalse(PalDeerRules.extraJump(false, true, false, 9, 0.49));
        assertFalse(PalDeerRules.extraJump(false, true, false, 9, Double.NaN));
    }
}
