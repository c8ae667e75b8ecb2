/*
 * Draws the HUD from the snapshot held in one shared client state, and tells callers when to hide
 * the stock health, food and experience bars. Every suppress check and every render first requires
 * that snapshot to be fresh. The compass and the base or incubator panel also require the
 * snapshot's level to match the current level. The health trail is owned by the client state and
 * handed to PalPlayerHudRenderer, and all sprites go through PalHudSprites, which throws for names
 * missing from its manifest.
 */
package com.evbeza.common.hud.client;

import com.evbeza.common.breeding.BreedingBlockEntity;
import com.evbeza.common.breeding.BreedingIncubatorHud;
import com.evbeza.common.hud.PalHudSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the EvbeZa HUD overlay and reports which stock survival bars it replaces
 * while its snapshot is fresh.
 */
public final class PalHudOverlay {
    private static final PalHudClientState STATE = new PalHudClientState();

    private PalHudOverlay() {
    }

    public static void accept(PalHudSnapshot value) {
        STATE.accept(Minecraft.m_91087_(), value);
    }

    /**
     * The stock health bar is replaced only when both m_21223_ and m_21233_ are finite and the
     * second is positive, so a NaN or zero maximum leaves the stock bar in place.
     */
    public static boolean suppressHealth() {
        Minecraft client = Minecraft.m_91087_();
        return fresh(client) && survival(client) && Float.isFinite(client.f_91074_.m_21223_())
                && Float.isFinite(client.f_91074_.m_21233_()) && client.f_91074_.m_21233_() > 0f;
    }

    public static boolean suppressFood() {
        Minecraft client = Minecraft.m_91087_();
        return fresh(client) && survival(client) && client.f_91074_.m_36324_() != null;
    }

    public static boolean suppressExperience() {
        Minecraft client = Minecraft.m_91087_();
        // The stock experience bar is replaced only when m_20202_ is null, m_36323_ is above zero
        // and f_36080_ is a finite value in 0..1.
        return fresh(client) && survival(client) && client.f_91074_.m_20202_() == null
                && client.f_91074_.m_36323_() > 0 && Float.isFinite(client.f_91074_.f_36080_)
                && client.f_91074_.f_36080_ >= 0f && client.f_91074_.f_36080_ <= 1f;
    }

    /**
     * This also returns false when f_91074_ is null.
     */
    private static boolean survival(Minecraft client) {
        return client.f_91074_ != null && !client.f_91074_.m_7500_() && !client.f_91074_.m_5833_();
    }

    private static boolean fresh(Minecraft client) {
        return STATE.fresh(client);
    }

    public static void render(GuiGraphics graphics, float partialTicks) {
        Minecraft client = Minecraft.m_91087_();
        if (!fresh(client)) return;
        PalHudSnapshot view = STATE.snapshot();
        // The compass draws positions and markers from the snapshot's level, so it is skipped
        // while a snapshot from another level is still inside its 1000 ms window.
        if (STATE.locationCurrent(client)) renderCompass(graphics, client, view, graphics.m_280182_());
        PalPlayerHudRenderer.render(graphics, client, view, STATE.healthTrail());
        renderPal(graphics, client, view, graphics.m_280206_());
        // renderIncubator draws into the same top-left frame as the base panel and returns true
        // when it did, so the incubator panel replaces the base panel instead of overlapping it.
        if (STATE.locationCurrent(client) && !renderIncubator(graphics, client)
                && view.baseVisible()) renderBase(graphics, client, view);
    }

    public static int heldItemNameLift() {
        Minecraft client = Minecraft.m_91087_();
        // Gives the lift in pixels for the held item name while the experience bar is replaced: 36
        // when m_21230_ is above zero, 26 otherwise, and 0 when the stock bar shows.
        return suppressExperience() ? (client.f_91074_.m_21230_() > 0 ? 36 : 26) : 0;
    }

