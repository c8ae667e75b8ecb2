// Stand-in for Minecraft's Style (text colour and format flags; null means inherited).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Holds only a colour name and five flags, whereas the game's Style also carries click and hover
 * events, an insertion and a font.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    private final String color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;

    private Style(String color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
        this.strikethrough = strikethrough; this.obfuscated = obfuscated;
    }

    /** Colour name ("aqua") or "#RRGGBB", or null. */
    public String getColor() { return color; }
    public boolean isEmpty() { return this.equals(EMPTY); }

    Boolean boldRaw() { return bold; }
    Boolean italicRaw() { return italic; }
    Boolean underlinedRaw() { return underlined; }
    Boolean strikethroughRaw() { return strikethrough; }
    Boolean obfuscatedRaw() { return obfuscated; }

    public Style withColor(String color) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withColor(ChatFormatting f) { return f == null ? withColor((String) null) : withColor(f.getName()); }
    public Style withBold(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated); }
    public Style withItalic(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated); }
    public Style withUnderlined(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated); }
    public Style withStrikethrough(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated); }
    public Style withObfuscated(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v); }

    public Style applyFormat(ChatFormatting f) {
        switch (f) {
            case BOLD: return withBold(true);
            case ITALIC: return withItalic(true);
            case UNDERLINE: return withUnderlined(true);
            case STRIKETHROUGH: return withStrikethrough(true);
            case OBFUSCATED: return withObfuscated(true);
            case RESET: return EMPTY;
            default: return withColor(f);
        }
    }

    @Override public boolean equals(Object o) {
        return o == this || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated); }
    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
    }
}
