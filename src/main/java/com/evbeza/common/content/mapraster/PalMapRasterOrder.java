/*
 * Builds the order in which a chunk's 256 columns are scanned, where an index holds x in its low 4
 * bits and z above them. Indexes are sorted by squared distance to the player's position clamped
 * into the chunk, and progressiveColumns regroups that order into three passes from a coarse grid
 * down to all remaining columns.
 */
package com.evbeza.common.content.mapraster;

import java.util.Arrays;
import java.util.Comparator;

public final class PalMapRasterOrder {
    private PalMapRasterOrder() {}

    public static int[] columns(int chunkX, int chunkZ, int playerX, int playerZ) {
        // Clamping lets an anchor outside the chunk pull toward the nearest edge: player x 100 in
        // chunk 2 gives 68, clamped to 15.
        int anchorX = Math.max(0, Math.min(15, playerX - chunkX * 16));
        int anchorZ = Math.max(0, Math.min(15, playerZ - chunkZ * 16));
        Integer[] pixels = new Integer[16 * 16];
        for (int pixel = 0; pixel < pixels.length; pixel++) pixels[pixel] = pixel;
        // Object sorting is stable, so equal distances keep index order.
        Arrays.sort(pixels, Comparator.comparingInt(pixel -> {
            int dx = (pixel & 0x0F) - anchorX;
            int dz = (pixel >> 4) - anchorZ;
            return dx * dx + dz * dz;
        }));
        return Arrays.stream(pixels).mapToInt(Integer::intValue).toArray();
    }

    public static int[] progressiveColumns(int chunkX, int chunkZ, int playerX, int playerZ) {
        int[] nearby = columns(chunkX, chunkZ, playerX, playerZ);
        int[] result = new int[nearby.length];
        int cursor = 0;
        for (int phase = 0; phase < 3; phase++) {
            for (int pixel : nearby) {
                int x = pixel & 0x0F;
                int z = pixel >> 4;
                // Rank 0 is the 4 columns at x and z of 2 or 10; rank 1 adds the 12 others at 2,
                // 6, 10 or 14; the remaining 240 come last.
                int rank = x % 8 == 2 && z % 8 == 2 ? 0
                    : x % 4 == 2 && z % 4 == 2 ? 1 : 2;
                if (rank == phase) result[cursor++] = pixel;
            }
        }
        return result;
    }
}
