// Stand-in for Minecraft's AbstractContainerScreen (a screen over a menu: background, labels, slot clicks).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected final T f_97732_;
    protected final Component playerInventoryTitle;
    protected int f_97735_;
    protected int f_97736_;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.playerInventoryTitle = Component.m_237115_("container.inventory");
        this.inventoryLabelY = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    /** render: background, then the labels at the image's corner */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_((float) this.f_97735_, (float) this.f_97736_, 0.0F);
        this.m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** renderLabels: the title and the inventory title */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);
        graphics.m_280614_(this.f_96547_, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040, false);
    }

    /** The slot under a screen position, or null. */
    protected Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : this.f_97732_.f_38839_) {
            double x = mouseX - this.f_97735_ - slot.x;
            double y = mouseY - this.f_97736_ - slot.y;
            if (x >= -1 && x < 17 && y >= -1 && y < 17) return slot;
        }
        return null;
    }

    /** mouseClicked: a click on a slot is a PICKUP (or QUICK_MOVE with Shift) through the game mode */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        Slot slot = this.findSlot(mouseX, mouseY);
        // A click outside every slot does nothing here; the game's click outside the image throws
        // the carried stack.
        if (slot == null) return false;
        this.slotClicked(slot, slot.index, button, m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        return true;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        this.f_96541_.f_91072_.m_171799_(this.f_97732_.f_38840_, slotId, button, type, this.f_96541_.f_91074_);
    }

    /** keyPressed: Escape or the inventory key closes the screen */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (super.m_7933_(key, scanCode, modifiers)) return true;
        // This key code is fixed here; the game matches the inventory key mapping, so a rebinding
        // would not apply.
        if (key == 69) {
            this.m_7379_();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7043_() { return false; }

    /** onClose: the player closes the menu, then the screen goes away */
    @Override
    public void m_7379_() {
        if (this.f_96541_.f_91074_ != null) this.f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }
}
