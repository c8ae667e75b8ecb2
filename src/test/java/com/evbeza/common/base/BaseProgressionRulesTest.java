/*
 * Checks BaseProgressionRules' base levels, capacities, objectives and upgrade guard. A Facts
 * record holds seven booleans and two counts. The booleans feed named objectives, and the counts
 * are checked against the 3 and 10 thresholds seen below. upgrade takes the current level and the
 * level the caller expects.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class BaseProgressionRulesTest {
    /**
     * Every flag is true and both counts sit exactly at the thresholds, so every objective passes.
     */
    private static final BaseProgressionRules.Facts ALL =
            new BaseProgressionRules.Facts(true, true, true, true, true, true, true, 3, 10);

    /**
     * Returns the message of the IllegalStateException that upgrade throws, which is a translation
     * key.
     */
    private static String upgradeError(int current, int expected, BaseProgressionRules.Facts facts) {
        return assertThrows(IllegalStateException.class,
                () -> BaseProgressionRules.upgrade(current, expected, facts)).getMessage();
    }

    @Test
    void levelsOutsideOneToThreeThrowAndCapacityAddsTwoPerLevel() {
        assertThrows(IllegalArgumentException.class, () -> BaseProgressionRules.level(0));
        assertThrows(IllegalArgumentException.class, () -> BaseProgressionRules.productionCapacity(4));
        // Capacity grows by 2 per level: 4 at level 1, 6 at level 2, 8 at level 3.
        assertEquals(4, BaseProgressionRules.productionCapacity(1));
        assertEquals(8, BaseProgressionRules.productionCapacity(3));
    }

    @Test
    void objectivesPerLevelUseTheirThresholds() {
        // This mix makes bed and bath false and sets 2 workers and 5 pals, so both passing and
        // failing objectives appear.
        var facts = new BaseProgressionRules.Facts(true, false, true, false, true, true, true, 2, 5);
        assertEquals(List.of(new BaseProgressionRules.Objective("food", true),
                new BaseProgressionRules.Objective("bed", false),
                new BaseProgressionRules.Objective("production", true),
                new BaseProgressionRules.Objective("pal5", true)), BaseProgressionRules.objectives(1, facts));
        // Level 2's workers objective fails with 2 because its threshold is 3, and pal10 fails
        // with 5 pals.
        assertEquals(List.of(new BaseProgressionRules.Objective("bath", false),
                new BaseProgressionRules.Objective("logging", true),
                new BaseProgressionRules.Objective("quarry", true),
                new BaseProgressionRules.Objective("farm", true),
                new BaseProgressionRules.Objective("workers", false),
                new BaseProgressionRules.Objective("pal10", false)), BaseProgressionRules.objectives(2, facts));
        // Level 3 is the top level and has no objectives.
        assertTrue(BaseProgressionRules.objectives(3, facts).isEmpty());
    }

    @Test
    void upgradeChecksStaleThenMaximumThenObjectives() {
        // The stale check runs first: level 3 against an expected 2 reports stale, not maximum.
        assertEquals("evbeza.base.error.stale", upgradeError(3, 2, ALL));
        assertEquals("evbeza.base.error.maximum", upgradeError(3, 3, ALL));
        var noWorkers = new BaseProgressionRules.Facts(true, true, true, true, true, true, true, 2, 10);
        // Only the worker count, 2 instead of 3, keeps level 2 from upgrading.
        assertEquals("evbeza.base.error.objectives", upgradeError(2, 2, noWorkers));
        assertEquals(3, BaseProgressionRules.upgrade(2, 2, ALL));
        // Level 1 objectives do not include workers, so the same facts let level 1 reach 2.
        assertEquals(2, BaseProgressionRules.upgrade(1, 1, noWorkers));
    }
}
