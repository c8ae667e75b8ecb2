/*
 * Draws and drives two kinds of menu screen from item data sent by the server: a rename prompt and
 * a travel view. The travel view shows a big preview, a grid of up to eight slot rows, or a
 * searchable catalog with pages. Each frame, draw reads the model's slots and their "EvbezaUi"
 * tags, builds cached state such as the parsed catalog, the filtered matches and the preview
 * textures, and registers click areas with the interaction object. The input methods route clicks,
 * keys and typed characters to whichever edit box is active. The last search is kept in a static
 * record so a reopened catalog can restore it, and close must be called to free the preview
 * textures.
 */
package com.evbeza.common.content.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.evbeza.common.content.PalTravelSearchRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;

final class PalTravelMenuView {
    /**
     * Rename box, built only when a rename model reaches init.
     */
    private EditBox name;
    /**
     * Token sent by the server for the current rename prompt; submit does nothing and the confirm
     * button stays disabled until it is set.
     */
    private UUID token;
    private int menuId;
    /**
     * Chooses the action in submit: 14 sends a compass search and any other value sends a rename;
     * 13 is the default when the header has no value.
     */
    private int textKind = 13;
    private Font font;
    private EditBox search;
    /**
     * Catalog list last parsed, compared by identity so the catalog is only rebuilt when the
     * server sends a new list.
     */
    private ListTag catalogSource;
    private List<Destination> catalog = List.of();
    private List<Destination> filtered = List.of();
    /**
     * Query and language that produced filtered; a null query forces the next frame to filter
     * again.
     */
    private String filteredQuery;
    private Object filteredLanguage;
    /**
     * Origin key of the open catalog; null until the first catalog arrives, and the search is only
     * remembered once it is set.
     */
    private String origin;
    private int page;
    /**
     * Page count from the last catalog frame, kept at least 1 so clamping a page never goes below
     * zero.
     */
    private int pages = 1;
    private boolean listActive;
    private boolean favorites;
    /**
     * Preview textures keyed by on-screen slot position, so each row spot reuses its texture until
     * its pixels change.
     */
    private final Map<Integer, Picture> pictures = new HashMap<>();
    /**
     * Static, so it outlives this view and lets a later screen restore the same search for the
     * same player, level and origin.
     */
    private static SearchMemory remembered;

    private record Picture(int[] pixels, DynamicTexture texture, ResourceLocation location) {}

    private record Destination(int index, Component name, Component original, int x, int y, int z, long distance,
                               boolean favorite, CompoundTag preview) {}

    private record SearchMemory(UUID player, Object level, String origin, String query, int page, boolean favorites) {}

    /**
     * Rebuilds the box for the model's kind and carries over any text from the old box, so typed
     * text survives a rebuild. Changing the search text sends the list back to page 0 and updates
     * the memory.
     */
    void init(Font font, AbstractContainerMenu menu, PalMenuModel model) {
        this.font = font;
        menuId = menu.f_38840_;
        if (model.kind() == PalMenuModel.Kind.RENAME) {
            String previous = name == null ? null : name.m_94155_();
            name = new EditBox(font, 66, 116, 348, 20, Component.m_237115_("evbeza.travel.rename"));
            name.m_94182_(false);
            name.m_94202_(-1313550);
            name.m_94199_(128);
            name.m_93692_(true);
            if (previous != null) {
                name.m_94144_(previous);
            }
        } else if (model.kind() == PalMenuModel.Kind.TRAVEL) {
            String previous = search == null ? "" : search.m_94155_();
            search = new EditBox(font, 318, 56, 136, 10, Component.m_237115_("evbeza.travel.search"));
            search.m_94182_(false);
            search.m_94202_(-1313550);
            search.m_94199_(64);
            search.m_94144_(previous);
            search.m_94151_(value -> {
                page = 0;
                remember();
            });
        }
    }

