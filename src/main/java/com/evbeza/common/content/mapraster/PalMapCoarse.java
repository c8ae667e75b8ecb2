/*
 * Turns chunk color data into map pixels. average collapses one 4x4 group of a 16x16 RGB565 chunk
 * into an RGB24 value. pageIndex and pixelOrigin place a chunk on 512-block pages at four blocks
 * per pixel. Palette maps any RGB24 color to the nearest id of a caller-supplied palette and
 * caches each answer. The static methods share no state, and encode rejects the -1 that average
 * returns for incomplete groups.
 */
package com.evbeza.common.content.mapraster;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntUnaryOperator;

public final class PalMapCoarse {
    private PalMapCoarse() {
    }

    /**
     * Requires exactly 256 colors and depths in row-major order (index x + z * 16) and group
     * coordinates from 0 to 3. For example, group (1, 2) covers x 4..7 and z 8..11.
     */
    public static int average(short[] colors, byte[] depths, int groupX, int groupZ) {
        if (colors.length != 256 || depths.length != 256 || groupX < 0 || groupX > 3
                || groupZ < 0 || groupZ > 3) {
            throw new IllegalArgumentException("Coarse tile bounds");
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int z = groupZ * 4; z < groupZ * 4 + 4; z++) {
            for (int x = groupX * 4; x < groupX * 4 + 4; x++) {
                int index = x + z * 16;
                // A single zero depth makes the whole group -1 instead of averaging the remaining
                // cells.
                if (depths[index] == 0) {
                    return -1;
                }
                int packed = colors[index] & 0xFFFF;
                // Each channel widens to 8 bits with rounding: 5-bit 16 gives (16*255+15)/31 =
                // 132, and 31 gives 255. Green does the same over its 6-bit range.
                red += ((packed >> 11 & 0x1F) * 255 + 15) / 31;
                green += ((packed >> 5 & 0x3F) * 255 + 31) / 63;
                blue += ((packed & 0x1F) * 255 + 15) / 31;
            }
        }
        // Adding 8 before dividing by the 16 cells rounds the mean to nearest, and the channels
        // repack as 0xRRGGBB.
        return ((red + 8) / 16) << 16 | ((green + 8) / 16) << 8 | (blue + 8) / 16;
    }

    public static int pageIndex(int chunkCoordinate) {
        // Offsets blocks by 64 and uses long math so the multiply cannot overflow. Chunk -4 gives
        // 0, and chunk -5 gives (-80+64) floorDiv 512 = -1.
        return (int) Math.floorDiv(chunkCoordinate * 16L + 64L, 512L);
    }

    public static int pixelOrigin(int chunkCoordinate) {
        // The block offset within the page is 0..511, and dividing by 4 gives a pixel column in
        // 0..127. For example, chunk -5 gives 496/4 = 124.
        return Math.floorMod(chunkCoordinate * 16L + 64L, 512) / 4;
    }

    public static final class Palette {
        private static final int CACHE_CAP = 4096;
        /**
         * Entry -1 marks an id with no usable color; ids 0 to 3 are never filled.
         */
        private final int[] rgb = new int[256];
        /**
         * Access order makes iteration start at the least recently used color, which encode evicts
         * first.
         */
        private final Map<Integer, Byte> cache = new LinkedHashMap<>(128, 0.75F, true);

        public Palette(IntUnaryOperator nativeAbgrFormula) {
            Arrays.fill(rgb, -1);
            boolean opaque = false;
            for (int id = 4; id <= 255; id++) {
                int abgr;
                try {
                    // An id whose formula throws is left unusable, as is one whose alpha byte is
                    // zero.
                    abgr = nativeAbgrFormula.applyAsInt(id);
                } catch (RuntimeException invalid) {
                    continue;
                }
                if (abgr >>> 24 == 0) {
                    continue;
                }
                // Swaps the low and third bytes, turning ABGR into 0xRRGGBB.
                rgb[id] = (abgr & 0xFF) << 16 | (abgr & 0xFF00) | (abgr >> 16 & 0xFF);
                opaque = true;
            }
            // Refusing a palette with no usable id guarantees that encode always finds some id.
            if (!opaque) {
                throw new IllegalArgumentException("Native map palette has no opaque colors");
            }
        }

        public byte encode(int exactRgb) {
            // Only 24-bit values pass, so the -1 from average is rejected here.
            if (exactRgb < 0 || exactRgb > 0xFFFFFF) {
                throw new IllegalArgumentException("RGB24 color bounds");
            }
            Byte cached = this.cache.get(exactRgb);
            if (cached != null) {
                return cached;
            }
            int red = exactRgb >> 16 & 0xFF;
            int green = exactRgb >> 8 & 0xFF;
            int blue = exactRgb & 0xFF;
            int best = -1;
            int bestScore = Integer.MAX_VALUE;
            for (int id = 4; id <= 255; id++) {
                int color = rgb[id];
                if (color < 0) {
                    continue;
                }
                int dr = red - (color >> 16 & 0xFF);
                int dg = green - (color >> 8 & 0xFF);
                int db = blue - (color & 0xFF);
                // Green weighs most and blue least, and the largest possible score, 11*255*255,
                // fits an int. Strict comparison keeps the lowest id on ties.
                int score = 3 * dr * dr + 6 * dg * dg + 2 * db * db;
                if (score < bestScore) {
                    bestScore = score;
                    best = id;
                }
            }
            // Ids above 127 become negative bytes.
            byte encoded = (byte) best;
            cache.put(exactRgb, encoded);
            // Once the cache passes 4096 entries, the least recently used entry is dropped, so the
            // size is back at the cap after each call.
            if (cache.size() > CACHE_CAP) {
                cache.remove(cache.keySet().iterator().next());
            }
            return encoded;
        }

        public int cachedColors() {
            return cache.size();
        }
    }
}
