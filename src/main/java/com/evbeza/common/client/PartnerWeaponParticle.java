/*
 * Draws a client billboard particle whose parameters all come from an authored JSON emitter,
 * looked up by id through PalWeaponMountRules. The constructor rolls one value from each [min,
 * max] pair. It places the particle on or inside a sphere around the spawn point and sets
 * velocity, spin, colour and a bounding box. Each tick applies acceleration, drag, spin and fade,
 * and render recomputes size and alpha at the partial tick to build a camera-facing quad through
 * PalCombatSourceMath. Each stage reports to PalCombatVisualObserver, and Provider makes one
 * particle per spawn for its fixed emitter id.
 */
package com.evbeza.common.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.player.PalWeaponMountRules;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PartnerWeaponParticle extends TextureSheetParticle {
    /**
     * Tick, render and lighting read fields from this object again on every call instead of
     * copying them into fields.
     */
    private final JsonObject authored;
    private final float originalAlpha;
    /**
     * A negative fade keeps alpha at originalAlpha for the whole life.
     */
    private final float fade;
    private final float spinRate;
    /**
     * Rolled life in seconds; tick and render compare against sourceLife * 20 unrounded, while
     * f_107225_ holds the rounded-up tick count.
     */
    private final float sourceLife;
    private final String emitterId;

    private PartnerWeaponParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, String id) {
        super(level, x, y, z);
        emitterId = id;
        authored = PalWeaponMountRules.emitter(id);
        // A missing emitter id fails at spawn, with the id in the message, instead of producing a
        // particle with no parameters.
        if (authored == null) {
            throw new IllegalStateException("Missing partner emitter: " + id);
        }
        sourceLife = range(authored.getAsJsonArray("life"));
        // Seconds become ticks at 20 per second, rounded up and kept at least 1: a life of 1.52 s
        // gives ceil(30.4) = 31, and 0.01 s gives 1.
        f_107225_ = Math.max(1, (int) Math.ceil(sourceLife * 20.0F));
        var source = PalCombatSourceMath.sphere(f_107223_.m_188500_(), f_107223_.m_188500_());
        var radial = new Vec3(source.x(), source.y(), source.z());
        // With surface set, the offset lies exactly at radius. Otherwise the radius is scaled by
        // the cube root of a uniform draw, which for a unit direction spreads points evenly
        // through the ball rather than crowding the centre.
        double radius = authored.get("radius").getAsDouble()
                * (authored.get("surface").getAsBoolean() ? 1.0 : Math.cbrt(f_107223_.m_188500_()));
        m_107264_(x + radial.f_82479_ * radius, y + radial.f_82480_ * radius, z + radial.f_82481_ * radius);
        // Previous position is set to the offset position, so the first rendered frame
        // interpolates from here and not from the spawn point given to super.
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        // The default direction is the radial one, flipped when inward is set; a non-null
        // direction array replaces it.
        var direction = radial.m_82490_(authored.get("inward").getAsBoolean() ? -1.0 : 1.0);
        if (!authored.get("direction").isJsonNull()) {
            var vector = authored.getAsJsonArray("direction");
            direction = new Vec3(vector.get(0).getAsDouble(), vector.get(1).getAsDouble(), vector.get(2).getAsDouble())
                    .m_82541_();
        }
        // Speed is rolled in blocks per second and divided by 20 for a per-tick velocity, e.g. a
        // roll of 6 gives 0.3 times the direction.
        var velocity = direction.m_82490_(range(authored.getAsJsonArray("speed")) / 20.0F);
        f_107215_ = velocity.f_82479_;
        f_107216_ = velocity.f_82480_;
        f_107217_ = velocity.f_82481_;
        originalAlpha = authored.get("alpha").getAsFloat();
        fade = authored.get("fade").getAsFloat();
        f_107230_ = originalAlpha;
        var spin = authored.getAsJsonArray("spin");
        f_107204_ = f_107231_ = (float) Math.toRadians(range(spin.get(0).getAsJsonArray()));
        spinRate = (float) Math.toRadians(range(spin.get(1).getAsJsonArray())) / 20.0F;
        var color = authored.getAsJsonArray("color");
        m_107253_(color.get(0).getAsFloat(), color.get(1).getAsFloat(), color.get(2).getAsFloat());
        f_107219_ = false;
        f_107226_ = 0.0F;
        f_172258_ = 1.0F;
        m_108335_(sprites);
        // The box uses the larger half-extent of either axis at age 0 and at age f_107225_, so a
        // quad that grows or shrinks fits at both ends.
        updateSize(0.0F);
        double extent = Math.max(Math.max(size(0, 0.0F), size(0, f_107225_)),
                Math.max(size(1, 0.0F), size(1, f_107225_)));
        m_107259_(new AABB(f_107212_ - extent, f_107213_ - extent, f_107214_ - extent, f_107212_ + extent,
                f_107213_ + extent, f_107214_ + extent));
        observe("created");
    }

    /**
     * Uniform roll between the two array entries: [2, 4] with a draw of 0.25 gives 2.5.
     */
    private float range(JsonArray values) {
        return values.get(0).getAsFloat() + f_107223_.m_188501_() * (values.get(1).getAsFloat() - values.get(0).getAsFloat());
    }

    /**
     * Half-size on axis 0 (width) or 1 (height) at the given age, from the size0 and size1 pairs,
     * with the remaining PalCombatSourceMath.size parameters fixed at zero.
     */
    private float size(int axis, float ageTicks) {
        var start = authored.getAsJsonArray("size0");
        var end = authored.getAsJsonArray("size1");
        return PalCombatSourceMath.size(ageTicks, sourceLife, start.get(axis).getAsFloat(), end.get(axis).getAsFloat(),
                0.0F, 0.0F, 0.0F);
    }

    private void updateSize(float ageTicks) {
        f_107663_ = Math.max(size(0, ageTicks), size(1, ageTicks));
    }

    /**
     * Applies the delta with no further checks in this override, shifting the coordinates and the
     * bounding box by the same amount so they stay aligned.
     */
    @Override
    public void m_6257_(double dx, double dy, double dz) {
        f_107212_ = PalCombatSourceMath.translatedCoordinate(f_107212_, dx);
        f_107213_ = PalCombatSourceMath.translatedCoordinate(f_107213_, dy);
        f_107214_ = PalCombatSourceMath.translatedCoordinate(f_107214_, dz);
        m_107259_(m_107277_().m_82386_(dx, dy, dz));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // The end test uses the unrounded life: with 1.52 s, age 31 passes 30.4 and m_107274_ is
        // called.
        if (f_107224_ >= sourceLife * 20.0F) {
            m_107274_();
        }
        if (f_107220_) {
            observe("expired");
            return;
        }
        float progress = PalCombatSourceMath.progress(f_107224_, sourceLife);
        updateSize(f_107224_);
        // Alpha is originalAlpha times clamp((1 - progress) * fade, 0, 1): fade 2 keeps full alpha
        // until progress 0.5 and gives half alpha at 0.75.
        f_107230_ = originalAlpha * (fade < 0.0F ? 1.0F : Mth.m_14036_((1.0F - progress) * fade, 0.0F, 1.0F));
        var accel = authored.getAsJsonArray("accel");
        // Acceleration is in blocks per second squared, so dividing by 400 (20 squared) gives the
        // per-tick change in velocity.
        f_107215_ += accel.get(0).getAsDouble() / 400.0;
        f_107216_ += accel.get(1).getAsDouble() / 400.0;
        f_107217_ += accel.get(2).getAsDouble() / 400.0;
        // Drag is applied per tick as exp(-drag / 20), so drag 2 multiplies velocity by about
        // 0.905 each tick and by exp(-2) over one second.
        double drag = Math.exp(-authored.get("drag").getAsDouble() / 20.0);
        f_107215_ *= drag;
        f_107216_ *= drag;
        f_107217_ *= drag;
        // The old roll is saved before spinRate is added, so render can interpolate between the
        // two.
        f_107204_ = f_107231_;
        f_107231_ += spinRate;
        observe(f_107220_ ? "expired" : "tick");
    }

    @Override
    public void m_5744_(VertexConsumer vertices, Camera camera, float partialTick) {
        // No quad is drawn once the interpolated age reaches the end, so the final partial frames
        // before removal stay empty.
        if (f_107224_ + partialTick >= sourceLife * 20.0F) {
            return;
        }
        float progress = PalCombatSourceMath.progress(f_107224_ + partialTick, sourceLife);
        updateSize(f_107224_ + partialTick);
        f_107230_ = originalAlpha * (fade < 0.0F ? 1.0F : Mth.m_14036_((1.0F - progress) * fade, 0.0F, 1.0F));
        var world = new Vec3(Mth.m_14139_(partialTick, f_107209_, f_107212_), Mth.m_14139_(partialTick, f_107210_, f_107213_),
                Mth.m_14139_(partialTick, f_107211_, f_107214_));
        var center = world.m_82546_(camera.m_90583_());
        var toward = camera.m_90583_().m_82546_(world);
        // The negated camera look vector goes to lookAt as a fallback, alongside toward, the
        // vector from the particle to the camera.
        var fallback = new Vector3f(camera.m_252775_()).negate();
        var basis = PalCombatSourceMath.lookAt(new PalCombatSourceMath.Point(toward.f_82479_, toward.f_82480_, toward.f_82481_),
                new PalCombatSourceMath.Point(fallback.x, fallback.y, fallback.z),
                Mth.m_14179_(partialTick, f_107204_, f_107231_));
        float width = size(0, f_107224_ + partialTick), height = size(1, f_107224_ + partialTick);
        // Each corner holds its half-extent offsets and a V coordinate from m_5950_ or m_5951_; U
        // is chosen per corner by billboardU.
        float[][] corners = { { -width, -height, m_5950_() },
                { -width, height, m_5951_() },
                { width, height, m_5951_() },
                { width, -height, m_5950_() } };
        int light = m_6355_(partialTick);
        // When the basis would wind the quad the other way relative to toward, cornerIndex emits
        // the corners in the opposite order.
        boolean reversed = PalCombatSourceMath.reverseWinding(basis.right(), basis.up(),
                new PalCombatSourceMath.Point(toward.f_82479_, toward.f_82480_, toward.f_82481_));
        for (int step = 0; step < 4; step++) {
            int index = PalCombatSourceMath.cornerIndex(step, reversed);
            var corner = corners[index];
            var at = basis.right().scale(corner[0]).add(basis.up().scale(corner[1]));
            vertices.m_5483_(center.f_82479_ + at.x(), center.f_82480_ + at.y(), center.f_82481_ + at.z())
                    .m_7421_(PalCombatSourceMath.billboardU(index) == 0 ? m_5970_() : m_5952_(), corner[2])
                    .m_85950_(f_107227_, f_107228_, f_107229_, f_107230_).m_85969_(light).m_5752_();
        }
        observe("rendered");
    }

    /**
     * Sends the event with position, age, f_107225_ and a flag that is false if the size, alpha or
     * any velocity component is NaN or infinite.
     */
    private void observe(String event) {
        PalCombatVisualObserver.sample(emitterId, event, f_107212_, f_107213_, f_107214_, f_107224_, f_107225_,
                Float.isFinite(f_107663_) && Float.isFinite(f_107230_) && Double.isFinite(f_107215_)
                        && Double.isFinite(f_107216_) && Double.isFinite(f_107217_));
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float partialTick) {
        // 15728880 is the packed full-bright light value
        return authored.get("lighting").getAsBoolean() ? super.m_6355_(partialTick)
                : 15728880;
    }

    /**
     * Each spawn builds a new particle for the fixed emitter id; the dx, dy, dz arguments are not
     * used.
     */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final String id;

        public Provider(SpriteSet sprites, String id) {
            this.sprites = sprites;
            this.id = id;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) {
            return new PartnerWeaponParticle(level, x, y, z, sprites, id);
        }
    }
}
