// Stand-in for Minecraft's ParticleRenderType (how a particle batch is drawn; names only).
package net.minecraft.client.particle;

public interface ParticleRenderType {
    /** PARTICLE_SHEET_OPAQUE */
    ParticleRenderType f_107430_ = named("PARTICLE_SHEET_OPAQUE");
    /** PARTICLE_SHEET_TRANSLUCENT */
    ParticleRenderType f_107431_ = named("PARTICLE_SHEET_TRANSLUCENT");
    /** CUSTOM */
    ParticleRenderType f_107433_ = named("CUSTOM");

    private static ParticleRenderType named(String name) {
        // Names only; Minecraft's render types also begin and end the drawing.
        return new ParticleRenderType() {
            @Override
            public String toString() { return name; }
        };
    }
}
