/*
 * Checks lookups in BaseWorkSuitability's species data: skill levels, whether a species can work
 * and whether it is nocturnal.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BaseWorkSuitabilityTest {
    @Test
    void missingSpeciesOrSkillReadsZero() {
        assertEquals(6, BaseWorkSuitability.level("anubis", "handiwork"));
        assertEquals(4, BaseWorkSuitability.level("elphidran_aqua", "watering"));
        // A known species without that skill reads 0.
        assertEquals(0, BaseWorkSuitability.level("anubis", "cooling"));
        // An unknown species reads 0 instead of throwing.
        assertEquals(0, BaseWorkSuitability.level("nobody", "mining"));
    }

    @Test
    void jetragonAndUnknownSpeciesCannotWork() {
        assertTrue(BaseWorkSuitability.canWork("gumoss"));
        // A known species can still be barred from work.
        assertFalse(BaseWorkSuitability.canWork("jetragon"));
        assertFalse(BaseWorkSuitability.canWork("nobody"));
        // Variants of one species can differ on the nocturnal flag.
        assertTrue(BaseWorkSuitability.nocturnal("katress_ignis"));
        assertFalse(BaseWorkSuitability.nocturnal("katress_lux"));
    }
}
