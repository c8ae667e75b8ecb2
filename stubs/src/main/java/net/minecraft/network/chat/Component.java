// Stand-in for Minecraft's Component (chat text: contents, style and siblings; JSON through Serializer).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends com.mojang.brigadier.Message {
    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    Style getStyle();

    /** copy */
    default MutableComponent m_6881_() {
        MutableComponent c = MutableComponent.create(m_214077_()).setStyle(getStyle());
        for (Component s : m_7360_()) c.m_7220_(s.m_6881_());
        return c;
    }

    /** The plain text: own contents, then every sibling. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        appendString(sb);
        return sb.toString();
    }

    default void appendString(StringBuilder sb) {
        m_214077_().appendText(sb);
        for (Component s : m_7360_()) s.appendString(sb);
    }

    /** literal */
    static MutableComponent m_237113_(String text) { return MutableComponent.create(new LiteralContents(text)); }

    /** translatable */
    static MutableComponent m_237115_(String key) { return MutableComponent.create(new TranslatableContents(key, null, null)); }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    /** empty */
    static MutableComponent m_237119_() { return MutableComponent.create(ComponentContents.EMPTY); }

    /** JSON form of components, like the game's text JSON. */
    class Serializer {
        private Serializer() {}

        /** toJson */
        public static String m_130703_(Component c) { return toJsonTree(c).toString(); }

        /** fromJson */
        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonNull() ? null : fromJsonTree(e);
        }

        public static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.getArgs()) {
                        if (arg instanceof Component ac) with.add(toJsonTree(ac));
                        else if (arg instanceof Number n) with.add(new JsonPrimitive(n));
                        else if (arg instanceof Boolean b) with.add(new JsonPrimitive(b));
                        else with.add(new JsonPrimitive(String.valueOf(arg)));
                    }
                    o.add("with", with);
                }
            } else if (contents instanceof LiteralContents l) {
                o.addProperty("text", l.text());
            } else {
                o.addProperty("text", "");
            }
            // Only colour and the five format flags are written, whereas the game also writes
            // clickEvent, hoverEvent, insertion and font.
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor());
            if (s.boldRaw() != null) o.addProperty("bold", s.boldRaw());
            if (s.italicRaw() != null) o.addProperty("italic", s.italicRaw());
            if (s.underlinedRaw() != null) o.addProperty("underlined", s.underlinedRaw());
            if (s.strikethroughRaw() != null) o.addProperty("strikethrough", s.strikethroughRaw());
            if (s.obfuscatedRaw() != null) o.addProperty("obfuscated", s.obfuscatedRaw());
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.m_7360_()) extra.add(toJsonTree(sib));
                o.add("extra", extra);
            }
            return o;
        }

        public static MutableComponent fromJsonTree(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromJsonTree(part);
                    if (out == null) out = c; else out.m_7220_(c);
                }
                // An empty array gives an empty component, whereas the game throws
                // JsonParseException for an empty array of components.
                return out == null ? m_237119_() : out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) {
                c = m_237113_(o.get("text").getAsString());
            } else if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement a = with.get(i);
                        if (a.isJsonPrimitive()) {
                            JsonPrimitive p = a.getAsJsonPrimitive();
                            args[i] = p.isNumber() ? p.getAsNumber() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
                        } else {
                            args[i] = fromJsonTree(a);
                        }
                    }
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
            } else {
                // An object with neither text nor translate becomes an empty component, so score,
                // selector, keybind and nbt contents are dropped, whereas the game reads those and
                // throws JsonParseException for an object it cannot read.
                c = m_237119_();
            }
            // Only colour and the five flags are read back, whereas the game also reads
            // clickEvent, hoverEvent, insertion and font.
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(o.get("color").getAsString());
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(fromJsonTree(x));
            return c;
        }
    }
}
