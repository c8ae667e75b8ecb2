/*
 * Holds the suppliers for the anchor block, the part block and the block entity type that bind
 * installs. Each getter throws IllegalStateException until bind has run, and after that resolves
 * its supplier on every call.
 */
package com.evbeza.common.base;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Loader-registered canonical structure blocks and shared block entity type. */
public final class BaseStructureRegistry {
	private static Supplier<Block> anchor;
	private static Supplier<Block> part;
	private static Supplier<BlockEntityType<BaseStructureBlockEntity>> type;

	private BaseStructureRegistry() {
	}

	/**
	 * Must run before any getter; a null supplier throws NullPointerException here rather than at
	 * first use.
	 */
	public static void bind(Supplier<Block> anchorBlock, Supplier<Block> partBlock,
			Supplier<BlockEntityType<BaseStructureBlockEntity>> blockEntityType) {
		anchor = Objects.requireNonNull(anchorBlock);
		part = Objects.requireNonNull(partBlock);
		type = Objects.requireNonNull(blockEntityType);
	}

	public static Block anchor() {
		if (anchor == null) throw new IllegalStateException("Base anchor block not registered");
		return anchor.get();
	}

	public static Block part() {
		if (part == null) throw new IllegalStateException("Base part block not registered");
		return part.get();
	}

	public static BlockEntityType<BaseStructureBlockEntity> type() {
		if (type == null) throw new IllegalStateException("Base structure BE type not registered");
		return type.get();
	}
}
