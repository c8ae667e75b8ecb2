/*
 * Builds the farm menus on top of PalBaseMenu: a home screen, a plot list, a crop picker, a
 * per-plot detail screen, worker assignment, a dismantle confirmation and help, each placed on
 * fixed slot numbers in a PalBaseMenuView. Navigation buttons go through PalBaseMenu.next, and
 * buttons that change state go through PalBaseMenu.operate, which then reopens a screen so the
 * counts shown are fresh. Choosing a crop does not build anything. It stores a timed per-player
 * choice in CONSTRUCTION, and a later tryBuild call with a clicked position builds the farm or
 * drops the choice.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.PalDisplayNames;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.content.PalMenuTitles;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class PalFarmMenu {
    /**
     * A pending build, holding the base, the crop id and the m_129921_ value after which tryBuild
     * discards it.
     */
    private record ConstructionChoice(UUID baseId, String crop, int expiresAt) {}
    /**
     * Keyed weakly by player object and shared by all players. Each player has at most one pending
     * choice, and a new choice replaces the old one.
     */
    private static final WeakHashMap<ServerPlayer,ConstructionChoice> CONSTRUCTION = new WeakHashMap<>();
    /**
     * Button slots in display order. openPlots indexes this by farm position and openCrops by
     * PalFarmCrop position, so neither may have more than eight entries.
     */
    private static final int[] CROPS = {10,12,14,16,28,30,32,34};
    /**
     * Worker button slots, which cap the worker screen at five shown pals.
     */
    private static final int[] WORKERS = {10,12,14,19,21};

    private PalFarmMenu() {}

    public static void clearSession(ServerPlayer player) {
        UUID owner = player.m_20148_();
        // Matches on the m_20148_ UUID rather than object identity, so a choice stored under
        // another ServerPlayer object for the same player is also removed.
        CONSTRUCTION.keySet().removeIf(actor -> owner.equals(actor.m_20148_()));
    }

    static void openHome(ServerPlayer player, UUID baseId, BlockPos access) {
        List<PalFarmService.FarmView> farms = PalFarmService.get(player);
        PalBaseMenuView view = new PalBaseMenuView();
        view.button(4,Items.f_42405_,tr("overview",farms.size()),null,tr("layout"),tr("eight_crops"));
        view.icon(4,"gui/menus/farming");
        view.button(19,Items.f_42405_,tr("my_plots"),(p,i)->PalBaseMenu.next(p,baseId,access,()->openPlots(p,baseId,access)),
                tr("registered_count",farms.size()));
        view.icon(19,"gui/menus/farming");
        // With four farms, the handler is null and the lore shows "limit". With fewer farms but no
        // palbox access, it shows "from_palbox" instead.
        boolean canBuild=farms.size()<4&&PalBaseService.canAccessPalbox(player);
        view.button(21,Items.f_42404_,tr("build"),canBuild?(p,i)->PalBaseMenu.next(p,baseId,access,()->openCrops(p,baseId,access)):null,
                canBuild?tr("build_hint"):farms.size()>=4?tr("limit"):tr("from_palbox"));
        view.icon(21,"gui/menus/farming");
        view.button(23,Items.f_42517_,tr("help"),(p,i)->PalBaseMenu.next(p,baseId,access,()->openHelp(p,baseId,access)),tr("help_short"));
        view.icon(23,"gui/menus/farming");
        view.button(49,Items.f_42517_,tr("back_base"),(p,i)->PalBaseMenu.next(p,baseId,access,()->PalBaseMenu.openPalbox(p)));
        view.icon(49,"gui/menus/arrow");
        PalBaseMenu.open(player,baseId,access,view, PalMenuTitles.title("generic", tr("title.home")));
    }

    private static void openPlots(ServerPlayer player, UUID baseId, BlockPos access) {
        List<PalFarmService.FarmView> farms = PalFarmService.get(player);
        PalBaseMenuView view = new PalBaseMenuView();
        view.button(4,Items.f_42405_,tr("plots_count",farms.size()),null);
        view.icon(4,"gui/menus/farming");
        // Farm i takes slot CROPS[i], so the first farm sits at slot 10 and the fifth at slot 28.
        for (int i=0;i<farms.size();i++) {
            PalFarmService.FarmView farm = farms.get(i);
            int slot = CROPS[i];
            // The handler captures only the farm id. detail reads the farm again and falls back to
            // this list if the farm has gone.
            view.button(slot,cropIcon(farm.crop()),tr("plot_name",PalFarmService.cropName(farm.crop()),farm.id()),
                    (p,button)->PalBaseMenu.next(p,baseId,access,()->detail(p,baseId,access,farm.id())),
                    tr("stock",farm.stock(),farm.capacity()),tr("seeds_workers",farm.seeds(),farm.workers().size()),
                    tr("location_state",farm.position().m_123344_(),tr("state."+farm.state())));
            view.icon(slot,cropTexture(farm.crop()));
        }
        view.button(45,Items.f_42404_,tr("build_more"),farms.size()<4&&PalBaseService.canAccessPalbox(player)
                ? (p,i)->PalBaseMenu.next(p,baseId,access,()->openCrops(p,baseId,access)) : null);
        view.icon(45,"gui/menus/farming");
        view.button(49,Items.f_42517_,tr("back"),(p,i)->PalBaseMenu.next(p,baseId,access,()->openHome(p,baseId,access)));
        // Tags whatever view.display holds at index 4, which the button call above fills, so this
        // line must follow it.
        view.display.m_8020_(4).m_41698_("EvbezaUi").m_128359_("collectionType","farms");
        view.icon(49,"gui/menus/arrow");
        PalBaseMenu.open(player,baseId,access,view, PalMenuTitles.title("collection", tr("title.plots")));
    }

    private static void openCrops(ServerPlayer player, UUID baseId, BlockPos access) {
        PalBaseMenuView view = new PalBaseMenuView();
        view.button(4,Items.f_42404_,tr("choose_crop"),null,tr("choose_hint"),tr("preserve_ground"));
        view.icon(4,"gui/menus/farming");
        PalFarmCrop[] crops = PalFarmCrop.values();
        for (int i=0; i<crops.length; i++) {
            PalFarmCrop crop = crops[i];
            int slot = CROPS[i];
            view.button(slot,cropIcon(crop.id()),PalFarmService.cropName(crop.id()),
                    (p,button)->PalBaseMenu.next(p,baseId,access,()->beginConstruction(p,baseId,crop.id())),
                    tr("growth",crop.growthSeconds()),tr("supply_after_build"));
            view.icon(slot,cropTexture(crop.id()));
        }
        view.button(49,Items.f_42517_,tr("back"),(p,i)->PalBaseMenu.next(p,baseId,access,()->openHome(p,baseId,access)));
        view.display.m_8020_(4).m_41698_("EvbezaUi").m_128359_("collectionType","crops");
        view.icon(49,"gui/menus/arrow");
        PalBaseMenu.open(player,baseId,access,view, PalMenuTitles.title("collection", tr("title.crops")));
    }

    private static void beginConstruction(ServerPlayer player, UUID baseId, String crop) {
        // Session and palbox access are checked again at click time, not taken from the screen
        // that offered the button. On failure, nothing is stored and no message is sent.
        if (PalBaseMenu.current(player,baseId)==null||!PalBaseService.canAccessPalbox(player)) return;
        // For example, a value of 1000 gives expiresAt 1600. tryBuild still accepts at exactly
        // 1600 because its check is a strict greater-than.
        CONSTRUCTION.put(player,new ConstructionChoice(baseId,crop,player.m_20194_().m_129921_()+600));
        player.m_6915_();
        message(player,tr("construction_started"));
    }

    /**
     * Returns false only when there is no live choice (none stored, or expired), so the caller can
     * handle the click normally. Every other path returns true and consumes the click, even a
     * failed build or one that is too far away.
     */
    public static boolean tryBuild(ServerPlayer player, BlockPos clicked) {
        ConstructionChoice choice = CONSTRUCTION.get(player);
        if (choice==null) return false;
        if (player.m_20194_().m_129921_()>choice.expiresAt()) {
            CONSTRUCTION.remove(player);
            return false;
        }
        if (player.m_6144_()) {
            CONSTRUCTION.remove(player);
            message(player,tr("construction_cancelled"));
            return true;
        }
        // Here the choice is dropped without a message, unlike the m_6144_ cancellation above.
        if (!player.m_6084_()||player.m_5833_()||PalBaseMenu.current(player,choice.baseId())==null) {
            CONSTRUCTION.remove(player);
            return true;
        }
        // Measured to the centre of the clicked block. Past 64, the click is consumed but the
        // choice is kept, so another click can retry.
        if (player.m_20275_(clicked.m_123341_()+0.5,clicked.m_123342_()+0.5,clicked.m_123343_()+0.5)>64) return true;
        try {
            // The farm goes at m_7494_ of the clicked block. The choice is removed only after
            // build returns, so a thrown failure keeps it for retries until it expires.
            PalFarmService.FarmView farm = PalFarmService.build(player, choice.crop(), clicked.m_7494_());
            CONSTRUCTION.remove(player);
            message(player,tr("construction_registered",PalFarmService.cropName(farm.crop()),farm.position().m_123344_()));
        } catch (BaseProgressionException failure) {
            message(player,failure.component());
        } catch (IllegalArgumentException failure) {
            // Shows the exception text as a literal component, or the generic translated error
            // when the exception has no message.
            message(player,failure.getMessage()==null?tr("error.cannot_build"):Component.m_237113_(failure.getMessage()));
        }
        return true;
    }

    /**
     * Entry point from outside the menu tree, using the farm's own position as the access
     * position. It does nothing if the base or the farm is missing.
     */
    public static void openFarm(ServerPlayer player, String farmId) {
        PalBaseService.BaseView base = PalBaseService.get(player);
        PalFarmService.FarmView farm = PalFarmService.get(player,farmId);
        if (base!=null&&farm!=null) detail(player,base.baseId(),farm.position(),farmId);
    }

    private static void detail(ServerPlayer player, UUID baseId, BlockPos access, String farmId) {
        PalFarmService.FarmView farm = PalFarmService.get(player,farmId);
        // A farm that was dismantled or is missing falls back to the plot list.
        if (farm==null) { openPlots(player,baseId,access); return; }
        PalBaseMenuView view = new PalBaseMenuView();
        view.button(4,cropIcon(farm.crop()),tr("plot_name",PalFarmService.cropName(farm.crop()),farm.id()),null,
                tr("stock",farm.stock(),farm.capacity()), tr("seeds",farm.seeds(),farm.seedCapacity()),
                tr("plants",farm.planted(),farm.ready(),farm.watering()), tr("workers_state",farm.workers().size(),tr("state."+farm.state())),
                farm.pending()?tr("pending"):tr("settled"));
        view.icon(4,cropTexture(farm.crop()));
        view.button(19,Items.f_42404_,tr("supply"),(p,i)->operate(p,baseId,access,farmId,()->message(p,tr("supplied",PalFarmService.supply(p,farmId)))),tr("supply_hint"));
        view.icon(19,"gui/menus/farming");
        // Collect is offered only when there is stock or pending output. collect with false takes
        // produce, and with true (below) it takes seeds.
        if (farm.stock()>0||farm.pending()) {
            view.button(21,cropIcon(farm.crop()),tr("collect"),(p,i)->operate(p,baseId,access,farmId,()->message(p,tr("collected",PalFarmService.collect(p,farmId,false)))),tr("collect_hint"));
            view.icon(21,cropTexture(farm.crop()));
        }
        if (farm.seeds()>0||farm.pending()) {
            view.button(23,Items.f_42404_,tr("withdraw_seeds"),(p,i)->operate(p,baseId,access,farmId,()->message(p,tr("withdrawn_seeds",PalFarmService.collect(p,farmId,true)))));
            view.icon(23,"gui/menus/farming");
        }
        view.button(25,Items.f_42655_,tr("workers"),(p,i)->PalBaseMenu.next(p,baseId,access,()->workers(p,baseId,access,farmId)),tr("workers_hint"));
        view.icon(25,"gui/menus/base_workers");
        view.button(33,Items.f_42146_,tr("repair"),(p,i)->operate(p,baseId,access,farmId,()->message(p,tr("repaired",PalFarmService.repair(p,farmId)))));
        view.icon(33,"gui/menus/repair");
        view.button(40,Items.f_42497_,tr("dismantle"),(p,i)->PalBaseMenu.next(p,baseId,access,()->dismantle(p,baseId,access,farmId)));
        view.icon(40,"gui/menus/remove");
        view.button(49,Items.f_42517_,tr("back_plots"),(p,i)->PalBaseMenu.next(p,baseId,access,()->openPlots(p,baseId,access)));
        view.icon(49,"gui/menus/arrow");
        PalBaseMenu.open(player,baseId,access,view, PalMenuTitles.title("station", tr("title.plot")));
    }

    private static void workers(ServerPlayer player, UUID baseId, BlockPos access, String farmId) {
        PalFarmService.FarmView farm = PalFarmService.get(player,farmId);
        PalBaseService.BaseView base = PalBaseMenu.current(player,baseId);
        // Returns without opening any screen if either lookup fails.
        if (farm==null||base==null) return;
        Map<UUID,TrainerData.PalRecord> collection = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_()).pals;
        PalBaseMenuView view = new PalBaseMenuView();
        view.button(4,cropIcon(farm.crop()),PalFarmService.cropName(farm.crop()),null,tr("assign_hint"));
        view.icon(4,cropTexture(farm.crop()));
        int index=0;
        // Workers are taken in the base's order. Those without a collection record are skipped and
        // do not use up a slot.
        for (PalBaseService.WorkerView worker : base.workerDetails()) {
            if (index>=WORKERS.length) break;
            TrainerData.PalRecord pal = collection.get(worker.palId());
            if (pal==null) continue;
            // Drops a leading "palforge:" by length. The rest is the id passed to the suitability
            // lookup.
            String species=pal.species.substring("palforge:".length());
            boolean assigned=farm.workers().contains(pal.id);
            // A pal counts as suited if any one of the four farm roles gives a level above zero.
            boolean suited=List.of("planting","watering","gathering","transporting").stream().anyMatch(role->BaseWorkSuitability.level(species,role)>0);
            int slot=WORKERS[index++];
            // An assigned pal can always be released, but an unassigned pal gets a handler only if
            // suited. After the toggle, the screen is rebuilt to show the new state.
            view.button(slot,Items.f_42655_,tr(assigned?"release_pal":"assign_pal", PalDisplayNames.of(pal)),
                    assigned||suited?(p,i)->PalBaseMenu.operate(p,baseId,access,
                            ()->{if(assigned)PalFarmService.release(p,farmId,pal.id);else PalFarmService.assign(p,farmId,pal.id);},
                            ()->workers(p,baseId,access,farmId)):null,
                    assigned?tr("working_here"):suited?tr("suited"):tr("unsuited"));
            view.palIdentity(slot,pal); view.selected(slot,assigned);
        }
        view.button(49,Items.f_42517_,tr("back"),(p,i)->PalBaseMenu.next(p,baseId,access,()->detail(p,baseId,access,farmId)));
        view.icon(49,"gui/menus/arrow");
        PalBaseMenu.open(player,baseId,access,view, PalMenuTitles.title("station", tr("title.workers")));
    }

    private static void dismantle(ServerPlayer player, UUID baseId, BlockPos access, String farmId) {
        PalBaseMenuView view = new PalBaseMenuView();
        view.button(22,Items.f_42497_,tr("dismantle"),null,tr("dismantle_empty"),tr("dismantle_ground"));
        view.icon(22,"gui/menus/remove");
        view.button(40,Items.f_42540_,tr("confirm_dismantle"),(p,i)->PalBaseMenu.operate(p,baseId,access,
                ()->PalFarmService.dismantle(p,farmId),()->openPlots(p,baseId,access)));
        view.icon(40,"gui/menus/remove");
        view.button(49,Items.f_42517_,tr("keep_plot"),(p,i)->PalBaseMenu.next(p,baseId,access,()->detail(p,baseId,access,farmId)));
        view.icon(49,"gui/menus/arrow");
        PalBaseMenu.open(player,baseId,access,view, PalMenuTitles.title("decision", tr("title.confirm")));
    }

    private static void openHelp(ServerPlayer player, UUID baseId, BlockPos access) {
        PalBaseMenuView view = new PalBaseMenuView();
        view.button(4,Items.f_42405_,tr("help"),null,tr("help.1"),tr("help.2"),tr("help.3"),tr("help.4"),tr("help.transport"));
        view.icon(4,"gui/menus/farming");
        view.button(49,Items.f_42517_,tr("back_farming"),(p,i)->PalBaseMenu.next(p,baseId,access,()->openHome(p,baseId,access)));
        view.icon(49,"gui/menus/arrow");
        PalBaseMenu.open(player,baseId,access,view, PalMenuTitles.title("generic", tr("title.help")));
    }

    private static void operate(ServerPlayer player, UUID baseId, BlockPos access, String farmId, Runnable action) {
        // Every detail action reopens the detail screen afterwards, and that screen falls back to
        // the plot list if the action removed the farm.
        PalBaseMenu.operate(player,baseId,access,action,()->detail(player,baseId,access,farmId));
    }

    /**
     * An unknown crop id gets the default f_42405_ icon. Otherwise the crop's product id is looked
     * up in the item registry.
     */
    private static Item cropIcon(String id) { PalFarmCrop crop=PalFarmCrop.byId(id); return crop==null?Items.f_42405_:BuiltInRegistries.f_257033_.m_7745_(crop.product()); }
    private static String cropTexture(String crop) {
        // red_berry maps to a texture with a different name; lettuce, tomato and onion use their
        // own id, and every other crop gets the generic farming texture.
        return switch (crop) {
            case "red_berry" -> "item/red_berries";
            case "lettuce", "tomato", "onion" -> "item/" + crop;
            default -> "gui/menus/farming";
        };
    }
    /**
     * For example, tr("stock", 3, 64) builds the translatable key "evbeza.farm.stock" with
     * arguments 3 and 64.
     */
    private static Component tr(String key, Object... args) { return Component.m_237110_("evbeza.farm."+key,args); }
    private static void message(ServerPlayer player, Component text) { player.m_5661_(text,false); }
}
