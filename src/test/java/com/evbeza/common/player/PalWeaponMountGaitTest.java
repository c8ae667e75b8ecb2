/*
 * Checks PalWeaponMountGait.fromTravel. Travel below 0.0025, or NaN, gives gait 0 even when
 * sprinting. Otherwise these cases give gait 1 without sprint and gait 2 with it.
 */
package com.evbeza.common.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PalWeaponMountGaitTest {
    @Test
    void slowOrInvalidTravelIdlesOtherwiseSprintRuns() {
        assertEquals(0, PalWeaponMountGait.fromTravel(0.0024, true));
        assertEquals(0, PalWeaponMountGait.fromTravel(Double.NaN, true));
        assertEquals(1, PalWeaponMountGait.fromTravel(0.0025, false));
        assertEquals(2, PalWeaponMountGait.fromTravel(0.3, true));
    }
}
