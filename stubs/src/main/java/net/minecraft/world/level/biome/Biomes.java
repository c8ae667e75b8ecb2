// Stand-in for Minecraft's Biomes (keys of the biomes the mod names).
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    /** river */
    public static final ResourceKey<Biome> f_48208_ = key("river");
    /** frozen_river */
    public static final ResourceKey<Biome> f_48212_ = key("frozen_river");

    private Biomes() {}

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", path));
    }
}
