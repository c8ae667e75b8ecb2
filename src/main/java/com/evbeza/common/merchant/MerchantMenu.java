/*
 * Builds a server-side 54-slot chest screen for buying pals from a merchant and selling them back
 * to it. `show` reconciles pending trades and takes catalog and trainer snapshots. It then fills a
 * `View`, which is a display container plus a map from slot to click action, and opens a
 * `MerchantMenu` that keeps a copy of those actions. A click on a top slot runs its mapped action,
 * and `next` queues that action on the server so it runs only if the merchant still passes
 * `valid`, usually redrawing through `show`. Trading takes three clicks: select a listing, review
 * it (`confirmation` true), then confirm, which calls `MerchantTradeService.buy` or `sell`. A
 * BLOCKED reconcile result replaces the trade screen with a recovery screen.
 */
package com.evbeza.common.merchant;

import com.evbeza.common.collection.PalDisplayNames;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.content.PalMenuItems;
import com.evbeza.common.content.PalMenuTitles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MerchantMenu extends ChestMenu {
    /**
     * UUID of the player who opened this menu; `m_6875_` rejects clicks from any other player.
     */
    private final UUID owner;
    private final MerchantEntity merchant;
    /**
     * Slot-to-action map, copied with `Map.copyOf` so this menu holds a fixed, unmodifiable set of
     * actions.
     */
    private final Map<Integer, BiConsumer<ServerPlayer, Integer>> actions;

    private enum Mode { BUY, SELL }
    /**
     * For buy listings, `disabled` is true when the offer is sold or reserved; sell listings are
     * never disabled.
     */
    private record Listing(UUID id, TrainerData.PalRecord pal, int price, boolean disabled) {}

    private MerchantMenu(int id, Inventory inventory, SimpleContainer display,
            Map<Integer, BiConsumer<ServerPlayer, Integer>> actions, ServerPlayer opener,
            MerchantEntity merchant) {
        // Six rows give 54 slots, matching the `SimpleContainer(54)` that `View` fills.
        super(MenuType.f_39962_, id, inventory, display, 6);
        this.owner = opener.m_20148_(); this.merchant = merchant; this.actions = Map.copyOf(actions);
    }

    public static void open(ServerPlayer player, MerchantEntity merchant) {
        // Every fresh opening starts on the first BUY page with no selection and no pending
        // confirmation.
        if (!valid(player, merchant)) return;
        show(player, merchant, Mode.BUY, 0, null, false);
    }

    public static MerchantTradeService.Result reconcile(ServerPlayer player) { return MerchantTradeService.reconcile(player); }

    public static boolean valid(ServerPlayer player, MerchantEntity merchant) {
        // All conditions must hold: both parties pass their checks, they share the same level, the
        // merchant is safe to trade, and `m_20280_` is at most 36.0. This is checked again on each
        // redraw, each click and each queued action.
        return player.m_6084_() && merchant.m_6084_() && merchant.m_9236_() == player.m_9236_()
            && merchant.m_20096_() && merchant.isSafeToTrade() && player.m_20280_(merchant) <= 36.0;
    }

    private static final class View {
        final SimpleContainer display = new SimpleContainer(54);
        final Map<Integer, BiConsumer<ServerPlayer, Integer>> actions = new java.util.HashMap<>();
        void button(int slot, Item item, Component name,
                BiConsumer<ServerPlayer, Integer> action, Component... lore) {
            // A null action draws the button with its active flag false and adds no map entry, so
            // clicks on it do nothing.
            display.m_6836_(slot, PalMenuItems.button(item, name, action != null, lore));
            if (action != null) actions.put(slot, action);
        }
        void selection(int slot, Listing listing, boolean selected) {
            // Writes into the EvbezaUi tag of the stack already placed in this slot, so `button`
            // must be called for the slot first.
            var ui = display.m_8020_(slot).m_41698_("EvbezaUi");
            ui.m_128362_("listingId", listing.id); ui.m_128379_("selected", selected);
            ui.m_128359_("species", new ResourceLocation(listing.pal.species).m_135815_());
            ui.m_128405_("level", listing.pal.level());
        }
        void intent(int slot, String intent, String icon) {
            var ui = display.m_8020_(slot).m_41698_("EvbezaUi");
            // An empty icon string leaves any existing icon entry untouched.
            ui.m_128359_("intent", intent); if (!icon.isEmpty()) ui.m_128359_("icon", icon);
        }
        void header(MerchantEntity merchant, String mode, boolean confirmation, int page, int pages) {
            // Only slot 4 is drawn here, so callers must draw slot 0 before calling `header`, as
            // `show` and `showBlocked` both do.
            button(4, gold(), text("title_short"), null);
            for (int slot : new int[] {0, 4}) {
                var ui = display.m_8020_(slot).m_41698_("EvbezaUi");
                ui.m_128359_("merchantMode", mode); ui.m_128379_("merchantConfirmation", confirmation);
                ui.m_128362_("merchantId", merchant.m_20148_());
                ui.m_128405_("page", page); ui.m_128405_("pages", pages);
                ui.m_128359_("icon", "item/gold_coin");
            }
        }
    }
    private static Component text(String key, Object... args) { return Component.m_237110_("evbeza.merchant." + key, args); }
    private static Component palName(TrainerData.PalRecord pal) { return PalDisplayNames.of(pal); }
    private static Item egg(String species) {
        // Strips the namespace by its length, which assumes the species begins with "palforge:".
        // If no spawn egg with the derived name is registered, the pal_sphere item is used
        // instead.
        String local = species.substring("palforge:".length());
        return BuiltInRegistries.f_257033_
            .m_6612_(new ResourceLocation("palforge", local + "_spawn_egg"))
            .orElse(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("palforge", "pal_sphere")));
    }
    private static Item gold() {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("palforge", "gold_coin"));
    }

    /**
     * BUY lists every catalog offer in catalog order, including unavailable ones. SELL lists only
     * the trainer's pals that pass `canSell`, each priced with the sell flag set.
     */
    private static List<Listing> listings(Mode mode, MerchantData.Catalog catalog, TrainerData.Trainer trainer) {
        List<Listing> entries = new ArrayList<>();
        if (mode == Mode.BUY) {
            for (MerchantData.Offer offer : catalog.offers) entries.add(new Listing(offer.id, offer.pal, offer.price, offer.sold || offer.reservation != null));
        } else {
            trainer.pals.values().stream().filter(pal -> MerchantTradeService.canSell(trainer, pal))
                .forEach(pal -> entries.add(new Listing(pal.id, pal, MerchantData.priceFor(pal.species, pal.level(), true), false)));
        }
        return entries;
    }

    private static void show(ServerPlayer player, MerchantEntity merchant, Mode mode,
            int requestedPage, UUID selected, boolean confirmation) {
        if (!valid(player, merchant)) return;
        // Reconciling before any snapshot is taken means a pending trade is resolved or reported
        // before the screen shows balances or listings.
        var recovery = MerchantTradeService.reconcile(player);
        if (recovery.status() == MerchantTradeService.Status.BLOCKED) { showBlocked(player, merchant, recovery.reason()); return; }
        var catalog = MerchantData.get(player.m_20194_()).snapshot(merchant.m_20148_());
        var trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
        int balance = MerchantTradeService.balance(player);
        List<Listing> entries = listings(mode, catalog, trainer);
        // Nine listings fit on a page. The page count is the ceiling of size/9 with a minimum of
        // one: 0 or 9 entries give 1 page, 10 give 2.
        int pages = Math.max(1, (entries.size() + 8) / 9);
        // Clamps the requested page into range. For example, a request for page 5 with 2 pages
        // shows page 1.
        int page = Math.max(0, Math.min(pages - 1, requestedPage));
        // With no entries this is page 0 and the sub-list is empty.
        List<Listing> visible = entries.subList(page * 9, Math.min(entries.size(), (page + 1) * 9));
        // Picks the requested id if it is on this page. Otherwise it picks the first enabled
        // listing, then the first listing, and null when the page is empty. A null `selected`
        // never matches, because `UUID.equals(null)` is false.
        Listing chosen = visible.stream().filter(candidate -> candidate.id.equals(selected))
            .findFirst().orElseGet(() -> visible.stream().filter(candidate -> !candidate.disabled)
                .findFirst().orElse(visible.isEmpty() ? null : visible.get(0)));
        View view = new View();
        view.button(0, gold(), text("balance", balance), null, text("plain_coins"));
        view.header(merchant, mode == Mode.BUY ? "buy" : "sell", confirmation, page, pages);
        view.button(3, mode == Mode.BUY ? Items.f_42616_ : Items.f_42517_, text("buy_pals"),
            (server, button) -> next(server, merchant, () -> show(server, merchant, Mode.BUY, 0, null, false)));
        view.intent(3, "buy", "item/gold_coin");
        view.button(5, mode == Mode.SELL ? Items.f_42616_ : Items.f_42517_, text("sell_pals"),
            (server, button) -> next(server, merchant, () -> show(server, merchant, Mode.SELL, 0, null, false)));
        view.intent(5, "sell", "item/pal_sphere");
        view.button(8, Items.f_42524_, text("restock"), null,
            text("restock_ticks", Math.max(0L, catalog.nextRestock - MerchantData.get(player.m_20194_()).now())),
            text("offer_count"));
        view.intent(8, "restock", "gui/menus/repair");
        // There are exactly nine listing slots in three rows of three, matching the page size of
        // nine used above.
        int[] slots = {10, 12, 14, 19, 21, 23, 28, 30, 32};
        for (int i = 0; i < visible.size(); i++) {
            Listing entry = visible.get(i);
            boolean current = chosen != null && chosen.id.equals(entry.id);
            view.button(slots[i], egg(entry.pal.species), text("pal_level", palName(entry.pal), entry.pal.level()),
                entry.disabled ? null : (server, button) -> next(server, merchant,
                () -> show(server, merchant, mode, page, entry.id, false)),
                text(current ? "selected_price" : "price", entry.price),
                text(entry.disabled ? "sold_or_reserved" : "select_hint"));
            view.selection(slots[i], entry, current);
            view.intent(slots[i], "select", "");
        }
        if (chosen != null) {
            view.button(40, egg(chosen.pal.species), text("pal_level", palName(chosen.pal), chosen.pal.level()),
                null, text("hp_iv", chosen.pal.hpIv), text("attack_iv", chosen.pal.attackIv),
                text("defense_iv", chosen.pal.defenseIv), text(mode == Mode.BUY ? "buy_price" : "sell_price", chosen.price));
            view.selection(40, chosen, true);
            // A sold or reserved listing still shows its details in slot 40 but gets no buy or
            // sell button.
            if (!chosen.disabled) {
                UUID chosenId = chosen.id;
                // Slot 49 works in two steps: without `confirmation` it only redraws in review
                // mode, and in review mode it performs the trade.
                if (confirmation) {
                    view.button(49, Items.f_42540_, text(mode == Mode.BUY ? "confirm_buy" : "confirm_sell"),
                        (server, button) -> {
                            // The merchant is checked again at click time because the screen may
                            // have been drawn long before the click.
                            if (!valid(server, merchant)) return;
                            // Passes the revisions from the snapshots taken when this screen was
                            // built, not fresh ones.
                            MerchantTradeService.Result result = mode == Mode.BUY
                                ? MerchantTradeService.buy(server, merchant, chosenId, catalog.revision, trainer.revision)
                                : MerchantTradeService.sell(server, merchant, chosenId, trainer.revision);
                            // Only a BLOCKED result produces a chat message. Every outcome then
                            // redraws the same page with no selection.
                            if (result.status() == MerchantTradeService.Status.BLOCKED) server.m_5661_(reasonMessage(result.reason()), false);
                            next(server, merchant, () -> show(server, merchant, mode, page, null, false));
                        }, text("confirm_hint"));
                    view.intent(49, mode == Mode.BUY ? "confirm_buy" : "confirm_sell", "gui/menus/assign");
                    view.button(48, Items.f_42497_, text("cancel"),
                        (server, button) -> next(server, merchant, () -> show(server, merchant, mode, page, chosenId, false)));
                    view.intent(48, "cancel", "gui/menus/remove");
                } else {
                    view.button(49, Items.f_42417_, text(mode == Mode.BUY ? "buy_for" : "sell_for", chosen.price),
                        (server, button) -> next(server, merchant,
                            () -> show(server, merchant, mode, page, chosenId, true)), text("review_hint"));
                    view.intent(49, mode == Mode.BUY ? "review_buy" : "review_sell", "item/gold_coin");
                }
            }
        } else {
            view.button(40, Items.f_42490_, text("no_pals"), null);
            view.intent(40, "empty", "gui/menus/base_workers");
        }
        // Previous and next buttons appear only when that page exists, and both clear the
        // selection.
        if (page > 0) {
            view.button(45, Items.f_42412_, text("previous"),
                (server, button) -> next(server, merchant, () -> show(server, merchant, mode, page - 1, null, false)));
            view.intent(45, "previous", "gui/menus/arrow");
        }
        if (page + 1 < pages) {
            view.button(53, Items.f_42412_, text("next"),
                (server, button) -> next(server, merchant, () -> show(server, merchant, mode, page + 1, null, false)));
            view.intent(53, "next", "gui/menus/arrow");
        }
        // The title shows the page number starting from 1.
        openView(player, merchant, view, text(mode == Mode.BUY ? "title_buy" : "title_sell", page + 1, pages));
    }

    private static void showBlocked(ServerPlayer player, MerchantEntity merchant, String reason) {
        View view = new View();
        view.button(0, gold(), text("pending"), null);
        view.header(merchant, "recovery", false, 0, 1);
        view.button(22, Items.f_42127_, text("pending"), null, reasonMessage(reason), text("preserved_hint"));
        view.intent(22, "pending", "gui/menus/repair");
        // Retry restarts at BUY page 0, and that path reconciles again before anything else is
        // drawn.
        view.button(49, Items.f_42524_, text("retry"),
            (server, button) -> next(server, merchant, () -> show(server, merchant, Mode.BUY, 0, null, false)));
        view.intent(49, "retry", "gui/menus/repair");
        openView(player, merchant, view, text("title_recovery"));
    }

    private static void openView(ServerPlayer player, MerchantEntity merchant, View view, Component title) {
        // Each redraw opens a new menu over the `View`'s container. The owner comes from the
        // captured `player`, not from the provider's `opener` argument.
        player.m_5893_(new SimpleMenuProvider((id, inventory, opener) -> new MerchantMenu(
            id, inventory, view.display, view.actions, player, merchant), PalMenuTitles.title("merchant", title)));
    }

    public static Component reasonMessage(String reason) {
        // Reasons that already start with "evbeza." are used directly as translation keys. Known
        // Spanish reason strings map to `error.*` keys, and null or unknown reasons map to
        // `error.pending`.
        if (reason != null && reason.startsWith("evbeza.")) return Component.m_237115_(reason);
        String key = switch (reason == null ? "" : reason) {
            case "Oferta ausente", "La oferta ya no est\u00e1 disponible", "La oferta cambi\u00f3 o qued\u00f3 reservada" -> "offer_unavailable";
            case "El cat\u00e1logo cambi\u00f3", "Cat\u00e1logo ausente" -> "catalog_changed";
            case "No tienes suficientes monedas de oro" -> "insufficient_gold";
            case "La Palbox est\u00e1 llena o el Pal ya existe" -> "storage_full_or_duplicate";
            case "La Palbox est\u00e1 llena" -> "storage_full";
            case "No hay espacio para todas las monedas" -> "coin_space";
            case "La colecci\u00f3n cambi\u00f3" -> "collection_changed";
            case "El inventario cambi\u00f3; comercio pendiente conservado" -> "inventory_changed";
            case "Recibo comercial ausente; no se repite el cobro o pago" -> "receipt_missing";
            case "Falta el recibo de propiedad comercial" -> "ownership_receipt_missing";
            case "Recibo comercial alterado", "Reserva comercial cambiada", "Reserva no confirmada", "Diario comercial cambiado" -> "receipt_changed";
            case "Pal no encontrado" -> "pal_missing";
            case "S\u00f3lo puedes vender Pals sanos guardados", "S\u00f3lo puedes vender Pals sanos guardados y sin tareas pendientes" -> "ineligible_sale";
            case "El Pal cambi\u00f3 durante un comercio pendiente" -> "pal_changed";
            case "Limpieza comercial pendiente" -> "cleanup_pending";
            case "El mercader no est\u00e1 disponible" -> "merchant_unavailable";
            case "evbeza.recovery.reserved" -> "recovery_reserved";
            default -> "pending";
        };
        return text("error." + key);
    }

    public static Component pendingMessage(String reason) {
        return text("pending_message", reasonMessage(reason));
    }

    /**
     * The merchant's UUID is captured now and compared again when the queued task runs. Together
     * with `valid`, this gates the deferred action.
     */
    private static void next(ServerPlayer player, MerchantEntity merchant, Runnable action) {
        UUID merchantId = merchant.m_20148_();
        player.m_20194_().execute(() -> { if (merchant.m_20148_().equals(merchantId) && valid(player, merchant)) action.run(); });
    }

    @Override public boolean m_6875_(Player player) {
        // Only the owning `ServerPlayer`, while `valid` holds, counts as having a usable menu.
        return player instanceof ServerPlayer server && player.m_20148_().equals(owner) && valid(server, merchant);
    }
    @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }
    @Override public void m_150399_(int slot, int button, ClickType clickType, Player player) {
        // These click types never reach the display or the player inventory here; the menu is only
        // resynced.
        if (clickType == ClickType.QUICK_CRAFT || clickType == ClickType.PICKUP_ALL
            || clickType == ClickType.QUICK_MOVE || clickType == ClickType.SWAP
            || clickType == ClickType.CLONE || clickType == ClickType.THROW) { resync(player); return; }
        // Slots 0–53 are the display. Only a PICKUP with button 0 or 1 from the owner runs an
        // action, and the display is always resynced afterwards, so no item can be taken from it.
        if (slot >= 0 && slot < 54) {
            if (clickType == ClickType.PICKUP && (button == 0 || button == 1)
                && player instanceof ServerPlayer server && m_6875_(player)) {
                BiConsumer<ServerPlayer, Integer> action = actions.get(slot);
                if (action != null) action.accept(server, button);
            }
            resync(player); return;
        }
        // Clicks outside the display are handled by `ChestMenu`, but only while this menu is still
        // usable.
        if (m_6875_(player)) super.m_150399_(slot, button, clickType, player);
    }
    private void resync(Player player) {
        // Resyncs only while `f_36096_` still refers to this menu, since an action may already
        // have opened a newer screen.
        if (player instanceof ServerPlayer server && server.f_36096_ == this) m_150429_();
    }
}
