// Stand-in for Minecraft's BiomeTags (biome tags the mod reads).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {}

    /** IS_OCEAN */
    public static final TagKey<Biome> f_207603_ = create("is_ocean");
    /** IS_RIVER */
    public static final TagKey<Biome> f_207605_ = create("is_river");
    /** IS_MOUNTAIN */
    public static final TagKey<Biome> f_207606_ = create("is_mountain");
    /** IS_HILL */
    public static final TagKey<Biome> f_207608_ = create("is_hill");
    /** IS_OVERWORLD */
    public static final TagKey<Biome> f_215817_ = create("is_overworld");

    private static TagKey<Biome> create(String id) {
        return TagKey.create(Registries.f_256952_, new ResourceLocation("minecraft", id));
    }
}
