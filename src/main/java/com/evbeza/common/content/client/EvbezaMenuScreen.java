/*
 * Replaces a six-row chest screen with a custom full-window menu whose layout is chosen from the
 * menu model's kind, and turns pointer, drag, scroll and key input into slot clicks and button ids
 * for the open container. Each frame refreshes PalMenuModel from the chest slots, clears the hit
 * targets kept by PalMenuInteraction, PalStorageDrag and PalMenuWidgets, and then lets one draw
 * method repaint the layout and register fresh targets. The input handlers look those targets up
 * in the same local coordinates, mapped through the fitted viewport. One page counter and one
 * search box are shared by every layout, and whichever layout draws clamps the page. For the pal
 * storage layout, a static StorageMemory carries the query, page, sort and a pending selection
 * across the server reopening the menu, and the next setup restores it.
 */
package com.evbeza.common.content.client;

import com.evbeza.common.collection.PalDisplayNames;
import com.evbeza.common.collection.PalStorageRules;
import com.evbeza.common.content.PalStorageProtocol;
import com.evbeza.common.content.PalTravelSearchRules;
import com.evbeza.common.content.PalboxMenuButtons;
import com.evbeza.common.content.PaldeckProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

public final class EvbezaMenuScreen extends Screen {
    private final AbstractContainerMenu menu;
    private final PalMenuModel model;
    private PalMenuIcons icons;
    private PalMenuWidgets widgets;
    private EditBox filter;
    private final PalTravelMenuView travelView = new PalTravelMenuView();
    private final PalMenuInteraction interaction = new PalMenuInteraction();
    /**
     * Zero-based page for whichever layout is active. Handlers may push it past the last page,
     * because each draw method clamps it with Math.min against its own page count before using it.
     */
    private int page;
    /**
     * Storage ordering mode cycled by the local sort button: 0 is manual cell order, 1 is by name,
     * 2 is by level. Only 0 with a blank filter gives the manual grid.
     */
    private int storageSort;
    private final PalStorageCatalog storageCatalog = new PalStorageCatalog();
    private final PalStorageDrag storageDrag = new PalStorageDrag();
    private final PaldeckScreenView paldeckView = new PaldeckScreenView();
    private final PalMenuPreview preview = new PalMenuPreview();
    /**
     * Index into the header's storageItems list of a pal to select once the server shows the page
     * holding it. -1 means nothing is pending.
     */
    private int pendingStorageIndex = -1;
    private UUID pendingStorageId;
    /**
     * True until the first ready storage header has been seen. That header then sets the page from
     * the server's own one-based page, unless a restored StorageMemory already supplied the page.
     */
    private boolean initialStoragePage = true;
    /**
     * Static, so it outlives this instance when the server reopens the menu and a new screen is
     * built. The setup hook consumes it and always clears it, and the close override also clears
     * it.
     */
    private static StorageMemory pendingStorage;
    /**
     * Maps window pixels to the fixed layout space. It is rebuilt on each setup from the window
     * size and used for both drawing and hit testing.
     */
    private PalMenuLayout.Viewport viewport;

    /**
     * Private, so instances are only created through replaceIfNeeded once the title has been
     * accepted by PalMenuModel.
     */
    private EvbezaMenuScreen(Component title, AbstractContainerMenu menu) {
        super(title);
        this.menu = menu;
        model = new PalMenuModel(menu, title);
    }

    /**
     * Swaps the current screen only when a player exists, the current screen is a vanilla
     * ContainerScreen, and the player's menu is a ChestMenu with 6 rows. A loot-bag screen is left
     * alone so the swap does not repeat on it.
     */
    public static void replaceIfNeeded(Minecraft client) {
        if (client.f_91074_ == null || client.f_91080_ instanceof PalLootBagScreen) {
            return;
        }
        if (client.f_91080_ instanceof ContainerScreen vanilla
                && client.f_91074_.f_36096_ instanceof ChestMenu chest && chest.m_39265_() == 6) {
            // A title built from the loot translation key opens the loot bag screen. Any other
            // title is offered to PalMenuModel, and if the model rejects it the vanilla screen
            // stays.
            if (vanilla.m_96636_().m_214077_() instanceof TranslatableContents translated
                    && translated.m_237508_().equals("evbeza.runtime.loot.title")) {
                client.m_91152_(new PalLootBagScreen(chest, client.f_91074_.m_150109_(), vanilla.m_96636_()));
            } else if (PalMenuModel.accepts(vanilla.m_96636_())) {
                client.m_91152_(new EvbezaMenuScreen(vanilla.m_96636_(), chest));
            }
        }
    }

    /**
     * Setup override that builds the icon and widget helpers, the travel view and, for searchable
     * kinds, the search box. It then fits the viewport and restores any remembered storage view.
     * It can run more than once on the same instance, so the box text is carried over from the
     * previous box.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        icons = new PalMenuIcons(f_96541_, model);
        widgets = new PalMenuWidgets(f_96541_, model, icons, interaction);
        travelView.init(f_96547_, menu, model);
        if (model.searchable()) {
            // Reads the old box before it is replaced, so rerunning setup keeps the typed query
            // instead of clearing it.
            String previous = filter == null ? "" : filter.m_94155_();
            // The storage layout puts the box near the top right (215, 20) and other layouts put
            // it lower (318, 56). drawSearch and the click handler use the matching frame origins
            // (207, 13) and (310, 49), so all three must change together.
            filter = new EditBox(f_96547_, palboxStorage() ? 215 : 318, palboxStorage() ? 20 : 56, 136, 10,
                    Component.m_237113_(searchHint()));
            filter.m_94182_(false);
            filter.m_94202_(0xFFEBF4F2);
            filter.m_94205_(0xFF92B0B7);
            filter.m_94199_(64);
            filter.m_94144_(previous);
            // Any edit to the query returns to the first page, since the filtered list may now
            // have fewer pages.
            filter.m_94151_(value -> page = 0);
            m_7787_(filter);
        }
        // Must follow the widget setup and precede any draw or hit test, because localX and localY
        // read the viewport.
        viewport = PalMenuLayout.fit(f_96543_, f_96544_);
        // Restore the storage view remembered before the server reopened this menu.
        if (palboxStorage() && pendingStorage != null && f_96541_.f_91074_ != null
                && pendingStorage.player().equals(f_96541_.f_91074_.m_20148_())
                && pendingStorage.level() == f_96541_.f_91073_) {
            // The remembered state applies only to the storage kind and only when both the player
            // UUID and the level object (compared by identity) match. Otherwise the memory is
            // dropped below.
            filter.m_94144_(pendingStorage.query());
            page = pendingStorage.page();
            storageSort = pendingStorage.sort();
            pendingStorageIndex = pendingStorage.index();
            pendingStorageId = pendingStorage.selectedId();
            // Stops the first ready header from overriding the restored page.
            initialStoragePage = false;
        }
        // Cleared on every setup, whether or not it was used, so a stale memory never reaches a
        // later menu.
        pendingStorage = null;
    }

    private int localX(double mouseX) {
        return viewport.localX(mouseX);
    }

    private int localY(double mouseY) {
        return viewport.localY(mouseY);
    }

    private ItemStack slot(int index) {
        return model.slot(index);
    }

    private boolean merchant() {
        return model.kind() == PalMenuModel.Kind.MERCHANT;
    }

    private boolean palboxStorage() {
        return model.kind() == PalMenuModel.Kind.PALBOX;
    }

    private boolean paldeckSpecies() {
        return model.kind() == PalMenuModel.Kind.SPECIES;
    }

    private boolean team() {
        return model.kind() == PalMenuModel.Kind.TEAM;
    }

    private boolean palDetail() {
        return model.kind() == PalMenuModel.Kind.PAL_DETAIL;
    }

    private boolean baseHome() {
        return model.kind() == PalMenuModel.Kind.BASE;
    }

    private boolean baseCollection() {
        return model.kind() == PalMenuModel.Kind.COLLECTION;
    }

    private int contextSlot() {
        return model.contextSlot();
    }

    private List<Integer> actions() {
        return model.actions();
    }

    private static boolean inactive(ItemStack stack) {
        return PalMenuModel.inactive(stack);
    }

    private static CompoundTag palData(ItemStack stack) {
        return PalMenuIcons.palData(stack);
    }

    private static CompoundTag portraitData(ItemStack stack) {
        return PalMenuIcons.portraitData(stack);
    }

    private static ResourceLocation portrait(CompoundTag data) {
        return PalMenuIcons.portrait(data);
    }

    private void drawPortrait(GuiGraphics g, ItemStack stack, int x, int y, int size) {
        icons.drawPortrait(g, stack, x, y, size);
    }

    private void drawIcon(GuiGraphics g, int index, ItemStack stack, int x, int y, int size) {
        icons.drawIcon(g, index, stack, x, y, size);
    }

    /**
     * A stack counts as selected when its pal data carries a palId equal to the one on slot 6,
     * which the other methods treat as the current choice. A missing tag on either side gives
     * false.
     */
    private boolean selected(ItemStack stack) {
        CompoundTag current = palData(stack);
        CompoundTag chosen = palData(slot(6));
        return current != null && chosen != null && current.m_128403_("palId")
                && current.m_128342_("palId").equals(chosen.m_128342_("palId"));
    }

