/*
 * Builds every screen of a base-management chest UI on the server and turns slot clicks into base
 * operations. Each show method checks that the player's current base still matches the expected
 * id. It then fills a fresh PalBaseMenuView with buttons whose actions re-enter the flow through
 * next or operate, and opens it through open. next and operate defer work to the server executor
 * and re-check validity first, and operate redraws a screen after its action even when that action
 * throws. The menu instance rejects every click except PICKUP on a button slot, and resyncs
 * afterwards so the client never keeps a changed slot. A separate weak per-player map holds a
 * short, one-shot storage-linking choice that is consumed by tryLinkStorage.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.PalDisplayNames;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.content.PalMenuTitles;
import com.evbeza.common.content.PalRemoteDelivery;
import com.evbeza.common.content.PalTravelMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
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
import net.minecraft.world.level.block.Blocks;

/** Authoritative chest UI. Clients submit slots; the owning server menu performs every mutation. */
public final class PalBaseMenu extends ChestMenu {
  /**
   * Grid slots used for paged and listed entries, in a 9-wide, 6-row chest: 10–16 and 19–25 are
   * columns 1–7 of rows 1 and 2, and 28–32 are columns 1–5 of row 3. Pagers use the first 18 of
   * these 19 cells, so a page index maps as CELLS[index - page * 18].
   */
  private static final int[] CELLS = {
    10, 11, 12, 13, 14, 15, 16,
    19, 20, 21, 22, 23, 24, 25,
    28, 29, 30, 31, 32
  };
  /**
   * One pending storage-link choice, holding the base it was armed for and the server counter
   * value after which it lapses.
   */
  private record StorageChoice(UUID baseId, int untilTick) {}
  /**
   * Keyed weakly by player object, so an entry does not hold a player that is otherwise gone;
   * clearSession and tryLinkStorage remove entries explicitly.
   */
  private static final WeakHashMap<ServerPlayer, StorageChoice> STORAGE_CHOICES = new WeakHashMap<>();

  /**
   * Id of the player who opened this menu; m_6875_ compares the clicking player's id against it,
   * so another player's clicks are never dispatched.
   */
  private final UUID owner;
  private final UUID baseId;
  private final BlockPos access;
  /**
   * Slot-to-action table captured from the view at construction; the click handler looks actions
   * up here by slot and passes the mouse button along.
   */
  private final Map<Integer, BiConsumer<ServerPlayer, Integer>> actions;

  /**
   * Built only through the SimpleMenuProvider factory in open, after valid has passed for the same
   * player, base id and access position.
   */
  private PalBaseMenu(
    int id,
    Inventory inventory,
    SimpleContainer display,
    Map<Integer, BiConsumer<ServerPlayer, Integer>> actions,
    ServerPlayer opener,
    UUID baseId,
    BlockPos access
  ) {
    // Six rows give slots 0–53 for the display, which is why the click handler treats slot numbers
    // 0 to 53 as buttons and everything else as player inventory.
    super(MenuType.f_39962_, id, inventory, display, 6);
    this.owner = opener.m_20148_();
    this.baseId = baseId;
    this.access = access.m_7949_();
    // Map.copyOf makes the table unmodifiable, so later changes to the view's map do not reach an
    // already-open menu.
    this.actions = Map.copyOf(actions);
  }

