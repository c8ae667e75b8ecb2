/*
 * Supplies collision and selection shapes for logging-site grove members from a table built once,
 * at class load, from PalGroveVisualData. The table is keyed by facing, member offset and growth
 * stage 0 to 3. A member's stage comes from the matching anchor at its structure origin and falls
 * back to 3 when that anchor is unloaded, missing or different. A key with no table entry yields
 * an empty shape.
 */
package com.evbeza.common.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision and selection shapes of grove members, per facing, offset and growth stage. */
public final class PalGroveGeometry {
	private record ShapesAt(VoxelShape collision, VoxelShape selection) {}
	private record Key(String facing, BlockPos offset, int stage) {}

	/**
	 * Built during class initialization; a duplicate key, or a cell with fewer than four stages,
	 * makes initialization fail.
	 */
	private static final Map<Key, ShapesAt> SHAPES = load();

	private PalGroveGeometry() {}

	public static VoxelShape collision(BlockGetter level, BaseStructureBlockEntity part) {
		ShapesAt shapes = SHAPES.get(new Key(part.facing(), part.offset(), stage(level, part)));
		return shapes == null ? Shapes.m_83040_() : shapes.collision();
	}

	public static VoxelShape selection(BlockGetter level, BaseStructureBlockEntity part) {
		ShapesAt shapes = SHAPES.get(new Key(part.facing(), part.offset(), stage(level, part)));
		return shapes == null ? Shapes.m_83040_() : shapes.selection();
	}

	private static int stage(BlockGetter level, BaseStructureBlockEntity part) {
		if (level instanceof Level world
				&& !world.m_46805_(part.origin())) {
			return 3;
		}
		// The anchor must belong to the same logging site: same id, facing, origin and owner.
		return level.m_7702_(part.origin()) instanceof BaseStructureBlockEntity centre
				&& centre.isAnchor()
				&& "logging_site".equals(centre.kind())
				&& centre.structureId().equals(part.structureId())
				&& centre.facing().equals(part.facing())
				&& centre.origin().equals(part.origin())
				&& Objects.equals(centre.owner(), part.owner())
						? centre.visualStage()
						: 3;
	}

	private static Map<Key, ShapesAt> load() {
		Map<Key, ShapesAt> result = new HashMap<>();
		for (String facing : List.of("north", "east", "south", "west")) {
			for (PalGroveVisualData.Cell cell : PalGroveVisualData.parts(facing)) {
				PalGroveVisualData.Offset cellOffset = cell.offset();
				BlockPos offset = new BlockPos(cellOffset.x(), cellOffset.y(), cellOffset.z());
				for (int stage = 0; stage < 4; stage++) {
					PalGroveVisualData.Stage shapes = cell.stages().get(stage);
					Key key = new Key(facing, offset, stage);
					if (result.put(key, new ShapesAt(shape(shapes.collision()), shape(shapes.selection()))) != null) {
						throw new IllegalStateException("Duplicate grove member " + key);
					}
				}
			}
		}
		// The returned map is an unmodifiable copy.
		return Map.copyOf(result);
	}

	private static VoxelShape shape(List<PalGroveVisualData.Box> boxes) {
		VoxelShape result = Shapes.m_83040_();
		for (PalGroveVisualData.Box box : boxes) {
			// x and z are shifted by 8 into the 0 to 16 block-box units, so data centred on the
			// block's middle lines up; for example, x = -2 with width 4 spans 6 to 10. All boxes
			// are joined into one shape, which is then simplified.
			result = Shapes.m_83110_(result, Block.m_49796_(box.x() + 8, box.y(),
					box.z() + 8, box.x() + 8 + box.width(), box.y() + box.height(),
					box.z() + 8 + box.depth()));
		}
		return result.m_83296_();
	}
}
