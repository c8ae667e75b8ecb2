/*
 * Checks BaseWorkClock, which turns per-tick calls into contact events within a repeating stroke.
 * A stroke starts on the first call for a key. Each phase is a fraction of the stroke at which one
 * contact fires. A repeated tick, a skipped tick or a new key restarts the stroke with no contact.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BaseWorkClockTest {
    /**
     * A single phase halfway through the stroke.
     */
    private static final double[] HALF = {0.5};

    @Test
    void countsEachContactPhaseOncePerStroke() {
        BaseWorkClock clock = new BaseWorkClock();
        // The first call only starts the stroke.
        assertEquals(0, clock.contacts("log", 100, 1.0, HALF));
        int total = 0;
        for (long tick = 101; tick <= 140; tick++) {
            int count = clock.contacts("log", tick, 1.0, HALF);
            // A 1.0-second stroke spans 20 ticks, and a phase of 0.5 fires 10 ticks in, at ticks
            // 110 and 130.
            if (tick == 110 || tick == 130) assertEquals(1, count);
            total += count;
        }
        assertEquals(2, total);
        // two phases, one of them at the very end of the stroke
        clock.reset();
        clock.contacts("ore", 0, 1.0, new double[] {0.5, 1.0});
        total = 0;
        // Phases 0.5 and 1.0 fire at ticks 10 and 20, and the end-of-stroke phase is not lost.
        for (long tick = 1; tick <= 20; tick++) total += clock.contacts("ore", tick, 1.0, new double[] {0.5, 1.0});
        assertEquals(2, total);
    }

    @Test
    void repeatsGapsAndKeyChangesCountNothingAndRestart() {
        BaseWorkClock clock = new BaseWorkClock();
        clock.contacts("log", 0, 1.0, HALF);
        for (long tick = 1; tick < 10; tick++) clock.contacts("log", tick, 1.0, HALF);
        assertEquals(1, clock.contacts("log", 10, 1.0, HALF));
        // The same tick again adds no contact.
        assertEquals(0, clock.contacts("log", 10, 1.0, HALF));
        // a gap restarts the stroke at tick 12, so the next contact is at tick 22
        assertEquals(0, clock.contacts("log", 12, 1.0, HALF));
        for (long tick = 13; tick < 22; tick++) assertEquals(0, clock.contacts("log", tick, 1.0, HALF));
        assertEquals(1, clock.contacts("log", 22, 1.0, HALF));
        // a key change restarts too, even on the next tick
        for (long tick = 23; tick < 32; tick++) clock.contacts("log", tick, 1.0, HALF);
        // Tick 32 would be a contact, but the new key "ore" restarts the stroke.
        assertEquals(0, clock.contacts("ore", 32, 1.0, HALF));
    }

    @Test
    void invalidStrokeOrPhaseThrows() {
        BaseWorkClock clock = new BaseWorkClock();
        // A zero or NaN stroke length is rejected.
        assertThrows(IllegalArgumentException.class, () -> clock.contacts("log", 0, 0, HALF));
        assertThrows(IllegalArgumentException.class, () -> clock.contacts("log", 0, Double.NaN, HALF));
        clock.contacts("log", 0, 1.0, HALF);
        // Phases must lie in (0, 1]: 1.5 and 0 are both rejected.
        assertThrows(IllegalArgumentException.class, () -> clock.contacts("log", 1, 1.0, new double[] {1.5}));
        assertThrows(IllegalArgumentException.class, () -> clock.contacts("log", 2, 1.0, new double[] {0}));
    }
}
