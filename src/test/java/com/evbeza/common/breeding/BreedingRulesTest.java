/*
 * Unit tests for the static helpers in BreedingRules: growth clamping and advancement, display
 * scale, bucket and thousandths, growth stage names, nest counts from an area radius, progress
 * steps, and picking a child species from two parents. Each case pins down a boundary or a worked
 * number.
 */
package com.evbeza.common.breeding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evbeza.common.breeding.BreedingRules.Combo;
import com.evbeza.common.breeding.BreedingRules.RankedPal;
import com.evbeza.common.breeding.BreedingRules.Step;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BreedingRulesTest {
    @Test
    void growthClampsAndTreatsNonFiniteAsFullyGrown() {
        assertEquals(0.4, BreedingRules.growth(0.4));
        assertEquals(0.0, BreedingRules.growth(-2));
        assertEquals(1.0, BreedingRules.growth(3));
        // A non-finite growth counts as fully grown, value 1.
        assertEquals(1.0, BreedingRules.growth(Double.NaN));
    }

    @Test
    void advanceGrowthSpreadsOverTheConfiguredMinutesWithAOneSecondFloor() {
        // The arguments fit progress, seconds and minutes: 3 seconds over 0.1 minutes (6 seconds)
        // adds 0.5, and 6 seconds over 1 minute adds 0.1 to 0.25.
        assertEquals(0.5, BreedingRules.advanceGrowth(0, 3, 0.1), 1e-9);
        assertEquals(0.35, BreedingRules.advanceGrowth(0.25, 6, 1), 1e-9);
        // Zero minutes is floored to one second, so half a second adds 0.5; negative time adds
        // nothing, and the result caps at 1.
        assertEquals(0.5, BreedingRules.advanceGrowth(0, 0.5, 0));
        assertEquals(0.25, BreedingRules.advanceGrowth(0.25, -100, 1));
        assertEquals(1.0, BreedingRules.advanceGrowth(0.9, 60, 1));
    }

    @Test
    void displayHelpersMapProgressToScaleBucketAndThousandths() {
        // Both cases fit 0.3 plus 0.7 times the clamped progress: 0.3 + 0.35 = 0.65.
        assertEquals(0.65F, BreedingRules.scale(0.5), 1e-6);
        assertEquals(0.3F, BreedingRules.scale(-1), 1e-6);
        // Buckets are tenths rounded half up, and NaN, as in growth, counts as full, giving 10.
        assertEquals(4, BreedingRules.bucket(0.44));
        assertEquals(5, BreedingRules.bucket(0.45));
        assertEquals(10, BreedingRules.bucket(Double.NaN));
        assertEquals(0.123, BreedingRules.quantize(0.12349));
        assertEquals(1.0, BreedingRules.quantize(7));
    }

    @Test
    void stageUsesRawProgressThresholds() {
        assertEquals("baby", BreedingRules.stage(0.19));
        assertEquals("adolescent", BreedingRules.stage(0.2));
        assertEquals("young", BreedingRules.stage(0.6));
        assertEquals("adult", BreedingRules.stage(1));
        // Unlike growth, NaN here falls to baby.
        assertEquals("baby", BreedingRules.stage(Double.NaN));
    }

    @Test
    void targetNestsScalesWithAreaWithinTwoToEighty() {
        // pi times 1000 squared over 25000 is about 125.7, capped at 80; radius 10 gives about
        // 0.013, raised to 2.
        assertEquals(80, BreedingRules.targetNests(1_000));
        assertEquals(2, BreedingRules.targetNests(10));
        // pi * 200^2 / 25000 = 5.03.
        assertEquals(5, BreedingRules.targetNests(200));
    }

    @Test
    void advanceCompletesOnlyOnTheCallThatReachesNeed() {
        // The result is progress plus rate times time, 1 + 1.5 × 2 = 4; reaching 10 caps at need
        // and counts as complete only when progress started below it.
        assertEquals(new Step(4, false), BreedingRules.advance(1, 10, 1.5, 2));
        assertEquals(new Step(10, true), BreedingRules.advance(9, 10, 5, 1));
        assertEquals(new Step(10, false), BreedingRules.advance(10, 10, 5, 1));
        // Negative progress clamps to 0, and negative time adds nothing.
        assertEquals(new Step(0, false), BreedingRules.advance(-3, 10, 5, -1));
        for (double[] bad : new double[][] {{Double.NaN, 10, 1, 1}, {0, 0, 1, 1}, {0, Double.POSITIVE_INFINITY, 1, 1},
                {0, 10, Double.NaN, 1}, {0, 10, 1, Double.NEGATIVE_INFINITY}}) {
            assertThrows(IllegalArgumentException.class, () -> BreedingRules.advance(bad[0], bad[1], bad[2], bad[3]));
        }
    }

    @Test
    void childOfPrefersSameSpeciesThenCombosThenNearestRank() {
        Map<String, RankedPal> pals = new LinkedHashMap<>();
        pals.put("a", new RankedPal(10, true));
        pals.put("b", new RankedPal(30, true));
        pals.put("c", new RankedPal(20, false));
        pals.put("d", new RankedPal(24, true));
        pals.put("e", new RankedPal(16, true));
        List<Combo> combos = List.of(new Combo("c", "a", "x"), new Combo("a", "c", "y"));
        assertEquals("a", BreedingRules.childOf("a", "a", pals, combos));
        assertNull(BreedingRules.childOf("z", "z", pals, combos));
        assertNull(BreedingRules.childOf("a", "z", pals, combos));
        // The result is x, not y, because the first listed combo matches either parent order.
        assertEquals("x", BreedingRules.childOf("a", "c", pals, combos));
        // Average 20: c is not a result, d and e tie at 4 and the higher rank wins.
        assertEquals("d", BreedingRules.childOf("a", "b", pals, combos));
        // With no pal marked as a possible result, there is nothing to pick.
        assertNull(BreedingRules.childOf("a", "b", Map.of("a", new RankedPal(1, false), "b", new RankedPal(2, false)), List.of()));
    }
}
