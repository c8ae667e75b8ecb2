/*
 * Draws the detailed map's text, sprites and vector shapes onto GuiGraphics. Text and sprites snap
 * their origin to a real screen pixel through snap, and they take sizes rounded by crispSize or
 * textScale. Each vector shape fills one triangle batch: begin flushes pending GUI drawing and
 * enables blending, vertex adds coloured points under the current pose matrix, and end draws the
 * batch with face culling off. The larger shapes are built from the smaller ones: roundedRect,
 * line and playerArrow go through polygon, vignette through shade, and disc through ring. The only
 * shared state is the global render state, which is read before each batch and restored after it.
 */
package com.evbeza.common.content.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Small drawing helpers underneath the detailed Pal map.
 *
 * <p>Most map elements are vector primitives built from triangles. The text and sprite helpers snap
 * their transformed origin to whole screen pixels and round screen-space scale to whole source-texel
 * sizes so they stay crisp while the map view is scaled.</p>
 */
final class PalMapDraw {
    /**
     * Colours are packed as ARGB, with alpha in the top byte, the same order that vertex unpacks.
     * INK is slightly translucent and outlines the player arrow.
     */
    static final int INK         = 0xF0102028;
    static final int CYAN        = 0xFF70D6DC;
    static final int WHITE       = 0xFFEBF4F2;
    static final int MUTED       = 0xFF92B0B7;
    static final int GOLD        = 0xFFF2C25A;

    private PalMapDraw() {}

    /** Current Minecraft GUI scale represented as real display pixels. */
    static float guiScale() {
        // The value is clamped to at least 1, so snap, crispSize and textScale never divide by a
        // scale below one.
        return (float) Math.max(1.0D, Minecraft.m_91087_().m_91268_().m_85449_());
    }

    /** Round one coordinate to a real screen pixel after the GUI pose scale has been applied. */
    static float snap(float coordinate) {
        float scale = guiScale();
        // Example: at scale 3, a coordinate of 10.2 becomes round(30.6) = 31, and 31 / 3 = 10.333,
        // which lies exactly on a real pixel.
        return Math.round(coordinate * scale) / scale;
    }

    /**
     * Convert a desired GUI-pixel size to a whole multiple of one source texel on the real screen.
     * Larger sources preserve their own pixel-art grid by using multiples of the source texture size.
     * The result is at least one real screen pixel per source texel.
     */
    static float crispSize(int sourceTexels, float requestedGuiSize) {
        float scale = guiScale();
        // Example: a 16-texel icon asked for at 12 GUI px with scale 2 gives 24 / 16 = 1.5, which
        // rounds to 2, so it returns 32 / 2 = 16 GUI px, two real pixels per texel.
        int multiple = Math.max(1, Math.round(requestedGuiSize * scale / sourceTexels));
        return multiple * sourceTexels / scale;
    }

    /** Draw a full square texture centred on a point, at the given size and opacity. */
    static void sprite(GuiGraphics graphics, ResourceLocation texture, float centerX,
                         float centerY, float size, int textureSize, float alpha) {
        sprite(graphics, texture, centerX, centerY, size, 0, 0, textureSize, textureSize,
                textureSize, textureSize, alpha);
    }

    /**
     * Draw an arbitrary rectangular source window centred on a point. The height follows the
     * region's aspect ratio and the top-left corner is snapped to a whole screen pixel.
     */
    static void sprite(GuiGraphics graphics, ResourceLocation texture, float centerX, float centerY,
                         float size, int sourceX, int sourceY, int regionWidth, int regionHeight,
                         int textureWidth, int textureHeight, float alpha) {
        if (size <= 0.0F || alpha <= 0.0F) return;
        float width = size;
        // regionWidth must be positive because the height is derived from the region's aspect
        // ratio.
        float height = size * regionHeight / regionWidth;
        var pose = graphics.m_280168_();
        pose.m_85836_();
        // Only the corner is snapped and the size is used as given, so pass a crispSize result to
        // keep texel edges on pixel boundaries.
        pose.m_252880_(snap(centerX - width / 2.0F), snap(centerY - height / 2.0F), 0.0F);
        // After this scale, one unit covers one source texel, so the blit below draws the region
        // at origin 0,0 in its own texel dimensions.
        pose.m_85841_(width / regionWidth, height / regionHeight, 1.0F);
        // The tint changes only for translucent draws, and it is reset to opaque white afterwards
        // so later drawing on the same graphics is not faded.
        if (alpha < 1.0F) {
            RenderSystem.enableBlend();
            graphics.m_280246_(1.0F, 1.0F, 1.0F, alpha);
        }
        graphics.m_280411_(texture, 0, 0, regionWidth, regionHeight, sourceX, sourceY,
                regionWidth, regionHeight, textureWidth, textureHeight);
        if (alpha < 1.0F) graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
    }

