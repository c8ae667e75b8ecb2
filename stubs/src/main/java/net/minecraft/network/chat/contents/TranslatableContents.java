// Stand-in for Minecraft's TranslatableContents (a language key with arguments, rendered through Language).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    /** getKey */
    public String m_237508_() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override public void appendText(StringBuilder out) {
        Language lang = Language.m_128107_();
        String template = fallback != null && !lang.has(key) ? fallback : lang.getOrDefault(key);
        String formatted = format(template);
        out.append(formatted != null ? formatted : template);
    }

    /** Fills %s / %n$s / %% in; null when the template does not match the arguments. */
    private String format(String template) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%') { sb.append(c); continue; }
            if (i + 1 >= template.length()) return null;
            char d = template.charAt(i + 1);
            if (d == '%') { sb.append('%'); i++; continue; }
            if (d == 's') { if (!appendArg(sb, next++)) return null; i++; continue; }
            int j = i + 1;
            while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
            if (j > i + 1 && j + 1 < template.length() && template.charAt(j) == '$' && template.charAt(j + 1) == 's') {
                int index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                if (!appendArg(sb, index)) return null;
                i = j + 1;
                continue;
            }
            return null;
        }
        return sb.toString();
    }

    private boolean appendArg(StringBuilder sb, int index) {
        if (index < 0 || index >= args.length) return false;
        Object arg = args[index];
        sb.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        return true;
    }

    @Override public boolean equals(Object o) {
        return o == this || o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    /**
     * Leaves out the fallback, which the game's toString also prints when one is set.
     */
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
