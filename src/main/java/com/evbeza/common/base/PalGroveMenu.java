/*
 * Builds the grove station's menu screens and sends their button clicks to PalGroveService.
 * actions adds a plant button, plus a fertilize button only while a wood is growing. Planting uses
 * the held sapling directly when it matches an available wood; otherwise it opens the chooser.
 * openChoices lays out one cell per available wood with the player's plain sapling count, and
 * enables a cell only when planting that wood would pass the rules. Each action then sends the
 * player a translated outcome message.
 */
package com.evbeza.common.base;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Menu views and actions for the grove station. */
public final class PalGroveMenu {
  /**
   * Twelve menu slots for the wood cells, seven from slot 10 and five from slot 19; the wood at
   * list index i takes CELLS[i].
   */
  private static final int[] CELLS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23};

  private PalGroveMenu() {}

  public static Component woodName(String wood) {
    return Component.m_237115_("evbeza.grove.wood." + wood);
  }

  /**
   * Keys get the evbeza.grove.menu. prefix, so tr("plant") resolves evbeza.grove.menu.plant.
   */
  private static Component tr(String key, Object... values) {
    return Component.m_237110_("evbeza.grove.menu." + key, values);
  }

  /**
   * A mature grove shows its wood; a growing one shows the pending wood, its percent and a 1-based
   * stage, so stage 0 with progress 200 shows 16% and stage 1.
   */
  static Component status(PalGroveService.View grove) {
    return grove.mature()
        ? tr("wood", woodName(grove.wood()))
        : tr(
            "growing",
            woodName(grove.pending()),
            grove.percent(),
            grove.stage() + 1);
  }

  static void actions(
      PalBaseMenuView view,
      ServerPlayer player,
      PalBaseService.BaseView base,
      BlockPos access,
      String station) {
    PalGroveService.View grove = PalGroveService.view(player, station);
    view.button(
        30,
        Items.f_42799_,
        tr("plant"),
        (p, b) -> PalBaseMenu.next(p, base.baseId(), access, () -> plantAction(p, station)),
        tr("duration"));
    // Tags the plant button's display stack with groveWoodIndex 0 under EvbezaUi; each wood cell
    // carries its own wood.index() instead.
    view.display.m_8020_(30).m_41698_("EvbezaUi").m_128405_("groveWoodIndex", 0);
    // Fertilize is offered only during growth, because PalGroveRules.fertilize rejects a mature
    // grove.
    if (!grove.mature()) {
      view.button(
          32,
          Items.f_42499_,
          tr("fertilize"),
          (p, b) ->
              PalBaseMenu.operate(
                  p,
                  base.baseId(),
                  access,
                  () -> fertilize(p, station),
                  () -> PalBaseMenu.openStationOptions(p, station)));
      view.icon(32, "gui/menus/farming");
    }
  }

  private static void plantAction(ServerPlayer player, String station) {
    // The held item's registry id is compared with each available wood's sapling. The first match
    // plants at once and reopens the station options; any other held item opens the chooser.
    ResourceLocation held =
        BuiltInRegistries.f_257033_.m_7981_(player.m_21205_().m_41720_());
    Optional<PalGroveService.Wood> wood = PalGroveService.availableWoods().stream()
        .filter(row -> row.sapling().equals(held))
        .findFirst();
    if (wood.isPresent()) {
      plant(player, station, wood.get().id());
      PalBaseMenu.openStationOptions(player, station);
    } else openChoices(player, station);
  }

  public static void openChoices(ServerPlayer player, String station) {
    PalBaseService.BaseView base = PalBaseService.get(player);
    if (base == null) return;
    PalBaseService.StationView row = base.stations().stream()
        .filter(value -> value.id().equals(station))
        .findFirst()
        .orElse(null);
    // Does nothing unless the player has a base and the station exists in it as a logging_site.
    if (row == null || !"logging_site".equals(row.kind())) return;
    PalGroveService.View grove = PalGroveService.view(player, station);
    PalBaseMenuView view = new PalBaseMenuView();
    view.button(
        4,
        Items.f_42799_,
        tr("choose"),
        null,
        tr("hint"),
        status(grove),
        tr(grove.stock() > 0 ? "collect_first" : "duration"));
    view.collection("grove");
    view.icon(4, "item/logging_site");
    CompoundTag context = view.display.m_8020_(4).m_41698_("EvbezaUi");
    context.m_128359_("stationId", station);
    context.m_128359_("stationView", "grove");
    List<PalGroveService.Wood> woods = PalGroveService.availableWoods();
    for (int index = 0; index < woods.size(); index++) {
      PalGroveService.Wood wood = woods.get(index);
      int slot = CELLS[index];
      int count = PalGroveService.countPlain(player, wood.sapling());
      boolean current = grove.wood().equals(wood.id());
      // A cell is clickable only with saplings in hand count, a mature grove, zero stock and a
      // wood different from the current one. These are the same checks PalGroveRules.plant
      // enforces; otherwise the button gets a null action.
      boolean enabled =
          count > 0 && grove.mature() && grove.stock() == 0 && !current;
      view.button(
          slot,
          BuiltInRegistries.f_257033_.m_7745_(wood.sapling()),
          woodName(wood.id()),
          enabled
              ? (p, b) -> PalBaseMenu.operate(
                  p,
                  base.baseId(),
                  row.position(),
                  () -> plant(p, station, wood.id()),
                  () -> PalBaseMenu.openStationOptions(p, station))
              : null,
          count > 0 ? tr("available", count) : tr("none"),
          tr("duration"));
      CompoundTag ui = view.display.m_8020_(slot).m_41698_("EvbezaUi");
      ui.m_128405_("groveWoodIndex", wood.index());
      ui.m_128359_("wood", wood.id());
      // Highlights the cell of the wood the grove currently holds.
      view.selected(slot, current);
    }
    view.button(
        45,
        Items.f_42412_,
        tr("back"),
        (p, b) -> PalBaseMenu.next(
            p,
            base.baseId(),
            row.position(),
            () -> PalBaseMenu.openStationOptions(p, station)));
    view.icon(45, "gui/menus/arrow");
    PalBaseMenu.open(player, base.baseId(), row.position(), view, "collection", tr("title"));
  }

  private static void plant(ServerPlayer player, String station, String wood) {
    PalGroveService.plant(player, station, wood);
    player.m_5661_(tr("planted", woodName(wood)), false);
  }

  private static void fertilize(ServerPlayer player, String station) {
    // grew picks between the fertilized and no_effect messages.
    boolean grew = PalGroveService.fertilize(player, station);
    player.m_5661_(tr(grew ? "fertilized" : "no_effect"), false);
  }
}
