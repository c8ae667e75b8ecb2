// Stand-in for Minecraft's KeyMapping (a named key binding with a held flag).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private final String category;
    private boolean isDown;

    public KeyMapping(String name, String keyName, String category) {
        this.name = name;
        this.key = InputConstants.m_84851_(keyName);
        this.category = category;
    }

    public boolean m_90857_() { return this.isDown; }

    public void m_7249_(boolean down) { this.isDown = down; }

    /** The saved key name, e.g. "key.keyboard.space". */
    public String m_90865_() { return this.key.getName(); }
}
