/*
 * Checks PalTrainerAttributeRules. Build holds four stat point counts whose total may not exceed
 * 99, and points are earned by level. allocate spends one point only when the caller's spent count
 * is current. The test also covers the per-stat multipliers, parse from a key map, and the
 * affection, bond and stamina efficiency helpers, all of which reject out-of-range input.
 */
package com.evbeza.common.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evbeza.common.progression.PalTrainerAttributeRules.Build;
import com.evbeza.common.progression.PalTrainerAttributeRules.Stat;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PalTrainerAttributeRulesTest {
    @Test
    void buildRejectsNegativePointsAndMoreThanNinetyNineInTotal() {
        assertThrows(IllegalArgumentException.class, () -> new Build(-1, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Build(0, 0, 0, -1));
        // The raw int sum here overflows, yet the build must still be rejected rather than
        // accepted with a wrapped total.
        assertThrows(IllegalArgumentException.class, () -> new Build(Integer.MAX_VALUE, Integer.MAX_VALUE, 2, 0));
    }

    @Test
    void pointsAreOnePerLevelAfterTheFirstCappedAtLevelHundred() {
        // Available points are min(level, 100) - 1 minus points spent, floored at 0. Level 10
        // gives 9 - 10, which floors to 0; level 16 gives 15 - 10 = 5; level 1,000 gives 99 - 10 =
        // 89.
        Build build = new Build(1, 2, 3, 4);
        assertEquals(0, build.available(10));
        assertEquals(5, build.available(16));
        assertEquals(89, build.available(1_000));
        assertEquals(0, new Build(0, 0, 0, 0).available(0));
    }

    @Test
    void allocateAddsOnePointToTheChosenStatOnlyForAFreshRequestWithPointsLeft() {
        Build start = new Build(0, 0, 0, 0);
        // At level 2 one point is available, and the last argument 0 matches the points already
        // spent.
        assertEquals(new Build(1, 0, 0, 0), start.allocate(Stat.HEALTH, 2, 0));
        assertEquals(new Build(0, 1, 0, 0), start.allocate(Stat.STAMINA, 2, 0));
        assertEquals(new Build(0, 0, 1, 0), start.allocate(Stat.ATTACK, 2, 0));
        Build worked = start.allocate(Stat.WORK_SPEED, 2, 0);
        assertEquals(new Build(0, 0, 0, 1), worked);
        // With a spent count of 0 against the 1 actually spent, the request fails as stale even
        // though level 5 would leave points.
        assertEquals("evbeza.trainer.error.stale",
                assertThrows(IllegalStateException.class, () -> worked.allocate(Stat.HEALTH, 5, 0)).getMessage());
        // With a matching count of 1, level 2's single point is already used.
        assertEquals("evbeza.trainer.error.no_points",
                assertThrows(IllegalStateException.class, () -> worked.allocate(Stat.HEALTH, 2, 1)).getMessage());
    }

    @Test
    void multipliersUseEachStatsOwnPoints() {
        Build build = new Build(1, 2, 3, 4);
        // Health and stamina add 0.1 per point, attack 0.03 and work speed 0.05; for example, 3
        // attack points give 1.09.
        assertEquals(1.1, build.multiplier(Stat.HEALTH), 1e-9);
        assertEquals(1.2, build.multiplier(Stat.STAMINA), 1e-9);
        assertEquals(1.09, build.multiplier(Stat.ATTACK), 1e-9);
        assertEquals(1.2, build.multiplier(Stat.WORK_SPEED), 1e-9);
    }

    @Test
    void parseMapsKnownKeysDefaultsMissingOnesAndRejectsBadEntries() {
        // The keys are health, stamina, attack and workSpeed, and a missing key defaults to 0.
        assertEquals(new Build(3, 0, 0, 7), PalTrainerAttributeRules.parse(Map.of("health", 3, "workSpeed", 7)));
        assertEquals(new Build(0, 4, 5, 0), PalTrainerAttributeRules.parse(Map.of("stamina", 4, "attack", 5)));
        Map<String, Integer> withNull = new HashMap<>();
        withNull.put("health", null);
        // Rejected maps: an unknown key, a negative value, 100 in one stat, a null value, and a 60
        // + 60 total above 99.
        for (Map<String, Integer> bad : java.util.List.of(Map.of("speed", 1), Map.of("health", -1),
                Map.of("attack", 100), withNull, Map.of("health", 60, "stamina", 60))) {
            assertThrows(IllegalArgumentException.class, () -> PalTrainerAttributeRules.parse(bad));
        }
    }

    @Test
    void affectionClampsAtHundredAndBondsScaleByIt() {
        // affection(current, gain) adds the two and caps the result at 100 without overflowing on
        // Integer.MAX_VALUE. current must lie between 0 and 100 and gain must be non-negative.
        assertEquals(30, PalTrainerAttributeRules.affection(10, 20));
        assertEquals(100, PalTrainerAttributeRules.affection(90, Integer.MAX_VALUE));
        assertThrows(IllegalArgumentException.class, () -> PalTrainerAttributeRules.affection(101, 0));
        assertThrows(IllegalArgumentException.class, () -> PalTrainerAttributeRules.affection(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> PalTrainerAttributeRules.affection(0, -1));
        // The bond multipliers take affection from 0 to 100; expected values are attack 1.1 at
        // 100, defense 1.05 at 50 and work speed 1.15 at 100.
        assertEquals(1.1, PalTrainerAttributeRules.bondAttack(100), 1e-9);
        assertEquals(1.05, PalTrainerAttributeRules.bondDefense(50), 1e-9);
        assertEquals(1.15, PalTrainerAttributeRules.bondWorkSpeed(100), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> PalTrainerAttributeRules.bondAttack(101));
        assertThrows(IllegalArgumentException.class, () -> PalTrainerAttributeRules.bondDefense(-1));
        assertThrows(IllegalArgumentException.class, () -> PalTrainerAttributeRules.bondWorkSpeed(101));
    }

    @Test
    void staminaEfficiencyClampsToOneToElevenAndTreatsNonFiniteAsOne() {
        // Values are clamped to the range 1 to 11, and NaN becomes 1.
        assertEquals(5.5, PalTrainerAttributeRules.staminaEfficiency(5.5));
        assertEquals(1.0, PalTrainerAttributeRules.staminaEfficiency(0.2));
        assertEquals(11.0, PalTrainerAttributeRules.staminaEfficiency(40));
        assertEquals(1.0, PalTrainerAttributeRules.staminaEfficiency(Double.NaN));
    }
}