    /** Convert a requested font scale to a whole-texel scale for the current real display. */
    static float textScale(float requestedScale) {
        float displayScale = guiScale();
        // Example: a requested scale of 0.75 at display scale 3 gives round(2.25) = 2, so it
        // returns 0.667 and each glyph texel covers exactly two real pixels.
        return Math.max(1, Math.round(requestedScale * displayScale)) / displayScale;
    }

    /** Draw font glyphs from a pixel-snapped origin at the given scale. */
    static void text(GuiGraphics graphics, Font font, String value, float left, float top,
                       float scale, int color, boolean shadow) {
        var pose = graphics.m_280168_();
        pose.m_85836_();
        // Only the origin is snapped here, so glyph edges line up only when the scale comes from
        // textScale.
        pose.m_252880_(snap(left), snap(top), 0.0F);
        pose.m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(font, value, 0, 0, color, shadow);
        pose.m_85849_();
    }

    /** Horizontally centre crisp internal Pal-map text around an anchor. */
    static void centeredText(GuiGraphics graphics, Font font, String value, float anchorX,
                               float top, float scale, int color, boolean shadow) {
        // Font width is measured in unscaled units, so it is multiplied by the scale before being
        // halved.
        text(graphics, font, value, anchorX - font.m_92895_(value) * scale / 2.0F,
                top, scale, color, shadow);
    }

    /** Crisp label on a rounded dark backing. */
    static void label(GuiGraphics graphics, Font font, String value, float left,
                        float top, float scale, int color) {
        float width = font.m_92895_(value) * scale;
        // 9 is used as the unscaled line height. The backing extends 3 units left, 2 right and 2
        // above the text, and it ends at the bottom of that line.
        float height = 9.0F * scale;
        roundedRect(graphics, left - 3.0F, top - 2.0F, left + width + 2.0F,
                top + height, 2.5F, 0xD8101C26);
        text(graphics, font, value, left, top, scale, color, false);
    }

    /**
     * Every vector primitive calls this before adding vertices and must finish with end. The
     * caller has to read the blend state first, because this method always enables blending.
     */
    private static BufferBuilder begin(GuiGraphics graphics) {
        graphics.m_280262_(); // Pending text must not cross the raw OpenGL vertex batch.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        return builder;
    }

    /**
     * Upload the batch with face culling switched off, then restore the caller's culling and
     * blending state.
     */
    private static void end(BufferBuilder builder, boolean blendWasEnabled) {
        // Culling is off while the batch draws, so triangles appear whichever way they wind. That
        // is why polygon accepts either point order.
        boolean cullWasEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        if (cullWasEnabled) RenderSystem.disableCull();
        BufferUploader.m_231202_(builder.m_231175_());
        if (cullWasEnabled) RenderSystem.enableCull();
        // Blending is switched off again only if it was off before begin, so the caller's blend
        // state is kept.
        if (!blendWasEnabled) RenderSystem.disableBlend();
    }

