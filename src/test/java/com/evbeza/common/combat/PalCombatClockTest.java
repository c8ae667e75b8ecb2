/*
 * Checks the tick arithmetic of combat timing: windows in seconds, crossing a tick mark, sweep
 * angles across shots, and the cap on a projectile batch. Ticks map to seconds at 20 per second,
 * as the window cases show.
 */
package com.evbeza.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.combat.PalCombatClock.Window;
import org.junit.jupiter.api.Test;

class PalCombatClockTest {
    private static final Window HALF_TO_ONE = new Window(0.5, 1.0);

    @Test
    void windowNeedsFiniteNonNegativeStartBeforeEnd() {
        assertThrows(IllegalArgumentException.class, () -> new Window(1, 1));
        assertThrows(IllegalArgumentException.class, () -> new Window(-0.1, 1));
        assertThrows(IllegalArgumentException.class, () -> new Window(0, Double.POSITIVE_INFINITY));
    }

    @Test
    void crossedToleratesOnlySmallCatchUp() {
        // A mark counts as crossed when it lies after the previous tick and at or before the
        // current one, within a small jump: 8 to 11 passes, 7 to 11 and 9 to 13 do not.
        assertTrue(PalCombatClock.crossed(9, 10, 10));
        assertTrue(PalCombatClock.crossed(8, 11, 10));
        assertFalse(PalCombatClock.crossed(10, 11, 10));
        assertFalse(PalCombatClock.crossed(9, 13, 10));
        assertFalse(PalCombatClock.crossed(7, 11, 10));
        assertFalse(PalCombatClock.crossed(-2, 0, -1));
    }

    @Test
    void preparingAndActingSplitAtTheWindowInSeconds() {
        assertTrue(PalCombatClock.preparing(HALF_TO_ONE, 9));
        assertFalse(PalCombatClock.acting(HALF_TO_ONE, 9));
        assertFalse(PalCombatClock.preparing(HALF_TO_ONE, 10));
        assertTrue(PalCombatClock.acting(HALF_TO_ONE, 19));
        assertFalse(PalCombatClock.acting(HALF_TO_ONE, 20));
        // A null window makes tick 100 both preparing and acting and tick -1 neither.
        assertTrue(PalCombatClock.preparing(null, 100) && PalCombatClock.acting(null, 100));
        assertFalse(PalCombatClock.preparing(null, -1) || PalCombatClock.acting(null, -1));
    }

    @Test
    void sweepIsCentredCappedAndFollowsReleasesOrWindow() {
        // A 90-degree sweep over three shots puts them at -45, 0 and 45; a total of 200 is capped
        // so shot 2 of 3 sits at 60, and a negative total gives 0.
        assertEquals(-45, PalCombatClock.sweep(90, null, 0, 0, 3), 1e-9);
        assertEquals(0, PalCombatClock.sweep(90, null, 0, 1, 3), 1e-9);
        assertEquals(45, PalCombatClock.sweep(90, null, 0, 2, 3), 1e-9);
        assertEquals(-45, PalCombatClock.sweep(90, null, 0, 0, 1), 1e-9);
        assertEquals(60, PalCombatClock.sweep(200, null, 0, 2, 3), 1e-9);
        assertEquals(0, PalCombatClock.sweep(-90, null, 0, 2, 3), 1e-9);
        // Tick 12 is 0.2 of the way through ticks 10 to 20, so -45 + 0.2 × 90 = -27; before the
        // window it is -45 and after it 45, whatever the shot.
        assertEquals(-27, PalCombatClock.sweep(90, HALF_TO_ONE, 12, 0, 1), 1e-9);
        assertEquals(-45, PalCombatClock.sweep(90, HALF_TO_ONE, 0, 2, 3), 1e-9);
        assertEquals(45, PalCombatClock.sweep(90, HALF_TO_ONE, 100, 0, 3), 1e-9);
    }

    @Test
    void projectileBatchMustFitUnderTheCap() {
        // Ten live plus 4 × 4 × 4 = 64 new makes 74, which fits a cap of 74 but not 73.
        assertTrue(PalCombatClock.projectileBatchFits(10, 74, 4, 4, 4));
        assertFalse(PalCombatClock.projectileBatchFits(10, 73, 4, 4, 4));
        assertTrue(PalCombatClock.projectileBatchFits(0, 4096, 16, 16, 16));
        // A factor of 17 or 0 fails even when the product fits, as do a live count above the cap
        // or below zero.
        assertFalse(PalCombatClock.projectileBatchFits(0, 4096, 17, 1, 1));
        assertFalse(PalCombatClock.projectileBatchFits(0, 10, 1, 0, 1));
        assertFalse(PalCombatClock.projectileBatchFits(5, 4, 1, 1, 1));
        assertFalse(PalCombatClock.projectileBatchFits(-1, 4, 1, 1, 1));
    }
}
