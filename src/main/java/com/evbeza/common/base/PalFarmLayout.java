/*
 * Defines the fixed 5 × 5 footprint of a farm plot around its origin. The 16 planting cells sit
 * where x and z are each -2, -1, 1 or 2, so the centre row and column are paths. All 25 tiles
 * share one collision box of HEIGHT. Helpers map cell indices to offsets and back, flag edge tiles
 * as a bitmask, recognise farm kind ids, and compute where workers stand to tend a cell.
 */
package com.evbeza.common.base;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PalFarmLayout {
    /**
     * Must equal the 16 offsets built by cells(); TILE_COUNT is the 25 tiles built by parts().
     */
    public static final int CELL_COUNT = 16;
    public static final int TILE_COUNT = 25;
    public static final double HEIGHT = 0.25D;

    private static final List<BlockPos> CELLS = cells();

    private static final List<BaseStructureGeometry.Part> PARTS = parts();

    private PalFarmLayout() {}

    /**
     * Indices outside 0 to 15 throw from List.get.
     */
    public static BlockPos offset(int index) {
        return CELLS.get(index);
    }

    public static List<BaseStructureGeometry.Part> tiles() {
        return PARTS;
    }

    public static boolean known(String kind) {
        // "farm_plot_" is 10 characters long, so substring(10) is the crop id.
        return kind.startsWith("farm_plot_") && PalFarmCrop.byId(kind.substring(10)) != null;
    }

    public static int index(BlockPos offset) {
        // Returns -1 for any offset that is not a cell, such as the centre row.
        return CELLS.indexOf(offset);
    }

    /**
     * Bit 1 marks z = -2, 2 marks z = 2, 4 marks x = -2 and 8 marks x = 2. The corner (-2, -2)
     * gives 5 and an inner tile gives 0.
     */
    public static int edge(int x, int z) {
        return (z == -2 ? 1 : 0)
                | (z == 2 ? 2 : 0)
                | (x == -2 ? 4 : 0)
                | (x == 2 ? 8 : 0);
    }

    /**
     * Returns the points a worker may stand on to tend the given cell. Workers
     * wider than one block use the centre of the cell's quadrant; others use
     * the neighbouring non-cell tiles.
     */
    static List<Vec3> workPads(BlockPos origin, int index, double width) {
        // signum × 1.5 lands between the four cells of a quadrant, so cell (2, -1) gives origin
        // centre + 1.5 in x and - 1.5 in z.
        BlockPos offset = offset(index);
        if (width > 1.0D) {
            return List.of(new Vec3(
                    origin.m_123341_() + 0.5D + Math.signum(offset.m_123341_()) * 1.5D,
                    origin.m_123342_() + HEIGHT,
                    origin.m_123343_() + 0.5D + Math.signum(offset.m_123343_()) * 1.5D));
        }
        List<Vec3> result = new ArrayList<>();
        for (BlockPos direction : List.of(
                new BlockPos(-1, 0, 0),
                new BlockPos(1, 0, 0),
                new BlockPos(0, 0, -1),
                new BlockPos(0, 0, 1))) {
            // Neighbours that are cells are skipped. Path tiles inside the plot get the raised
            // HEIGHT, while spots outside it, such as (-3, -2) beside cell (-2, -2), stay at
            // ground level.
            BlockPos candidate = offset.m_121955_(direction);
            if (CELLS.contains(candidate)) {
                continue;
            }
            boolean inside = Math.abs(candidate.m_123341_()) <= 2 && Math.abs(candidate.m_123343_()) <= 2;
            result.add(new Vec3(
                    origin.m_123341_() + candidate.m_123341_() + 0.5D,
                    origin.m_123342_() + (inside ? HEIGHT : 0.0D),
                    origin.m_123343_() + candidate.m_123343_() + 0.5D));
        }
        return List.copyOf(result);
    }

    private static List<BlockPos> cells() {
        List<BlockPos> result = new ArrayList<>();
        // Cells are ordered row by row in z, so index = row × 4 + column; for example, index 5 is
        // (-1, 0, -1).
        for (int z : new int[] {-2, -1, 1, 2}) {
            for (int x : new int[] {-2, -1, 1, 2}) {
                result.add(new BlockPos(x, 0, z));
            }
        }
        return List.copyOf(result);
    }

    private static List<BaseStructureGeometry.Part> parts() {
        List<BaseStructureGeometry.Part> result = new ArrayList<>();
        // The box reaches 4 of 16 pixels high, matching HEIGHT of 0.25 blocks.
        VoxelShape collision = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 4.0D, 16.0D);
        for (int z = -2; z <= 2; z++) {
            for (int x = -2; x <= 2; x++) {
                result.add(new BaseStructureGeometry.Part(new BlockPos(x, 0, z), collision));
            }
        }
        return List.copyOf(result);
    }
}
