/*
 * Maps each wild Pal species key to the lowest and highest level it may spawn at. The table is
 * built once and cannot be changed afterwards. Lookups go through range, which strips the
 * "palforge:" namespace prefix before reading the table, so callers can pass either
 * "palforge:vixy" or "vixy". Unlisted species are rejected with an exception rather than given a
 * default range.
 */
package com.evbeza.common.progression;

import java.util.Map;

/**
 * Диапазоны уровней дикой Паль по виду; для вида без записи бросается исключение.
 */
public final class PalWildLevels {
    /**
     * Holds the two bounds exactly as given in the table; the record itself does not check that
     * minimum is at most maximum.
     */
    public record Range(int minimum, int maximum) {}

    /**
     * Map.ofEntries builds an immutable map and fails at class initialization if a key is listed
     * twice, so each species key here must be unique.
     */
    private static final Map<String, Range> RANGES = Map.ofEntries(
            Map.entry("anubis", new Range(20, 35)),
            Map.entry("cattiva", new Range(1, 10)),
            Map.entry("chikipi", new Range(1, 10)),
            Map.entry("chillet", new Range(8, 20)),
            Map.entry("depresso", new Range(1, 10)),
            Map.entry("eikthyrdeer", new Range(1, 10)),
            Map.entry("eikthyrdeer_terra", new Range(20, 23)),
            Map.entry("elphidran", new Range(18, 25)),
            Map.entry("elphidran_aqua", new Range(25, 30)),
            Map.entry("fuack", new Range(1, 10)),
            Map.entry("fuack_ignis", new Range(1, 10)),
            Map.entry("gumoss", new Range(1, 10)),
            Map.entry("jetragon", new Range(50, 65)),
            Map.entry("katress", new Range(25, 28)),
            Map.entry("katress_ignis", new Range(40, 45)),
            Map.entry("lamball", new Range(1, 10)),
            Map.entry("lifmunk", new Range(1, 10)),
            Map.entry("mossanda", new Range(32, 36)),
            Map.entry("mossanda_lux", new Range(40, 46)),
            Map.entry("polapup", new Range(1, 10)),
            Map.entry("polapup_terra", new Range(1, 10)),
            Map.entry("relaxaurus", new Range(20, 25)),
            Map.entry("relaxaurus_lux", new Range(40, 46)),
            Map.entry("ribunny", new Range(1, 10)),
            Map.entry("ribunny_botan", new Range(1, 10)),
            Map.entry("sekhmet", new Range(1, 10)),
            Map.entry("sparkit", new Range(1, 10)),
            Map.entry("vixy", new Range(1, 10)));

    private PalWildLevels() {}

    public static Range range(String species) {
        // String.replace removes every occurrence of "palforge:", not only a leading one; for
        // example "palforge:katress_ignis" becomes "katress_ignis" and yields Range(40, 45). A
        // null species throws NullPointerException here.
        Range range = RANGES.get(species.replace("palforge:", ""));
        // The message keeps the caller's original string, prefix included.
        if (range == null) throw new IllegalArgumentException("Unknown published Pal: " + species);
        return range;
    }
}
