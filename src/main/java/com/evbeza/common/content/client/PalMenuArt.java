/*
 * Draws a resizable frame from a square texture by nine-slice. The four corners are copied at
 * their native border size, while the edges and centre stretch to fill the requested width and
 * height.
 */
package com.evbeza.common.content.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Nine-slice texture frames. */
final class PalMenuArt {
  private PalMenuArt() {}

  static void frame(GuiGraphics g, ResourceLocation art,
      int x, int y, int width, int height, int border, int atlas) {
    // center is the source size of the stretchable middle band. With atlas 32 and border 4, it is
    // 24. Width and height should be at least twice the border, or the middle sizes go negative.
    int center = atlas - border * 2, middleWidth = width - border * 2,
        middleHeight = height - border * 2;
    // Row by row, top to bottom: left corner or edge, then stretched middle, then right corner or
    // edge. Source offsets 0, border and border+center pick the matching band of the texture.
    blit(g, art, x, y, border, border, 0, 0, border, border, atlas);
    blit(g, art, x + border, y, middleWidth, border, border, 0, center, border, atlas);
    blit(g, art, x + border + middleWidth, y, border, border,
        border + center, 0, border, border, atlas);
    blit(g, art, x, y + border, border, middleHeight, 0, border, border, center, atlas);
    blit(g, art, x + border, y + border, middleWidth, middleHeight,
        border, border, center, center, atlas);
    blit(g, art, x + border + middleWidth, y + border, border, middleHeight,
        border + center, border, border, center, atlas);
    blit(g, art, x, y + border + middleHeight, border, border,
        0, border + center, border, border, atlas);
    blit(g, art, x + border, y + border + middleHeight, middleWidth, border,
        border, border + center, center, border, atlas);
    blit(g, art, x + border + middleWidth, y + border + middleHeight, border, border,
        border + center, border + center, border, border, atlas);
  }

  private static void blit(GuiGraphics g, ResourceLocation art,
      int x, int y, int width, int height, int u, int v, int sourceWidth, int sourceHeight,
      int atlas) {
    // Both texture dimensions are given as atlas, so the art is assumed square.
    g.m_280411_(art, x, y, width, height, u, v, sourceWidth, sourceHeight, atlas, atlas);
  }
}
