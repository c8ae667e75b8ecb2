// Stand-in for Minecraft's GuiGraphics (GUI drawing; draws nothing, but every text it draws is recorded).
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** Every piece of text drawn through GuiGraphics or Font, in drawing order; the launcher reads it. */
    public static final List<String> TEXT = new ArrayList<>();

    public static void record(String text) {
        if (text != null && !text.isBlank()) TEXT.add(text);
    }

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack m_280168_() { return this.pose; }

    public int m_280182_() { return this.minecraft.m_91268_().m_85445_(); }

    public int m_280206_() { return this.minecraft.m_91268_().m_85446_(); }

    public void m_280262_() { this.bufferSource.m_109911_(); }

    public void m_280246_(float r, float g, float b, float a) { RenderSystem.setShaderColor(r, g, b, a); }

    public void m_280588_(int x1, int y1, int x2, int y2) { this.scissors.push(new int[] {x1, y1, x2, y2}); }

    /**
     * An unmatched disable is ignored here; the game's scissor stack throws on underflow.
     */
    public void m_280618_() { if (!this.scissors.isEmpty()) this.scissors.pop(); }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** drawString(Font, String, x, y, color, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        record(text);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString(Font, Component, x, y, color, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return this.m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawString(Font, FormattedCharSequence, x, y, color, shadow) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return this.m_280056_(font, text.text(), x, y, color, shadow);
    }

    /** drawCenteredString(Font, String, x, y, color) */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        this.m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    /** renderTooltip(Font, lines, x, y) */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) record(line.text());
    }

    /** renderTooltip(Font, Component, x, y) */
    public void m_280557_(Font font, Component text, int x, int y) { record(text.getString()); }

    /** blit(texture, x, y, u, v, width, height) on a 256x256 texture */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        this.minecraft.m_91097_().m_118506_(texture);
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        this.minecraft.m_91097_().m_118506_(texture);
    }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        this.minecraft.m_91097_().m_118506_(texture);
    }
}
