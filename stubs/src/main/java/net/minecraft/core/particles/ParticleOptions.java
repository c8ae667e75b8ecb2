// Stand-in for Minecraft's ParticleOptions (what a particle spawn carries; only its type here).
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** getType */
    ParticleType<?> m_6012_();
}
