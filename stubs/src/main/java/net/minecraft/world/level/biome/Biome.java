// Stand-in for Minecraft's Biome (colours and natural spawn entries; the stand-in world is all plains).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;

public class Biome {
    /** The biomes known to the stand-in (its level's dynamic biome registry). */
    public static final MappedRegistry<Biome> REGISTRY = new MappedRegistry<>(Registries.f_256952_);
    public static final ResourceKey<Biome> PLAINS_KEY = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains"));
    public static final Biome PLAINS = REGISTRY.register(PLAINS_KEY.m_135782_(), new Biome(0x91BD59, 0x77AB2F, 0x3F76E4, 0.8F));

    static {
        REGISTRY.addToTag(BiomeTags.f_215817_, PLAINS);
    }

    private final int grassColor;
    private final int foliageColor;
    private final int waterColor;
    private final float temperature;
    private final MobSpawnSettings mobSettings = new MobSpawnSettings();

    public Biome(int grassColor, int foliageColor, int waterColor, float temperature) {
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
        this.temperature = temperature;
    }

    public static Holder<Biome> plains() {
        return REGISTRY.m_246971_(PLAINS_KEY);
    }

    public MobSpawnSettings getMobSettings() {
        return this.mobSettings;
    }

    /**
     * x and z are ignored and the colour is fixed, unlike the game, where grass colour comes from
     * the colour map.
     */
    public int m_47464_(double x, double z) {
        return this.grassColor;
    }

    public int m_47542_() {
        return this.foliageColor;
    }

    public int m_47560_() {
        return this.waterColor;
    }
}