    private static void renderCompass(GuiGraphics g, Minecraft mc, PalHudSnapshot view, int width) {
        int x = width / 2 - 64, y = 5;
        sprite(g, "compass_frame", x, y, 128, 12);
        sprite(g, "compass_needle", width / 2 - 2, y + 3, 5, 3);
        // The heading is the rounded m_146908_ value plus 180, folded into 0..359 by floorMod, so
        // -190.4 becomes 350.
        int heading = Math.floorMod(Math.round(mc.f_91074_.m_146908_()) + 180, 360);
        // Ticks fall every 10 degrees at half a pixel per degree, so a relative angle of 90 lands
        // 45 px right of center. Only ticks within 57 px, about 114 degrees, are drawn, with 3 px
        // strokes at multiples of 20.
        for (int axis = 0; axis < 360; axis += 10) {
            double relative = Mth.m_14098_(axis - heading);
            int tapeX = width / 2 + (int) Math.round(relative * 0.5D);
            if (Math.abs(tapeX - width / 2) <= 57) {
                int stroke = axis % 20 == 0 ? 3 : 1;
                g.m_280509_(tapeX, y + 7 - stroke, tapeX + 1, y + 7, 0xffbbcbd1);
            }
        }
        String[] directions = {"N", "E", "S", "W"};
        for (int i = 0; i < directions.length; i++) {
            double relative = Mth.m_14175_(i * 90D - heading);
            int tapeX = width / 2 + (int) Math.round(relative * 0.5D);
            if (Math.abs(tapeX - width / 2) <= 55) {
                smallText(g, mc, directions[i], tapeX - 3, y + 1, 0xfff0f4f5, 0.60f, 7);
            }
        }
        smallText(g, mc, "XYZ " + mc.f_91074_.m_146903_() + " / " + mc.f_91074_.m_146904_()
                + " / " + mc.f_91074_.m_146907_(), width / 2 - 46, y + 14, 0xffd3e5ee, 0.60f, 92);

        int markerY = y + 25;
        // These arrays are sized to the marker count, so placed cannot run past their end even
        // when no marker is skipped.
        int[] placedX = new int[view.markers().size()];
        int[] placedLane = new int[view.markers().size()];
        int placed = 0;
        for (PalHudSnapshot.Marker marker : view.markers()) {
            double dx = marker.x() + 0.5D - mc.f_91074_.m_20185_();
            double dz = marker.z() + 0.5D - mc.f_91074_.m_20189_();
            double distance = Math.hypot(dx, dz);
            // Markers within one block horizontally are skipped, since their bearing would carry
            // no useful direction.
            if (distance < 1D) continue;
            // The bearing counts negative z as 0 and positive x as 90: dx 0 with dz -10 gives 0,
            // and dx 10 with dz 0 gives 90.
            double targetYaw = Math.toDegrees(Math.atan2(dx, -dz));
            double relative = Mth.m_14175_(targetYaw - heading);
            // Only death markers are kept beyond 110 degrees either side. The clamp on the next
            // line pins them to the 58 px edge, so a death marker behind the player still shows at
            // one end.
            if (!"death".equals(marker.kind()) && Math.abs(relative) > 110D) continue;
            int markerX = width / 2 + (int) Math.round(Mth.m_14008_(relative * 0.5D, -58D, 58D));
            int lane = 0;
            // Picks the lowest of three lanes, spaced 14 px apart, where no placed marker is
            // closer than 24 px. Three markers at the same X take lanes 0, 1 and 2, and a fourth
            // is dropped.
            while (lane < 3) {
                boolean occupied = false;
                for (int i = 0; i < placed; i++) {
                    if (placedLane[i] == lane && Math.abs(placedX[i] - markerX) < 24) {
                        occupied = true;
                        break;
                    }
                }
                if (!occupied) break;
                lane++;
            }
            if (lane >= 3) continue;
            placedX[placed] = markerX;
            placedLane[placed++] = lane;
            // Nest and statue markers use fixed textures, while any other kind needs a
            // marker_<kind> sprite in the manifest or PalHudSprites throws.
            if (marker.kind().equals("nest")) {
                g.m_280411_(new ResourceLocation("palforge", "textures/item/common_egg.png"),
                        markerX - 3, markerY + lane * 14, 7, 7, 0, 0, 32, 32, 32, 32);
            } else if (marker.kind().equals("statue")) {
                g.m_280411_(new ResourceLocation("palforge", "textures/gui/map/marker_statue.png"),
                        markerX - 3, markerY + lane * 14, 7, 7, 0, 0, 16, 16, 16, 16);
            } else {
                sprite(g, "marker_" + marker.kind(), markerX - 3, markerY + lane * 14, 7, 7);
            }
            // The distance is rounded to whole blocks, so 12.6 reads as 13m.
            String label = Math.round(distance) + "m";
            smallText(g, mc, label, markerX - 11, markerY + lane * 14 + 8, 0xffdae7ec, 0.55f, 22);
        }

        Component climateLabel = tr("climate." + view.climate());
        Component skyLabel = tr("sky." + view.sky());
        if (!view.navigation().getString().isBlank()) {
            smallText(g, mc, view.navigation(), width / 2 - 80, y + 71, 0xffd3e5ee, 0.55f, 160);
        }
        // Climate and sky strings become sprite names directly, so each value needs matching temp_
        // and sky_ sprites.
        sprite(g, "temp_" + view.climate(), width / 2 + 72, y + 2, 7, 10);
        smallText(g, mc, climateLabel, width / 2 + 82, y + 3, 0xffc8d6e0, 0.50f, 50);
        sprite(g, "sky_" + view.sky(), width / 2 + 72, y + 13, 9, 10);
        smallText(g, mc, skyLabel, width / 2 + 82, y + 14, 0xffc8d6e0, 0.50f, 50);
    }

