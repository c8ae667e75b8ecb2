/*
 * Checks two PalCombatFlights helpers. snapshot returns a detached copy while the list fits the
 * limit, and an empty list once the list grows past it. current accepts a flight only while it is
 * still in the live list and its epoch equals the current one.
 */
package com.evbeza.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PalCombatFlightsTest {
    @Test
    void snapshotIsADetachedCopyOrEmptyOutsideTheLimit() {
        List<String> live = new ArrayList<>(List.of("a", "b"));
        List<String> copy = PalCombatFlights.snapshot(live, 2);
        // Adding after the snapshot shows the earlier copy is detached. The list now holds 3
        // entries, past the limit of 2, so the next snapshot comes back empty.
        live.add("c");
        assertEquals(List.of("a", "b"), copy);
        assertTrue(PalCombatFlights.snapshot(live, 2).isEmpty());
        assertTrue(PalCombatFlights.snapshot(List.of(), 0).isEmpty());
    }

    @Test
    void flightIsCurrentOnlyWhileLiveAndInTheSameEpoch() {
        List<String> live = List.of("a");
        assertTrue(PalCombatFlights.current(live, "a", 3, 3));
        // Same live flight, but epoch 3 against 4 makes it stale.
        assertFalse(PalCombatFlights.current(live, "a", 3, 4));
        assertFalse(PalCombatFlights.current(live, "b", 3, 3));
    }
}
