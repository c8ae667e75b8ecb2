/*
 * Client particles for the trail and impact phases of a mounted Jetragon missile, each driven by a
 * Behavior row read once from a bundled JSON resource. provider maps a particle id to its phase,
 * or hands ids ending in ".core" to a separate core particle, and returns a factory. From the row,
 * the constructor randomises life, spin, a spawn offset on or inside a sphere, and a radial
 * velocity. Each tick grows the size, fades the alpha, adds acceleration and applies drag.
 * Rendering builds a camera-facing quad from the interpolated position and roll, and every stage
 * is reported to PalCombatVisualObserver.
 */
package com.evbeza.common.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PalJetragonParticles extends TextureSheetParticle {
	private final Behavior behavior;
	/**
	 * Life in seconds, drawn between the row's minimum and maximum; age is compared against
	 * sourceLife * 20.
	 */
	private final float sourceLife;
	private final float spinRate;
	/**
	 * Tag passed to the observer, built from the phase, for example "combat.aerial_missile.trail".
	 */
	private final String emitterId;

	private PalJetragonParticles(ClientLevel level, double x, double y, double z, SpriteSet sprites, String phase) {
		super(level, x, y, z);
		this.emitterId = "combat.aerial_missile." + phase;
		this.behavior = BEHAVIORS.get(phase);
		// Fails at once on a phase that has no loaded row.
		if (behavior == null) throw new IllegalStateException("Unknown mounted Jetragon emitter: " + phase);
		this.sourceLife = range(level, behavior.lifeMin(), behavior.lifeMax());
		// Seconds times 20, rounded up, with a floor of 1: a 0.42 s life gives ceil(8.4) = 9, and
		// 0 s still gives 1.
		this.f_107225_ = Math.max(1, (int)Math.ceil(sourceLife * 20.0F));
		this.spinRate = range(level, behavior.rateMin(), behavior.rateMax());
		this.f_107219_ = false;
		this.f_107226_ = 0.0F;
		this.f_172258_ = 1.0F;
		this.m_107253_(behavior.red(), behavior.green(), behavior.blue());
		this.f_107230_ = behavior.alpha();
		this.f_107663_ = Math.max(behavior.width0(), behavior.height0());
		PalCombatSourceMath.Point sourceRadial = PalCombatSourceMath.sphere(level.f_46441_.m_188500_(), level.f_46441_.m_188500_());
		Vec3 radial = new Vec3(sourceRadial.x(), sourceRadial.y(), sourceRadial.z());
		// A surface emitter places every particle on the sphere of the given radius. Otherwise the
		// cube root of a uniform draw spreads particles evenly through the volume, so a draw of
		// 0.125 puts a particle at half the radius.
		double radius = behavior.radius() * (behavior.surface() ? 1.0 : Math.cbrt(level.f_46441_.m_188500_()));
		this.m_107264_(x + radial.f_82479_ * radius, y + radial.f_82480_ * radius, z + radial.f_82481_ * radius);
		// The previous position is set to the offset spawn point so that the first frame's
		// interpolation in render starts there and not at the emitter centre.
		this.f_107209_ = f_107212_;
		this.f_107210_ = f_107213_;
		this.f_107211_ = f_107214_;
		// Velocity points along the same radial direction, flipped toward the centre when inward
		// is set; the speed is divided by 20 to give a per-tick step.
		Vec3 velocity = radial.m_82490_((behavior.inward() ? -1 : 1) * range(level, behavior.speedMin(), behavior.speedMax()) / 20.0);
		this.f_107215_ = velocity.f_82479_;
		this.f_107216_ = velocity.f_82480_;
		this.f_107217_ = velocity.f_82481_;
		this.f_107231_ = (float)Math.toRadians(range(level, behavior.spinMin(), behavior.spinMax()));
		this.f_107204_ = f_107231_;
		this.m_108335_(sprites);
		// The box is a cube whose half side is the largest of all four size values, so it covers
		// the quad at every stage of its growth.
		double extent = Math.max(Math.max(behavior.width0(), behavior.width1()), Math.max(behavior.height0(), behavior.height1()));
		this.m_107259_(new AABB(f_107212_ - extent, f_107213_ - extent, f_107214_ - extent, f_107212_ + extent, f_107213_ + extent, f_107214_ + extent));
		observe("created");
	}

	public static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites, String id) {
		// Ids ending in ".core" are handled by PalCombatCoreParticle and never build this class.
		// Any other id uses the text after its last dot as the phase, so "x.impact" gives
		// "impact".
		if (id.endsWith(".core")) return PalCombatCoreParticle.provider();
		String phase = id.substring(id.lastIndexOf('.') + 1);
		if (!BEHAVIORS.containsKey(phase)) throw new IllegalArgumentException("Unknown mounted missile particle " + id);
		return (type, level, x, y, z, dx, dy, dz) -> new PalJetragonParticles(level, x, y, z, sprites, phase);
	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	@Override
	public int m_6355_(float partialTick) {
		// Unlit emitters use a fixed packed light value instead of the light at the particle's
		// position.
		return behavior.lighting() ? super.m_6355_(partialTick) : 0xF000F0;
	}

	@Override
	public void m_6257_(double dx, double dy, double dz) {
		// Each coordinate is moved through translatedCoordinate, and the bounding box is shifted
		// by the same deltas to stay in step.
		f_107212_ = PalCombatSourceMath.translatedCoordinate(f_107212_, dx);
		f_107213_ = PalCombatSourceMath.translatedCoordinate(f_107213_, dy);
		f_107214_ = PalCombatSourceMath.translatedCoordinate(f_107214_, dz);
		this.m_107259_(m_107277_().m_82386_(dx, dy, dz));
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		// Removal follows the fractional sourceLife, so a 0.42 s particle is removed once age
		// reaches 8.4, that is at age 9.
		if (f_107224_ >= sourceLife * 20.0F) m_107274_();
		// A removed particle skips the rest of the update and reports "expired" instead of "tick".
		if (!m_107276_()) {
			observe("expired");
			return;
		}
		float progress = PalCombatSourceMath.progress(f_107224_, sourceLife);
		f_107663_ = Math.max(
			PalCombatSourceMath.size(f_107224_, sourceLife, behavior.width0(), behavior.width1(), 0, 0, 0),
			PalCombatSourceMath.size(f_107224_, sourceLife, behavior.height0(), behavior.height1(), 0, 0, 0)
		);
		// A negative fade turns fading off. Otherwise alpha scales by (1 - progress) * fade
		// clamped to 0..1, so with fade 2 the alpha stays full up to progress 0.5, then falls to 0
		// as progress reaches 1.
		f_107230_ = behavior.alpha() * (behavior.fade() < 0.0F ? 1.0F : Mth.m_14036_((1.0F - progress) * behavior.fade(), 0.0F, 1.0F));
		// Acceleration is divided by 400 (20 squared) to turn a per-second-squared value into a
		// per-tick velocity change.
		f_107215_ += behavior.ax() / 400.0;
		f_107216_ += behavior.ay() / 400.0;
		f_107217_ += behavior.az() / 400.0;
		// Drag decays exponentially: each tick multiplies velocity by exp(-drag/20), so a drag of
		// 20 leaves about 0.37 of the velocity per tick.
		double drag = Math.exp(-behavior.drag() / 20.0);
		f_107215_ *= drag;
		f_107216_ *= drag;
		f_107217_ *= drag;
		// The old roll is saved before advancing so that render can interpolate between the two;
		// spinRate in degrees per second becomes radians per tick.
		f_107204_ = f_107231_;
		f_107231_ += (float)Math.toRadians(spinRate / 20.0F);
		observe("tick");
	}

	@Override
	public void m_5744_(VertexConsumer vertices, Camera camera, float partialTick) {
		// Frames past the fractional end of life are skipped, so a particle that is still waiting
		// for its removal tick never shows.
		if (f_107224_ + partialTick >= sourceLife * 20.0F) return;
		float progress = PalCombatSourceMath.progress(f_107224_ + partialTick, sourceLife);
		float halfWidth = PalCombatSourceMath.size(f_107224_ + partialTick, sourceLife, behavior.width0(), behavior.width1(), 0, 0, 0);
		float halfHeight = PalCombatSourceMath.size(f_107224_ + partialTick, sourceLife, behavior.height0(), behavior.height1(), 0, 0, 0);
		float opacity = behavior.alpha() * (behavior.fade() < 0.0F ? 1.0F : Mth.m_14036_((1.0F - progress) * behavior.fade(), 0.0F, 1.0F));
		Vec3 world = new Vec3(Mth.m_14139_(partialTick, f_107209_, f_107212_), Mth.m_14139_(partialTick, f_107210_, f_107213_), Mth.m_14139_(partialTick, f_107211_, f_107214_));
		Vec3 center = world.m_82546_(camera.m_90583_());
		// toward runs from the particle to the camera, and the negated camera look vector is
		// passed to lookAt as a fallback direction.
		Vec3 toward = camera.m_90583_().m_82546_(world);
		Vector3f fallback = new Vector3f(camera.m_252775_()).negate();
		PalCombatSourceMath.Basis basis = PalCombatSourceMath.lookAt(new PalCombatSourceMath.Point(toward.f_82479_, toward.f_82480_, toward.f_82481_), new PalCombatSourceMath.Point(fallback.x, fallback.y, fallback.z), Mth.m_14179_(partialTick, f_107204_, f_107231_));
		Vector3f[] corners = {
			new Vector3f(-halfWidth, -halfHeight, 0),
			new Vector3f(-halfWidth, halfHeight, 0),
			new Vector3f(halfWidth, halfHeight, 0),
			new Vector3f(halfWidth, -halfHeight, 0)
		};
		// Each corner is rebuilt in camera-relative space from the basis right and up axes, scaled
		// by the half sizes.
		for (Vector3f corner : corners) {
			PalCombatSourceMath.Point at = basis.right().scale(corner.x).add(basis.up().scale(corner.y));
			corner.set((float)(center.f_82479_ + at.x()), (float)(center.f_82480_ + at.y()), (float)(center.f_82481_ + at.z()));
		}
		int light = m_6355_(partialTick);
		// From the basis and the direction to the camera, reverseWinding decides whether
		// cornerIndex emits the four corners in reverse order.
		boolean reversed = PalCombatSourceMath.reverseWinding(basis.right(), basis.up(), new PalCombatSourceMath.Point(toward.f_82479_, toward.f_82480_, toward.f_82481_));
		for (int step = 0; step < 4; step++) {
			int corner = PalCombatSourceMath.cornerIndex(step, reversed);
			// U comes from billboardU for the corner. Corners 1 and 2, which have a positive
			// halfHeight, take one V bound, and corners 0 and 3 take the other.
			vertex(vertices, corners[corner], PalCombatSourceMath.billboardU(corner) == 0 ? m_5970_() : m_5952_(), corner == 1 || corner == 2 ? m_5951_() : m_5950_(), light, opacity);
		}
		observe("rendered");
	}

	private void vertex(VertexConsumer vertices, Vector3f at, float u, float v, int light, float opacity) {
		vertices.m_5483_(at.x(), at.y(), at.z()).m_7421_(u, v).m_85950_(f_107227_, f_107228_, f_107229_, opacity).m_85969_(light).m_5752_();
	}

	/**
	 * Uniform float between min and max from the level's random source; equal bounds give a fixed
	 * value.
	 */
	private static float range(ClientLevel level, float min, float max) {
		return min + level.f_46441_.m_188501_() * (max - min);
	}

	private record Behavior(float lifeMin, float lifeMax, float width0, float height0, float width1, float height1, float alpha, float fade, float speedMin, float speedMax, float ax, float ay, float az, float drag, float spinMin, float spinMax, float rateMin, float rateMax, float radius, boolean surface, boolean inward, float red, float green, float blue, boolean lighting) {}

	/**
	 * Loaded once when the class initialises, so a missing file, a wrong schema or a malformed row
	 * throws at that point.
	 */
	private static final Map<String, Behavior> BEHAVIORS = load();

	private static Map<String, Behavior> load() {
		// The schema must be 1, and only the "trail" and "impact" rows are read.
		try (InputStream stream = PalJetragonParticles.class.getResourceAsStream("/assets/palforge/metadata/jetragon_mount.json")) {
			if (stream == null) throw new IllegalStateException("Missing authored mounted missile emitters");
			JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			if (root.get("schema").getAsInt() != 1) throw new IllegalStateException("Unknown mounted missile schema");
			return Map.of(
				"trail", behavior(root.getAsJsonObject("trail")),
				"impact", behavior(root.getAsJsonObject("impact"))
			);
		} catch (IOException failure) {
			throw new IllegalStateException("Cannot load mounted missile emitters", failure);
		}
	}

	private static Behavior behavior(JsonObject row) {
		// life holds [min, max], size0 and size1 hold [width, height], accel holds [x, y, z] and
		// color holds [r, g, b]. spin holds two pairs: an initial angle range in degrees, then a
		// spin-rate range in degrees per second.
		JsonArray life = row.getAsJsonArray("life"), start = row.getAsJsonArray("size0"), end = row.getAsJsonArray("size1"), speed = row.getAsJsonArray("speed"), accel = row.getAsJsonArray("accel"), spin = row.getAsJsonArray("spin"), initial = spin.get(0).getAsJsonArray(), rate = spin.get(1).getAsJsonArray(), color = row.getAsJsonArray("color");
		// Only the "lookat_xyz" facing is accepted, which matches the camera-facing quad built in
		// render.
		if (!"lookat_xyz".equals(row.get("facing").getAsString())) throw new IllegalStateException("Mounted emitter facing changed");
		return new Behavior(life.get(0).getAsFloat(), life.get(1).getAsFloat(), start.get(0).getAsFloat(), start.get(1).getAsFloat(), end.get(0).getAsFloat(), end.get(1).getAsFloat(), row.get("alpha").getAsFloat(), row.get("fade").getAsFloat(), speed.get(0).getAsFloat(), speed.get(1).getAsFloat(), accel.get(0).getAsFloat(), accel.get(1).getAsFloat(), accel.get(2).getAsFloat(), row.get("drag").getAsFloat(), initial.get(0).getAsFloat(), initial.get(1).getAsFloat(), rate.get(0).getAsFloat(), rate.get(1).getAsFloat(), row.get("radius").getAsFloat(), row.get("surface").getAsBoolean(), row.get("inward").getAsBoolean(), color.get(0).getAsFloat(), color.get(1).getAsFloat(), color.get(2).getAsFloat(), row.get("lighting").getAsBoolean());
	}

	private void observe(String event) {
		// The final flag is true only when size, alpha, roll and all three velocity components are
		// finite.
		PalCombatVisualObserver.sample(emitterId, event, f_107212_, f_107213_, f_107214_, f_107224_, f_107225_, Float.isFinite(f_107663_) && Float.isFinite(f_107230_) && Float.isFinite(f_107231_) && Double.isFinite(f_107215_) && Double.isFinite(f_107216_) && Double.isFinite(f_107217_));
	}
}
