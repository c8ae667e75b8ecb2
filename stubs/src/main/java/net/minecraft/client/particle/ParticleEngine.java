// Stand-in for Minecraft's ParticleEngine (providers per particle type, the live particles and their ticking).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    /** How a provider is made from the sprite set of its type. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** One sprite per particle type, named after the type's id. */
    public static final class TypeSprites implements SpriteSet {
        private final TextureAtlasSprite sprite;

        public TypeSprites(ResourceLocation id) {
            this.sprite = new TextureAtlasSprite(id);
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) { return this.sprite; }
    }

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public void setLevel(ClientLevel level) {
        this.level = level;
        this.particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = BuiltInRegistries.f_257034_.m_7981_(type);
        this.providers.put(type, registration.create(new TypeSprites(id == null ? new ResourceLocation("missing") : id)));
    }

    public void tick() {
        List<Particle> live = new ArrayList<>(this.particles);
        for (Particle particle : live) {
            particle.m_5989_();
            if (!particle.m_107276_()) this.particles.remove(particle);
        }
    }
}
