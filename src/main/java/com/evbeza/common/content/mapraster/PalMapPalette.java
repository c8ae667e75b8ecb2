/*
 * Finds a map color for a block state at a position. Colors come from a tab-separated classpath
 * table loaded once at class initialization, from level lookups for a few specific blocks, or from
 * the state's own color value when the table has no entry. Any problem with the table is thrown
 * from the static initializer, so the class fails to load instead of running with a partial
 * palette.
 */
package com.evbeza.common.content.mapraster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PalMapPalette {
    private static final Map<ResourceLocation, PalMapColumnScan.Rgb> TABLE = load();

    private PalMapPalette() {
    }

    private static Map<ResourceLocation, PalMapColumnScan.Rgb> load() {
        // Each row holds an id, a tab, then three comma-separated channel numbers.
        String path = "/assets/palforge/map/block_colors.tsv";
        InputStream input = PalMapPalette.class.getResourceAsStream(path);
        if (input == null) {
            throw new IllegalStateException("Missing Bedrock map palette " + path);
        }
        Map<ResourceLocation, PalMapColumnScan.Rgb> rows = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so a trailing tab or a blank line fails
                // the column count instead of being ignored.
                String[] columns = line.split("\\t", -1);
                if (columns.length != 2) {
                    throw new IllegalStateException("Corrupt Bedrock map palette row");
                }
                String[] channels = columns[1].split(",", -1);
                if (channels.length != 3) {
                    throw new IllegalStateException("Corrupt map color channels");
                }
                // Channels are parsed without range checks; Rgb.pack clamps them when they are
                // packed.
                PalMapColumnScan.Rgb color = new PalMapColumnScan.Rgb(Double.parseDouble(channels[0]),
                    Double.parseDouble(channels[1]), Double.parseDouble(channels[2]));
                // putIfAbsent returns the earlier color when an id repeats, and a repeat is
                // rejected.
                if (rows.putIfAbsent(new ResourceLocation(columns[0]), color) != null) {
                    throw new IllegalStateException("Duplicate map palette block " + columns[0]);
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("Could not load Bedrock map palette", error);
        }
        // The row count must be exactly 1086, so adding or removing rows means changing this
        // number too.
        if (rows.size() != 1086) {
            throw new IllegalStateException("Bedrock map palette size changed");
        }
        return Map.copyOf(rows);
    }

    public static PalMapColumnScan.Rgb raw(BlockState state, ServerLevel level, BlockPos pos) {
        // The checks run in order and the first match wins, so these blocks never use the table
        // even if it lists them.
        if (state.m_60713_(Blocks.f_50440_)) {
            // The color is an RGB24 int read from the level at pos, passing two of pos's
            // coordinates.
            return PalMapColumnScan.Rgb.fromRgb24(
                level.m_204166_(pos).m_203334_().m_47464_(pos.m_123341_(), pos.m_123343_()));
        }
        if (state.m_60713_(Blocks.f_50050_) || state.m_60713_(Blocks.f_50053_)
                || state.m_60713_(Blocks.f_50054_) || state.m_60713_(Blocks.f_50055_)
                || state.m_60713_(Blocks.f_220838_)) {
            // These five blocks share one RGB24 value read from the level at pos.
            return PalMapColumnScan.Rgb.fromRgb24(
                level.m_204166_(pos).m_203334_().m_47542_());
        }
        if (state.m_60713_(Blocks.f_49990_)) {
            return PalMapColumnScan.Rgb.fromRgb24(
                level.m_204166_(pos).m_203334_().m_47560_());
        }
        // This block is fixed at white.
        if (state.m_60713_(Blocks.f_50125_)) {
            return new PalMapColumnScan.Rgb(1.0, 1.0, 1.0);
        }
        // All other blocks look up their registry id in the table.
        PalMapColumnScan.Rgb authored = TABLE.get(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
        if (authored != null) {
            return authored;
        }
        // Without a table entry, the state's own int color is unpacked as RGB24.
        int rgb = state.m_284242_(level, pos).f_283871_;
        return PalMapColumnScan.Rgb.fromRgb24(rgb);
    }

    /**
     * Packs to RGB565 through Rgb.pack.
     */
    public static int pack(PalMapColumnScan.Rgb color) {
        return color.pack();
    }
}
