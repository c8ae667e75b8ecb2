// Stand-in for LWJGL's GLFW (key constants and key/mouse state queries; state is set by the launcher).
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

public class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_F = 70;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_KP_ENTER = 335;

    /** Keys and mouse buttons currently held (no real device: whoever drives the client sets them). */
    public static final Set<Integer> KEYS_DOWN = new HashSet<>();
    public static final Set<Integer> MOUSE_BUTTONS_DOWN = new HashSet<>();

    /**
     * window is ignored in this stub; GLFW queries the key state of the given window.
     */
    public static int glfwGetKey(long window, int key) { return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE; }

    public static int glfwGetMouseButton(long window, int button) {
        return MOUSE_BUTTONS_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }
}
