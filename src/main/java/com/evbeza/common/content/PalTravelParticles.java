/*
 * Maps travel phases from two emitter tables to particle ids in the "palforge" namespace, and
 * looks up their registered particle types.
 */
package com.evbeza.common.content;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Travel particle identities derived from the emitter tables. */
public final class PalTravelParticles {
    /**
     * Built once, at class initialization, with one id per emitter row, presentation rows first;
     * an unknown phase in either table would make initialization fail.
     */
    private static final List<ResourceLocation> IDS = Stream.concat(
            PalTravelPresentationData.EMITTERS.stream(),
            PalTravelStatueData.EMITTERS.stream())
            .map(emitter -> id(emitter.phase()))
            .toList();

    private PalTravelParticles() {}

    public static List<ResourceLocation> ids() { return IDS; }

    /**
     * Looks up the emitter first only to reject unknown phases with IllegalArgumentException; the
     * id is "travel." plus the phase.
     */
    public static ResourceLocation id(String phase) {
        emitter(phase);
        return new ResourceLocation("palforge", "travel." + phase);
    }

    public static net.minecraft.core.particles.SimpleParticleType createType() {
        return new net.minecraft.core.particles.SimpleParticleType(false) {};
    }

    public static PalTravelPresentationData.Emitter emitter(String phase) {
        // A phase present in both tables resolves to the presentation row, since it is searched
        // first.
        return Stream.concat(PalTravelPresentationData.EMITTERS.stream(),
                        PalTravelStatueData.EMITTERS.stream())
                .filter(row -> row.phase().equals(phase))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown travel phase: " + phase));
    }

    public static SimpleParticleType type(String phase) {
        // Returns null when nothing is registered under the id or the entry is not a
        // SimpleParticleType; an unknown phase throws from id.
        return BuiltInRegistries.f_257034_.m_6612_(id(phase))
                .filter(SimpleParticleType.class::isInstance)
                .map(SimpleParticleType.class::cast).orElse(null);
    }
}
