/*
 * Text search and slot addressing for the travel catalog. Names are folded for matching, and up to
 * 256 entries are addressed as 8 banks of 32 cells, each mapped to button ids (16 + bank and 64 +
 * cell) and resolved back.
 */
package com.evbeza.common.content;

import java.text.Normalizer;
import java.util.Locale;

public final class PalTravelSearchRules {
    public static final int PAGE_SIZE = 8, CELLS = 32, BANKS = 8, MAX_ENTRIES = CELLS * BANKS, BANK = 16, CELL = 64,
            CLIENT_SELECTION = 3000;
    private PalTravelSearchRules() {}

    public static String normalize(String value) {
        // Decomposes accents, strips § formatting codes and combining marks, and lowercases, so
        // "Café" matches "cafe".
        var folded = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("§.", "").replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        // Whitespace, commas, middle dots, colons and slashes collapse to single spaces.
        return folded.replaceAll("[\\s\\p{Z},·:/]+", " ").strip();
    }

    public static boolean matches(String query, String name, String original, int x, int y, int z) {
        var needle = normalize(query);
        if (needle.isEmpty()) return true;
        // Coordinates are part of the searchable text, so a query like "x 100" can match; every
        // query term must appear as a substring.
        var haystack = normalize(name + " " + original + " X " + x + " Y " + y + " Z " + z);
        for (var term : needle.split(" ")) if (!haystack.contains(term)) return false;
        return true;
    }

    /**
     * E.g. selected 70 gives bank button 16 + 2 = 18 and cell button 64 + 6 = 70.
     */
    public static int bankButton(int selected) { valid(selected); return BANK + selected / CELLS; }
    public static int cellButton(int selected) { valid(selected); return CELL + selected % CELLS; }

    /**
     * Inverse of the button mapping; any out-of-range input or slot beyond the available entries
     * gives -1.
     */
    public static int resolve(int bank, int slot, int availableEntries) {
        if (bank < 0 || bank >= BANKS || slot < 0 || slot >= CELLS || availableEntries < 0
                || availableEntries > MAX_ENTRIES) return -1;
        int selected = bank * CELLS + slot;
        return selected < availableEntries ? selected : -1;
    }

    private static void valid(int selected) {
        if (selected < 0 || selected >= MAX_ENTRIES) throw new IllegalArgumentException("Travel index outside discovered catalog");
    }
}
