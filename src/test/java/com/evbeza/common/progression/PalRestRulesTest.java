/*
 * Checks PalRestRules.rest. It advances a pal's health fraction from a rest start time to now in
 * whole STEP_MILLIS steps and returns health, hunger, the new start (-1 when no rest is pending)
 * and the affection gained. Boxed pals heal 1/60 per step at no hunger cost. Party pals heal 1/120
 * per step, spend 0.05 hunger per step and stop at hunger 20.
 */
package com.evbeza.common.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PalRestRulesTest {
    private static final long STEP = PalRestRules.STEP_MILLIS;

    @Test
    void invalidStateIsRejected() {
        // Health must be a finite fraction from 0 to 1, hunger 0 to 100, and now non-negative.
        assertThrows(IllegalArgumentException.class, () -> PalRestRules.rest(Double.NaN, 50, true, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> PalRestRules.rest(1.1, 50, true, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> PalRestRules.rest(0.5, -1, true, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> PalRestRules.rest(0.5, 101, true, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> PalRestRules.rest(0.5, 50, true, 0, -1));
    }

    @Test
    void noRestIsPendingWhenFullOrAHungryPartyPal() {
        // Full health ends any rest with since -1 and no affection, and a party pal at hunger 20
        // cannot pay for a step either.
        assertEquals(new PalRestRules.Result(1.0, 50, -1L, 0), PalRestRules.rest(1.0, 50, true, 0, 100_000));
        assertEquals(new PalRestRules.Result(0.5, 20, -1L, 0), PalRestRules.rest(0.5, 20, false, 0, 100_000));
    }

    @Test
    void clockStartsOnMissingOrFutureStartAndWaitsForAFullStep() {
        // A missing start of -1, or a start later than now, restarts the clock at now without
        // healing.
        assertEquals(new PalRestRules.Result(0.5, 50, 5_000L, 0), PalRestRules.rest(0.5, 50, true, -1L, 5_000L));
        assertEquals(new PalRestRules.Result(0.5, 50, 5_000L, 0), PalRestRules.rest(0.5, 50, true, 9_000L, 5_000L));
        // One millisecond short of a step leaves the start unchanged and heals nothing.
        assertEquals(new PalRestRules.Result(0.5, 50, 1_000L, 0), PalRestRules.rest(0.5, 50, true, 1_000L, 1_000L + STEP - 1));
    }

    @Test
    void boxedPalHealsASixtiethPerStepWithoutEatingAndStopsAtFull() {
        // Six steps at 1/60 add 0.1, reaching 0.6, and crossing 0.6 earns 1 affection. The 3
        // leftover milliseconds are kept, because since moves only to 6 × STEP.
        PalRestRules.Result partial = PalRestRules.rest(0.5, 50, true, 0L, 6 * STEP + 3);
        assertEquals(0.6, partial.health(), 1e-9);
        assertEquals(50.0, partial.hunger());
        assertEquals(6 * STEP, partial.since());
        assertEquals(1, partial.affection());
        // Health 0.5 needs 30 steps; more time does not overheal and ends the rest.
        assertEquals(new PalRestRules.Result(1.0, 50, -1L, 5), PalRestRules.rest(0.5, 50, true, 0L, 100 * STEP));
    }

    @Test
    void partyPalHealsAtHalfRateAndIsLimitedByHungerAboveTwenty() {
        // Twelve party steps at 1/120 add 0.1 and cost 12 × 0.05 = 0.6 hunger.
        PalRestRules.Result partial = PalRestRules.rest(0.5, 50, false, 0L, 12 * STEP);
        assertEquals(0.6, partial.health(), 1e-9);
        assertEquals(50 - 12 * 0.05, partial.hunger(), 1e-9);
        assertEquals(12 * STEP, partial.since());
        // Health 0.5 needs 60 party steps.
        PalRestRules.Result full = PalRestRules.rest(0.5, 50, false, 0L, 100 * STEP);
        // The 60 steps to full cost 3 hunger, taking 50 down to 47.
        assertEquals(1.0, full.health());
        assertEquals(47.0, full.hunger(), 1e-9);
        assertEquals(-1L, full.since());
        // Hunger 21 affords only 20 steps.
        PalRestRules.Result starved = PalRestRules.rest(0.5, 21, false, 0L, 100 * STEP);
        // From hunger 21, 20 steps spend exactly the 1 hunger above the floor of 20 and add 20/120
        // health.
        assertEquals(0.5 + 20 / 120.0, starved.health(), 1e-9);
        assertEquals(20.0, starved.hunger(), 1e-9);
    }

    @Test
    void affectionCountsTenthsCrossed() {
        // 0.35 plus 16/60 is about 0.617, which crosses 0.4, 0.5 and 0.6; 0.31 plus 1/60 is about
        // 0.327, which crosses no tenth.
        assertEquals(3, PalRestRules.rest(0.35, 50, true, 0L, 16 * STEP).affection());
        assertEquals(0, PalRestRules.rest(0.31, 50, true, 0L, STEP).affection());
    }
}
