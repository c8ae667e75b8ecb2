// Stand-in for Mojang's InputConstants (key names and codes; key state comes from the GLFW stand-in).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() { return this.type; }

        public int m_84873_() { return this.value; }

        public String getName() { return this.name; }

        @Override
        public String toString() { return this.name; }
    }

    public static final Key UNKNOWN = new Key("key.keyboard.unknown", Type.KEYSYM, -1);
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    static {
        // Only these twelve names resolve; Mojang's class names every GLFW key and mouse button,
        // so a saved key outside this list, such as key.keyboard.f2, becomes UNKNOWN here.
        key("key.keyboard.w", Type.KEYSYM, 87);
        key("key.keyboard.a", Type.KEYSYM, 65);
        key("key.keyboard.s", Type.KEYSYM, 83);
        key("key.keyboard.d", Type.KEYSYM, 68);
        key("key.keyboard.e", Type.KEYSYM, 69);
        key("key.keyboard.space", Type.KEYSYM, GLFW.GLFW_KEY_SPACE);
        key("key.keyboard.left.shift", Type.KEYSYM, 340);
        key("key.keyboard.left.control", Type.KEYSYM, 341);
        key("key.keyboard.f1", Type.KEYSYM, 290);
        key("key.mouse.left", Type.MOUSE, 0);
        key("key.mouse.right", Type.MOUSE, 1);
        key("key.mouse.middle", Type.MOUSE, 2);
    }

    private static void key(String name, Type type, int value) {
        BY_NAME.put(name, new Key(name, type, value));
    }

    /** The key of a saved name such as "key.keyboard.space"; unknown names give the unknown key. */
    public static Key m_84851_(String name) { return BY_NAME.getOrDefault(name, UNKNOWN); }

    public static boolean m_84830_(long window, int key) { return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS; }
}
