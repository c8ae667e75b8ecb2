// Stand-in for Minecraft's FormattedCharSequence (one line of styled text, kept as its plain string).
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The plain text of the sequence. */
    String text();

    static FormattedCharSequence forward(String text) { return () -> text; }
}
