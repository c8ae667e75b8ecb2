// Stand-in for Fabric's BiomeSelectionContext (the biome a selector is asked about).
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public interface BiomeSelectionContext {
    ResourceKey<Biome> getBiomeKey();

    Biome getBiome();

    boolean hasTag(TagKey<Biome> tag);

    /** The context of a biome of the stand-in's biome registry. */
    static BiomeSelectionContext of(ResourceKey<Biome> key) {
        return new BiomeSelectionContext() {
            @Override
            public ResourceKey<Biome> getBiomeKey() {
                return key;
            }

            @Override
            public Biome getBiome() {
                return Biome.REGISTRY.get(key);
            }

            @Override
            public boolean hasTag(TagKey<Biome> tag) {
                Biome biome = getBiome();
                return biome != null && Biome.REGISTRY.isInTag(tag, biome);
            }
        };
    }
}