    private static void renderPal(GuiGraphics g, Minecraft mc, PalHudSnapshot view, int screenHeight) {
        // The panel sits 91 px above the bottom of the screen but never above y 42, or y 92 when
        // the base panel shows. On a 100 px tall screen this gives 42 or 92.
        int x = 8, y = Math.max(view.baseVisible() ? 92 : 42, screenHeight - 91);
        smallText(g, mc, view.status(), x, y, 0xffdcebee, 0.45f, 96);
        smallText(g, mc, view.hint(), x, y + 8, 0xffb2cbd3, 0.40f, 96);
        portrait(g, view.previousSpecies(), x + 10, y + 26, 16, false);
        portrait(g, view.nextSpecies(), x + 70, y + 26, 16, false);
        portrait(g, view.species(), x + 33, y + 18, 30, true);
        sprite(g, "ring_16", x + 32, y + 17, 32, 32);
        // A negative value hides the meter. Health is scaled per 1000 and food per 100, so a
        // health of 750 fills three quarters of the bar.
        if (view.palHealth() >= 0) companionMeter(g, "health", "red", x + 28, y + 50, view.palHealth() / 1000f);
        if (view.palFood() >= 0) companionMeter(g, "food", "orange", x + 28, y + 56, view.palFood() / 100f);
        sprite(g, "companion_nameplate", x + 4, y + 63, 88, 12);
        // Element strings are used directly as sprite names, and "none" skips the icon.
        if (!"none".equals(view.elementPrimary())) sprite(g, view.elementPrimary(), x + 8, y + 47, 16, 16);
        if (!"none".equals(view.elementSecondary())) sprite(g, view.elementSecondary(), x + 72, y + 47, 16, 16);
        if (view.level() > 0) smallText(g, mc, "[" + view.level() + "]", x + 4, y + 66, 0xffedf5d7, 0.45f, 18);
        smallText(g, mc, view.displayName(), x + 24, y + 66, 0xfff2f1e4, 0.42f, 60);
        sprite(g, "gender_unknown", x + 87, y + 66, 5, 7);
        if (view.remoteCanCycle()) smallText(g, mc, tr("cycle"), x, y + 76, 0xffcad8dc, 0.40f, 96);
    }

