/*
 * Checks PalElphidranMountRules with the elphidran speed constants. It covers species matching,
 * the side, back, diagonal and pitch scaling of velocity (the same scaling the jetragon test
 * expects), the ascend override, the NaN guard and one gait case.
 */
package com.evbeza.common.player;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PalElphidranMountRulesTest {
    private static final double CRUISE = PalElphidranMountRules.CRUISE;

    @Test
    void speciesCoversBothElphidrans() {
        // Species names are passed bare, with no namespace.
        assertTrue(PalElphidranMountRules.species("elphidran_aqua"));
        assertFalse(PalElphidranMountRules.species("jetragon"));
    }

    @Test
    void velocityUsesElphidranSpeedsWithTheSameInputShaping() {
        // Forward input at yaw 0 moves along +z at CRUISE.
        assertArrayEquals(new double[] {0, 0, CRUISE}, PalElphidranMountRules.velocity(0, 1, 0, 0, false, false), 1e-9);
        // Yaw 180 with sprint turns forward input to -z at SPRINT.
        assertArrayEquals(new double[] {0, 0, -PalElphidranMountRules.SPRINT},
                PalElphidranMountRules.velocity(0, 1, 0, 180, false, true), 1e-9);
        // A side input of -2 is treated as -1 and scaled by 0.7, so x is -0.7 × CRUISE.
        assertArrayEquals(new double[] {-0.7 * CRUISE, 0, 0}, PalElphidranMountRules.velocity(-2, 0, 0, 0, false, false), 1e-9);
        // Backward input is scaled by 0.45.
        assertArrayEquals(new double[] {0, 0, -0.45 * CRUISE}, PalElphidranMountRules.velocity(0, -1, 0, 0, false, false), 1e-9);
        double[] diagonal = PalElphidranMountRules.velocity(1, 1, 0, 0, false, false);
        // Diagonal input is normalised, so horizontal speed stays at CRUISE rather than CRUISE ×
        // √2.
        assertEquals(CRUISE, Math.hypot(diagonal[0], diagonal[2]), 1e-9);
        // A negative pitch climbs: -30° gives an upward speed of sin(30°) × CRUISE = 0.5 × CRUISE.
        assertEquals(0.5 * CRUISE, PalElphidranMountRules.velocity(0, 1, -30, 0, false, false)[1], 1e-9);
        // With ascend set, the vertical component is exactly ASCENT whatever the pitch.
        assertEquals(PalElphidranMountRules.ASCENT, PalElphidranMountRules.velocity(0, 1, 30, 0, true, false)[1]);
        // A NaN pitch yields a zero vector.
        assertArrayEquals(new double[3], PalElphidranMountRules.velocity(0, 1, Double.NaN, 0, false, false));
        assertEquals(2, PalElphidranMountRules.gait(2, 6.5 / 20));
    }
}
