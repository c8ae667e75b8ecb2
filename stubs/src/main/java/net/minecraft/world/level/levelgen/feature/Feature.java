// Stand-in for Minecraft's Feature (a world-generation step placed by the caller; no generator runs it).
package net.minecraft.world.level.levelgen.feature;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Supplier<FC> configCodec;

    public Feature(Supplier<FC> configCodec) {
        this.configCodec = configCodec;
    }

    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);

    /** Places this feature once at origin with the settings its codec yields (what /place feature runs). */
    public boolean place(WorldGenLevel level, RandomSource random, BlockPos origin) {
        return m_142674_(new FeaturePlaceContext<>(level, random, origin, configCodec.get()));
    }
}
