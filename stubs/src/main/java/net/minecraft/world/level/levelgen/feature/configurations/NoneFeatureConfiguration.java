// Stand-in for Minecraft's NoneFeatureConfiguration (a feature without settings).
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.function.Supplier;

public class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    /** The configuration codec; the stand-in has no serialization library, so it only yields the instance. */
    public static final Supplier<NoneFeatureConfiguration> f_67815_ = () -> INSTANCE;
}
