/*
 * Spawns, moves and draws the client-side travel particles, with one behaviour per phase string. A
 * provider built for each phase creates every particle, which reads its emitter settings once and
 * places itself at a random point of a disc or box around the spawn point. It then takes its
 * velocity from the emitter's direction. Each tick applies acceleration, drag, movement and spin,
 * and each frame draws the particle's own camera-facing quad with an alpha that rises and falls
 * over its lifetime. Two static per-phase counters record creations and drawn frames, and callers
 * read them as snapshots.
 */
package com.evbeza.common.content.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evbeza.common.content.PalTravelParticles;
import com.evbeza.common.content.PalTravelPresentationData;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PalTravelParticle extends TextureSheetParticle {
    /**
     * Counts particles built per phase; shared by all instances and never cleared in this class.
     */
    private static final Map<String, Long> CREATED = new LinkedHashMap<>();
    /**
     * Counts drawn frames per phase, not particles, and only frames whose alpha came out above
     * zero.
     */
    private static final Map<String, Long> RENDERED = new LinkedHashMap<>();
    private final PalTravelPresentationData.Emitter emitter;
    private final boolean additive;

    private PalTravelParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, String phase) {
        super(level, x, y, z);
        this.emitter = PalTravelParticles.emitter(phase);
        // Every phase not ending in "_pulse" is drawn with additive blending; pulse phases use
        // ordinary alpha blending.
        this.additive = !phase.endsWith("_pulse");
        this.f_107219_ = false;
        this.f_107226_ = 0.0f;
        this.f_172258_ = 1.0f;
        this.f_107225_ = emitter.lifetime();
        Vec3 offset;
        // A "disc" shape picks a point on the circle of the given radius in the horizontal plane;
        // any other shape picks each axis uniformly in [-h, h] for its half-extent hx, hy or hz.
        if (emitter.shape().equals("disc")) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            offset = new Vec3(Math.cos(angle) * emitter.radius(), 0.0, Math.sin(angle) * emitter.radius());
        } else {
            offset = new Vec3((level.f_46441_.m_188500_() * 2.0 - 1.0) * emitter.hx(),
                    (level.f_46441_.m_188500_() * 2.0 - 1.0) * emitter.hy(),
                    (level.f_46441_.m_188500_() * 2.0 - 1.0) * emitter.hz());
        }
        // Inwards and outwards derive from the spawn offset itself, negated for inwards; any other
        // direction value moves straight up as (0, 1, 0).
        Vec3 direction = switch (emitter.direction()) {
            case "inwards" -> offset.m_82541_().m_82490_(-1.0);
            case "outwards" -> offset.m_82541_();
            default -> new Vec3(0.0, 1.0, 0.0);
        };
        this.m_107264_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        // The three fields set by the position call are copied into the ones that rendering blends
        // from, so the first frame starts at the spawn point.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Speed is given per second and divided by 20 ticks, so speed 4 gives 0.2 per tick.
        Vec3 speed = direction.m_82490_(emitter.speed() / 20.0);
        this.f_107215_ = speed.f_82479_;
        this.f_107216_ = speed.f_82480_;
        this.f_107217_ = speed.f_82481_;
        this.f_107227_ = emitter.red();
        this.f_107228_ = emitter.green();
        this.f_107229_ = emitter.blue();
        this.f_107230_ = 0.0f;
        // Uses the larger dimension halved, so width 0.4 and height 0.2 give 0.2; the drawn quad
        // uses width and height separately.
        this.f_107663_ = Math.max(emitter.width(), emitter.height()) * 0.5f;
        // additive particles start at a random spin angle
        this.f_107231_ = this.additive ? level.f_46441_.m_188501_() * 6.2831855f : 0.0f;
        this.f_107204_ = this.f_107231_;
        this.m_108335_(sprites);
        CREATED.merge(phase, 1L, Long::sum);
    }

    @Override
    public void m_5989_() {
        // Saves this tick's starting position and spin so rendering can blend between them and the
        // values reached after this tick.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;
        // Age increments first, so a lifetime of 20 removes the particle on the 20th tick without
        // moving it.
        if (++this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // Acceleration is divided by 400 (20 squared), so ax 8 adds 0.02 per tick; it is added
        // before drag, so drag damps it too.
        this.f_107215_ += emitter.ax() / 400.0;
        this.f_107216_ += emitter.ay() / 400.0;
        this.f_107217_ += emitter.az() / 400.0;
        // Drag decays velocity exponentially: drag 2 multiplies it by exp(-0.1), about 0.905, each
        // tick.
        double drag = Math.exp(-emitter.drag() / 20.0);
        this.f_107215_ *= drag;
        this.f_107216_ *= drag;
        this.f_107217_ *= drag;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        // spinRate is degrees per second, so 90 adds 4.5 degrees, about 0.0785 radians, per tick.
        this.f_107231_ += (float) Math.toRadians(emitter.spinRate() / 20.0);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107433_;
    }

    @Override
    public void m_5744_(VertexConsumer ignored, Camera camera, float partialTick) {
        // Progress runs from 0 to 1 over the lifetime, with partialTick smoothing it between
        // ticks.
        float progress = Mth.m_14036_((f_107224_ + partialTick) / f_107225_, 0f, 1f);
        // fade in and out over the particle's lifetime
        f_107230_ = emitter.alpha() * (float) Math.sin(Math.PI * progress);
        // sin(pi * progress) peaks at progress 0.5 and is 0 at both ends; such frames draw nothing
        // and are not counted.
        if (f_107230_ <= 0f) {
            return;
        }
        float w = emitter.width() * 0.5f;
        float h = emitter.height() * 0.5f;
        Vec3 center = new Vec3(Mth.m_14139_(partialTick, f_107209_, f_107212_), Mth.m_14139_(partialTick, f_107210_, f_107213_),
                Mth.m_14139_(partialTick, f_107211_, f_107214_)).m_82546_(camera.m_90583_());
        // Starts from the camera's quaternion so the quad faces the viewer, then rolls it about
        // its own axis by the spin blended between the last two ticks.
        Quaternionf facing = new Quaternionf(camera.m_253121_());
        facing.rotateZ(Mth.m_14179_(partialTick, f_107204_, f_107231_));
        Vector3f[] corners = {new Vector3f(-w, -h, 0f), new Vector3f(-w, h, 0f), new Vector3f(w, h, 0f), new Vector3f(w, -h, 0f)};
        for (Vector3f corner : corners) {
            corner.rotate(facing).add((float) center.f_82479_, (float) center.f_82480_, (float) center.f_82481_);
        }
        // The supplied consumer is ignored: the quad is drawn at once with its own blend state,
        // additive (dest ONE) or standard, and with depth writes off so overlapping particles do
        // not hide each other, then that state is restored.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, additive
                ? GlStateManager.DestFactor.ONE : GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172829_);
        RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
        BufferBuilder vertices = Tesselator.m_85913_().m_85915_();
        vertices.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        vertex(vertices, corners[0], m_5952_(), m_5950_());
        vertex(vertices, corners[1], m_5952_(), m_5951_());
        vertex(vertices, corners[2], m_5970_(), m_5951_());
        vertex(vertices, corners[3], m_5970_(), m_5950_());
        Tesselator.m_85913_().m_85914_();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RENDERED.merge(emitter.phase(), 1L, Long::sum);
    }

    private void vertex(VertexConsumer vertices, Vector3f at, float u, float v) {
        vertices.m_5483_(at.x(), at.y(), at.z()).m_7421_(u, v).m_85950_(f_107227_, f_107228_, f_107229_, f_107230_)
                .m_85969_(15728880).m_5752_();
    }

    /**
     * Resolves the emitter once when the provider is built, ahead of any spawn; the result is
     * discarded and each particle looks it up again, and the velocity arguments are ignored.
     */
    public static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites, String phase) {
        PalTravelParticles.emitter(phase);
        return (type, level, x, y, z, dx, dy, dz) -> new PalTravelParticle(level, x, y, z, sprites, phase);
    }

    /**
     * Snapshots are unmodifiable copies and do not keep the insertion order.
     */
    public static Map<String, Long> created() { return Map.copyOf(CREATED); }
    public static Map<String, Long> rendered() { return Map.copyOf(RENDERED); }
}