    private static void portrait(GuiGraphics g, String species, int x, int y, int size, boolean active) {
        sprite(g, active ? "portrait_main" : "portrait_side", x, y, size, size);
        PalHudSprites.drawPortrait(g, species, x + 4, y + 4, size - 8, size - 8);
    }

    private static void companionMeter(GuiGraphics g, String icon, String fill,
            int x, int y, float value) {
        sprite(g, "player_icon_" + icon, x, y, 5, 5);
        sprite(g, "pal_meter_frame", x + 6, y, 34, 5);
        PalHudSprites.fill(g, "player_fill_" + fill, x + 7, y + 1, 32, 3, value);
    }

    private static boolean renderIncubator(GuiGraphics g, Minecraft mc) {
        BreedingBlockEntity incubator = BreedingIncubatorHud.lookedAt(mc.f_91074_);
        if (incubator == null) return false;
        BreedingIncubatorHud.View view = BreedingIncubatorHud.view(incubator, mc.f_91074_.m_21205_());
        int x = 8, y = 8;
        // With touch set, the frame is 52 px tall instead of 76, the detail line moves up and the
        // bottom hint is dropped.
        boolean touch = mc.f_91066_.m_231828_().m_231551_();
        sprite(g, touch ? "base_frame_touch" : "base_frame", x, y, 128, touch ? 52 : 76);
        g.m_280411_(new ResourceLocation("palforge", "textures/item/incubator.png"),
                x + 7, y + 5, 14, 14, 0, 0, 32, 32, 32, 32);
        smallText(g, mc, Component.m_237115_("block.palforge.incubator"), x + 26, y + 7, 0xff66e0ef, 0.60f, 94);
        smallText(g, mc, view.status(), x + 8, y + 25, 0xffeaf5fa, 0.55f, 112);
        // The progress bar spans 112 px, so 50 percent fills 56 px; its colour changes once the
        // egg is ready.
        if (!view.egg().isEmpty()) {
            g.m_280509_(x + 8, y + 35, x + 120, y + 38, 0xff101a24);
            g.m_280509_(x + 8, y + 35, x + 8 + Math.round(112 * view.percent() / 100f),
                    y + 38, view.ready() ? 0xff91d99f : 0xff75c4f2);
        }
        smallText(g, mc, view.detail(), x + 8, y + (touch ? 42 : 45), 0xffeaf5fa, 0.50f, 112);
        if (!touch) smallText(g, mc, Component.m_237115_(view.egg().isEmpty()
                ? "breeding.palforge.hud.insert_hint"
                : "item.palforge." + view.egg() + "_egg"), x + 8, y + 64, 0xff94b2c4, 0.50f, 112);
        return true;
    }