    private static void vertex(BufferBuilder builder, Matrix4f matrix, float x, float y, int argb) {
        // Alpha is unpacked with an unsigned shift so that high alpha values stay positive.
        // Example: 0xF0102028 gives red 0x10, green 0x20, blue 0x28 and alpha 0xF0.
        builder.m_252986_(matrix, x, y, 0.0F)
               .m_6122_((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, argb >>> 24)
               .m_5752_();
    }

    private static int segments(float radius) {
        // The segment count follows the radius in real pixels, clamped to 12..48. Example: radius
        // 30 at scale 3 gives 108, which is capped to 48.
        return Math.max(12, Math.min(48, Math.round(radius * guiScale() * 1.2F)));
    }

    /** A flat-shaded polygon. Points must be in either clockwise or counter-clockwise order. */
    static void polygon(GuiGraphics graphics, float[] xy, int argb) {
        // Fewer than six floats means fewer than three points, so nothing is drawn and no render
        // state changes.
        if (xy.length < 6) return;
        boolean blendWasEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        BufferBuilder builder = begin(graphics);
        // The pose's current matrix is applied to each vertex, so the caller's translations and
        // scales carry into the shape.
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        // The points are drawn as a fan from the first point, which fills correctly only when
        // every edge can be seen from that point, as in a convex shape. Example: four points give
        // the triangles 0,1,2 and 0,2,3. A trailing odd float is ignored.
        for (int i = 2; i + 3 < xy.length; i += 2) {
            vertex(builder, matrix, xy[0], xy[1], argb);
            vertex(builder, matrix, xy[i], xy[i + 1], argb);
            vertex(builder, matrix, xy[i + 2], xy[i + 3], argb);
        }
        end(builder, blendWasEnabled);
    }

    static void disc(GuiGraphics graphics, float cx, float cy, float radius, int argb) {
        ring(graphics, cx, cy, radius, 0.0F, argb);
    }

    /** Filled ring between two radii; an inner radius of zero or less draws a full disc. */
    static void ring(GuiGraphics graphics, float cx, float cy, float outer,
                       float inner, int argb) {
        // A colour with zero alpha or a non-positive outer radius skips the batch entirely.
        if (outer <= 0.0F || (argb >>> 24) == 0) return;
        boolean blendWasEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        BufferBuilder builder = begin(graphics);
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        int steps = segments(outer);
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2.0D * i / steps;
            double a1 = Math.PI * 2.0D * (i + 1) / steps;
            float ox0 = cx + (float) Math.cos(a0) * outer, oy0 = cy + (float) Math.sin(a0) * outer;
            float ox1 = cx + (float) Math.cos(a1) * outer, oy1 = cy + (float) Math.sin(a1) * outer;
            // A full disc fans from the centre. A ring splits each segment into two triangles that
            // span the inner and outer arcs.
            if (inner <= 0.0F) {
                vertex(builder, matrix, cx, cy, argb);
                vertex(builder, matrix, ox1, oy1, argb);
                vertex(builder, matrix, ox0, oy0, argb);
            } else {
                float ix0 = cx + (float) Math.cos(a0) * inner, iy0 = cy + (float) Math.sin(a0) * inner;
                float ix1 = cx + (float) Math.cos(a1) * inner, iy1 = cy + (float) Math.sin(a1) * inner;
                vertex(builder, matrix, ix0, iy0, argb);
                vertex(builder, matrix, ox1, oy1, argb);
                vertex(builder, matrix, ox0, oy0, argb);
                vertex(builder, matrix, ix0, iy0, argb);
                vertex(builder, matrix, ix1, iy1, argb);
                vertex(builder, matrix, ox1, oy1, argb);
            }
        }
        end(builder, blendWasEnabled);
    }

    static void wedge(GuiGraphics graphics, float cx, float cy, float radius, double heading,
                        double halfAngle, int centerArgb, int edgeArgb) {
        boolean blendWasEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        BufferBuilder builder = begin(graphics);
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        // The arc uses a third of the circle's segment count, with a floor of six.
        int steps = Math.max(6, segments(radius) / 3);
        for (int i = 0; i < steps; i++) {
            // Angles are measured clockwise from screen up: the edge point is (sin a, -cos a), so
            // heading 0 points toward -y. Colour is interpolated from centreArgb at the tip to
            // edgeArgb along the arc.
            double a0 = heading - halfAngle + (halfAngle * 2.0D * i / steps);
            double a1 = heading - halfAngle + (halfAngle * 2.0D * (i + 1) / steps);
            vertex(builder, matrix, cx, cy, centerArgb);
            vertex(builder, matrix, cx + (float) Math.sin(a1) * radius,
                    cy - (float) Math.cos(a1) * radius, edgeArgb);
            vertex(builder, matrix, cx + (float) Math.sin(a0) * radius,
                    cy - (float) Math.cos(a0) * radius, edgeArgb);
        }
        end(builder, blendWasEnabled);
    }

