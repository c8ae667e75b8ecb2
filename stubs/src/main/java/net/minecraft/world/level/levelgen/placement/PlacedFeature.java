// Stand-in for Minecraft's PlacedFeature (a feature with its configuration, placed at a position).
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class PlacedFeature {
    private final Feature<FeatureConfiguration> feature;
    private final FeatureConfiguration config;

    @SuppressWarnings("unchecked")
    public <FC extends FeatureConfiguration> PlacedFeature(Feature<FC> feature, FC config) {
        this.feature = (Feature<FeatureConfiguration>) feature;
        this.config = config;
    }

    public boolean place(WorldGenLevel level, RandomSource random, BlockPos origin) {
        return this.feature.place(this.config, level, random, origin);
    }
}
