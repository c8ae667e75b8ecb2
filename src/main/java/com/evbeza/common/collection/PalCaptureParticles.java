/*
 * Maps each capture phase name to a particle id in the palforge namespace and looks up the
 * registered particle type for a phase.
 */
package com.evbeza.common.collection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Complete public registry identities for the capture presentation layer. */
public final class PalCaptureParticles {
    public static final List<String> PHASES = List.of("trail", "open", "absorb",
            "close", "shake", "success", "fail");
    /**
     * Built during class initialisation from PHASES, which must stay declared above this field or
     * it would be read as null.
     */
    private static final List<ResourceLocation> IDS = createIds();

    private PalCaptureParticles() {}

    public static List<ResourceLocation> ids() {
        return IDS;
    }

    public static ResourceLocation id(String phase) {
        if (!PHASES.contains(phase)) {
            throw new IllegalArgumentException("Unknown capture phase " + phase);
        }
        // For example, phase "shake" gives palforge:capture.shake.
        return new ResourceLocation("palforge", "capture." + phase);
    }

    public static SimpleParticleType createType() {
        return new SimpleParticleType(false) {};
    }

    public static SimpleParticleType type(String phase) {
        // Unlike id, an unknown phase yields null instead of throwing, as does an id whose lookup
        // finds no SimpleParticleType.
        return PHASES.contains(phase)
                ? BuiltInRegistries.f_257034_.m_6612_(id(phase))
                        .filter(SimpleParticleType.class::isInstance)
                        .map(SimpleParticleType.class::cast).orElse(null)
                : null;
    }

    private static List<ResourceLocation> createIds() {
        var ids = new ArrayList<ResourceLocation>();
        for (String phase : PHASES) {
            ids.add(id(phase));
        }
        return List.copyOf(ids);
    }
}