    /**
     * Builds the string from the key under the evbeza.ui. prefix with format arguments, for
     * example uiText("level", 12) for the level line.
     */
    private static String uiText(String key, Object... args) {
        return Component.m_237110_("evbeza.ui." + key, args).getString();
    }

    private String lore(int slot, int line) {
        return model.lore(slot, line);
    }

    /**
     * Footer actions always sit in the same band, y 267 with height 25, so a caller only supplies
     * the slot, x and width.
     */
    private void footerAction(GuiGraphics g, int slot, int x, int width, int mx, int my) {
        widgets.action(g, slot, x, 267, width, 25, mx, my, false);
    }

    /**
     * Dashboard of eight action cards in two columns of four rows, with two footer actions below.
     */
    private void drawBaseHome(GuiGraphics g, int mx, int my) {
        widgets.frame(g, "EVBEZA / BASE", uiText("base_title"), uiText("base_subtitle"));
        widgets.section(g, uiText("base_management"), 18, 54, 444);
        // Card slots in reading order. Position i maps to column i % 2 and row i / 2, so slot 40
        // at i = 5 lands in the right column of the third row, at (244, 162).
        int[] cards = {19, 21, 23, 25, 27, 40, 31, 33};
        for (int i = 0; i < cards.length; i++) {
            int x = 18 + (i % 2) * 226, y = 66 + (i / 2) * 48;
            widgets.dashboardCard(g, cards[i], x, y, 218, 42, mx, my, 0xFF70D6DC, i + 1);
        }
        footerAction(g, 29, 18, 270, mx, my);
        footerAction(g, 35, 296, 166, mx, my);
    }

    /**
     * PaldeckScreenView draws the species list and returns the page it clamped to, which is stored
     * back so later scrolls start from a valid page.
     */
    private void drawDeck(GuiGraphics g, int mx, int my) {
        page = paldeckView.deck(g, model, widgets, icons, interaction, page,
                filter == null ? "" : filter.m_94155_(), mx, my);
        drawSearch(g, mx, my);
    }

