// Stand-in for Forge's ForgeGui (the HUD as Forge runs it: each overlay between RenderGuiOverlayEvent.Pre and Post).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Walks only the vanilla overlays, not ones that mods register as in Forge; a canceled Pre skips
 * the whole pass or one overlay, and then its Post is not posted.
 */
public class ForgeGui extends Gui {
    public int leftHeight;
    public int rightHeight;

    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
    }

    /** render: RenderGuiEvent.Pre, every vanilla overlay with its Pre/Post events, RenderGuiEvent.Post */
    @Override
    public void render(GuiGraphics graphics, float partialTick) {
        this.leftHeight = 39;
        this.rightHeight = 39;
        var window = this.minecraft.m_91268_();
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(window, graphics, partialTick))) return;
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, graphics, partialTick, overlay.type()))) continue;
            overlay.type().overlay().render(this, graphics, partialTick, window.m_85445_(), window.m_85446_());
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, graphics, partialTick, overlay.type()));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, graphics, partialTick));
    }
}
