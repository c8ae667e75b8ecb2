/*
 * Builds the server-side fast-travel screens: a paged, optionally favourites-only destination
 * list, a per-destination detail screen, a palbox-home screen and a rename form, each reached from
 * a statue or palbox origin. Every screen re-validates its origin, and its destination where it
 * has one, before it is built and again when its buttons act. Most button actions go through
 * later, which runs the action on the server thread and turns validation failures into chat
 * messages. The usual order of calls is open, then detail, then renameForm, then rename. A pending
 * rename is held per player in RENAMES; opening another list, home or detail screen discards it.
 */
package com.evbeza.common.content;

import com.evbeza.common.base.PalBaseMenu;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PalTravelMenus {
    /**
     * position() uses the statue's position when a statue is set and the palbox origin otherwise;
     * every Origin built in this file passes one of the two as null.
     */
    private record Origin(PalToolData.Statue statue, PalToolTravel.PalboxEndpoint palbox) {
        BlockPos position() { return statue == null ? palbox.origin() : statue.pos(); }
    }

    /**
     * Snapshot of an open rename form: its token, container id, hand, origin and destination, the
     * preference book revision when the form was built, an expiry value, and the page and filter
     * to return to.
     */
    private record Rename(UUID token, int menu, net.minecraft.world.InteractionHand hand,
            Origin source, PalToolData.Statue destination, long revision, long expires, int page, boolean favorites) {}

    /**
     * Weak keys let a player's entry vanish with the player object; each player holds at most one
     * pending rename, which renameForm overwrites.
     */
    private static final java.util.Map<ServerPlayer, Rename> RENAMES = new java.util.WeakHashMap<>();

    private PalTravelMenus() {}

    /**
     * For example, tr("page", 2, 3) yields the key "evbeza.travel.page" with the arguments 2 and
     * 3.
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("evbeza.travel." + key, args);
    }

    /**
     * Runs the action on the server thread and turns an argument or state failure into a chat
     * message. Keys starting with "evbeza." are shown as given; any other message becomes
     * destination_changed.
     */
    private static void later(ServerPlayer player, Runnable action) {
        player.f_8924_.execute(() -> {
            try {
                action.run();
            } catch (IllegalArgumentException | IllegalStateException error) {
                String key = error.getMessage();
                // A null message also falls back to destination_changed.
                player.m_213846_(Component.m_237115_(key != null && key.startsWith("evbeza.")
                        ? key : "evbeza.travel.destination_changed"));
            }
        });
    }

    /**
     * A palbox origin must still pass endpoint validation and the palbox travel permission. A
     * statue origin must be equal, by equals, to the statue found near the player now, so any
     * change that equals sees counts as a changed source.
     */
    private static void validOrigin(ServerPlayer player, Origin origin) {
        PalToolTravel.validateActor(player);
        if (origin.palbox != null) {
            PalToolTravel.validatePalboxEndpoint(player, origin.palbox);
            if (!PalToolTravel.canTravelFromPalbox(player)) {
                throw new IllegalStateException("evbeza.travel.source_changed");
            }
        } else if (!source(player, origin.statue.id()).equals(origin.statue)) {
            throw new IllegalStateException("evbeza.travel.source_changed");
        }
    }

    /**
     * Fails with source_changed when no statue is near the player or the nearby statue has a
     * different id.
     */
    private static PalToolData.Statue source(ServerPlayer player, UUID id) {
        PalToolTravel.validateActor(player);
        PalToolData.Statue origin = PalToolTravel.nearbySource(player);
        if (origin == null || !origin.id().equals(id)) {
            throw new IllegalStateException("evbeza.travel.source_changed");
        }
        return origin;
    }

    /**
     * The destination counts as current only if an equal statue is still in the player's
     * destination list.
     */
    private static void valid(ServerPlayer player, Origin origin, PalToolData.Statue destination) {
        validOrigin(player, origin);
        if (PalToolTravel.destinations(player).stream().noneMatch(destination::equals)) {
            throw new IllegalStateException("evbeza.travel.destination_changed");
        }
    }

    public static void open(ServerPlayer player, net.minecraft.world.InteractionHand hand, UUID sourceId, int requestedPage, boolean favoritesOnly) {
        PalToolData.Statue source = source(player, sourceId);
        // The source is passed to discover before the list is built.
        PalToolTravel.discover(player, source);
        open(player, hand, new Origin(source, null), requestedPage, favoritesOnly);
    }

    public static void openFromPalbox(ServerPlayer player, net.minecraft.world.InteractionHand hand, int requestedPage, boolean favoritesOnly) {
        // Permission is checked before the endpoint is fetched, so a refused player gets
        // source_changed.
        if (!PalToolTravel.canTravelFromPalbox(player)) {
            throw new IllegalStateException("evbeza.travel.source_changed");
        }
        open(player, hand, new Origin(null, PalToolTravel.palboxEndpoint(player)), requestedPage, favoritesOnly);
    }

    private static void open(ServerPlayer player, net.minecraft.world.InteractionHand hand, Origin origin,
            int requestedPage, boolean favoritesOnly) {
        // Dropping the pending rename means a rename form left open no longer matches in rename()
        // once the player navigates here.
        RENAMES.remove(player);
        validOrigin(player, origin);
        PalTravelPreferences.Book book = PalTravelPreferences.get(player);
        // The origin statue is excluded from its own list. Sorting uses m_123331_ against the
        // origin position, with id as the tiebreak, so repeated builds give the same order;
        // catalog indexes and page slots both rely on it.
        List<PalToolData.Statue> all = PalToolTravel.destinations(player).stream()
                .filter(destination -> origin.statue == null || !destination.id().equals(origin.statue.id()))
                .filter(destination -> !favoritesOnly || book.entry(destination.id()).favorite())
                .sorted(Comparator.comparingDouble((PalToolData.Statue destination) ->
                        destination.pos().m_123331_(origin.position())).thenComparing(PalToolData.Statue::id)).toList();
        // Eight entries per page and never fewer than one page: 17 entries give (17 + 7) / 8 = 3
        // pages, and 0 entries give 0, which is raised to 1.
        int pages = Math.max(1, (all.size() + 7) / 8);
        // Clamps the requested page: a request for 5 with 3 pages becomes 2, and -1 becomes 0.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        PalFeatureMenus.View view = new PalFeatureMenus.View();
        view.button(4, "item/fast_travel_statue", tr("title"), null,
                tr("from", origin.statue == null ? tr("palbox")
                        : PalTravelPreferences.name(book, origin.statue)), tr("page", page + 1, pages));
        // Throws before the menu is shown, so no list appears; when reached through later, the
        // player gets destination_changed in chat.
        if (all.size() > PalTravelSearchRules.MAX_ENTRIES) {
            throw new IllegalStateException("evbeza.travel.destination_changed");
        }
        CompoundTag header = view.slots.m_8020_(4).m_41698_("EvbezaUi");
        // The origin is tagged as "palbox:" plus the base id or "statue:" plus the statue id.
        header.m_128359_("travelOrigin",
                origin.statue == null ? "palbox:" + origin.palbox.baseId() : "statue:" + origin.statue.id());
        header.m_128405_("travelPage", page);
        header.m_128379_("travelFavorites", favoritesOnly);
        // The catalog covers every filtered destination, not only the current page. Each row
        // carries its index in the sorted order, which the search cells below resolve against.
        ListTag catalog = new ListTag();
        for (int index = 0; index < all.size(); index++) {
            PalToolData.Statue destination = all.get(index);
            CompoundTag row = new CompoundTag();
            row.m_128362_("id", destination.id());
            row.m_128405_("index", index);
            row.m_128359_("name", Component.Serializer.m_130703_(PalTravelPreferences.name(book, destination)));
            row.m_128359_("original", Component.Serializer.m_130703_(PalTravelPreferences.defaultName(destination)));
            row.m_128405_("x", destination.pos().m_123341_());
            row.m_128405_("y", destination.pos().m_123342_());
            row.m_128405_("z", destination.pos().m_123343_());
            // Rounded square root of m_123331_: a value of 50 gives about 7.07, stored as 7.
            row.m_128356_("distance", Math.round(Math.sqrt(destination.pos().m_123331_(origin.position()))));
            row.m_128379_("favorite", book.entry(destination.id()).favorite());
            row.m_128365_("preview", PalTravelPreview.thumbnail(player, destination));
            catalog.add(row);
        }
        header.m_128365_("travelCatalog", catalog);
        // A one-element array lets the bank and cell lambdas share one selected bank per built
        // view, starting at 0; bank buttons write it and cell buttons read it.
        int[] selectedBank = new int[] {0};
        for (int bank = 0; bank < PalTravelSearchRules.BANKS; bank++) {
            int chosenBank = bank;
            view.buttonActions.put(PalTravelSearchRules.BANK + bank,
                    (server, ignored) -> selectedBank[0] = chosenBank);
        }
        for (int cell = 0; cell < PalTravelSearchRules.CELLS; cell++) {
            int selectedCell = cell;
            view.buttonActions.put(PalTravelSearchRules.CELL + cell,
                    (server, ignored) -> {
                        // A negative index means the bank and cell pick no entry, so the press
                        // does nothing. The detail page is index / 8, so index 13 returns to page
                        // 1.
                        int index = PalTravelSearchRules.resolve(selectedBank[0], selectedCell, all.size());
                        if (index >= 0) {
                            PalToolData.Statue destination = all.get(index);
                            later(server, () -> detail(server, hand, origin, destination,
                                    index / 8, favoritesOnly));
                        }
                    });
        }
        // Toggling the filter always restarts at page 0.
        view.button(0, "gui/map/marker_star", tr(favoritesOnly ? "filter_all" : "filter_favorites"),
                (server, ignored) -> later(server, () -> open(server, hand, origin, 0, !favoritesOnly)));
        PalToolTravel.PalboxEndpoint palbox = PalToolTravel.palboxEndpoint(player);
        // Offered only for a statue origin whose player has a palbox endpoint, with both in
        // "minecraft:overworld".
        if (origin.statue != null && palbox != null
                && palbox.dimension().equals(origin.statue.dimension())
                && palbox.dimension().equals("minecraft:overworld")) {
            view.button(8, "item/palbox", tr("palbox_destination"),
                    (server, ignored) -> later(server, () -> home(server, hand, origin,
                            palbox, page, favoritesOnly)));
        }
        // Covers indexes page * 8 up to the page end or list end; slots run from 10, so on page 1
        // index 9 lands in slot 11.
        for (int index = page * 8;
                index < Math.min(all.size(), (page + 1) * 8); index++) {
            PalToolData.Statue destination = all.get(index);
            int slot = 10 + index - page * 8;
            view.button(slot, "item/fast_travel_statue", PalTravelPreferences.name(book, destination),
                    (server, ignored) -> later(server, () -> detail(server, hand, origin, destination, page, favoritesOnly)),
                    tr("distance", Math.round(Math.sqrt(destination.pos().m_123331_(origin.position())))),
                    net.minecraft.network.chat.Component.m_237113_(destination.pos().m_123344_()));
            var slotTag = view.slots.m_8020_(slot).m_41698_("EvbezaUi");
            slotTag.m_128365_("travelPreview", PalTravelPreview.capture(player, destination));
            slotTag.m_128379_("favorite", book.entry(destination.id()).favorite());
            slotTag.m_128362_("travelDestination", destination.id());
        }
        if (all.isEmpty()) {
            // Shown in slot 22 with no action when the filter leaves nothing.
            view.button(22, "item/fast_travel_statue",
                    tr(favoritesOnly ? "no_favorites" : "no_destinations"), null);
        }
        view.button(45, "gui/menus/arrow", Component.m_237115_("evbeza.menu.back"),
                (server, ignored) -> later(server, () -> {
                    // Back re-checks the origin, then returns a palbox origin to the palbox menu
                    // and a statue origin to map page 0.
                    validOrigin(server, origin);
                    if (origin.statue == null) {
                        PalBaseMenu.openPalbox(server);
                    } else {
                        PalToolMenus.openMap(server, hand, 0);
                    }
                }));
        // Previous and next buttons appear only when that page exists.
        if (page > 0) {
            view.button(49, "gui/menus/arrow", tr("previous"),
                    (server, ignored) -> later(server, () -> open(server, hand, origin, page - 1, favoritesOnly)));
        }
        if (page + 1 < pages) {
            view.button(53, "gui/menus/arrow", tr("next"),
                    (server, ignored) -> later(server, () -> open(server, hand, origin, page + 1, favoritesOnly)));
        }
        view.show(player, hand, "travel", tr("title"));
    }

    private static void home(ServerPlayer player, net.minecraft.world.InteractionHand hand, Origin origin,
            PalToolTravel.PalboxEndpoint home, int page, boolean favoritesOnly) {
        RENAMES.remove(player);
        // Both the origin and the palbox endpoint are validated before the screen is built.
        validOrigin(player, origin);
        PalToolTravel.validatePalboxEndpoint(player, home);
        PalFeatureMenus.View view = new PalFeatureMenus.View();
        view.button(4, "item/palbox", tr("palbox"), null,
                tr("distance", Math.round(Math.sqrt(home.origin().m_123331_(origin.position())))),
                net.minecraft.network.chat.Component.m_237113_(home.origin().m_123344_()));
        view.slots.m_8020_(4).m_41698_("EvbezaUi")
                .m_128365_("travelPreview", PalTravelPreview.capture(player, home.dimension(), home.origin()));
        // At press time both checks run again before travelToPalbox; this action runs directly,
        // not through later.
        view.button(20, "item/palbox", tr("go"), (server, ignored) -> {
            validOrigin(server, origin);
            PalToolTravel.validatePalboxEndpoint(server, home);
            PalToolTravel.travelToPalbox(server, origin.statue);
            server.m_6915_();
        }, tr("arrival_checked"));
        view.button(45, "gui/menus/arrow", Component.m_237115_("evbeza.menu.back"),
                (server, ignored) -> later(server, () -> open(server, hand, origin, page, favoritesOnly)));
        view.show(player, hand, "travel", tr("destination"));
    }

    private static void detail(ServerPlayer player, net.minecraft.world.InteractionHand hand, Origin origin,
            PalToolData.Statue destination, int page, boolean favoritesOnly) {
        RENAMES.remove(player);
        valid(player, origin, destination);
        PalTravelPreferences.Book book = PalTravelPreferences.get(player);
        PalFeatureMenus.View view = new PalFeatureMenus.View();
        view.button(4, "item/fast_travel_statue", PalTravelPreferences.name(book, destination), null,
                tr("distance", Math.round(Math.sqrt(destination.pos().m_123331_(origin.position())))),
                net.minecraft.network.chat.Component.m_237113_(destination.pos().m_123344_()));
        view.slots.m_8020_(4).m_41698_("EvbezaUi")
                .m_128365_("travelPreview", PalTravelPreview.capture(player, destination));
        view.slots.m_8020_(4).m_41698_("EvbezaUi").m_128362_("travelDestination", destination.id());
        // A palbox origin travels by destination id. A statue origin first stores the destination
        // with selectStatue for the player, then calls travel with the origin statue.
        view.button(20, "item/fast_travel_statue", tr("go"), (server, ignored) -> {
            valid(server, origin, destination);
            if (origin.palbox != null) {
                PalToolTravel.travelFromPalbox(server, destination.id());
            } else {
                PalToolData.get(server.f_8924_).selectStatue(server.m_20148_(), destination.dimension(), destination.id());
                PalToolTravel.travel(server, origin.statue);
            }
            server.m_6915_();
        }, tr("arrival_checked"));
        view.button(21, "gui/map/marker_star", tr(book.entry(destination.id()).favorite()
                ? "unfavorite" : "favorite"), (server, ignored) -> {
                    valid(server, origin, destination);
                    // The new state inverts the flag in the book read when this screen was built,
                    // and that book's revision is passed along; the screen is then rebuilt to
                    // refresh the label.
                    PalTravelPreferences.favorite(server, destination.id(), !book.entry(destination.id()).favorite(), book.revision());
                    later(server, () -> detail(server, hand, origin, destination, page, favoritesOnly));
                });
        view.button(22, "item/paldeck", tr("rename"),
                (server, ignored) -> later(server, () -> renameForm(server, hand, origin, destination, page, favoritesOnly)));
        view.button(45, "gui/menus/arrow", Component.m_237115_("evbeza.menu.back"),
                (server, ignored) -> later(server, () -> open(server, hand, origin, page, favoritesOnly)));
        view.show(player, hand, "travel", tr("destination"));
    }

    private static void renameForm(ServerPlayer player, net.minecraft.world.InteractionHand hand, Origin origin,
            PalToolData.Statue destination, int page, boolean favoritesOnly) {
        // Does not clear RENAMES first; the put below replaces any earlier entry.
        valid(player, origin, destination);
        PalTravelPreferences.Book book = PalTravelPreferences.get(player);
        PalFeatureMenus.View view = new PalFeatureMenus.View();
        // Each form gets a fresh random token, and rename() requires it.
        UUID token = UUID.randomUUID();
        view.button(4, "item/fast_travel_statue", tr("rename"), null, tr("rename_hint"));
        CompoundTag tag = view.slots.m_8020_(4).m_41698_("EvbezaUi");
        tag.m_128362_("renameToken", token);
        // Pre-fills the field with the stored entry name.
        tag.m_128359_("renameValue", book.entry(destination.id()).name());
        view.button(45, "gui/menus/arrow", Component.m_237115_("evbeza.menu.back"),
                (server, ignored) -> later(server, () -> detail(server, hand, origin, destination, page, favoritesOnly)));
        // Confirm has no action here; the submitted name arrives through rename().
        view.button(49, "gui/menus/assign", Component.m_237115_("evbeza.menu.confirm"), null);
        view.show(player, hand, "rename", tr("rename"));
        // Recorded after show, so the container id read here is the new rename menu's. The expiry
        // is 1200 plus the server's m_129921_ value, checked against the same value in rename().
        RENAMES.put(player, new Rename(token, player.f_36096_.f_38840_, hand,
                origin, destination, book.revision(),
                player.f_8924_.m_129921_() + 1200L, page, favoritesOnly));
    }

    /** Applies a pending rename only for the matching open menu and unexpired token, re-validating before mutation. */
    public static void rename(ServerPlayer player, int menuId, UUID token, String requested) {
        Rename rename = RENAMES.get(player);
        // Any mismatch is silently ignored: no pending entry, wrong recorded or current container
        // id, wrong token, past expiry, an open container that is not a PalToolMenu, or m_6875_
        // false for the player.
        if (rename == null || rename.menu != menuId || !rename.token.equals(token)
                || rename.expires < player.f_8924_.m_129921_()
                || player.f_36096_.f_38840_ != menuId
                || !(player.f_36096_ instanceof PalToolMenu)
                || !player.f_36096_.m_6875_(player)) {
            return;
        }
        try {
            // The origin and destination are re-validated and the name is applied under the
            // revision recorded when the form was built.
            valid(player, rename.source, rename.destination);
            PalTravelPreferences.rename(player, rename.destination.id(), requested, rename.revision);
            // The entry is removed only after success, so a failed attempt leaves the token usable
            // until expiry.
            RENAMES.remove(player);
            later(player, () -> detail(player, rename.hand, rename.source,
                    rename.destination, rename.page, rename.favorites));
        } catch (IllegalArgumentException | IllegalStateException error) {
            String key = error.getMessage();
            player.m_213846_(Component.m_237115_(key != null && key.startsWith("evbeza.")
                    ? key : "evbeza.travel.destination_changed"));
        }
    }
}
