/*
 * Builds and runs a six-row chest-style menu for maintaining the player's palbox terminal. open
 * lays out buttons by terminal phase: repair, then retire and back, collect, or resume. confirm
 * shows the retirement decision. Clicks on the 54 display slots run the handler stored for that
 * slot. Each handler goes through next, which defers it to the server executor, checks
 * PalboxManagement.valid again, and either shows a failure's translation key or reports it. Every
 * check point uses the same terminal validity test, so the menu and its actions stop working once
 * the terminal is no longer valid.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.PalRecoveryErrors;
import com.evbeza.common.content.PalMenuTitles;

import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PalboxMaintenanceMenu extends ChestMenu {
    private final PalboxManagement.Terminal terminal;
    /**
     * Maps a slot index to its click handler, copied from the view when the menu is built and
     * fixed for the menu's lifetime.
     */
    private final Map<Integer, BiConsumer<ServerPlayer, Integer>> actions;

    private PalboxMaintenanceMenu(
            int id,
            Inventory inventory,
            PalBaseMenuView view,
            PalboxManagement.Terminal terminal
    ) {
        // Six rows give the 54 display slots that m_150399_ treats as buttons.
        super(MenuType.f_39962_, id, inventory, view.display, 6);
        this.terminal = terminal;
        actions = Map.copyOf(view.actions);
    }

    private static Item icon() {
        return BuiltInRegistries.f_257033_
                .m_7745_(new ResourceLocation("palforge", "palbox"));
    }
    private static Component text(String key, Object... args) {
        return Component.m_237110_("evbeza.palbox.manage." + key, args);
    }

    /**
     * Throws the access key for an invalid terminal. Slot 4 shows the title and current phase;
     * slot 20 is repair, left without an action during RETIRING or REMOVING. Slot 24 is retire in
     * ACTIVE, collect in DETACHED and resume in every other phase. Only ACTIVE gets a back button
     * at slot 45.
     */
    public static void open(ServerPlayer player) {
        PalboxManagement.Terminal terminal = PalboxManagement.current(player);
        if (!PalboxManagement.valid(player, terminal)) {
            throw new IllegalArgumentException("evbeza.palbox.manage.error.access");
        }
        PalBaseMenuView view = new PalBaseMenuView();
        view.button(
                4,
                icon(),
                text("title"),
                null,
                text("state." + terminal.phase().name().toLowerCase(Locale.ROOT)),
                text("blueprint")
        );
        view.icon(4, "gui/palhud/base_home");
        boolean pending = terminal.phase() == PalboxManagement.Phase.RETIRING
                || terminal.phase() == PalboxManagement.Phase.REMOVING;
        // After repairing, the menu is rebuilt through open, so the new phase and buttons show.
        view.button(20, icon(), text("repair"), pending ? null : (p, b) -> next(p, terminal, () -> {
            int count = PalboxManagement.repair(p, terminal);
            p.m_213846_(text("repaired", count));
            open(p);
        }), text("repair_hint"));
        view.icon(20, "gui/menus/repair");
        if (terminal.phase() == PalboxManagement.Phase.ACTIVE) {
            view.button(24, icon(), text("retire"), (p, b) -> next(p, terminal, () -> confirm(p, terminal)), text("retire_hint"));
            view.icon(24, "gui/menus/remove");
            view.button(45, icon(), text("back"), (p, b) -> next(p, terminal, () -> PalBaseMenu.openPalbox(p)));
            view.icon(45, "gui/menus/arrow");
        } else if (terminal.phase() == PalboxManagement.Phase.DETACHED) {
            // Unlike repair and resume, collect does not reopen this menu after it finishes.
            view.button(24, icon(), text("collect"), (p, b) -> next(p, terminal, () -> {
                PalboxManagement.collect(p, terminal);
                p.m_6915_();
                p.m_213846_(text("collected"));
            }), text("collect_hint"));
            view.icon(24, "gui/menus/release");
        } else {
            view.button(24, icon(), text("resume"), (p, b) -> next(p, terminal, () -> {
                PalboxManagement.resume(p, terminal);
                // If no terminal remains after resuming, m_6915_ is called instead of reopening
                // the menu.
                if (PalboxManagement.current(p) == null) p.m_6915_(); else open(p);
            }), text("resume_hint"));
            view.icon(24, "gui/menus/repair");
        }
        show(player, terminal, view, "generic", text("title"));
    }

    /**
     * Slot 22 holds the explanation text without an action. Slot 38 goes back to open, and slot 40
     * retires and then reopens open, which shows the new phase.
     */
    private static void confirm(ServerPlayer player, PalboxManagement.Terminal terminal) {
        PalBaseMenuView view = new PalBaseMenuView();
        view.button(22, icon(), text("confirm_title"), null, text("confirm_body"),
                text("confirm_storage"), text("confirm_next"));
        view.icon(22, "gui/palhud/base_home");
        view.button(38, icon(), text("cancel"), (p, b) -> next(p, terminal, () -> open(p)));
        view.icon(38, "gui/menus/arrow");
        view.button(40, icon(), text("confirm"), (p, b) -> next(p, terminal, () -> {
            PalboxManagement.retire(p, terminal);
            p.m_213846_(text("retired"));
            open(p);
        }));
        view.icon(40, "gui/menus/remove");
        show(player, terminal, view, "decision", text("confirm_title"));
    }

    /**
     * Direct entry to the confirmation screen, allowed only for a valid terminal in the ACTIVE
     * phase.
     */
    public static void requestRetirement(ServerPlayer player) {
        PalboxManagement.Terminal terminal = PalboxManagement.current(player);
        if (!PalboxManagement.valid(player, terminal)
                || terminal.phase() != PalboxManagement.Phase.ACTIVE) {
            throw new IllegalArgumentException("evbeza.palbox.manage.error.access");
        }
        confirm(player, terminal);
    }

    /**
     * Does nothing if the terminal is no longer valid. The title is built by PalMenuTitles from
     * kind and the given component.
     */
    private static void show(
            ServerPlayer player,
            PalboxManagement.Terminal terminal,
            PalBaseMenuView view,
            String kind,
            Component title
    ) {
        if (!PalboxManagement.valid(player, terminal)) return;
        player.m_5893_(new SimpleMenuProvider((id, inventory, opener) ->
                new PalboxMaintenanceMenu(id, inventory, view, terminal),
                PalMenuTitles.title(kind, title)));
    }

    /**
     * The action runs later on the server executor, and validity is checked again when it runs, so
     * a terminal that became invalid in between is silently skipped.
     */
    private static void next(
            ServerPlayer player,
            PalboxManagement.Terminal terminal,
            Runnable action
    ) {
        player.f_8924_.execute(() -> {
            if (!PalboxManagement.valid(player, terminal)) return;
            try {
                action.run();
            } catch (RuntimeException failure) {
                String key = failure.getMessage();
                // Messages starting with "evbeza." are treated as translation keys and shown to
                // the player; anything else shows a generic message and is reported.
                player.m_213846_(key != null && key.startsWith("evbeza.")
                        ? Component.m_237115_(key)
                        : text("error.unavailable"));
                // A null message, or one not starting with "evbeza.", goes to PalRecoveryErrors;
                // recognised keys are only shown to the player.
                if (key == null || !key.startsWith("evbeza.")) {
                    PalRecoveryErrors.report(
                            player.f_8924_,
                            player.m_20148_(),
                            "Palbox menu",
                            failure
                    );
                }
            }
        });
    }

    /**
     * The menu is usable only by a server player whose terminal still passes valid; click handling
     * relies on this check.
     */
    @Override public boolean m_6875_(Player player) {
        return player instanceof ServerPlayer server && PalboxManagement.valid(server, terminal);
    }

    /**
     * Returns ItemStack.f_41583_ for every slot without touching any container.
     */
    @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }

    /**
     * Clicks on display slots 0 to 53 never reach the superclass. Only a PICKUP with button 0 or 1
     * from a valid server player runs the slot's action, and m_150429_ runs only if this menu is
     * still the player's open one.
     */
    @Override public void m_150399_(
            int slot,
            int button,
            ClickType type,
            Player player
    ) {
        if (slot >= 0 && slot < 54) {
            if (type == ClickType.PICKUP
                    && (button == 0 || button == 1)
                    && player instanceof ServerPlayer server
                    && m_6875_(player)) {
                BiConsumer<ServerPlayer, Integer> action = actions.get(slot);
                if (action != null) action.accept(server, button);
            }
            if (player.f_36096_ == this) m_150429_();
            return;
        }
        // Outside the display slots, these click types are dropped. The rest go to the superclass
        // only while the menu is still valid.
        if (type == ClickType.QUICK_MOVE
                || type == ClickType.QUICK_CRAFT
                || type == ClickType.PICKUP_ALL
                || type == ClickType.SWAP
                || type == ClickType.CLONE
                || type == ClickType.THROW) return;
        if (!m_6875_(player)) return;
        super.m_150399_(slot, button, type, player);
    }
}
