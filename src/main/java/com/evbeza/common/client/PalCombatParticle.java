/*
 * Builds client particles whose life, spawn offset, velocity, size, fade, spin, colour, lighting
 * and blend mode come from one behavior row per emitter id. The rows are read once from a JSON
 * resource into a static map. The provider sends some ids to other particle providers and builds
 * this class for the rest. The constructor draws random life, spin rate and spawn offset. Each
 * tick then updates alpha, size, velocity and roll from the particle's age. Rendering draws either
 * a camera-facing quad or a beam stretched along the passed vector, using PalCombatSourceMath for
 * the geometry. Creation, ticks, expiry and renders are all reported to PalCombatVisualObserver.
 */
package com.evbeza.common.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evbeza.common.combat.PalCombatParticles;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PalCombatParticle extends TextureSheetParticle {
    /**
     * Filled when the class is initialised. If loading throws, class initialisation fails, so no
     * particle of this class can be made. Keys are full emitter ids.
     */
    private static final Map<String, Behavior> AUTHORED = loadBehaviors();

    private final String phase;
    private final String emitterId;
    private final Vec3 segment;
    private final Behavior behavior;
    private final float spinRate;
    private final float spread;
    private final float sourceLife;

    private PalCombatParticle(ClientLevel level, double x, double y, double z,
            double dx, double dy, double dz, SpriteSet sprites, String id) {
        super(level, x, y, z);
        this.emitterId = id;
        // Phase is the text after the last dot, so "a.b.column" gives "column". With no dot,
        // lastIndexOf returns -1 and the whole id is used.
        this.phase = id.substring(id.lastIndexOf('.') + 1);
        this.behavior = AUTHORED.get(id);
        // loadBehaviors already demands one row for each registered id outside the excluded
        // prefixes. An id routed here without a row still fails at spawn time.
        if (behavior == null) throw new IllegalStateException("Missing Bedrock VFX behavior: " + id);
        this.spinRate = randomRange(level, behavior.rateMin(), behavior.rateMax());
        this.segment = new Vec3(dx, dy, dz);
        // For directed rows, spread is the length of (dx, dy, dz) minus one, clamped to [0, 1]. A
        // length of 1.4 gives 0.4, a length of 1 or less gives 0, and 2 or more gives 1. Rows that
        // are not directed always get 0. Spread scales radiusSpread and both size spreads.
        this.spread = behavior.directed() ? Mth.m_14036_((float)segment.m_82553_() - 1f, 0f, 1f) : 0f;
        this.f_107219_ = false;
        this.f_172258_ = 1.0f;
        this.f_107226_ = 0.0f;
        this.sourceLife = randomRange(level, behavior.lifeMin(), behavior.lifeMax());
        // Converts seconds to ticks at 20 per second, rounded up, with a minimum of 1. For
        // example, 0.33 s gives 6.6, which becomes 7. sourceLife keeps the unrounded value for the
        // expiry checks and for progress.
        this.f_107225_ = Math.max(1, (int)Math.ceil(sourceLife * 20.0f));
        this.f_107663_ = Math.max(behavior.width0(), behavior.height0());

        // Two uniform samples give a unit direction on the sphere. The same direction is reused
        // below as the outward velocity axis.
        PalCombatSourceMath.Point sourceRadial = PalCombatSourceMath.sphere(
                level.f_46441_.m_188500_(), level.f_46441_.m_188500_());
        Vec3 radial = new Vec3(sourceRadial.x(), sourceRadial.y(), sourceRadial.z());
        float radius = behavior.radius() + behavior.radiusSpread() * spread;
        if (radius > 0.0f) {
            // Surface rows sit on the shell. Other rows use the cube root of a uniform sample,
            // which spreads points evenly through the volume. For example, radius 2 with sample
            // 0.125 gives distance 1.
            double distance = radius * (behavior.surface() ? 1.0 : Math.cbrt(level.f_46441_.m_188500_()));
            m_107264_(x + radial.f_82479_ * distance, y + radial.f_82480_ * distance,
                    z + radial.f_82481_ * distance);
        }

        // Directed rows move along the passed vector. Rows with a radius move along the radial
        // direction, flipped when inward is set. All other rows use the passed velocity. A
        // near-zero direction falls back to the radial so that normalising it cannot yield a zero
        // vector.
        if (behavior.speedMax() > 0.0f) {
            Vec3 direction = behavior.directed() ? segment
                    : behavior.radius() > 0.0f ? radial.m_82490_(behavior.inward() ? -1.0 : 1.0)
                    : new Vec3(dx, dy, dz);
            if (direction.m_82556_() < 1.0e-6) direction = radial;
            double speed = behavior.speedMin() + level.f_46441_.m_188500_()
                    * (behavior.speedMax() - behavior.speedMin());
            // Speed is drawn per second and divided by 20 to give a per-tick step.
            Vec3 velocity = direction.m_82541_().m_82490_(speed / 20.0);
            this.f_107215_ = velocity.f_82479_;
            this.f_107216_ = velocity.f_82480_;
            this.f_107217_ = velocity.f_82481_;
        } else if (!phase.equals("column")) {
            this.f_107215_ = 0.0;
            this.f_107216_ = 0.0;
            this.f_107217_ = 0.0;
        }

        this.f_107231_ = (float)Math.toRadians(randomRange(
                level, behavior.spinMin(), behavior.spinMax()));
        // Setting the previous roll equal to the current one means the first frame has no roll
        // jump to interpolate.
        this.f_107204_ = f_107231_;
        this.f_107230_ = behavior.alpha();
        m_107253_(behavior.red(), behavior.green(), behavior.blue());
        // The previous-position fields take the possibly offset spawn position, so the lerp in
        // renderAuthored starts there on the first frame.
        this.f_107209_ = f_107212_;
        this.f_107210_ = f_107213_;
        this.f_107211_ = f_107214_;
        m_108335_(sprites);
        // The box extent is the largest of the start and end half-sizes. f_107225_ is the rounded
        // tick life, and progress clamps at 1 anyway. For beams, the extent is at least half the
        // capped segment length, so the box covers both ends.
        double extent = Math.max(Math.max(width(0f), width(f_107225_)),
                Math.max(height(0f), height(f_107225_)));
        if (behavior.facing().equals("direction_x")) {
            extent = Math.max(extent, Math.min(segment.m_82553_(), behavior.lengthLimit()) * 0.5);
        }
        m_107259_(new AABB(f_107212_ - extent, f_107213_ - extent, f_107214_ - extent,
                f_107212_ + extent, f_107213_ + extent, f_107214_ + extent));
        observe("created");
    }

    @Override
    public void m_6257_(double dx, double dy, double dz) {
        // Moves the position and the bounding box by the same displacement. No collision test
        // happens here.
        this.f_107212_ = PalCombatSourceMath.translatedCoordinate(f_107212_, dx);
        this.f_107213_ = PalCombatSourceMath.translatedCoordinate(f_107213_, dy);
        this.f_107214_ = PalCombatSourceMath.translatedCoordinate(f_107214_, dz);
        m_107259_(m_107277_().m_82386_(dx, dy, dz));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Removes the particle once age reaches the unrounded life. With 0.33 s, age 7 passes 6.6.
        // An expired particle reports and skips every update below.
        if (f_107224_ >= sourceLife * 20.0f) m_107274_();
        if (f_107220_) {
            observe("expired");
            return;
        }

        float progress = PalCombatSourceMath.progress(f_107224_, sourceLife);
        // A negative fade keeps full row alpha. Otherwise alpha is scaled by (1 - progress) *
        // fade, clamped to [0, 1]. With fade 2, alpha stays full until halfway and then falls
        // linearly to 0 at the end of life.
        f_107230_ = behavior.alpha() * (behavior.fade() < 0.0f ? 1.0f
                : Mth.m_14036_((1.0f - progress) * behavior.fade(), 0.0f, 1.0f));
        float width = width(f_107224_);
        float height = height(f_107224_);
        this.f_107663_ = Math.max(width, height);
        // Acceleration per second squared becomes a per-tick velocity change by dividing by 20
        // squared. It is added before drag is applied.
        this.f_107215_ += behavior.ax() / 400.0;
        this.f_107216_ += behavior.ay() / 400.0;
        this.f_107217_ += behavior.az() / 400.0;
        // Drag is applied as exp(-drag/20) per tick, so 20 ticks scale velocity by exp(-drag),
        // leaving acceleration aside. For example, drag 20 multiplies velocity by about 0.37 each
        // tick.
        double drag = Math.exp(-behavior.drag() / 20.0);
        f_107215_ *= drag;
        f_107216_ *= drag;
        f_107217_ *= drag;
        // The roll is saved before it advances so that rendering can interpolate between the two
        // values. spinRate is in degrees per second, so one tick adds spinRate/20 degrees.
        this.f_107204_ = f_107231_;
        this.f_107231_ += (float)Math.toRadians(spinRate / 20.0f);
        observe(f_107220_ ? "expired" : "tick");
    }

    @Override
    public ParticleRenderType m_7556_() {
        // When a row sets both flags, additive takes precedence over alphaTest.
        return behavior.additive() ? ParticleRenderType.f_107433_
                : behavior.alphaTest() ? ParticleRenderType.f_107430_
                : ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float partialTick) {
        // Rows with lighting off use a fixed packed light value instead of the inherited per-frame
        // lookup.
        return behavior.lighting() ? super.m_6355_(partialTick) : 15728880;
    }

    @Override
    public void m_5744_(VertexConsumer vertices, Camera camera, float partialTick) {
        // Frames between reaching the life limit and the next tick draw nothing.
        if (f_107224_ + partialTick >= sourceLife * 20.0f) return;
        // Repeats the fade from the tick with partialTick added, so alpha changes smoothly between
        // ticks.
        float progress = PalCombatSourceMath.progress(f_107224_ + partialTick, sourceLife);
        f_107230_ = behavior.alpha() * (behavior.fade() < 0.0f ? 1.0f
                : Mth.m_14036_((1.0f - progress) * behavior.fade(), 0.0f, 1.0f));
        // Non-additive rows write into the consumer that the caller supplies.
        if (!behavior.additive()) {
            renderAuthored(vertices, camera, partialTick);
            return;
        }

        // Additive rows ignore the passed consumer. They set SRC_ALPHA/ONE blending, turn depth
        // writes off, build their own quad buffer and submit it at once. The finally block
        // restores the depth mask and blend state even if drawing throws.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172829_);
        RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder buffer = tessellator.m_85915_();
        try {
            buffer.m_166779_(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85813_);
            renderAuthored(buffer, camera, partialTick);
            tessellator.m_85914_();
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private void renderAuthored(VertexConsumer vertices, Camera camera, float partialTick) {
        // Billboard path, used for every facing other than "direction_x". The returned width and
        // height serve as half-extents, so the quad is twice as wide and tall.
        if (!behavior.facing().equals("direction_x")) {
            float halfWidth = width(f_107224_ + partialTick);
            float halfHeight = height(f_107224_ + partialTick);
            Vec3 world = new Vec3(
                    Mth.m_14139_(partialTick, f_107209_, f_107212_),
                    Mth.m_14139_(partialTick, f_107210_, f_107213_),
                    Mth.m_14139_(partialTick, f_107211_, f_107214_));
            // Vertices are emitted relative to the camera, so the interpolated position has the
            // camera position subtracted.
            Vec3 center = world.m_82546_(camera.m_90583_());
            // This negated camera vector becomes the right axis only when the direction toward the
            // camera is nearly vertical.
            org.joml.Vector3f fallback = new org.joml.Vector3f(
                    camera.m_252775_()).negate();
            Vec3 toward = camera.m_90583_().m_82546_(world);
            PalCombatSourceMath.Basis basis = PalCombatSourceMath.lookAt(
                    new PalCombatSourceMath.Point(toward.f_82479_, toward.f_82480_, toward.f_82481_),
                    new PalCombatSourceMath.Point(fallback.x, fallback.y, fallback.z),
                    Mth.m_14179_(partialTick, f_107204_, f_107231_));
            // In basis space, the corners run from the lower left, up, across and down. billboardU
            // and the V test below rely on this order.
            Vector3f[] corners = {
                    new Vector3f(-halfWidth, -halfHeight, 0), new Vector3f(-halfWidth, halfHeight, 0),
                    new Vector3f(halfWidth, halfHeight, 0), new Vector3f(halfWidth, -halfHeight, 0)
            };
            for (Vector3f corner : corners) {
                PalCombatSourceMath.Point at = basis.right().scale(corner.x)
                        .add(basis.up().scale(corner.y));
                corner.set((float)(center.f_82479_ + at.x()), (float)(center.f_82480_ + at.y()),
                        (float)(center.f_82481_ + at.z()));
            }
            int light = m_6355_(partialTick);
            // When the quad's normal faces the camera, the corners are submitted in the opposite
            // order.
            boolean reversed = PalCombatSourceMath.reverseWinding(basis.right(), basis.up(),
                    new PalCombatSourceMath.Point(toward.f_82479_, toward.f_82480_, toward.f_82481_));
            for (int step = 0; step < 4; step++) {
                int corner = PalCombatSourceMath.cornerIndex(step, reversed);
                // Corners 0 and 1 take U from m_5970_ and corners 2 and 3 from m_5952_. Corners 1
                // and 2 take V from m_5951_ and the others from m_5950_.
                billboardVertex(vertices, corners[corner],
                        PalCombatSourceMath.billboardU(corner) == 0 ? m_5970_() : m_5952_(),
                        corner == 1 || corner == 2 ? m_5951_() : m_5950_(), light);
            }
            observe("rendered");
            return;
        }
        // Beam path. A zero-length segment has no axis, so nothing is drawn.
        if (segment.m_82556_() < 1.0e-8) return;

        Vec3 world = new Vec3(
                Mth.m_14139_(partialTick, f_107209_, f_107212_),
                Mth.m_14139_(partialTick, f_107210_, f_107213_),
                Mth.m_14139_(partialTick, f_107211_, f_107214_));
        Vec3 axis = segment.m_82541_();
        PalCombatSourceMath.Point sourceUp = PalCombatSourceMath.directionUp(
                new PalCombatSourceMath.Point(axis.f_82479_, axis.f_82480_, axis.f_82481_));
        // The side axis is perpendicular to the beam and scaled by the current height. The along
        // axis is half the segment length, capped at lengthLimit (default 24). A segment of 30
        // with a limit of 24 draws a 24-long beam centred on the particle.
        Vec3 side = new Vec3(sourceUp.x(), sourceUp.y(), sourceUp.z())
                .m_82490_(height(f_107224_ + partialTick));
        Vec3 along = axis.m_82490_(Math.min(segment.m_82553_(), behavior.lengthLimit()) * 0.5);
        Vec3 center = world.m_82546_(camera.m_90583_());
        int light = m_6355_(partialTick);
        Vec3 toward = camera.m_90583_().m_82546_(world);
        boolean reversed = PalCombatSourceMath.reverseWinding(
                new PalCombatSourceMath.Point(axis.f_82479_, axis.f_82480_, axis.f_82481_),
                sourceUp, new PalCombatSourceMath.Point(toward.f_82479_, toward.f_82480_, toward.f_82481_));
        // Corners 0 and 1 sit at the back end and corners 2 and 3 at the front, with each pair
        // below and then above the axis. The U test below follows from this.
        Vec3[] corners = {
                center.m_82546_(along).m_82546_(side), center.m_82546_(along).m_82549_(side),
                center.m_82549_(along).m_82549_(side), center.m_82549_(along).m_82546_(side)
        };
        for (int step = 0; step < 4; step++) {
            int corner = PalCombatSourceMath.cornerIndex(step, reversed);
            beamVertex(vertices, corners[corner], corner < 2 ? m_5970_() : m_5952_(),
                    corner == 1 || corner == 2 ? m_5951_() : m_5950_(), light);
        }
        observe("rendered");
    }

    /**
     * Size is interpolated over rampSeconds when that is positive, otherwise over the life, and
     * spread * widthSpread is added.
     */
    private float width(float age) {
        return PalCombatSourceMath.size(age, sourceLife, behavior.width0(),
                behavior.width1(), behavior.widthSpread(), spread, behavior.rampSeconds());
    }

    private float height(float age) {
        return PalCombatSourceMath.size(age, sourceLife, behavior.height0(),
                behavior.height1(), behavior.heightSpread(), spread, behavior.rampSeconds());
    }

    /**
     * Both vertex writers emit position, UV, colour with the current alpha, and packed light, in
     * that order.
     */
    private void beamVertex(VertexConsumer vertices, Vec3 at, float u, float v, int light) {
        vertices.m_5483_(at.f_82479_, at.f_82480_, at.f_82481_).m_7421_(u, v)
                .m_85950_(f_107227_, f_107228_, f_107229_, f_107230_)
                .m_85969_(light).m_5752_();
    }

    private void billboardVertex(VertexConsumer vertices, Vector3f at, float u, float v, int light) {
        vertices.m_5483_(at.x(), at.y(), at.z()).m_7421_(u, v)
                .m_85950_(f_107227_, f_107228_, f_107229_, f_107230_)
                .m_85969_(light).m_5752_();
    }

    /**
     * Order matters: an aerial_missile id that also ends in ".core" goes to PalJetragonParticles.
     * Only the remaining ids need a behavior row.
     */
    public static ParticleProvider<SimpleParticleType> provider(
            SpriteSet sprites, String id) {
        if (id.startsWith("combat.aerial_missile.")) {
            return PalJetragonParticles.provider(sprites, id);
        }
        if (id.endsWith(".core")) return PalCombatCoreParticle.provider();
        return (type, level, x, y, z, dx, dy, dz) -> new PalCombatParticle(
                level, x, y, z, dx, dy, dz, sprites, id);
    }

    /**
     * Reads the "behavior" object from the resource. Each required field must be present.
     * radiusSpread, sizeSpread and sizeRampSeconds default to 0, directed to false and lengthLimit
     * to 24. The material string selects additive or alphaTest mode. A missing required field
     * throws, and the catch below wraps the error.
     */
    private static Map<String, Behavior> loadBehaviors() {
        try (var input = PalCombatParticle.class.getResourceAsStream(
                "/assets/palforge/combat/particle_emitters.json")) {
            if (input == null) throw new IllegalStateException("Missing authored combat emitters");
            JsonObject rows = JsonParser.parseReader(new InputStreamReader(input,
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("behavior");
            Map<String, Behavior> result = new HashMap<>();
            for (var row : rows.entrySet()) {
                JsonObject value = row.getValue().getAsJsonObject();
                JsonArray life = value.getAsJsonArray("life");
                JsonArray size0 = value.getAsJsonArray("size0");
                JsonArray size1 = value.getAsJsonArray("size1");
                JsonArray speed = value.getAsJsonArray("speed");
                JsonArray accel = value.getAsJsonArray("accel");
                JsonArray spin = value.getAsJsonArray("spin");
                JsonArray initial = spin.get(0).getAsJsonArray();
                JsonArray rate = spin.get(1).getAsJsonArray();
                result.put(row.getKey(), new Behavior(life.get(0).getAsFloat(), life.get(1).getAsFloat(),
                        size0.get(0).getAsFloat(), size0.get(1).getAsFloat(), size1.get(0).getAsFloat(),
                        size1.get(1).getAsFloat(), value.get("alpha").getAsFloat(),
                        value.get("fade").getAsFloat(), speed.get(0).getAsFloat(),
                        speed.get(1).getAsFloat(), accel.get(0).getAsFloat(), accel.get(1).getAsFloat(), accel.get(2).getAsFloat(), value.get("drag").getAsFloat(),
                        initial.get(0).getAsFloat(), initial.get(1).getAsFloat(),
                        rate.get(0).getAsFloat(), rate.get(1).getAsFloat(),
                        value.get("radius").getAsFloat(), value.get("surface").getAsBoolean(),
                        value.get("inward").getAsBoolean(), optional(value, "radiusSpread"),
                        value.has("sizeSpread") ? value.getAsJsonArray("sizeSpread").get(0).getAsFloat() : 0.0f,
                        value.has("sizeSpread") ? value.getAsJsonArray("sizeSpread").get(1).getAsFloat() : 0.0f,
                        optional(value, "sizeRampSeconds"),
                        value.has("directed") && value.get("directed").getAsBoolean(),
                        value.getAsJsonArray("color").get(0).getAsFloat(),
                        value.getAsJsonArray("color").get(1).getAsFloat(),
                        value.getAsJsonArray("color").get(2).getAsFloat(),
                        value.get("lighting").getAsBoolean(),
                        "particles_add".equals(value.get("material").getAsString()),
                        "particles_alpha".equals(value.get("material").getAsString()),
                        value.get("facing").getAsString(),
                        value.has("lengthLimit") ? value.get("lengthLimit").getAsFloat() : 24.0f));
            }
            // The expected keys are the registered ids' paths without the core, aerial_missile and
            // partner_ families. Any extra or missing row fails the load.
            Set<String> expected = PalCombatParticles.ids().stream()
                    .map(ResourceLocation::m_135815_)
                    .filter(id -> !id.endsWith(".core") && !id.startsWith("combat.aerial_missile.")
                            && !id.startsWith("combat.partner_"))
                    .collect(Collectors.toSet());
            if (!result.keySet().equals(expected)) {
                throw new IllegalStateException("Authored emitter behavior differs from registered combat particles");
            }
            // The returned map is unmodifiable.
            return Map.copyOf(result);
        } catch (Exception error) {
            throw new IllegalStateException("Could not load authored combat emitters", error);
        }
    }

    private static float optional(JsonObject row, String key) {
        return row.has(key) ? row.get(key).getAsFloat() : 0.0f;
    }

    /**
     * Returns a uniform value from low toward high. When low is greater than high, the range is
     * simply reversed.
     */
    private static float randomRange(ClientLevel level, float low, float high) {
        return low + level.f_46441_.m_188501_() * (high - low);
    }

    /**
     * The validity flag is true only when size, alpha, roll and all three velocity components are
     * finite.
     */
    private void observe(String event) {
        PalCombatVisualObserver.sample(emitterId, event, f_107212_, f_107213_, f_107214_,
                f_107224_, f_107225_, Float.isFinite(f_107663_) && Float.isFinite(f_107230_)
                        && Float.isFinite(f_107231_) && Double.isFinite(f_107215_)
                        && Double.isFinite(f_107216_) && Double.isFinite(f_107217_));
    }

    /**
     * Holds one authored row. width0/height0 are the start sizes, width1/height1 the end sizes,
     * ax/ay/az the acceleration, and spin and rate the degree ranges.
     */
    private record Behavior(float lifeMin, float lifeMax, float width0, float height0,
            float width1, float height1, float alpha, float fade, float speedMin,
            float speedMax, float ax, float ay, float az, float drag, float spinMin,
            float spinMax, float rateMin, float rateMax, float radius, boolean surface,
            boolean inward, float radiusSpread, float widthSpread, float heightSpread,
            float rampSeconds, boolean directed, float red, float green, float blue,
            boolean lighting, boolean additive, boolean alphaTest, String facing,
            float lengthLimit) {}
}
