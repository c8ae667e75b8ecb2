/*
 * Holds the fixed balance tables that the capture calculation reads: per-species capture
 * multipliers, sphere ranks and base powers, status bonuses, and the rank, power and exponent
 * constants. The static initializer fills the three maps once. Two helpers prefix each id with
 * "palforge:" and use that prefixed id both as the key and inside the record. The maps are then
 * wrapped read-only and keep their insertion order. captureRankCost maps a zero-based rank index
 * to the research cost of unlocking it.
 */
package com.evbeza.common.balance;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Versioned capture adaptation constants. */
public final class CaptureBalance {
    /**
     * CaptureMath rejects target levels outside 1..80.
     */
    public static final int MAX_LEVEL = 80;
    /**
     * Highest capture power rank; captureRankCost accepts indexes 0..15 and returns null for 15
     * itself.
     */
    public static final int MAX_CAPTURE_POWER_RANK = 15;
    /**
     * Each rank adds 0.5 to throw power, so rank 15 adds 7.5.
     */
    public static final double CAPTURE_LEVEL_PER_RANK = 0.5D;
    /**
     * Added to throw power when the snapshot marks a back hit; together with CRITICAL_POWER the
     * two can stack for +4.
     */
    public static final double BACK_POWER = 2.0D;
    public static final double CRITICAL_POWER = 2.0D;
    /**
     * Scales the raw probability for alpha targets, so for example 0.5 becomes 0.35 before the
     * judge exponent.
     */
    public static final double ALPHA_PROBABILITY_MULTIPLIER = 0.7D;
    /**
     * CaptureMath matches this by keeping only the largest applicable status bonus.
     */
    public static final String STATUS_MODE = "maximum, never sum or multiply multiple status bonuses";
    public static final int RESEARCH_POINTS_PER_CAPTURE = 1;
    public static final int RESEARCH_RANK_BASE_COST = 1;
    public static final int RESEARCH_RANK_STEP_LEVELS = 3;
    /**
     * CaptureMath reads only the entry at OVERRIDE_JUDGE_INDEX and raises the clamped raw
     * probability to it.
     */
    public static final List<Double> JUDGE_EXPONENTS = List.of(0.4444440007209778D, 0.33333298563957214D, 0.2222220003604889D);
    public static final int OVERRIDE_JUDGE_INDEX = 1;
    /**
     * Reticle values are raised to this power, which lowers fractions, e.g. 0.5 becomes about
     * 0.42.
     */
    public static final double RETICLE_EXPONENT = 1.25D;
    public static final String ADAPTATION_SOURCE =
            "Evbeza capture adaptation v1; native bonus aggregation/passive/rare coefficients not recovered";

    /**
     * typeId is the map key; captureMultiplier scales the base probability directly, so 1.5 makes
     * a target half again easier before clamping.
     */
    public record Species(String typeId, String name, String retailId, double captureMultiplier) {}
    public record Sphere(String itemId, String name, String retailId, int rank, double power) {}

    public static final Map<String, Species> SPECIES;
    public static final Map<String, Sphere> SPHERES;
    public static final Map<String, Double> STATUS_BONUSES;

