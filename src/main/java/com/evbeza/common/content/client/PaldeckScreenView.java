/*
 * Draws three paldeck screens from NBT data that the menu model carries on item stacks: a
 * searchable, paged grid of deck entries; a species page with params, habitat and owned tabs; and
 * a single pal's record. deck keeps a cache of entry stacks that it rebuilds only when the header
 * in slot 4 supplies a different list tag, then filters and pages that cache. species and
 * palDetail read slot 4's data and hand off to parameters or habitat and to the shared meter,
 * centered, small and wrapped helpers. Click areas are registered through PalMenuInteraction while
 * drawing, so input regions follow the layout drawn in the same frame.
 */
package com.evbeza.common.content.client;

import com.evbeza.common.breeding.BreedingRules;
import com.evbeza.common.content.PaldeckData;
import com.evbeza.common.content.PaldeckProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class PaldeckScreenView {
    /**
     * The list tag the cached entries were last built from. It is compared by reference, so
     * handing back the same instance keeps the cached stacks.
     */
    private ListTag source;
    /**
     * Starts empty, so a search before any header arrives matches nothing and shows the empty
     * state.
     */
    private List<ItemStack> entries = List.of();

    /**
     * Resolves a key under the "evbeza.paldeck.ui." prefix to a plain string, with the arguments
     * passed into the translation.
     */
    private static String text(String key, Object... arguments) {
        return Component.m_237110_("evbeza.paldeck.ui." + key, arguments).getString();
    }

    /**
     * For example, art("habitat_x") gives palforge:textures/gui/paldeck/habitat_x.png.
     */
    private static ResourceLocation art(String name) {
        return new ResourceLocation("palforge", "textures/gui/paldeck/" + name + ".png");
    }

    /**
     * sourceSize is used for both the region and the texture size, so the whole image is scaled
     * into a size-by-size square. parameters passes 14 and 16, which draws a 16-pixel texture at
     * 14 pixels.
     */
    private static void picture(GuiGraphics g, String name, int x, int y, int size, int sourceSize) {
        g.m_280411_(art(name), x, y, size, size, 0, 0,
                sourceSize, sourceSize, sourceSize, sourceSize);
    }

    /**
     * Draws the species portrait for registered entries; unregistered ones only
     * get their silhouette texture, and only when its path has the expected form.
     */
    private static void deckPortrait(GuiGraphics g, PalMenuIcons icons, ItemStack item, int x, int y, int size) {
        // Stacks without paldeck data draw nothing.
        CompoundTag data = PalMenuModel.data(item);
        if (data == null) {
            return;
        }
        if (data.m_128471_("registered")) {
            // A copy is tagged with the species, so the cached entry stack itself is left
            // unchanged.
            ItemStack portrait = item.m_41777_();
            portrait.m_41698_("EvbezaUi").m_128359_("species", data.m_128461_("deckSpecies"));
            icons.drawPortrait(g, portrait, x, y, size);
            return;
        }
        String path = data.m_128461_("silhouette");
        // Only paths ending in silhouette_ plus three digits with an optional "b", or "generic",
        // are drawn; "gui/paldeck/silhouette_012b" passes and any other path draws nothing.
        if (path.matches("gui/paldeck/silhouette_(?:[0-9]{3}b?|generic)")) {
            g.m_280411_(new ResourceLocation("palforge", "textures/" + path + ".png"),
                    x, y, size, size, 0, 0, 64, 64, 64, 64);
        }
    }

    /**
     * Returns the page actually shown after clamping, so the caller can store it in place of an
     * out-of-range request.
     */
    int deck(GuiGraphics g, PalMenuModel model, PalMenuWidgets widgets, PalMenuIcons icons,
             PalMenuInteraction input, int requestedPage, String query, int mx, int my) {
        Font font = Minecraft.m_91087_().f_91062_;
        CompoundTag header = PalMenuModel.data(model.slot(4));
        ListTag next = header == null ? null : header.m_128437_("deckEntries", Tag.TAG_COMPOUND);
        // The cache is rebuilt only when the header holds a different list instance, or becomes
        // null after having one.
        if (next != source) {
            source = next;
            ArrayList<ItemStack> rows = new ArrayList<>();
            if (next != null) {
                for (int index = 0; index < next.size(); index++) {
                    rows.add(ItemStack.m_41712_(next.m_128728_(index)));
                }
            }
            entries = List.copyOf(rows);
        }
        // Match by number (optional '#', leading zeros ignored) or by name.
        String needle = query.strip().toLowerCase(Locale.ROOT).replaceFirst("^#", "");
        List<ItemStack> matches = entries.stream().filter(entry -> {
            CompoundTag row = PalMenuModel.data(entry);
            if (row == null) {
                return false;
            }
            String no = row.m_128461_("number").toLowerCase(Locale.ROOT);
            // An empty needle keeps every entry that has data; entries without data are always
            // dropped, which is why the drawing loop reads data without a null check.
            return needle.isEmpty() || no.equals(needle)
                    || no.replaceFirst("^0+(?!$)", "").equals(needle)
                    // Names of unregistered entries are not searchable.
                    || row.m_128471_("registered")
                    && entry.m_41786_().getString().toLowerCase(Locale.ROOT).contains(needle);
        }).toList();
        // Rounds up at 40 entries per page and never goes below one: 0 matches give 1 page, 41
        // give 2.
        int pages = Math.max(1, (matches.size() + 39) / 40);
        // A request of 5 with 2 pages shows page 1, and a negative request shows page 0.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        widgets.frame(g, "EVBEZA / PALDECK", text("species"), "");
        widgets.action(g, 0, 279, 23, 78, 17, mx, my, false);
        widgets.action(g, 8, 361, 23, 77, 17, mx, my, false);
        g.m_280056_(font, PalMenuWidgets.fit(font, model.slot(4).m_41786_().getString(), 147), 16, 54, 0xFF70D6DC, false);
        widgets.pagination(g, page, pages, 169, 49, mx, my);
        // Each page holds 40 cells in 8 columns by 5 rows.
        for (int index = page * 40; index < Math.min(matches.size(), (page + 1) * 40); index++) {
            int visible = index - page * 40;
            // Cell 9 on a page is column 1, row 1, so it sits at x 72, y 112.
            int x = 16 + (visible % 8) * 56;
            int y = 76 + (visible / 8) * 36;
            ItemStack item = matches.get(index);
            CompoundTag data = PalMenuModel.data(item);
            // The hover test is half-open, so the pixel at x + 53 belongs to no cell.
            boolean hover = mx >= x && mx < x + 53 && my >= y && my < y + 34;
            PalMenuWidgets.surface(g, hover ? PalMenuWidgets.HOVER : PalMenuWidgets.PANE, x, y, 53, 34);
            deckPortrait(g, icons, item, x + 22, y + 1, 23);
            small(g, font, data.m_128461_("number"), x + 3, y + 4, 0.8F, 0xFF92B0B7);
            g.m_280056_(font, PalMenuWidgets.fit(font, item.m_41786_().getString(), 47),
                    x + 3, y + 24, data.m_128471_("registered") ? 0xFFEBF4F2 : 0xFF92B0B7, false);
            // The button id adds the entry's own deckIndex, not its position in the filtered list,
            // so selection survives filtering.
            input.button(PaldeckProtocol.CLIENT_SELECTION + data.m_128451_("deckIndex"), x, y, 53, 34, true);
            if (hover) {
                widgets.hover(item);
            }
        }
        // The empty state takes up the same 448-by-177 area as the grid.
        if (matches.isEmpty()) {
            widgets.emptyState(g, text("no_matches"), text("search_hint"), 16, 76, 448, 177);
        }
        widgets.action(g, 45, 16, 264, 138, 28, mx, my, false);
        widgets.action(g, 49, 160, 264, 173, 28, mx, my, false);
        widgets.action(g, 53, 339, 264, 125, 28, mx, my, false);
        return page;
    }

    /**
     * The frame is drawn before the null check, so a missing data tag still shows an empty framed
     * page.
     */
    void species(GuiGraphics g, PalMenuModel model, PalMenuWidgets widgets, PalMenuIcons icons,
                 PalMenuInteraction input, PalMenuPreview preview, int mx, int my) {
        Font font = Minecraft.m_91087_().f_91062_;
        ItemStack item = model.slot(4);
        CompoundTag data = PalMenuModel.data(item);
        widgets.frame(g, "EVBEZA / PALDECK", model.title(), "");
        if (data == null) {
            return;
        }
        boolean registered = data.m_128471_("registered");
        if (!registered) {
            PalMenuWidgets.surface(g, PalMenuWidgets.PANE, 167, 61, 146, 151);
            deckPortrait(g, icons, item, 181, 74, 118);
            // The message key depends on the "implemented" flag: "discover" when it is set,
            // "unavailable" when it is not.
            String message = text(data.m_128471_("implemented") ? "discover" : "unavailable");
            centered(g, font, message, 240, 228, 0xFF92B0B7);
        } else {
            // A tab value other than "owned" or "habitat" falls through to the parameters view,
            // with the params button highlighted only for "params".
            String tab = data.m_128461_("tab");
            widgets.action(g, 0, 17, 50, 142, 22, mx, my, tab.equals("params"));
            widgets.action(g, 1, 169, 50, 142, 22, mx, my, tab.equals("habitat"));
            widgets.action(g, 2, 321, 50, 142, 22, mx, my, tab.equals("owned"));
            if (tab.equals("owned")) {
                int count = 0;
                // Slots 10 to 43 are scanned, and only non-empty ones take a cell, so empty slots
                // leave no gaps. The ninth pal (count 8) wraps to x 17, y 115.
                for (int slot = 10; slot <= 43; slot++) {
                    ItemStack pal = model.slot(slot);
                    if (!pal.m_41619_()) {
                        int x = 17 + (count % 8) * 56;
                        int y = 80 + (count / 8) * 35;
                        boolean hover = mx >= x && mx < x + 53 && my >= y && my < y + 33;
                        PalMenuWidgets.surface(g, hover ? PalMenuWidgets.HOVER : PalMenuWidgets.PANE, x, y, 53, 33);
                        icons.drawPortrait(g, pal, x + 16, y + 1, 23);
                        g.m_280056_(font, PalMenuWidgets.fit(font, pal.m_41786_().getString(), 47),
                                x + 3, y + 23, 0xFFEBF4F2, false);
                        // The click area is bound to the model slot number, not to the grid
                        // position.
                        input.slot(slot, x, y, 53, 33, true);
                        if (hover) {
                            widgets.hover(pal);
                        }
                        count++;
                    }
                }
                if (count == 0) {
                    widgets.emptyState(g, text("no_owned"), text("owned_hint"), 17, 81, 446, 173);
                }
                // The page numbers come from the data; the grid only shows whatever the model has
                // placed in slots 10 to 43.
                centered(g, font, text("page", data.m_128451_("page"), data.m_128451_("pages")), 240, 251, 0xFF92B0B7);
                widgets.action(g, 48, 166, 269, 142, 23, mx, my, false);
                widgets.action(g, 50, 314, 269, 149, 23, mx, my, false);
            } else {
                PalMenuWidgets.surface(g, PalMenuWidgets.PANE, 17, 81, 144, 176);
                preview.draw(g, data.m_128461_("deckSpecies"), 27, 85, 124, 111);
                ListTag elements = data.m_128437_("elements", Tag.TAG_STRING);
                // Each element takes 46 pixels, and start moves left by 23 per element. With two
                // elements, the icons sit at x 43 and 89.
                int start = 89 - elements.size() * 23;
                for (int index = 0; index < elements.size(); index++) {
                    String element = elements.m_128778_(index);
                    picture(g, element, start + index * 46, 196, 16, 16);
                    small(g, font, text("element." + element), start + index * 46 - 7, 215, 0.8F, 0xFF70D6DC);
                }
                centered(g, font, text("captures", data.m_128451_("captures")), 89, 232, 0xFFEBF4F2);
                // A negative food value hides the food line.
                if (data.m_128451_("food") >= 0) {
                    centered(g, font, text("food", data.m_128451_("food")), 89, 245, 0xFF92B0B7);
                }
                if (tab.equals("habitat")) {
                    habitat(g, model, widgets, data, font, mx, my);
                } else {
                    parameters(g, model, widgets, data, font, mx, my);
                }
            }
        }
        // The back action is drawn in every branch once data exists.
        widgets.action(g, 45, 17, 269, 142, 23, mx, my, false);
    }

    /**
     * The heading and description come from slot 13's name and first lore line, drops from slot
     * 14's lore. The jobs array is read in the same order as PaldeckData.JOBS.
     */
    private static void parameters(GuiGraphics g, PalMenuModel model, PalMenuWidgets widgets,
                                   CompoundTag data, Font font, int mx, int my) {
        g.m_280056_(font, PalMenuWidgets.fit(font, model.slot(13).m_41786_().getString(), 286),
                176, 82, 0xFFE9BD72, false);
        wrapped(g, font, model.lore(13, 0), 176, 96, 286, 4, 0xFFEBF4F2);
        if (mx >= 176 && mx < 463 && my >= 80 && my < 135) {
            widgets.hover(model.slot(13));
        }
        widgets.section(g, text("work"), 176, 141, 287);
        int[] jobs = data.m_128465_("jobs");
        // At most 12 jobs are shown, in two rows of six. Each index also indexes PaldeckData.JOBS,
        // so that list must have at least as many entries as are drawn.
        for (int index = 0; index < Math.min(12, jobs.length); index++) {
            int x = 176 + (index % 6) * 48;
            int y = 154 + (index / 6) * 24;
            String job = PaldeckData.JOBS.get(index);
            PalMenuWidgets.surface(g, PalMenuWidgets.PANE, x, y, 43, 21);
            // "kindling" uses the fire_working texture; every other job uses its own name.
            picture(g, job.equals("kindling") ? "fire_working" : job, x + 3, y + 3, 14, 16);
            // Zero shows as a dash, and any value of zero or less is drawn in the dimmer colour.
            g.m_280056_(font, jobs[index] == 0 ? "—" : Integer.toString(jobs[index]), x + 24, y + 6,
                    jobs[index] > 0 ? 0xFFEBF4F2 : 0xFF92B0B7, false);
            if (mx >= x && mx < x + 43 && my >= y && my < y + 21) {
                // The tooltip is a renamed copy of slot 14's stack, so the model's stack keeps its
                // name.
                ItemStack tooltip = model.slot(14).m_41777_();
                tooltip.m_41714_(Component.m_237113_(text("job." + job) + " · "
                        + (jobs[index] == 0 ? "—" : jobs[index])));
                widgets.hover(tooltip);
            }
        }
        widgets.section(g, text("drops"), 176, 211, 287);
        wrapped(g, font, model.lore(14, 0), 176, 225, 286, 3, 0xFFEBF4F2);
        if (mx >= 176 && mx < 463 && my >= 211 && my < 258) {
            widgets.hover(model.slot(14));
        }
    }

    /**
     * Every zone in PaldeckData.ZONES gets a cell. A cell is active when the "zones" string list
     * contains that exact name. Cells run five to a row at 58 by 43 pixel steps.
     */
    private static void habitat(GuiGraphics g, PalMenuModel model, PalMenuWidgets widgets,
                                CompoundTag data, Font font, int mx, int my) {
        widgets.section(g, text("zones"), 176, 82, 287);
        ListTag zones = data.m_128437_("zones", Tag.TAG_STRING);
        for (int index = 0; index < PaldeckData.ZONES.size(); index++) {
            String zone = PaldeckData.ZONES.get(index);
            boolean active = zones.stream().anyMatch(value -> value.m_7916_().equals(zone));
            int x = 176 + (index % 5) * 58;
            int y = 98 + (index / 5) * 43;
            PalMenuWidgets.surface(g, active ? PalMenuWidgets.HOVER : PalMenuWidgets.PANE, x, y, 54, 39);
            picture(g, "habitat_" + zone, x + 19, y + 3, 16, 16);
            if (!active) {
                // A translucent dark overlay covers the icon area of zones the species is not
                // found in.
                g.m_280509_(x + 3, y + 2, x + 51, y + 21, 0x880E1820);
            }
            small(g, font, PalMenuWidgets.fit(font, text("zone." + zone), 62), x + 3, y + 26, 0.8F,
                    active ? 0xFF70D6DC : 0xFF92B0B7);
            if (mx >= x && mx < x + 54 && my >= y && my < y + 39) {
                ItemStack tooltip = model.slot(15).m_41777_();
                tooltip.m_41714_(Component.m_237113_(text("zone." + zone) + " · "
                        + text(active ? "zone_found" : "zone_absent")));
                widgets.hover(tooltip);
            }
        }
        // The level range is shown only when the "hasHabitat" flag is set; the lore below is drawn
        // either way.
        if (data.m_128471_("hasHabitat")) {
            g.m_280056_(font, text("wild_levels", data.m_128451_("minimumLevel"),
                    data.m_128451_("maximumLevel")), 176, 190, 0xFFE9BD72, false);
        }
        wrapped(g, font, model.lore(15, 0), 176, 205, 286, 5, 0xFFEBF4F2);
        // This hover area spans both the level line and the lore text.
        if (mx >= 176 && mx < 463 && my >= 190 && my < 258) {
            widgets.hover(model.slot(15));
        }
    }

    /**
     * Reads slot 4 for the pal and slot 13's first four lore lines for statistics. The meters are
     * filled from percent values stored separately from the displayed numbers.
     */
    void palDetail(GuiGraphics g, PalMenuModel model, PalMenuWidgets widgets, PalMenuPreview preview,
                   int mx, int my) {
        Font font = Minecraft.m_91087_().f_91062_;
        ItemStack item = model.slot(4);
        CompoundTag data = PalMenuModel.data(item);
        widgets.frame(g, "EVBEZA / " + text("record"), model.title(), "");
        if (data == null) {
            return;
        }
        PalMenuWidgets.surface(g, PalMenuWidgets.PANE, 17, 57, 144, 202);
        preview.draw(g, data.m_128461_("species"), 29, 61, 120, 87);
        centered(g, font, PalMenuWidgets.fit(font, item.m_41786_().getString(), 130), 89, 151, 0xFFEBF4F2);
        centered(g, font, PalMenuWidgets.fit(font, model.lore(4, 0), 130), 89, 164, 0xFF92B0B7);
        centered(g, font, text("health", data.m_128451_("currentHealth"), data.m_128451_("maximumHealth")), 89, 178, 0xFFEBF4F2);
        // The bar uses the "health" percent, not the current and maximum values in the line above.
        meter(g, 27, 190, 124, data.m_128451_("health"), 0xFF91D8AA);
        String[] needs = {"hunger", "energy", "sanity"};
        int[] colors = {0xFFE9BD72, 0xFF70D6DC, 0xFF91D8AA};
        for (int index = 0; index < needs.length; index++) {
            // needs and colors are parallel arrays, so the two must keep the same order and
            // length.
            small(g, font, text(needs[index]) + " " + data.m_128451_(needs[index]) + "%", 27, 203 + index * 12, 0.8F, 0xFF92B0B7);
            meter(g, 101, 202 + index * 12, 50, data.m_128451_(needs[index]), colors[index]);
        }
        meter(g, 27, 243, 124, data.m_128451_("xpPercent"), 0xFF70D6DC);
        if (mx >= 17 && mx < 161 && my >= 237 && my < 259) {
            widgets.hover(item);
        }
        widgets.section(g, text("statistics"), 176, 59, 287);
        for (int line = 0; line < 4; line++) {
            g.m_280056_(font, PalMenuWidgets.fit(font, model.lore(13, line), 285), 176, 75 + line * 13, 0xFFEBF4F2, false);
        }
        double growth = data.m_128459_("growth");
        // The stage name is a translation key built from BreedingRules.stage for the current
        // growth value.
        String stage = Component.m_237115_("breeding.palforge.stage." + BreedingRules.stage(growth)).getString();
        // Remaining minutes or "paused"; nothing once fully grown.
        String remaining = growth >= 1 ? ""
                : data.m_128471_("growthPaused") ? text("paused")
                : text("remaining", (data.m_128451_("growthRemainingSeconds") + 59) / 60);
        // The percent is floored, so 0.999 growth shows 99 until it reaches 1.
        g.m_280056_(font, text("growth", stage, (int) Math.floor(growth * 100)), 176, 132, 0xFF70D6DC, false);
        if (!remaining.isEmpty()) {
            g.m_280056_(font, PalMenuWidgets.fit(font, remaining, 126), 335, 132, 0xFF92B0B7, false);
        }
        meter(g, 176, 145, 287, (int) Math.floor(growth * 100), 0xFF70D6DC);
        g.m_280056_(font, text("affection", data.m_128451_("affection")), 176, 162, 0xFFE9BD72, false);
        // Both bonuses are derived from affection and formatted to one decimal with the root
        // locale: an affection of 40 gives "4.0" and "6.0".
        small(g, font, text("bond_bonus", String.format(Locale.ROOT, "%.1f", data.m_128451_("affection") / 10.0D),
                String.format(Locale.ROOT, "%.1f", data.m_128451_("affection") * 0.15D)), 276, 163, 0.8F, 0xFF92B0B7);
        meter(g, 176, 175, 287, data.m_128451_("affection"), 0xFFE9BD72);
        // These four action ids fill a two-by-two grid at x 176 and 321, y 198 and 233.
        int[] actions = {30, 32, 34, 36};
        for (int index = 0; index < actions.length; index++) {
            widgets.action(g, actions[index], 176 + (index % 2) * 145, 198 + (index / 2) * 35, 139, 29, mx, my, false);
        }
        widgets.action(g, 45, 17, 269, 144, 23, mx, my, false);
    }

    private static void meter(GuiGraphics g, int x, int y, int width, int percent, int color) {
        PalMenuWidgets.surface(g, PalMenuWidgets.PANE, x, y, width, 7);
        // The percent is clamped to 0–100, and the fill spans the width minus a 2-pixel inset on
        // each side. Width 124 at 50 percent gives 60 pixels.
        int fill = Math.round((width - 4) * Math.max(0, Math.min(100, percent)) / 100.0F);
        // A fill of zero skips the inner bar, leaving only the empty track.
        if (fill > 0) {
            g.m_280509_(x + 2, y + 2, x + 2 + fill, y + 5, color);
        }
    }

    private static void centered(GuiGraphics g, Font font, String value, int x, int y, int color) {
        // Integer halving of the text width can leave odd-width text one pixel off centre.
        g.m_280056_(font, value, x - font.m_92895_(value) / 2, y, color, false);
    }

    private static void small(GuiGraphics g, Font font, String value, int x, int y, float scale, int color) {
        // The pose is saved, moved to x,y and scaled, so that text drawn at the origin comes out
        // scaled; restoring it afterwards keeps the scale from reaching later draws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(font, value, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private static void wrapped(GuiGraphics g, Font font, String value, int x, int y, int width, int maximum, int color) {
        // Text wraps to the given width and draws at most maximum lines, 10 pixels apart; any
        // further lines are dropped.
        List<net.minecraft.util.FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(value), width);
        for (int index = 0; index < Math.min(maximum, lines.size()); index++) {
            g.m_280649_(font, lines.get(index), x, y + index * 10, color, false);
        }
    }
}
