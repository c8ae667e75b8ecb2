/*
 * Draws the survival player's status bars under the hotbar area: an optional experience row,
 * shield, stamina, health and food. Each bar is an icon, a frame and a partial fill drawn through
 * PalHudSprites. Shield and stamina come from the PalHudSnapshot, and the rest is read from the
 * client's player. Experience, health and food are drawn only when the matching
 * PalHudOverlay.suppress check returns true. xpRowY derives the experience row from the same
 * baseline that render uses.
 */
package com.evbeza.common.hud.client;

import com.evbeza.common.hud.PalHudSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;

final class PalPlayerHudRenderer {
    private PalPlayerHudRenderer() {}

    /**
     * Starts from render's baseline, which is height minus 76 or 39 depending on the options flag.
     * It then lifts the row by 34 rather than 24 when m_21230_ is positive, so the row always sits
     * 14 pixels above the shield bar. For example, height 240 with both off gives 201 - 24 = 177.
     */
    static int xpRowY(Minecraft client, PalHudSnapshot view, int height) {
        int bottomBars = height - (client.f_91066_.m_231828_().m_231551_() ? 76 : 39);
        return bottomBars - (client.f_91074_.m_21230_() > 0 ? 34 : 24);
    }

    static void render(GuiGraphics graphics, Minecraft client,
                              PalHudSnapshot view,
                              PalHealthTrail healthTrail) {
        // Creative and spectator players get no HUD.
        if (client.f_91074_.m_7500_() || client.f_91074_.m_5833_()) {
            return;
        }
        int center = graphics.m_280182_() / 2;
        // Rows are 182 pixels wide from here. The left column takes an 8-pixel icon plus an
        // 80-pixel frame at +10, and the right column starts at +92.
        int left = center - 91;
        int bottom = graphics.m_280206_() - (client.f_91066_.m_231828_().m_231551_() ? 76 : 39);
        if (PalHudOverlay.suppressExperience()) {
            int xpY = xpRowY(client, view, graphics.m_280206_());
            PalHudSprites.draw(graphics, "player_icon_xp", left, xpY, 8, 8);
            PalHudSprites.draw(graphics, "player_frame_xp", left + 10, xpY, 172, 8);
            PalHudSprites.fill(graphics, "player_fill_xp", left + 12, xpY + 2, 168, 4, client.f_91074_.f_36080_);
            if (client.f_91074_.f_36078_ > 0) {
                String level = Integer.toString(client.f_91074_.f_36078_);
                graphics.m_280056_(client.f_91062_, level, graphics.m_280182_() / 2 - client.f_91062_.m_92895_(level) / 2, xpY - 9, -4329643, true);
            }
        }
        if (view.shieldMax() > 0) {
            // The shield moves up to bottom - 20 when m_21230_ is positive; otherwise it shares
            // the bottom - 10 row with stamina. The shieldMax guard keeps the ratio from dividing
            // by zero.
            bar(graphics, "shield", client.f_91074_.m_21023_(MobEffects.f_19614_) ? "teal" : "blue", left,
                    bottom - (client.f_91074_.m_21230_() > 0 ? 20 : 10), (float) view.shield() / view.shieldMax());
        }
        bar(graphics, "stamina", "yellow", left + 92, bottom - 10, view.stamina() / 100f);
        if (PalHudOverlay.suppressHealth()) {
            float max = client.f_91074_.m_21233_();
            float current = Mth.m_14036_(client.f_91074_.m_21223_() / max, 0f, 1f);
            float trailing = healthTrail.sample(client.f_91073_.m_46467_(), current, max);
            String effect = client.f_91074_.m_21023_(MobEffects.f_19615_) ? "wither"
                    : client.f_91074_.m_21023_(MobEffects.f_19614_) ? "poison" : "red";
            String icon = "player_icon_health" + (effect.equals("red") ? "" : "_" + effect);
            // The icon fades in proportion to how far the trail exceeds current health. For
            // example, trailing 0.8 over current 0.5 gives an alpha of 1 - 0.6 * 0.3 = 0.82.
            graphics.m_280246_(1f, 1f, 1f, 1f - 0.60f * (trailing - current));
            PalHudSprites.draw(graphics, icon, left, bottom, 8, 8);
            float absorption = Mth.m_14036_(client.f_91074_.m_6103_() / max, 0f, 1f);
            if (absorption > 0f) {
                PalHudSprites.draw(graphics, "player_icon_health_absorption", left, bottom, 8, 8);
            }
            graphics.m_280246_(1f, 1f, 1f, 1f);
            PalHudSprites.draw(graphics, "player_frame_bottom", left + 10, bottom, 80, 8);
            // The flat bar is drawn to round(76 * trailing) pixels, for example 38 for 0.5. The
            // current fill then covers it, so only the trail above current health stays visible.
            graphics.m_280509_(left + 12, bottom + 2, left + 12 + Math.round(76f * trailing), bottom + 6, 0xff73855c);
            PalHudSprites.fill(graphics, "player_fill_" + effect, left + 12, bottom + 2, 76, 4, current);
            // Absorption is scaled against max health and drawn last, over the top 2 of the 4 fill
            // rows.
            PalHudSprites.fill(graphics, "player_fill_gold", left + 12, bottom + 2, 76, 2, absorption);
        }
        if (PalHudOverlay.suppressFood()) {
            bar(graphics, "food", "orange", left + 92, bottom, client.f_91074_.m_36324_().m_38702_() / 20f);
        }
    }

    private static void bar(GuiGraphics graphics, String icon, String fill, int x, int y, float value) {
        PalHudSprites.draw(graphics, "player_icon_" + icon, x, y, 8, 8);
        PalHudSprites.draw(graphics, "player_frame_bottom", x + 10, y, 80, 8);
        PalHudSprites.fill(graphics, "player_fill_" + fill, x + 12, y + 2, 76, 4, value);
    }
}
