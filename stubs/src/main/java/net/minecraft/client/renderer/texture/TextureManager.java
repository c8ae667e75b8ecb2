// Stand-in for Minecraft's TextureManager (textures by location; dynamic ones get generated names).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = this.byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /** register(prefix, texture): stores it under minecraft:dynamic/<prefix>_<n> */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = this.prefixes.merge(prefix, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + prefix + "_" + n);
        this.register(location, texture);
        return location;
    }

    /** getTexture: a texture file not yet known is registered as a SimpleTexture. */
    public AbstractTexture m_118506_(ResourceLocation location) {
        return this.byPath.computeIfAbsent(location, SimpleTexture::new);
    }

    /** release */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = this.byPath.remove(location);
        if (texture != null) texture.close();
    }
}
