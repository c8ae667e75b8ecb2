/*
 * Tests the cooldown map that PalSkillCooldowns reads and writes. ready compares a stored absolute
 * deadline with the clock. commit stores a new deadline only for a ready skill with a usable name
 * and a deadline no earlier than the clock. A rejected commit leaves the map as it was.
 */
package com.evbeza.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PalSkillCooldownsTest {
    @Test
    void readyWhenMissingOrDeadlineReachedButNeverOnANegativeClock() {
        Map<String, Long> until = Map.of("bolt", 100L);
        assertTrue(PalSkillCooldowns.ready(until, "other", 0));
        assertFalse(PalSkillCooldowns.ready(until, "bolt", 99));
        assertTrue(PalSkillCooldowns.ready(until, "bolt", 100));
        // A skill with no entry is ready at clock 0, yet a clock of -1 is refused even then.
        assertFalse(PalSkillCooldowns.ready(until, "other", -1));
    }

    @Test
    void commitStoresOnlyAValidDeadlineForAReadySkill() {
        Map<String, Long> until = new HashMap<>();
        assertFalse(PalSkillCooldowns.commit(until, "", 0, 10));
        assertFalse(PalSkillCooldowns.commit(until, null, 0, 10));
        // A deadline of 10 with a clock of 20, and then a negative clock, are both rejected.
        assertFalse(PalSkillCooldowns.commit(until, "bolt", 20, 10));
        assertFalse(PalSkillCooldowns.commit(until, "bolt", -1, 10));
        assertTrue(until.isEmpty());
        assertTrue(PalSkillCooldowns.commit(until, "bolt", 0, 50));
        // At clock 10 the stored deadline of 50 has not passed, so the commit fails and 50 stays.
        assertFalse(PalSkillCooldowns.commit(until, "bolt", 10, 90));
        assertEquals(50L, until.get("bolt"));
        // At clock 50 the old deadline is reached, and a deadline equal to the clock is accepted,
        // so the skill is ready again at 50.
        assertTrue(PalSkillCooldowns.commit(until, "bolt", 50, 50));
        assertTrue(PalSkillCooldowns.ready(until, "bolt", 50));
    }
}