    /**
     * Chooses the layout from the model each frame and sets listActive, which page, mouseClicked,
     * keyPressed and charTyped read to decide where input goes.
     */
    void draw(GuiGraphics g, PalMenuModel model, PalMenuWidgets widgets, PalMenuInteraction interaction,
              int mx, int my) {
        boolean rename = model.kind() == PalMenuModel.Kind.RENAME;
        listActive = !rename && data(model, 4) != null && data(model, 4).m_128425_("travelCatalog", 9);
        widgets.frame(g, "EVBEZA / " + tr("navigation"), model.title(), model.lore(4, 0));
        if (rename) {
            CompoundTag header = data(model, 4);
            // Header values are loaded only when a new token arrives, so text the player has typed
            // is not overwritten on every frame.
            if (header != null && header.m_128403_("renameToken")
                    && !header.m_128342_("renameToken").equals(token)) {
                token = header.m_128342_("renameToken");
                textKind = header.m_128425_("textKind", 3)
                        ? header.m_128451_("textKind") : 13;
                // Clamps the server limit to 1..128, so a textMax of 500 gives 128 and 0 gives 1;
                // with no value the limit stays 128.
                name.m_94199_(header.m_128425_("textMax", 3)
                        ? Math.max(1, Math.min(128, header.m_128451_("textMax")))
                        : 128);
                name.m_94144_(header.m_128461_("renameValue"));
            }
            PalMenuWidgets.surface(g, name.m_93696_() ? PalMenuWidgets.HOVER : PalMenuWidgets.PANE, 58, 106, 364, 38);
            name.m_94202_(name.m_93696_() ? -984833 : -1313550);
            name.m_88315_(g, mx, my, 0.0F);
            g.m_280056_(font,
                    PalMenuWidgets.fit(font, model.lore(4, 1).isBlank() ? tr("rename_limit") : model.lore(4, 1), 360), 60,
                    154, -7163721, false);
            g.m_280056_(font,
                    PalMenuWidgets.fit(font, model.lore(4, 2).isBlank() ? tr("rename_reset") : model.lore(4, 2), 360), 60,
                    168, -7163721, false);
            // Confirm button area, 176 by 32 pixels starting at (246, 214).
            boolean over = mx >= 246 && mx < 422 && my >= 214 && my < 246;
            PalMenuWidgets.surface(g, over ? PalMenuWidgets.HOVER : PalMenuWidgets.ROW, 246, 214, 176, 32);
            g.m_280614_(font, Component.m_237115_("evbeza.menu.confirm"), 258, 226, over ? -984833 : -1313550, false);
            interaction.button(-2, 246, 214, 176, 32, token != null);
        } else {
            CompoundTag header = data(model, 4);
            // A header preview takes priority over the catalog and the slot grid: a 160-pixel map
            // with three actions from slots 20 to 22 beside it.
            if (header != null && header.m_128425_("travelPreview", 10)) {
                preview(g, 4, header.m_128469_("travelPreview"), 18, 76, 160);
                for (int i = 0; i < 3; i++) {
                    widgets.action(g, 20 + i, 194, 84 + i * 48, 268, 40, mx, my, false);
                }
                g.m_280056_(font, PalMenuWidgets.fit(font, model.lore(4, 1), 160), 18, 245, -7163721, false);
            } else if (listActive) {
                drawCatalog(g, model, widgets, interaction, header, mx, my);
            } else {
                widgets.action(g, 0, 18, 49, 168, 23, mx, my, false);
                if (!model.slot(8).m_41619_()) {
                    widgets.action(g, 8, 194, 49, 268, 23, mx, my, false);
                }
                boolean empty = true;
                // Slots 10 to 17 fill two columns of four rows; for i = 5 the row is at x = 18 + 1
                // * 226 = 244 and y = 80 + 2 * 44 = 168. Empty slots leave their spot blank.
                for (int i = 0; i < 8; i++) {
                    int slot = 10 + i;
                    if (model.slot(slot).m_41619_()) {
                        continue;
                    }
                    empty = false;
                    int x = 18 + i % 2 * 226;
                    int y = 80 + i / 2 * 44;
                    boolean over = mx >= x && mx < x + 218 && my >= y && my < y + 40;
                    PalMenuWidgets.surface(g, over ? PalMenuWidgets.HOVER : PalMenuWidgets.ROW, x, y, 218, 40);
                    CompoundTag row = data(model, slot);
                    if (row != null && row.m_128425_("travelPreview", 10)) {
                        preview(g, slot, row.m_128469_("travelPreview"), x + 2, y + 2, 36);
                    }
                    String title = (row != null && row.m_128471_("favorite") ? "★ " : "")
                            + model.slot(slot).m_41786_().getString();
                    g.m_280056_(font, PalMenuWidgets.fit(font, title, 169), x + 44, y + 7,
                            over ? -984833 : -1313550, false);
                    g.m_280056_(font, PalMenuWidgets.fit(font, model.lore(slot, 0), 169), x + 44, y + 22,
                            over ? -984833 : -7163721, false);
                    interaction.slot(slot, x, y, 218, 40, true);
                }
                // Shown only when all eight slots are empty, with the text of slot 22 as its
                // title.
                if (empty) {
                    widgets.emptyState(g, model.slot(22).m_41786_().getString(), tr("explore"), 18, 80, 444, 170);
                }
            }
        }
        widgets.action(g, 45, 18, 267, 142, 25, mx, my, false);
        // Slots 49 and 53 share the footer with the catalog pager, so they are drawn only in the
        // plain slot view.
        if (!rename && !listActive) {
            widgets.action(g, 49, 166, 267, 142, 25, mx, my, false);
            widgets.action(g, 53, 314, 267, 148, 25, mx, my, false);
        }
    }

