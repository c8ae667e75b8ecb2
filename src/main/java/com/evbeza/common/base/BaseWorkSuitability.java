/*
 * Holds a fixed table of work skill levels per species and a fixed set of nocturnal species, and
 * answers the lookups level, canWork and nocturnal from them. Missing species or skills read as
 * level 0, so level never returns null. Both tables are immutable and built once at class
 * initialization.
 */
package com.evbeza.common.base;

import java.util.Map;
import java.util.Set;

/**
 * Work suitability levels per species. Absent skill entries count as level 0.
 */
public final class BaseWorkSuitability {

    /**
     * Maps species to skill to level. Map.ofEntries throws on a duplicate key, so a repeated
     * species row would fail class initialization. For example, anubis has mining 6, while anubis
     * farming is absent and reads as 0.
     */
    private static final Map<String, Map<String, Integer>> VALUES = Map.ofEntries(
            row("anubis", Map.ofEntries(Map.entry("handiwork", 6), Map.entry("mining", 6), Map.entry("transporting", 4))),
            row("cattiva", Map.ofEntries(Map.entry("gathering", 1), Map.entry("handiwork", 1), Map.entry("mining", 1), Map.entry("transporting", 1))),
            row("chikipi", Map.ofEntries(Map.entry("farming", 1), Map.entry("gathering", 1))),
            row("chillet", Map.ofEntries(Map.entry("cooling", 2), Map.entry("gathering", 1))),
            row("depresso", Map.ofEntries(Map.entry("farming", 1), Map.entry("handiwork", 1), Map.entry("mining", 1), Map.entry("transporting", 1))),
            row("eikthyrdeer", Map.ofEntries(Map.entry("lumbering", 2))),
            row("eikthyrdeer_terra", Map.ofEntries(Map.entry("lumbering", 2))),
            row("elphidran", Map.ofEntries(Map.entry("lumbering", 3))),
            row("elphidran_aqua", Map.ofEntries(Map.entry("lumbering", 3), Map.entry("watering", 4))),
            row("fuack", Map.ofEntries(Map.entry("handiwork", 1), Map.entry("transporting", 1), Map.entry("watering", 1))),
            row("fuack_ignis", Map.ofEntries(Map.entry("handiwork", 1), Map.entry("kindling", 2), Map.entry("transporting", 1), Map.entry("watering", 2))),
            row("gumoss", Map.ofEntries(Map.entry("planting", 1))),
            row("jetragon", Map.ofEntries(Map.entry("gathering", 8))),
            row("katress", Map.ofEntries(Map.entry("handiwork", 3), Map.entry("medicine", 3), Map.entry("transporting", 2))),
            row("katress_ignis", Map.ofEntries(Map.entry("handiwork", 3), Map.entry("kindling", 3), Map.entry("medicine", 3), Map.entry("transporting", 2))),
            row("lamball", Map.ofEntries(Map.entry("farming", 1), Map.entry("handiwork", 1), Map.entry("transporting", 1))),
            row("lifmunk", Map.ofEntries(Map.entry("gathering", 1), Map.entry("handiwork", 1), Map.entry("lumbering", 1), Map.entry("medicine", 1), Map.entry("planting", 1))),
            row("mossanda", Map.ofEntries(Map.entry("handiwork", 2), Map.entry("lumbering", 4), Map.entry("planting", 3), Map.entry("transporting", 4))),
            row("mossanda_lux", Map.ofEntries(Map.entry("generating_electricity", 4), Map.entry("handiwork", 3), Map.entry("lumbering", 4), Map.entry("transporting", 4))),
            row("polapup", Map.ofEntries(Map.entry("cooling", 4), Map.entry("watering", 3))),
            row("polapup_terra", Map.ofEntries(Map.entry("cooling", 4), Map.entry("mining", 4))),
            row("relaxaurus", Map.ofEntries(Map.entry("transporting", 3), Map.entry("watering", 3))),
            row("relaxaurus_lux", Map.ofEntries(Map.entry("generating_electricity", 4), Map.entry("transporting", 3))),
            row("ribunny", Map.ofEntries(Map.entry("gathering", 1), Map.entry("handiwork", 1), Map.entry("transporting", 1))),
            row("ribunny_botan", Map.ofEntries(Map.entry("gathering", 2), Map.entry("handiwork", 2), Map.entry("planting", 2), Map.entry("transporting", 1))),
            row("sekhmet", Map.ofEntries(Map.entry("handiwork", 6), Map.entry("mining", 3), Map.entry("transporting", 2))),
            row("sparkit", Map.ofEntries(Map.entry("farming", 1), Map.entry("generating_electricity", 1), Map.entry("handiwork", 1), Map.entry("transporting", 1))),
            row("vixy", Map.ofEntries(Map.entry("farming", 1), Map.entry("gathering", 1)))
    );

    /**
     * Membership only: nocturnal is false for every species not listed here, including unknown
     * names.
     */
    private static final Set<String> NOCTURNAL = Set.of("depresso", "katress", "katress_ignis");

    private BaseWorkSuitability() {
    }

    public static boolean nocturnal(String species) {
        return NOCTURNAL.contains(species);
    }

    /**
     * Pairs a species with its skill map so the table reads one row per species.
     */
    private static Map.Entry<String, Map<String, Integer>> row(String species, Map<String, Integer> values) {
        return Map.entry(species, values);
    }

    /**
     * Has a two-step default, where an unknown species gives an empty map and an unknown skill
     * then gives 0. For example, level("jetragon", "gathering") is 8, while level("jetragon",
     * "mining") is 0.
     */
    public static int level(String species, String workSuitability) {
        return VALUES.getOrDefault(species, Map.of()).getOrDefault(workSuitability, 0);
    }

    /** True for known species with at least one skill entry, except jetragon. */
    public static boolean canWork(String species) {
        // Every listed row has at least one entry, so the emptiness test only matters for a row
        // added empty; jetragon is refused even though its gathering level is 8.
        return VALUES.containsKey(species) && !VALUES.get(species).isEmpty() && !"jetragon".equals(species);
    }
}
