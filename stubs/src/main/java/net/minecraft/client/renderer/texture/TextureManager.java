// Stand-in for Minecraft's TextureManager (textures by location; dynamic ones get generated names; a missing file is reported).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();
    private final ResourceManager resources;

    public TextureManager(ResourceManager resources) {
        this.resources = resources;
    }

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

    /**
     * getTexture: a texture file not yet known is registered as a SimpleTexture; when the file is not on the classpath
     * this prints "[client] missing texture <id>" once, as the game logs it (the stand-in has none of the game's own
     * minecraft: textures, so those are not looked up).
     */
    public AbstractTexture m_118506_(ResourceLocation location) {
        return this.byPath.computeIfAbsent(location, file -> {
            if (!file.m_135827_().equals("minecraft") && this.resources.m_213713_(file).isEmpty())
                System.out.println("[client] missing texture " + file);
            // Kept even when the file is missing; the game puts its missing-texture placeholder in
            // its place.
            return new SimpleTexture(file);
        });
    }

    /** release */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = this.byPath.remove(location);
        if (texture != null) texture.close();
    }
}