    /** A smooth rounded panel/chip without relying on the blocky GuiGraphics fill primitive. */
    static void roundedRect(GuiGraphics graphics, float left, float top, float right, float bottom,
                              float radius, int argb) {
        // The radius is clamped to zero at the bottom and to half the shorter side at the top, so
        // opposite corner arcs can meet but never cross.
        float r = Math.max(0.0F, Math.min(radius, Math.min(right - left, bottom - top) / 2.0F));
        // About one outline step is used per two real pixels of radius, with at least two per
        // corner.
        int steps = Math.max(2, Math.round(r * guiScale() / 2.0F));
        // Four corners each add steps + 1 points of two floats each.
        float[] polygon = new float[(steps + 1) * 8];
        int k = 0;
        float[][] centers = {
                {right - r, top + r}, {right - r, bottom - r},
                {left + r, bottom - r}, {left + r, top + r}
        };
        for (int corner = 0; corner < 4; corner++) {
            for (int i = 0; i <= steps; i++) {
                // Corner 0 at the top right sweeps from -90° to 0°, and each later corner starts a
                // further quarter turn on. With y pointing down, the outline runs top-right,
                // bottom-right, bottom-left, top-left, a convex order that the fan in polygon
                // fills correctly.
                double angle = -Math.PI / 2.0D + (Math.PI / 2.0D * corner)
                        + (Math.PI / 2.0D * i / steps);
                polygon[k++] = centers[corner][0] + (float) Math.cos(angle) * r;
                polygon[k++] = centers[corner][1] + (float) Math.sin(angle) * r;
            }
        }
        polygon(graphics, polygon, argb);
    }

    /** Deterministic four-corner gradient used by the edge vignette. */
    static void shade(GuiGraphics graphics, float left, float top, float right, float bottom,
                        int topLeft, int topRight, int bottomRight, int bottomLeft) {
        boolean blendWasEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        BufferBuilder builder = begin(graphics);
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        // Two triangles share the top-left to bottom-right diagonal, and colour is interpolated
        // across each triangle separately.
        vertex(builder, matrix, left, top, topLeft);
        vertex(builder, matrix, right, top, topRight);
        vertex(builder, matrix, right, bottom, bottomRight);
        vertex(builder, matrix, left, top, topLeft);
        vertex(builder, matrix, right, bottom, bottomRight);
        vertex(builder, matrix, left, bottom, bottomLeft);
        end(builder, blendWasEnabled);
    }

    static void vignette(GuiGraphics graphics, float left, float top, float right, float bottom,
                           float inset, int argb) {
        // Clear keeps the RGB and drops the alpha to zero, so each band fades only in opacity and
        // not toward black.
        int clear = argb & 0x00FFFFFF;
        // The top and bottom bands fade vertically and the side bands fade horizontally. They
        // overlap in the corners, where the shading builds up.
        shade(graphics, left, top, right, top + inset, argb, argb, clear, clear);
        shade(graphics, left, bottom - inset, right, bottom, clear, clear, argb, argb);
        shade(graphics, left, top, left + inset, bottom, argb, clear, clear, argb);
        shade(graphics, right - inset, top, right, bottom, clear, argb, argb, clear);
    }

