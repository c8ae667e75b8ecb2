/*
 * Feeds position samples to the locomotion clock and checks its smoothed speed, grounded distance
 * and discontinuity count, its idle, walk and run gait with hysteresis, and the static footfall
 * helpers.
 */
package com.evbeza.common.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PalLocomotionClockTest {
    /** Feeds grounded samples along +X, one per tick, at a fixed step per tick. */
    private static final class Walker {
        final PalLocomotionClock clock = new PalLocomotionClock();
        int tick;
        double x;

        /**
         * The tick-0 sample anchors the clock, so the first step of go() already measures motion.
         */
        Walker() { clock.sample(0, 0, 0, true); }

        String go(int ticks, double step) {
            for (int i = 0; i < ticks; i++) clock.sample(++tick, x += step, 0, true);
            return clock.groundGait(3, 2);
        }
    }

    @Test
    void sampleSmoothsSpeedAndCountsGroundedDistance() {
        PalLocomotionClock clock = new PalLocomotionClock();
        clock.sample(0, 0, 0, true);
        assertEquals(0, clock.elapsedTicks());
        clock.sample(2, 0.3, 0, true);
        assertEquals(2, clock.elapsedTicks());
        assertEquals(0.3, clock.distance(), 1e-12);
        // 0.3 blocks over 2 ticks is 0.15 per tick, or 3.0 blocks per second, reached by the
        // fraction 1 - e^(-2/1.5) starting from zero.
        assertEquals(3.0 * (1 - Math.exp(-2 / 1.5)), clock.speed(), 1e-12);
        double speed = clock.speed();
        // A sample that repeats tick 2 clears elapsed ticks and distance but keeps the speed.
        clock.sample(2, 0.3, 0, true);
        assertEquals(0, clock.elapsedTicks() + clock.distance());
        assertEquals(speed, clock.speed());
        clock.sample(3, 0.5, 0, false);
        assertEquals(0, clock.distance());
        clock.sample(Double.NaN, 0.6, 0, true);
        assertEquals(0, clock.elapsedTicks());
        clock.sample(4, 0.6, 0, true);
        assertEquals(0, clock.distance());
        // Only 0 to 0.3 and 0.6 to 0.7 count; the airborne step, the NaN sample and the step right
        // after it add nothing, so the total is 0.4.
        clock.sample(5, 0.7, 0, true);
        assertEquals(0.4, clock.totalDistance(), 1e-12);
    }

    @Test
    void teleportsBackwardTimeAndLongGapsResetSpeed() {
        PalLocomotionClock clock = new PalLocomotionClock();
        clock.sample(0, 0, 0, true);
        // 2.5 blocks over 2 ticks is no discontinuity but 2.6 is, and it zeroes speed and
        // distance; going back to tick 3 and then a six-tick gap add two more.
        clock.sample(2, 2.5, 0, true);
        assertEquals(0, clock.discontinuities());
        clock.sample(4, 5.1, 0, true);
        assertEquals(1, clock.discontinuities());
        assertEquals(0, clock.speed());
        assertEquals(0, clock.distance());
        clock.sample(3, 5.1, 0, true);
        clock.sample(9, 5.1, 0, true);
        assertEquals(3, clock.discontinuities());
    }

    @Test
    void groundGaitUsesHysteresisForWalkingAndRunning() {
        // 0.04 blocks per second: too slow to start walking, fast enough to keep walking
        assertEquals("idle", new Walker().go(20, 0.002));
        Walker walker = new Walker();
        // Steps are in blocks per tick, so times 20 the gait starts walking at 0.2 per second,
        // runs at 6, keeps running at 2.5 and drops back to walking at 1.
        assertEquals("walk", walker.go(20, 0.01));
        assertEquals("walk", walker.go(20, 0.002));
        assertEquals("run", walker.go(20, 0.3));
        assertEquals("run", walker.go(20, 0.125));
        assertEquals("walk", walker.go(20, 0.05));
        assertEquals("idle", walker.go(1, 0));
    }

    @Test
    void advanceAndWrapConvertDistanceToFootfallTicks() {
        // advance rejects a zero second argument, a negative third argument and a NaN distance,
        // while a negative distance yields 0.
        assertEquals(10, PalLocomotionClock.advance(1.5, 1, 3), 1e-12);
        assertEquals(0, PalLocomotionClock.advance(-1, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> PalLocomotionClock.advance(1, 0, 3));
        assertThrows(IllegalArgumentException.class, () -> PalLocomotionClock.advance(1, 1, -3));
        assertThrows(IllegalArgumentException.class, () -> PalLocomotionClock.advance(Double.NaN, 1, 3));
        // wrap works as a floor modulo: with a period of 20, -5 gives 15 and 45 gives 5.
        assertEquals(15, PalLocomotionClock.wrap(-5, 20));
        assertEquals(5, PalLocomotionClock.wrap(45, 20));
    }
}
