/*
 * Checks PalFarmRules. harvestFits guards stock and seed limits. action picks plant, water,
 * harvest or nothing from a plot's stage. grow advances stages by elapsed seconds.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PalFarmRulesTest {
    @Test
    void harvestFitsOnlyWhenStockAndSeedsLeaveRoom() {
        // 1723 plus 5 makes exactly 1728, the stock limit, with 255 seeds as the seed limit.
        assertTrue(PalFarmRules.harvestFits(1728 - 5, 255, 5));
        assertFalse(PalFarmRules.harvestFits(1728 - 4, 0, 5));
        assertFalse(PalFarmRules.harvestFits(0, 256, 5));
        assertFalse(PalFarmRules.harvestFits(0, 0, 0));
        assertFalse(PalFarmRules.harvestFits(0, 0, 1729));
        // Adding the two maximum values would overflow an int, and the check still rejects it.
        assertFalse(PalFarmRules.harvestFits(Integer.MAX_VALUE, 0, Integer.MAX_VALUE));
        assertFalse(PalFarmRules.harvestFits(-1, 0, 5));
    }

    @Test
    void actionPlantsWatersOrHarvestsByStage() {
        // Stage -1 is an empty plot that needs at least one seed to plant.
        assertEquals("plant", PalFarmRules.action(-1, false, 1, 0, 5));
        assertEquals("", PalFarmRules.action(-1, false, 0, 0, 5));
        assertEquals("water", PalFarmRules.action(3, false, 0, 0, 5));
        // A watered growing crop needs nothing.
        assertEquals("", PalFarmRules.action(3, true, 0, 0, 5));
        assertEquals("harvest", PalFarmRules.action(7, true, 0, 0, 5));
        // A ripe crop is not harvested when the stock is full.
        assertEquals("", PalFarmRules.action(7, true, 0, 1728, 5));
        // Stage 8 is past ripe, and stage 7 already harvests.
        assertEquals("", PalFarmRules.action(8, false, 1, 0, 5));
        // Out-of-range seed or stock counts make any stage idle, even watering.
        assertEquals("", PalFarmRules.action(-1, false, 257, 0, 5));
        assertEquals("", PalFarmRules.action(3, false, 0, 1729, 5));
    }

    @Test
    void growCarriesLeftoverProgressAndStopsAtRipe() {
        // A total of 70 spread over 7 stages gives 10 seconds each: 25 seconds from stage 2 reach
        // stage 4 with 5 left over.
        assertEquals(new PalFarmRules.Growth(4, 5), PalFarmRules.grow(2, 0, 25, 70));
        // 3 plus 4 is 7, under 10, so the stage stays at 0.
        assertEquals(new PalFarmRules.Growth(0, 7), PalFarmRules.grow(0, 3, 4, 70));
        assertEquals(new PalFarmRules.Growth(7, 0), PalFarmRules.grow(6, 0, 1000, 70));
        // A ripe crop stays at 7 and its progress resets to 0.
        assertEquals(new PalFarmRules.Growth(7, 0), PalFarmRules.grow(7, 4, 1, 70));
        // just under the 3-second threshold still counts, with no negative leftover
        assertEquals(new PalFarmRules.Growth(1, 0), PalFarmRules.grow(0, 1, 1.9999999999, 21));
    }

    @Test
    void growRejectsInvalidObservations() {
        // A negative stage or progress, zero seconds and a zero total are each rejected.
        assertThrows(IllegalArgumentException.class, () -> PalFarmRules.grow(-1, 0, 1, 70));
        assertThrows(IllegalArgumentException.class, () -> PalFarmRules.grow(0, -1, 1, 70));
        assertThrows(IllegalArgumentException.class, () -> PalFarmRules.grow(0, 0, 0, 70));
        assertThrows(IllegalArgumentException.class, () -> PalFarmRules.grow(0, 0, 1, 0));
        // Huge inputs that overflow fail with a fixed message instead of producing infinity.
        assertEquals("Farm growth overflow", assertThrows(IllegalArgumentException.class,
                () -> PalFarmRules.grow(0, Double.MAX_VALUE, Double.MAX_VALUE, 70)).getMessage());
    }
}
