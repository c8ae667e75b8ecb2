// Stand-in for Minecraft's Feature (a world-generation step placed by the caller; no generator runs it).
package net.minecraft.world.level.levelgen.feature;

import java.util.function.Supplier;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Supplier<FC> configCodec;

    public Feature(Supplier<FC> configCodec) {
        this.configCodec = configCodec;
    }

    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);
}
