// Stand-in for Fabric's HudRenderCallback (runs after the vanilla HUD each frame).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class, callbacks -> (graphics, tickDelta) -> {
        for (HudRenderCallback callback : callbacks) callback.onHudRender(graphics, tickDelta);
    });

    void onHudRender(GuiGraphics drawContext, float tickDelta);
}
