/*
 * Static front end over one shared PalTravelFadeClock that is fed System.nanoTime. It exposes the
 * fade alpha, counters and a full-screen overlay draw.
 */
package com.evbeza.common.content.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Full-screen black fade driven by travel presentation phases, timed with the system nano clock. */
public final class PalTravelFade {
    private static final PalTravelFadeClock CLOCK = new PalTravelFadeClock();

    private PalTravelFade() {}
    /**
     * Phase checking happens in the clock, which throws on any phase other than 0, 1 or 2.
     */
    static void start(int nextPhase, int durationTicks) { CLOCK.accept(nextPhase, System.nanoTime()); }
    public static float alpha() {
        return CLOCK.alpha(System.nanoTime());
    }

    public record Diagnostics(int departures, int arrivals, int cancellations, float alpha) {}

    public static Diagnostics diagnostics() {
        return new Diagnostics(CLOCK.departures(), CLOCK.arrivals(), CLOCK.cancellations(), alpha());
    }

    public static void render(GuiGraphics graphics) {
        float alpha = alpha();
        if (alpha <= 0.0F) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Alpha is scaled and clamped to 0–255; for example, 0.5 becomes 128. It is then shifted
        // into the top byte with zero colour bits, giving a translucent black fill.
        int opacity = Math.min(255, Math.max(0, Math.round(alpha * 255.0F)));
        graphics.m_280509_(0, 0, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_(), opacity << 24);
    }
}