    private void drawCatalog(GuiGraphics g, PalMenuModel model, PalMenuWidgets widgets,
                             PalMenuInteraction input, CompoundTag header, int mx, int my) {
        // Type 10 asks for a list of compound tags.
        ListTag next = header.m_128437_("travelCatalog", 10);
        if (next != catalogSource) {
            catalogSource = next;
            ArrayList<Destination> rows = new ArrayList<>();
            // Reads at most MAX_ENTRIES rows. A row is dropped if either name fails to parse, it
            // has no id, or its index field differs from its position, so a list that is out of
            // step loses those rows rather than mixing up entries.
            for (int index = 0; index < Math.min(next.size(), PalTravelSearchRules.MAX_ENTRIES); index++) {
                CompoundTag row = next.m_128728_(index);
                Component display = Component.Serializer.m_130701_(row.m_128461_("name"));
                Component original = Component.Serializer.m_130701_(row.m_128461_("original"));
                if (display != null && original != null && row.m_128403_("id")
                        && row.m_128451_("index") == index) {
                    rows.add(new Destination(index, display, original, row.m_128451_("x"), row.m_128451_("y"),
                            row.m_128451_("z"), row.m_128454_("distance"), row.m_128471_("favorite"),
                            row.m_128469_("preview")));
                }
            }
            catalog = List.copyOf(rows);
            filteredQuery = null;
            // Runs only for the first catalog this view sees, so a later catalog update keeps the
            // player's page and search.
            if (origin == null) {
                origin = header.m_128461_("travelOrigin");
                favorites = header.m_128471_("travelFavorites");
                Minecraft client = Minecraft.m_91087_();
                SearchMemory previous = remembered;
                // The saved search is used only for the same player UUID, the same level object
                // and the same origin.
                boolean restore = previous != null && client.f_91074_ != null
                        && previous.player.equals(client.f_91074_.m_20148_())
                        && previous.level == client.f_91073_ && previous.origin.equals(origin);
                if (restore) {
                    search.m_94144_(previous.query);
                }
                // With a restored non-blank query, the saved page is kept if the favorites mode
                // matches and page 0 is used if not; in every other case the server's travelPage
                // is used.
                page = restore && !previous.query.isBlank()
                        ? previous.favorites == favorites ? previous.page : 0
                        : header.m_128451_("travelPage");
            }
        }
        String query = search.m_94155_();
        Object language = Language.m_128107_();
        // The language is compared by identity, so switching language filters again, since the
        // translated names it matches against can change.
        if (!query.equals(filteredQuery) || language != filteredLanguage) {
            filtered = query.isBlank() ? catalog : catalog.stream()
                    .filter(entry -> PalTravelSearchRules.matches(query, entry.name.getString(),
                            entry.original.getString(), entry.x, entry.y, entry.z)).toList();
            filteredQuery = query;
            filteredLanguage = language;
        }
        List<Destination> matches = filtered;
        // Ceiling division with at least one page: 17 matches give (17 + 7) / 8 = 3 pages, and 0
        // matches give 1 page, so page clamps to 0.
        pages = Math.max(1, (matches.size() + 8 - 1) / 8);
        page = Math.max(0, Math.min(page, pages - 1));
        remember();
        widgets.action(g, 0, 18, 49, 140, 23, mx, my, false);
        if (!model.slot(8).m_41619_()) {
            widgets.action(g, 8, 164, 49, 138, 23, mx, my, false);
        }
        PalMenuWidgets.surface(g, search.m_93696_() ? PalMenuWidgets.HOVER : PalMenuWidgets.PANE, 310, 49, 152, 23);
        search.m_94202_(search.m_93696_() ? -984833 : -1313550);
        search.m_88315_(g, mx, my, 0.0F);
        if (query.isEmpty() && !search.m_93696_()) {
            g.m_280056_(font, PalMenuWidgets.fit(font, tr("search"), 136), 318, 56, -7163721, false);
        }
        // Shows the eight matches of the current page; page 2 of 17 matches draws only match 16.
        for (int local = 0; local < 8 && page * 8 + local < matches.size(); local++) {
            Destination row = matches.get(page * 8 + local);
            int x = 18 + local % 2 * 226;
            int y = 80 + local / 2 * 44;
            boolean over = mx >= x && mx < x + 218 && my >= y && my < y + 40;
            PalMenuWidgets.surface(g, over ? PalMenuWidgets.HOVER : PalMenuWidgets.ROW, x, y, 218, 40);
            // Previews are keyed by row position 10 + local, the same keys the slot grid uses.
            preview(g, 10 + local, row.preview, x + 2, y + 2, 36);
            g.m_280056_(font, PalMenuWidgets.fit(font, (row.favorite ? "★ " : "") + row.name.getString(), 169),
                    x + 44, y + 7, over ? -984833 : -1313550, false);
            g.m_280056_(font, PalMenuWidgets.fit(font, tr("distance", row.distance), 169), x + 44, y + 22,
                    over ? -984833 : -7163721, false);
            // The button id adds the catalog index, not the position in the filtered list, so a
            // click selects the same destination whatever the search.
            input.button(PalTravelSearchRules.CLIENT_SELECTION + row.index, x, y, 218, 40, true);
        }
        if (matches.isEmpty()) {
            widgets.emptyState(g, tr(query.isBlank() ? (favorites ? "no_favorites" : "no_destinations") : "search_empty"),
                    tr(query.isBlank() ? "explore" : "search_hint"), 18, 80, 444, 170);
        }
        g.m_280056_(font, tr("search_results", matches.size(), catalog.size()), 166, 276, -7163721, false);
        widgets.pagination(g, page, pages, 331, 269, mx, my);
    }

