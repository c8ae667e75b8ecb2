// Stand-in for Minecraft's ComponentContents (the own text of a component, without siblings).
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents EMPTY = new ComponentContents() {
        @Override public void appendText(StringBuilder out) {}
        @Override public String toString() { return "empty"; }
    };

    /** Appends this content's rendered text. */
    void appendText(StringBuilder out);
}
