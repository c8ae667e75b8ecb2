/*
 * Converts grove state and pending grove supplies to and from NBT tags, rejecting any tag whose
 * shape is not exactly the expected one. A State is stored as four named values. Supply nests two
 * States and checks, when it is built, that its result matches what fertilizing or planting would
 * produce from its before state.
 */
package com.evbeza.common.base;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

final class PalGroveData {

	private PalGroveData() {}

	static CompoundTag save(PalGroveRules.State state) {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("Wood", state.wood());
		tag.m_128359_("Pending", state.pending());
		tag.m_128405_("Stage", state.stage());
		tag.m_128347_("Progress", state.progress());
		return tag;
	}

	static PalGroveRules.State load(CompoundTag tag) {
		// The tag must hold exactly these four keys, typed string, string, int and double (NBT ids
		// 8, 8, 3, 6); an extra, missing or mistyped key fails instead of taking a default.
		if (!tag.m_128431_().equals(Set.of("Wood", "Pending", "Stage", "Progress"))
				|| !tag.m_128425_("Wood", 8) || !tag.m_128425_("Pending", 8)
				|| !tag.m_128425_("Stage", 3) || !tag.m_128425_("Progress", 6)) {
			throw new IllegalArgumentException("grove schema");
		}
		return new PalGroveRules.State(tag.m_128461_("Wood"), tag.m_128461_("Pending"),
				tag.m_128451_("Stage"), tag.m_128459_("Progress"));
	}

	/**
	 * A recorded grove supply: the states before and after, the item, the after value, and the
	 * kind of action; only committed can change after construction.
	 */
	final static class Supply {
		final UUID token;
		final UUID player;
		final ResourceLocation item;
		final int after;
		final PalGroveRules.State before;
		final PalGroveRules.State result;
		final boolean fertilizer;
		final boolean advances;
		boolean committed;

		Supply(UUID token, UUID player, ResourceLocation item, int after, PalGroveRules.State before,
				PalGroveRules.State result, boolean fertilizer, boolean advances) {
			this.token = token;
			this.player = player;
			this.item = item;
			this.after = after;
			this.before = before;
			this.result = result;
			this.fertilizer = fertilizer;
			this.advances = advances;
			// after must lie in the range 0 to 63.
			if (token == null || player == null || item == null || after < 0 || after >= 64) {
				throw new IllegalArgumentException("grove supply");
			}
			// Fertilizer must be bone meal, and result must equal PalGroveRules.fertilize(before,
			// advances). Planting must not advance, its result must equal planting result's
			// pending wood into before, and the item must be that wood's sapling.
			if (fertilizer) {
				if (!item.equals(new ResourceLocation("minecraft:bone_meal"))
						|| !PalGroveRules.fertilize(before, advances).equals(result)) {
					throw new IllegalArgumentException("grove fertilizer");
				}
			} else if (advances || !PalGroveRules.plant(before, result.pending(), 0).equals(result)
					|| !PalGroveService.wood(result.pending()).sapling().equals(item)) {
				throw new IllegalArgumentException("grove planting");
			}
		}

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128405_("Version", 1);
			tag.m_128362_("Token", token);
			tag.m_128362_("Player", player);
			tag.m_128359_("Item", item.toString());
			tag.m_128405_("After", after);
			tag.m_128365_("Before", PalGroveData.save(before));
			tag.m_128365_("Result", PalGroveData.save(result));
			tag.m_128379_("Fertilizer", fertilizer);
			tag.m_128379_("Advances", advances);
			tag.m_128379_("Committed", committed);
			return tag;
		}

		static Supply load(CompoundTag tag) {
			// Version must be the int 1, and Token and Player must be stored as UUIDs; because the
			// constructor reruns its consistency checks, a tag whose result no longer fits the
			// rules fails to load.
			if (!tag.m_128425_("Version", 3) || tag.m_128451_("Version") != 1
					|| !tag.m_128403_("Token") || !tag.m_128403_("Player")
					|| !tag.m_128425_("Item", 8) || !tag.m_128425_("After", 3)
					|| !tag.m_128425_("Before", 10) || !tag.m_128425_("Result", 10)
					|| !tag.m_128425_("Fertilizer", 1) || !tag.m_128425_("Advances", 1)
					|| !tag.m_128425_("Committed", 1)) {
				throw new IllegalArgumentException("grove supply schema");
			}
			Supply supply = new Supply(tag.m_128342_("Token"), tag.m_128342_("Player"),
					new ResourceLocation(tag.m_128461_("Item")), tag.m_128451_("After"),
					PalGroveData.load(tag.m_128469_("Before")), PalGroveData.load(tag.m_128469_("Result")),
					tag.m_128471_("Fertilizer"), tag.m_128471_("Advances"));
			// committed is restored separately because the constructor does not take it.
			supply.committed = tag.m_128471_("Committed");
			return supply;
		}
	}
}
