/*
 * Checks PalMountSeatCoordinates. Origin and pelvis heights convert into each other by
 * PLAYER_PELVIS_FROM_ORIGIN, and the seated player's origin is placed by turning a horizontal seat
 * offset with the mount's yaw. Every non-finite input throws IllegalArgumentException.
 */
package com.evbeza.common.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PalMountSeatCoordinatesTest {
    private static final double PELVIS = PalMountSeatCoordinates.PLAYER_PELVIS_FROM_ORIGIN;

    @Test
    void originAndPelvisHeightsAreInverseAndRejectNonFinite() {
        // playerOriginY subtracts the pelvis offset, and playerPelvisY adds it back; the round
        // trip is compared within 1e-12 because the subtraction and addition can round.
        assertEquals(2.8 - PELVIS, PalMountSeatCoordinates.playerOriginY(2.8));
        assertEquals(2.8, PalMountSeatCoordinates.playerPelvisY(PalMountSeatCoordinates.playerOriginY(2.8)), 1e-12);
        assertThrows(IllegalArgumentException.class, () -> PalMountSeatCoordinates.playerOriginY(Double.NaN));
        assertThrows(IllegalArgumentException.class,
                () -> PalMountSeatCoordinates.playerPelvisY(Double.NEGATIVE_INFINITY));
    }

    @Test
    void seatOffsetFollowsMountYaw() {
        // The arguments are mount x, y, z, yaw, seat height and seat offset. Yaw 0 moves the
        // origin 0.55 along +z and raises it by 2.8 - PELVIS.
        var south = PalMountSeatCoordinates.playerOrigin(10, 64, 20, 0, 2.8, 0.55);
        assertEquals(10, south.x(), 1e-9);
        assertEquals(64 + 2.8 - PELVIS, south.y(), 1e-9);
        assertEquals(20.55, south.z(), 1e-9);
        // Yaw 90 turns the offset to -x, so 10 - 0.55 = 9.45, and z stays put.
        var west = PalMountSeatCoordinates.playerOrigin(10, 64, 20, 90, 2.8, 0.55);
        assertEquals(9.45, west.x(), 1e-9);
        assertEquals(20, west.z(), 1e-9);
        // A NaN yaw or NaN seat height is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> PalMountSeatCoordinates.playerOrigin(10, 64, 20, Double.NaN, 2.8, 0.55));
        assertThrows(IllegalArgumentException.class,
                () -> PalMountSeatCoordinates.playerOrigin(10, 64, 20, 0, Double.NaN, 0.55));
    }
}
