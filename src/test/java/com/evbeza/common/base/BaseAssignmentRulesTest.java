/*
 * Checks two pure rules. next rebuilds a recent-ids list from the old list, the set of ids that
 * still exist and a newly used id. allowed decides whether a container with a current schematic
 * may take another one.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class BaseAssignmentRulesTest {
    @Test
    void nextDropsMissingIdsMovesRepeatsLastAndKeepsTheEightNewest() {
        // "x" is not in the existing set and is dropped, the repeated "a" collapses, and "b" moves
        // to the end, giving [a, b].
        assertEquals(List.of("a", "b"),
                BaseAssignmentRules.next(List.of("a", "b", "x", "a"), Set.of("a", "b"), "b"));
        // A new id that is absent from the set, or null, adds nothing and leaves the filtered
        // list.
        assertEquals(List.of("a"), BaseAssignmentRules.next(List.of("a"), Set.of("a"), "gone"));
        assertEquals(List.of("a"), BaseAssignmentRules.next(List.of("a"), Set.of("a"), null));
        List<String> ids = IntStream.rangeClosed(1, 10).mapToObj(String::valueOf).toList();
        // Ids 1 to 9 plus "10" make ten entries, and only the newest eight, 3 to 10, remain.
        assertEquals(ids.subList(2, 10), BaseAssignmentRules.next(ids.subList(0, 9), Set.copyOf(ids), "10"));
    }

    @Test
    void emptyContainerTakesAnyNonGeneralSchematicOtherwiseOnlyItsOwn() {
        Set<String> general = Set.of("general");
        // An empty current schematic accepts anything outside the general set.
        assertTrue(BaseAssignmentRules.allowed("", general, "kiln"));
        assertFalse(BaseAssignmentRules.allowed("", general, "general"));
        // Once a container has a schematic, it accepts only that same one.
        assertTrue(BaseAssignmentRules.allowed("kiln", general, "kiln"));
        assertFalse(BaseAssignmentRules.allowed("kiln", general, "mill"));
    }
}
