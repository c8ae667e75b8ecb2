/*
 * Draws a single, stationary combat "core" model for an attack, loaded from a Bedrock-style
 * geometry JSON and a texture under the palforge namespace. The provider turns a particle type
 * path such as "combat.<attack>.core" into a particle. The constructor, tick and render each
 * report an event to PalCombatVisualObserver. The constructor and drawing both go through model(),
 * which keeps a shared per-attack cache of models and visible bounds. That cache is dropped
 * whenever the client's resource manager changes or a reload fires. The public draw overload lets
 * other code render the same model without a particle.
 */
package com.evbeza.common.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.evbeza.common.combat.PalCombatData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PalCombatCoreParticle extends Particle {
    private static final Logger LOGGER = LoggerFactory.getLogger(PalCombatCoreParticle.class);
    /**
     * Attack names the provider accepts even when PalCombatData has no projectile for them.
     */
    private static final Set<String> CORE_ATTACKS = Set.of("sand_blast", "wind_cutter", "polapup_ice_missile",
            "stone_blast", "air_cannon", "power_shot", "botan_wind_cutter", "beam_comet", "aerial_missile");
    /**
     * Both maps are keyed by attack name and touched only inside the synchronized model(); BOUNDS
     * holds width, height and the x, y, z offset read from the geometry description.
     */
    private static final Map<String, BedrockModel> MODELS = new HashMap<>();
    private static final Map<String, float[]> BOUNDS = new HashMap<>();
    private static ResourceManager resourceManager;
    private static long generation;
    /**
     * Starts at -1 so it differs from generation until the first cache load.
     */
    private static long loadedGeneration = -1L;
    /**
     * Registered on each new reloadable resource manager; bumping generation makes the next
     * model() call clear both caches.
     */
    private static final ResourceManagerReloadListener RELOAD = ignored -> generation++;
    private final String attack;
    private final Vec3 direction;

    private PalCombatCoreParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
            String attack) {
        super(level, x, y, z);
        this.attack = attack;
        this.direction = new Vec3(dx, dy, dz).m_82541_();
        this.f_107219_ = false;
        this.f_107225_ = 1;
        // Copying the current coordinates into the previous ones makes the interpolation in
        // rendering yield the same point for every partial tick.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Called here so BOUNDS holds this attack's entry before the next line reads it; if no
        // bounds are stored, the box from the superclass constructor stays.
        model(attack);
        float[] bounds = BOUNDS.get(attack);
        if (bounds != null) {
            // Width spans both X and Z and height spans Y, each centred on the spawn point plus
            // the offset; e.g. width 2, height 1 and offset (0, 0.5, 0) at (10, 64, 5) give X 9 to
            // 11, Y 64 to 65, Z 4 to 6.
            double halfWidth = bounds[0] * 0.5D;
            double halfHeight = bounds[1] * 0.5D;
            this.m_107259_(new AABB(x + bounds[2] - halfWidth, y + bounds[3] - halfHeight, z + bounds[4] - halfWidth,
                    x + bounds[2] + halfWidth, y + bounds[3] + halfHeight, z + bounds[4] + halfWidth));
        }
        observe("created");
    }

    public static ParticleProvider<SimpleParticleType> provider() {
        // Returns null for any type whose registry path is not "combat.<attack>.core".
        return (type, level, x, y, z, dx, dy, dz) -> {
            ResourceLocation id = BuiltInRegistries.f_257034_.m_7981_(type);
            String path = id.m_135815_();
            if (!path.startsWith("combat.") || !path.endsWith(".core")) {
                return null;
            }
            // Strips the prefix and suffix, so "combat.sand_blast.core" yields "sand_blast".
            String attack = path.substring("combat.".length(), path.length() - ".core".length());
            // Attacks outside CORE_ATTACKS are accepted only when PalCombatData knows the id and
            // gives it a non-null projectile.
            return !CORE_ATTACKS.contains(attack)
                    && (PalCombatData.byId(attack) == null || PalCombatData.byId(attack).projectile() == null)
                            ? null
                            : new PalCombatCoreParticle(level, x, y, z, dx, dy, dz, attack);
        };
    }

    public void m_5989_() {
        // With the limit of 1 set in the constructor, the first tick already reaches it.
        if (++this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
        }
        observe(this.f_107220_ ? "expired" : "tick");
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107433_;
    }

    public void m_5744_(VertexConsumer vertices, Camera camera, float partialTick) {
        Vec3 cameraPosition = camera.m_90583_();
        // Positions are made relative to the camera before drawing.
        double x = Mth.m_14139_(partialTick, this.f_107209_, this.f_107212_) - cameraPosition.f_82479_;
        double y = Mth.m_14139_(partialTick, this.f_107210_, this.f_107213_) - cameraPosition.f_82480_;
        double z = Mth.m_14139_(partialTick, this.f_107211_, this.f_107214_) - cameraPosition.f_82481_;
        // Only aerial_missile takes its light from m_6355_ at this partial tick; every other
        // attack uses a fixed packed light value.
        if (draw(this.attack, x, y, z, this.direction,
                "aerial_missile".equals(this.attack) ? this.m_6355_(partialTick) : 0x00F000F0)) {
            observe("rendered");
        }
    }

    /**
     * Draws a core at a camera-relative position with the fixed light, returning false when the
     * model failed to load.
     */
    public static boolean draw(String attack, double x, double y, double z, Vec3 direction) {
        return draw(attack, x, y, z, direction, 0x00F000F0);
    }

    private static boolean draw(String attack, double x, double y, double z, Vec3 direction, int light) {
        BedrockModel model = model(attack);
        if (model == BedrockModel.EMPTY) {
            return false;
        }
        // A direction too close to zero falls back to +Z so yaw and pitch stay defined.
        Vec3 facing = direction.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
        PalCombatSourceMath.Point sourceDirection = new PalCombatSourceMath.Point(facing.f_82479_, facing.f_82480_,
                facing.f_82481_);
        float yaw = PalCombatSourceMath.yawDegrees(sourceDirection);
        float pitch = PalCombatSourceMath.pitchDegrees(sourceDirection);
        PoseStack poses = new PoseStack();
        // Translating before rotating makes the yaw and pitch turn the model about the given
        // position.
        poses.m_85837_(x, y, z);
        poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        poses.m_252781_(Axis.f_252529_.m_252977_(pitch));
        poses.m_85841_(-1.0F, 1.0F, 1.0F);
        // aerial_missile reuses the mount body texture and mount geometry; every other attack
        // reads assets under combat/core named after the attack.
        ResourceLocation texture = new ResourceLocation("palforge", "aerial_missile".equals(attack)
                ? "textures/entity/mount/aerial_missile_body.png"
                : "textures/combat/core/" + attack + ".png");
        // Culling is off during the draw; the finally block turns it back on and leaves blending
        // off even when rendering throws.
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172667_);
        RenderSystem.setShaderTexture(0, texture);
        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder builder = tessellator.m_85915_();
        try {
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            model.renderClip(poses, builder, light, OverlayTexture.f_118083_, "", 0.0F);
            tessellator.m_85914_();
            // True is returned only after the buffer was submitted, so rendering observes
            // "rendered" only for frames actually drawn.
            return true;
        } finally {
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Synchronized because the caches and the load markers are shared static state.
     */
    private static synchronized BedrockModel model(String attack) {
        ResourceManager active = Minecraft.m_91087_().m_91098_();
        // A new resource manager clears both caches and gets RELOAD registered once; the same
        // manager with a newer generation only clears them.
        if (resourceManager != active) {
            resourceManager = active;
            MODELS.clear();
            BOUNDS.clear();
            loadedGeneration = generation;
            if (active instanceof ReloadableResourceManager reloadable) {
                reloadable.m_7217_(RELOAD);
            }
        } else if (loadedGeneration != generation) {
            MODELS.clear();
            BOUNDS.clear();
            loadedGeneration = generation;
        }
        // A failed load caches EMPTY as well, so it is retried only after a reload or a manager
        // change.
        return MODELS.computeIfAbsent(attack, name -> {
            try {
                ResourceLocation geometry = new ResourceLocation("palforge", "aerial_missile".equals(name)
                        ? "geo/mount/aerial_missile.geo.json"
                        : "combat/core/" + name + ".geo.json");
                try (InputStreamReader reader = new InputStreamReader(active.m_213713_(geometry)
                        .orElseThrow(() -> new IOException("Missing " + geometry)).m_215507_(),
                        StandardCharsets.UTF_8)) {
                    // Reads the first geometry entry's description; a missing file raises
                    // IOException and a malformed layout raises a RuntimeException, both caught
                    // below.
                    JsonObject description = JsonParser.parseReader(reader).getAsJsonObject()
                            .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject()
                            .getAsJsonObject("description");
                    JsonArray offset = description.getAsJsonArray("visible_bounds_offset");
                    float[] bounds = {
                            description.get("visible_bounds_width").getAsFloat(),
                            description.get("visible_bounds_height").getAsFloat(),
                            offset.get(0).getAsFloat(),
                            offset.get(1).getAsFloat(),
                            offset.get(2).getAsFloat()
                    };
                    // All five values must be finite and width and height positive, otherwise the
                    // load fails the same way a missing file does.
                    for (float value : bounds) {
                        if (!Float.isFinite(value)) {
                            throw new IOException("Invalid core bounds " + geometry);
                        }
                    }
                    if (bounds[0] <= 0.0F || bounds[1] <= 0.0F) {
                        throw new IOException("Empty core bounds " + geometry);
                    }
                    // Bounds are stored before the model itself is loaded.
                    BOUNDS.put(name, bounds);
                }
                return BedrockModel.loadStatic(active, geometry);
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Could not load Evbeza combat core {}", name, exception);
                return BedrockModel.EMPTY;
            }
        });
    }

    /**
     * Sends the event with the particle id, position, both counters, and whether every direction
     * component is finite.
     */
    private void observe(String event) {
        PalCombatVisualObserver.sample("combat." + this.attack + ".core", event, this.f_107212_, this.f_107213_,
                this.f_107214_, this.f_107224_, this.f_107225_,
                Double.isFinite(this.direction.f_82479_) && Double.isFinite(this.direction.f_82480_)
                        && Double.isFinite(this.direction.f_82481_));
    }
}
