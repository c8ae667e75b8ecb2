// Stand-in for Fabric's BiomeSelectors (predicates choosing the biomes a modification applies to).
package net.fabricmc.fabric.api.biome.v1;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;

public final class BiomeSelectors {
    private BiomeSelectors() {
    }

    /** Biomes of the overworld (the biome tag minecraft:is_overworld). */
    public static Predicate<BiomeSelectionContext> foundInOverworld() {
        return context -> context.hasTag(BiomeTags.f_215817_);
    }

    @SafeVarargs
    public static Predicate<BiomeSelectionContext> includeByKey(ResourceKey<Biome>... keys) {
        // Set.of throws on a repeated key here; Fabric's set copy accepts repeats.
        Set<ResourceKey<Biome>> set = Set.of(keys);
        return context -> set.contains(context.getBiomeKey());
    }
}
