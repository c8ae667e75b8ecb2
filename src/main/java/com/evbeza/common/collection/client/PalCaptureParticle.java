/*
 * Builds client particles whose motion, timing and fade depend on a phase string. provider returns
 * a factory that captures one sprite set and one phase, so every particle from that provider
 * shares them. The constructor scales the spawn velocity and picks per-phase values. m_5989_ then
 * lowers f_107230_ as f_107224_ nears f_107225_.
 */
package com.evbeza.common.collection.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public final class PalCaptureParticle extends TextureSheetParticle {
    private PalCaptureParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, String phase) {
        super(level, x, y, z);
        this.f_107219_ = false;
        this.f_172258_ = phase.equals("absorb") ? 0.7F : 0.82F;
        // Velocity keeps 65% of the spawn value on each axis, and 0.007 is added to the vertical
        // part.
        this.f_107215_ = dx * 0.65; this.f_107216_ = dy * 0.65 + 0.007; this.f_107217_ = dz * 0.65;
        // The "absorb" phase gets 8, "success" 10, "trail" and "close" 4, and any other phase 6.
        this.f_107225_ = switch (phase) { case "absorb" -> 8; case "success" -> 10; case "trail", "close" -> 4; default -> 6; };
        this.f_107663_ = 0.025F;
        m_108335_(sprites);
    }

    /**
     * Runs super first, then sets f_107230_ to 1 minus f_107224_ / f_107225_. For example, with
     * f_107225_ = 8 and f_107224_ = 2 the result is 0.75, and the max keeps it at 0 once f_107224_
     * passes f_107225_.
     */
    @Override
    public void m_5989_() {
        super.m_5989_();
        // Fade out linearly over the particle's lifetime.
        this.f_107230_ = Math.max(0.0F, 1.0F - (float) this.f_107224_ / this.f_107225_);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites, String phase) {
        return (type, level, x, y, z, dx, dy, dz) -> new PalCaptureParticle(level, x, y, z, dx, dy, dz, sprites, phase);
    }
}