    /**
     * Draws up to four quadrant buttons on an 80 by 80 grid inside a 160 px ring at (160, 77),
     * with a species preview of slot 4 in the middle. Empty slots leave their quadrant blank.
     */
    private void drawRadial(GuiGraphics g, int mx, int my) {
        widgets.frame(g, "EVBEZA", model.title(), "");
        g.m_280163_(PalMenuWidgets.sprite("radial_ring"), 160, 77, 0.0F, 0.0F, 160, 160, 160, 160);
        String[] corners = {"tl", "tr", "bl", "br"};
        String[] symbols = {"return", "party", "details", "maturation"};
        int[] slots = {20, 22, 24, 26};
        for (int index = 0; index < slots.length; index++) {
            if (slot(slots[index]).m_41619_()) continue;
            // Index 0 is the top left quadrant at (160, 77), 1 the top right at (240, 77), 2 the
            // bottom left at (160, 157) and 3 the bottom right at (240, 157).
            int x = 160 + ((index % 2) * 80), y = 77 + ((index / 2) * 80);
            boolean enabled = !PalMenuModel.inactive(slot(slots[index]));
            // The target is registered even when disabled, so the hover tooltip still shows, while
            // the highlight sprite and the ink icon only apply when the action is enabled.
            PalMenuInteraction.Target target = interaction.radial(slots[index], x, y, enabled);
            boolean hover = target.contains(mx, my);
            if (hover && enabled) g.m_280163_(PalMenuWidgets.sprite("radial_hover_" + corners[index]),
                    x, y, 0.0F, 0.0F, 80, 80, 80, 80);
            // Icons are pushed toward the ring centre: left quadrants use an offset of 28 and
            // right ones 36, so the top-left icon sits at (188, 105).
            int ix = index % 2 == 0 ? x + 28 : x + 36, iy = index / 2 == 0 ? y + 28 : y + 36;
            g.m_280163_(PalMenuWidgets.sprite("radial_icon_" + symbols[index] + (hover && enabled ? "_ink" : "")),
                    ix, iy, 0.0F, 0.0F, 16, 16, 16, 16);
            if (hover) widgets.hover(slot(slots[index]));
            String label = slot(slots[index]).m_41786_().getString();
            // Labels go outside the ring, in a left column at x 20 or a right one at x 330, on y
            // 115 for the top pair and y 191 for the bottom pair.
            int tx = index % 2 == 0 ? 20 : 330;
            g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, label, 128), tx,
                    index < 2 ? 115 : 191, enabled ? 0xFFEBF4F2 : 0xFF92B0B7, false);
        }
        CompoundTag data = PalMenuModel.data(slot(4));
        if (data != null) preview.draw(g, data.m_128461_("species"), 207, 124, 66, 66);
        g.m_280137_(f_96547_, model.lore(4, 0), 240, 251, 0xFF70D6DC);
    }

    /**
     * Team layout with five portrait cards from slots 11 to 15, the active pal's name from slot
     * 22, two action buttons and two footer actions.
     */
    private void drawTeam(GuiGraphics g, int mx, int my) {
        widgets.frame(g, uiText("team_brand"), uiText("team_title"), uiText("team_hint"));
        widgets.action(g, 8, 315, 29, 143, 20, mx, my, false);
        widgets.section(g, uiText("team_slots"), 17, 53, 447);
        for (int i = 0; i < 5; i++) {
            ItemStack stack = slot(11 + i);
            // Cards are 90 px apart. A card is drawn as active when the item name begins with the
            // play-triangle marker followed by a space.
            widgets.portraitCard(g, 11 + i, 17 + i * 90, 72, 86, 117, mx, my,
                    stack.m_41786_().getString().startsWith("\u25b6 "));
        }
        widgets.section(g, uiText("active_pal"), 17, 202, 447);
        g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, slot(22).m_41786_().getString(), 220),
                17, 220, 0xFFEBF4F2, false);
        widgets.action(g, 30, 18, 239, 218, 24, mx, my, false);
        widgets.action(g, 32, 244, 239, 218, 24, mx, my, false);
        footerAction(g, 45, 18, 218, mx, my);
        footerAction(g, 53, 244, 218, mx, my);
    }

    private void drawSpecies(GuiGraphics g, int mx, int my) {
        paldeckView.species(g, model, widgets, icons, interaction, preview, mx, my);
    }

    private void drawPalDetail(GuiGraphics g, int mx, int my) {
        paldeckView.palDetail(g, model, widgets, preview, mx, my);
    }

    /**
     * Paged list of collection entries with a heading that depends on the collection type. The
     * workers type adds a row of portrait cards and builds its list from fixed storage slots,
     * while other types list the model's actions.
     */
    private void drawCollection(GuiGraphics g, int mx, int my) {
        String title = m_96636_().getString();
        String collectionType = model.collectionType();
        boolean skills = collectionType.equals("skills");
        widgets.frame(g, skills ? uiText("skills_brand") : "EVBEZA / BASE",
                title, skills ? uiText("skills_hint") : uiText("page_search_hint"));
        boolean workers = collectionType.equals("workers");
        widgets.section(g, skills ? uiText("skills_heading")
                : workers ? uiText("base_heading")
                : collectionType.equals("recipes")
                ? uiText("recipes_heading")
                : collectionType.equals("farms")
                ? uiText("farms_heading")
                : collectionType.equals("grove")
                ? uiText("grove_heading")
                : collectionType.equals("crops")
                ? uiText("crops_heading")
                : uiText("stations_heading"), 18, 55, 135);
        drawSearch(g, mx, my);
        List<Integer> content = new ArrayList<>();
        if (workers) {
            // Five fixed slots drawn as active worker cards in one row, 90 px apart.
            int[] active = {0, 1, 2, 6, 7};
            for (int i = 0; i < active.length; i++) widgets.portraitCard(g, active[i],
                    18 + i * 90, 77, 85, 55, mx, my, false);
            widgets.section(g, uiText("available_storage"), 18, 142, 444);
            // Nineteen chest slots form the pool of available pals. Only non-empty ones become
            // list entries, so gaps in the chest do not leave holes on screen.
            int[] cells = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
                    28, 29, 30, 31, 32};
            for (int cell : cells) if (!slot(cell).m_41619_()) content.add(cell);
        } else {
            // Slots 45, 49 and 53 are removed here because they are drawn as the three footer
            // actions at the bottom.
            content.addAll(actions().stream().filter(index -> index != 45 && index != 49 && index != 53)
                    .toList());
        }
        content = filtered(content);
        // Eight entries per page, rounded up: 9 entries give (9 + 7) / 8 = 2 pages, and an empty
        // list still gives 1 page so the clamp below never goes negative.
        int pages = Math.max(1, (content.size() + 7) / 8);
        page = Math.min(page, pages - 1);
        widgets.pagination(g, page, pages, 167, 49, mx, my);
        // Workers use four narrow columns starting lower, below the active row, and other types
        // use two wide columns. In both cases eight entries fill the page, in two rows or in four.
        int columns = workers ? 4 : 2, cardWidth = workers ? 106 : 218;
        int stepX = workers ? 112 : 226, startY = workers ? 160 : 78;
        int stepY = workers ? 47 : 46;
        for (int i = page * 8; i < Math.min(content.size(), (page + 1) * 8); i++) {
            int visible = i - page * 8;
            widgets.action(g, content.get(i), 18 + (visible % columns) * stepX,
                    startY + (visible / columns) * stepY, cardWidth, 42, mx, my, false);
        }
        // The empty message tells a filter with no hits apart from a truly empty list, using the
        // query as it was when the list was filtered.
        if (content.isEmpty()) {
            widgets.emptyState(g, filter != null && !filter.m_94155_().isBlank()
                    ? uiText("no_matches") : workers ? uiText("no_pals") : uiText("no_entries"),
                    workers ? uiText("store_hint") : uiText("entries_hint"),
                    18, startY, 444, workers ? 90 : 179);
        }
        footerAction(g, 45, 18, 142, mx, my);
        footerAction(g, 49, 166, 142, mx, my);
        footerAction(g, 53, 314, 148, mx, my);
    }

    /**
     * Draws the merchant in one of two modes read from the merchantMode tag on slot 4. Recovery
     * mode shows one notice with a single action, and any other mode shows the offer grid, the
     * selection preview and the trade buttons.
     */
    private void drawMerchant(GuiGraphics g, int mx, int my) {
        CompoundTag header = PalMenuModel.data(slot(4));
        String mode = header == null ? "" : header.m_128461_("merchantMode");
        // A missing header gives an empty mode, which takes the full offer layout with neither
        // mode tab marked active.
        if (mode.equals("recovery")) {
            widgets.frame(g, uiText("merchant_brand"), m_96636_().getString(), "");
            PalMenuWidgets.surface(g, PalMenuWidgets.PANE, 58, 76, 364, 141);
            drawIcon(g, 22, slot(22), 74, 93, 24);
            g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, slot(22).m_41786_().getString(), 292),
                    112, 100, 0xFFEBF4F2, false);
            int y = 130;
            // The first two lore lines of slot 22 are wrapped to 332 px. Once y passes 201 the
            // rest of the current line is skipped, and the second line still begins its own check.
            for (int line = 0; line < 2; line++) for (FormattedCharSequence part
                    : f_96547_.m_92923_(Component.m_237113_(lore(22, line)), 332)) {
                if (y > 201) break;
                g.m_280649_(f_96547_, part, 74, y, 0xFF92B0B7, false);
                y += 11;
            }
            widgets.action(g, 49, 58, 231, 364, 32, mx, my, false);
            return;
        }
        // The first panel is the full background and the next two are the header strips drawn on
        // top of it, so the order matters.
        merchantPanel(g, "merchant_panel", 8, 8, 464, 288);
        merchantPanel(g, "merchant_panel", 8, 8, 171, 39);
        merchantPanel(g, "merchant_panel", 179, 8, 293, 39);
        drawIcon(g, 0, slot(0), 20, 19, 18);
        g.m_280056_(f_96547_, uiText("merchant_title"), 44, 18, 0xFFEBF4F2, false);
        g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, slot(0).m_41786_().getString(), 128),
                44, 31, 0xFFE9BD72, false);
        widgets.action(g, 3, 190, 17, 106, 22, mx, my, mode.equals("buy"));
        widgets.action(g, 5, 302, 17, 106, 22, mx, my, mode.equals("sell"));
        PalMenuWidgets.surface(g, PalMenuWidgets.ROW, 438, 16, 23, 23);
        g.m_280163_(PalMenuWidgets.CLOSE, 445, 23, 0.0F, 0.0F, 9, 9, 9, 9);
        interaction.close(438, 16, 23, 23);

        merchantPanel(g, "merchant_panel", 8, 47, 250, 249);
        merchantPanel(g, "merchant_panel", 258, 47, 214, 249);
        widgets.section(g, uiText("merchant_offers"), 20, 60, 223);
        g.m_280056_(f_96547_, uiText("merchant_hint"), 20, 78, 0xFF92B0B7, false);
        // Nine chest slots fill a 3 by 3 offer grid. Empty offers are skipped but keep their
        // position, so the grid does not reflow.
        int[] offers = {10, 12, 14, 19, 21, 23, 28, 30, 32};
        for (int i = 0; i < offers.length; i++) {
            int slot = offers[i];
            ItemStack item = slot(slot);
            if (item.m_41619_()) continue;
            // Column i % 3 steps 75 px and row i / 3 steps 51 px, so i = 4 (slot 21) is drawn at
            // (95, 150).
            int x = 20 + (i % 3) * 75, y = 99 + (i / 3) * 51;
            boolean over = mx >= x && mx < x + 71 && my >= y && my < y + 47;
            CompoundTag ui = PalMenuModel.data(item);
            boolean selected = ui != null && ui.m_128471_("selected");
            // A cell gets the highlight frame when its data flags it as selected or the pointer is
            // over it.
            merchantPanel(g, !selected && !over
                    ? "merchant_slot" : "merchant_selected", x, y, 71, 47);
            drawPortrait(g, item, x + 23, y + 3, 27);
            g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, item.m_41786_().getString(), 63),
                    x + 4, y + 35, 0xFFEBF4F2, false);
            interaction.slot(slot, x, y, 71, 47, !inactive(item));
        }
        widgets.section(g, uiText("merchant_selection"), 270, 60, 187);
        merchantPanel(g, "merchant_slot", 270, 77, 187, 101);
        // Slot 40 holds the current choice. A pal portrait gives a large species preview, and any
        // other non-empty item gets a plain icon.
        ItemStack selected = slot(40);
        if (portraitData(selected) != null) {
            preview.draw(g, portraitData(selected).m_128461_("species"), 275, 78, 177, 94);
        } else if (!selected.m_41619_()) {
            drawIcon(g, 40, selected, 355, 111, 24);
        }
        g.m_280056_(f_96547_, selected.m_41619_() ? uiText("merchant_choose")
                : PalMenuWidgets.fit(f_96547_, selected.m_41786_().getString(), 179),
                274, 185, selected.m_41619_() ? 0xFF92B0B7 : 0xFFEBF4F2, false);
        // Up to four lore lines of the choice are shown. Blank lines are skipped but keep their
        // row, and the fourth line is drawn in the accent colour.
        for (int line = 0; line < 4; line++) {
            String detail = lore(40, line);
            if (!detail.isBlank()) g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, detail, 179), 274,
                    195 + line * 10, line == 3 ? 0xFFE9BD72 : 0xFF92B0B7, false);
        }
        widgets.action(g, 49, 270, 238, 187, 25, mx, my, false);
        widgets.action(g, 48, 270, 267, 187, 21, mx, my, false);
        widgets.action(g, 45, 20, 262, 106, 24, mx, my, false);
        widgets.action(g, 53, 132, 262, 110, 24, mx, my, false);
        if (slot(22).m_150930_(Items.f_42127_)) widgets.action(g, 22, 20, 143, 222, 74, mx, my, false);
        widgets.beginFrame();
    }

    private static void merchantPanel(GuiGraphics g, String texture, int x, int y,
            int width, int height) {
        PalMenuArt.frame(g, PalMenuWidgets.sprite(texture), x, y, width, height, 5, 16);
    }

    private boolean decision() {
        return model.kind() == PalMenuModel.Kind.DECISION;
    }

    /**
     * Confirmation layout: a summary card for one slot, then at most three choice buttons stacked
     * 34 px apart.
     */
    private void drawDecision(GuiGraphics g, int mx, int my) {
        String title = m_96636_().getString();
        widgets.frame(g, uiText("review_brand"), title, uiText("review_hint"));
        // Slot 4 is the summary when it holds an item, otherwise slot 22.
        int summary = !slot(4).m_41619_() ? 4 : 22;
        ItemStack context = slot(summary);
        PalMenuWidgets.surface(g, PalMenuWidgets.PANE, 68, 66, 344, 104);
        g.m_280509_(68, 66, 72, 170, 0xFFE98888);
        drawIcon(g, summary, context, 88, 84, 16);
        g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, context.m_41786_().getString(), 275),
                112, 87, 0xFFEBF4F2, false);
        for (int i = 0; i < 3; i++) {
            String line = lore(summary, i);
            if (!line.isBlank()) g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, line, 300), 88,
                    113 + i * 15, 0xFF92B0B7, false);
        }
        // The summary slot is dropped from the choices so it is not offered as a button of its
        // own, and the rest are capped at three.
        List<Integer> choices = actions().stream().filter(candidate -> candidate != summary).toList();
        int count = Math.min(3, choices.size());
        for (int i = 0; i < count; i++) {
            int slot = choices.get(i);
            widgets.action(g, slot, 68, 185 + i * 34, 344, 29, mx, my, false);
        }
    }

    private static String mapText(String key) {
        return Component.m_237115_("evbeza.map." + key).getString();
    }

    /**
     * Two columns: paged personal marks on the left and up to eight statue entries on the right,
     * with page controls and two footer actions.
     */
    private void drawAtlasMenu(GuiGraphics g, int mx, int my) {
        widgets.frame(g, "EVBEZA / ATLAS", mapText("places"), mapText("private_marks"));
        widgets.action(g, 50, 17, 49, 126, 27, mx, my, false);
        widgets.action(g, 51, 148, 49, 126, 27, mx, my, false);
        widgets.action(g, 52, 279, 49, 70, 27, mx, my, false);
        widgets.action(g, 8, 354, 49, 109, 27, mx, my, false);
        widgets.section(g, mapText("my_marks"), 18, 87, 216);
        widgets.section(g, mapText("discovered_statues"), 245, 87, 217);
        PalMenuWidgets.surface(g, PalMenuWidgets.PANE, 18, 102, 216, 155);
        PalMenuWidgets.surface(g, PalMenuWidgets.PANE, 245, 102, 217, 155);
        List<Integer> markers = new ArrayList<>();
        // Every non-empty slot from 9 to 40 is a mark, so up to 32 marks fit, eight per page.
        for (int slot = 9; slot <= 40; slot++) if (!slot(slot).m_41619_()) markers.add(slot);
        int markerPages = Math.max(1, (markers.size() + 7) / 8);
        page = Math.min(page, markerPages - 1);
        // i % 8 equals the position within the page, so each page's rows start at y 105 and step
        // 19 px.
        for (int i = page * 8; i < Math.min(markers.size(), (page + 1) * 8); i++) {
            widgets.action(g, markers.get(i), 18, 105 + (i % 8) * 19, 216, 18, mx, my, false);
        }
        // Statue slots 41 to 48 are always passed to the widget, one per row, with no paging.
        for (int i = 0; i < 8; i++) widgets.action(g, 41 + i, 245, 105 + i * 19, 217, 18, mx, my, false);
        if (markers.isEmpty()) {
            drawIcon(g, -1, new ItemStack(Items.f_42676_), 117, 126, 16);
            g.m_280137_(f_96547_, mapText("no_marks"), 126, 151, 0xFFEBF4F2);
            g.m_280137_(f_96547_, mapText("create_mark"), 126, 167, 0xFF92B0B7);
        }
        // An empty slot 41 is taken to mean there are no statues at all, so the placeholder is
        // shown.
        if (slot(41).m_41619_()) {
            drawIcon(g, -1, new ItemStack(Items.f_42790_), 345, 126, 16);
            g.m_280137_(f_96547_, mapText("no_statues"), 353, 151, 0xFFEBF4F2);
            g.m_280137_(f_96547_, mapText("explore"), 353, 167, 0xFF92B0B7);
        }
        // The page buttons are registered only when there is more than one page, and each is
        // enabled only when that direction has a page to go to.
        if (markerPages > 1) {
            PalMenuWidgets.surface(g, PalMenuWidgets.ROW, 18, 263, 77, 29);
            g.m_280056_(f_96547_, "\u2039 " + mapText("marks"), 25, 273, 0xFFEBF4F2, false);
            PalMenuWidgets.surface(g, PalMenuWidgets.ROW, 101, 263, 77, 29);
            g.m_280056_(f_96547_, mapText("marks") + " \u203a", 108, 273, 0xFFEBF4F2, false);
            interaction.page(false, 18, 263, 77, 29, page > 0);
            interaction.page(true, 101, 263, 77, 29, page + 1 < markerPages);
        }
        g.m_280056_(f_96547_, (page + 1) + "/" + markerPages, 194, 273, 0xFF92B0B7, false);
        widgets.action(g, 49, 245, 263, 105, 29, mx, my, false);
        widgets.action(g, 53, 356, 263, 106, 29, mx, my, false);
    }

    /**
     * Fallback layout: a context card that grows with its lore lines, then the model's actions in
     * one or two columns, paged to fit the space that is left.
     */
    private void drawGeneric(GuiGraphics g, int mx, int my) {
        widgets.frame(g, "EVBEZA", m_96636_().getString(), uiText("navigation_hint"));
        // Counts consecutive non-blank lore lines of the context slot, stopping at the first blank
        // one and at six.
        int details = 0;
        while (details < 6 && !lore(contextSlot(), details).isBlank()) details++;
        // The card is 34 px plus 14 per line, kept between 64 and 116: two lines give max(64, 62)
        // = 64, and six lines give min(116, 118) = 116.
        int contextHeight = Math.max(64, Math.min(116, 34 + details * 14));
        PalMenuWidgets.surface(g, PalMenuWidgets.PANE, 18, 53, 444, contextHeight);
        ItemStack context = slot(contextSlot());
        if (!context.m_41619_()) {
            drawIcon(g, contextSlot(), context, 28, 67, 32);
            g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, context.m_41786_().getString(), 372),
                    76, 64, 0xFFEBF4F2, false);
            for (int line = 0; line < details; line++) {
                g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, lore(contextSlot(), line), 372),
                        76, 82 + line * 14, 0xFF92B0B7, false);
            }
            if (mx >= 18 && mx < 462 && my >= 53 && my < 53 + contextHeight) widgets.hover(context);
        }
        // The list starts 79 px below the card's top at y 53 minus 53, that is 26 px below the
        // card, leaving room for the section heading drawn 16 px above it.
        int listY = 79 + contextHeight;
        widgets.section(g, uiText("actions"), 18, listY - 16, 444);
        List<Integer> entries = actions();
        // Three or fewer actions get full-width rows, and more actions use two columns.
        boolean singleColumn = entries.size() <= 3;
        // Rows of 38 px fit above y 263. A 64 px card gives listY 143 and (263 - 143) / 38 = 3
        // rows, and a 116 px card gives listY 195 and 1 row, so 6 or 2 entries per page with two
        // columns.
        int rows = Math.max(1, (263 - listY) / 38);
        int perPage = rows * (singleColumn ? 1 : 2);
        // Ceiling division: 7 entries at 6 per page give (7 + 5) / 6 = 2 pages.
        int pages = Math.max(1, (entries.size() + perPage - 1) / perPage);
        page = Math.min(page, pages - 1);
        for (int i = page * perPage; i < Math.min(entries.size(), (page + 1) * perPage); i++) {
            int visible = i - page * perPage;
            int x = singleColumn ? 18 : 18 + (visible % 2) * 226;
            int y = listY + (singleColumn ? visible : visible / 2) * 38;
            widgets.action(g, entries.get(i), x, y, singleColumn ? 444 : 218, 35, mx, my, false);
        }
        if (entries.isEmpty()) {
            widgets.emptyState(g, uiText("no_actions"), uiText("refresh_hint"),
                    18, listY, 444, 259 - listY);
        }
        widgets.pagination(g, page, pages, 18, 268, mx, my);
        g.m_280056_(f_96547_, uiText("alternate_hint"), 183, 276, 0xFF92B0B7, false);
    }

    /**
     * Draws the search frame and box in its current focus colours, with a placeholder hint when
     * the box is empty and unfocused. It does nothing when the kind has no box.
     */
    private void drawSearch(GuiGraphics graphics, int mx, int my) {
        if (filter == null) return;
        // This 152 by 21 frame is also the click area tested in the click handler.
        int x = palboxStorage() ? 207 : 310;
        int y = palboxStorage() ? 13 : 49;
        PalMenuWidgets.surface(graphics, filter.m_93696_() ? PalMenuWidgets.HOVER
                : PalMenuWidgets.PANE, x, y, 152, 21);
        filter.m_94202_(filter.m_93696_() ? 0xFFF0F8FF : 0xFFEBF4F2);
        filter.m_94205_(filter.m_93696_() ? 0xFFF0F8FF : 0xFF92B0B7);
        if (filter.m_94155_().isEmpty() && !filter.m_93696_()) {
            graphics.m_280056_(f_96547_, searchHint(), x + 7, y + 7, 0xFF92B0B7, false);
        }
        filter.m_88315_(graphics, mx, my, 0.0F);
    }

    /**
     * Chooses the placeholder text for the three searchable cases: storage, species deck, or a
     * generic page search.
     */
    private String searchHint() {
        return palboxStorage() ? uiText("search_boxes")
                : model.kind() == PalMenuModel.Kind.DECK
                ? uiText("search_species") : uiText("search_page");
    }

    /**
     * Matching is delegated to the model with the current query. A missing box gives an empty
     * query.
     */
    private List<Integer> filtered(List<Integer> entries) {
        return model.matching(entries, filter == null ? "" : filter.m_94155_());
    }

    /**
     * Storage layout: five party rows, a page of storage cells, five base slots, a refresh button
     * and context buttons for the selected pal, all read from the chest slots and the EvbezaUi
     * header on slot 5. It also completes a pending selection once the server has switched to the
     * right page.
     */
    private void drawPalboxStorage(GuiGraphics g, int mx, int my) {
        PalMenuWidgets.surface(g, PalMenuWidgets.PANEL, 0, 0, PalMenuLayout.WIDTH, PalMenuLayout.HEIGHT);
        g.m_280056_(f_96547_, "EVBEZA", 16, 11, 0xFF70D6DC, false);
        g.m_280056_(f_96547_, uiText("palbox_title"), 16, 24, 0xFFEBF4F2, false);
        drawSearch(g, mx, my);
        g.m_280509_(16, 42, PalMenuLayout.WIDTH - 16, 43, 0xFF456474);
        PalMenuWidgets.surface(g, PalMenuWidgets.ROW, 445, 10, 21, 21);
        g.m_280163_(PalMenuWidgets.CLOSE, 451, 16, 0.0F, 0.0F, 9, 9, 9, 9);
        interaction.close(445, 10, 21, 21);
        g.m_280056_(f_96547_, uiText("party_heading"), 16, 53, 0xFF70D6DC, false);
        g.m_280056_(f_96547_, uiText("storage_heading"), 127, 53, 0xFF70D6DC, false);
        // The header carries the full storage list, the one-based page and pages, the stored and
        // capacity counts, the permission flags and an optional notice.
        CompoundTag header = slot(5).m_41737_("EvbezaUi");
        // Storage counts as ready only once the header holds a storageItems list (NBT list type
        // 9). Until then the cells are drawn without drop targets or paging.
        boolean storageReady = header != null && header.m_128425_("storageItems", 9);
        // Only the first ready header moves the local page to the server's, and the server's page
        // is one-based, hence the minus one.
        if (storageReady && initialStoragePage) {
            page = Math.max(0, header.m_128451_("page") - 1);
            initialStoragePage = false;
        }
        // Once the server has switched to the remembered page, select the pal that was clicked.
        if (pendingStorageIndex >= 0 && storageReady) {
            // The pending index is cleared before it is checked, so a select button is sent at
            // most once, even if the check below fails.
            int index = pendingStorageIndex;
            pendingStorageIndex = -1;
            ListTag all = header.m_128437_("storageItems", 10);
            if (index < all.size()) {
                // Entries are stored as compound tags (type 10). The select is sent only when the
                // entry at that index still has the expected palId and its cell falls on the page
                // the server now shows, so a list that changed meanwhile selects nothing.
                CompoundTag expected = palData(ItemStack.m_41712_(all.m_128728_(index)));
                if (expected != null && expected.m_128403_("palId")
                        && expected.m_128342_("palId").equals(pendingStorageId)
                        && header.m_128451_("page") - 1 == expected.m_128451_("storageCell") / PalMenuLayout.STORAGE_PAGE_SIZE) {
                    // The remainder of the cell by the page size is the position within the page,
                    // added to the SELECT_STORED base id.
                    sendButton(PalboxMenuButtons.SELECT_STORED + expected.m_128451_("storageCell") % PalMenuLayout.STORAGE_PAGE_SIZE);
                }
            }
        }
        // Before storage is ready, a null header is passed, so the catalog has no stored data to
        // list.
        List<PalStorageCatalog.Entry> stored = storageCatalog.matching(
                storageReady ? header : null, filter == null ? "" : filter.m_94155_(), storageSort);
        // Manual mode shows cells in their fixed storage positions. Any sort or query switches to
        // a packed list in catalog order.
        boolean manual = storageSort == 0 && (filter == null || filter.m_94155_().isBlank());
        // Manual mode always has PalStorageRules.PAGES pages, empty ones included, while a packed
        // list has as many pages as it needs, rounded up, with at least one.
        int pages = manual ? PalStorageRules.PAGES
                : Math.max(1, (stored.size() + PalMenuLayout.STORAGE_PAGE_SIZE - 1) / PalMenuLayout.STORAGE_PAGE_SIZE);
        // Clamped only once ready, so a page restored before the header arrives is not lost to the
        // empty count.
        if (storageReady) page = Math.max(0, Math.min(page, pages - 1));
        if (storageReady) g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, (page + 1) + "/" + pages + " \u00b7 "
                + header.m_128451_("stored") + "/" + header.m_128451_("capacity"), 105),
                359, 53, 0xFF92B0B7, false);
        // Party rows are 31 px apart from y 69. Each registers a click target and, once ready, a
        // drag cell numbered PalStorageRules.PARTY plus its row.
        for (int i = 0; i < 5; i++) {
            ItemStack stack = slot(i);
            int y = 69 + i * 31;
            boolean chosen = selected(stack);
            PalMenuWidgets.surface(g, chosen ? PalMenuWidgets.HOVER : PalMenuWidgets.ROW, 16, y, 96, 28);
            drawPortrait(g, stack, 19, y + 3, 22);
            interaction.slot(i, 16, y, 96, 28, !inactive(stack));
            if (storageReady) storageDrag.cell(PalStorageRules.PARTY + i, stack, 16, y, 96, 28);
            if (mx >= 16 && mx < 112 && my >= y && my < y + 28 && palData(stack) != null) {
                widgets.hover(stack);
            }
            if (palData(stack) == null) {
                g.m_280056_(f_96547_, uiText("empty"), 41, y + 10,
                        chosen ? 0xFFF0F8FF : 0xFF92B0B7, false);
            } else {
                CompoundTag pal = palData(stack);
                g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, PalDisplayNames.of(pal.m_128461_("species"),
                        pal.m_128461_("name")).getString(), 66), 43, y + 5, chosen
                        ? 0xFFF0F8FF : 0xFFEBF4F2, false);
                g.m_280056_(f_96547_, uiText("level", pal.m_128451_("level")), 43, y + 16,
                        chosen ? 0xFFF0F8FF : 0xFF92B0B7, false);
            }
        }
        // Always enabled and sent as the BACK id, which sendButton leaves out of the remembered
        // storage view.
        drawPalboxButton(g, PalboxMenuButtons.BACK, uiText("back_menu"), 16, 263, 96, 25, true, mx, my);
        // Fills every position of the page. In manual mode the entry is found by its cell number,
        // and in packed mode by its position in the list.
        for (int i = 0; i < PalMenuLayout.STORAGE_PAGE_SIZE; i++) {
            int index = page * PalMenuLayout.STORAGE_PAGE_SIZE + i;
            PalStorageCatalog.Entry entry = manual
                    ? stored.stream().filter(candidate -> candidate.cell() == index).findFirst().orElse(null)
                    : index < stored.size() ? stored.get(index) : null;
            ItemStack stack = entry == null ? ItemStack.f_41583_ : entry.stack();
            int x = PalMenuLayout.STORAGE_X + (i % PalMenuLayout.STORAGE_COLUMNS) * PalMenuLayout.STORAGE_STEP,
                    y = PalMenuLayout.STORAGE_Y + (i / PalMenuLayout.STORAGE_COLUMNS) * PalMenuLayout.STORAGE_STEP;
            // Positions past the real cell count on the last manual page are drawn disabled and
            // get no targets.
            if (manual && index >= PalStorageRules.CELLS) {
                PalMenuWidgets.surface(g, PalMenuWidgets.DISABLED, x, y, PalMenuLayout.STORAGE_CELL, PalMenuLayout.STORAGE_CELL);
                continue;
            }
            boolean over = mx >= x && mx < x + PalMenuLayout.STORAGE_CELL && my >= y && my < y + PalMenuLayout.STORAGE_CELL;
            boolean highlighted = entry != null && (selected(stack) || over);
            PalMenuArt.frame(g, PalMenuWidgets.sprite(highlighted
                    ? "merchant_selected" : "bedrock_cell"), x, y, PalMenuLayout.STORAGE_CELL, PalMenuLayout.STORAGE_CELL,
                    highlighted ? 5 : 4, highlighted ? 16 : 18);
            drawPortrait(g, stack, x + 6, y + 2, 19);
            // Empty manual cells still register as drop targets by their own index, so a pal can
            // be dragged into a gap. Packed mode has no empty targets.
            if (storageReady && (entry != null || (manual && index < PalStorageRules.CELLS))) {
                storageDrag.cell(entry == null ? index : entry.cell(), stack, x, y,
                        PalMenuLayout.STORAGE_CELL, PalMenuLayout.STORAGE_CELL);
            }
            // Stored pals are clickable through ids 1000 plus their index in the header list,
            // which sendButton turns into a select or a page switch.
            if (entry != null) interaction.button(1000
                    + entry.sourceIndex(), x, y, PalMenuLayout.STORAGE_CELL, PalMenuLayout.STORAGE_CELL, true);
            if (mx >= x && mx < x + PalMenuLayout.STORAGE_CELL && my >= y && my < y + PalMenuLayout.STORAGE_CELL
                    && palData(stack) != null) {
                widgets.hover(stack);
            }
            if (palData(stack) != null) g.m_280056_(f_96547_, "" + palData(stack).m_128451_("level"),
                    x + 2, y + 21, selected(stack) ? 0xFFF0F8FF : 0xFFEBF4F2, false);
        }
        if (storageReady) widgets.pagination(g, page, pages, 127, 204, mx, my);
        // The count line shares the pager's space, so it only shows when there is a single page,
        // or as a loading message before storage is ready.
        if (!storageReady || pages == 1) g.m_280056_(f_96547_, storageReady
                ? uiText("pal_count", stored.size()) : uiText("loading_storage"),
                133, 211, 0xFF92B0B7, false);
        // The label reflects the current sort mode. Any value other than 1 or 2 reads as manual.
        String sortLabel;
        { sortLabel = switch (storageSort) {
            case 1 -> uiText("sort_name");
            case 2 -> uiText("sort_level");
            default -> Component.m_237115_("evbeza.storage.ui.manual").getString();
        }; }
        // Registered with id -1, which activate handles on the client as the sort toggle.
        drawPalboxButton(g, -1, sortLabel, 330, 204, 134, 20, storageReady, mx, my);
        int statusWidth = 213;
        Component dragHint = Component.m_237115_(manual
                ? "evbeza.storage.ui.drag_hint"
                : "evbeza.storage.ui.filtered_hint");
        g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, dragHint.getString(), statusWidth),
                127, 225, 0xFF92B0B7, false);
        // The hint is cut to 213 px, and its full wrapped text appears as a tooltip only when it
        // was too wide and the pointer is on its line.
        if (f_96547_.m_92852_(dragHint) > statusWidth && mx >= 127 && mx < 127 + statusWidth
                && my >= 225 && my < 234) g.m_280245_(f_96547_, f_96547_.m_92923_(dragHint, 260), mx, my);
        g.m_280056_(f_96547_, uiText("base_pals"), 127, 234, 0xFF70D6DC, false);
        // Base slots 49 to 53 form a row 33 px apart, with drag cells numbered
        // PalStorageRules.BASE plus the position.
        for (int i = 0; i < 5; i++) {
            ItemStack stack = slot(49 + i);
            int x = 127 + i * 33;
            PalMenuWidgets.surface(g, selected(stack)
                    ? PalMenuWidgets.HOVER : PalMenuWidgets.PANE, x, 248, 31, 31);
            drawPortrait(g, stack, x + 4, 252, 23);
            interaction.slot(49 + i, x, 248, 31, 31, !inactive(stack));
            if (storageReady) storageDrag.cell(PalStorageRules.BASE + i, stack, x, 248, 31, 31);
            if (mx >= x && mx < x + 31 && my >= 248 && my < 279 && palData(stack) != null) {
                widgets.hover(stack);
            }
        }
        PalMenuWidgets.surface(g, mx >= 295 && mx < 326 && my >= 248 && my < 279
                ? PalMenuWidgets.HOVER : PalMenuWidgets.ROW, 295, 248, 31, 31);
        g.m_280163_(PalMenuWidgets.sprite("repair"), 302, 255, 0.0F, 0.0F, 16, 16, 16, 16);
        interaction.button(PalboxMenuButtons.REFRESH, 295, 248, 31, 31, true);
        // Up to three context buttons, 23 px apart. Rows for which palboxActionButton returns -1
        // are left out.
        for (int row = 0; row < 3; row++) {
            int action = palboxActionButton(row);
            if (action >= 0) drawPalboxButton(g, action, palboxButtonLabel(action),
                    346, 225 + row * 23, 118, 20, palboxButtonEnabled(action), mx, my);
        }
        // The notice is a serialized chat component in a string tag (type 8). If it fails to
        // parse, nothing is shown.
        if (storageReady && header.m_128425_("storageNotice", 8)) {
            Component notice = Component.Serializer.m_130701_(header.m_128461_("storageNotice"));
            if (notice != null) {
                g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, notice.getString(), statusWidth),
                        127, 286, 0xFFE98888, false);
                if (mx >= 127 && mx < 127 + statusWidth && my >= 284 && my < 298) {
                    g.m_280245_(f_96547_, f_96547_.m_92923_(notice, 260), mx, my);
                }
            }
        }
    }

    /**
     * The close action on slot 49 is removed from the list because the dialog draws it as a
     * separate footer button.
     */
    private List<Integer> stationActions() {
        return actions().stream().filter(index -> index != 49).toList();
    }

    /**
     * Compact centred dialog listing up to six management actions per page, below a heading and
     * icon taken from slot 4 (or the title when slot 4 is empty). Two rows, for example, give a
     * height of 166 and y = (304 - 166) / 2 = 69.
     */
    private void drawStationDialog(GuiGraphics g, int mx, int my) {
        List<Integer> entries = stationActions();
        int pages = Math.max(1, (entries.size() + 5) / 6);
        page = Math.min(page, pages - 1);
        // Height grows 28px per row, up to six rows, and the dialog is centred in 304px. Six rows
        // give dialogHeight=278 and y=13.
        int rows = Math.min(6, entries.size()), dialogHeight = 110 + rows * 28, y = (PalMenuLayout.HEIGHT - dialogHeight) / 2;
        PalMenuWidgets.surface(g, PalMenuWidgets.PANEL, 104, y, 272, dialogHeight);
        ItemStack context = slot(4);
        String heading = context.m_41619_() ? m_96636_().getString()
                : context.m_41786_().getString();
        g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, heading, 218), 116, y + 13, 0xFFEBF4F2, false);
        PalMenuWidgets.surface(g, mx >= 345 && mx < 366 && my >= y + 8 && my < y + 29
                ? PalMenuWidgets.HOVER : PalMenuWidgets.ROW, 345, y + 8, 21, 21);
        g.m_280163_(PalMenuWidgets.CLOSE, 351, y + 14, 0.0F, 0.0F, 9, 9, 9, 9);
        interaction.close(345, y + 8, 21, 21);
        drawIcon(g, 4, context, 116, y + 37, 24);
        for (int line = 0; line < 2; line++) {
            String detail = model.lore(4, line);
            if (!detail.isBlank()) g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, detail, 217),
                    147, y + 36 + line * 14, line == 0 ? 0xFF70D6DC : 0xFF92B0B7, false);
        }
        widgets.section(g, uiText("management"), 116, y + 64, 248);
        for (int i = page * 6; i < Math.min(entries.size(), (page + 1) * 6); i++) {
            widgets.action(g, entries.get(i), 116, y + 78 + (i - page * 6) * 28, 248, 25, mx, my, false);
        }
        // Slot 49 gets a footer button unless its intent is close. It shrinks to 104 px when a
        // pager has to share the footer.
        if (!slot(49).m_41619_() && !model.intent(49).equals("close")) {
            widgets.action(g, 49, 116, y + dialogHeight - 25, pages > 1 ? 104 : 248, 22, mx, my, false);
        }
        // The pager moves right to x 233 when the footer button is narrow, and sits at x 174
        // otherwise.
        widgets.pagination(g, page, pages, pages > 1 ? 233 : 174, y + dialogHeight - 25, mx, my);
        if (mx >= 116 && mx < 364 && my >= y + 33 && my < y + 59 && !context.m_41619_()) {
            widgets.hover(context);
        }
    }

    /**
     * Checks whether the stack's pal is one of the party slots 0 to 4 by comparing palId values.
     */
    private boolean isInParty(ItemStack stack) {
        CompoundTag data = palData(stack);
        if (data == null) return false;
        for (int i = 0; i < 5; i++) {
            CompoundTag member = palData(slot(i));
            if (member != null && member.m_128342_("palId").equals(data.m_128342_("palId"))) return true;
        }
        return false;
    }

    /**
     * Same check as isInParty, against base slots 49 to 53.
     */
    private boolean isInBase(ItemStack stack) {
        CompoundTag data = palData(stack);
        if (data == null) return false;
        for (int i = 49; i < 54; i++) {
            CompoundTag member = palData(slot(i));
            if (member != null && member.m_128342_("palId").equals(data.m_128342_("palId"))) return true;
        }
        return false;
    }

    /**
     * Picks the action for a context button row from where the chosen pal in slot 6 lives. Base
     * takes precedence over party, so a pal found in both counts as base. Row 0 is retire, store
     * or add to party. Row 1 is details for base or party pals and assign to base otherwise. Row 2
     * is details, only for pals in neither.
     */
    private int palboxActionButton(int row) {
        ItemStack chosen = slot(6);
        boolean base = palData(chosen) != null && isInBase(chosen);
        boolean team = palData(chosen) != null && !base && isInParty(chosen);
        // With no chosen pal every row returns -1, so no context buttons are drawn.
        if (palData(chosen) == null) return -1;
        return switch (row) {
            case 0 -> base ? PalboxMenuButtons.RETIRE_FROM_BASE
                    : team ? PalboxMenuButtons.STORE
                    : PalboxMenuButtons.ADD_TO_PARTY;
            case 1 -> base || team ? PalboxMenuButtons.DETAIL
                    : PalboxMenuButtons.ASSIGN_TO_BASE;
            case 2 -> base || team ? -1 : PalboxMenuButtons.DETAIL;
            default -> -1;
        };
    }

    /**
     * Unknown ids get an empty label. Only the five ids that palboxActionButton can return are
     * mapped.
     */
    private static String palboxButtonLabel(int action) {
        return switch (action) {
            case PalboxMenuButtons.ADD_TO_PARTY -> uiText("add_party");
            case PalboxMenuButtons.STORE -> uiText("store_pal");
            case PalboxMenuButtons.ASSIGN_TO_BASE -> uiText("assign_base");
            case PalboxMenuButtons.RETIRE_FROM_BASE -> uiText("retire_base");
            case PalboxMenuButtons.DETAIL -> uiText("view_details");
            default -> "";
        };
    }

    /**
     * Reads the permission flags from the same slot 5 header. Without a header every button is
     * disabled, and ids not listed here are enabled.
     */
    private boolean palboxButtonEnabled(int action) {
        CompoundTag header = slot(5).m_41737_("EvbezaUi");
        if (header == null) return false;
        return switch (action) {
            case PalboxMenuButtons.PREVIOUS -> header.m_128451_("page") > 1;
            case PalboxMenuButtons.NEXT -> header.m_128451_("page") < header.m_128451_("pages");
            case PalboxMenuButtons.ADD_TO_PARTY -> header.m_128471_("canAdd");
            case PalboxMenuButtons.STORE -> header.m_128471_("canStore");
            case PalboxMenuButtons.ASSIGN_TO_BASE -> header.m_128471_("canAssign");
            case PalboxMenuButtons.RETIRE_FROM_BASE -> header.m_128471_("canRetire");
            case PalboxMenuButtons.DETAIL -> palData(slot(6)) != null;
            default -> true;
        };
    }

    /**
     * Draws a labelled button in its disabled, hover or normal look and registers it under the
     * given id. The hover look is only used when the button is enabled.
     */
    private void drawPalboxButton(GuiGraphics g, int action, String label, int x, int y,
            int width, int height, boolean enabled, int mx, int my) {
        boolean over = enabled && mx >= x && mx < x + width && my >= y && my < y + height;
        PalMenuWidgets.surface(g, !enabled ? PalMenuWidgets.DISABLED
                : over ? PalMenuWidgets.HOVER : PalMenuWidgets.ROW, x, y, width, height);
        // The text is inset 7 px on each side and centred vertically for an 8 px font: a 20 px
        // button puts it 6 px down.
        g.m_280056_(f_96547_, PalMenuWidgets.fit(f_96547_, label, width - 14), x + 7, y + (height - 8) / 2,
                over ? 0xFFF0F8FF : enabled ? 0xFFEBF4F2 : 0xFF92B0B7, false);
        interaction.button(action, x, y, width, height, enabled);
    }

    /**
     * Per-frame draw. It dims the whole window, then draws one layout in viewport space, then the
     * focus outline and the drag ghost, and finally tooltips in a pass that is scaled but not
     * translated.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xA0081722);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(viewport.left(), viewport.top(), 0.0F);
        graphics.m_280168_().m_85841_(viewport.scale(), viewport.scale(), 1.0F);
        // Mouse positions are converted once into layout space, so every hit test during the draw
        // uses the same coordinates as the click handlers.
        int mx = localX(mouseX), my = localY(mouseY);
        // The model is refreshed before the targets are cleared and the layout is drawn, so each
        // layout reads the current slot contents.
        model.refresh();
        // All three helpers drop last frame's targets here, and the draw below registers them
        // again, so a target only exists while its element is drawn.
        interaction.beginFrame();
        storageDrag.beginFrame();
        widgets.beginFrame();
        switch (model.kind()) {
            case PALBOX -> drawPalboxStorage(graphics, mx, my);
            case STATION -> drawStationDialog(graphics, mx, my);
            case MERCHANT -> drawMerchant(graphics, mx, my);
            case DECK -> drawDeck(graphics, mx, my);
            case SPECIES -> drawSpecies(graphics, mx, my);
            case TEAM -> drawTeam(graphics, mx, my);
            case PAL_DETAIL -> drawPalDetail(graphics, mx, my);
            case BASE -> drawBaseHome(graphics, mx, my);
            case COLLECTION -> drawCollection(graphics, mx, my);
            case ATLAS -> drawAtlasMenu(graphics, mx, my);
            case DECISION -> drawDecision(graphics, mx, my);
            case GENERIC -> drawGeneric(graphics, mx, my);
            case RADIAL -> drawRadial(graphics, mx, my);
            case TRAVEL, RENAME -> travelView.draw(graphics, model, widgets, interaction, mx, my);
            case COMPASS -> travelView.compass(graphics, model, widgets, mx, my);
            default -> {
            }
        }
        interaction.drawFocus(graphics, 0xFF70D6DC);
        // While a pal is being dragged, the cell under the pointer gets a 1 px outline on all four
        // sides, and the ghost portrait is centred on the pointer.
        if (palboxStorage() && !storageDrag.ghost().m_41619_()) {
            PalStorageDrag.Cell drop = storageDrag.target(mx, my);
            if (drop != null) {
                graphics.m_280509_(drop.x(), drop.y(), drop.x() + drop.width(), drop.y() + 1, 0xFF70D6DC);
                graphics.m_280509_(drop.x(), drop.y() + drop.height() - 1, drop.x() + drop.width(),
                        drop.y() + drop.height(), 0xFF70D6DC);
                graphics.m_280509_(drop.x(), drop.y(), drop.x() + 1, drop.y() + drop.height(), 0xFF70D6DC);
                graphics.m_280509_(drop.x() + drop.width() - 1, drop.y(), drop.x() + drop.width(),
                        drop.y() + drop.height(), 0xFF70D6DC);
            }
            drawPortrait(graphics, storageDrag.ghost(), mx - 13, my - 13, 26);
        }
        // The tooltip pass uses a fresh pose with only the scale, so window mouse coordinates are
        // divided by that scale instead of going through the viewport.
        graphics.m_280168_().m_85849_();
        float tooltipScale = viewport.scale();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(tooltipScale, tooltipScale, 1.0F);
        // Tooltips are suppressed while a drag ghost is showing.
        if (storageDrag.ghost().m_41619_()) {
            widgets.tooltip(graphics, (int) (mouseX / tooltipScale), (int) (mouseY / tooltipScale),
                    (int) (f_96543_ / tooltipScale), (int) (f_96544_ / tooltipScale));
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Click override. Only buttons 0 and 1 are handled here. The travel view and the search box
     * are tried first, then storage dragging, then registered targets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int x = localX(mouseX), y = localY(mouseY);
        if (button != 0 && button != 1) return super.m_6375_(mouseX, mouseY, button);
        // Receives layout coordinates, and a true result consumes the click before anything else
        // sees it.
        if (travelView.mouseClicked(x, y, button)) return true;
        if (filter != null) {
            int filterX = palboxStorage() ? 207 : 310;
            int filterY = palboxStorage() ? 13 : 49;
            boolean inFilter = x >= filterX && x < filterX + 152
                    && y >= filterY && y < filterY + 21;
            // Every click updates the box focus, so clicking anywhere outside it removes focus.
            filter.m_93692_(inFilter);
            if (inFilter) {
                filter.m_6375_(x, y, button);
                return true;
            }
        }
        // Tells the interaction helper that the pointer was used, before the target under it is
        // looked up.
        interaction.pointerUsed();
        PalMenuInteraction.Target target = interaction.at(x, y);
        // In storage, the drag helper gets a callback that activates the target, or null when
        // there is no enabled target. If it consumes the press, nothing else runs.
        if (palboxStorage() && storageDrag.press(x, y, button,
                target == null || !target.enabled() ? null : () -> activate(target, button))) {
            return true;
        }
        // A target consumes the click even when it is disabled, so disabled buttons swallow clicks
        // without acting.
        if (target != null) {
            if (target.enabled()) activate(target, button);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Drag override: in storage, left-button movement goes to the drag helper in layout
     * coordinates.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
            double dragX, double dragY) {
        if (palboxStorage() && button == 0 && storageDrag.move(localX(mouseX), localY(mouseY))) {
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Release override: the drag helper may finish a move through sendStorageDrag and consume the
     * release.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (palboxStorage() && storageDrag.release(localX(mouseX), localY(mouseY),
                button, this::sendStorageDrag)) return true;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Sends a storage move as the button ids produced by PalStorageProtocol. It returns early when
     * either client field is null or the menu id held by the player differs from this screen's
     * menu.
     */
    private void sendStorageDrag(int from, int to) {
        if (f_96541_.f_91074_ == null || f_96541_.f_91072_ == null
                || f_96541_.f_91074_.f_36096_.f_38840_ != menu.f_38840_) return;
        // Remembers the view with no pending selection, so the reopened menu comes back on the
        // same page, query and sort.
        rememberStorage(-1, null);
        for (int packet : PalStorageProtocol.buttons(from, to)) {
            f_96541_.f_91072_.m_105208_(menu.f_38840_, packet);
        }
    }

    /**
     * Carries out a target for both pointer and keyboard input: slots become clicks, buttons
     * become button ids, except the local ones, and page and close targets act locally.
     */
    private void activate(PalMenuInteraction.Target target, int button) {
        switch (target.kind()) {
            case SLOT, RADIAL_SLOT -> sendClick(target.id(), button);
            case BUTTON -> {
                // Id -2 in the rename view submits the travel view locally instead of sending a
                // button.
                if (model.kind() == PalMenuModel.Kind.RENAME
                        && target.id() == -2) {
                    travelView.submit();
                    return;
                }
                // -1 is the local sort toggle; it never reaches the server.
                if (palboxStorage() && target.id() == -1) {
                    storageSort = (storageSort + 1) % 3;
                    page = 0;
                } else {
                    sendButton(target.id());
                }
            }
            case PREVIOUS -> {
                // The travel view handles paging itself when it reports true. Otherwise the shared
                // page moves, not below 0.
                if (!travelView.page(-1)) page = Math.max(0, page - 1);
            }
            case NEXT -> {
                // No upper bound here; the next draw clamps the page to the last one.
                if (!travelView.page(1)) page++;
            }
            case CLOSE -> m_7379_();
            default -> {
            }
        }
    }

    /**
     * Key override. Escape first cancels a drag. The travel view comes next, then a focused search
     * box, then the F shortcut, then focus navigation and activation.
     */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE && storageDrag.cancel()) return true;
        if (travelView.keyPressed(key, scanCode, modifiers)) return true;
        // A focused box takes every key except Escape, which only removes focus, and Tab, which
        // removes focus and then falls through to cycle the focus targets.
        if (filter != null && filter.m_93696_()) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                filter.m_93692_(false);
                return true;
            }
            if (key != GLFW.GLFW_KEY_TAB) return filter.m_7933_(key, scanCode, modifiers);
            filter.m_93692_(false);
        }
        // Focuses the search box when m_96637_() holds and F is pressed.
        if (filter != null && m_96637_() && key == GLFW.GLFW_KEY_F) {
            filter.m_93692_(true);
            return true;
        }
        return switch (key) {
            case GLFW.GLFW_KEY_TAB -> interaction.cycle(m_96638_());
            case GLFW.GLFW_KEY_LEFT -> interaction.move(-1, 0);
            case GLFW.GLFW_KEY_RIGHT -> interaction.move(1, 0);
            case GLFW.GLFW_KEY_UP -> interaction.move(0, -1);
            case GLFW.GLFW_KEY_DOWN -> interaction.move(0, 1);
            // Enter, keypad Enter and Space activate the focused target. When m_96638_() holds, it
            // acts as button 1 instead of 0.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                PalMenuInteraction.Target target = interaction.focused();
                if (target == null) yield false;
                activate(target, m_96638_() ? 1 : 0);
                yield true;
            }
            default -> super.m_7933_(key, scanCode, modifiers);
        };
    }

    /**
     * Typed characters go to the travel view first, then to the search box if it is focused, and
     * otherwise to the base screen.
     */
    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (travelView.charTyped(character, modifiers)) return true;
        return filter != null && filter.m_93696_()
                ? filter.m_5534_(character, modifiers) : super.m_5534_(character, modifiers);
    }

    /**
     * Sends a PICKUP click on the given slot with the given button. Left clicks on party or base
     * slots in storage first remember the view with no pending selection.
     */
    private void sendClick(int slot, int button) {
        if (palboxStorage() && button == 0 && ((slot >= 0 && slot < 5)
                || (slot >= 49 && slot <= 53))) rememberStorage(-1, null);
        if (f_96541_.f_91074_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_171799_(menu.f_38840_, slot, button,
                    ClickType.PICKUP, f_96541_.f_91074_);
        }
    }

    /**
     * Sends a button id for this menu. Client-side selection ids are split, stored pal ids are
     * rewritten, and the storage view is remembered before anything reaches the server.
     */
    private void sendButton(int buttonId) {
        // A travel selection id is offset from CLIENT_SELECTION and becomes two server buttons, a
        // bank then a cell, for that index. The deck case below follows the same scheme with
        // PaldeckProtocol.
        if (model.kind() == PalMenuModel.Kind.TRAVEL && buttonId >= PalTravelSearchRules.CLIENT_SELECTION
                && buttonId < PalTravelSearchRules.CLIENT_SELECTION + PalTravelSearchRules.MAX_ENTRIES) {
            if (f_96541_.f_91074_ != null && f_96541_.f_91072_ != null) {
                int index = buttonId - PalTravelSearchRules.CLIENT_SELECTION;
                f_96541_.f_91072_.m_105208_(menu.f_38840_,
                        PalTravelSearchRules.bankButton(index));
                f_96541_.f_91072_.m_105208_(menu.f_38840_,
                        PalTravelSearchRules.cellButton(index));
            }
            return;
        }
        if (model.kind() == PalMenuModel.Kind.DECK && buttonId >= PaldeckProtocol.CLIENT_SELECTION
                && buttonId < PaldeckProtocol.CLIENT_SELECTION + PaldeckProtocol.MAX_ENTRIES) {
            if (f_96541_.f_91074_ != null && f_96541_.f_91072_ != null) {
                int index = buttonId - PaldeckProtocol.CLIENT_SELECTION;
                f_96541_.f_91072_.m_105208_(
                        menu.f_38840_, PaldeckProtocol.bankButton(index));
                f_96541_.f_91072_.m_105208_(
                        menu.f_38840_, PaldeckProtocol.cellButton(index));
            }
            return;
        }
        int pendingIndex = -1;
        UUID selectedId = null;
        // Stored pal buttons select on the current page, or first switch to the page holding the pal.
        if (palboxStorage() && buttonId >= 1000) {
            // Ids of 1000 and above come from the stored cells and hold the entry's index in the
            // header's storageItems list. A missing header, an index outside the list or an entry
            // without a palId sends nothing.
            int index = buttonId - 1000;
            CompoundTag header = slot(5).m_41737_("EvbezaUi");
            if (header == null) return;
            ListTag all = header.m_128437_("storageItems", 10);
            if (index < 0 || index >= all.size()) return;
            CompoundTag target = palData(ItemStack.m_41712_(all.m_128728_(index)));
            if (target == null || !target.m_128403_("palId")) return;
            selectedId = target.m_128342_("palId");
            // An entry without a storageCell falls back to its list index as the cell.
            int cell = target.m_128441_("storageCell") ? target.m_128451_("storageCell") : index;
            // The server page is one-based. When the pal's cell is on it, the position within the
            // page is selected directly.
            if (header.m_128451_("page") - 1 == cell / PalMenuLayout.STORAGE_PAGE_SIZE) {
                buttonId = PalboxMenuButtons.SELECT_STORED + cell % PalMenuLayout.STORAGE_PAGE_SIZE;
            } else {
                // Otherwise the page is opened first. The list index and palId are remembered so
                // the reopened screen can select the pal once the page matches.
                pendingIndex = index;
                buttonId = PalboxMenuButtons.OPEN_PAGE + cell / PalMenuLayout.STORAGE_PAGE_SIZE;
            }
        }
        // BACK and DETAIL are not remembered, so returning to storage from them starts fresh.
        // Every other storage button keeps the current view for the reopen.
        if (palboxStorage() && f_96541_.f_91074_ != null && buttonId != PalboxMenuButtons.BACK && buttonId != PalboxMenuButtons.DETAIL) {
            rememberStorage(pendingIndex, selectedId);
        }
        if (f_96541_.f_91074_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(menu.f_38840_, buttonId);
        }
    }

    /**
     * Stores the player UUID, level, query, page, sort and pending selection. The setup hook only
     * restores them for the same player and level.
     */
    private void rememberStorage(int pendingIndex, UUID selectedId) {
        if (f_96541_.f_91074_ != null) pendingStorage = new StorageMemory(
                f_96541_.f_91074_.m_20148_(), f_96541_.f_91073_,
                filter == null ? "" : filter.m_94155_(), page, storageSort,
                pendingIndex, selectedId);
    }

    /**
     * Scroll override. The travel view pages first, a few fixed layouts ignore scrolling, and the
     * rest move the shared page.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (travelView.page(-(int) Math.signum(amount))) return true;
        // These kinds have no paging, so the scroll is left unhandled.
        if (merchant() || team() || palDetail() || baseHome() || decision()) return false;
        // Scrolling up (a positive amount) goes back one page and down goes forward, never below
        // 0. The upper bound is applied at draw time.
        page = Math.max(0, page - (int) Math.signum(amount));
        return true;
    }

    /**
     * Close override. It cancels a drag and drops any remembered storage view, so an explicit
     * close never restores it, then clears the travel memory before closing the player's menu.
     */
    @Override
    public void m_7379_() {
        storageDrag.cancel();
        pendingStorage = null;
        travelView.clearMemory();
        if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    /**
     * Removal override. It cancels a drag and closes the travel view, but leaves pendingStorage
     * and the travel memory in place so a server reopen can restore them.
     */
    @Override
    public void m_7861_() {
        storageDrag.cancel();
        travelView.close();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The level is held as a plain Object and only compared by identity against the client's level
     * during setup.
     */
    private record StorageMemory(UUID player, Object level, String query, int page, int sort,
            int index, UUID selectedId) {
    }
}
