// Stand-in for Minecraft's Font (fixed-width metrics; text drawn through it is recorded, not rasterised).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public final int lineHeight = 9;

    /** Advance of one character: 6 pixels, narrower for the thin glyphs, like the default font. */
    public static int charWidth(int codePoint) {
        switch (codePoint) {
            case 'i': case '!': case '.': case ',': case ':': case ';': case '|': case '\'': return 2;
            case 'l': case '`': return 3;
            case 'I': case 't': case '[': case ']': case ' ': return 4;
            case 'f': case 'k': case '(': case ')': case '{': case '}': case '<': case '>': case '"': case '*': return 5;
            default: return codePoint < 32 ? 0 : 6;
        }
    }

    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += charWidth(cp);
            i += Character.charCount(cp);
        }
        return width;
    }

    /**
     * Bold text is measured like plain text here, while Minecraft's font adds a pixel to each bold
     * glyph.
     */
    public int m_92852_(Component text) { return this.m_92895_(text.getString()); }

    public int m_92724_(FormattedCharSequence text) { return this.m_92895_(text.text()); }

    /** The longest prefix of the text that fits in the width. */
    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += charWidth(cp);
            if (width > maxWidth) return text.substring(0, i);
            i += Character.charCount(cp);
        }
        return text;
    }

    /** Word-wraps the text into lines no wider than the width (a word longer than a line is cut). */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        // Lines are built from the plain string here, so styles are lost, while Minecraft's
        // splitter keeps each part's style.
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (this.m_92895_(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) lines.add(FormattedCharSequence.forward(line.toString()));
                line.setLength(0);
                String rest = word;
                while (this.m_92895_(rest) > maxWidth) {
                    String head = this.m_92834_(rest, maxWidth);
                    if (head.isEmpty()) head = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                    lines.add(FormattedCharSequence.forward(head));
                    rest = rest.substring(head.length());
                }
                line.append(rest);
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }

    /** drawInBatch: records the text and returns the x after it. */
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        String plain = text.getString();
        GuiGraphics.record(plain);
        return (int) x + this.m_92895_(plain) + (shadow ? 1 : 0);
    }
}