    /**
     * Stores nothing before a catalog has set origin or while no player exists, because the memory
     * is matched by both.
     */
    private void remember() {
        Minecraft client = Minecraft.m_91087_();
        if (origin != null && search != null && client.f_91074_ != null) {
            remembered = new SearchMemory(client.f_91074_.m_20148_(), client.f_91073_, origin, search.m_94155_(),
                    page, favorites);
        }
    }

    /**
     * Returns false outside the catalog so the caller can handle paging itself; otherwise it
     * clamps the page, e.g. page 2 of 3 plus 5 gives 2.
     */
    boolean page(int change) {
        if (!listActive) {
            return false;
        }
        page = Math.max(0, Math.min(pages - 1, page + change));
        remember();
        return true;
    }

    void clearMemory() {
        remembered = null;
    }

    /**
     * Without pairing, 24 buttons from slot 9 fill four columns; index 5 lands at x = 18 + 1 * 112
     * = 130, y = 80 + 1 * 30 = 110. When paired, 12 wider buttons fill two columns, each with a
     * 34-pixel button from slot 27 + index beside it.
     */
    void compass(GuiGraphics g, PalMenuModel model, PalMenuWidgets widgets, int mx, int my) {
        widgets.frame(g, "EVBEZA", model.title(), model.slot(4).m_41786_().getString());
        widgets.action(g, 0, 18, 49, 218, 23, mx, my, false);
        widgets.action(g, 8, 244, 49, 218, 23, mx, my, false);
        CompoundTag header = data(model, 4);
        boolean paired = header != null && header.m_128471_("compassPaired");
        for (int index = 0; index < (paired ? 12 : 24); index++) {
            int x = 18 + index % (paired ? 2 : 4) * (paired ? 226 : 112);
            int y = 80 + index / (paired ? 2 : 4) * 30;
            widgets.action(g, 9 + index, x, y, paired ? 180 : 108, 27, mx, my,
                    false);
            if (paired) {
                widgets.action(g, 27 + index, x + 184, y, 34, 27, mx, my, false);
            }
        }
        widgets.action(g, 45, 18, 267, 142, 25, mx, my, false);
        widgets.action(g, 49, 166, 267, 142, 25, mx, my, false);
        widgets.action(g, 53, 314, 267, 148, 25, mx, my, false);
    }

