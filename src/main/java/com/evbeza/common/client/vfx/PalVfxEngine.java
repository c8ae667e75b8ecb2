/*
 * Runs a client-side particle effect system from JSON effect definitions, which are looked up by
 * id and cached. Emitters hold particles, and each client tick they fire timeline events, emit
 * bursts and steady streams, and move their particles. The render pass draws every live particle
 * as a textured camera-relative quad. Shared static state (the emitter list, the global particle
 * count, the current level) is wiped whenever the client level changes or goes away, so effects
 * never outlive their world. Spawn, tick and render all read and change this static state with no
 * locking, and tick snapshots the emitter list because events can spawn emitters mid-update.
 */
package com.evbeza.common.client.vfx;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PalVfxEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(PalVfxEngine.class);
    private static final int MAX_PARTICLES = 6000;
    private static final int MAX_EMITTERS = 1200;
    /**
     * Cache of parsed definitions by id. A failed or missing load is stored as Optional.empty, so
     * it is not retried until clearDefinitions is called.
     */
    private static final Map<String, Optional<PalVfxDefinition>> DEFINITIONS = new HashMap<>();
    private static final List<Emitter> EMITTERS = new ArrayList<>();
    private static final Random RANDOM = new Random();
    /**
     * Live particles across all emitters, capped by MAX_PARTICLES. It goes up in emit, goes down
     * when a particle expires, and is reset to zero whenever the emitter list is wiped.
     */
    private static int particleCount;
    /**
     * Simulated seconds, advanced 0.05 per tick only while a level exists and the game is not
     * paused.
     */
    private static double clock;
    /**
     * The level the current emitters belong to. When it differs from the client's level, the
     * emitters are discarded.
     */
    private static ClientLevel level;

    private PalVfxEngine() {
    }

    public static Optional<PalVfxDefinition> definition(String id) {
        return DEFINITIONS.computeIfAbsent(id, PalVfxEngine::load);
    }

    public static boolean has(String id) {
        return definition(id).isPresent();
    }

    /**
     * Splits the id at its first colon, with "palforge" as the namespace when there is none. For
     * example, "foo:bar/baz" resolves to namespace foo, path bedrock_vfx/bar/baz.json. Any
     * exception in lookup, reading or parsing is logged and turned into an empty result.
     */
    private static Optional<PalVfxDefinition> load(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "palforge" : id.substring(0, colon);
        String name = colon < 0 ? id : id.substring(colon + 1);
        try {
            ResourceLocation location = new ResourceLocation(namespace, "bedrock_vfx/" + name + ".json");
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(location);
            if (resource.isEmpty()) {
                return Optional.empty();
            }
            try (InputStreamReader reader = new InputStreamReader(resource.get().m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                return Optional.of(PalVfxDefinition.parse(json));
            }
        } catch (Exception error) {
            LOGGER.warn("EvbeZa VFX {} could not be read: {}", id, error.toString());
            return Optional.empty();
        }
    }

    public static void clearDefinitions() {
        DEFINITIONS.clear();
    }

    /**
     * Returns null when there is no level, when the definition is unknown, or when 1200 emitters
     * already exist. Callers must handle null. A non-null anchor makes the emitter follow a moving
     * position instead of staying at the given point.
     */
    public static Emitter spawn(String id, Vec3 at, Map<String, Double> vars, Supplier<Vec3> anchor) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return null;
        }
        // A new level invalidates every existing emitter and particle, so they are dropped before
        // this emitter joins the list.
        if (mc.f_91073_ != level) {
            EMITTERS.clear();
            particleCount = 0;
            level = mc.f_91073_;
        }
        Optional<PalVfxDefinition> def = definition(id);
        if (def.isEmpty() || EMITTERS.size() >= MAX_EMITTERS) {
            return null;
        }
        Emitter emitter = new Emitter(def.get(), at, vars == null ? Map.of() : vars, anchor);
        EMITTERS.add(emitter);
        // Counts emitters created per definition id. The count is never reset here.
        SPAWNED.merge(def.get().id, 1L, Long::sum);
        return emitter;
    }

    /**
     * Scales particle counts by the client particle setting: ALL gives 1.0, DECREASED gives 0.6,
     * and anything else gives 0.3.
     */
    private static double density() {
        ParticleStatus status = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
        return status == ParticleStatus.ALL ? 1.0 : status == ParticleStatus.DECREASED ? 0.6 : 0.3;
    }

    public static void tick(Minecraft mc) {
        // While paused the simulation freezes, but emitters are kept. They are cleared only when
        // no level exists.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            if (mc.f_91073_ == null) {
                EMITTERS.clear();
                particleCount = 0;
                level = null;
            }
            return;
        }
        if (mc.f_91073_ != level) {
            EMITTERS.clear();
            particleCount = 0;
            level = mc.f_91073_;
        }
        // Fixed step of one twentieth of a second per tick, regardless of real frame timing.
        double dt = 0.05;
        clock += dt;
        PalVfxFlights.tick(mc.f_91073_);
        // Iterates a copy because timeline events inside Emitter.tick call spawn, which appends to
        // EMITTERS. Iterating the live list would fail on that change. Emitters added this way are
        // first ticked on the next call.
        List<Emitter> snapshot = new ArrayList<>(EMITTERS);
        for (Emitter emitter : snapshot) {
            emitter.tick(dt);
        }
        // Removal happens after all ticks, so an emitter finishing this tick is still dropped in
        // the same call.
        Iterator<Emitter> it = EMITTERS.iterator();
        while (it.hasNext()) {
            if (it.next().finished()) {
                it.remove();
            }
        }
    }

    /**
     * An emitter's lifetime runs in this order: construction fires creation and time-zero events
     * and the instant burst; each tick then fires due timeline events, emits steadily while its
     * active time lasts, and advances its particles; it is removed once finished.
     */
    public static final class Emitter {
        final PalVfxDefinition def;
        final PalMolang.Env env;
        final Vec3 origin;
        Supplier<Vec3> anchor;
        Vec3 lastAnchor;
        final List<Particle> particles = new ArrayList<>();
        double age;
        /**
         * Active duration in seconds, evaluated once at creation and never below zero. It bounds
         * steady emission and, with the timeline, the emitter's end.
         */
        double active;
        /**
         * Fractional particles carried between ticks by steady emission.
         */
        double accumulator;
        boolean instantDone;
        boolean stopped;
        /**
         * Index of the next timeline entry not yet fired. The timeline is walked in list order.
         */
        int timelineIndex;

        Emitter(PalVfxDefinition def, Vec3 at, Map<String, Double> vars, Supplier<Vec3> anchor) {
            this.def = def;
            // The caller's variable map is copied, so later writes by this emitter's expressions
            // do not reach the caller's map.
            this.env = new PalMolang.Env(new HashMap<>(vars));
            this.anchor = anchor;
            this.origin = at;
            this.lastAnchor = anchor != null ? anchor.get() : at;
            for (int i = 0; i < 4; i++) {
                env.random[i] = RANDOM.nextDouble();
            }
            // Random slots are filled before active is evaluated, so the active expression can
            // depend on them.
            this.active = Math.max(0.0, def.active.eval(env));
            env.emitterLife = active;
            for (String event : def.creation) {
                fire(event);
            }
            // Timeline entries at time zero, within 1e-6, fire immediately rather than waiting a
            // tick.
            while (timelineIndex < def.timeline.size()
                    && def.timeline.get(timelineIndex).getKey() <= 1.0e-6) {
                for (String event : def.timeline.get(timelineIndex).getValue()) {
                    fire(event);
                }
                timelineIndex++;
            }
            burst();
        }

        /**
         * Emits the instant count once, scaled by density. Additive effects never drop below half
         * density. For example, a count of 10 at density 0.3 gives 3 particles when blended but 5
         * when additive. A count of at least 1 always yields at least one particle, so a count of
         * 1 at density 0.3, which rounds to 0, still emits 1.
         */
        private void burst() {
            if (stopped || def.instantCount == null || instantDone) {
                return;
            }
            instantDone = true;
            double count = Math.max(0.0, def.instantCount.eval(env));
            int n = (int) Math.round(count
                    * (def.additive ? Math.max(0.5, density()) : density()));
            if (count >= 1.0) {
                n = Math.max(1, n);
            }
            for (int i = 0; i < n; i++) {
                emit();
            }
        }

        /**
         * Freezes the emitter at its current position and ends all emission. Existing particles
         * keep living until their own lifetimes end, and the emitter is finished once none remain.
         */
        public void stop() {
            this.stopped = true;
            if (anchor != null) {
                lastAnchor = position();
            }
            anchor = null;
        }

        /**
         * Reads the anchor when there is one. If the anchor returns null, the last known position
         * is kept, with the spawn point as the final fallback.
         */
        Vec3 position() {
            if (anchor != null) {
                Vec3 p = anchor.get();
                if (p != null) {
                    lastAnchor = p;
                }
            }
            return lastAnchor != null ? lastAnchor : origin;
        }

        /**
         * Events name other effects. Firing one spawns a child emitter at this emitter's position,
         * with this emitter's variables and the same anchor, so the child follows the same target.
         * Unknown event names are ignored.
         */
        void fire(String event) {
            String effect = def.events.get(event);
            if (effect == null) {
                return;
            }
            Vec3 at = position();
            Emitter child = spawn(effect, at, env.vars, anchor);
            if (child == null) {
                return;
            }
        }

        void tick(double dt) {
            age += dt;
            env.emitterAge = age;
            // The walk stops at the first entry whose time is still ahead, so entries are reached
            // correctly only if the timeline is in ascending time order.
            while (timelineIndex < def.timeline.size()
                    && def.timeline.get(timelineIndex).getKey() <= age + 1.0e-6) {
                for (String event : def.timeline.get(timelineIndex).getValue()) {
                    fire(event);
                }
                timelineIndex++;
            }
            double density = density();
            if (!stopped) {
                burst();
                // Steady emission runs only while age is within the active duration. For example,
                // a rate of 20 per second at density 0.6 adds 0.6 per tick, giving roughly one
                // particle every other tick.
                if (def.steadyRate != null && age <= active + 1.0e-6) {
                    accumulator += Math.max(0.0, def.steadyRate.eval(env)) * density * dt;
                    int cap = (int) Math.max(1, def.steadyMax.eval(env));
                    // Whole units are consumed even when the per-emitter cap is reached, so
                    // particles over the cap are dropped rather than saved for later.
                    while (accumulator >= 1.0) {
                        accumulator -= 1.0;
                        if (particles.size() < cap) {
                            emit();
                        }
                    }
                }
            }
            // Particles advance even after the emitter is stopped, using the current or last known
            // position.
            Vec3 here = position();
            Iterator<Particle> it = particles.iterator();
            while (it.hasNext()) {
                Particle p = it.next();
                if (!p.tick(dt, here)) {
                    it.remove();
                    particleCount--;
                }
            }
        }

        /**
         * The end time is the later of the active duration and the last timeline entry. For
         * example, with active 2.0 and a last key of 1.5, the emitter is finished once age exceeds
         * 2.05 and no particles remain. A stopped emitter only waits for its particles.
         */
        boolean finished() {
            double end = Math.max(
                    active,
                    def.timeline.isEmpty() ? 0.0 : def.timeline.get(def.timeline.size() - 1).getKey());
            return (stopped || age > end + 0.05) && particles.isEmpty();
        }

        /**
         * Emission silently does nothing once 6000 particles exist across all emitters.
         */
        void emit() {
            if (particleCount >= MAX_PARTICLES) {
                return;
            }
            Particle p = new Particle(this);
            particles.add(p);
            particleCount++;
        }
    }

    /**
     * A particle keeps its position of the previous tick (px, py, pz) and of the current tick (x,
     * y, z), so rendering can interpolate between them.
     */
    static final class Particle {
        final Emitter emitter;
        final PalMolang.Env env;
        final double life;
        double x;
        double y;
        double z;
        double px;
        double py;
        double pz;
        double vx;
        double vy;
        double vz;
        /**
         * Spawn offset from the emitter, fixed when the particle is created.
         */
        final double lx;
        final double ly;
        final double lz;
        double rotation;
        double rotationRate;
        double prevRotation;

        Particle(Emitter e) {
            this.emitter = e;
            PalVfxDefinition d = e.def;
            // Each particle gets its own expression environment with its own random slots. Age
            // starts at zero, so spawn-time expressions see a newborn particle.
            this.env = new PalMolang.Env(e.env.vars);
            for (int i = 0; i < 4; i++) {
                env.random[i] = RANDOM.nextDouble();
            }
            env.age = 0.0;
            env.emitterAge = e.age;

            double[] offset = {d.offset[0].eval(env), d.offset[1].eval(env), d.offset[2].eval(env)};
            double[] local = offset.clone();
            double[] dir = new double[] {0.0, 0.0, 0.0};
            switch (d.shape) {
                case SPHERE -> {
                    double r = d.radius.eval(env);
                    double[] u = unitSphere();
                    // The cube root spreads points evenly through the sphere's volume, and surface
                    // mode puts them all on the shell.
                    double dist = d.surface ? r : r * Math.cbrt(RANDOM.nextDouble());
                    for (int i = 0; i < 3; i++) {
                        local[i] += u[i] * dist;
                    }
                    // Direction mode 1 points the initial direction inward instead of outward.
                    dir = d.direction == 1 ? new double[] {-u[0], -u[1], -u[2]} : u;
                }
                case DISC -> {
                    double r = d.radius.eval(env);
                    double a = RANDOM.nextDouble() * Math.PI * 2.0;
                    // The square root spreads points evenly over the disc's area. The disc lies in
                    // the horizontal plane.
                    double dist = d.surface ? r : r * Math.sqrt(RANDOM.nextDouble());
                    local[0] += Math.cos(a) * dist;
                    local[2] += Math.sin(a) * dist;
                    dir = d.direction == 1
                            ? new double[] {-Math.cos(a), 0.0, -Math.sin(a)}
                            : new double[] {Math.cos(a), 0.0, Math.sin(a)};
                }
                case BOX -> {
                    for (int i = 0; i < 3; i++) {
                        local[i] += (RANDOM.nextDouble() * 2.0 - 1.0) * d.boxHalf[i].eval(env);
                    }
                    dir = unitSphere();
                }
                default -> {
                }
            }
            if (d.direction == 2 && d.directionVector != null) {
                dir = new double[] {
                    d.directionVector[0].eval(env),
                    d.directionVector[1].eval(env),
                    d.directionVector[2].eval(env),
                };
            } else if (d.direction == 3) {
                dir = new double[] {0.0, 0.0, 0.0};
            }
            // A zero direction, as in mode 3 or the default shape, leaves velocity at zero
            // whatever the speed is.
            double n = Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
            double speed = d.speed.eval(env);
            if (n > 1.0e-9) {
                vx = dir[0] / n * speed;
                vy = dir[1] / n * speed;
                vz = dir[2] / n * speed;
            }
            lx = local[0];
            ly = local[1];
            lz = local[2];
            Vec3 base = e.position();
            // In local mode the stored position is relative to the emitter and is converted to
            // world space only in at(). Otherwise the emitter's position at spawn is baked in.
            if (d.localPosition) {
                x = lx;
                y = ly;
                z = lz;
            } else {
                x = base.f_82479_ + lx;
                y = base.f_82480_ + ly;
                z = base.f_82481_ + lz;
            }
            if (d.parametric != null) {
                applyParametric(d.localPosition ? Vec3.f_82478_ : base);
            }
            px = x;
            py = y;
            pz = z;
            // Lifetime is at least 0.02 seconds. Because one tick adds 0.05, such a particle
            // expires on its first tick.
            life = Math.max(0.02, d.life.eval(env));
            env.life = life;
            rotation = d.rotation.eval(env);
            rotationRate = d.rotationRate.eval(env);
            prevRotation = rotation;
        }

        /**
         * Rejection sampling: a random point in the cube is kept only if it lies inside the unit
         * ball and is not almost zero, then scaled to unit length. About 52 percent of tries
         * succeed.
         */
        private static double[] unitSphere() {
            double a;
            double b;
            double c;
            double n;
            do {
                a = RANDOM.nextDouble() * 2.0 - 1.0;
                b = RANDOM.nextDouble() * 2.0 - 1.0;
                c = RANDOM.nextDouble() * 2.0 - 1.0;
                n = a * a + b * b + c * c;
            } while (n > 1.0 || n <= 1.0e-6);
            n = Math.sqrt(n);
            return new double[] {a / n, b / n, c / n};
        }

        /**
         * Parametric motion replaces the position outright each tick instead of integrating
         * velocity.
         */
        private void applyParametric(Vec3 base) {
            PalVfxDefinition d = emitter.def;
            x = base.f_82479_ + d.parametric[0].eval(env);
            y = base.f_82480_ + d.parametric[1].eval(env);
            z = base.f_82481_ + d.parametric[2].eval(env);
        }

        /**
         * Returns false once age exceeds life, and the caller then removes the particle. The
         * previous values are saved first, so interpolation stays continuous up to that point.
         */
        boolean tick(double dt, Vec3 emitterPos) {
            px = x;
            py = y;
            pz = z;
            prevRotation = rotation;
            env.age += dt;
            env.emitterAge = emitter.age;
            if (env.age > life) {
                return false;
            }
            PalVfxDefinition d = emitter.def;
            if (d.parametric != null) {
                applyParametric(d.localPosition ? Vec3.f_82478_ : emitterPos);
            } else {
                // Velocity is updated before position, with drag acting as linear damping. For
                // example, a drag of 2, vx of 10 and no acceleration give vx 9 after one step.
                double drag = d.drag.eval(env);
                vx += (d.acceleration[0].eval(env) - drag * vx) * dt;
                vy += (d.acceleration[1].eval(env) - drag * vy) * dt;
                vz += (d.acceleration[2].eval(env) - drag * vz) * dt;
                double nx = x + vx * dt;
                double ny = y + vy * dt;
                double nz = z + vz * dt;
                // Collision is skipped in local mode, because positions there are not world
                // coordinates.
                if (d.collision && level != null && !d.localPosition) {
                    BlockPos below = BlockPos.m_274561_(nx, ny, nz);
                    if (!level.m_8055_(below).m_60812_(level, below).m_83281_()) {
                        if (d.expireOnContact) {
                            return false;
                        }
                        double bounce = d.restitution.eval(env);
                        // Only a falling particle bounces. It is lifted just above the block's
                        // floor, so ny 63.7 becomes 64.001, and its vertical speed is reversed and
                        // scaled by restitution.
                        if (vy < 0) {
                            ny = Math.floor(ny) + 1.001;
                            vy = -vy * bounce;
                        }
                        // Horizontal speed is slowed on contact. The factor never goes below zero,
                        // so a large drag stops the particle rather than reversing it.
                        double slow = Math.max(0.0, 1.0 - d.collisionDrag.eval(env) * dt);
                        vx *= slow;
                        vz *= slow;
                    }
                }
                x = nx;
                y = ny;
                z = nz;
            }
            rotation += rotationRate * dt;
            return true;
        }

        /**
         * Blends the previous and current tick positions by the frame fraction. For example,
         * partial 0.5 lands halfway. Local-mode positions are offset by the emitter position
         * passed in.
         */
        Vec3 at(float partial, Vec3 emitterPos) {
            double ix = px + (x - px) * partial;
            double iy = py + (y - py) * partial;
            double iz = pz + (z - pz) * partial;
            if (emitter.def.localPosition) {
                return new Vec3(emitterPos.f_82479_ + ix, emitterPos.f_82480_ + iy, emitterPos.f_82481_ + iz);
            }
            return new Vec3(ix, iy, iz);
        }
    }

    /**
     * distance holds the squared distance to the camera, which is used only for sorting.
     */
    private record Quad(Particle p, Vec3 at, double distance) {
    }

    /**
     * Particles are grouped by texture, separately for additive and blended effects, so each
     * texture is drawn in a single batch.
     */
    public static void render(PoseStack pose, Camera camera, float partial) {
        if (particleCount <= 0 || level == null) {
            return;
        }
        Vec3 cam = camera.m_90583_();
        Map<ResourceLocation, List<Quad>> additive = new HashMap<>();
        Map<ResourceLocation, List<Quad>> blended = new HashMap<>();
        for (Emitter e : EMITTERS) {
            if (e.particles.isEmpty()) {
                continue;
            }
            Vec3 base = e.position();
            Map<ResourceLocation, List<Quad>> bucket = e.def.additive ? additive : blended;
            boolean drawn = false;
            for (Particle p : e.particles) {
                Vec3 at = p.at(partial, base);
                double d2 = at.m_82557_(cam);
                // Skip particles farther than 96 blocks from the camera
                if (d2 > 96 * 96) {
                    continue;
                }
                bucket.computeIfAbsent(e.def.texture, k -> new ArrayList<>()).add(new Quad(p, at, d2));
                drawn = true;
            }
            if (drawn) {
                // Counts, per definition id, the frames in which an emitter had at least one
                // particle within range.
                RENDERED.merge(e.def.id, 1L, Long::sum);
            }
        }
        Minecraft mc = Minecraft.m_91087_();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_252931_(pose.m_85850_().m_252922_());
        RenderSystem.applyModelViewMatrix();
        mc.f_91063_.m_109154_().m_109896_();
        RenderSystem.enableDepthTest();
        // Depth is tested so the world hides particles, but not written, so particles do not hide
        // one another.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::m_172829_);
        try {
            RenderSystem.defaultBlendFunc();
            for (Map.Entry<ResourceLocation, List<Quad>> entry : blended.entrySet()) {
                // Blended quads are drawn far to near, so nearer translucent quads blend over
                // farther ones. Additive blending does not depend on order, so those lists are not
                // sorted.
                entry.getValue().sort((a, b) -> Double.compare(b.distance(), a.distance()));
                draw(entry.getKey(), entry.getValue(), camera, cam, partial);
            }
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            for (Map.Entry<ResourceLocation, List<Quad>> entry : additive.entrySet()) {
                draw(entry.getKey(), entry.getValue(), camera, cam, partial);
            }
        } finally {
            // State is restored in finally, including the model-view stack change and the call
            // paired with the one before the try, so an exception while drawing does not leave it
            // altered.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            mc.f_91063_.m_109154_().m_109891_();
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static void draw(ResourceLocation texture, List<Quad> quads, Camera camera, Vec3 cam, float partial) {
        RenderSystem.setShaderTexture(0, texture);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        for (Quad q : quads) {
            vertices(buffer, q, camera, cam, partial);
        }
        tesselator.m_85914_();
    }

    private static void vertices(BufferBuilder buffer, Quad q, Camera camera, Vec3 cam, float partial) {
        Particle p = q.p();
        PalVfxDefinition d = p.emitter.def;
        PalMolang.Env env = p.env;
        double savedAge = env.age;
        // Expressions see an age that is interpolated for this frame, one tick back plus the
        // partial fraction, clamped to the lifetime. For example, age 0.30 at partial 0.4 gives
        // 0.27. The real age is restored on both exit paths.
        env.age = Math.min(p.life, Math.max(0.0, env.age - 0.05 + partial * 0.05));
        float[] rgba = color(d, env);
        if (rgba[3] <= 0.003f) {
            env.age = savedAge;
            return;
        }
        float sx = (float) d.width.eval(env);
        float sy = (float) d.height.eval(env);
        double u0 = d.uv[0].eval(env);
        double v0 = d.uv[1].eval(env);
        double us = d.uvSize[0].eval(env);
        double vs = d.uvSize[1].eval(env);
        if (d.flipbook) {
            // Stretch mode spreads all frames over the lifetime: life 1.0, 8 frames, age 0.3 gives
            // frame 2. Otherwise frames advance at a fixed rate: 10 fps at age 0.3 gives frame 3.
            int frame = d.flipStretch
                    ? (int) Math.floor(env.age / p.life * d.flipFrames)
                    : (int) Math.floor(env.age * d.flipFps);
            // Looping wraps the frame index, and non-looping holds the last frame.
            frame = d.flipLoop
                    ? Math.floorMod(frame, d.flipFrames)
                    : Math.min(d.flipFrames - 1, Math.max(0, frame));
            u0 += d.flipStep[0] * frame;
            v0 += d.flipStep[1] * frame;
        }
        // UV values in texture pixels are divided by the texture size to give the 0 to 1 range.
        float uA = (float) (u0 / d.textureWidth);
        float uB = (float) ((u0 + us) / d.textureWidth);
        float vA = (float) (v0 / d.textureHeight);
        float vB = (float) ((v0 + vs) / d.textureHeight);
        double rot = Math.toRadians(p.prevRotation + (p.rotation - p.prevRotation) * partial);
        env.age = savedAge;

        Vec3 at = q.at();
        Vector3f toCamera = new Vector3f(
                (float) (cam.f_82479_ - at.f_82479_), (float) (cam.f_82480_ - at.f_82480_),
                (float) (cam.f_82481_ - at.f_82481_));
        Vector3f right;
        Vector3f up;
        switch (d.facing) {
            case FLAT_XZ -> {
                right = new Vector3f(1.0f, 0.0f, 0.0f);
                up = new Vector3f(0.0f, 0.0f, 1.0f);
            }
            case FLAT_XY -> {
                right = new Vector3f(1.0f, 0.0f, 0.0f);
                up = new Vector3f(0.0f, 1.0f, 0.0f);
            }
            case FLAT_YZ -> {
                right = new Vector3f(0.0f, 0.0f, 1.0f);
                up = new Vector3f(0.0f, 1.0f, 0.0f);
            }
            // The quad stays upright and turns about the vertical axis to face the camera
            // horizontally. When the camera is straight above or below, a fixed direction is used.
            // Rotation is ignored.
            case LOOKAT_Y, ROTATE_Y -> {
                Vector3f h = new Vector3f(toCamera.x, 0.0f, toCamera.z);
                if (h.lengthSquared() < 1.0e-6f) {
                    h.set(0.0f, 0.0f, 1.0f);
                }
                h.normalize();
                right = new Vector3f(h.z, 0.0f, -h.x);
                up = new Vector3f(0.0f, 1.0f, 0.0f);
                rot = 0;
            }
            case LOOKAT_DIRECTION, DIRECTION_X, DIRECTION_Y, DIRECTION_Z -> {
                Vector3f dir = direction(p, d, env);
                // The side vector is perpendicular to both the direction and the view line, so the
                // quad stretches along the direction while facing the camera as far as it can.
                // DIRECTION_X lays the direction along the width and the other modes lay it along
                // the height.
                Vector3f side = new Vector3f(dir).cross(toCamera);
                if (side.lengthSquared() < 1.0e-8f) {
                    side.set(1.0f, 0.0f, 0.0f);
                }
                side.normalize();
                if (d.facing == PalVfxDefinition.Facing.DIRECTION_X) {
                    right = dir;
                    up = side;
                } else {
                    right = side;
                    up = dir;
                }
                rot = 0;
            }
            default -> {
                right = camera.m_252775_().negate(new Vector3f());
                up = new Vector3f(camera.m_253028_());
            }
        }
        // Rotates both axes within the quad's plane by the interpolated angle.
        if (rot != 0) {
            float c = (float) Math.cos(rot);
            float s = (float) Math.sin(rot);
            Vector3f r2 = new Vector3f(right).mul(c).add(new Vector3f(up).mul(s));
            Vector3f u2 = new Vector3f(up).mul(c).sub(new Vector3f(right).mul(s));
            right = r2;
            up = u2;
        }
        // Unlit particles use the fixed value 0xF000F0 instead of light sampled at their block.
        int light = d.lit && level != null
                ? LevelRenderer.m_109541_(level, BlockPos.m_274446_(at))
                : 0xF000F0;
        // Corners are placed relative to the camera, so the float values stay small far from the
        // origin.
        float cx = (float) (at.f_82479_ - cam.f_82479_);
        float cy = (float) (at.f_82480_ - cam.f_82480_);
        float cz = (float) (at.f_82481_ - cam.f_82481_);
        // Width and height act as half sizes, since corners sit at plus and minus each. The top
        // edge takes vA and the bottom takes vB.
        corner(buffer, cx, cy, cz, right, up, -sx, sy, uA, vA, rgba, light);
        corner(buffer, cx, cy, cz, right, up, sx, sy, uB, vA, rgba, light);
        corner(buffer, cx, cy, cz, right, up, sx, -sy, uB, vB, rgba, light);
        corner(buffer, cx, cy, cz, right, up, -sx, -sy, uA, vB, rgba, light);
    }

    /**
     * Uses the custom direction if there is one, otherwise the velocity. If that is near zero, it
     * falls back to the studio_dx, studio_dy and studio_dz variables, and finally to straight up.
     * The result is always unit length.
     */
    private static Vector3f direction(Particle p, PalVfxDefinition d, PalMolang.Env env) {
        Vector3f dir;
        if (d.customDirection != null) {
            dir = new Vector3f(
                    (float) d.customDirection[0].eval(env),
                    (float) d.customDirection[1].eval(env),
                    (float) d.customDirection[2].eval(env));
        } else {
            dir = new Vector3f((float) p.vx, (float) p.vy, (float) p.vz);
        }
        if (dir.lengthSquared() < 1.0e-10f) {
            Double dx = env.vars.get("studio_dx");
            Double dy = env.vars.get("studio_dy");
            Double dz = env.vars.get("studio_dz");
            dir = dx != null
                    ? new Vector3f(dx.floatValue(), dy.floatValue(), dz.floatValue())
                    : new Vector3f(0.0f, 1.0f, 0.0f);
        }
        if (dir.lengthSquared() < 1.0e-10f) {
            dir.set(0.0f, 1.0f, 0.0f);
        }
        return dir.normalize();
    }

    private static void corner(
            BufferBuilder buffer,
            float cx,
            float cy,
            float cz,
            Vector3f right,
            Vector3f up,
            float a,
            float b,
            float u,
            float v,
            float[] rgba,
            int light) {
        buffer.m_5483_(cx + right.x * a + up.x * b, cy + right.y * a + up.y * b, cz + right.z * a + up.z * b)
                .m_7421_(u, v)
                .m_85950_(rgba[0], rgba[1], rgba[2], rgba[3])
                .m_85969_(light)
                .m_5752_();
    }

    /**
     * With a gradient, the interpolant is clamped to 0 to 1 and the segment containing it is
     * found. For example, keys 0, 0.5 and 1 with t 0.75 give segment 1 at fraction 0.5, an even
     * mix of colors 1 and 2. Each channel is clamped to 0 to 1 at the end.
     */
    private static float[] color(PalVfxDefinition d, PalMolang.Env env) {
        float[] out = new float[4];
        if (d.gradientKeys != null) {
            double t = Math.max(0.0, Math.min(1.0, d.gradientInterpolant.eval(env)));
            double[] keys = d.gradientKeys;
            int i = 0;
            // The search stops at the second-to-last key, so i + 1 is always a valid index into
            // keys.
            while (i < keys.length - 2 && t > keys[i + 1]) {
                i++;
            }
            if (keys.length == 1) {
                for (int k = 0; k < 4; k++) {
                    out[k] = (float) d.gradientColors[0][k].eval(env);
                }
            } else {
                double span = keys[i + 1] - keys[i];
                double f = span <= 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, (t - keys[i]) / span));
                for (int k = 0; k < 4; k++) {
                    out[k] = (float) (d.gradientColors[i][k].eval(env) * (1.0 - f)
                            + d.gradientColors[i + 1][k].eval(env) * f);
                }
            }
        } else {
            for (int k = 0; k < 4; k++) {
                out[k] = (float) d.color[k].eval(env);
            }
        }
        for (int k = 0; k < 4; k++) {
            out[k] = Math.max(0.0f, Math.min(1.0f, out[k]));
        }
        return out;
    }

    public static int particleCount() {
        return particleCount;
    }

    /**
     * Per-id counters for emitters spawned and frames rendered. They are never reset by this
     * class.
     */
    private static final Map<String, Long> SPAWNED = new ConcurrentHashMap<>();
    private static final Map<String, Long> RENDERED = new ConcurrentHashMap<>();

    public static long spawned(String id) {
        return SPAWNED.getOrDefault(id, 0L);
    }

    public static long rendered(String id) {
        return RENDERED.getOrDefault(id, 0L);
    }

    /**
     * Returns an unmodifiable copy, so callers see a fixed view while rendering goes on updating
     * the counters.
     */
    public static java.util.Map<String, Long> renderedSnapshot() {
        return java.util.Map.copyOf(RENDERED);
    }

    public static int emitterCount() {
        return EMITTERS.size();
    }

    public static double clock() {
        return clock;
    }
}
