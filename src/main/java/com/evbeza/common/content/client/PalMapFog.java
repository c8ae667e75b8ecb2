package com.evbeza.common.content.client;

import java.util.Arrays;

/**
 * Fog colour helpers for the detailed map.
 *
 * Chunks are 16x16 raster tiles. Each chunk corner gets a colour mixed from the dimension's fog base
 * and the averages of the surrounding explored chunks; pixels are then interpolated from those corners
 * and faded along edges that border unexplored chunks.
 */
final class PalMapFog {
    /** Chunk edge length in pixels, width of the edge fade band and its strength. */
    static final int CHUNK = 16;
    static final int EDGE_WIDTH = 6;
    static final float EDGE_STRENGTH = 0.65F;

    private PalMapFog() {}

    /** Dimension-specific fog base colour. */
    static float[] base(String dimension) {
        // Only the suffix of the dimension id is checked; null and any other dimension fall back
        // to the overworld base.
        if (dimension != null && dimension.endsWith("nether")) return rgb444(5, 3, 3);
        if (dimension != null && dimension.endsWith("the_end")) return rgb444(4, 3, 5);
        return rgb444(3, 4, 5);
    }

    private static float[] rgb444(int red, int green, int blue) {
        // Each 4-bit channel (0..15) is expanded to a range of 0..1.
        return new float[] {red / 15.0F, green / 15.0F, blue / 15.0F};
    }

    static int argb(float[] rgb) {
        return 0xFF000000 | (channel(rgb[0]) << 16) | (channel(rgb[1]) << 8) | channel(rgb[2]);
    }

    static int channel(float value) {
        // Values outside 0..1 are clamped, so interpolation overshoot cannot spill into
        // neighbouring bytes.
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }

    /**
     * Representative colour for an explored chunk.  Occupied pixels on a sparse 4-pixel grid are
     * averaged; if none of them is occupied, all occupied pixels are averaged.  Missing or empty data
     * is treated as unexplored and yields null.
     */
    static float[] average(short[] rgb565, byte[] alpha) {
        if (rgb565 == null || alpha == null || rgb565.length != CHUNK * CHUNK
                || alpha.length != CHUNK * CHUNK) return null;
        float[] sum = new float[3];
        int samples = 0;
        // The sparse grid samples pixels 2, 6, 10 and 14 on each axis, which is 16 samples instead
        // of 256.
        for (int y = 2; y < CHUNK; y += 4) {
            for (int x = 2; x < CHUNK; x += 4) {
                samples += add(sum, rgb565, alpha, y * CHUNK + x);
            }
        }
        // The full scan is a fallback for chunks where no pixel on the grid is occupied.
        if (samples == 0) {
            for (int i = 0; i < CHUNK * CHUNK; i++) samples += add(sum, rgb565, alpha, i);
        }
        if (samples == 0) return null;
        return new float[] {sum[0] / samples, sum[1] / samples, sum[2] / samples};
    }

    private static int add(float[] sum, short[] rgb565, byte[] alpha, int index) {
        // A zero alpha marks an unoccupied pixel, which adds nothing to the sum or the count.
        if (alpha[index] == 0) return 0;
        // The mask stops sign extension of the short. The 5/6/5 fields are normalised by their own
        // maxima, 31 and 63.
        int color = rgb565[index] & 0xFFFF;
        sum[0] += ((color >> 11) & 0x1F) / 31.0F;
        sum[1] += ((color >> 5) & 0x3F) / 63.0F;
        sum[2] += (color & 0x1F) / 31.0F;
        return 1;
    }

    /**
     * Supplier of explored-chunk averages.  A null result means an unexplored chunk.
     */
    @FunctionalInterface
    interface Tiles {
        float[] average(int chunkX, int chunkZ);
    }

    /**
     * Colour at a chunk corner: the base colour weighted four times plus the averages of the four
     * chunks touching the corner (unexplored ones counting as base), divided by eight.
     */
    static float[] corner(Tiles tiles, float[] base, int cx, int cz) {
        // The base has a fixed weight of half. So even a corner whose four neighbours are all
        // explored is only half-tinted toward them.
        float[] sum = {base[0] * 4.0F, base[1] * 4.0F, base[2] * 4.0F};
        // The four chunks touching corner (cx, cz) are those at cx-1..cx and cz-1..cz, meaning the
        // chunk that owns this as its top-left corner and its west and north neighbours.
        for (int z = -1; z <= 0; z++) {
            for (int x = -1; x <= 0; x++) {
                float[] average = tiles.average(cx + x, cz + z);
                if (average == null) average = base;
                for (int channel = 0; channel < 3; channel++) sum[channel] += average[channel];
            }
        }
        for (int channel = 0; channel < 3; channel++) sum[channel] /= 8.0F;
        return sum;
    }

