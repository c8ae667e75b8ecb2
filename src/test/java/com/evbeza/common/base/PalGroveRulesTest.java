/*
 * Unit tests for PalGroveRules, whose State holds a current wood, a pending wood, a stage and
 * seconds into that stage, and whose static plant, grow and fertilize return new states. The
 * expectations fit three stages of 400 seconds each: the growing sample at stage 1 with 200
 * seconds is 600 of 1200 seconds, which gives 50 percent.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evbeza.common.base.PalGroveRules.State;
import org.junit.jupiter.api.Test;

class PalGroveRulesTest {
    /**
     * Mid-growth sample: birch planted over a mature oak grove, halfway through.
     */
    private static final State GROWING = new State("oak", "birch", 1, 200);

    @Test
    void stateRejectsUnknownWoodsAndInconsistentProgress() {
        assertThrows(IllegalArgumentException.class, () -> new State("teak", "", 2, 0));
        assertThrows(IllegalArgumentException.class, () -> new State("oak", "teak", 0, 0));
        // An empty pending wood is accepted only with no progress, so stage 1 and 5 seconds both
        // fail.
        assertThrows(IllegalArgumentException.class, () -> new State("oak", "", 1, 0));
        assertThrows(IllegalArgumentException.class, () -> new State("oak", "", 2, 5));
        // A pending wood cannot sit at stage 3, past the last growing stage.
        assertThrows(IllegalArgumentException.class, () -> new State("oak", "birch", 3, 0));
        // Seconds beyond one stage's length are refused.
        assertThrows(IllegalArgumentException.class, () -> new State("oak", "birch", 0, 400.5));
    }

    @Test
    void percentAndVisualsFollowMaturity() {
        assertEquals(50, GROWING.percent());
        // While the grove is growing, the pending wood is shown; once it is mature, the current
        // wood is shown.
        assertEquals("birch", GROWING.visualWood());
        assertEquals(1, GROWING.visualStage());
        State mature = PalGroveRules.initial();
        assertEquals(100, mature.percent());
        assertEquals("oak", mature.visualWood());
        assertEquals(PalGroveRules.STAGES, mature.visualStage());
    }

    @Test
    void plantNeedsAnEmptyMatureGroveOfAnotherWood() {
        State mature = PalGroveRules.initial();
        // Planting keeps the current wood, records the new one as pending and starts at stage 0
        // with 0 seconds.
        assertEquals(new State("oak", "birch", 0, 0), PalGroveRules.plant(mature, "birch", 0));
        assertThrows(IllegalArgumentException.class, () -> PalGroveRules.plant(mature, "teak", 0));
        assertThrows(IllegalArgumentException.class, () -> PalGroveRules.plant(GROWING, "spruce", 0));
        assertThrows(IllegalArgumentException.class, () -> PalGroveRules.plant(mature, "oak", 0));
        // A nonzero third argument is refused even when the planting is otherwise valid.
        assertThrows(IllegalArgumentException.class, () -> PalGroveRules.plant(mature, "birch", 1));
    }

    @Test
    void growCarriesSecondsAcrossStagesAndMaturesThePendingWood() {
        State planted = new State("oak", "birch", 0, 0);
        // 900 seconds from stage 0 carries 400 into stage 1 and 400 into stage 2, leaving 100.
        assertEquals(new State("oak", "birch", 2, 100), PalGroveRules.grow(planted, 900));
        // 1200 seconds completes all three stages, so the pending birch becomes the mature wood.
        assertEquals(PalGroveRules.mature("birch"), PalGroveRules.grow(planted, 1200));
        // Zero seconds, and any time on a mature grove, return the same instance rather than an
        // equal copy.
        assertSame(planted, PalGroveRules.grow(planted, 0));
        State mature = PalGroveRules.initial();
        assertSame(mature, PalGroveRules.grow(mature, 500));
        assertThrows(IllegalArgumentException.class, () -> PalGroveRules.grow(planted, -1));
        assertThrows(IllegalArgumentException.class, () -> PalGroveRules.grow(planted, Double.NaN));
    }

    @Test
    void fertilizeSkipsTheCurrentStageAndMaturesOnTheLast() {
        assertSame(GROWING, PalGroveRules.fertilize(GROWING, false));
        // Fertilizing moves to the next stage and drops the 200 seconds already spent.
        assertEquals(new State("oak", "birch", 2, 0), PalGroveRules.fertilize(GROWING, true));
        assertEquals(PalGroveRules.mature("birch"),
                PalGroveRules.fertilize(new State("oak", "birch", 2, 399), true));
        assertThrows(IllegalArgumentException.class, () -> PalGroveRules.fertilize(PalGroveRules.initial(), true));
    }
}
