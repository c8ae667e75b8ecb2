/*
 * Loads a JSON manifest of sprite names, sizes and species-to-portrait tokens on first use and
 * again after each resource reload, then draws sprites by name. get holds the cache and registers
 * a reload listener on each new resource manager. That listener bumps a generation counter, and a
 * mismatched generation forces a reparse. Every draw, fill and portrait lookup goes through get,
 * so a missing manifest or an unknown name throws during rendering.
 */
package com.evbeza.common.hud.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;

/**
 * Resolves PalHUD sprite textures and dimensions from the resource manifest, reloading it
 * after resource reloads.
 */
public final class PalHudSprites {
    private static final ResourceLocation MANIFEST = new ResourceLocation(
            "palforge", "metadata/palhud_sprites.json");

    /**
     * Width and height come from the manifest and serve as both the source region and the full
     * texture size when drawing.
     */
    private record Sprite(ResourceLocation texture, int width, int height) {
    }

    private static Map<String, Sprite> sprites;
    private static Map<String, String> portraits;
    private static ResourceManager resourceManager;
    /**
     * The reload listener bumps this value, and loadedGeneration starts at -1 so that the first
     * call always parses.
     */
    private static volatile long generation;
    private static final ResourceManagerReloadListener RELOAD = ignored -> generation++;
    private static long loadedGeneration = -1L;

    private PalHudSprites() {
    }

    private static Sprite get(String name) {
        ResourceManager current = Minecraft.m_91087_().m_91098_();
        // A resource manager with a different identity drops the cache and gets the listener
        // registered once.
        if (resourceManager != current) {
            resourceManager = current;
            sprites = null;
            if (current instanceof ReloadableResourceManager reloadable) reloadable.m_7217_(RELOAD);
        }
        if (sprites == null || loadedGeneration != generation) {
            Map<String, Sprite> loaded = new HashMap<>();
            Map<String, String> loadedPortraits = new HashMap<>();
            try (BufferedReader reader = Minecraft.m_91087_().m_91098_().m_215597_(MANIFEST)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // Reject any manifest schema other than version 1.
                if (root.get("schema").getAsInt() != 1) {
                    throw new IllegalStateException("Unsupported Pal HUD sprite manifest");
                }
                root.getAsJsonObject("sprites").entrySet().forEach(entry -> {
                    JsonObject size = entry.getValue().getAsJsonObject();
                    // Each sprite name maps to textures/gui/palhud/<name>.png in the palforge
                    // namespace.
                    loaded.put(entry.getKey(), new Sprite(new ResourceLocation("palforge",
                            "textures/gui/palhud/" + entry.getKey() + ".png"),
                            size.get("width").getAsInt(), size.get("height").getAsInt()));
                });
                root.getAsJsonObject("portraits").entrySet().forEach(entry -> {
                    String token = entry.getValue().getAsString();
                    // Every portrait entry must point at a sprite listed in the manifest.
                    if (!loaded.containsKey("portrait_" + token)) {
                        throw new IllegalStateException("Missing published Pal portrait: " + entry.getKey());
                    }
                    loadedPortraits.put(entry.getKey(), token);
                });
            } catch (IOException failure) {
                throw new IllegalStateException("Missing Pal HUD sprite manifest", failure);
            }
            // The maps are built in locals and published only after the whole manifest parses, so
            // a failure keeps the earlier generation and the next call retries.
            sprites = Map.copyOf(loaded);
            portraits = Map.copyOf(loadedPortraits);
            loadedGeneration = generation;
        }
        Sprite sprite = sprites.get(name);
        // Unknown names throw instead of drawing nothing.
        if (sprite == null) throw new IllegalArgumentException("Unknown Pal HUD sprite: " + name);
        return sprite;
    }

    private static String portraitName(String species) {
        get("portrait_unknown");
        // Strips a palforge: prefix, so "palforge:foo" and "foo" resolve alike; null becomes ""
        // and falls back to unknown.
        String local = species != null && species.startsWith("palforge:")
                ? species.substring("palforge:".length()) : species;
        // The three hidden names skip the portraits map, so each one must itself exist as a
        // sprite.
        if (Set.of("hidden", "hiddenprev", "hiddennext").contains(local == null ? "" : local)) {
            return "portrait_" + local;
        }
        return "portrait_" + portraits.getOrDefault(local == null ? "" : local, "unknown");
    }

    /** Resolves a species to the texture of its portrait sprite. */
    public static ResourceLocation portraitTexture(String species) {
        return get(portraitName(species)).texture();
    }

    public static void drawPortrait(GuiGraphics graphics, String species, int x, int y, int width, int height) {
        draw(graphics, portraitName(species), x, y, width, height);
    }

    static void draw(GuiGraphics graphics, String name, int x, int y, int width, int height) {
        Sprite sprite = get(name);
        graphics.m_280411_(sprite.texture(), x, y, width, height, 0f, 0f,
                sprite.width(), sprite.height(), sprite.width(), sprite.height());
    }

    static void fill(GuiGraphics graphics, String name, int x, int y, int width, int height, float ratio) {
        Sprite sprite = get(name);
        // A width of 32 at ratio 0.5 shows 16 px, and with a 64 px sprite it passes a source width
        // of 32, so the shown part covers the same fraction of the texture. At least 1 source
        // pixel is passed, and a width that rounds to 0 draws nothing.
        int shown = Math.round(width * Mth.m_14036_(ratio, 0f, 1f));
        if (shown <= 0) return;
        graphics.m_280411_(sprite.texture(), x, y, shown, height, 0f, 0f,
                Math.max(1, Math.round((float) (sprite.width() * shown) / width)),
                sprite.height(), sprite.width(), sprite.height());
    }
}
