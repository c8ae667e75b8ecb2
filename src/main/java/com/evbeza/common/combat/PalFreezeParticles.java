/*
 * Maps the four freeze phase names to palforge particle ids and looks those particle types up in
 * the built-in registry.
 */
package com.evbeza.common.combat;

import java.util.List;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Ids and registry lookup for the four freeze particle phases. */
public final class PalFreezeParticles {
    public static final List<String> PHASES = List.of("flash", "mist", "aura", "shatter");

    private PalFreezeParticles() {
    }

    public static List<ResourceLocation> ids() {
        return PHASES.stream().map(PalFreezeParticles::id).toList();
    }

    public static ResourceLocation id(String phase) {
        // Unknown phases throw here, whereas type returns null for them.
        if (!PHASES.contains(phase)) throw new IllegalArgumentException("Unknown frost phase " + phase);
        return new ResourceLocation("palforge", "freeze." + phase);
    }

    public static SimpleParticleType createType() {
        // Each call returns a new instance of an empty anonymous subclass.
        return new SimpleParticleType(false) { };
    }

    public static SimpleParticleType type(String phase) {
        // Yields null when the id is unregistered or is registered to a type that is not a
        // SimpleParticleType.
        return PHASES.contains(phase)
                ? BuiltInRegistries.f_257034_.m_6612_(id(phase))
                .filter(SimpleParticleType.class::isInstance).map(SimpleParticleType.class::cast).orElse(null)
                : null;
    }
}