    /** A straight segment of the given width with square ends. */
    static void line(GuiGraphics graphics, float x0, float y0, float x1, float y1, float width,
                       int argb) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.hypot(dx, dy);
        // Near-zero lengths are skipped because the perpendicular below divides by the length.
        if (length < 0.001F) return;
        // The unit perpendicular is scaled to half the width. Example: (0,0) to (10,0) with width
        // 2 gives nx 0 and ny 1, a rectangle spanning y from -1 to 1.
        float nx = -dy / length * width / 2.0F;
        float ny = dx / length * width / 2.0F;
        polygon(graphics, new float[] {
                x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny
        }, argb);
    }

    /** Dash phase is measured from the first endpoint. */
    static void dashed(GuiGraphics graphics, float x0, float y0, float x1, float y1, float width,
                         float dash, float gap, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float length = (float) Math.hypot(dx, dy);
        if (length < 0.001F) return;
        boolean blendWasEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        BufferBuilder builder = begin(graphics);
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        float ux = dx / length, uy = dy / length;
        float nx = -uy * width / 2.0F, ny = ux * width / 2.0F;
        // Each period of dash + gap starts one dash, and the last dash is clipped to the segment's
        // length, so dash + gap must be positive. Example: length 10, dash 4 and gap 2 give dashes
        // at 0–4 and 6–10.
        for (float start = 0.0F; start < length; start += dash + gap) {
            float end = Math.min(length, start + dash);
            float sx = x0 + ux * start, sy = y0 + uy * start;
            float ex = x0 + ux * end, ey = y0 + uy * end;
            vertex(builder, matrix, sx + nx, sy + ny, argb);
            vertex(builder, matrix, ex + nx, ey + ny, argb);
            vertex(builder, matrix, ex - nx, ey - ny, argb);

            vertex(builder, matrix, sx + nx, sy + ny, argb);
            vertex(builder, matrix, ex - nx, ey - ny, argb);
            vertex(builder, matrix, sx - nx, sy - ny, argb);
        }
        end(builder, blendWasEnabled);
    }

    static void playerArrow(GuiGraphics graphics, float cx, float cy, float radius,
                              float yawDegrees, int primary, int shadow) {
        // Adding π makes yaw 0 point the tip, at local (0,-1), toward screen +y.
        double rotation = Math.toRadians(yawDegrees) + Math.PI;
        // The local outline is the tip, right wing, notch and left wing. The lit half is tip,
        // right wing and notch, and the dark half is tip, notch and left wing.
        float[] local = {0.0F, -1.0F, 0.74F, 0.82F, 0.0F, 0.42F, -0.74F, 0.82F};
        // The outline is scaled by 1.34 and shifted 0.06 down in local units before rotation, so
        // it shows beyond the fill on every side.
        float[] outline = transform(local, cx, cy, radius * 1.34F, rotation, 0.0F, 0.06F);
        float[] lit = transform(new float[] {local[0], local[1], local[2], local[3], local[4], local[5]}, cx, cy, radius, rotation, 0.0F, 0.0F);
        float[] dark = transform(new float[] {local[0], local[1], local[4], local[5], local[6], local[7]}, cx, cy, radius, rotation, 0.0F, 0.0F);
        // Drawing runs back to front: a translucent black drop shadow nudged 0.6 down the screen,
        // then the two ink outline halves, then the lit and dark fills.
        polygon(graphics, transform(local, cx, cy + 0.6F, radius * 1.42F, rotation, 0.0F, 0.06F), 0x50000000);
        polygon(graphics, new float[] {outline[0], outline[1], outline[2], outline[3], outline[4], outline[5]}, INK);
        polygon(graphics, new float[] {outline[0], outline[1], outline[4], outline[5], outline[6], outline[7]}, INK);
        polygon(graphics, lit, primary);
        polygon(graphics, dark, shadow);
    }

    static void pointer(GuiGraphics graphics, float cx, float cy, double heading,
                          float radius, int argb) {
        // The tip sits at local (0,-1.6) and the base at -0.2, so the whole triangle lies ahead of
        // the centre. Heading follows the same clockwise-from-up convention as wedge.
        float[] local = {0.0F, -1.6F, 0.9F, -0.2F, -0.9F, -0.2F};
        polygon(graphics, transform(local, cx, cy, radius, heading, 0.0F, 0.0F), argb);
    }

    private static float[] transform(float[] local, float cx, float cy, float radius, double rotation,
                                         float xOffset, float yOffset) {
        // The offsets are added in local units, then each point is rotated, scaled by the radius
        // and moved to the centre. Example: (0,-1) with rotation π/2, radius 10 and centre (50,50)
        // gives (60,50).
        float[] out = new float[local.length];
        double cosine = Math.cos(rotation), sine = Math.sin(rotation);
        for (int i = 0; i < local.length; i += 2) {
            double x = local[i] + xOffset;
            double y = local[i + 1] + yOffset;
            out[i] = cx + (float) ((x * cosine - y * sine) * radius);
            out[i + 1] = cy + (float) ((x * sine + y * cosine) * radius);
        }
        return out;
    }
}