    /**
     * UI data is read from the "EvbezaUi" tag of the stack in the given slot, and may be null.
     */
    private static CompoundTag data(PalMenuModel model, int slot) {
        return model.slot(slot).m_41737_("EvbezaUi");
    }

    /**
     * Looks up "evbeza.travel." plus the key with the given arguments and returns the resulting
     * text.
     */
    private static String tr(String key, Object... args) {
        return Component.m_237110_("evbeza.travel." + key, args).getString();
    }

    /**
     * Draws a square map picture from the "pixels" int array; only 64 by 64 or 32 by 32 arrays are
     * drawn, and any other length draws nothing.
     */
    private void preview(GuiGraphics g, int slot, CompoundTag source, int x, int y, int size) {
        int[] colors = source.m_128465_("pixels");
        int dimension = colors.length == 64 * 64 ? 64 : colors.length == 32 * 32 ? 32 : 0;
        if (dimension == 0) {
            return;
        }
        Picture picture = pictures.get(slot);
        // The texture is rebuilt only when the pixel values differ, and the old texture is
        // released first so a changed picture frees its previous one.
        if (picture == null || !Arrays.equals(picture.pixels, colors)) {
            if (picture != null) {
                Minecraft.m_91087_().m_91097_().m_118513_(picture.location);
            }
            NativeImage pixels = new NativeImage(dimension, dimension, false);
            for (int index = 0; index < colors.length; index++) {
                // A value of 0 is replaced by a fixed fill colour; other values are converted,
                // e.g. 0xFF112233 becomes 0xFF332211.
                int argb = colors[index] == 0 ? -15918298 : colors[index];
                // NativeImage stores ABGR, so red and blue are swapped
                int abgr = argb & 0xFF00FF00 | (argb >> 16) & 0xFF | (argb & 0xFF) << 16;
                pixels.m_84988_(index % dimension, index / dimension, abgr);
            }
            DynamicTexture texture = new DynamicTexture(pixels);
            texture.m_117960_(false, false);
            ResourceLocation location = Minecraft.m_91087_().m_91097_()
                    .m_118490_("evbeza_travel_preview", texture);
            picture = new Picture(colors, texture, location);
            pictures.put(slot, picture);
        }
        g.m_280411_(picture.location, x, y, size, size, 0.0F, 0.0F, dimension, dimension, dimension, dimension);
        int mid = size / 2;
        // Two thin 5-pixel bars cross at the centre of the picture, one across and one down.
        g.m_280509_(x + mid - 2, y + mid, x + mid + 3, y + mid + 1, -9382180);
        g.m_280509_(x + mid, y + mid - 2, x + mid + 1, y + mid + 3, -9382180);
        // Only the large header preview of size 160 gets the coverage label; the 36-pixel row
        // pictures are too small for it.
        if (size >= 100) {
            g.m_280056_(font,
                    tr("coverage." + source.m_128461_("coverage")),
                    x + 4, y + size - 13, -1313550, false);
        }
    }

