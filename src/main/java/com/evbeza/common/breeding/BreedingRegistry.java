/*
 * Holds the fixed list of breeding block ids and, once bound, the registered block and block
 * entity suppliers that other code looks up. createBlock works before binding because it only
 * checks the id against BLOCK_IDS. block and type throw until bind has been called with a map
 * covering every id in BLOCK_IDS.
 */
package com.evbeza.common.breeding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BreedingRegistry {
	public static final List<String> EGG_KEYS = List.of(
		"common", "leaf", "water", "fire", "electricity", "ice", "earth",
		"dark", "dragon", "worldtree", "mutationpal"
	);
	/**
	 * Each of the eleven egg keys yields an egg id and a nest id, and the incubator is added last,
	 * for 23 ids; e.g. "fire" gives "fire_egg" and "fire_egg_nest".
	 */
	public static final List<String> BLOCK_IDS;

	static {
		var ids = new ArrayList<String>();
		for (var key : EGG_KEYS) {
			ids.add(key + "_egg");
			ids.add(key + "_egg_nest");
		}
		ids.add("incubator");
		BLOCK_IDS = List.copyOf(ids);
	}

	private static Map<String, Supplier<Block>> blocks = Map.of();
	private static Supplier<BlockEntityType<BreedingBlockEntity>> type;

	private BreedingRegistry() {
	}

	public static BreedingBlock createBlock(String id) {
		if (!BLOCK_IDS.contains(id)) {
			throw new IllegalArgumentException("Unknown breeding block " + id);
		}
		return new BreedingBlock(id);
	}

	public static void bind(
		Map<String, Supplier<Block>> registered,
		Supplier<BlockEntityType<BreedingBlockEntity>> blockEntityType) {
		// Extra keys are allowed; a missing id throws before either field changes.
		if (!registered.keySet().containsAll(BLOCK_IDS)) {
			throw new IllegalArgumentException("Missing breeding block registrations");
		}
		blocks = Map.copyOf(registered);
		type = Objects.requireNonNull(blockEntityType);
	}

	public static Block block(String id) {
		// Before bind the map is empty, so every lookup throws; the supplier is resolved here on
		// each call, not at bind time.
		var result = blocks.get(id);
		if (result == null) {
			throw new IllegalStateException("Unregistered breeding block " + id);
		}
		return result.get();
	}

	public static BlockEntityType<BreedingBlockEntity> type() {
		if (type == null) {
			throw new IllegalStateException("Unregistered breeding block entity");
		}
		return type.get();
	}
}
