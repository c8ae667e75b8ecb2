/*
 * Loads the travel rules, the treasure placer class and the map palette, and checks one value from
 * each.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.evbeza.common.content.mapraster.PalMapPalette;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The travel rules, treasure placers and map palette load. */
class WorldDataFilesTest {
    @TempDir
    Path world;

    @Test
    void travelRulesPlacersAndPaletteLoad() throws ClassNotFoundException {
        assertEquals(384, PalTravelRules.CELL_SIZE);
        // Passing true to Class.forName runs the class's static initialization, so any failure
        // there fails the test.
        assertNotNull(Class.forName(TreasurePlacerItem.class.getName(), true, getClass().getClassLoader()));
        MinecraftServer server = new MinecraftServer(world);
        BlockPos ground = new BlockPos(0, 62, 0);
        // Two different block states at the same ground position on a fresh server must pack to
        // different palette values.
        assertNotEquals(PalMapPalette.pack(PalMapPalette.raw(Blocks.f_50069_.m_49966_(), server.m_129783_(), ground)),
                PalMapPalette.pack(PalMapPalette.raw(Blocks.f_50016_.m_49966_(), server.m_129783_(), ground)));
    }
}
