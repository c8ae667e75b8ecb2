/*
 * Checks BaseRestRules.fits, which accepts a width only when it fits both sides of a rest spot's
 * known footprint.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BaseRestRulesTest {
    @Test
    void widthMustFitBothFootprintSidesOfAKnownSize() {
        assertTrue(BaseRestRules.fits("straw_pal_bed", 1.0));
        // straw bed is 17/16 wide but only 1 deep
        assertFalse(BaseRestRules.fits("straw_pal_bed", 1.05));
        // The large bed accepts exactly 2.0 and rejects 2.1.
        assertTrue(BaseRestRules.fits("large_pal_bed", 2.0));
        assertFalse(BaseRestRules.fits("large_pal_bed", 2.1));
        // An unknown id never fits, however small the width.
        assertFalse(BaseRestRules.fits("unknown_bed", 0.5));
        // Zero and NaN widths are rejected even for a known id.
        assertFalse(BaseRestRules.fits("hot_spring", 0));
        assertFalse(BaseRestRules.fits("hot_spring", Double.NaN));
    }
}
