/*
 * Builds a top-down color image of the 64 by 64 block area around a position from stored map
 * raster chunks. It returns ARGB pixels in a compound tag, together with a coverage label, the
 * center x and z and the dimension. A full capture samples every block into 64 by 64 pixels, while
 * a thumbnail samples every second block into 32 by 32 pixels over the same area.
 */
package com.evbeza.common.content;

import com.evbeza.common.content.mapraster.PalMapRaster;

import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class PalTravelPreview {
    public static final int SIZE = 64;

    private PalTravelPreview() {}

    public static CompoundTag capture(ServerPlayer player, PalToolData.Statue statue) {
        return capture(player, statue.dimension(), statue.pos());
    }

    public static CompoundTag capture(ServerPlayer player, String dimension, BlockPos position) {
        return capture(player, dimension, position, SIZE);
    }

    public static CompoundTag thumbnail(ServerPlayer player, PalToolData.Statue statue) {
        return capture(player, statue.dimension(), statue.pos(), SIZE / 2);
    }

    private static CompoundTag capture(ServerPlayer player, String dimension, BlockPos position, int size) {
        var nether = dimension.equals("minecraft:the_nether");
        // In the Nether the level is rounded up to a multiple of 16 above the position, e.g. y 70
        // gives ceil(71 / 16) * 16 = 80, and levels 80, 96 and 64 are tried in that order.
        int fixedLevel = nether ? (int) Math.ceil((position.m_123342_() + 1) / 16.0D) * 16 : PalMapRaster.SURFACE;
        int[] levels = nether ? new int[]{fixedLevel, fixedLevel + 16, fixedLevel - 16} : new int[]{fixedLevel};
        var maps = PalMapRaster.get(player.f_8924_);
        var memo = new HashMap<PalMapRaster.Id, PalMapRaster.Raster>();
        var pixels = new int[size * size];
        int known = 0;
        // 64 / size gives step 1 for a full capture and step 2 for a thumbnail, so both span the
        // same 64 blocks.
        int sampleStep = SIZE / size;

        for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
            int worldX = position.m_123341_() - SIZE / 2 + x * sampleStep;
            int worldZ = position.m_123343_() - SIZE / 2 + z * sampleStep;
            // Index within the 16 by 16 chunk raster; floorMod keeps negative coordinates in
            // range, e.g. x -1 maps to column 15.
            int local = Math.floorMod(worldZ, 16) * 16 + Math.floorMod(worldX, 16);
            PalMapRaster.Raster selected = null;
            for (int level : levels) {
                // Levels below -64 or above the surface level are never looked up.
                if (level < -64 || level > PalMapRaster.SURFACE) continue;
                var id = new PalMapRaster.Id(dimension, level, Math.floorDiv(worldX, 16), Math.floorDiv(worldZ, 16));
                // A missing raster is stored as null too, so each chunk and level is fetched at
                // most once per capture.
                if (!memo.containsKey(id)) memo.put(id, maps.stored(id));
                var raster = memo.get(id);
                // A height of 0 means no data at that column, so the next level is tried; the
                // first level with data wins.
                if (raster != null && raster.heights()[local] != 0) { selected = raster; break; }
            }
            // Unknown pixels stay 0, which is fully transparent.
            if (selected == null) continue;
            // colors are packed RGB565
            int color = selected.colors()[local] & 0xffff, red = (color >> 11) & 31, green = (color >> 5) & 63,
                    blue = color & 31;
            // Each channel is scaled to 0 to 255, e.g. red 31 gives 255 and red 16 gives 131, and
            // alpha is set fully opaque.
            pixels[z * size + x] = 0xff000000 | ((red * 255 / 31) << 16) | ((green * 255 / 63) << 8)
                    | (blue * 255 / 31);
            known++;
        }
        var tag = new CompoundTag();
        tag.m_128385_("pixels", pixels);
        // Coverage is reported as none, every pixel, or some pixels known.
        tag.m_128359_("coverage", known == 0 ? "unknown" : known == pixels.length ? "known" : "partial");
        tag.m_128405_("x", position.m_123341_());
        tag.m_128405_("z", position.m_123343_());
        tag.m_128359_("dimension", dimension);
        return tag;
    }
}