    boolean mouseClicked(int x, int y, int button) {
        // In the catalog, any click focuses the search box if it is inside it and unfocuses it if
        // not, and the click is used only when inside.
        if (listActive && search != null) {
            boolean inside = x >= 310 && x < 462 && y >= 49 && y < 72;
            search.m_93692_(inside);
            return inside && search.m_6375_(x, y, button);
        }
        if (name == null) {
            return false;
        }
        boolean inside = x >= 58 && x < 422 && y >= 106 && y < 144;
        name.m_93692_(inside);
        return inside && name.m_6375_(x, y, button);
    }

    boolean keyPressed(int key, int scanCode, int modifiers) {
        if (listActive && search != null) {
            // Key 70 with modifier bit 2 is Ctrl+F in GLFW, which focuses search even when the box
            // has no focus.
            if (key == 70 && (modifiers & 2) != 0) {
                search.m_93692_(true);
                return true;
            }
            if (!search.m_93696_()) {
                return false;
            }
            // escape, enter, keypad enter and tab leave the search box
            if (key == 256 || key == 257
                    || key == 335 || key == 258) {
                search.m_93692_(false);
                return true;
            }
            // Every other key is used while the box has focus, so the screen does not act on keys
            // typed into the search.
            search.m_7933_(key, scanCode, modifiers);
            return true;
        }
        // Escape is not used here, so the screen can still close while the name box has focus.
        if (name == null || !name.m_93696_() || key == 256) {
            return false;
        }
        // Enter and keypad Enter send the name the same way the confirm button does.
        if (key == 257 || key == 335) {
            submit();
            return true;
        }
        name.m_7933_(key, scanCode, modifiers);
        return true;
    }

    /**
     * Characters go to the search box while the catalog is shown and it has focus, else to a
     * focused name box; false means nothing took the character.
     */
    boolean charTyped(char value, int modifiers) {
        return listActive && search != null && search.m_93696_()
                ? search.m_5534_(value, modifiers)
                : name != null && name.m_93696_() && name.m_5534_(value, modifiers);
    }

    /**
     * Sends the current text with the menu id and token; without a token from a header there is
     * nothing to answer, so it returns at once.
     */
    void submit() {
        if (name == null || token == null) {
            return;
        }
        if (textKind == 14) {
            PalMapClientState.searchCompass(menuId, token, name.m_94155_());
        } else {
            PalMapClientState.renameTravel(menuId, token, name.m_94155_());
        }
    }

    /**
     * Releases every preview texture and empties the cache, so the next draw builds new ones.
     */
    void close() {
        for (Picture picture : pictures.values()) {
            Minecraft.m_91087_().m_91097_().m_118513_(picture.location);
        }
        pictures.clear();
    }
}
