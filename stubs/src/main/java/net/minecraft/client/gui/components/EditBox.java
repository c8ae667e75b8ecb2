// Stand-in for Minecraft's EditBox (a one-line text field: value, cursor at the end, focus, responder).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field whose cursor always stays at the end: typed characters are appended and
 * Backspace drops the last one. Unlike Minecraft's EditBox, there is no cursor movement,
 * selection, Delete or clipboard keys. There is no editable flag either, so the uneditable color
 * is stored but never used.
 */
public class EditBox {
    private final Font font;
    public int x;
    public int y;
    protected int width;
    protected int height;
    private final Component message;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean focused;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** getValue */
    public String m_94155_() { return this.value; }

    /** setValue */
    public void m_94144_(String value) {
        String next = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        boolean changed = !next.equals(this.value);
        this.value = next;
        if (changed && this.responder != null) this.responder.accept(next);
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    /** setMaxLength */
    public void m_94199_(int length) {
        this.maxLength = length;
        if (this.value.length() > length) this.m_94144_(this.value.substring(0, length));
    }

    /** setBordered */
    public void m_94182_(boolean bordered) { this.bordered = bordered; }

    /** setTextColor */
    public void m_94202_(int color) { this.textColor = color; }

    /** setTextColorUneditable */
    public void m_94205_(int color) { this.textColorUneditable = color; }

    /** isFocused */
    public boolean m_93696_() { return this.focused; }

    /** setFocused */
    public void m_93692_(boolean focused) { this.focused = focused; }

    /** render: the border and the value (the value is recorded as drawn text) */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.bordered) graphics.m_280509_(this.x - 1, this.y - 1, this.x + this.width + 1, this.y + this.height + 1, 0xFFA0A0A0);
        int textX = this.bordered ? this.x + 4 : this.x;
        int textY = this.bordered ? this.y + (this.height - 8) / 2 : this.y;
        String shown = this.font.m_92834_(this.value, this.bordered ? this.width - 8 : this.width);
        if (!shown.isEmpty()) graphics.m_280056_(this.font, shown, textX, textY, this.textColor, true);
    }

    /** mouseClicked: focus follows the click */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
        this.m_93692_(inside);
        return inside;
    }

    /** keyPressed: Backspace deletes the last character */
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!this.focused) return false;
        if (key == 259) {
            if (!this.value.isEmpty()) this.m_94144_(this.value.substring(0, this.value.length() - 1));
            return true;
        }
        return key != GLFW.GLFW_KEY_ESCAPE && key != GLFW.GLFW_KEY_TAB && key != GLFW.GLFW_KEY_ENTER && key >= 32 && key < 256;
    }

    /** charTyped: appends the character while there is room */
    public boolean m_5534_(char character, int modifiers) {
        if (!this.focused || character < 32 || character == 127) return false;
        if (this.value.length() < this.maxLength) this.m_94144_(this.value + character);
        return true;
    }
}