    private static void renderBase(GuiGraphics g, Minecraft mc, PalHudSnapshot view) {
        int x = 8, y = 8;
        boolean touch = mc.f_91066_.m_231828_().m_231551_();
        sprite(g, touch ? "base_frame_touch" : "base_frame", x, y, 128, touch ? 52 : 76);
        // Modes 1 to 5 pick an emblem, with 4 and 5 sharing one; any other value shows the home
        // emblem.
        String emblem = switch (view.baseMode()) {
            case 1 -> "stone";
            case 2 -> "log";
            case 3 -> "food";
            case 4, 5 -> "crop";
            default -> "home";
        };
        sprite(g, "base_" + emblem, x + 7, y + 5, 14, 14);
        // Only mode 0 shows the worker count and the three meters; every other mode, even one that
        // shows the home emblem, shows the base title and stock text.
        if (view.baseMode() == 0) {
            smallText(g, mc, tr("base"), x + 26, y + 7, 0xff66e0ef, 0.70f, 57);
            sprite(g, "base_workers", x + 94, y + 8, 8, 8);
            smallText(g, mc, view.workers() + "/5", x + 105, y + 8, 0xffeaf5fa, 0.55f, 20);
            baseMeter(g, mc, "food", tr("food"), x + 8, y + 25, view.hunger(), 0xffebad5c, touch);
            baseMeter(g, mc, "energy", tr("energy"), x + 46, y + 25, view.energy(), 0xff75c4f2, touch);
            baseMeter(g, mc, "sanity", tr("sanity"), x + 84, y + 25, view.sanity(), 0xff91d99f, touch);
            if (!touch) {
                sprite(g, "base_work", x + 8, y + 53, 10, 10);
                smallText(g, mc, tr("activity"), x + 22, y + 54, 0xff94b2c4, 0.45f, 102);
            }
        } else {
            smallText(g, mc, view.baseTitle(), x + 26, y + 7, 0xff66e0ef, 0.60f, 94);
            if (!touch) {
                smallText(g, mc, tr("stock"), x + 8, y + 25, 0xff94b2c4, 0.45f, 112);
                sprite(g, "base_work", x + 8, y + 53, 10, 10);
                smallText(g, mc, tr("interaction"), x + 22, y + 54, 0xff94b2c4, 0.45f, 100);
            }
            smallText(g, mc, view.baseStock(), x + 8, y + (touch ? 25 : 37), 0xffeaf5fa, 0.50f, 112);
        }
        smallText(g, mc, view.baseAction(), x + 8, y + (touch ? 40 : 64), 0xffeaf5fa, 0.50f, 112);
    }

    private static void baseMeter(GuiGraphics g, Minecraft mc, String icon, Component label, int x, int y,
            int value, int color, boolean touch) {
        sprite(g, "base_" + icon, x, y, 12, 12);
        // A negative value prints "--" in a muted colour with no warning or bar, and values 0..24
        // add the warning sprite. The bar is 32 px wide at 100, so 60 gives round(19.2) = 19 px,
        // and values above 100 clamp to full.
        smallText(g, mc, value < 0 ? "--" : Integer.toString(value), x + 14, y + 1, value < 0 ? 0xff94b2c4 : 0xffeaf5fa, 0.65f, 22);
        if (value >= 0 && value < 25) sprite(g, "base_warning", x + 30, y + 10, 5, 5);
        if (touch) return;
        smallText(g, mc, label, x, y + 13, 0xff94b2c4, 0.45f, 36);
        g.m_280509_(x, y + 22, x + 32, y + 24, 0xff101a24);
        if (value >= 0) g.m_280509_(x, y + 22, x + Math.round(32 * clamp(value / 100f)), y + 24, color);
    }

    private static Component tr(String key, Object... args) {
        // Every key gets the evbeza.hud. prefix, so tr("base") looks up evbeza.hud.base.
        return Component.m_237110_("evbeza.hud." + key, args);
    }

    private static void smallText(GuiGraphics g, Minecraft mc, Component value, int x, int y, int color, float scale, int maxWidth) {
        smallText(g, mc, value.getString(), x, y, color, scale, maxWidth);
    }

    /**
     * For example, a maxWidth of 96 at scale 0.45 truncates to 213 unscaled units.
     */
    private static void smallText(GuiGraphics g, Minecraft mc, String value, int x, int y, int color, float scale, int maxWidth) {
        // Truncate in unscaled units so the scaled text fits within maxWidth.
        String shown = mc.f_91062_.m_92834_(value, Math.round(maxWidth / scale));
        // The translate and scale apply only until the matching pop below; without that pop, later
        // drawing would inherit them.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280056_(mc.f_91062_, shown, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private static float clamp(float value) {
        return Mth.m_14036_(value, 0f, 1f);
    }

    private static void sprite(GuiGraphics g, String sprite, int x, int y, int width, int height) {
        PalHudSprites.draw(g, sprite, x, y, width, height);
    }
}
