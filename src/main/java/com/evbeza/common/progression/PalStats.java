/*
 * Computes non-HP combat stats as a species base ratio times a linear level factor times an IV
 * factor. Attack grows by 4% of the base per level above 1 and defense by 2.5%, and the species
 * name must match a RATIOS key exactly.
 */
package com.evbeza.common.progression;

import java.util.Map;

/// Shared non-HP Pal combat stats. Each IV point adds 0.3%.
public final class PalStats {
    /**
     * Base attack and defense multipliers for one species before level and IV scaling.
     */
    private record Ratios(double attack, double defense) {
    }

    /**
     * Map.ofEntries builds an unmodifiable map and rejects duplicate keys when the class
     * initialises, so each species can appear only once.
     */
    private static final Map<String, Ratios> RATIOS = Map.ofEntries(
            Map.entry("anubis", new Ratios(1.8571428571428572D, 1.4285714285714286D)),
            Map.entry("cattiva", new Ratios(1.0D, 1.0D)),
            Map.entry("chikipi", new Ratios(1.0D, 0.8571428571428571D)),
            Map.entry("chillet", new Ratios(1.1428571428571428D, 1.1428571428571428D)),
            Map.entry("depresso", new Ratios(1.0D, 1.0D)),
            Map.entry("eikthyrdeer", new Ratios(1.0D, 1.1428571428571428D)),
            Map.entry("eikthyrdeer_terra", new Ratios(1.0D, 1.1428571428571428D)),
            Map.entry("elphidran", new Ratios(1.1428571428571428D, 1.2857142857142858D)),
            Map.entry("elphidran_aqua", new Ratios(1.1428571428571428D, 1.3571428571428572D)),
            Map.entry("fuack", new Ratios(1.1428571428571428D, 0.8571428571428571D)),
            Map.entry("fuack_ignis", new Ratios(1.4285714285714286D, 0.8571428571428571D)),
            Map.entry("gumoss", new Ratios(1.4285714285714286D, 1.0D)),
            Map.entry("jetragon", new Ratios(1.4285714285714286D, 1.7142857142857142D)),
            Map.entry("katress", new Ratios(1.5D, 1.2857142857142858D)),
            Map.entry("katress_ignis", new Ratios(1.5D, 1.2857142857142858D)),
            Map.entry("lamball", new Ratios(1.0D, 1.0D)),
            Map.entry("lifmunk", new Ratios(1.0D, 1.0D)),
            Map.entry("mossanda", new Ratios(1.4285714285714286D, 1.2857142857142858D)),
            Map.entry("mossanda_lux", new Ratios(1.4285714285714286D, 1.4285714285714286D)),
            Map.entry("polapup", new Ratios(1.4285714285714286D, 1.5D)),
            Map.entry("polapup_terra", new Ratios(1.4285714285714286D, 1.5714285714285714D)),
            Map.entry("relaxaurus", new Ratios(1.5714285714285714D, 1.5714285714285714D)),
            Map.entry("relaxaurus_lux", new Ratios(1.5714285714285714D, 1.5714285714285714D)),
            Map.entry("ribunny", new Ratios(1.4285714285714286D, 1.0D)),
            Map.entry("ribunny_botan", new Ratios(1.4285714285714286D, 1.0D)),
            Map.entry("sekhmet", new Ratios(1.4285714285714286D, 1.4285714285714286D)),
            Map.entry("sparkit", new Ratios(0.8571428571428571D, 1.0D)),
            Map.entry("vixy", new Ratios(1.0D, 1.0D)));

    private PalStats() {
    }

    public static double attack(String species, int level, int iv) {
        // For example, anubis at level 11 with IV 100 gives 1.8571428571428572 * 1.4 * 1.3, about
        // 3.38, while lamball at level 1 with IV 0 stays at 1.0.
        return ratios(species).attack * (1.0D + 0.04D * (level - 1)) * (1.0D + 0.3D * iv / 100.0D);
    }

    public static double defense(String species, int level, int iv) {
        // Same shape as attack with a gentler level slope: anubis at level 11 with IV 100 gives
        // 1.4285714285714286 * 1.25 * 1.3, about 2.32.
        return ratios(species).defense * (1.0D + 0.025D * (level - 1)) * (1.0D + 0.3D * iv / 100.0D);
    }

    /**
     * An unknown species fails with IllegalArgumentException instead of falling back to neutral
     * ratios.
     */
    private static Ratios ratios(String species) {
        Ratios ratio = RATIOS.get(species);
        if (ratio == null) {
            throw new IllegalArgumentException("Unknown species " + species);
        }
        return ratio;
    }
}