    static float[][] corners(Tiles tiles, float[] base, int cx, int cz) {
        // The order is top-left, top-right, bottom-left, bottom-right; blur indexes corners in
        // exactly this order.
        return new float[][] {
                corner(tiles, base, cx, cz), corner(tiles, base, cx + 1, cz),
                corner(tiles, base, cx, cz + 1), corner(tiles, base, cx + 1, cz + 1)
        };
    }

    /** True when every corner colour equals the base colour. */
    static boolean flat(float[][] corners, float[] base) {
        for (float[] corner : corners) {
            for (int channel = 0; channel < 3; channel++) {
                // A small tolerance absorbs float error from the divide by eight.
                if (Math.abs(corner[channel] - base[channel]) > 1.0E-4F) return false;
            }
        }
        return true;
    }

    /** Bits 0..3 are set for an unexplored west, east, north, south neighbour. */
    static int edges(Tiles tiles, int cx, int cz) {
        return (tiles.average(cx - 1, cz) == null ? 1 : 0)
                | (tiles.average(cx + 1, cz) == null ? 2 : 0)
                | (tiles.average(cx, cz - 1) == null ? 4 : 0)
                | (tiles.average(cx, cz + 1) == null ? 8 : 0);
    }

    /** Fog amount for a pixel: zero except for a smoothstep band along each unexplored edge. */
    static float edgeAmount(int edges, int localX, int localZ) {
        float centerX = localX + 0.5F, centerZ = localZ + 0.5F;
        // The starting distance is EDGE_WIDTH, so a pixel with no unexplored edge within the band
        // returns zero. Only the nearest flagged edge counts.
        float distance = EDGE_WIDTH;
        if ((edges & 1) != 0) distance = Math.min(distance, centerX);
        if ((edges & 2) != 0) distance = Math.min(distance, CHUNK - centerX);
        if ((edges & 4) != 0) distance = Math.min(distance, centerZ);
        if ((edges & 8) != 0) distance = Math.min(distance, CHUNK - centerZ);
        if (distance >= EDGE_WIDTH) return 0.0F;
        float shade = 1.0F - (distance / EDGE_WIDTH);
        // This is a smoothstep of closeness, scaled by the strength. At distance 0.5, shade is
        // 0.9167, and the result is about 0.65 * 0.977 = 0.635.
        return EDGE_STRENGTH * shade * shade * (3.0F - (2.0F * shade));
    }

    /** Bilinear interpolation of the four corner colours at a pixel centre. */
    static void blur(float[][] corners, int localX, int localZ, float[] out) {
        // Sampling at pixel centres means u and v span 1/32..31/32 and never quite reach the
        // corner colours.
        float u = (localX + 0.5F) / CHUNK;
        float v = (localZ + 0.5F) / CHUNK;
        for (int channel = 0; channel < 3; channel++) {
            out[channel] = ((corners[0][channel] * (1.0F - u)) + (corners[1][channel] * u)) * (1.0F - v)
                    + ((corners[2][channel] * (1.0F - u)) + (corners[3][channel] * u)) * v;
        }
    }

    /**
     * Preview-only source map: unoccupied pixels borrow the first occupied pixel of their 4x4 block,
     * then of their 8x8 quadrant, then of the whole chunk.
     */
    static int[] previewSources(byte[] alpha) {
        // There are 16 blocks of 4x4 pixels and 4 quadrants of 8x8. The index is row * columns +
        // column.
        int[] block = new int[16], quadrant = new int[4];
        int first = -1;
        Arrays.fill(block, -1);
        Arrays.fill(quadrant, -1);
        for (int i = 0; i < CHUNK * CHUNK; i++) {
            // Because the scan is row-major, "first" in each block means the lowest row, then the
            // lowest column.
            if (alpha[i] == 0) continue;
            int x = i & 15, z = i >> 4;
            if (block[(z >> 2) * 4 + (x >> 2)] < 0) block[(z >> 2) * 4 + (x >> 2)] = i;
            if (quadrant[(z >> 3) * 2 + (x >> 3)] < 0) quadrant[(z >> 3) * 2 + (x >> 3)] = i;
            if (first < 0) first = i;
        }
        int[] source = new int[CHUNK * CHUNK];
        for (int i = 0; i < source.length; i++) {
            int x = i & 15, z = i >> 4;
            // This is -1 when the chunk has no occupied pixel, so callers must check for it before
            // indexing. A null alpha or one shorter than 256 is not guarded.
            source[i] = alpha[i] != 0 ? i
                    : block[(z >> 2) * 4 + (x >> 2)] >= 0 ? block[(z >> 2) * 4 + (x >> 2)]
                    : quadrant[(z >> 3) * 2 + (x >> 3)] >= 0 ? quadrant[(z >> 3) * 2 + (x >> 3)] : first;
        }
        return source;
    }
}
