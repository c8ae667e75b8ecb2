/*
 * Adapts the vanilla HUD to the Evbeza overlay. The status effect icons are shifted left by the
 * minimap's amount and the held item name is lifted, each inside a matching HEAD and RETURN pair
 * that restores the graphics state afterwards. Hearts, food icons and the experience bar are
 * hidden whenever PalHudOverlay asks for it. The food icons are filtered per blit so the rest of
 * renderPlayerHealth keeps drawing.
 */
package com.evbeza.common.player.mixin;

import com.evbeza.common.content.client.PalMapMinimap;
import com.evbeza.common.hud.client.PalHudOverlay;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shifts or hides parts of the vanilla HUD around the Evbeza overlay. */
@Mixin(Gui.class)
public abstract class HudGuiMixin {
    /**
     * Descriptor of the blit overload taking a texture and six ints, passed in the order x, y, u,
     * v, width, height.
     */
    private static final String BLIT =
            "Lnet/minecraft/client/gui/GuiGraphics;blit(Lnet/minecraft/resources/ResourceLocation;IIIIII)V";

    @Inject(method = "renderEffects", at = @At("HEAD"))
    private void palforge$effectsStart(GuiGraphics graphics, CallbackInfo callback) {
        // Paired with m_85849_ in palforge$effectsEnd; a RETURN injection covers each return of
        // renderEffects, so the state set here is restored after every call.
        graphics.m_280168_().m_85836_();
        // The x offset is negated, so a positive nativeEffectsLeftShift moves the effect icons
        // left by that many GUI units.
        graphics.m_280168_().m_252880_(-PalMapMinimap.nativeEffectsLeftShift(), 0.0F, 0.0F);
    }

    @Inject(method = "renderEffects", at = @At("RETURN"))
    private void palforge$effectsEnd(GuiGraphics graphics, CallbackInfo callback) {
        graphics.m_280168_().m_85849_();
    }

    @Inject(method = "renderHearts", at = @At("HEAD"), cancellable = true)
    private void palforge$hearts(GuiGraphics graphics, Player player, int x, int y, int rowHeight, int regen,
            float maxHealth, int health, int lastHealth, int absorption, boolean highlight, CallbackInfo callback) {
        // Cancelling at HEAD skips the whole heart row, absorption included, while suppressHealth
        // is true.
        if (PalHudOverlay.suppressHealth()) callback.cancel();
    }

    // Only the food blits in renderPlayerHealth (ordinals 3 to 5) are redirected.
    @Redirect(method = "renderPlayerHealth", at = @At(value = "INVOKE", target = BLIT, ordinal = 3))
    private void palforge$foodBack(GuiGraphics graphics, ResourceLocation texture, int x, int y,
            int u, int v, int width, int height) { foodBlit(graphics, texture, x, y, u, v, width, height); }

    /**
     * Same handling as the ordinal 3 redirect; all three food redirects share foodBlit.
     */
    @Redirect(method = "renderPlayerHealth", at = @At(value = "INVOKE", target = BLIT, ordinal = 4))
    private void palforge$foodFull(GuiGraphics graphics, ResourceLocation texture, int x, int y,
            int u, int v, int width, int height) { foodBlit(graphics, texture, x, y, u, v, width, height); }

    @Redirect(method = "renderPlayerHealth", at = @At(value = "INVOKE", target = BLIT, ordinal = 5))
    private void palforge$foodHalf(GuiGraphics graphics, ResourceLocation texture, int x, int y,
            int u, int v, int width, int height) { foodBlit(graphics, texture, x, y, u, v, width, height); }

    /**
     * The redirect removes the original blit call, so this either re-issues it with the arguments
     * unchanged or draws nothing.
     */
    private static void foodBlit(GuiGraphics graphics, ResourceLocation texture,
            int x, int y, int u, int v, int width, int height) {
        if (!PalHudOverlay.suppressFood()) graphics.m_280218_(texture, x, y, u, v, width, height);
    }

    @Inject(method = "renderExperienceBar", at = @At("HEAD"), cancellable = true)
    private void palforge$experience(GuiGraphics graphics, int x, CallbackInfo callback) {
        // Cancelling at HEAD skips the whole experience bar while suppressExperience is true.
        if (PalHudOverlay.suppressExperience()) callback.cancel();
    }

    @Inject(method = "renderSelectedItemName", at = @At("HEAD"))
    private void palforge$heldItemStart(GuiGraphics graphics, CallbackInfo callback) {
        graphics.m_280168_().m_85836_();
        // GUI y grows downward, so the negated lift moves the name up; a lift of 10 draws it 10
        // units higher.
        graphics.m_280168_().m_252880_(0.0F, -PalHudOverlay.heldItemNameLift(), 0.0F);
    }

    @Inject(method = "renderSelectedItemName", at = @At("RETURN"))
    private void palforge$heldItemEnd(GuiGraphics graphics, CallbackInfo callback) {
        // Restores the state saved in palforge$heldItemStart, so the lift affects only
        // renderSelectedItemName.
        graphics.m_280168_().m_85849_();
    }
}
