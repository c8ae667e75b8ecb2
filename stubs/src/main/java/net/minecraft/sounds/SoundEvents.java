// Stand-in for Minecraft's SoundEvents (the vanilla sounds the mod uses, under their vanilla ids).
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    /** AMETHYST_BLOCK_CHIME */
    public static final SoundEvent f_144243_ = register("block.amethyst_block.chime");
    /** EXPERIENCE_ORB_PICKUP */
    public static final SoundEvent f_11871_ = register("entity.experience_orb.pickup");
    /** GLASS_BREAK */
    public static final SoundEvent f_11983_ = register("block.glass.break");
    /** BEACON_ACTIVATE */
    public static final SoundEvent f_11736_ = register("block.beacon.activate");
    /** CHICKEN_EGG */
    public static final SoundEvent f_11752_ = register("entity.chicken.egg");
    /** GENERIC_EXPLODE */
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    /** FIREWORK_ROCKET_LAUNCH */
    public static final SoundEvent f_11932_ = register("entity.firework_rocket.launch");
    /** WOOD_HIT */
    public static final SoundEvent f_12630_ = register("block.wood.hit");

    private static SoundEvent register(String id) {
        ResourceLocation loc = new ResourceLocation("minecraft", id);
        return BuiltInRegistries.f_256894_.register(loc, SoundEvent.m_262824_(loc));
    }
}
