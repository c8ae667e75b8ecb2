// Stand-in for Minecraft's Particle (position, motion, age and colour; ticking moves it, drawing is the subclass's).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * Light is a fixed value here, where Minecraft's reads it from the level at the particle's
 * position.
 */
public abstract class Particle {
    protected final ClientLevel level;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    private AABB bb;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected final RandomSource f_107223_ = RandomSource.create();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;
    protected float f_172258_ = 0.98F;

    /**
     * Minecraft's constructor also shrinks the box to 0.2 by 0.2; this one keeps the 0.6 by 1.8
     * defaults.
     */
    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (this.f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    /** tick: ages the particle, applies gravity and friction, moves it. */
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        this.f_107216_ -= 0.04D * this.f_107226_;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        // Minecraft's tick also slows horizontal motion on the ground; here only friction scales
        // the motion.
        this.f_107215_ *= this.f_172258_;
        this.f_107216_ *= this.f_172258_;
        this.f_107217_ *= this.f_172258_;
    }

    /** render */
    public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick);

    /** getRenderType */
    public abstract ParticleRenderType m_7556_();

    /** move: no collision in the stand-in, the box simply follows. */
    public void m_6257_(double dx, double dy, double dz) {
        if (dx == 0 && dy == 0 && dz == 0) return;
        this.m_107259_(this.m_107277_().m_82386_(dx, dy, dz));
        AABB box = this.m_107277_();
        this.f_107212_ = (box.f_82288_ + box.f_82291_) / 2.0D;
        this.f_107213_ = box.f_82289_;
        this.f_107214_ = (box.f_82290_ + box.f_82293_) / 2.0D;
    }

    /** getLightColor */
    protected int m_6355_(float partialTick) { return 15728880; }

    /** setColor */
    public void m_107253_(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    /** setPos */
    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        float w = this.bbWidth / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + this.bbHeight, z + w);
    }

    /** remove */
    public void m_107274_() { this.f_107220_ = true; }

    /** isAlive */
    public boolean m_107276_() { return !this.f_107220_; }

    /** getBoundingBox */
    public AABB m_107277_() { return this.bb; }

    /** setBoundingBox */
    public void m_107259_(AABB box) { this.bb = box; }
}
