/*
 * Checks PalJetragonMountRules. velocity turns input by yaw, scales side and back input,
 * normalises diagonals and dives or climbs with pitch unless ascend overrides. due decides when
 * shots fire, and gait picks a gait from speed with hysteresis around the previous gait.
 */
package com.evbeza.common.player;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PalJetragonMountRulesTest {
    private static final double CRUISE = PalJetragonMountRules.CRUISE;

    @Test
    void velocityTurnsInputByYawAndScalesSideAndBackInput() {
        assertArrayEquals(new double[] {0, 0, CRUISE}, PalJetragonMountRules.velocity(0, 1, 0, 0, false, false), 1e-9);
        // Yaw 90 turns forward input to -x, since x = -sin(yaw) and z = cos(yaw) under Minecraft's
        // yaw convention.
        assertArrayEquals(new double[] {-CRUISE, 0, 0}, PalJetragonMountRules.velocity(0, 1, 0, 90, false, false), 1e-9);
        assertArrayEquals(new double[] {0.7 * CRUISE, 0, 0}, PalJetragonMountRules.velocity(1, 0, 0, 0, false, false), 1e-9);
        // Back input of -5 is treated as -1 before the 0.45 scale.
        assertArrayEquals(new double[] {0, 0, -0.45 * CRUISE}, PalJetragonMountRules.velocity(0, -5, 0, 0, false, false), 1e-9);
        double[] diagonal = PalJetragonMountRules.velocity(1, 1, 0, 0, false, true);
        // Sprint diagonals are also normalised, giving SPRINT in total.
        assertEquals(PalJetragonMountRules.SPRINT, Math.hypot(diagonal[0], diagonal[2]), 1e-9);
        // A NaN input gives a zero vector even with ascend set.
        assertArrayEquals(new double[3], PalJetragonMountRules.velocity(0, Double.NaN, 0, 0, true, false));
    }

    @Test
    void pitchDivesOrClimbsUnlessAscendOverrides() {
        double[] dive = PalJetragonMountRules.velocity(0, 1, 30, 0, false, false);
        // A pitch of 30° dives: y = -sin(30°) × CRUISE = -0.5 × CRUISE, while z keeps cos(30°) ×
        // CRUISE.
        assertEquals(-0.5 * CRUISE, dive[1], 1e-9);
        assertEquals(Math.cos(Math.toRadians(30)) * CRUISE, dive[2], 1e-9);
        // A pitch of 120° is expected to give a straight drop at CRUISE with no horizontal part,
        // which matches pitch held at 90°.
        assertArrayEquals(new double[] {0, -CRUISE, 0}, PalJetragonMountRules.velocity(0, 1, 120, 0, false, false), 1e-9);
        // Ascend replaces even a 60° dive with ASCENT.
        assertEquals(PalJetragonMountRules.ASCENT, PalJetragonMountRules.velocity(0, 1, 60, 0, true, false)[1]);
    }

    @Test
    void shotsFireEveryIntervalForTheirIndex() {
        assertTrue(PalJetragonMountRules.due(6, 3));
        assertTrue(PalJetragonMountRules.due(0, 0));
        assertFalse(PalJetragonMountRules.due(5, 3));
        assertFalse(PalJetragonMountRules.due(12, 6));
        // Negative arguments are expected never to fire.
        assertFalse(PalJetragonMountRules.due(-2, -1));
    }

    @Test
    void gaitKeepsThePreviousGaitInsideTheHysteresisBands() {
        // From gait 2, a drop to 1.7 / 20 goes all the way to idle, skipping gait 1.
        assertEquals(0, PalJetragonMountRules.gait(2, 1.7 / 20));
        assertEquals(2, PalJetragonMountRules.gait(0, 7.1 / 20));
        // From idle, 2.3 / 20 stays idle while 2.5 / 20 starts gait 1, and 7.1 / 20 jumps straight
        // to gait 2.
        assertEquals(0, PalJetragonMountRules.gait(0, 2.3 / 20));
        // Gait 1 holds at 2.0 / 20, below the 2.5 / 20 that starts it.
        assertEquals(1, PalJetragonMountRules.gait(1, 2.0 / 20));
        assertEquals(1, PalJetragonMountRules.gait(0, 2.5 / 20));
        // Gait 2 holds at 6.2 / 20, but 6.5 / 20 does not lift gait 1, so that band keeps
        // whichever gait came before; 5.9 / 20 drops gait 2 to 1.
        assertEquals(2, PalJetragonMountRules.gait(2, 6.2 / 20));
        assertEquals(1, PalJetragonMountRules.gait(1, 6.5 / 20));
        assertEquals(1, PalJetragonMountRules.gait(2, 5.9 / 20));
    }
}
