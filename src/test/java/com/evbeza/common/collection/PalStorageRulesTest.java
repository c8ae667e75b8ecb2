/*
 * Checks the pure slot bookkeeping for stored pals: a Layout holds a revision, cell slots, party
 * rows and the party order those rows were set for. normalize rebuilds a Layout from the previous
 * one and the current cell and party members, position moves one id to a slot, and occupant and
 * order read party rows back.
 */
package com.evbeza.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class PalStorageRulesTest {
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3);

    @Test
    void addressesSpanCellsPartyRowsAndBaseWorkers() {
        // Addresses 0 to 309 are valid, 310 in all, and both ends are checked.
        assertTrue(PalStorageRules.address(0));
        assertTrue(PalStorageRules.address(309));
        assertFalse(PalStorageRules.address(310));
        assertFalse(PalStorageRules.address(-1));
    }

    @Test
    void normalizeKeepsValidSlotsFillsLowestFreeAndDropsLeavers() {
        var previous = new PalStorageRules.Layout(7L, Map.of(A, 5, B, 0, C, 400), Map.of(), List.of());
        UUID d = new UUID(0, 4);
        var layout = PalStorageRules.normalize(previous, List.of(A, C, d), List.of());
        // The revision passes through normalize unchanged.
        assertEquals(7L, layout.revision());
        // B left and freed slot 0; C's slot 400 is out of range.
        assertEquals(Map.of(A, 5, C, 0, d, 1), layout.cells());
    }

    @Test
    void normalizeGivesASlotClashToTheEarlierId() {
        var previous = new PalStorageRules.Layout(0L, Map.of(A, 2, B, 2), Map.of(), List.of());
        // Both ids claim slot 2; the one earlier in the member list keeps it and the other takes
        // the lowest free slot, 0.
        assertEquals(Map.of(A, 2, B, 0), PalStorageRules.normalize(previous, List.of(A, B), List.of()).cells());
        assertEquals(Map.of(B, 2, A, 0), PalStorageRules.normalize(previous, List.of(B, A), List.of()).cells());
    }

    @Test
    void partyRowsAreKeptUnlessTheSharedOrderChanged() {
        var previous = new PalStorageRules.Layout(0L, Map.of(), Map.of(A, 3, B, 1), List.of(A, B));
        var kept = PalStorageRules.normalize(previous, List.of(), List.of(A, B, C));
        // The order A, B is unchanged, so A and B keep rows 3 and 1 and the new C takes the lowest
        // free row, 0.
        assertEquals(Map.of(A, 3, B, 1, C, 0), kept.rows());
        assertEquals(List.of(A, B, C), kept.partyOrder());
        var reordered = PalStorageRules.normalize(previous, List.of(), List.of(B, A));
        // Once the order differs, rows follow list position: B 0, A 1.
        assertEquals(Map.of(B, 0, A, 1), reordered.rows());
        // A stored row beyond the five party rows is not kept.
        var wide = new PalStorageRules.Layout(0L, Map.of(), Map.of(A, 7), List.of(A));
        assertEquals(Map.of(A, 0), PalStorageRules.normalize(wide, List.of(), List.of(A)).rows());
    }

    @Test
    void normalizeRejectsInvalidMembership() {
        var empty = PalStorageRules.empty();
        List<UUID> six = IntStream.range(0, 6).mapToObj(i -> new UUID(1, i)).toList();
        // Six party members, a duplicate, a null, or one id in both the cell and party lists are
        // all refused.
        assertThrows(IllegalArgumentException.class, () -> PalStorageRules.normalize(empty, List.of(), six));
        assertThrows(IllegalArgumentException.class, () -> PalStorageRules.normalize(empty, List.of(A, A), List.of()));
        assertThrows(IllegalArgumentException.class, () -> PalStorageRules.normalize(empty, Arrays.asList(A, null), List.of()));
        assertThrows(IllegalArgumentException.class, () -> PalStorageRules.normalize(empty, List.of(A), List.of(A)));
    }

    @Test
    void positionSwapsWithTheOccupantOrMovesItToTheLowestOtherSlot() {
        // A moves from 0 to 2, and the occupant B takes A's old slot.
        assertEquals(Map.of(A, 2, B, 0), PalStorageRules.position(Map.of(A, 0, B, 2), A, 2, 5));
        // Used {0,1}, target 2 held by C, and A had no slot: C goes to 3.
        UUID d = new UUID(0, 4);
        assertEquals(Map.of(d, 0, B, 1, C, 3, A, 2), PalStorageRules.position(Map.of(d, 0, B, 1, C, 2), A, 2, 5));
        assertEquals(Map.of(A, 1), PalStorageRules.position(Map.of(), A, 1, 5));
        // Targets must lie from 0 up to the limit, exclusive, so 5 with limit 5 and -1 both fail.
        assertThrows(IllegalArgumentException.class, () -> PalStorageRules.position(Map.of(), A, 5, 5));
        assertThrows(IllegalArgumentException.class, () -> PalStorageRules.position(Map.of(), A, -1, 5));
        // With limit 2, A takes slot 1 and C needs another slot, but slot 0 is B's, so it throws.
        assertThrows(IllegalArgumentException.class, () -> PalStorageRules.position(Map.of(B, 0, C, 1), A, 1, 2));
    }

    @Test
    void occupantAndOrderReadTheRows() {
        assertEquals(B, PalStorageRules.occupant(Map.of(A, 0, B, 4), 4));
        assertNull(PalStorageRules.occupant(Map.of(A, 0), 4));
        // order sorts the members by their rows: C on 0, A on 1, B on 3.
        assertEquals(List.of(C, A, B), PalStorageRules.order(List.of(A, B, C), Map.of(A, 1, B, 3, C, 0)));
        // A member with no row makes order throw.
        assertThrows(NullPointerException.class, () -> PalStorageRules.order(List.of(A, B), Map.of(A, 0)));
    }
}