    static {
        // LinkedHashMap keeps insertion order for iteration; a repeated id would overwrite the
        // earlier entry in place.
        Map<String, Species> species = new LinkedHashMap<>();
        addSpecies(species, "anubis", "Anubis", "Anubis", 1.0D);
        addSpecies(species, "cattiva", "Cattiva", "PinkCat", 1.5D);
        addSpecies(species, "chikipi", "Chikipi", "ChickenPal", 1.5D);
        addSpecies(species, "chillet", "Chillet", "WeaselDragon", 1.0D);
        addSpecies(species, "depresso", "Depresso", "NegativeKoala", 1.0D);
        addSpecies(species, "eikthyrdeer", "Eikthyrdeer", "Deer", 1.0D);
        addSpecies(species, "eikthyrdeer_terra", "Eikthyrdeer Terra", "Deer_Ground", 1.0D);
        addSpecies(species, "elphidran", "Elphidran", "FairyDragon", 1.0D);
        addSpecies(species, "elphidran_aqua", "Elphidran Aqua", "FairyDragon_Water", 1.0D);
        addSpecies(species, "fuack", "Fuack", "BluePlatypus", 1.1D);
        addSpecies(species, "fuack_ignis", "Fuack Ignis", "BluePlatypus_Fire", 1.1D);
        addSpecies(species, "gumoss", "Gumoss", "PlantSlime", 1.3D);
        addSpecies(species, "jetragon", "Jetragon", "JetDragon", 1.0D);
        addSpecies(species, "katress", "Katress", "CatMage", 1.0D);
        addSpecies(species, "katress_ignis", "Katress Ignis", "CatMage_Fire", 1.0D);
        addSpecies(species, "lamball", "Lamball", "SheepBall", 1.5D);
        addSpecies(species, "lifmunk", "Lifmunk", "Carbunclo", 0.9D);
        addSpecies(species, "mossanda", "Mossanda", "GrassPanda", 1.0D);
        addSpecies(species, "mossanda_lux", "Mossanda Lux", "GrassPanda_Electric", 1.0D);
        addSpecies(species, "polapup", "Polapup", "IceSeal", 1.0D);
        addSpecies(species, "polapup_terra", "Polapup Terra", "IceSeal_Ground", 1.0D);
        addSpecies(species, "relaxaurus", "Relaxaurus", "LazyDragon", 1.0D);
        addSpecies(species, "relaxaurus_lux", "Relaxaurus Lux", "LazyDragon_Electric", 1.0D);
        addSpecies(species, "ribunny", "Ribbuny", "PinkRabbit", 1.0D);
        addSpecies(species, "ribunny_botan", "Ribbuny Botan", "PinkRabbit_Grass", 1.0D);
        addSpecies(species, "sekhmet", "Sekhmet", "Sekhmet", 1.0D);
        addSpecies(species, "sparkit", "Sparkit", "ElecCat", 1.1D);
        addSpecies(species, "vixy", "Vixy", "CuteFox", 1.3D);
        SPECIES = Collections.unmodifiableMap(species);

        Map<String, Sphere> spheres = new LinkedHashMap<>();
        addSphere(spheres, "pal_sphere", "Pal Sphere", "PalSphere", 1, 7.0D);
        addSphere(spheres, "mega_sphere", "Mega Sphere", "PalSphere_Mega", 2, 14.0D);
        addSphere(spheres, "giga_sphere", "Giga Sphere", "PalSphere_Giga", 3, 20.0D);
        SPHERES = Collections.unmodifiableMap(spheres);

        Map<String, Double> statuses = new LinkedHashMap<>();
        // Keys are bare status names without a prefix; CaptureMath lists an unknown name from a
        // snapshot as ignored rather than rejecting it.
        statuses.put("poison", 0.30D); statuses.put("burn", 0.30D);
        statuses.put("wetness", 0.30D); statuses.put("freeze", 0.30D);
        statuses.put("electrical", 0.30D); statuses.put("muddy", 0.30D);
        statuses.put("ivy_cling", 0.30D); statuses.put("darkness", 0.30D);
        statuses.put("sleep", 0.35D);
        STATUS_BONUSES = Collections.unmodifiableMap(statuses);
    }

    private CaptureBalance() {}

    private static void addSpecies(Map<String, Species> map, String id, String name, String key, double multiplier) {
        String typeId = "palforge:" + id;
        map.put(typeId, new Species(typeId, name, key, multiplier));
    }

    private static void addSphere(Map<String, Sphere> map, String id, String name, String key, int rank, double power) {
        String itemId = "palforge:" + id;
        map.put(itemId, new Sphere(itemId, name, key, rank, power));
    }

    /** Cost of unlocking the next rank; null once the maximum rank is reached. */
    public static Integer captureRankCost(int nextZeroBasedRank) {
        // An out-of-range index is a caller error, so it throws instead of returning null.
        if (nextZeroBasedRank < 0 || nextZeroBasedRank > MAX_CAPTURE_POWER_RANK) {
            throw new IllegalArgumentException("capturePowerRank outside 0..15");
        }
        if (nextZeroBasedRank == MAX_CAPTURE_POWER_RANK) return null;
        // Integer division raises the cost by one every three ranks: indexes 0 to 2 cost 1, 3 to 5
        // cost 2, and 12 to 14 cost 5.
        return RESEARCH_RANK_BASE_COST + (nextZeroBasedRank / RESEARCH_RANK_STEP_LEVELS);
    }
}