  /**
   * Looks the item up by its full namespaced id string, such as "palforge:palbox".
   */
  private static Item item(String key) {
    return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(key));
  }

  /**
   * Tries the item "palforge:" + kind first; when the lookup gives back Items.f_41852_, a vanilla
   * item is picked per kind instead, with one default for every unlisted kind.
   */
  private static Item stationIcon(String kind) {
    Item generic = item("palforge:" + kind);
    if (generic != Items.f_41852_) {
      return generic;
    }
    return switch (kind) {
      case "stone_pit" -> Items.f_42594_;
      case "logging_site" -> Items.f_41837_;
      case "feed_box" -> Items.f_42129_;
      default -> Items.f_41960_;
    };
  }

  /**
   * Prefixes every key, so tr("home") resolves the key "evbeza.base.menu.home" with args filled
   * in.
   */
  private static Component tr(String key, Object... args) {
    return Component.m_237110_("evbeza.base.menu." + key, args);
  }

  private static Component stationName(String kind) {
    return Component.m_237115_("block.palforge." + kind);
  }

  private static Component itemName(ResourceLocation item) {
    return BuiltInRegistries.f_257033_.m_7745_(item).m_41466_();
  }

  /**
   * Renders a map such as {b=2, a=1} as "1 a, 2 b": entries are sorted by id so the text is
   * stable, ", " goes only between entries, and an empty map yields the "empty" key instead.
   */
  private static Component ingredients(Map<ResourceLocation, Integer> items) {
    var out = Component.m_237119_();
    for (var e : items.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
      if (!out.m_7360_().isEmpty()) {
        out.m_7220_(Component.m_237113_(", "));
      }
      out.m_7220_(tr("item_count", e.getValue(), itemName(e.getKey())));
    }
    return items.isEmpty() ? tr("empty") : out;
  }

  /**
   * Shows the raw recipe key when it is not registered, and otherwise the display name of the
   * recipe's result item.
   */
  private static Component recipeName(String key) {
    var recipe = BaseIndustryRecipes.get(key);
    return recipe == null ? Component.m_237113_(key) : itemName(recipe.result());
  }

  /**
   * Returns the player's base view only when it is the base this screen was built for and it lies
   * in the dimension the player is currently in; any mismatch gives null, which every show method
   * treats as "draw nothing".
   */
  static PalBaseService.BaseView current(ServerPlayer player, UUID expected) {
    var view = PalBaseService.get(player);
    return view != null && view.baseId().equals(expected)
      && view.dimension().equals(player.m_9236_().m_46472_().m_135782_())
      ? view
      : null;
  }

  /**
   * Gate used both before opening and before running any deferred action. The m_6084_ check must
   * pass, the base must still match, and using the base origin as the access point also needs
   * palbox access. The player must also be within 64 of the block centre, which is the access
   * position plus 0.5 on each axis.
   */
  static boolean valid(ServerPlayer player, UUID expected, BlockPos access) {
    var base = current(player, expected);
    // Conditions are short-circuited in order, so palbox access and distance are only checked once
    // the base itself is confirmed.
    return player.m_6084_()
      && base != null
      && (!access.equals(base.origin()) || PalBaseService.canAccessPalbox(player))
      && player.m_20275_(access.m_123341_() + .5, access.m_123342_() + .5, access.m_123343_() + .5) <= 64;
  }

  /**
   * Convenience overload that shows a plain literal string as the title.
   */
  static void open(ServerPlayer player, UUID expected, BlockPos access, PalBaseMenuView view, String title) {
    open(player, expected, access, view, Component.m_237113_(title));
  }

  /**
   * Lets PalMenuTitles decorate the title by screen kind, for example "collection" or "decision",
   * before opening.
   */
  static void open(ServerPlayer player, UUID expected, BlockPos access, PalBaseMenuView view, String kind, Component title) {
    open(player, expected, access, view, PalMenuTitles.title(kind, title));
  }

  /**
   * Silently does nothing when the player no longer passes valid; callers rely on this instead of
   * checking first.
   */
  static void open(ServerPlayer player, UUID expected, BlockPos access, PalBaseMenuView view, Component title) {
    if (!valid(player, expected, access)) {
      return;
    }
    // The factory captures the view's display container and action table; the opener, base id and
    // access point become the new menu's own fields.
    player.m_5893_(new SimpleMenuProvider(
      (id, inventory, unused) -> new PalBaseMenu(id, inventory, view.display, view.actions, player, expected, access),
      title
    ));
  }

  /**
   * Runs action later on the player's server executor rather than inside the click handler. It
   * re-checks valid at run time, because the base or the player's position may have changed since
   * the click. Any runtime exception becomes a chat message instead of escaping the executor.
   */
  static void next(ServerPlayer player, UUID expected, BlockPos access, Runnable action) {
    player.m_20194_().execute(() -> {
      if (valid(player, expected, access)) {
        try {
          action.run();
        } catch (RuntimeException failure) {
          message(player, failure(failure));
        }
      }
    });
  }

  /**
   * Same deferral and validity check as next, but refresh still runs after a failed action so the
   * screen redraws with current state.
   */
  static void operate(ServerPlayer player, UUID expected, BlockPos access, Runnable action, Runnable refresh) {
    next(player, expected, access, () -> {
      try {
        // Exceptions from action are caught here; anything thrown by refresh itself falls through
        // to the handler inside next.
        action.run();
      } catch (BaseProgressionException failure) {
        // Progression failures carry their own translated component, so it is sent as is rather
        // than going through failure.
        player.m_5661_(failure.component(), false);
      } catch (RuntimeException failure) {
        message(player, failure(failure));
      }
      refresh.run();
    });
  }

  /**
   * Opens the base home anchored at the base origin when the player has a base, and otherwise
   * opens the palbox maintenance menu.
   */
  public static void openPalbox(ServerPlayer player) {
    var base = PalBaseService.get(player);
    if (base != null) {
      showHome(player, base.baseId(), base.origin());
    } else {
      PalboxMaintenanceMenu.open(player);
    }
  }

  /** Storage approval is one explicit interaction, not persistent admin state. */
  public static void clearSession(ServerPlayer player) {
    // Matching on id rather than object identity also removes an entry that is keyed by a
    // different ServerPlayer object with the same id.
    var playerId = player.m_20148_();
    STORAGE_CHOICES.keySet().removeIf(candidate -> playerId.equals(candidate.m_20148_()));
  }

  /**
   * Delegates directly to the farm menu with no base or access check here.
   */
  public static void openFarm(ServerPlayer player, String farmId) {
    PalFarmMenu.openFarm(player, farmId);
  }

  /**
   * Home screen with fixed button slots; every navigation button goes through next, so the target
   * screen re-checks validity before it is drawn.
   */
  private static void showHome(ServerPlayer player, UUID baseId, BlockPos access) {
    var base = current(player, baseId);
    if (base == null) {
      return;
    }
    var view = new PalBaseMenuView();
    // The header at slot 4 has a null action, so clicking it does nothing; it only summarises the
    // worker count, station count and linked-workshop count.
    view.button(4, stationIcon("palbox"), tr("home"), null,
      tr("summary", base.workers(), base.stations().size()),
      tr("linked_workshops", base.workshops().size()));
    view.button(19, Items.f_42656_, tr("workers"), (p, i) -> next(p, baseId, access, () -> showWorkers(p, baseId, access, 0)),
      tr("workers_hint"), tr("tasks_hint"));
    view.button(21, Items.f_42009_, tr("stations"), (p, i) -> next(p, baseId, access, () -> showStations(p, baseId, access, 0)),
      tr("collect_resources"), tr("manage_workplaces"));
    view.button(23, Items.f_41960_, tr("workshops"), (p, i) -> next(p, baseId, access, () -> showWorkshops(p, baseId, access)),
      tr("link_workshops"), tr("sneak_use"));
    view.button(25, Items.f_42676_, tr("terrain"), (p, i) -> next(p, baseId, access, () -> showTerrain(p, baseId, access)),
      tr("prepare_terrain"), tr("boundary_hint"));
    // Farm plot count comes from PalFarmService for this player, not from the base view.
    view.button(27, Items.f_42405_, tr("farming"), (p, i) -> next(p, baseId, access, () -> PalFarmMenu.openHome(p, baseId, access)),
      tr("plots", PalFarmService.get(player).size()), tr("plot_layout"));
    view.icon(27, "gui/menus/farming");
    var progression = PalBaseProgression.get(player);
    // The progression button is added only when progression data exists for the player.
    if (progression != null) {
      view.button(31, stationIcon("palbox"), Component.m_237115_("evbeza.base.progression"),
        (p, i) -> next(p, baseId, access, () -> showProgression(p, baseId, access)),
        Component.m_237110_("evbeza.base.level", progression.level()),
        Component.m_237110_("evbeza.base.production_capacity", progression.productionCapacity()));
      view.icon(31, "gui/palhud/base_home");
    }
    // The icon and label switch on whether a storage container is already linked; in both cases
    // the click arms a new storage choice.
    view.button(40, base.storage() == null ? Items.f_42127_ : Items.f_42768_,
      base.storage() == null ? tr("choose_storage") : tr("change_storage"),
      (p, i) -> next(p, baseId, access, () -> beginStorageChoice(p, baseId)),
      tr("storage_hint"), tr("storage_time"));
    view.button(33, stationIcon("palbox"), Component.m_237115_("evbeza.travel.from_base"),
      (p, i) -> next(p, baseId, access, () -> PalTravelMenus.openFromPalbox(p, InteractionHand.MAIN_HAND, 0, false)),
      Component.m_237115_("evbeza.travel.from_base.subtitle"));
    view.icon(33, "item/fast_travel_statue");
    // Remote status is read once while the screen is built; the receive button only has an action
    // when the status is MISSING, and afterwards showHome redraws with the new status.
    var remoteStatus = PalRemoteDelivery.status(player);
    // The give result is turned into a message through PalRemoteDelivery and sent with m_213846_;
    // a runtime failure goes through operate's handler instead.
    view.button(29, item("palforge:party_remote"), Component.m_237115_("evbeza.remote.receive"),
      remoteStatus == PalRemoteDelivery.Status.MISSING
        ? (p, i) -> operate(
          p,
          baseId,
          access,
          () -> p.m_213846_(PalRemoteDelivery.message(PalRemoteDelivery.give(p))),
          () -> showHome(p, baseId, access)
        )
        : null,
      PalRemoteDelivery.hint(remoteStatus));
    view.icon(29, "item/party_remote");
    view.button(35, stationIcon("palbox"), Component.m_237115_("evbeza.palbox.manage.title"),
      (p, i) -> next(p, baseId, access, () -> PalboxMaintenanceMenu.open(p)),
      Component.m_237115_("evbeza.palbox.manage.home_hint"));
    view.icon(35, "gui/menus/repair");
    // The home screen is opened with the "base" title kind and the translated "home" title.
    open(player, baseId, access, view, "base", tr("home"));
  }

  /**
   * Draws nothing when progression is missing or belongs to a different base than the one this
   * screen was built for.
   */
  private static void showProgression(ServerPlayer player, UUID baseId, BlockPos access) {
    var progression = PalBaseProgression.get(player);
    // A progression record for another base would show the wrong objectives, so it is treated like
    // a missing one.
    if (progression == null || !progression.baseId().equals(baseId)) {
      return;
    }
    var view = new PalBaseMenuView();
    view.button(4, stationIcon("palbox"), Component.m_237110_("evbeza.base.level", progression.level()), null,
      Component.m_237110_("evbeza.base.production_capacity", progression.productionCapacity()),
      Component.m_237115_("evbeza.base.fixed_capacity"));
    view.icon(4, "gui/palhud/base_home");
    // One cell per objective in list order. CELLS has 19 entries, so objective k lands on
    // CELLS[k], and met objectives are drawn as selected.
    for (int index = 0; index < progression.objectives().size(); index++) {
      var objective = progression.objectives().get(index);
      // Objectives fill CELLS from the first cell with no paging.
      int slot = CELLS[index];
      view.button(slot, stationIcon("palbox"), Component.m_237115_("evbeza.base.objective." + objective.id()), null,
        Component.m_237115_(objective.met() ? "evbeza.base.objective.done" : "evbeza.base.objective.pending"));
      // Objective ids map to HUD textures: bed and bath share one, production and quarry share
      // another, and unknown ids use the workers texture.
      String texture = switch (objective.id()) {
        case "food" -> "base_food";
        case "bed", "bath" -> "base_energy";
        case "production", "quarry" -> "base_stone";
        case "logging" -> "base_log";
        case "farm" -> "base_crop";
        default -> "base_workers";
      };
      view.icon(slot, "gui/palhud/" + texture);
      view.selected(slot, objective.met());
    }
    view.button(45, stationIcon("palbox"), Component.m_237115_("evbeza.base.back"),
      (p, i) -> next(p, baseId, access, () -> showHome(p, baseId, access)));
    view.icon(45, "gui/palhud/base_home");
    // The upgrade button's label depends on the level being at MAX_LEVEL. It only gets an action
    // when canUpgrade is true, and the lore shows next_capacity only when nextCapacity is greater
    // than 0.
    view.button(49, stationIcon("palbox"), Component.m_237115_(progression.level() == BaseProgressionRules.MAX_LEVEL
        ? "evbeza.base.maximum" : "evbeza.base.upgrade"),
      progression.canUpgrade() ? (p, i) -> operate(
        p,
        baseId,
        access,
        () -> PalBaseProgression.upgrade(p, baseId, progression.level()),
        () -> showProgression(p, baseId, access)
      ) : null,
      Component.m_237110_(progression.nextCapacity() > 0
        ? "evbeza.base.next_capacity" : "evbeza.base.fixed_capacity", progression.nextCapacity()));
    view.icon(49, "gui/palhud/base_home");
    // Uses PalMenuTitles directly with the "generic" kind instead of the kind-and-title overload
    // of open.
    open(player, baseId, access, view, PalMenuTitles.title("generic", Component.m_237115_(
      "evbeza.base.progression")));
  }

  /** Arms a short server-side choice of the Base storage container. */
  private static void beginStorageChoice(ServerPlayer player, UUID baseId) {
    // Without palbox access the request is ignored with no message.
    if (!PalBaseService.canAccessPalbox(player)) {
      return;
    }
    // The choice lapses 600 counts after arming; tryLinkStorage compares the current counter
    // against this value.
    STORAGE_CHOICES.put(player, new StorageChoice(baseId, player.m_20194_().m_129921_() + 600));
    // Calls m_6915_, the same call the Close buttons use, before prompting the player to pick a
    // container.
    player.m_6915_();
    message(player, tr("storage_prompt"));
  }

  /** Returns whether a chest/barrel use was consumed as an authoritative linking choice. */
  public static boolean tryLinkStorage(ServerPlayer player, BlockPos position) {
    // Called for a block use; false lets that use proceed normally.
    var choice = STORAGE_CHOICES.get(player);
    if (choice == null) {
      return false;
    }
    // An expired choice is dropped and the use is not consumed, so the block behaves normally.
    if (player.m_20194_().m_129921_() > choice.untilTick()) {
      STORAGE_CHOICES.remove(player);
      return false;
    }
    var state = player.m_9236_().m_8055_(position);
    // Only the two accepted block types end the choice; using any other block keeps it armed until
    // it expires.
    if (!state.m_60713_(Blocks.f_50087_) && !state.m_60713_(Blocks.f_50618_)) {
      return false;
    }
    // The choice is removed before linking, so it is one-shot even when linking fails below.
    STORAGE_CHOICES.remove(player);
    var base = PalBaseService.get(player);
    // If the player's base has changed since arming, the use is still consumed but nothing is
    // linked.
    if (base == null || !base.baseId().equals(choice.baseId())) {
      message(player, tr("storage_changed"));
      return true;
    }
    // Linking runs inline, not through next, so the menu validity rules do not apply here;
    // failures are reported as chat messages.
    try {
      PalBaseService.linkStorage(player, position);
      message(player, tr("storage_linked", position.m_123344_()));
    } catch (RuntimeException failure) {
      message(player, failure(failure));
    }
    // True means the container use was taken as the link choice, whether or not linking succeeded.
    return true;
  }

  /**
   * Two parts: current workers across the top row, and a paged grid of stored pals that can be
   * assigned.
   */
  private static void showWorkers(ServerPlayer player, UUID baseId, BlockPos access, int requestedPage) {
    var base = current(player, baseId);
    if (base == null) {
      return;
    }
    var view = new PalBaseMenuView();
    view.button(4, Items.f_42656_, tr("workers_count", base.workers()), null);
    // Trainer records are keyed by pal id; a worker without a record is labelled with its raw id.
    var trainerPals = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_()).pals;
    int cell = 0;
    // Top-row slots 0, 1, 2, 6 and 7 take current workers in the order of base.workerDetails().
    int[] currentSlots = {0, 1, 2, 6, 7};
    for (var worker : base.workerDetails()) {
      var pal = trainerPals.get(worker.palId());
      Component name = pal == null ? Component.m_237113_(worker.palId().toString()) : PalDisplayNames.of(pal);
      int slot = currentSlots[cell++];
      view.button(slot, Items.f_42655_, tr("worker_role", name, roleName(worker.role())),
        (p, i) -> next(p, baseId, access, () -> showWorker(p, baseId, access, worker.palId(), 0)),
        tr("needs", Math.round(worker.hunger()), Math.round(worker.energy()), Math.round(worker.sanity())),
        worker.stationId().isEmpty() ? tr("unassigned") : tr("workplace_id", worker.stationId()));
      view.palIdentity(slot, pal);
    }
    // Only pals in STORED state with health above zero that are not reserved by death recovery can
    // be offered as workers.
    var stored = trainerPals.values().stream()
      .filter(record -> record.state == TrainerData.State.STORED && record.healthRatio > 0
        && !PalDeathRecovery.reserved(record))
      .toList();
    // Rounds up to pages of 18 with at least one page: 0 pals gives 1 page, 18 gives 1 page, 19
    // gives 2 pages.
    int pages = Math.max(1, (stored.size() + 17) / 18);
    // Clamps the requested page into 0 .. pages-1, so a stale page number after pals leave still
    // shows the last page.
    int page = Math.max(0, Math.min(pages - 1, requestedPage));
    // With 40 stored pals and page 2, indices 36–39 fill CELLS[0..3].
    for (int index = page * 18; index < Math.min(stored.size(), (page + 1) * 18); index++) {
      var pal = stored.get(index);
      // Index minus the page offset gives the cell position within the page.
      int slot = CELLS[index - page * 18];
      // Assign buttons have no action once the base is at MAX_WORKERS; otherwise they assign with
      // role "auto" and redraw the same page.
      view.button(slot, Items.f_42518_, tr("pal_level", PalDisplayNames.of(pal), pal.level()),
        base.workers() >= PalBaseSavedData.MAX_WORKERS ? null : (p, i) -> operate(
          p,
          baseId,
          access,
          () -> PalBaseService.assignStoredWorker(p, pal.id, "auto"),
          () -> showWorkers(p, baseId, access, page)
        ),
        tr("assign_hint"), Component.m_237115_("entity." + pal.species.replace(':', '.')));
      view.palIdentity(slot, pal);
    }
    if (page > 0) {
      view.button(45, Items.f_42412_, tr("previous"), (p, i) -> next(p, baseId, access, () -> showWorkers(p, baseId, access, page - 1)));
    }
    if (page + 1 < pages) {
      view.button(53, Items.f_42412_, tr("next"), (p, i) -> next(p, baseId, access, () -> showWorkers(p, baseId, access, page + 1)));
    }
    view.button(49, Items.f_42517_, tr("back"), (p, i) -> next(p, baseId, access, () -> showHome(p, baseId, access)));
    view.collection("workers");
    open(player, baseId, access, view, "collection", tr("workers_page", page + 1, pages));
  }

  /**
   * Detail screen for one worker, covering role selection, a paged workplace list, resume-auto,
   * retire and back.
   */
  private static void showWorker(ServerPlayer player, UUID baseId, BlockPos access, UUID palId, int requestedPage) {
    var base = current(player, baseId);
    if (base == null) {
      return;
    }
    // The worker is looked up again by pal id because it may have left the base since the previous
    // screen.
    var worker = base.workerDetails().stream()
      .filter(candidate -> candidate.palId().equals(palId))
      .findFirst()
      .orElse(null);
    // A worker that is gone falls back to the first page of the worker list instead of drawing
    // nothing.
    if (worker == null) {
      showWorkers(player, baseId, access, 0);
      return;
    }
    var view = new PalBaseMenuView();
    var pal = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_()).pals.get(palId);
    view.button(4, Items.f_42656_, pal == null ? Component.m_237113_(palId.toString()) : PalDisplayNames.of(pal), null,
      tr("role", roleName(worker.role())), tr("cargo", worker.cargoCount()), tr("needs",
        Math.round(worker.hunger()), Math.round(worker.energy()), Math.round(worker.sanity())));
    view.palIdentity(4, pal);

    // roles[k] is placed at roleSlots[k]; both arrays have 12 entries.
    String[] roles = {"auto", "mining", "lumbering", "transporting", "planting", "watering",
      "gathering", "handiwork", "kindling", "medicine", "generating_electricity", "cooling"};
    int[] roleSlots = {0, 1, 2, 3, 5, 6, 7, 8, 9, 18, 27, 36};
    // Drops as many leading characters as "palforge:" has from the species id to get the bare name
    // that BaseWorkSuitability is asked about; an unknown pal uses "".
    String species = pal == null ? "" : pal.species.substring("palforge:".length());
    for (int index = 0; index < roles.length; index++) {
      String role = roles[index];
      // An aptitude of 0 means the role is not offered.
      int aptitude = BaseWorkSuitability.level(species, role);
      boolean automatic = role.equals("auto");
      boolean current = role.equals(worker.role());
      // "auto" can always be chosen; any other role needs an aptitude above zero, and otherwise
      // its button gets no action.
      boolean allowed = automatic || aptitude > 0;
      int slot = roleSlots[index];
      // Lore priority is selected, then auto hint, then aptitude level, then unavailable.
      view.button(slot, current ? Items.f_42540_ : Items.f_42490_, roleName(role),
        allowed ? (p, i) -> operate(
          p,
          baseId,
          access,
          () -> PalBaseService.setWorkerRole(p, palId, role),
          () -> showWorker(p, baseId, access, palId, 0)
        ) : null,
        current ? tr("role_selected") : automatic ? tr("role_auto")
          : allowed ? tr("aptitude", aptitude) : tr("role_unavailable"));
      view.icon(slot, roleTexture(role));
      view.selected(slot, current);
    }

    // Workplace ids are listed as base stations, then linked workshops, then farm plots, and paged
    // together as one list.
    List<String> stationIds = new ArrayList<>();
    for (var station : base.stations()) {
      stationIds.add(station.id());
    }
    for (var workshop : base.workshops()) {
      stationIds.add(workshop.id());
    }
    for (var plot : PalFarmService.get(player)) {
      stationIds.add(plot.id());
    }
    // Same 18-per-page rounding and clamping as the worker list.
    int pages = Math.max(1, (stationIds.size() + 17) / 18);
    int page = Math.max(0, Math.min(pages - 1, requestedPage));
    for (int index = page * 18; index < Math.min(stationIds.size(), (page + 1) * 18); index++) {
      String stationId = stationIds.get(index);
      view.button(CELLS[index - page * 18], Items.f_42522_, tr("assign_workplace", stationId),
        (p, i) -> operate(
          p,
          baseId,
          access,
          () -> PalBaseService.assignStation(p, palId, stationId),
          () -> showWorker(p, baseId, access, palId, page)
        ));
    }
    if (page > 0) {
      view.button(45, Items.f_42412_, tr("previous"), (p, i) -> next(p, baseId, access, () -> showWorker(p, baseId, access, palId, page - 1)));
    }
    if (page + 1 < pages) {
      view.button(53, Items.f_42412_, tr("next"), (p, i) -> next(p, baseId, access, () -> showWorker(p, baseId, access, palId, page + 1)));
    }
    view.button(37, Items.f_41978_, BaseParityMenus.tr("resume_auto"),
      (p, i) -> operate(p, baseId, access, () -> BaseStationAssignments.resumeAutomatic(p, palId),
        () -> showWorker(p, baseId, access, palId, 0)));
    view.icon(37, "gui/menus/base_work");
    // Adds an "intent" = "resume_auto" entry to the "EvbezaUi" tag of the stack just placed at
    // slot 37, after button has created it.
    view.display.m_8020_(37).m_41698_("EvbezaUi").m_128359_("intent", "resume_auto");
    // Retiring goes through a confirmation screen first instead of acting directly.
    view.button(40, Items.f_42497_, tr("retire_storage"), (p, i) -> next(p, baseId, access, () -> showRetireConfirmation(p, baseId, access, palId)));
    view.button(49, Items.f_42517_, tr("back"), (p, i) -> next(p, baseId, access, () -> showWorkers(p, baseId, access, 0)));
    open(player, baseId, access, view, "generic", tr("worker_title"));
  }

  /**
   * For example, roleName("mining") resolves "evbeza.base.menu.role.mining".
   */
  private static Component roleName(String role) {
    return tr("role." + role);
  }

  /**
   * Maps each role to a menu texture; several roles share one, and "auto" and unlisted roles use
   * the base work texture.
   */
  private static String roleTexture(String role) {
    return switch (role) {
      case "mining" -> "gui/menus/base_stone";
      case "cooling" -> "gui/paldeck/cooling";
      case "watering" -> "gui/menus/farming";
      case "transporting" -> "gui/menus/transporting";
      case "kindling" -> "gui/menus/handiwork";
      case "planting", "gathering" -> "gui/menus/farming";
      case "handiwork", "medicine" -> "gui/menus/handiwork";
      default -> "gui/menus/base_work";
    };
  }

  /**
   * The cancel button returns to the worker detail screen; confirming runs the retire call and
   * then shows the first worker page.
   */
  private static void showRetireConfirmation(ServerPlayer player, UUID baseId, BlockPos access, UUID palId) {
    var view = new PalBaseMenuView();
    view.button(22, Items.f_42497_, tr("retire_worker"), null, tr("retire_hint"), tr("retire_cargo"));
    // This screen does no base check of its own; validity is checked only when the confirm action
    // runs through operate.
    view.button(40, Items.f_42540_, tr("confirm_retire"),
      (p, i) -> operate(p, baseId, access, () -> PalBaseService.retireStoredWorker(p, palId), () -> showWorkers(p, baseId, access, 0)));
    view.button(49, Items.f_42517_, tr("cancel"), (p, i) -> next(p, baseId, access, () -> showWorker(p, baseId, access, palId, 0)));
    open(player, baseId, access, view, "decision", tr("retire_title"));
  }

  /**
   * Paged list of base stations using the same 18-per-page scheme as the worker list.
   */
  private static void showStations(ServerPlayer player, UUID baseId, BlockPos access, int requestedPage) {
    var base = current(player, baseId);
    if (base == null) {
      return;
    }
    var view = new PalBaseMenuView();
    // Page count is computed before the header, but both read the same stations list.
    int pages = Math.max(1, (base.stations().size() + 17) / 18);
    int page = Math.max(0, Math.min(pages - 1, requestedPage));
    view.button(4, Items.f_42009_, tr("stations_count", base.stations().size()), null);
    for (int index = page * 18; index < Math.min(base.stations().size(), (page + 1) * 18); index++) {
      var station = base.stations().get(index);
      // The third lore line shows pending_receipt when the station has a pending flag, and
      // otherwise options_hint.
      view.button(CELLS[index - page * 18], stationIcon(station.kind()),
        tr("station_id", stationName(station.kind()), station.id()),
        (p, i) -> next(p, baseId, access, () -> showStation(p, baseId, access, station.id())),
        tr("stock", station.stock(), station.capacity()), stationStatus(station),
        station.pending() ? tr("pending_receipt") : tr("options_hint"));
    }
    if (page > 0) {
      view.button(45, Items.f_42412_, tr("previous"), (p, i) -> next(p, baseId, access, () -> showStations(p, baseId, access, page - 1)));
    }
    if (page + 1 < pages) {
      view.button(53, Items.f_42412_, tr("next"), (p, i) -> next(p, baseId, access, () -> showStations(p, baseId, access, page + 1)));
    }
    view.button(49, Items.f_42517_, tr("back"), (p, i) -> next(p, baseId, access, () -> showHome(p, baseId, access)));
    view.collection("stations");
    open(player, baseId, access, view, "collection", tr("stations_title"));
  }

  /**
   * Non-active states map to damaged, placing or a generic unavailable text. Active crop stations
   * report their crop phase, where the planting phase splits on whether seed is present. Every
   * other active station reports complete.
   */
  private static Component stationStatus(PalBaseService.StationView station) {
    // A null state also takes this branch, because the literal is the receiver of equals.
    if (!"active".equals(station.state())) {
      return switch (station.state()) {
        case "damaged" -> tr("station_damaged");
        case "placing" -> tr("station_placing");
        default -> tr("station_unavailable");
      };
    }
    // An unknown kind gives null and falls through to the complete status.
    var kind = BaseStationKind.byId(station.kind());
    if (kind != null && kind.category() == BaseStationKind.Category.CROP) {
      return switch (station.cropPhase()) {
        case "planting" -> station.seeded() ? tr("seed_ready") : tr("seed_missing");
        case "watering" -> tr("watering");
        case "growing" -> tr("growing");
        case "harvesting" -> tr("harvesting");
        default -> tr("crop_ready");
      };
    }
    return tr("station_complete");
  }

  /**
   * Entry point from outside the menu: it uses the station's own position as the access point, so
   * valid measures distance to the station rather than to the palbox.
   */
  public static void openStationOptions(ServerPlayer player, String stationId) {
    var base = PalBaseService.get(player);
    if (base == null) {
      return;
    }
    var station = base.stations().stream()
      .filter(candidate -> candidate.id().equals(stationId)).findFirst().orElse(null);
    if (station != null) {
      // An unknown station id does nothing.
      showStation(player, base.baseId(), station.position(), stationId);
    }
  }

  /**
   * Options screen for one station; logging sites and feed boxes get extra status and extra
   * buttons from their own helpers.
   */
  private static void showStation(ServerPlayer player, UUID baseId, BlockPos access, String stationId) {
    var base = current(player, baseId);
    if (base == null) {
      return;
    }
    var station = base.stations().stream().filter(candidate -> candidate.id().equals(stationId)).findFirst().orElse(null);
    if (station == null) {
      return;
    }
    var view = new PalBaseMenuView();
    // The status line comes from the grove helper for logging sites, the cooling helper for feed
    // boxes, and stationStatus for all other kinds.
    view.button(4, stationIcon(station.kind()), tr("station_id", stationName(station.kind()), station.id()), null,
      tr("stock", station.stock(), station.capacity()),
      "logging_site".equals(station.kind()) ? PalGroveMenu.status(PalGroveService.view(player, stationId))
        : "feed_box".equals(station.kind()) ? PalBaseCooling.status(PalBaseCooling.view(player, stationId))
            : stationStatus(station));
    // Tags the header stack with the station id and the view name "options"; the workers screen
    // writes "workers" in the same place.
    view.display.m_8020_(4).m_41698_("EvbezaUi").m_128359_("stationId", stationId);
    view.display.m_8020_(4).m_41698_("EvbezaUi").m_128359_("stationView", "options");
    // The crew size is read when the screen is drawn; with 0 the release button has no action.
    long assigned = BaseStationAssignments.crew(player, stationId).size();
    view.button(19, Items.f_42655_, tr("assign_pal"), (p, i) -> next(p, baseId, access, () -> showStationWorkers(p, baseId, access, stationId)));
    // Both the assign and release buttons lead to the same workers screen, where each entry
    // toggles assignment.
    view.button(21, assigned > 0 ? Items.f_42574_ : Items.f_42490_, tr("release_assignments", assigned),
      assigned > 0 ? (p, i) -> next(p, baseId, access, () -> showStationWorkers(p, baseId, access, stationId)) : null);
    // Repair acts straight away, with no confirmation, and then redraws this screen.
    view.button(23, Items.f_42146_, tr("repair"), (p, i) -> operate(p, baseId, access, () -> PalBaseService.repairStation(p, stationId), () -> showStation(p, baseId, access, stationId)));
    view.button(25, Items.f_42497_, tr("dismantle"), (p, i) -> next(p, baseId, access, () -> showDismantleConfirmation(p, baseId, access, stationId)));
    // Extra buttons are added by the kind-specific helpers after the common ones.
    if ("logging_site".equals(station.kind())) {
      PalGroveMenu.actions(view, player, base, access, stationId);
    }
    if ("feed_box".equals(station.kind())) {
      BaseParityMenus.feeder(view, player, base, access, stationId);
    }
    // Close calls m_6915_ directly, with no deferral or validity check.
    view.button(49, Items.f_42517_, tr("close"), (p, i) -> p.m_6915_());
    open(player, baseId, access, view, "station", tr("station_options"));
  }

  /**
   * Lists at most five workers for one station: those already assigned here, and those
   * BaseStationAssignments says can be assigned.
   */
  private static void showStationWorkers(ServerPlayer player, UUID baseId, BlockPos access, String stationId) {
    var base = current(player, baseId);
    if (base == null) {
      return;
    }
    var station = base.stations().stream().filter(candidate -> candidate.id().equals(stationId)).findFirst().orElse(null);
    if (station == null) {
      return;
    }
    var view = new PalBaseMenuView();
    view.button(4, stationIcon(station.kind()), stationName(station.kind()), null, tr("choose_worker"));
    view.display.m_8020_(4).m_41698_("EvbezaUi").m_128359_("stationId", stationId);
    view.display.m_8020_(4).m_41698_("EvbezaUi").m_128359_("stationView", "workers");
    var records = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_()).pals;
    // Five display slots; the loop stops as soon as they are filled, so later workers are not
    // shown.
    int[] slots = {10, 12, 14, 19, 21};
    int cell = 0;
    var crew = BaseStationAssignments.crew(player, stationId);
    // Workers are visited in base.workerDetails() order.
    for (var worker : base.workerDetails()) {
      // Leaves the loop once all five slots are used.
      if (cell >= slots.length) {
        break;
      }
      var record = records.get(worker.palId());
      // Crew membership is read once per draw; the click toggles according to this value, not a
      // fresh read.
      boolean assigned = crew.contains(worker.palId());
      // Workers that are neither assigned here nor assignable are skipped without using a slot.
      if (!assigned && !BaseStationAssignments.canAssign(player, stationId, worker.palId())) {
        continue;
      }
      Component name = record == null ? Component.m_237113_(worker.palId().toString()) : PalDisplayNames.of(record);
      int slot = slots[cell++];
      // The label, icon and action follow the assigned flag: release when already assigned,
      // otherwise assign this worker to this station.
      view.button(slot, assigned ? Items.f_42574_ : Items.f_42655_,
        tr(assigned ? "release_worker" : "assign_worker", name), (p, i) -> operate(p, baseId, access,
        () -> {
          if (assigned) {
            BaseStationAssignments.release(p, stationId, worker.palId());
          } else {
            PalBaseService.assignStation(p, worker.palId(), stationId);
          }
        }, () -> showStationWorkers(p, baseId, access, stationId)),
        assigned ? tr("assigned_here") : worker.stationId().isEmpty() ? tr("unassigned")
          : tr("workplace_id", worker.stationId()));
      view.palIdentity(slot, record);
      view.icon(slot, assigned ? "gui/menus/release" : "gui/menus/assign");
    }
    // Release-all is offered only when more than one pal is assigned here; a single pal is
    // released from its own button.
    if (crew.size() > 1) {
      view.button(40, Items.f_42574_, BaseParityMenus.tr("release_all"),
        (p, i) -> operate(p, baseId, access, () -> BaseStationAssignments.releaseAll(p, stationId),
          () -> showStationWorkers(p, baseId, access, stationId)));
      view.icon(40, "gui/menus/release");
    }
    view.button(49, Items.f_42517_, tr("back"), (p, i) -> next(p, baseId, access, () -> showStation(p, baseId, access, stationId)));
    open(player, baseId, access, view, "station", tr("station_workers"));
  }

  /**
   * After dismantling, the refresh reopens home anchored at the base origin instead of the station
   * position.
   */
  private static void showDismantleConfirmation(ServerPlayer player, UUID baseId, BlockPos access, String stationId) {
    var view = new PalBaseMenuView();
    view.button(22, Items.f_42127_, tr("confirm_dismantle"), null, tr("dismantle_hint"));
    // The base is fetched again at refresh time to get the origin for the home screen.
    view.button(40, Items.f_42540_, tr("dismantle_now"), (p, i) -> operate(p, baseId, access, () -> PalBaseService.dismantleStation(p, stationId), () -> showHome(p, baseId, PalBaseService.get(p).origin())));
    view.button(49, Items.f_42517_, tr("cancel"), (p, i) -> next(p, baseId, access, () -> showStation(p, baseId, access, stationId)));
    open(player, baseId, access, view, "decision", tr("station_confirm"));
  }

  /**
   * Workshops occupy slots 19, 21, 23 and so on (19 + index * 2), one per linked workshop.
   */
  private static void showWorkshops(ServerPlayer player, UUID baseId, BlockPos access) {
    var base = current(player, baseId);
    if (base == null) {
      return;
    }
    var view = new PalBaseMenuView();
    view.button(4, Items.f_41960_, tr("workshops_count", base.workshops().size()), null);
    // No paging here; the slot is derived directly from the list index.
    for (int index = 0; index < base.workshops().size(); index++) {
      var workshop = base.workshops().get(index);
      // Both the icon and the display name come from the "minecraft" namespace with the workshop
      // kind as the path.
      view.button(19 + index * 2, item("minecraft:" + workshop.kind()), tr("workshop_id", itemName(new ResourceLocation("minecraft", workshop.kind())), workshop.id()),
        (p, i) -> next(p, baseId, access, () -> showWorkshop(p, baseId, workshop.position(), workshop.id())),
        tr("workshop_summary", workshop.orders().size(), ingredients(workshop.output())));
    }
    // Informational only; linking happens by using a workshop block in the world, which is handled
    // by tryOpenWorkshop.
    view.button(40, Items.f_42522_, tr("link_workplace"), null, tr("link_hint"));
    view.button(49, Items.f_42517_, tr("back"), (p, i) -> next(p, baseId, access, () -> showHome(p, baseId, access)));
    view.collection("workshops");
    open(player, baseId, access, view, "collection", tr("workshops_title"));
  }

  /** Links a native workshop block inside the Base bounds and opens its menu. */
  public static boolean tryOpenWorkshop(ServerPlayer player, BlockPos position) {
    // Called for a block use; false leaves the use alone.
    var base = PalBaseService.get(player);
    // The block must be in the base's dimension, within RADIUS of the origin on x and z, and
    // within 12 on y.
    if (base == null || !base.dimension().equals(player.m_9236_().m_46472_().m_135782_())
      || Math.abs(position.m_123341_() - base.origin().m_123341_()) > PalBaseSavedData.RADIUS
      || Math.abs(position.m_123343_() - base.origin().m_123343_()) > PalBaseSavedData.RADIUS
      || Math.abs(position.m_123342_() - base.origin().m_123342_()) > 12) {
      return false;
    }
    // Reads the registry id of the block at the position.
    var id = BuiltInRegistries.f_256975_.m_7981_(player.m_9236_().m_8055_(position).m_60734_());
    // Only blocks in the "minecraft" namespace whose path BaseIndustryRecipes reports as a
    // workshop are taken.
    if (!id.m_135827_().equals("minecraft") || !BaseIndustryRecipes.workshop(id.m_135815_())) {
      return false;
    }
    // The workshop screen opens with the block position as access, so valid then checks distance
    // to that block.
    try {
      var workshop = PalBaseService.linkWorkshop(player, position);
      showWorkshop(player, base.baseId(), position, workshop.id());
    } catch (RuntimeException failure) {
      message(player, failure(failure));
    }
    // The use is consumed once the block qualifies, even if linking failed.
    return true;
  }

  /**
   * Detail screen for one workshop: its orders, add-order, kind-specific controls, unlink and
   * close.
   */
  private static void showWorkshop(ServerPlayer player, UUID baseId, BlockPos access, String workshopId) {
    var base = current(player, baseId);
    if (base == null) {
      return;
    }
    var workshop = base.workshops().stream().filter(candidate -> candidate.id().equals(workshopId)).findFirst().orElse(null);
    if (workshop == null) {
      return;
    }
    var view = new PalBaseMenuView();
    view.button(4, item("minecraft:" + workshop.kind()), tr("workshop_id", itemName(new ResourceLocation("minecraft", workshop.kind())), workshop.id()), null,
      tr("queue_count", workshop.orders().size()),
      workshop.activeRecipe().isEmpty() ? tr("native_inventory")
        : tr("crafting", recipeName(workshop.activeRecipe()), Math.round(workshop.progress())));
    // Orders are placed at slots 10, 12, 14 and so on, and each opens a cancel confirmation.
    for (int index = 0; index < workshop.orders().size(); index++) {
      String order = workshop.orders().get(index);
      // An order string such as "abc:..." yields order id "abc", everything before the first
      // colon.
      int separator = order.indexOf(':');
      String orderId = order.substring(0, separator);
      view.button(10 + index * 2, Items.f_42614_, Component.m_237113_(order),
        (p, i) -> next(p, baseId, access, () -> showCancelOrder(p, baseId, access, workshopId, orderId)));
    }
    view.button(28, Items.f_42517_, tr("add_order"), (p, i) -> next(p, baseId, access, () -> showRecipes(p, baseId, access, workshopId)));
    // Craft workshops get supply and collect buttons; a lightning rod gets an energy readout;
    // every other kind gets the furnace info entry.
    if (BaseIndustryRecipes.craftWorkshop(workshop.kind())) {
      view.button(30, Items.f_42155_, tr("supply"), (p, i) -> operate(p, baseId, access, () -> PalBaseService.supplyWorkshop(p, workshopId), () -> showWorkshop(p, baseId, access, workshopId)));
      view.button(32, Items.f_42009_, tr("collect"), (p, i) -> operate(p, baseId, access, () -> PalBaseService.collectWorkshop(p, workshopId), () -> showWorkshop(p, baseId, access, workshopId)),
        tr("output", ingredients(workshop.output())));
    } else if ("lightning_rod".equals(workshop.kind())) {
      // The energy value is floored before it is shown.
      view.button(31, item("minecraft:lightning_rod"), tr("generator"), null,
        tr("energy", (int) Math.floor(workshop.energy())), tr("generator_pal"), tr("generator_hint"));
      view.icon(31, "gui/menus/base_work");
    } else {
      // Furnace-style workshops only show information here, with no action.
      view.button(31, Items.f_41962_, tr("furnace"), null, tr("furnace_slots"), tr("furnace_close"));
    }
    view.button(40, Items.f_42497_, tr("unlink_workplace"), (p, i) -> next(p, baseId, access, () -> showUnlinkConfirmation(p, baseId, access, workshopId)));
    view.button(49, Items.f_42517_, tr("close"), (p, i) -> p.m_6915_());
    open(player, baseId, access, view, "generic", tr("workshop_options"));
  }

  /**
   * Offers every registered recipe that this workshop kind accepts, in sorted key order.
   */
  private static void showRecipes(ServerPlayer player, UUID baseId, BlockPos access, String workshopId) {
    var base = current(player, baseId);
    if (base == null) {
      return;
    }
    var workshop = base.workshops().stream().filter(candidate -> candidate.id().equals(workshopId)).findFirst().orElse(null);
    if (workshop == null) {
      return;
    }
    var view = new PalBaseMenuView();
    // Sorting the keys keeps the cell order stable between draws.
    var ids = BaseIndustryRecipes.keys().stream().sorted().toList();
    int cell = 0;
    for (var id : ids) {
      var recipe = BaseIndustryRecipes.get(id);
      // Recipes for other workshop kinds are skipped and do not use a cell.
      if (!recipe.accepts(workshop.kind())) {
        continue;
      }
      var icon = BuiltInRegistries.f_257033_.m_7745_(recipe.result());
      // A recipe is unlocked when the trainer level is at least the recipe level; locked recipes
      // are shown with no action and the unlock level in their lore.
      boolean unlocked = TrainerData.get(player.f_8924_).snapshot(player.m_20148_()).level() >= recipe.level();
      view.button(CELLS[cell++], icon, itemName(recipe.result()),
        unlocked ? (p, i) -> next(p, baseId, access, () -> showRecipeCount(p, baseId, access, workshopId, id)) : null,
        tr("produces", recipe.resultCount(), itemName(recipe.result())),
        tr("ingredients", ingredients(recipe.ingredients())), tr("role", roleName(recipe.workRole())),
        unlocked ? tr("trainer_level", recipe.level()) : tr("unlock_level", recipe.level()));
    }
    view.button(49, Items.f_42517_, tr("back"), (p, i) -> next(p, baseId, access, () -> showWorkshop(p, baseId, access, workshopId)));
    view.collection("recipes");
    open(player, baseId, access, view, "collection", tr("recipes_title"));
  }

  /**
   * Batch count picker; each button enqueues that many batches and returns to the workshop screen.
   */
  private static void showRecipeCount(ServerPlayer player, UUID baseId, BlockPos access, String workshopId, String recipeId) {
    var view = new PalBaseMenuView();
    view.button(4, Items.f_42614_, tr("order_recipe", recipeName(recipeId)), null);
    // Six preset counts at slots 19 to 24 (19 + index).
    int[] counts = {1, 4, 8, 16, 32, 64};
    for (int index = 0; index < counts.length; index++) {
      int count = counts[index];
      // count is a per-iteration local, so each button enqueues its own amount.
      view.button(19 + index, Items.f_42540_, tr("batches", count),
        (p, i) -> operate(p, baseId, access, () -> PalBaseService.enqueueWorkshop(p, workshopId, recipeId, count), () -> showWorkshop(p, baseId, access, workshopId)));
    }
    view.button(49, Items.f_42517_, tr("back"), (p, i) -> next(p, baseId, access, () -> showRecipes(p, baseId, access, workshopId)));
    open(player, baseId, access, view, "generic", tr("count_title"));
  }

  /**
   * The order id shown here is the part before the first colon that showWorkshop extracted.
   */
  private static void showCancelOrder(ServerPlayer player, UUID baseId, BlockPos access, String workshopId, String orderId) {
    var view = new PalBaseMenuView();
    view.button(22, Items.f_42127_, tr("cancel_order", orderId), null, tr("cancel_order_hint"));
    // On confirmation the order is cancelled and the workshop screen is redrawn.
    view.button(40, Items.f_42540_, tr("confirm_cancel"), (p, i) -> operate(p, baseId, access, () -> PalBaseService.cancelWorkshopOrder(p, workshopId, orderId), () -> showWorkshop(p, baseId, access, workshopId)));
    view.button(49, Items.f_42517_, tr("back"), (p, i) -> next(p, baseId, access, () -> showWorkshop(p, baseId, access, workshopId)));
    open(player, baseId, access, view, "decision", tr("cancel_order_title"));
  }

  /**
   * After unlinking, home is reopened at the base origin, fetched again at refresh time.
   */
  private static void showUnlinkConfirmation(ServerPlayer player, UUID baseId, BlockPos access, String workshopId) {
    var view = new PalBaseMenuView();
    view.button(22, Items.f_42127_, tr("unlink_title"), null, tr("unlink_hint"), tr("unlink_block"));
    view.button(40, Items.f_42540_, tr("confirm"), (p, i) -> operate(p, baseId, access, () -> PalBaseService.unlinkWorkshop(p, workshopId), () -> showHome(p, baseId, PalBaseService.get(p).origin())));
    view.button(49, Items.f_42517_, tr("back"), (p, i) -> next(p, baseId, access, () -> showWorkshop(p, baseId, access, workshopId)));
    open(player, baseId, access, view, "decision", tr("unlink_workshop_title"));
  }

  /**
   * Terrain screen; every action sends its result text to chat and then redraws this screen.
   */
  private static void showTerrain(ServerPlayer player, UUID baseId, BlockPos access) {
    var base = current(player, baseId);
    if (base == null) {
      return;
    }
    var view = new PalBaseMenuView();
    view.button(4, Items.f_42276_, tr("terrain"), null, PalBaseTerrain.statusMessage(player));
    // The analysis mode is passed as a string: "clear" here and "level" on the next button.
    view.button(19, Items.f_42384_, tr("analyze_clear"), (p, i) -> operate(p, baseId, access, () -> message(p, PalBaseTerrain.analyzeMessage(p, "clear")), () -> showTerrain(p, baseId, access)));
    view.button(21, Items.f_42276_, tr("analyze_level"), (p, i) -> operate(p, baseId, access, () -> message(p, PalBaseTerrain.analyzeMessage(p, "level")), () -> showTerrain(p, baseId, access)));
    view.button(23, Items.f_42540_, tr("confirm_terrain"), (p, i) -> operate(p, baseId, access, () -> message(p, PalBaseTerrain.confirmMessage(p)), () -> showTerrain(p, baseId, access)));
    view.button(25, Items.f_42497_, tr("cancel_terrain"), (p, i) -> operate(p, baseId, access, () -> message(p, PalBaseTerrain.cancelMessage(p)), () -> showTerrain(p, baseId, access)));
    view.button(31, Items.f_42524_, tr("resume_terrain"), (p, i) -> operate(p, baseId, access, () -> message(p, PalBaseTerrain.resumeMessage(p)), () -> showTerrain(p, baseId, access)));
    // The boundary flag is captured when the screen is drawn, so the click sets the opposite of
    // what was shown; clicking the same stale screen twice sends the same value both times.
    view.button(39, base.boundaryVisible() ? Items.f_42525_ : Items.f_42490_,
      base.boundaryVisible() ? tr("hide_boundary") : tr("show_boundary"),
      (p, i) -> operate(p, baseId, access, () -> PalBaseService.setBoundaryVisible(p, !base.boundaryVisible()), () -> showTerrain(p, baseId, access)));
    view.button(49, Items.f_42517_, tr("back"), (p, i) -> next(p, baseId, access, () -> showHome(p, baseId, access)));
    open(player, baseId, access, view, "generic", tr("terrain_title"));
  }

  /**
   * Turns any runtime failure into a chat component for next, operate and the link methods.
   */
  private static Component failure(RuntimeException failure) {
    // Progression failures already carry a component and skip the message-string handling.
    if (failure instanceof BaseProgressionException translatable) {
      return translatable.component();
    }
    String message = failure.getMessage();
    // Messages starting with "evbeza." are treated as translation keys; anything else is shown
    // verbatim, and a missing message shows a generic "unavailable".
    return message == null ? tr("unavailable")
      : message.startsWith("evbeza.") ? Component.m_237115_(message) : Component.m_237113_(message);
  }

  /**
   * Sends the message to the player as a chat line, with false as the second argument.
   */
  private static void message(ServerPlayer player, Component message) {
    player.m_5661_(message, false);
  }

  /**
   * Validity check that the click handler also uses: the player must be a ServerPlayer, must be
   * the opener by id, and must pass valid for this menu's base and access point.
   */
  @Override
  public boolean m_6875_(Player player) {
    // A non-server player always gets false here.
    return player instanceof ServerPlayer server && (player.m_20148_().equals(owner) && valid(server, baseId, access));
  }

  /**
   * Returns a fixed stack for any index and does nothing else.
   */
  @Override
  public ItemStack m_7648_(Player player, int index) {
    return ItemStack.f_41583_;
  }

  /**
   * Slot clicks. Bulk and transfer click types are refused outright. Clicks outside slots 0–53
   * reach the default handling only while the menu is valid. Within the chest, only a left or
   * right PICKUP dispatches an action. Every path except the valid out-of-range one ends with a
   * resync.
   */
  @Override
  public void m_150399_(int slot, int button, ClickType clickType, Player player) {
    // These six click types could move or copy stacks in bulk, so they are refused and the client
    // is resynced.
    if (clickType == ClickType.QUICK_CRAFT || clickType == ClickType.PICKUP_ALL || clickType == ClickType.QUICK_MOVE
      || clickType == ClickType.SWAP || clickType == ClickType.CLONE || clickType == ClickType.THROW) {
      resync(player);
      return;
    }
    // Slot numbers outside 0–53, including negative ones, are handed to the default handling,
    // which only runs while the menu is valid.
    if (slot < 0 || slot >= 54) {
      // The guard uses m_6875_, so the default handling runs only for the opener while the base is
      // still valid.
      if (m_6875_(player)) {
        super.m_150399_(slot, button, clickType, player);
      }
      return;
    }
    // Only PICKUP with button 0 or 1 from a server-side, still-valid player dispatches; other
    // click and button combinations just resync.
    if (clickType == ClickType.PICKUP && (button == 0 || button == 1) && player instanceof ServerPlayer server && m_6875_(player)) {
      // Slots with no entry in the table, such as headers whose action was null, do nothing.
      var action = actions.get(slot);
      if (action != null) {
        action.accept(server, button);
      }
    }
    // Resyncs after every button-slot click, whether or not an action ran.
    resync(player);
  }

  /**
   * Resyncs only when this menu is still the player's open menu in f_36096_; a button that already
   * opened another screen is not touched.
   */
  private void resync(Player player) {
    if (player instanceof ServerPlayer server && server.f_36096_ == this) {
      m_150429_();
    }
  }
}
