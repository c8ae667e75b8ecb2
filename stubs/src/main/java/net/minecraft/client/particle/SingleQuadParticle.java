// Stand-in for Minecraft's SingleQuadParticle (a camera-facing quad of quadSize).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * All four vertices sit at the current position here; Minecraft's spreads them by quadSize around
 * the camera-facing, tick-interpolated point.
 */
public abstract class SingleQuadParticle extends Particle {
    protected float f_107663_;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107663_ = 0.1F * (this.f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;
    }

    /** render: one quad; the stand-in sink only counts vertices. */
    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
        for (int corner = 0; corner < 4; corner++) {
            buffer.m_5483_(this.f_107212_, this.f_107213_, this.f_107214_)
                    .m_7421_(corner < 2 ? this.m_5970_() : this.m_5952_(), corner == 1 || corner == 2 ? this.m_5951_() : this.m_5950_())
                    .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(this.m_6355_(partialTick));
            buffer.m_5752_();
        }
    }

    /** getU0 */
    protected abstract float m_5970_();

    /** getU1 */
    protected abstract float m_5952_();

    /** getV0 */
    protected abstract float m_5951_();

    /** getV1 */
    protected abstract float m_5950_();
}
