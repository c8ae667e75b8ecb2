/*
 * Feeds CaptureMath.captureProbability hand-built snapshots and checks both the probability and
 * its breakdown. A result carries either a probability or a blockedReason string. Its bonuses
 * record which statuses counted and which inputs were ignored.
 */
package com.evbeza.common.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class CaptureMathTest {
    @Test
    void weakenedTargetIsEasierAndBadInputIsBlocked() {
        // The two snapshots differ only in the third argument, 20 of 20 against 2 of 20, which
        // isolates how weakening changes the probability.
        CaptureMath.CaptureResult full = CaptureMath.captureProbability(
                new CaptureMath.CaptureSnapshot("palforge:lamball", 7, 20, 20, "palforge:pal_sphere"));
        CaptureMath.CaptureResult weak = CaptureMath.captureProbability(
                new CaptureMath.CaptureSnapshot("palforge:lamball", 7, 2, 20, "palforge:pal_sphere"));
        // One chained check covers three things: both probabilities are positive, the weakened one
        // is higher, and it does not exceed 1.
        assertTrue(full.probability() > 0 && full.probability() < weak.probability() && weak.probability() <= 1);
        // A zero in the third slot blocks the capture outright instead of yielding a probability
        // of zero.
        assertEquals("target_fainted", CaptureMath.captureProbability(
                new CaptureMath.CaptureSnapshot("palforge:lamball", 7, 0, 20, "palforge:pal_sphere")).blockedReason());
        assertEquals("unsupported_species", CaptureMath.captureProbability(
                new CaptureMath.CaptureSnapshot("palforge:nobody", 7, 5, 20, "palforge:pal_sphere")).blockedReason());
        // Level 81 falls outside the accepted range, so the whole snapshot is rejected rather than
        // clamped.
        assertEquals("invalid_snapshot", CaptureMath.captureProbability(
                new CaptureMath.CaptureSnapshot("palforge:lamball", 81, 5, 20, "palforge:pal_sphere")).blockedReason());
    }

    @Test
    void onlyTheLargestStatusBonusCounts() {
        // The status list holds a duplicate "poison" and an unknown "odd" to test de-duplication
        // and reporting together.
        CaptureMath.CaptureResult result = CaptureMath.captureProbability(new CaptureMath.CaptureSnapshot(
                "palforge:lamball", 10, 10, 20, "palforge:pal_sphere", 0,
                List.of("poison", "sleep", "poison", "odd"), false, false, false, null));
        // Statuses do not stack: 1.35 is the single largest multiplier among those applied.
        assertEquals(1.35D, result.bonuses().statusMultiplier(), 1e-9);
        // The duplicate collapses and first-appearance order is kept.
        assertEquals(List.of("poison", "sleep"), result.bonuses().statusesApplied());
        // Unknown statuses are reported with the "unknown_status:" prefix instead of failing the
        // calculation.
        assertEquals(List.of("unknown_status:odd"), result.bonuses().ignored());
    }
}
