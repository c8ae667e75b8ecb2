/*
 * Freeze particle whose lifetime and starting size come from a phase string, and which fades out
 * over the second half of its life. provider binds a sprite set and a phase into the factory the
 * particle engine calls.
 */
package com.evbeza.common.combat.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** Freeze particle whose lifetime and size depend on its phase (flash, shatter, mist, aura). */
public final class PalFreezeParticle extends TextureSheetParticle {
    private PalFreezeParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double dx,
            double dy,
            double dz,
            SpriteSet sprites,
            String phase) {
        super(level, x, y, z);
        this.f_107219_ = false;
        this.f_172258_ = 0.82F;
        // Spawn velocity is scaled to 65%, and friction 0.82 slows it further each tick.
        f_107215_ = dx * 0.65;
        f_107216_ = dy * 0.65;
        f_107217_ = dz * 0.65;
        // Lifetime in ticks: flash 5, shatter 14, and 16 for mist, aura or any other phase.
        f_107225_ = switch (phase) {
            case "flash" -> 5;
            case "shatter" -> 14;
            default -> 16;
        };
        // Shatter and any unknown phase start at size 0.11.
        f_107663_ = switch (phase) {
            case "flash" -> 0.15F;
            case "mist" -> 0.18F;
            case "aura" -> 0.07F;
            default -> 0.11F;
        };
        m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        float progress = (float) f_107224_ / f_107225_;
        // Alpha falls linearly from 1 at half life to 0 at the end; for example, age 12 of 16
        // gives progress 0.75 and alpha 0.5.
        if (progress > 0.5F) f_107230_ = Math.max(0.0F, 2.0F - 2.0F * progress);
        // Only sizes above 0.1 grow, by 1% per tick, so aura at 0.07 stays fixed while the other
        // phases swell slightly.
        if (f_107663_ > 0.1F) f_107663_ *= 1.01F;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites, String phase) {
        return (type, level, x, y, z, dx, dy, dz) ->
                new PalFreezeParticle(level, x, y, z, dx, dy, dz, sprites, phase);
    }
}
