/*
 * Checks PalStats.attack and defense for a bare species id, level and IV against fixed values,
 * including per-species ratios, and checks that unknown or namespaced ids throw.
 */
package com.evbeza.common.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PalStatsTest {
    @Test
    void attackAndDefenseFollowTheDocumentedLevelAndIvFactors() {
        assertEquals(1.82D, PalStats.attack("lamball", 11, 100), 1e-9);
        assertEquals(2.0D, PalStats.defense("lamball", 41, 0), 1e-9);
        assertEquals(1.003D, PalStats.attack("lamball", 1, 1), 1e-9);
        // The species ratio scales both stats separately (chikipi: attack 1.0, defense 6/7).
        assertEquals(6.0D / 7.0D, PalStats.defense("chikipi", 1, 0), 1e-9);
        assertEquals(13.0D / 7.0D, PalStats.attack("anubis", 1, 0), 1e-9);
    }

    @Test
    void unknownSpeciesIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> PalStats.attack("nobody", 1, 0));
        // A palforge: prefix is rejected here, unlike in PalWildLevels.range.
        assertThrows(IllegalArgumentException.class, () -> PalStats.defense("palforge:lamball", 1, 0));
    }
}
