/*
 * Checks that a block entity is a consistent cell of its structure: its own role fits its block
 * and the geometry, and the anchor at its origin agrees on every identity field. validated returns
 * the cell or null, and owned adds an owner test on top of it.
 */
package com.evbeza.common.base;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Validation of structure cells against their anchor. */
final class BaseStructureCells {
	private BaseStructureCells() {
	}

	static boolean registered(BlockState state) {
		return state.m_60713_(BaseStructureRegistry.anchor()) || state.m_60713_(BaseStructureRegistry.part());
	}

	/**
	 * The expected offset and anchor flag passed to matches are derived from at and the anchor's
	 * origin, so a cell copied to another position fails.
	 */
	static BaseStructureBlockEntity validated(BlockGetter world, BlockPos at) {
		if (!(world.m_7702_(at) instanceof BaseStructureBlockEntity part) || !validRole(world.m_8055_(at), at, part)) {
			return null;
		}
		// An unloaded origin counts as invalid.
		if (world instanceof Level level && !level.m_46805_(part.origin())) {
			return null;
		}
		return world.m_7702_(part.origin()) instanceof BaseStructureBlockEntity anchor
				&& validRole(world.m_8055_(part.origin()), part.origin(), anchor) && anchor.isAnchor()
				&& part.matches(anchor.owner(), anchor.structureId(), anchor.kind(), anchor.facing(),
				anchor.origin(), at.m_121996_(anchor.origin()), at.equals(anchor.origin())) ? part : null;
	}

	static boolean owned(BlockGetter world, BlockPos at, UUID owner) {
		BaseStructureBlockEntity part = validated(world, at);
		return part != null && owner != null && owner.equals(part.owner());
	}

	/**
	 * A cell counts as the anchor exactly when its offset equals BlockPos.f_121853_. It must also
	 * sit at origin plus offset and have its offset listed in the geometry for its kind and
	 * facing.
	 */
	private static boolean validRole(BlockState state, BlockPos at,
			BaseStructureBlockEntity part) {
		boolean anchor = part.offset().equals(BlockPos.f_121853_);
		return part.owner() != null && !part.structureId().isEmpty()
				&& at.equals(part.origin().m_121955_(part.offset()))
				&& part.isAnchor() == anchor
				&& state.m_60713_(anchor ? BaseStructureRegistry.anchor() : BaseStructureRegistry.part())
				&& BaseStructureGeometry.parts(part.kind(), part.facing()).stream().anyMatch(shape -> shape.offset().equals(part.offset()));
	}
}
