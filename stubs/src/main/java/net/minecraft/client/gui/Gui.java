// Stand-in for Minecraft's Gui (the in-game HUD; its vanilla elements draw nothing in the stand-in).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    protected final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** render: one HUD pass */
    public void render(GuiGraphics graphics, float partialTick) {
    }
}
