// Stand-in for Minecraft's MobEffectInstance (an effect with duration and amplifier on an entity).
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect getEffect() { return this.effect; }

    /** getDuration (ticks left; -1 is infinite) */
    public int m_19557_() { return this.duration; }

    /** getAmplifier */
    public int m_19564_() { return this.amplifier; }

    public boolean isInfiniteDuration() { return this.duration == -1; }

    /** Takes a stronger or longer effect of the same kind; true when something changed. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // No hidden effect is kept: a stronger but shorter instance replaces this one and the
        // weaker one's remaining time is lost. Minecraft stores that time and resumes it when the
        // stronger effect ends.
        if (other.amplifier > this.amplifier) {
            this.amplifier = other.amplifier;
            this.duration = other.duration;
            changed = true;
        } else if (other.amplifier == this.amplifier && (other.isInfiniteDuration() || (!this.isInfiniteDuration() && other.duration > this.duration))) {
            this.duration = other.duration;
            changed = true;
        }
        // Copies ambient whenever it differs; Minecraft takes it only when something else changed
        // or when this is ambient and the other is not.
        if (other.ambient != this.ambient) { this.ambient = other.ambient; changed = true; }
        if (other.visible != this.visible) { this.visible = other.visible; changed = true; }
        if (other.showIcon != this.showIcon) { this.showIcon = other.showIcon; changed = true; }
        return changed;
    }

    /** One tick on the entity; false once the effect has run out. */
    public boolean tick(LivingEntity entity) {
        if (this.isInfiniteDuration() || this.duration > 0) {
            if (this.effect.isDurationEffectTick(this.duration, this.amplifier)) this.effect.applyEffectTick(entity, this.amplifier);
            if (!this.isInfiniteDuration()) this.duration--;
        }
        return this.isInfiniteDuration() || this.duration > 0;
    }

    public CompoundTag save(CompoundTag tag) {
        tag.m_128359_("Id", String.valueOf(BuiltInRegistries.MOB_EFFECT.m_7981_(this.effect)));
        tag.m_128405_("Amplifier", this.amplifier);
        tag.m_128405_("Duration", this.duration);
        tag.m_128379_("Ambient", this.ambient);
        tag.m_128379_("ShowParticles", this.visible);
        tag.m_128379_("ShowIcon", this.showIcon);
        return tag;
    }

    public static MobEffectInstance load(CompoundTag tag) {
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.m_7745_(new ResourceLocation(tag.m_128461_("Id")));
        if (effect == null) return null;
        // Absent ShowParticles and ShowIcon read as false here, while Minecraft defaults
        // ShowParticles to true and ShowIcon to the ShowParticles value.
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"),
                tag.m_128471_("Ambient"), tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"));
    }

    @Override
    public String toString() {
        return this.effect.getDescriptionId() + " x " + (this.amplifier + 1) + ", Duration: " + this.duration;
    }
}
