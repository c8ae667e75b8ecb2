/*
 * Holds the pure rules for arranging pal ids in one numbered address range: 300 storage cells, 5
 * party rows and 5 base slots. normalize validates the membership lists, keeps each previous
 * position that is still valid, and gives every other id the lowest free slot. position moves one
 * id and swaps or relocates whoever held the target, and order turns row numbers back into a party
 * list. Layout copies its inputs, so results can be shared and compared with equals.
 */
package com.evbeza.common.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class PalStorageRules {
    // Addresses: 0-299 storage cells, 300-304 party rows, 305-309 base workers.
    public static final int CELLS = 300;
    public static final int ROWS = 5;
    public static final int PAGE_SIZE = 40;
    public static final int PAGES = 8;
    /**
     * Party row r sits at address PARTY + r, so row 2 is 302; BASE is 305 and ADDRESSES is 310.
     */
    public static final int PARTY = CELLS;
    public static final int BASE = PARTY + ROWS;
    public static final int ADDRESSES = BASE + ROWS;

    /**
     * normalize carries revision through unchanged; only PalStorageLayout.write advances it when
     * saving.
     */
    public record Layout(long revision, Map<UUID, Integer> cells, Map<UUID, Integer> rows, List<UUID> partyOrder) {
        /**
         * Copies all three collections, so later edits to the caller's maps never reach the
         * layout. List.copyOf also throws on a null id.
         */
        public Layout {
            cells = Collections.unmodifiableMap(new LinkedHashMap<>(cells));
            rows = Collections.unmodifiableMap(new LinkedHashMap<>(rows));
            partyOrder = List.copyOf(partyOrder);
        }
    }

    private PalStorageRules() {
    }

    public static Layout empty() {
        return new Layout(0L, Map.of(), Map.of(), List.of());
    }

    /**
     * Accepts 0 to 309 inclusive.
     */
    public static boolean address(int address) {
        return address >= 0 && address < ADDRESSES;
    }

    /**
     * Throws IllegalArgumentException when stored exceeds 300 ids, party exceeds 5, either list
     * has null or duplicate ids, or an id appears in both. Previous rows are kept only while the
     * surviving members keep their relative order. For example, saved [a, b, c] against current
     * [b, a] reassigns every row from 0.
     */
    public static Layout normalize(Layout previous, List<UUID> stored, List<UUID> party) {
        members(stored, CELLS);
        members(party, ROWS);
        if (stored.stream().anyMatch(party::contains)) throw new IllegalArgumentException("Overlapping collection membership");
        return new Layout(previous.revision(), place(stored, previous.cells(), CELLS),
                place(party, reordered(previous.partyOrder(), party) ? Map.of() : previous.rows(), ROWS), party);
    }

    /**
     * Compares both lists restricted to ids present in each, so adding or removing members alone
     * does not count as a reorder.
     */
    private static boolean reordered(List<UUID> previous, List<UUID> current) {
        var common = new HashSet<>(previous);
        common.retainAll(current);
        return !previous.stream().filter(common::contains).toList().equals(current.stream().filter(common::contains).toList());
    }

    private static void members(List<UUID> ids, int limit) {
        if (ids.size() > limit || ids.stream().anyMatch(Objects::isNull) || new HashSet<>(ids).size() != ids.size()) {
            throw new IllegalArgumentException("Invalid collection membership");
        }
    }

    /**
     * Runs in two passes: first each id keeps its previous slot if that slot is in range and
     * unclaimed, then the rest get the lowest unused slot. For example, previous {a:0, b:0} with
     * ids [a, b, c] yields a:0, b:1, c:2.
     */
    private static Map<UUID, Integer> place(List<UUID> ids, Map<UUID, Integer> previous, int limit) {
        var result = new LinkedHashMap<UUID, Integer>();
        var used = new HashSet<Integer>();
        for (var id : ids) {
            var cell = previous.get(id);
            if (cell != null && cell >= 0 && cell < limit && used.add(cell)) result.put(id, cell);
        }
        for (var id : ids) {
            if (result.containsKey(id)) continue;
            int free = 0;
            while (used.contains(free)) free++;
            if (free >= limit) throw new IllegalArgumentException("Arrangement is full");
            result.put(id, free);
            used.add(free);
        }
        return result;
    }

    /**
     * Returns a new map with id at target. A displaced occupant takes id's old slot when id had
     * one, otherwise the lowest slot that is neither used nor the target. For example, {a:0, b:1}
     * with c moved to 1 gives {a:0, b:2, c:1}.
     */
    public static Map<UUID, Integer> position(Map<UUID, Integer> positions, UUID id, int target, int limit) {
        if (target < 0 || target >= limit) throw new IllegalArgumentException("Invalid arrangement target");
        var result = new LinkedHashMap<>(positions);
        var before = result.remove(id);
        var occupant = occupant(result, target);
        if (occupant != null) {
            result.remove(occupant);
            if (before != null) result.put(occupant, before);
            else {
                var used = new HashSet<>(result.values());
                used.add(target);
                int free = 0;
                while (used.contains(free)) free++;
                if (free >= limit) throw new IllegalArgumentException("Arrangement is full");
                result.put(occupant, free);
            }
        }
        result.put(id, target);
        return result;
    }

    /**
     * Returns the first id at target in iteration order, or null. Comparing the Integer value with
     * the int unboxes it, so values are compared.
     */
    public static UUID occupant(Map<UUID, Integer> positions, int target) {
        return positions.entrySet().stream().filter(entry -> entry.getValue() == target).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * Every party id needs a row: a missing one makes rows::get return null, and unboxing it
     * throws.
     */
    public static List<UUID> order(List<UUID> party, Map<UUID, Integer> rows) {
        var ordered = new ArrayList<>(party);
        ordered.sort(Comparator.comparingInt(rows::get));
        return List.copyOf(ordered);
    }
}
