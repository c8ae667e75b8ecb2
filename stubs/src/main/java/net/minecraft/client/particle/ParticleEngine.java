// Stand-in for Minecraft's ParticleEngine (providers per particle type with sprite sets from particles/*.json, the live particles, their ticking and drawing).
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    /** How a provider is made from the sprite set of its type. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** The sprites of one particle type, filled at each resource reload; picking from an empty set throws. */
    public static final class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        @Override
        public TextureAtlasSprite get(RandomSource random) { return this.sprites.get(random.m_188503_(this.sprites.size())); }
    }

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ResourceLocation, MutableSpriteSet> spriteSets = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public void setLevel(ClientLevel level) {
        this.level = level;
        this.particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = new MutableSpriteSet();
        this.spriteSets.put(BuiltInRegistries.f_257034_.m_7981_(type), sprites);
        this.providers.put(type, registration.create(sprites));
    }

    /**
     * The resource reload: each sprite set gets the sprites `particle/<name>` that assets/<namespace>/particles/<path>.json
     * lists under "textures" (their files are stitched into the particle atlas); without that file it stays empty.
     */
    public void reload(ResourceManager resources, TextureManager textures) {
        this.spriteSets.forEach((id, set) -> {
            set.sprites.clear();
            resources.m_213713_(new ResourceLocation(id.m_135827_(), "particles/" + id.m_135815_() + ".json")).ifPresent(resource -> {
                try (Reader reader = resource.openAsReader()) {
                    for (JsonElement name : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("textures")) {
                        ResourceLocation sprite = new ResourceLocation(name.getAsString());
                        textures.m_118506_(new ResourceLocation(sprite.m_135827_(), "textures/particle/" + sprite.m_135815_() + ".png"));
                        set.sprites.add(new TextureAtlasSprite(new ResourceLocation(sprite.m_135827_(), "particle/" + sprite.m_135815_())));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        });
    }

    /** createParticle: made by the provider registered for the type (none: no particle) and added to the live ones. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider provider = this.providers.get(options.m_6012_());
        Particle particle = provider == null ? null : provider.m_6966_(options, this.level, x, y, z, xd, yd, zd);
        // Minecraft's queues new particles and keeps at most 16384 per render type, dropping the
        // oldest; here each is added at once, without a limit.
        if (particle != null) this.particles.add(particle);
        return particle;
    }

    public void tick() {
        List<Particle> live = new ArrayList<>(this.particles);
        for (Particle particle : live) {
            particle.m_5989_();
            if (!particle.m_107276_()) this.particles.remove(particle);
        }
    }

    /** render: every live particle draws into the sink (a CUSTOM one draws itself); the number drawn. */
    public int render(VertexConsumer sink, Camera camera, float partialTick) {
        // Minecraft's draws each render type as its own batch; here all share one sink.
        for (Particle particle : this.particles) particle.m_5744_(sink, camera, partialTick);
        return this.particles.size();
    }
}
