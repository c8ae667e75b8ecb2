/*
 * Defines the fixed catalogue of Pal species, each with a hitbox width and height, a base health
 * and two egg colour ints. ALL lists every species in a fixed order, and BY_ID indexes that same
 * list once, when the class is first loaded. get is the checked lookup by id.
 */
package com.evbeza.common;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The egg colour fields are plain ints and are not range-checked here.
 */
public record PalSpecies(String id, float width, float height, int baseHealth, int eggBase, int eggOverlay) {
    public static final List<PalSpecies> ALL = List.of(
            new PalSpecies("anubis", 0.95f, 2.20f, 34, 14005881, 3617853),
            new PalSpecies("cattiva", 0.65f, 1.20f, 20, 15504533, 15719061),
            new PalSpecies("chikipi", 1.00f, 1.00f, 17, 14801867, 13514793),
            new PalSpecies("chillet", 0.90f, 1.65f, 60, 5884637, 15856892),
            new PalSpecies("depresso", 1.00f, 1.60f, 20, 4225167, 5587039),
            new PalSpecies("eikthyrdeer", 1.00f, 2.85f, 27, 15261142, 8078220),
            new PalSpecies("eikthyrdeer_terra", 1.00f, 2.85f, 27, 14407869, 8553274),
            new PalSpecies("elphidran", 1.60f, 3.40f, 31, 5228754, 15784104),
            new PalSpecies("elphidran_aqua", 1.60f, 3.40f, 33, 4746396, 5032942),
            new PalSpecies("fuack", 0.70f, 1.30f, 17, 4498654, 14797149),
            new PalSpecies("fuack_ignis", 0.70f, 1.30f, 17, 14055071, 14797149),
            new PalSpecies("gumoss", 1.15f, 0.90f, 20, 14660984, 6636845),
            new PalSpecies("jetragon", 2.00f, 3.60f, 33, 9882584, 15812426),
            new PalSpecies("katress", 0.85f, 1.85f, 26, 7161967, 13812147),
            new PalSpecies("katress_ignis", 0.85f, 1.85f, 27, 11747400, 15587511),
            new PalSpecies("lamball", 1.00f, 1.45f, 20, 15656661, 8676968),
            new PalSpecies("lifmunk", 0.65f, 0.80f, 21, 14870453, 6588981),
            new PalSpecies("mossanda", 1.50f, 2.90f, 29, 5533253, 15196867),
            new PalSpecies("mossanda_lux", 1.50f, 2.90f, 29, 14136119, 3160137),
            new PalSpecies("polapup", 1.80f, 1.65f, 27, 15135991, 4423612),
            new PalSpecies("polapup_terra", 1.80f, 1.65f, 27, 13146993, 6505782),
            new PalSpecies("relaxaurus", 2.10f, 4.40f, 34, 7915482, 15526083),
            new PalSpecies("relaxaurus_lux", 2.10f, 4.40f, 34, 15389272, 2505298),
            new PalSpecies("ribunny", 0.80f, 1.15f, 21, 15842248, 12802686),
            new PalSpecies("ribunny_botan", 0.80f, 1.15f, 23, 4890494, 14798720),
            new PalSpecies("sekhmet", 0.65f, 2.30f, 31, 15061669, 4799081),
            new PalSpecies("sparkit", 0.80f, 1.25f, 17, 16113246, 4141849),
            new PalSpecies("vixy", 0.80f, 1.35f, 20, 13147755, 15721905));

    /**
     * Built from ALL, so both views always hold the same records; Collectors.toUnmodifiableMap
     * throws IllegalStateException on a repeated id, so a duplicate entry in ALL makes class
     * initialisation fail.
     */
    private static final Map<String, PalSpecies> BY_ID = ALL.stream()
            .collect(Collectors.toUnmodifiableMap(PalSpecies::id, Function.identity()));

    /**
     * The match is exact and case-sensitive, so "Lamball" fails where "lamball" succeeds.
     */
    public static PalSpecies get(String id) {
        var species = BY_ID.get(id);
        // Unknown ids throw rather than return null, so callers never have to null-check the
        // result.
        if (species == null) {
            throw new IllegalArgumentException("Unknown Pal species: " + id);
        }
        return species;
    }
}
