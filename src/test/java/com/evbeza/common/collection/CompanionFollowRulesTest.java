/*
 * Checks the pure rules that decide each tick whether a following pal keeps walking or is
 * relocated near its trainer. step maps the previous Track, the tick, the pal and trainer
 * positions and a flying flag to a Step with the next Track and a relocate flag; attempted records
 * a relocation try; candidates lists spots to try. A Track holds the anchor tick, the distance to
 * the trainer then, the anchor position and a tick that relocation waits for.
 */
package com.evbeza.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.collection.CompanionFollowRules.Point;
import com.evbeza.common.collection.CompanionFollowRules.Step;
import com.evbeza.common.collection.CompanionFollowRules.Track;
import java.util.List;
import org.junit.jupiter.api.Test;

class CompanionFollowRulesTest {
    private static final Point TRAINER = new Point(0, 64, 0);

    @Test
    void nearbyPalFollowsAndRefreshesItsAnchor() {
        // Ten blocks away at tick 0 and seven at tick 100 is three blocks of progress, so the
        // anchor moves to tick 100 and the new spot while the last field, 55, passes through.
        Step step = CompanionFollowRules.step(new Track(0, 10, new Point(10, 64, 0), 55), 100,
                new Point(7, 64, 0), TRAINER, false);
        assertEquals(new Track(100, 7, new Point(7, 64, 0), 55), step.track());
        assertFalse(step.relocate());
    }

    @Test
    void missingOrFutureTrackRestartsAtThisTick() {
        Point pal = new Point(10, 64, 0);
        assertEquals(new Step(new Track(50, 10, pal, 0), false), CompanionFollowRules.step(null, 50, pal, TRAINER, false));
        // An anchor tick of 80 lies after tick 50, so the track is rebuilt as if none existed and
        // the 500 is dropped.
        assertEquals(new Step(new Track(50, 10, pal, 0), false),
                CompanionFollowRules.step(new Track(80, 10, pal, 500), 50, pal, TRAINER, false));
    }

    @Test
    void stuckTimerRelocatesAfterSixtyTicksUnlessProgressOrCooldown() {
        Point pal = new Point(10, 64, 0);
        Track anchored = new Track(0, 10, pal, 0);
        assertFalse(CompanionFollowRules.step(anchored, 59, pal, TRAINER, false).relocate());
        assertTrue(CompanionFollowRules.step(anchored, 60, pal, TRAINER, false).relocate());
        // Closing in by more than a block restarts the timer.
        Step closer = CompanionFollowRules.step(anchored, 60, new Point(8.9, 64, 0), TRAINER, false);
        assertEquals(60, closer.track().anchorTick());
        assertFalse(closer.relocate());
        // Drifting 1.5 blocks sideways from the anchor also counts as progress.
        assertEquals(60, CompanionFollowRules.step(anchored, 60, new Point(10, 64, 1.5), TRAINER, false).track().anchorTick());
        // The last field at 61 is still ahead of tick 60, so the stuck timer alone does not
        // relocate.
        assertFalse(CompanionFollowRules.step(new Track(0, 10, pal, 61), 60, pal, TRAINER, false).relocate());
    }

    @Test
    void farOrVerticallyDistantPalRelocatesAtOnceWithFlyersAllowedFurther() {
        // With no track, 21 blocks out relocates a walker but not a flyer, 29 relocates a flyer,
        // and for a flyer 12.5 blocks straight up relocates while 12 does not.
        assertTrue(CompanionFollowRules.step(null, 0, new Point(21, 64, 0), TRAINER, false).relocate());
        assertFalse(CompanionFollowRules.step(null, 0, new Point(21, 64, 0), TRAINER, true).relocate());
        assertTrue(CompanionFollowRules.step(null, 0, new Point(29, 64, 0), TRAINER, true).relocate());
        assertTrue(CompanionFollowRules.step(null, 0, new Point(0, 76.5, 0), TRAINER, true).relocate());
        assertFalse(CompanionFollowRules.step(null, 0, new Point(0, 76, 0), TRAINER, true).relocate());
        // Thirty blocks would relocate a walker, but the last field at 40 is still ahead of tick
        // 39.
        assertFalse(CompanionFollowRules.step(new Track(0, 30, new Point(30, 64, 0), 40), 39,
                new Point(30, 64, 0), TRAINER, false).relocate());
    }

    @Test
    void attemptKeepsTheAnchorOnFailureAndAlwaysStartsTheCooldown() {
        Track track = new Track(5, 12, new Point(12, 64, 0), 0);
        // A failed try (null spot) keeps anchor tick 5, the distance and the position and sets the
        // last field to 140, forty past tick 100; a success re-anchors at tick 100, three blocks
        // out.
        assertEquals(new Track(5, 12, new Point(12, 64, 0), 140), CompanionFollowRules.attempted(track, 100, null, TRAINER));
        assertEquals(new Track(100, 3, new Point(3, 64, 0), 140),
                CompanionFollowRules.attempted(track, 100, new Point(3, 64, 0), TRAINER));
    }

    @Test
    void candidatesRingTheSpotBehindTheTrainerAtBlockCentres() {
        Point trainer = new Point(0.3, 64.7, 0.3);
        // The arguments are the trainer position, a yaw, a width and the flying flag; the first
        // six entries share one spot, so the six in 3 × 8 × 6 is the heights tried per spot.
        List<Point> walking = CompanionFollowRules.candidates(trainer, 0, 1.0, false);
        assertEquals(3 * 8 * 6, walking.size());
        // Yaw 0 faces +z, so the first spot is 1.7 blocks towards -z, at the floor height.
        assertEquals(new Point(0.5, 64, -1.5), walking.get(0));
        // Heights step out from the floor: floor, one up, one down, two up, two down, three down.
        assertEquals(List.of(64.0, 65.0, 63.0, 66.0, 62.0, 61.0),
                walking.subList(0, 6).stream().map(Point::y).toList());
        // The last ring (4.7) at turn 180 lies in front of the trainer.
        assertEquals(new Point(0.5, 64, 5.5), walking.get(walking.size() - 6));
        List<Point> flying = CompanionFollowRules.candidates(trainer, 0, 1.0, true);
        assertEquals(3 * 8 * 3, flying.size());
        assertEquals(List.of(65.0, 64.0, 66.0), flying.subList(0, 3).stream().map(Point::y).toList());
        // A zero, negative or non-finite width is rejected.
        for (double width : new double[] {0, -1, Double.NaN, Double.POSITIVE_INFINITY}) {
            assertThrows(IllegalArgumentException.class, () -> CompanionFollowRules.candidates(trainer, 0, width, false));
        }
    }
}
