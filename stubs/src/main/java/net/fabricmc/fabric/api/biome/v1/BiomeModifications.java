// Stand-in for Fabric's BiomeModifications (plain: the features and spawns added to selected biomes are recorded, and
// the spawns are given to the biomes their selectors pick at server start; the stand-in world generates no terrain).
package net.fabricmc.fabric.api.biome.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class BiomeModifications {
    public record FeatureAddition(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step,
                                  ResourceKey<PlacedFeature> feature) {
    }

    public record SpawnAddition(Predicate<BiomeSelectionContext> selector, MobCategory category, EntityType<?> type,
                                int weight, int minGroupSize, int maxGroupSize) {
    }

    private static final List<FeatureAddition> FEATURES = new ArrayList<>();
    private static final List<SpawnAddition> SPAWNS = new ArrayList<>();

    private BiomeModifications() {
    }

    public static synchronized void addFeature(Predicate<BiomeSelectionContext> biomeSelector, GenerationStep.Decoration step,
                                               ResourceKey<PlacedFeature> placedFeatureRegistryKey) {
        // Fabric adds the feature to the selected biomes at server start; this stub only stores
        // it, and nothing here reads FEATURES.
        FEATURES.add(new FeatureAddition(biomeSelector, step, placedFeatureRegistryKey));
    }

    public static synchronized void addSpawn(Predicate<BiomeSelectionContext> biomeSelector, MobCategory spawnGroup,
                                             EntityType<?> entityType, int weight, int minGroupSize, int maxGroupSize) {
        // Fabric refuses entity types of the MISC spawn group; this stub skips that check and
        // instead rejects a weight of zero or less, or a minimum group above the maximum.
        if (weight <= 0 || minGroupSize > maxGroupSize) {
            throw new IllegalArgumentException("Bad spawn entry for " + entityType + ": weight " + weight
                    + ", group " + minGroupSize + ".." + maxGroupSize);
        }
        SPAWNS.add(new SpawnAddition(biomeSelector, spawnGroup, entityType, weight, minGroupSize, maxGroupSize));
    }

    /** As Fabric when the server's biomes are loaded: each recorded spawn whose selector picks the biome joins its entries. */
    public static synchronized void applySpawns(Holder.Reference<Biome> biome) {
        BiomeSelectionContext context = new BiomeSelectionContext() {
            @Override
            public ResourceKey<Biome> getBiomeKey() {
                return biome.key();
            }

            @Override
            public boolean hasTag(TagKey<Biome> tag) {
                return biome.m_203656_(tag);
            }
        };
        for (SpawnAddition spawn : SPAWNS) {
            if (!spawn.selector().test(context)) continue;
            biome.m_203334_().getMobSettings().addSpawn(spawn.category(), new MobSpawnSettings.SpawnerData(spawn.type(),
                    spawn.weight(), spawn.minGroupSize(), spawn.maxGroupSize()));
        }
    }
}
