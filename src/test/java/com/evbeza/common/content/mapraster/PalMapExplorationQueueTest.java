/*
 * Exercises the map exploration queue. Its update builds ranked candidates around a quantized
 * focus and leads them ahead of movement. Its select then picks a candidate and a phase by turn,
 * by the caller's filter and by the score from the second function.
 */
package com.evbeza.common.content.mapraster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.content.mapraster.PalMapExplorationQueue.Candidate;
import com.evbeza.common.content.mapraster.PalMapExplorationQueue.Phase;
import java.util.List;
import org.junit.jupiter.api.Test;

class PalMapExplorationQueueTest {
    private static final String OVERWORLD = "minecraft:overworld";

    private static PalMapExplorationQueue still() {
        PalMapExplorationQueue queue = new PalMapExplorationQueue();
        queue.update(OVERWORLD, 0, 0.5, 0.5, 0);
        return queue;
    }

    private static Candidate find(PalMapExplorationQueue queue, int cx, int cz) {
        return queue.candidates().stream().filter(c -> c.cx() == cx && c.cz() == cz).findFirst().orElseThrow();
    }

    @Test
    void updateRebuildsOnlyWhenTheQuantizedFocusChanges() {
        PalMapExplorationQueue queue = still();
        assertThrows(IllegalArgumentException.class, () -> queue.update(OVERWORLD, 0, Double.NaN, 0, 1));
        // Moving x from 0.5 to 3.9 keeps the quantized focus, so update returns false; a changed
        // second argument or a changed dimension returns true.
        assertFalse(queue.update(OVERWORLD, 0, 3.9, 1, 100));
        assertTrue(queue.update(OVERWORLD, 1, 3.9, 1, 200));
        assertTrue(queue.update("minecraft:the_nether", 1, 3.9, 1, 201));
        // Revision 3 fits one build in still() plus the two rebuilds above; the rejected and the
        // unchanged updates add none.
        assertEquals(3, queue.snapshot().revision());
    }

    @Test
    void stillFocusKeepsTheNineByNineSquareRankedLiveThenVisible() {
        // A still focus yields the full 9 by 9 square of 81 candidates; 81 minus the 65 of rank 4
        // leaves 16, the same count as the visible ones.
        List<Candidate> candidates = still().candidates();
        assertEquals(81, candidates.size());
        assertEquals(new Candidate(-1, -1, 0, 128, true, true), candidates.get(0));
        assertEquals(List.of(0, 0, 0, 0, 2), candidates.subList(0, 5).stream().map(Candidate::rank).toList());
        assertEquals(16, candidates.stream().filter(Candidate::visible).count());
        assertTrue(candidates.stream().allMatch(c -> c.reveal() == c.visible()));
        assertEquals(65, candidates.stream().filter(c -> c.rank() == 4).count());
    }

    @Test
    void movementLeadsTheCandidatesAhead() {
        PalMapExplorationQueue queue = still();
        // Moving one block along x in one tick gives a lead of 96 along x, and the square gains 5
        // × 7 = 35 candidates, for 116 in all.
        assertTrue(queue.update(OVERWORLD, 0, 1.5, 0.5, 1));
        var snapshot = queue.snapshot();
        assertEquals(96, snapshot.leadX());
        assertEquals(0, snapshot.leadZ());
        assertEquals(81 + 5 * 7, snapshot.candidates());
        // Ahead at cx 2 the rank falls to 1, while behind at cx -3 it stays 4.
        assertEquals(1, find(queue, 2, 0).rank());
        assertTrue(find(queue, 2, -1).reveal());
        assertEquals(4, find(queue, -3, 0).rank());
        assertEquals(3, find(queue, 4, 1).rank());
        // a jump over 8 blocks per tick is a teleport and gives no lead
        queue.update(OVERWORLD, 0, 200.5, 0.5, 2);
        assertEquals(0, queue.snapshot().leadX());
    }

    @Test
    void selectWalksThePhasesAndPutsDistantFirstEveryEighthTurn() {
        PalMapExplorationQueue queue = still();
        Candidate first = queue.candidates().get(0);
        // Turn 0 puts DISTANT first with the head candidate; after nextTurn the phase follows the
        // score, where 0 gives OVERVIEW and 4 gives FINE.
        assertEquals(new PalMapExplorationQueue.Selection(first, Phase.DISTANT), queue.select(c -> true, c -> 0));
        queue.nextTurn();
        assertEquals(Phase.OVERVIEW, queue.select(c -> true, c -> 0).phase());
        assertEquals(Phase.FINE, queue.select(c -> true, c -> 4).phase());
        // Visible candidates scored 300 are passed over, so a non-visible one scored 10 comes
        // under COARSE and one scored 20 under RESERVE; a score of 256 everywhere, or a filter
        // that rejects all, gives null.
        var coarse = queue.select(c -> true, c -> c.visible() ? 300 : 10);
        assertEquals(Phase.COARSE, coarse.phase());
        assertFalse(coarse.candidate().visible());
        assertEquals(Phase.RESERVE, queue.select(c -> true, c -> c.visible() ? 300 : 20).phase());
        assertNull(queue.select(c -> true, c -> 256));
        assertNull(queue.select(c -> false, c -> 0));
    }

    @Test
    void refreshTakesTurnsSevenAndNonZeroReserveTurnsOtherwiseFallsBack() {
        PalMapExplorationQueue queue = still();
        Candidate refresh = new Candidate(50, 50, 4, 0, false, false);
        Candidate first = queue.candidates().get(0);
        // On turn 0 the distant pick wins even with the refresh flag set.
        assertEquals(first, queue.select(c -> true, c -> 0, true, refresh).candidate());
        queue.nextTurn();
        assertEquals(first, queue.select(c -> true, c -> 0, false, refresh).candidate());
        assertEquals(Phase.REFRESH, queue.select(c -> true, c -> 0, true, refresh).phase());
        // With the flag clear, REFRESH is still taken when nothing else is eligible; with no
        // refresh candidate the result is null.
        assertEquals(Phase.REFRESH, queue.select(c -> true, c -> 256, false, refresh).phase());
        assertNull(queue.select(c -> true, c -> 256, false, null));
        // Advances until nextTurn returns a turn of 7 modulo 8, where the refresh candidate is
        // taken with the flag clear unless the filter rejects it.
        while (queue.nextTurn() % 8 != 7) { }
        assertEquals(Phase.REFRESH, queue.select(c -> true, c -> 0, false, refresh).phase());
        assertEquals(first, queue.select(c -> c != refresh, c -> 0, false, refresh).candidate());
    }
}
