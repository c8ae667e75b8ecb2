// Stand-in for Minecraft's ParticleTypes (the vanilla particle types the mod uses, under their vanilla ids).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds just these twelve types, while Minecraft's class registers the full vanilla set, so other
 * vanilla particle ids are absent from the particle registry here.
 */
public final class ParticleTypes {
    private ParticleTypes() {}

    /** FLAME */
    public static final SimpleParticleType f_123744_ = register("flame", false);
    /** HAPPY_VILLAGER */
    public static final SimpleParticleType f_123748_ = register("happy_villager", false);
    /** HEART */
    public static final SimpleParticleType f_123750_ = register("heart", false);
    /** POOF */
    public static final SimpleParticleType f_123759_ = register("poof", true);
    /** TOTEM_OF_UNDYING */
    public static final SimpleParticleType f_123767_ = register("totem_of_undying", false);
    /** SPLASH */
    public static final SimpleParticleType f_123769_ = register("splash", false);
    /** WITCH */
    public static final SimpleParticleType f_123771_ = register("witch", false);
    /** CLOUD */
    public static final SimpleParticleType f_123796_ = register("cloud", false);
    /** CRIT */
    public static final SimpleParticleType f_123797_ = register("crit", false);
    /** END_ROD */
    public static final SimpleParticleType f_123810_ = register("end_rod", false);
    /** SNOWFLAKE */
    public static final SimpleParticleType f_175821_ = register("snowflake", false);
    /** ELECTRIC_SPARK */
    public static final SimpleParticleType f_175830_ = register("electric_spark", true);

    private static SimpleParticleType register(String id, boolean overrideLimiter) {
        return BuiltInRegistries.f_257034_.register(new ResourceLocation("minecraft", id), new SimpleParticleType(overrideLimiter));
    }
}
