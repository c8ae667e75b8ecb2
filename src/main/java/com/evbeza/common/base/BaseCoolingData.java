/*
 * Bridges a feed box station's food counts and its cooling stock to and from NBT. amounts turns
 * the station's item counts into string-keyed amounts for BaseCoolingRules, and reconcile syncs
 * the cooling batches to them. save writes a versioned tag holding the enabled flag and, for each
 * food, its legacy count and batches. load checks that exact layout and throws
 * IllegalArgumentException on any deviation, then rebuilds the stock and validates it against the
 * station's current counts.
 */
package com.evbeza.common.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

final class BaseCoolingData {
    private BaseCoolingData() {}

    static Map<String, Integer> amounts(PalBaseSavedData.Station station) {
        final Map<String, Integer> result = new LinkedHashMap<>();
        // Keys become item.toString(), the same strings load uses as Foods keys, so validate can
        // compare the two maps directly.
        station.food.forEach((item, count) -> result.put(item.toString(), count));
        return result;
    }

    static void reconcile(PalBaseSavedData.Station station) {
        BaseCoolingRules.reconcile(station.cooling, amounts(station));
    }

    static CompoundTag save(BaseCoolingRules.Stock cooling) {
        final CompoundTag tag = new CompoundTag();
        // load accepts only Version 1 with exactly these three keys.
        tag.m_128405_("Version", 1);
        tag.m_128379_("Enabled", cooling.enabled);
        final CompoundTag foods = new CompoundTag();
        cooling.foods.forEach((item, food) -> {
            final CompoundTag row = new CompoundTag();
            row.m_128405_("Legacy", food.legacy);
            final ListTag batches = new ListTag();
            // List order is preserved; reconcile treats index 0 as the oldest batch when stock
            // shrinks.
            for (BaseCoolingRules.Batch batch : food.batches) {
                final CompoundTag state = new CompoundTag();
                state.m_128405_("Count", batch.count);
                state.m_128347_("Age", batch.age);
                batches.add(state);
            }
            row.m_128365_("Batches", batches);
            foods.m_128365_(item, row);
        });
        tag.m_128365_("Foods", foods);
        return tag;
    }

    static BaseCoolingRules.Stock load(CompoundTag tag, PalBaseSavedData.Station station) {
        // Rejects a station that is not a feed box, a key set other than exactly Version, Enabled
        // and Foods, a value of the wrong tag type, a version other than 1, or an Enabled value
        // other than 0 or 1.
        if (station.kind != BaseStationKind.FEED_BOX
                || !tag.m_128431_().equals(Set.of("Version", "Enabled", "Foods"))
                || !tag.m_128425_("Version", 3) || tag.m_128451_("Version") != 1
                || !tag.m_128425_("Enabled", 1) || !tag.m_128425_("Foods", 10)
                || tag.m_128445_("Enabled") != 0 && tag.m_128445_("Enabled") != 1) {
            throw new IllegalArgumentException("cooling schema");
        }
        final BaseCoolingRules.Stock cooling = new BaseCoolingRules.Stock(tag.m_128471_("Enabled"));
        final CompoundTag foods = tag.m_128469_("Foods");
        // The number of foods is capped before any entry is parsed.
        if (foods.m_128440_() > BaseWorkerLife.supportedFoodCount()) {
            throw new IllegalArgumentException("cooling food limit");
        }
        for (String key : foods.m_128431_()) {
            final ResourceLocation item = new ResourceLocation(key);
            if (!BaseWorkerLife.isSupportedFood(item) || !foods.m_128425_(key, 10)) {
                throw new IllegalArgumentException("cooling food");
            }
            final CompoundTag row = foods.m_128469_(key);
            if (!row.m_128431_().equals(Set.of("Legacy", "Batches"))
                    || !row.m_128425_("Legacy", 3) || !row.m_128425_("Batches", 9)) {
                throw new IllegalArgumentException("cooling food schema");
            }
            final ListTag rawBatches = (ListTag) row.m_128423_("Batches");
            // An empty list passes whatever its element type; a non-empty list must hold the
            // expected element type and at most MAX_BATCHES entries.
            if (rawBatches == null || rawBatches.size() > BaseCoolingRules.MAX_BATCHES
                    || !rawBatches.isEmpty() && rawBatches.m_7264_() != 10) {
                throw new IllegalArgumentException("cooling batches");
            }
            final BaseCoolingRules.Food food = new BaseCoolingRules.Food();
            food.legacy = row.m_128451_("Legacy");
            for (int i = 0; i < rawBatches.size(); i++) {
                final CompoundTag state = rawBatches.m_128728_(i);
                if (!state.m_128431_().equals(Set.of("Count", "Age"))
                        || !state.m_128425_("Count", 3) || !state.m_128425_("Age", 6)) {
                    throw new IllegalArgumentException("cooling batch schema");
                }
                // Count and age ranges are not checked here; validate at the end rejects counts
                // below 1 and ages outside 0 up to LIFETIME.
                food.batches.add(new BaseCoolingRules.Batch(state.m_128451_("Count"), state.m_128459_("Age")));
            }
            cooling.foods.put(key, food);
        }
        // Requires the loaded foods to match the station's current counts key for key and total
        // for total, so a saved stock that disagrees with the station fails to load.
        BaseCoolingRules.validate(cooling, amounts(station), foods.m_128431_());
        return cooling;
    }
}
