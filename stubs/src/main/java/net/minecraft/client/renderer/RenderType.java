// Stand-in for Minecraft's RenderType (a named render state with its texture; no GPU state).
package net.minecraft.client.renderer;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;
    final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) { return new RenderType("entity_translucent", texture); }

    /** lines */
    public static RenderType m_110504_() { return new RenderType("lines", null); }

    /**
     * Each factory call here builds a new instance, so equality by name and texture lets them
     * share one buffer; the game caches its render types instead.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && other.name.equals(this.name) && Objects.equals(other.texture, this.texture);
    }

    @Override
    public int hashCode() { return Objects.hash(this.name, this.texture); }

    @Override
    public String toString() { return this.name + "[" + this.texture + "]"; }
}
