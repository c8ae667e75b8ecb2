// Stand-in for Minecraft's SoundType (volume, pitch and the five block sounds).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /** WOOD */
    public static final SoundType f_56736_ = of("wood");
    /** GRASS */
    public static final SoundType f_56740_ = of("grass");
    /** STONE */
    public static final SoundType f_56742_ = of("stone");
    /** METAL */
    public static final SoundType f_56743_ = of("metal");
    /** AMETHYST */
    public static final SoundType f_154654_ = of("amethyst_block");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType SAND = of("sand");
    public static final SoundType SNOW = of("snow");
    public static final SoundType GLASS = of("glass");
    /**
     * Its five sounds are null here, where Minecraft uses its empty sound event, so m_56778_
     * returns null for this type.
     */
    public static final SoundType EMPTY = new SoundType(1.0F, 1.0F, null, null, null, null, null);

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound,
                     SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(String material) {
        return new SoundType(1.0F, 1.0F, event(material, "break"), event(material, "step"),
                event(material, "place"), event(material, "hit"), event(material, "fall"));
    }

    private static SoundEvent event(String material, String action) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + material + "." + action));
    }

    /** getHitSound */
    public SoundEvent m_56778_() { return hitSound; }
}
