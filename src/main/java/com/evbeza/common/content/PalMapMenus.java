/*
 * Builds the atlas menu and its sub-menus: the main page with markers and paged travel statues,
 * personal map options, a single marker's detail, and a clear-all confirmation. Each sub-menu
 * returns to the main page number it was opened from, and state changes go through PalToolData.
 * Settings changes are also pushed with PalMapSync. Most follow-up menus are opened through later,
 * which defers them to a server task and reports IllegalArgumentException or IllegalStateException
 * messages to the player instead of failing.
 */
package com.evbeza.common.content;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public final class PalMapMenus {
    private PalMapMenus() {
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("evbeza.map." + key, args);
    }

    /**
     * Exceptions from the deferred action carry a message key such as "evbeza.map.mark_changed",
     * which is passed to PalToolTravel.tell. Other exception types are not caught here.
     */
    private static void later(ServerPlayer player, Runnable action) {
        player.f_8924_.execute(() -> {
            try {
                action.run();
            } catch (IllegalArgumentException | IllegalStateException rejected) {
                PalToolTravel.tell(player, rejected.getMessage());
            }
        });
    }

    private static String icon(String id) {
        return "gui/map/marker_" + id;
    }

    /**
     * The requested page is clamped to the valid range, and nearby statues are discovered before
     * the lists are read, so a statue found now appears on this page.
     */
    public static void open(ServerPlayer player, InteractionHand hand, int page) {
        PalToolData data = PalToolData.get(player.f_8924_);
        String dimension = PalToolTravel.dimension(player.m_9236_());
        PalToolData.Statue nearby = PalToolTravel.nearbySource(player);
        if (nearby != null) {
            PalToolTravel.discover(player, nearby);
        }
        List<PalToolData.Marker> markers = data.allMarkers(player.m_20148_());
        List<PalToolData.Statue> known = data.discoveredStatues(player.m_20148_(), dimension);
        PalTravelPreferences.Book names = PalTravelPreferences.get(player);
        // Eight statues per page, at least one page: 17 known statues give (17 + 7) / 8 = 3 pages,
        // and 0 give 1.
        int maxPages = Math.max(1, (known.size() + 7) / 8);
        int currentPage = Math.max(0, Math.min(page, maxPages - 1));
        PalFeatureMenus.View view = new PalFeatureMenus.View();

        view.button(0, "item/world_map", tr("position", player.m_20183_().m_123344_()), null,
                Component.m_237113_(dimension));
        view.button(4, "item/world_map", tr("marks_count", markers.size()), null,
                tr("mark_block"), tr("edit_hint"));
        view.button(8, "item/fast_travel_statue", Component.m_237115_("evbeza.travel.title"),
                nearby == null ? null : (actor, clicked) ->
                        later(actor, () -> PalTravelMenus.open(actor, hand, nearby.id(), 0, false)),
                tr(nearby == null ? "near_statue" : "open_destinations"));

        // Marker i goes in slot 9 + i. A click value of 1 removes the marker and redraws the same
        // page, and any other value opens the marker's detail view.
        for (int i = 0; i < markers.size(); i++) {
            PalToolData.Marker marker = markers.get(i);
            view.button(9 + i, icon(marker.icon()), Component.m_237113_(marker.name()), (actor, clicked) -> {
                if (clicked == 1) {
                    data.removeMarker(actor.m_20148_(), marker);
                    later(actor, () -> open(actor, hand, currentPage));
                } else {
                    later(actor, () -> marker(actor, hand, marker, currentPage));
                }
            }, Component.m_237113_(marker.dimension() + " / " + marker.pos().m_123344_()), tr("edit_hint"));
        }
        if (!markers.isEmpty()) {
            view.button(52, "gui/menus/release", tr("clear_marks"),
                    (actor, clicked) -> later(actor, () -> clear(actor, hand, currentPage)), tr("keep_deaths"));
        }

        PalToolData.Statue selected = data.selectedStatue(player.m_20148_(), dimension);
        // Places this page's statues in slots 41 to 48. For example, page 2 of 17 shows only index
        // 16, in slot 41.
        for (int i = currentPage * 8; i < Math.min(known.size(), (currentPage + 1) * 8); i++) {
            PalToolData.Statue statue = known.get(i);
            Component title = Component.m_237113_(selected != null && selected.id().equals(statue.id()) ? "▶ " : "")
                    .m_7220_(PalTravelPreferences.name(names, statue));
            view.button(41 + i - currentPage * 8, "item/fast_travel_statue", title, (actor, clicked) -> {
                // Rejects the click if the stored statue for this id no longer equals the one
                // shown, so a stale menu cannot focus on or select a changed statue.
                if (!statue.equals(data.statue(statue.id()))) {
                    throw new IllegalStateException("evbeza.travel.destination_changed");
                }
                if (clicked == 1) {
                    // Button 1 closes the menu and focuses the client map on the statue; any other
                    // button selects it as the travel target.
                    actor.m_6915_();
                    PalMapSync.focus(actor, statue.pos().m_123341_(), statue.pos().m_123343_());
                } else {
                    data.selectStatue(actor.m_20148_(), dimension, statue.id());
                    later(actor, () -> open(actor, hand, currentPage));
                }
            }, tr("statue_hint"));
        }
        if (currentPage > 0) {
            view.button(49, "gui/menus/arrow", tr("previous_statues"),
                    (actor, clicked) -> later(actor, () -> open(actor, hand, currentPage - 1)));
        }
        view.button(50, "item/world_map",
                tr(data.minimapEnabled(player.m_20148_()) ? "hide_minimap" : "show_minimap"),
                (actor, clicked) -> {
                    data.toggleMinimap(actor.m_20148_());
                    // The settings sync runs before the deferred redraw, so the client has the new
                    // minimap state when the page is rebuilt.
                    PalMapSync.sendSettingsIfChanged(actor);
                    later(actor, () -> open(actor, hand, currentPage));
                }, tr("exploration_kept"));
        view.button(51, "gui/map/marker_mark", tr("options"),
                (actor, clicked) -> later(actor, () -> options(actor, hand, currentPage)), tr("options_hint"));
        if (currentPage + 1 < maxPages) {
            view.button(53, "gui/menus/arrow", tr("next_statues"),
                    (actor, clicked) -> later(actor, () -> open(actor, hand, currentPage + 1)));
        }
        view.show(player, hand, "atlas", tr("title"));
    }

    /**
     * Each option (marker icon cycle in slot 20, grid in 22, layout in 24) saves the change, syncs
     * settings, then redraws this options page. The page argument is kept only for the back
     * button.
     */
    private static void options(ServerPlayer player, InteractionHand hand, int page) {
        PalToolData data = PalToolData.get(player.f_8924_);
        PalToolData.MapSettings settings = data.mapSettings(player.m_20148_());
        PalFeatureMenus.View view = new PalFeatureMenus.View();
        view.button(4, "item/world_map", tr("options"), null, tr("personal_options"));
        view.button(20, icon(settings.newMarkerIcon()),
                tr("new_icon", tr("icon." + settings.newMarkerIcon())), (actor, clicked) -> {
                    data.cycleNewMarkerIcon(actor.m_20148_());
                    PalMapSync.sendSettingsIfChanged(actor);
                    later(actor, () -> options(actor, hand, page));
                });
        view.button(22, "item/world_map", tr(settings.gridOn() ? "hide_grid" : "show_grid"),
                (actor, clicked) -> {
                    data.toggleGrid(actor.m_20148_());
                    PalMapSync.sendSettingsIfChanged(actor);
                    later(actor, () -> options(actor, hand, page));
                });
        view.button(24, "item/world_map", tr(settings.wideLayout() ? "compact" : "wide"),
                (actor, clicked) -> {
                    data.toggleWideLayout(actor.m_20148_());
                    PalMapSync.sendSettingsIfChanged(actor);
                    later(actor, () -> options(actor, hand, page));
                });
        view.button(45, "gui/menus/arrow", tr("back"),
                (actor, clicked) -> later(actor, () -> open(actor, hand, page)));
        view.show(player, hand, "generic", tr("options"));
    }

    /**
     * Checks at open and again on the view click that the marker is still in its dimension's list.
     * The clicks that change the icon or remove the marker do not check it, and they return to the
     * main page.
     */
    private static void marker(ServerPlayer player, InteractionHand hand, PalToolData.Marker marker, int page) {
        PalToolData data = PalToolData.get(player.f_8924_);
        if (!data.markers(player.m_20148_(), marker.dimension()).contains(marker)) {
            throw new IllegalStateException("evbeza.map.mark_changed");
        }
        PalFeatureMenus.View view = new PalFeatureMenus.View();
        view.button(4, icon(marker.icon()), Component.m_237113_(marker.name()), null,
                Component.m_237113_(marker.pos().m_123344_()),
                tr("icon_name", tr("icon." + marker.icon())));
        // The view button appears only for markers in the player's current dimension, since
        // focusing sends only x and z.
        if (marker.dimension().equals(PalToolTravel.dimension(player.m_9236_()))) {
            view.button(31, "item/world_map", tr("view"), (actor, clicked) -> {
                if (!data.markers(actor.m_20148_(), marker.dimension()).contains(marker)) {
                    throw new IllegalStateException("evbeza.map.mark_changed");
                }
                actor.m_6915_();
                PalMapSync.focus(actor, marker.pos().m_123341_(), marker.pos().m_123343_());
            });
        }
        for (int i = 0; i < PalToolData.MARKER_ICONS.size(); i++) {
            String candidate = PalToolData.MARKER_ICONS.get(i);
            // One button per entry in MARKER_ICONS, in slots 19 onward, and choosing one goes back
            // to the main page rather than this detail view.
            view.button(19 + i, icon(candidate), tr("icon." + candidate), (actor, clicked) -> {
                data.setMarkerIcon(actor.m_20148_(), marker, candidate);
                later(actor, () -> open(actor, hand, page));
            });
        }
        view.button(45, "gui/menus/arrow", tr("back"),
                (actor, clicked) -> later(actor, () -> open(actor, hand, page)));
        view.button(49, "gui/menus/release", tr("remove_mark"), (actor, clicked) -> {
            data.removeMarker(actor.m_20148_(), marker);
            later(actor, () -> open(actor, hand, page));
        });
        view.show(player, hand, "generic", tr("mark_title"));
    }

    /**
     * Confirm in slot 48 clears the player's markers and returns to page 0, and cancel in slot 50
     * returns to the page it came from.
     */
    private static void clear(ServerPlayer player, InteractionHand hand, int page) {
        PalFeatureMenus.View view = new PalFeatureMenus.View();
        view.button(4, "gui/menus/release", tr("clear_confirm"), null,
                tr("private_only"), tr("keep_deaths"));
        view.button(48, "gui/menus/assign", Component.m_237115_("evbeza.menu.confirm"),
                (actor, clicked) -> {
                    PalToolData.get(actor.f_8924_).clearMarkers(actor.m_20148_());
                    later(actor, () -> open(actor, hand, 0));
                });
        view.button(50, "gui/menus/arrow", Component.m_237115_("evbeza.menu.cancel"),
                (actor, clicked) -> later(actor, () -> open(actor, hand, page)));
        view.show(player, hand, "decision", tr("clear_marks"));
    }
}
