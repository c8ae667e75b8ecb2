// Stand-in for Minecraft's ContainerScreen (the generic chest screen, 1 to 6 rows).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/**
 * A chest screen sized by the menu's rows. Unlike Minecraft's, it draws no dimmed background or
 * hovered-slot tooltip.
 */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    private static final ResourceLocation CONTAINER_BACKGROUND = new ResourceLocation("minecraft", "textures/gui/container/generic_54.png");
    private final int containerRows;

    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.containerRows = menu.m_39265_();
        this.f_97727_ = 114 + this.containerRows * 18;
        this.inventoryLabelY = this.f_97727_ - 94;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(CONTAINER_BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.containerRows * 18 + 17);
        graphics.m_280218_(CONTAINER_BACKGROUND, this.f_97735_, this.f_97736_ + this.containerRows * 18 + 17, 0, 126, this.f_97726_, 96);
    }
}
