// Stand-in for Fabric's ParticleFactoryRegistry (particle providers into the client's particle engine).
package net.fabricmc.fabric.api.client.particle.v1;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

public final class ParticleFactoryRegistry {
    private static final ParticleFactoryRegistry INSTANCE = new ParticleFactoryRegistry();

    @FunctionalInterface
    public interface PendingParticleFactory<T extends ParticleOptions> {
        ParticleProvider<T> create(FabricSpriteProvider provider);
    }

    public static ParticleFactoryRegistry getInstance() { return INSTANCE; }

    private static ParticleEngine engine() { return Minecraft.m_91087_().particleEngine; }

    public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleFactory<T> constructor) {
        // Fabric defers factories registered before the particle engine exists; this stub
        // registers straight into the current client's engine.
        engine().register(type, sprites -> constructor.create(new FabricSpriteProvider() {
            @Override
            public TextureAtlasSprite get(RandomSource random) { return sprites.get(random); }
        }));
    }
}
