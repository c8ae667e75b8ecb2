/*
 * Draws 128x128 map pages as textures, keeping at most 24 GPU textures keyed by page id and
 * evicting the least recently used one when a new id arrives. render looks up or creates a Tile
 * and repaints its image only when the page's colour bytes may have changed. It then draws the
 * tile through the pose stack at a pixel-snapped position. paint turns each colour byte into a
 * packed colour and fills fully transparent texels with the averaged colour of their opaque
 * neighbours, using bleed. clear releases every texture and must run before the pool is reused
 * with new resources.
 */
package com.evbeza.common.content.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Bounded dynamic-texture pool for map terrain pages. */
public final class PalMapNativeRenderer {
  private static final int CAP = 24;
  /**
   * Access order (the true flag) makes each get or put move the entry to the end, so the
   * iterator's first key is always the least recently drawn page, which the eviction loop in
   * render removes.
   */
  private static final Map<Integer, Tile> TILES = new LinkedHashMap<>(32, 0.75F, true);

  private static final class Tile {
    final DynamicTexture texture = new DynamicTexture(128, 128, false);
    final ResourceLocation location;
    MapItemSavedData data;
    /**
     * MIN_VALUE stands for no revision seen yet, so the first render always takes the check path.
     */
    long checkedRevision = Long.MIN_VALUE;
    int hash;
    boolean painted;

    Tile() {
      // Each tile gets its own location under the evbeza_map_page prefix, and that location is
      // what the eviction loop and clear release.
      location = Minecraft.m_91087_().m_91097_().m_118490_("evbeza_map_page", texture);
      texture.m_117960_(false, false);
    }
  }

  private PalMapNativeRenderer() {}

  public static void clear() {
    for (Tile tile : TILES.values()) Minecraft.m_91087_().m_91097_().m_118513_(tile.location);
    TILES.clear();
  }

  public static void render(GuiGraphics g, int id, MapItemSavedData data, float x, float y,
      float scale) {
    render(g, id, data, x, y, scale, false);
  }

  public static void render(GuiGraphics g, int id, MapItemSavedData data, float x, float y,
      float scale, boolean linear) {
    // paint indexes the colour array as exactly 128 rows of 128, so any other length is skipped
    // instead of painted partially.
    if (data == null || data.f_77891_.length != 128 * 128 || scale <= 0f) return;
    Tile tile = TILES.get(id);
    if (tile == null) {
      tile = new Tile();
      TILES.put(id, tile);
      // Only one entry is added per call, so this loop runs at most once in steady state; with CAP
      // 24, the 25th distinct id evicts the oldest one.
      while (TILES.size() > CAP) {
        Integer old = TILES.keySet().iterator().next();
        Tile removed = TILES.remove(old);
        Minecraft.m_91087_().m_91097_().m_118513_(removed.location);
      }
    }
    long revision = PalMapClientState.pageRevision();
    // The global page revision acts as a cheap gate: with the same data object and an unchanged
    // revision, the colour array is not even hashed. When the revision moves, the hash decides
    // whether the pixels really changed before the costly repaint.
    if (!tile.painted || tile.data != data || tile.checkedRevision != revision) {
      int hash = Arrays.hashCode(data.f_77891_);
      if (!tile.painted || tile.data != data || tile.hash != hash) paint(tile, data);
      tile.data = data;
      tile.hash = hash;
      tile.checkedRevision = revision;
      tile.painted = true;
    }
    // Filtering is set on every call because one cached tile can be drawn both linear and nearest
    // by different callers.
    tile.texture.m_117960_(linear, false);
    float guiScale = (float) Math.max(1d, Minecraft.m_91087_().m_91268_().m_85449_());
    g.m_280168_().m_85836_();
    // Snaps the translation to whole physical pixels. At GUI scale 2, x=10.3 gives round(20.6)=21,
    // then 21/2=10.5.
    g.m_280168_().m_252880_(Math.round(x * guiScale) / guiScale, Math.round(y * guiScale) / guiScale, 0f);
    g.m_280168_().m_85841_(scale, scale, 1f);
    g.m_280163_(tile.location, 0, 0, 0f, 0f, 128, 128, 128, 128);
    g.m_280262_();
    g.m_280168_().m_85849_();
  }

  private static void paint(Tile tile, MapItemSavedData data) {
    NativeImage image = tile.texture.m_117991_();
    if (image == null) throw new IllegalStateException("Atlas map texture is closed");
    int[] source = new int[128 * 128];
    for (int i = 0; i < source.length; i++) source[i] = MapColor.m_284315_(data.f_77891_[i]);
    for (int y = 0; y < 128; y++) {
      for (int x = 0; x < 128; x++) {
        int color = source[x + y * 128];
        // A zero alpha byte marks a texel with no map colour. Filling its RGB from neighbours
        // keeps linear sampling at the edges of opaque areas from blending toward black.
        if ((color >>> 24) == 0) {
          color = bleed(source, x, y);
        }
        image.m_84988_(x, y, color);
      }
    }
    tile.texture.m_117966_();
    // Uploads the whole 128x128 image from the origin after every texel has been written.
    image.m_85013_(0, 0, 0, 0, 0, 128, 128, false, true, false, false);
  }

  /** Averages the opaque neighbours' RGB into a transparent texel. */
  private static int bleed(int[] source, int x, int y) {
    int r = 0, g = 0, b = 0, n = 0;
    for (int oy = -1; oy <= 1; oy++)
      for (int ox = -1; ox <= 1; ox++) {
        int sx = x + ox, sy = y + oy;
        if (sx < 0 || sy < 0 || sx >= 128 || sy >= 128) continue;
        int color = source[sx + sy * 128];
        if ((color >>> 24) == 0) continue;
        r += color & 255;
        g += (color >> 8) & 255;
        b += (color >> 16) & 255;
        n++;
      }
    // The red channel sits in the low byte, and the result has alpha 0, so the texel stays
    // invisible and only lends its colour to filtering. Two opaque neighbours with red 100 and 50
    // give red 75, and a texel with no opaque neighbours stays 0.
    return n == 0 ? 0 : ((b / n) << 16) | ((g / n) << 8) | (r / n);
  }
}
