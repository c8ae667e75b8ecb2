/*
 * Fills a parity menu with the feeder station's withdraw and cooling buttons and, when cooling has
 * never been set up, opens a separate confirmation menu before enabling it. Each click goes
 * through PalBaseMenu.operate or PalBaseMenu.next with the base id and access position, and most
 * paths end by reopening the station options. Each button is placed first, then given an icon and,
 * for the client, an "EvbezaUi" tag on that slot's stack.
 */
package com.evbeza.common.base;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/**
 * Builds the station option rows for parity menus; every label key is prefixed with
 * "evbeza.base.parity.menu.".
 */
final class BaseParityMenus {
    private BaseParityMenus() {
    }

    /**
     * Prepends the shared key prefix, so tr("withdraw") looks up
     * "evbeza.base.parity.menu.withdraw" with the given arguments.
     */
    static Component tr(String suffix, Object... args) {
        return Component.m_237110_("evbeza.base.parity.menu." + suffix, args);
    }

    static void feeder(PalBaseMenuView display, ServerPlayer player,
            PalBaseService.BaseView base, BlockPos access, String station) {
        // The cooling view is read once, when the menu is built; the label and the toggle target
        // both use this snapshot, so a click flips the state as it was when the menu opened.
        PalBaseCooling.View state = PalBaseCooling.view(player, station);
        // Withdrawing reports PalBaseService.collect's result in chat, then reopens the station
        // options.
        display.button(30, Items.f_42009_, tr("withdraw"), (p, button) ->
                        PalBaseMenu.operate(p, base.baseId(), access,
                                () -> p.m_5661_(tr("withdrawn", PalBaseService.collect(p, station)), false),
                                () -> PalBaseMenu.openStationOptions(p, station)));
        display.icon(30, "gui/menus/assign");
        // The "EvbezaUi" tag carries the button's intent to the client, so it must be written
        // after the button's stack exists in slot 30.
        display.display.m_8020_(30).m_41698_("EvbezaUi")
                .m_128359_("intent", "withdraw_food");
        display.button(32, Items.f_42452_, tr(state.enabled() ? "cooling_off" : "cooling_on"),
                (p, button) -> {
                    // Cooling that was never initialized is not toggled directly; the player is
                    // sent to the confirmation menu built by confirm instead.
                    if (!state.initialized()) {
                        PalBaseMenu.next(p, base.baseId(), access, () -> confirm(p, base, access, station));
                    } else {
                        PalBaseMenu.operate(p, base.baseId(), access,
                                () -> PalBaseCooling.setEnabled(p, station, !state.enabled()),
                                () -> PalBaseMenu.openStationOptions(p, station));
                    }
                }, tr("cooling_hint"));
        display.icon(32, "gui/paldeck/cooling");
        display.display.m_8020_(32).m_41698_("EvbezaUi")
                .m_128359_("intent", "toggle_cooling");
    }

    /**
     * Builds the confirmation menu: slot 22 is a display-only button with no click handler that
     * carries the station id and view name for the client, slot 40 enables cooling, and slot 49
     * leaves it unchanged and returns to the station options.
     */
    private static void confirm(ServerPlayer player, PalBaseService.BaseView base,
            BlockPos access, String station) {
        PalBaseCooling.view(player, station);
        PalBaseMenuView display = new PalBaseMenuView();
        display.button(22, Items.f_42452_, tr("cooling_confirm"), null,
                tr("legacy"), tr("expiry"), tr("loaded"));
        display.icon(22, "gui/paldeck/cooling");
        CompoundTag stationMarker = display.display.m_8020_(22).m_41698_("EvbezaUi");
        stationMarker.m_128359_("stationId", station);
        stationMarker.m_128359_("stationView", "cooling_confirm");
        // Enabling here sets cooling to true rather than toggling, because this menu is reached
        // only from the uninitialized branch in feeder.
        display.button(40, Items.f_42452_, tr("cooling_enable"),
                (p, button) -> PalBaseMenu.operate(p, base.baseId(), access,
                        () -> PalBaseCooling.setEnabled(p, station, true),
                        () -> PalBaseMenu.openStationOptions(p, station)));
        display.icon(40, "gui/paldeck/cooling");
        display.button(49, Items.f_42412_, tr("keep"),
                (p, button) -> PalBaseMenu.next(p, base.baseId(), access,
                        () -> PalBaseMenu.openStationOptions(p, station)));
        display.icon(49, "gui/menus/arrow");
        PalBaseMenu.open(player, base.baseId(), access, display, "decision",
                tr("cooling_confirm"));
    }
}
