/*
 * Pins the deterministic rules for travel statue sites. They cover cell id strings and their
 * canonical form, which cells spawn statues, a 32-bit FNV-1a hash, candidate spots in a region,
 * the seeded choice of floor, the column scan for floors, pads around a palbox and starter
 * candidates. Most helpers take a seed, a dimension and cell coordinates and return the same
 * answer every time. ColumnScan holds state and is fed one block at a time from the top down.
 * Floor limits and terrain tags come from a rules file.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.content.PalTravelRules.Spot;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class PalTravelRulesTest {
    @Test
    void cellIdsArePrefixedPerDimensionAndBounded() {
        // Overworld ids have no prefix, and nether and end ids get "nether:" and "end:". 78124 is
        // accepted, while -78125 and an unknown dimension throw.
        assertEquals("3,-4", PalTravelRules.cellId(PalTravelRules.OVERWORLD, 3, -4));
        assertEquals("nether:-1,2", PalTravelRules.cellId(PalTravelRules.NETHER, -1, 2));
        assertEquals("end:78124,0", PalTravelRules.cellId(PalTravelRules.END, 78_124, 0));
        assertThrows(IllegalArgumentException.class, () -> PalTravelRules.cellId(PalTravelRules.OVERWORLD, 0, -78_125));
        assertThrows(IllegalArgumentException.class, () -> PalTravelRules.cellId("minecraft:moon", 0, 0));
    }

    @Test
    void canonicalCellAcceptsOnlyWhatCellIdProduces() {
        assertTrue(PalTravelRules.canonicalCell("3,-4"));
        assertTrue(PalTravelRules.canonicalCell("nether:-1,2"));
        assertTrue(PalTravelRules.canonicalCell("end:0,0"));
        // The keys are rejected for a leading zero, a plus sign, negative zero, an out-of-range
        // coordinate, an explicit overworld prefix, a space and a third number.
        for (String key : new String[] {"03,4", "+3,4", "-0,1", "end:78125,0", "overworld:1,2", "1, 2", "1,2,3"})
            assertFalse(PalTravelRules.canonicalCell(key), key);
        assertFalse(PalTravelRules.canonicalCell(null));
    }

    @Test
    void spawnCellsSitOnEveryThirdCellIncludingNegatives() {
        // Both axes must be multiples of 3, negatives included, so -3 and 9 pass while -1 and 2
        // fail.
        assertTrue(PalTravelRules.spawnCell(0, 0));
        assertTrue(PalTravelRules.spawnCell(-3, 9));
        assertFalse(PalTravelRules.spawnCell(-1, 0));
        assertFalse(PalTravelRules.spawnCell(0, 2));
    }

    @Test
    void hashIsThirtyTwoBitFnv1a() {
        assertEquals(0x811c9dc5, PalTravelRules.hash(""));
        assertEquals(0xe40c292c, PalTravelRules.hash("a"));
        assertEquals(0xbf9cf968, PalTravelRules.hash("foobar"));
    }

    @Test
    void candidateAttemptsStepThirtySevenSlotsThroughTheRegionGrid() {
        // The attempt must lie between 0 and CANDIDATES - 1.
        assertThrows(IllegalArgumentException.class, () -> PalTravelRules.candidate(1, PalTravelRules.OVERWORLD, 0, 0, -1));
        assertThrows(IllegalArgumentException.class,
                () -> PalTravelRules.candidate(1, PalTravelRules.OVERWORLD, 0, 0, PalTravelRules.CANDIDATES));
        int size = PalTravelRules.CELL_SIZE;
        Set<Spot> seen = new HashSet<>();
        int previous = -1;
        for (int attempt = 0; attempt < PalTravelRules.CANDIDATES; attempt++) {
            Spot spot = PalTravelRules.candidate(42L, PalTravelRules.NETHER, -2, 5, attempt);
            // Subtracting the cell origin, cell times CELL_SIZE, and 104 must leave multiples of
            // 16 from 0 to 176 on each axis. That is a 12 by 12 grid of 144 slots.
            int localX = spot.x() - (-2 * size) - 104, localZ = spot.z() - 5 * size - 104;
            assertTrue(localX >= 0 && localX <= 176 && localX % 16 == 0, spot.toString());
            assertTrue(localZ >= 0 && localZ <= 176 && localZ % 16 == 0, spot.toString());
            // The slot index is column plus 12 times row, and each attempt moves 37 slots on,
            // wrapping at 144; slot 130 is followed by (130 + 37) % 144 = 23. 37 and 144 share no
            // factor, so no slot repeats within 144 steps, which the final set size confirms.
            int index = localX / 16 + 12 * (localZ / 16);
            if (previous >= 0) assertEquals((previous + 37) % 144, index);
            previous = index;
            seen.add(spot);
        }
        assertEquals(PalTravelRules.CANDIDATES, seen.size());
    }

    @Test
    void chooseLevelPrefersTheFirstFloorAboutHalfTheTime() {
        // An empty level list throws, and a single level is returned as it is.
        assertThrows(IllegalArgumentException.class,
                () -> PalTravelRules.chooseLevel(1, PalTravelRules.OVERWORLD, 0, 0, 0, List.of()));
        assertEquals(64, PalTravelRules.chooseLevel(1, PalTravelRules.OVERWORLD, 0, 0, 0, List.of(64)));
        int[] picks = new int[3];
        List<Integer> levels = List.of(0, 1, 2);
        for (int region = 0; region < 400; region++)
            picks[PalTravelRules.chooseLevel(7L, PalTravelRules.OVERWORLD, region, -region, 3, levels)]++;
        // Over 400 regions the first of three levels must come up 141 to 259 times, about half.
        // Each other level must come up more than 40 times.
        assertTrue(picks[0] > 140 && picks[0] < 260, java.util.Arrays.toString(picks));
        assertTrue(picks[1] > 40 && picks[2] > 40, java.util.Arrays.toString(picks));
    }

    @Test
    void floorLimitsComeFromTheRulesFile() {
        // These values are read from the rules file, so editing the file changes them.
        assertEquals(-60, PalTravelRules.minimumFloor());
        assertEquals(3, PalTravelRules.maximumFloors());
        assertEquals(120, PalTravelRules.floorLimit(PalTravelRules.NETHER));
        assertEquals(314, PalTravelRules.floorLimit(PalTravelRules.END));
        assertTrue(PalTravelRules.terrain("natural", "minecraft:stone"));
        assertFalse(PalTravelRules.terrain("unknown", "minecraft:stone"));
    }

    @Test
    void columnScanTakesSurfaceAndCoveredFloorsUpToTheLimit() {
        var scan = new PalTravelRules.ColumnScan(PalTravelRules.OVERWORLD, 64);
        int stand = 70;
        // Blocks go in from y 70 downward. The second flag marks an open block and the third a
        // natural solid one.
        for (; stand > 64; stand--) scan.accept(stand, true, false);
        scan.accept(stand--, false, true);               // surface 64 -> floor 65
        for (int gap = 0; gap < 4; gap++) scan.accept(stand--, true, false);
        scan.accept(stand--, false, true);               // 59 under 4 open -> floor 60
        for (int gap = 0; gap < 3; gap++) scan.accept(stand--, true, false);
        scan.accept(stand--, false, true);               // 55 under only 3 open -> none
        for (int gap = 0; gap < 4; gap++) scan.accept(stand--, true, false);
        scan.accept(stand--, false, false);              // 50 not natural, but counts
        for (int gap = 0; gap < 4; gap++) scan.accept(stand--, true, false);
        scan.accept(stand--, false, true);               // 45 -> floor 46, third counted
        for (int gap = 0; gap < 4; gap++) scan.accept(stand--, true, false);
        scan.accept(stand--, false, true);               // 40 over maximumFloors -> none
        // The surface at 64 gives floor 65, the block above it. A solid block under 4 open ones
        // gives a floor (59 gives 60), but under only 3 it does not (55). The unnatural 50 yields
        // no floor. 45 gives 46, the third floor, so 40 is past maximumFloors and is dropped.
        assertEquals(List.of(65, 60, 46), scan.floors());
        // The last accept left stand one below 40, so last is 40. Feeding 38 skips y 39, and that
        // throws.
        int last = stand + 1;
        assertThrows(IllegalArgumentException.class, () -> scan.accept(last - 2, false, true));
    }

    @Test
    void palboxPadsStartAtTheFrontAndDropRepeatedOuterPads() {
        // South starts with (0, -2) and the other three pads two blocks out, then the four
        // diagonals at two, then four pads three blocks out, 12 in all.
        assertEquals(List.of(new Spot(0, -2), new Spot(0, 2), new Spot(2, 0), new Spot(-2, 0),
                new Spot(2, 2), new Spot(-2, 2), new Spot(2, -2), new Spot(-2, -2),
                new Spot(0, -3), new Spot(3, 0), new Spot(-3, 0), new Spot(0, 3)), PalTravelRules.palboxPads("south"));
        List<Spot> east = PalTravelRules.palboxPads("east");
        assertEquals(12, east.size());
        // East has 12 pads as well but starts from (-2, 0), and its ninth pad is (-3, 0).
        assertEquals(List.of(new Spot(-2, 0), new Spot(2, 0), new Spot(0, 2), new Spot(0, -2)), east.subList(0, 4));
        assertEquals(new Spot(-3, 0), east.get(8));
    }

    @Test
    void starterCandidatesAreNearestChunkCentresInTheSameCell() {
        // Chunk centres sit at 8 plus multiples of 16. From (100, 100) the squared distances of
        // the list run 160, 160, 288, 416, 416, 544, 544, 800, and eight are returned.
        assertEquals(List.of(new Spot(88, 104), new Spot(104, 88), new Spot(88, 88), new Spot(104, 120),
                new Spot(120, 104), new Spot(88, 120), new Spot(120, 88), new Spot(72, 104)),
                PalTravelRules.starterCandidates(100, 100));
        int edge = PalTravelRules.CELL_SIZE - 4;
        // Near the east edge no candidate may reach x = CELL_SIZE, which belongs to the next cell.
        assertTrue(PalTravelRules.starterCandidates(edge, 100).stream()
                .allMatch(spot -> spot.x() < PalTravelRules.CELL_SIZE), "east cell leaked in");
        List<Spot> negative = PalTravelRules.starterCandidates(-10, -10);
        assertFalse(negative.isEmpty());
        // From (-10, -10) every candidate stays below zero on both axes, and (-8, -8) is not among
        // them.
        assertTrue(negative.stream().allMatch(spot -> spot.x() < 0 && spot.z() < 0));
        assertFalse(negative.contains(new Spot(-8, -8)));
    }
}
