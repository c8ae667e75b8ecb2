// Stand-in for Minecraft's Screen (title, size, widgets and the input callbacks; render draws the widgets).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Holds the screen's size and its EditBox widgets and passes clicks, keys and typed characters to
 * them. Unlike Minecraft's Screen, its widgets can only be EditBoxes and its render draws nothing.
 * Its Control test checks only the two GLFW Control keys, not the Command keys Minecraft uses on
 * macOS.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<EditBox> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** getTitle */
    public Component m_96636_() { return this.title; }

    /** init(minecraft, width, height): clears the widgets and runs init() */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        this.children.clear();
        this.m_7856_();
    }

    /** init */
    protected void m_7856_() {
    }

    /** addWidget */
    protected <T extends EditBox> T m_7787_(T widget) {
        this.children.add(widget);
        return widget;
    }

    /** render: the screen's own widgets */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void tick() {
    }

    /** mouseClicked: the first widget under the pointer takes focus */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (EditBox child : this.children) {
            if (child.m_6375_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    /** mouseReleased */
    public boolean m_6348_(double mouseX, double mouseY, int button) { return false; }

    /** mouseDragged */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** keyPressed: Escape closes the screen, other keys go to the focused widget */
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE && this.shouldCloseOnEsc()) {
            this.m_7379_();
            return true;
        }
        for (EditBox child : this.children) {
            if (child.m_93696_() && child.m_7933_(key, scanCode, modifiers)) return true;
        }
        return false;
    }

    /** charTyped */
    public boolean m_5534_(char character, int modifiers) {
        for (EditBox child : this.children) {
            if (child.m_93696_() && child.m_5534_(character, modifiers)) return true;
        }
        return false;
    }

    public boolean shouldCloseOnEsc() { return true; }

    /** isPauseScreen */
    public boolean m_7043_() { return true; }

    /** onClose */
    public void m_7379_() { this.f_96541_.m_91152_(null); }

    /** removed */
    public void m_7861_() {
    }

    /** hasControlDown */
    public static boolean m_96637_() {
        return GLFW.KEYS_DOWN.contains(341) || GLFW.KEYS_DOWN.contains(345);
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return GLFW.KEYS_DOWN.contains(340) || GLFW.KEYS_DOWN.contains(344);
    }
}
