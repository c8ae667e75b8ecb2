/*
 * Checks two orders over a 16 × 16 raster, where pixel = row × 16 + column. One runs nearest-first
 * from a clamped player pixel and the other serves coarse grids first.
 */
package com.evbeza.common.content.mapraster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class PalMapRasterOrderTest {
    private static final int[] ALL = IntStream.range(0, 256).toArray();

    @Test
    void columnsStartAtTheClampedPlayerPixelAndSpreadOutward() {
        // 101 is row 6, column 5, which equal -10 + 16 and 37 - 2 × 16.
        int[] order = PalMapRasterOrder.columns(2, -1, 37, -10);
        assertEquals(6 * 16 + 5, order[0]);
        assertArrayEquals(ALL, Arrays.stream(order).sorted().toArray());
        // Each pixel's squared distance from column 5, row 6 is never below that of the pixel
        // before it.
        for (int i = 1; i < order.length; i++) {
            int a = order[i - 1], b = order[i];
            int da = (a % 16 - 5) * (a % 16 - 5) + (a / 16 - 6) * (a / 16 - 6);
            int db = (b % 16 - 5) * (b % 16 - 5) + (b / 16 - 6) * (b / 16 - 6);
            assertTrue(da <= db);
        }
        // -100 clamps to column 0 and 300 to row 15, giving pixel 240.
        assertEquals(15 * 16, PalMapRasterOrder.columns(0, 0, -100, 300)[0]);
    }

    @Test
    void progressiveColumnsServeTheCoarseGridsFirst() {
        int[] order = PalMapRasterOrder.progressiveColumns(0, 0, 0, 0);
        // The first four pixels sit at rows and columns 2 and 10; the next twelve, starting with
        // 38 (row 2, column 6), fill the rest of the grid spaced 4 with offset 2.
        assertArrayEquals(new int[] {34, 42, 162, 170}, Arrays.copyOf(order, 4));
        assertEquals(38, order[4]);
        assertEquals(98, order[5]);
        Set<Integer> quarter = Arrays.stream(order, 4, 16).boxed().collect(Collectors.toSet());
        assertEquals(12, quarter.size());
        assertTrue(quarter.stream().allMatch(pixel -> pixel % 16 % 4 == 2 && pixel / 16 % 4 == 2));
        assertArrayEquals(ALL, Arrays.stream(order).sorted().toArray());
    }
}
