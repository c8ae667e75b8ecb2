/*
 * Runs each owner's base. It handles claiming a palbox site, placing stations, linking a storage
 * container and vanilla workshops, admitting stored pals as workers, and driving every loaded base
 * from the server tick. Player commands and worker ticks both change PalBaseSavedData. Every item
 * move between a real inventory or container and that data uses one pattern: record a token, flush
 * the data to disk, tag the real stack with the token, then let a resume method commit the data
 * change once and strip the tag, so a stop at any step can be finished later. Worker bodies are
 * matched to TrainerData records by pal id, owner and generation.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.merchant.MerchantTradeService;
import com.evbeza.common.player.PalCarryService;
import com.evbeza.common.progression.PalTrainerAttributes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PalBaseService {
    /**
     * NBT key holding the token of a pending player supply, player collection or storage-chest
     * cargo delivery. The resume methods locate the stack by this key and strip it once the saved
     * data has committed the matching change.
     */
    private static final String RECEIPT = "PalforgeBaseReceipt";
    /**
     * Key for the token on a storage or furnace-output stack that a worker is taking from. Keeping
     * it apart from RECEIPT lets a pickup mark and a delivery mark sit in the same container
     * without being confused.
     */
    private static final String PICKUP_RECEIPT = "PalforgeBasePickup";
    /**
     * Key for the token on a stack a worker has placed into a furnace input or fuel slot;
     * resumeNativeDelivery searches every furnace slot for it.
     */
    private static final String NATIVE_RECEIPT = "PalforgeBaseNative";
    /**
     * Accepted role names. "auto" lets a worker take any job its species can do, such as any
     * recipe role in tickIndustryWork, while the other names limit it to that job.
     */
    private static final Set<String> ROLES = Set.of("auto", "mining", "lumbering", "transporting", "planting",
            "watering", "gathering", "handiwork", "kindling", "medicine", "generating_electricity", "cooling");

    private PalBaseService() {
    }

    private static ResourceLocation id(String value) {
        return new ResourceLocation(value);
    }

    /**
     * Only exact matches count: role names are case-sensitive and there is no trimming.
     */
    public static boolean isRole(String role) {
        return ROLES.contains(role);
    }

    /**
     * Food acceptance is decided entirely by BaseWorkerLife, so feeders, supplies and storage
     * pickups all share one food list.
     */
    public static boolean isSupportedFood(ResourceLocation item) {
        return BaseWorkerLife.isSupportedFood(item);
    }

    /**
     * Read-only snapshot of one station for display. pending is true while a player collection, a
     * player supply or a grove supply is unresolved. Farm blueprints reuse this record with
     * cropPhase "per-cell" and figures taken from their own farm view.
     */
    public record StationView(String id, String kind, BlockPos position, int stock, int capacity,
            boolean seeded, String cropPhase, boolean pending, String state) {
    }

    /**
     * Snapshot of one worker. pickupPending and nativePending are true while the matching token is
     * set. deliveryPending mirrors deliveryAttempted, meaning a storage insert has been started
     * but not yet cleared.
     */
    public record WorkerView(UUID palId, UUID entityId, String role, String stationId, String bedId,
            ResourceLocation cargoItem, int cargoCount, double hunger, double energy, double sanity,
            boolean pickupPending, boolean deliveryPending, boolean nativePending) {
    }

    /**
     * Snapshot of one linked workshop. orders holds one string per queued order in the form
     * id:recipe×count, for example "o7:iron_ingot×3". activeRecipe is empty and progress is 0 when
     * nothing is active.
     */
    public record WorkshopView(String id, String kind, BlockPos position, List<String> orders, String activeRecipe,
            double progress, Map<ResourceLocation, Integer> output, double energy) {
    }

    /**
     * Full base snapshot returned by claim and get; workers holds the worker count and
     * workerDetails the per-worker views.
     */
    public record BaseView(UUID owner, ResourceLocation dimension, BlockPos origin, BlockPos storage, int workers,
            List<StationView> stations, List<WorkerView> workerDetails, boolean boundaryVisible,
            List<WorkshopView> workshops, UUID baseId) {
    }

    /**
     * Uses the name of the player's current direction as the facing. That name must still pass the
     * four-direction check in the full overload.
     */
    public static BaseView claim(ServerPlayer player, BlockPos origin) {
        return claim(player, origin, player.m_6350_().m_122433_());
    }

    /**
     * Validates first: facing, distance, a loaded origin with a floor under it, no existing base
     * for this owner, and no overlap with any base. The record is saved in the "placing" state
     * before the structure is built, so a stop during placement leaves a trace to act on.
     */
    public static BaseView claim(ServerPlayer player, BlockPos origin, String facing) {
        PalboxManagement.requireNoTerminalReceipt(player);
        if (!List.of("north", "east", "south", "west").contains(facing)) {
            throw error("palbox_facing");
        }
        ServerLevel level = player.m_284548_();
        requireNear(player, origin);
        if (!level.m_46805_(origin) || !level.m_8055_(origin.m_7495_()).m_280296_()) {
            throw error("palbox_floor");
        }
        BaseStructureRegistry.anchor();
        BaseStructureRegistry.part();
        PalBaseSavedData data = PalBaseSavedData.get(player.f_8924_);
        // Each owner may hold at most one base; the owner UUID is the map key.
        if (data.bases.containsKey(player.m_20148_())) {
            throw error("already_owned");
        }
        PalBaseSavedData.Base proposed = new PalBaseSavedData.Base(player.m_20148_(),
                level.m_46472_().m_135782_(), origin);
        // Compared against every stored base whatever its owner, so two claims cannot share space.
        for (PalBaseSavedData.Base existing : data.bases.values()) {
            if (proposed.overlaps(existing)) {
                throw error("overlap");
            }
        }
        proposed.palboxFacing = facing;
        // Persisted before BaseStructureWorld.place runs, so the world change is never made
        // without a saved record describing it.
        proposed.palboxState = "placing";
        data.bases.put(player.m_20148_(), proposed);
        data.m_77762_();
        try {
            BaseStructureWorld.place(level, proposed.owner, "palbox", "palbox", proposed.palboxFacing, proposed.origin,
                    proposed::contains);
            proposed.palboxState = "active";
            data.m_77762_();
        } catch (RuntimeException exception) {
            if (BaseStructureWorld.anyOwned(level, proposed.owner, "palbox", "palbox", proposed.palboxFacing,
                    proposed.origin)) {
                proposed.palboxState = "damaged";
            } else {
                data.bases.remove(player.m_20148_());
            }
            data.m_77762_();
            throw exception;
        }
        return view(proposed);
    }

    /**
     * Returns null, not an exception, when the player owns no base.
     */
    public static BaseView get(ServerPlayer player) {
        PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        return base == null ? null : view(base);
    }

    /**
     * Without a base the answer comes from PalboxManagement's detached check. With a base, the
     * player must be in the base's dimension and near at least one loaded palbox part whose block
     * entity still matches this base. Parts beyond the 36.0 distance threshold or in unloaded
     * chunks are skipped rather than failing the check.
     */
    public static boolean canAccessPalbox(ServerPlayer player) {
        PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        if (base == null) {
            return PalboxManagement.canAccessDetached(player);
        }
        if (!base.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
            return false;
        }
        for (BaseStructureGeometry.Part part : BaseStructureGeometry.parts("palbox", base.palboxFacing)) {
            BlockPos pos = base.origin.m_121955_(part.offset());
            if (!player.m_284548_().m_46805_(pos) || player.m_20238_(Vec3.m_82512_(pos)) > 36.0D) {
                continue;
            }
            // The last argument is true only for the part at zero offset, so the anchor block is
            // matched as the anchor and every other block as an ordinary member.
            if (player.m_284548_().m_7702_(pos) instanceof BaseStructureBlockEntity member && member.matches(base.owner, "palbox", "palbox",
                    base.palboxFacing, base.origin, part.offset(), part.offset().equals(BlockPos.f_121853_))) {
                return true;
            }
        }
        return false;
    }

    public static void requirePalboxAccess(ServerPlayer player) {
        if (!canAccessPalbox(player)) {
            throw error("palbox_near");
        }
    }

    /**
     * Carrying is allowed only for a body that is this player's registered worker, inside the base
     * in the same dimension, with matching entity UUID and generation. It must also have no cargo
     * and no pickup or furnace token, so lifting it cannot strand an item move that is half done.
     */
    public static boolean canCarryWorker(ServerPlayer player, PalEntity pal) {
        PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        if (base == null || pal == null || pal.getPalId() == null
                || !player.m_20148_().equals(pal.getOwnerUUID())
                || pal.m_9236_() != player.m_9236_()
                || !base.dimension.equals(pal.m_9236_().m_46472_().m_135782_())
                || !base.contains(pal.m_20183_())) {
            return false;
        }
        PalBaseSavedData.Worker worker = base.workers.get(pal.getPalId());
        return worker != null && pal.m_20148_().equals(worker.entityId)
                && pal.getPalGeneration() == worker.generation
                && worker.cargoCount == 0
                && worker.pickupToken == null
                && worker.nativeToken == null;
    }

    /**
     * The flag is saved even when the base level is unloaded. tick reapplies it every 20 ticks, so
     * the visuals catch up once the chunk loads.
     */
    public static void setBoundaryVisible(ServerPlayer player, boolean visible) {
        PalBaseSavedData.Base base = ownedBase(player, false);
        base.boundaryVisible = visible;
        PalBaseSavedData.get(player.f_8924_).m_77762_();
        ServerLevel level = baseLevel(player.f_8924_, base);
        if (level != null && level.m_46805_(base.origin)) {
            BaseStructureWorld.boundaryVisible(level, base.owner, base.palboxFacing, base.origin, visible);
        }
    }

    /**
     * Builds immutable lists and a copied output map so callers cannot change saved state through
     * the view.
     */
    private static BaseView view(PalBaseSavedData.Base base) {
        List<StationView> stations = new ArrayList<>();
        for (PalBaseSavedData.Station station : base.stations.values()) {
            stations.add(new StationView(station.id, station.kind.id(), station.pos, station.stock(), PalBaseSavedData.STOCK_CAPACITY,
                    station.seeded, station.cropPhase, station.transfer != null || station.supply != null
                            || station.groveSupply != null,
                    station.state));
        }
        List<WorkerView> workers = new ArrayList<>();
        for (PalBaseSavedData.Worker worker : base.workers.values()) {
            workers.add(new WorkerView(worker.palId, worker.entityId, worker.role, worker.stationId, worker.bedId,
                    worker.cargoItem, worker.cargoCount, worker.hunger, worker.energy, worker.sanity,
                    worker.pickupToken != null, worker.deliveryAttempted, worker.nativeToken != null));
        }
        List<WorkshopView> workshops = new ArrayList<>();
        for (PalBaseSavedData.Workshop workshop : base.workshops.values()) {
            // Example: an order with id o3, recipe r and count 2 becomes "o3:r×2".
            List<String> orders = workshop.queue.stream().map(order -> order.id + ":" + order.recipe + "×"
                    + order.count).toList();
            workshops.add(new WorkshopView(workshop.id, workshop.kind, workshop.pos, orders,
                    workshop.active == null ? "" : workshop.active.recipe,
                    workshop.active == null ? 0.0D : workshop.active.progress,
                    Map.copyOf(workshop.output), workshop.energy));
        }
        return new BaseView(base.owner, base.dimension, base.origin, base.storage, base.workers.size(),
                List.copyOf(stations), List.copyOf(workers), base.boundaryVisible, List.copyOf(workshops), base.id);
    }

    /**
     * Defaults the facing to the player's current direction name, as claim does.
     */
    public static StationView placeStation(ServerPlayer player, String kindId, BlockPos pos) {
        return placeStation(player, kindId, pos, player.m_6350_().m_122433_());
    }

    public static StationView placeStation(ServerPlayer player, String kindId, BlockPos pos, String facing) {
        return placeStation(player, kindId, pos, facing, false);
    }

    /**
     * The permission level must be at least 2. Operator placement skips only the distance check;
     * bounds, space, limits and occupancy still apply.
     */
    public static StationView placeOperatorStation(ServerPlayer player, String kindId, BlockPos pos, String facing) {
        if (!player.m_20203_().m_6761_(2)) {
            throw new IllegalStateException("evbeza.admin.permission");
        }
        return placeStation(player, kindId, pos, facing, true);
    }

    /**
     * Farm blueprints are sent to PalFarmService before any other check, so facing, limits and
     * space are validated there. Other kinds are built with the same placing, active or damaged
     * pattern as claim, under the "s" id series.
     */
    private static StationView placeStation(ServerPlayer player, String kindId, BlockPos pos, String facing,
            boolean operator) {
        // A non-null blueprint means kindId names a farm crop. The returned view reports seeded as
        // true when the farm holds any seeds.
        PalFarmCrop crop = PalFarmCrop.blueprint(kindId);
        if (crop != null) {
            PalFarmService.FarmView farm = PalFarmService.build(player, crop.id(), pos);
            return new StationView(farm.id(), kindId, pos, farm.stock(), farm.capacity(),
                    farm.seeds() > 0, "per-cell", farm.pending(), farm.state());
        }
        if (!List.of("north", "east", "south", "west").contains(facing)) {
            throw error("station_facing");
        }
        BaseStationKind kind = BaseStationKind.byId(kindId);
        if (kind == null) {
            throw error("unknown_kind", kindId);
        }
        PalBaseSavedData.Base base = ownedBase(player, true);
        if (!operator) {
            requireNear(player, pos);
        }
        if (!base.contains(pos)) {
            throw error("outside");
        }
        ServerLevel level = player.m_284548_();
        // The target must be loaded, the block below must pass the floor check, and the target
        // block itself must pass the second space check.
        if (!level.m_46805_(pos) || !level.m_8055_(pos.m_7495_()).m_280296_()
                || !level.m_8055_(pos).m_247087_()) {
            throw error("station_space");
        }
        BaseStructureRegistry.anchor();
        BaseStructureRegistry.part();
        // Stations and workshops share one MAX_STATIONS budget, so linking workshops reduces the
        // room left for stations.
        if (base.stations.size() + base.workshops.size() >= PalBaseSavedData.MAX_STATIONS) {
            throw error("station_limit");
        }
        // Only PRODUCTION stations count toward the level-based cap. Example: if
        // productionCapacity(base.level) is 2 and two production stations exist, a third fails
        // with the capacity key.
        if (kind.category() == BaseStationKind.Category.PRODUCTION
                && base.stations.values().stream().filter(s -> s.kind.category()
                == BaseStationKind.Category.PRODUCTION).count()
                >= BaseProgressionRules.productionCapacity(base.level)) {
            throw new BaseProgressionException("evbeza.base.error.capacity",
                    BaseProgressionRules.productionCapacity(base.level));
        }
        // Compared against station anchor positions only.
        if (base.stations.values().stream().anyMatch(s -> s.pos.equals(pos))) {
            throw error("occupied");
        }
        // base.serial is shared by stations, workshops and orders. Example: with serial 4 this
        // station becomes "s5" and the next workshop "w6".
        String stationId = "s" + ++base.serial;
        PalBaseSavedData.Station station = new PalBaseSavedData.Station(stationId, kind, pos, facing);
        // Saved as "placing" first. The catch below keeps a partly built station as "damaged" or
        // drops it when nothing was placed, then rethrows.
        station.state = "placing";
        base.stations.put(stationId, station);
        PalBaseSavedData data = PalBaseSavedData.get(player.f_8924_);
        data.m_77762_();
        try {
            BaseStructureWorld.place(level, base.owner, stationId, kind.id(), station.facing, station.pos, base::contains);
            station.state = "active";
            data.m_77762_();
        } catch (RuntimeException exception) {
            if (BaseStructureWorld.anyOwned(level, base.owner, stationId, kind.id(), station.facing, station.pos)) {
                station.state = "damaged";
            } else {
                base.stations.remove(stationId);
            }
            data.m_77762_();
            throw exception;
        }
        // A new non-farm station starts with zero stock, unseeded and with nothing pending.
        return new StationView(station.id, kind.id(), pos, 0, PalBaseSavedData.STOCK_CAPACITY, false, station.cropPhase, false, station.state);
    }

    /**
     * Links the single storage container that workers fill and draw from. The block must be one of
     * the two accepted block types and must expose a Container block entity.
     */
    public static void linkStorage(ServerPlayer player, BlockPos pos) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        requireNear(player, pos);
        if (!base.contains(pos)) {
            throw error("storage_outside");
        }
        if (!player.m_284548_().m_46805_(pos)) {
            throw error("storage_loaded");
        }
        BlockState state = player.m_284548_().m_8055_(pos);
        if (!state.m_60713_(Blocks.f_50087_) && !state.m_60713_(Blocks.f_50618_)) {
            throw error("storage_type");
        }
        ResourceLocation type = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Relinking to another position or block type is refused while any worker has cargo, a
        // pickup token, a started delivery or a furnace token. Those resumes search the linked
        // container for their tagged stacks, and moving the link would hide them. Relinking to the
        // same block and type is always allowed.
        if (base.storage != null && (!base.storage.equals(pos) || !type.equals(base.storageType))
                && base.workers.values().stream().anyMatch(worker -> worker.cargoCount > 0
                || worker.pickupToken != null || worker.deliveryAttempted || worker.nativeToken != null)) {
            throw error("storage_pending");
        }
        if (!(player.m_284548_().m_7702_(pos) instanceof Container)) {
            throw error("inventory");
        }
        // storageType is recorded so storageContainer can later detect that the block was replaced
        // by another type.
        base.storage = pos.m_7949_();
        base.storageType = type;
        PalBaseSavedData.get(player.f_8924_).m_77762_();
    }

    /**
     * Links a vanilla block as a workshop. The kind is the block path, and only for the
     * "minecraft" namespace, so modded blocks yield an empty kind that BaseIndustryRecipes
     * rejects.
     */
    public static WorkshopView linkWorkshop(ServerPlayer player, BlockPos pos) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        requireNear(player, pos);
        if (!base.contains(pos) || !player.m_284548_().m_46805_(pos)) {
            throw error("workshop_near");
        }
        ResourceLocation block = BuiltInRegistries.f_256975_.m_7981_(player.m_284548_().m_8055_(pos).m_60734_());
        String kind = block.m_135827_().equals("minecraft") ? block.m_135815_() : "";
        if (!BaseIndustryRecipes.workshop(kind)) {
            throw error("workshop_type");
        }
        // The storage block cannot also serve as a workshop, because workers would draw from and
        // deliver to the same container.
        if (base.storage != null && base.storage.equals(pos)) {
            throw error("storage_workshop");
        }
        // Linking a position again returns the existing workshop unchanged. It fails only if the
        // block there has become a different kind.
        for (PalBaseSavedData.Workshop existing : base.workshops.values()) {
            if (existing.pos.equals(pos)) {
                if (!existing.kind.equals(kind)) {
                    throw error("workshop_changed");
                }
                return workshopView(existing);
            }
        }
        // Checked against both the workshop-only cap and the shared station budget.
        if (base.workshops.size() >= PalBaseSavedData.MAX_WORKSHOPS || base.workshops.size() + base.stations.size() >= PalBaseSavedData.MAX_STATIONS) {
            throw error("workshop_limit");
        }
        // Furnace kinds need a three-slot container. Other code uses slot 0 as input, 1 as fuel
        // and 2 as output.
        if (BaseIndustryRecipes.furnace(kind)
                && (!(player.m_284548_().m_7702_(pos) instanceof Container container) || container.m_6643_() != 3)) {
            throw error("furnace_inventory");
        }
        // The approach tile is stored once at link time. Workers walk to it for crafting, hauling
        // and output pickup, so later terrain changes around the block are not rechecked here.
        BlockPos approach = workshopApproach(player.m_284548_(), base, pos, player);
        if (approach == null) {
            throw error("workshop_access");
        }
        // Workshop ids use the shared serial with a "w" prefix.
        String key = "w" + ++base.serial;
        PalBaseSavedData.Workshop workshop = new PalBaseSavedData.Workshop(key, kind, pos, approach);
        base.workshops.put(key, workshop);
        PalBaseSavedData.get(player.f_8924_).m_77762_();
        return workshopView(workshop);
    }

    /**
     * Same mapping as the workshop part of view, used for single-workshop results.
     */
    private static WorkshopView workshopView(PalBaseSavedData.Workshop workshop) {
        return new WorkshopView(workshop.id, workshop.kind, workshop.pos,
                workshop.queue.stream().map(order -> order.id + ":" + order.recipe + "×" + order.count).toList(),
                workshop.active == null ? "" : workshop.active.recipe,
                workshop.active == null ? 0D : workshop.active.progress, Map.copyOf(workshop.output), workshop.energy);
    }

    /**
     * Checks the four horizontal neighbours of the workshop. Each needs to be inside the base and
     * loaded, free of fluid, with empty collision shapes at feet and head height and a floor below
     * that is sturdy on its upper face. Of those that pass, the one nearest the linking player
     * wins; null means no neighbour qualifies.
     */
    private static BlockPos workshopApproach(ServerLevel level, PalBaseSavedData.Base base, BlockPos pos,
            ServerPlayer player) {
        BlockPos best = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (int[] side : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            BlockPos feet = pos.m_7918_(side[0], 0, side[1]);
            if (!base.contains(feet) || !level.m_46805_(feet) || !level.m_6425_(feet).m_76178_()
                    || !level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    || !level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                    || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
                continue;
            }
            double distance = player.m_20238_(Vec3.m_82539_(feet));
            if (distance < nearest) {
                nearest = distance;
                best = feet;
            }
        }
        return best;
    }

    /**
     * Queues an order and returns its id. The workshop must accept the recipe and the owner's
     * trainer level must reach the recipe level.
     */
    public static String enqueueWorkshop(ServerPlayer player, String workshopId, String recipeId, int count) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        PalBaseSavedData.Workshop workshop = workshopNear(player, base, workshopId);
        BaseIndustryRecipes.Recipe recipe = BaseIndustryRecipes.get(recipeId);
        if (recipe == null || !recipe.accepts(workshop.kind)) {
            throw error("recipe_station");
        }
        if (TrainerData.get(player.f_8924_).snapshot(player.m_20148_()).level() < recipe.level()) {
            throw error("trainer_level", recipe.level());
        }
        // Counts run from 1 to 64, and a full queue rejects new orders even when the count is
        // valid.
        if (count < 1 || count > 64 || workshop.queue.size() >= PalBaseSavedData.MAX_PRODUCTION) {
            throw error("order_limit");
        }
        String orderId = "o" + ++base.serial;
        workshop.queue.add(new PalBaseSavedData.Order(orderId, recipeId, count));
        // Activation happens only when no order is active, so a new order behind a running one
        // simply waits.
        activateWorkshop(workshop);
        PalBaseSavedData.get(player.f_8924_).m_77762_();
        return orderId;
    }

    /**
     * Only the queue head can become active, and only for a known non-thermal recipe. Thermal
     * recipes are never made active: they are served by loading furnace slots in
     * pickupThermalMaterials and deliverNativeCargo. An unknown head recipe leaves the workshop
     * idle with its queue intact.
     */
    private static void activateWorkshop(PalBaseSavedData.Workshop workshop) {
        if (workshop.active != null || workshop.queue.isEmpty()) {
            return;
        }
        PalBaseSavedData.Order head = workshop.queue.get(0);
        BaseIndustryRecipes.Recipe recipe = BaseIndustryRecipes.get(head.recipe);
        if (recipe != null && !recipe.thermal()) {
            workshop.active = new PalBaseSavedData.Active(head.id, head.recipe);
        }
    }

    /**
     * Returns true only when absence of the worker's body can be trusted. The owner must be
     * online, alive, inside the base and in this level. The chunks around the last known position
     * and the origin must be loaded. No dimension may hold an entity with the recorded UUID, and
     * no matching pal body may lie near the last position. Any unknown makes it return false, so
     * reconcileWorkers never respawns a body that might only be unloaded.
     */
    private static boolean proveLoadedAbsence(MinecraftServer server, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker) {
        ServerPlayer owner = server.m_6846_().m_11259_(base.owner);
        BlockPos last = worker.lastPosition;
        if (owner == null || owner.m_9236_() != level || !owner.m_6084_() || !base.contains(owner.m_20183_())
                || last == null || worker.entityId == null || !loadedAround(level, last, 16)
                || !loadedAround(level, base.origin, 8)) {
            return false;
        }
        for (ServerLevel dimension : server.m_129785_()) {
            if (dimension.m_8791_(worker.entityId) != null) {
                return false;
            }
        }
        return level.m_6443_(PalEntity.class, new AABB(last).m_82377_(16.0D, 8.0D, 16.0D),
                body -> worker.palId.equals(body.getPalId()) && base.owner.equals(body.getOwnerUUID())).isEmpty();
    }

    /**
     * Shifting right by 4 converts block coordinates to chunk coordinates after the radius is
     * applied. Example: x=100 with radius 16 gives chunks (84>>4)=5 through (116>>4)=7. A sample
     * block in each chunk column is tested at the centre's height.
     */
    private static boolean loadedAround(ServerLevel level, BlockPos center, int radius) {
        for (int chunkX = center.m_123341_() - radius >> 4; chunkX <= center.m_123341_() + radius >> 4; chunkX++) {
            for (int chunkZ = center.m_123343_() - radius >> 4; chunkZ <= center.m_123343_() + radius >> 4; chunkZ++) {
                if (!level.m_46805_(new BlockPos(chunkX << 4, center.m_123342_(), chunkZ << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a fully set up but unspawned body, or null when the record has no health, the
     * species id has no entity type, the type is not a PalEntity, or findWorkerSpawn finds no
     * spot. A null result leaves trainer data untouched.
     */
    private static PalEntity prepareWorkerActor(ServerLevel level, PalBaseSavedData.Base base,
            TrainerData.PalRecord record) {
        if (record.healthRatio <= 0.0F) {
            return null;
        }
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(record.species)).orElse(null);
        Entity actor = type == null ? null : type.m_20615_(level);
        if (!(actor instanceof PalEntity pal)) {
            return null;
        }
        pal.setOwnerUUID(base.owner);
        pal.applyRecord(record);
        return findWorkerSpawn(level, base, pal) ? pal : null;
    }

    /**
     * Replaces a lost body under a new generation. The respawn is reserved in TrainerData and
     * flushed before spawning, so a stop leaves the next generation recorded with no entity.
     * reconcileWorkers handles that state through materializeReservedWorker.
     */
    private static void rematerializeWorker(TrainerData trainers, PalBaseSavedData bases, PalBaseSavedData.Base base,
            ServerLevel level, TrainerData.PalRecord record, PalBaseSavedData.Worker worker) {
        PalEntity actor = prepareWorkerActor(level, base, record);
        if (actor == null) {
            return;
        }
        int oldGeneration = record.generation;
        UUID oldEntity = record.entityId;
        TrainerData.PalRecord reserved = trainers.reserveBaseRespawn(base.owner, record.id, oldGeneration, oldEntity,
                worker.hunger, worker.energy, worker.sanity);
        flushBase(bases, level);
        // Tracks whether the body entered the world, so the catch discards it only if it exists.
        boolean spawned = false;
        try {
            actor.applyRecord(reserved);
            if (!level.m_7967_(actor)) {
                throw error("worker_spawn");
            }
            spawned = true;
            trainers.confirmBase(base.owner, record.id, reserved.generation, actor.m_20148_());
            flushBase(bases, level);
            worker.entityId = actor.m_20148_();
            worker.generation = reserved.generation;
            worker.lastPosition = actor.m_20183_();
            worker.missingLoadedChecks = 0;
            flushBase(bases, level);
        } catch (RuntimeException failure) {
            if (spawned) {
                actor.m_146870_();
            }
            trainers.rollbackBaseRespawn(base.owner, record.id, reserved.generation, oldGeneration, oldEntity);
            flushBase(bases, level);
        }
    }

    /**
     * Used when the record already carries a reserved generation one above the worker's and no
     * entity. It spawns first and then confirms; if confirming or saving throws, the new body is
     * discarded so no unconfirmed body remains.
     */
    private static void materializeReservedWorker(TrainerData trainers, PalBaseSavedData bases,
            PalBaseSavedData.Base base, ServerLevel level, TrainerData.PalRecord record,
            PalBaseSavedData.Worker worker) {
        PalEntity actor = prepareWorkerActor(level, base, record);
        if (actor == null || !level.m_7967_(actor)) {
            return;
        }
        try {
            trainers.confirmBase(base.owner, record.id, record.generation, actor.m_20148_());
            flushBase(bases, level);
            worker.entityId = actor.m_20148_();
            worker.generation = record.generation;
            worker.lastPosition = actor.m_20183_();
            worker.missingLoadedChecks = 0;
            flushBase(bases, level);
        } catch (RuntimeException failure) {
            actor.m_146870_();
        }
    }

    /**
     * Cancels one order. Cancelling the active order refunds the materials already deposited into
     * the workshop output.
     */
    public static void cancelWorkshopOrder(ServerPlayer player, String workshopId, String orderId) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        PalBaseSavedData.Workshop workshop = workshopNear(player, base, workshopId);
        PalBaseSavedData.Order target = workshop.queue.stream().filter(order -> order.id.equals(orderId))
                .findFirst().orElseThrow(() -> error("order_unknown"));
        // Refused while a player supply is pending on this workshop or any worker is hauling for
        // this order, since those deliveries would otherwise land on a missing order.
        if (workshop.supply != null || base.workers.values().stream()
                .anyMatch(worker -> orderId.equals(worker.haulOrderId))) {
            throw error("materials_pending");
        }
        if (workshop.active != null && workshop.active.orderId.equals(target.id)) {
            // Example: with 3 iron and 2 coal already deposited, escrow is 5. If output holds 60
            // and OUTPUT_CAPACITY were 64, the refund would not fit and the cancel is refused.
            int escrow = workshop.active.materials.values().stream().mapToInt(Integer::intValue).sum();
            if (workshop.outputCount() + escrow > PalBaseSavedData.Workshop.OUTPUT_CAPACITY) {
                throw error("output_full");
            }
            workshop.active.materials.forEach((item, amount) -> workshop.output.merge(item, amount, Integer::sum));
            workshop.active = null;
        }
        // The active slot is freed before this removal, so activateWorkshop can promote the next
        // order right away.
        workshop.queue.remove(target);
        activateWorkshop(workshop);
        PalBaseSavedData.get(player.f_8924_).m_77762_();
    }

    /**
     * Unlinking removes only the saved record. It requires an empty queue and output, no active
     * order, no pending supply or collection, and no worker assigned to or hauling for this
     * workshop.
     */
    public static void unlinkWorkshop(ServerPlayer player, String workshopId) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        PalBaseSavedData.Workshop workshop = workshopNear(player, base, workshopId);
        if (!workshop.queue.isEmpty() || workshop.active != null || !workshop.output.isEmpty()
                || workshop.supply != null || workshop.transfer != null
                || base.workers.values().stream().anyMatch(worker -> workshopId.equals(worker.stationId)
                || workshopId.equals(worker.haulWorkshopId))) {
            throw error("unlink_busy");
        }
        base.workshops.remove(workshopId);
        // Assignment data that still names the removed workshop is pruned.
        BaseStationAssignments.prune(base);
        PalBaseSavedData.get(player.f_8924_).m_77762_();
    }

    /**
     * Hands the held stack toward the active order's missing materials. It returns the amount
     * committed, or 0 when an earlier pending supply was only finished.
     */
    public static int supplyWorkshop(ServerPlayer player, String workshopId) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        PalBaseSavedData.Workshop workshop = workshopNear(player, base, workshopId);
        if (!workshopReady(base, player.m_284548_(), workshop) || workshop.active == null) {
            throw error("order_unavailable");
        }
        // An earlier supply left pending by a stop is finished first. No new stack is taken in the
        // same call.
        if (workshop.supply != null) {
            if (!resumeWorkshopSupply(player, workshop)) {
                throw error("supply_pending");
            }
            return 0;
        }
        ItemStack selected = player.m_21205_();
        if (selected.m_41619_() || selected.m_41782_() || selected.m_41788_()) {
            throw error("plain_material");
        }
        ResourceLocation item = BuiltInRegistries.f_257033_.m_7981_(selected.m_41720_());
        BaseIndustryRecipes.Recipe recipe = BaseIndustryRecipes.get(workshop.active.recipe);
        // need is the recipe amount minus what is already deposited. Example: recipe needs 8 iron,
        // 5 deposited, player holds 10, so need is 3, amount 3 and after 7.
        int need = recipe == null ? 0 : recipe.ingredients().getOrDefault(item, 0)
                - workshop.active.materials.getOrDefault(item, 0);
        if (need <= 0) {
            throw error("material_unneeded");
        }
        int amount = Math.min(need, selected.m_41613_());
        int after = selected.m_41613_() - amount;
        PalBaseSavedData.Supply supply = new PalBaseSavedData.Supply(UUID.randomUUID(), player.m_20148_(),
                item, amount, after, false);
        workshop.supply = supply;
        flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        // When the held stack is used up, a one-count placeholder of a fixed item carries the
        // token. This keeps exactly one tagged stack for resumeWorkshopSupply to find.
        ItemStack marked = after > 0 ? selected.m_41777_() : new ItemStack(Items.f_42516_);
        marked.m_41764_(Math.max(1, after));
        marked.m_41784_().m_128362_(RECEIPT, supply.token);
        // The marked stack replaces the selected hotbar slot, the same slot read from the main
        // hand above.
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, marked);
        if (!resumeWorkshopSupply(player, workshop)) {
            throw error("supply_pending");
        }
        return amount;
    }

    /**
     * Finishes a workshop supply. The player must own it, and exactly one of the 36 slots must
     * carry the token with the expected item and count. Materials are merged only if still
     * missing, and only once thanks to the committed flag. The receipt is then removed, or the
     * placeholder cleared, and the supply dropped. Any mismatch returns false and keeps the record
     * for a later try.
     */
    private static boolean resumeWorkshopSupply(ServerPlayer player, PalBaseSavedData.Workshop workshop) {
        PalBaseSavedData.Supply supply = workshop.supply;
        if (supply == null || !supply.player.equals(player.m_20148_())) {
            return false;
        }
        List<Integer> marked = receiptSlots(player, supply.token);
        if (marked.size() != 1) {
            return false;
        }
        ItemStack stack = player.m_150109_().m_8020_(marked.get(0));
        Item expected = supply.after == 0 ? Items.f_42516_
                : BuiltInRegistries.f_257033_.m_7745_(supply.item);
        if (stack.m_41720_() != expected || stack.m_41613_() != Math.max(1, supply.after)) {
            return false;
        }
        if (!supply.committed) {
            PalBaseSavedData.Active active = workshop.active;
            // Rechecked at commit time because another supply or a cancel may have changed the
            // active order since the token was written.
            BaseIndustryRecipes.Recipe recipe = active == null ? null : BaseIndustryRecipes.get(active.recipe);
            if (recipe == null || recipe.ingredients().getOrDefault(supply.item, 0)
                    - active.materials.getOrDefault(supply.item, 0) < supply.count) {
                return false;
            }
            active.materials.merge(supply.item, supply.count, Integer::sum);
            supply.committed = true;
            flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        }
        if (supply.after == 0) {
            player.m_150109_().m_6836_(marked.get(0), ItemStack.f_41583_);
        } else {
            removeReceipt(stack);
            player.m_150109_().m_6836_(marked.get(0), stack);
        }
        workshop.supply = null;
        flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        return true;
    }

    /**
     * Moves workshop output into the player's inventory. An unresolved earlier collection must
     * resume successfully first.
     */
    public static int collectWorkshop(ServerPlayer player, String workshopId) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        PalBaseSavedData.Workshop workshop = workshopNear(player, base, workshopId);
        if (workshop.transfer != null && !resumeWorkshopCollect(player, workshop)) {
            throw error("collection_pending");
        }
        int moved = 0;
        // At most 36 transfers per call, one per inventory slot, so the loop ends even if output
        // keeps matching.
        for (int attempt = 0; attempt < 36; attempt++) {
            Optional<Map.Entry<ResourceLocation, Integer>> first = workshop.output.entrySet().stream()
                    .filter(entry -> entry.getValue() > 0).findFirst();
            if (first.isEmpty()) {
                return moved;
            }
            ResourceLocation itemId = first.get().getKey();
            Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
            if (item == Items.f_41852_) {
                throw error("unknown_output", itemId);
            }
            int slot = firstFitSlot(player, item);
            if (slot < 0) {
                return moved;
            }
            ItemStack before = player.m_150109_().m_8020_(slot);
            // The amount moved is capped by the room in the chosen slot. Example: 50 waiting, max
            // stack 64, slot holds 40, so 24 move and the slot becomes 64.
            int count = Math.min(first.get().getValue(), item.m_41459_() - before.m_41613_());
            PalBaseSavedData.Transfer transfer = new PalBaseSavedData.Transfer(UUID.randomUUID(),
                    player.m_20148_(), itemId, slot, count, before.m_41613_());
            workshop.transfer = transfer;
            flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
            ItemStack marked = before.m_41619_() ? new ItemStack(item, count) : before.m_41777_();
            marked.m_41764_(before.m_41613_() + count);
            marked.m_41784_().m_128362_(RECEIPT, transfer.token);
            player.m_150109_().m_6836_(slot, marked);
            if (!resumeWorkshopCollect(player, workshop)) {
                throw error("collection_pending");
            }
            moved += count;
        }
        return moved;
    }

    /**
     * Collection counterpart of resumeWorkshopSupply. The tagged slot must hold the expected item
     * with count before plus count. Output is reduced once, the key is removed when it reaches
     * exactly zero, and then the tag is stripped.
     */
    private static boolean resumeWorkshopCollect(ServerPlayer player, PalBaseSavedData.Workshop workshop) {
        PalBaseSavedData.Transfer transfer = workshop.transfer;
        if (transfer == null || !transfer.player.equals(player.m_20148_())) {
            return false;
        }
        List<Integer> marked = receiptSlots(player, transfer.token);
        if (marked.size() != 1) {
            return false;
        }
        ItemStack stack = player.m_150109_().m_8020_(marked.get(0));
        if (!transfer.item.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))
                || stack.m_41613_() != transfer.before + transfer.count) {
            return false;
        }
        if (!transfer.committed) {
            int before = workshop.output.getOrDefault(transfer.item, 0);
            if (before < transfer.count) {
                return false;
            }
            if (before == transfer.count) {
                workshop.output.remove(transfer.item);
            } else {
                workshop.output.put(transfer.item, before - transfer.count);
            }
            transfer.committed = true;
            flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        }
        removeReceipt(stack);
        player.m_150109_().m_6836_(marked.get(0), stack);
        workshop.transfer = null;
        flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        return true;
    }

    /**
     * Resolves a workshop by id and applies the usual distance check against its block.
     */
    private static PalBaseSavedData.Workshop workshopNear(ServerPlayer player,
            PalBaseSavedData.Base base, String id) {
        PalBaseSavedData.Workshop workshop = base.workshops.get(id);
        if (workshop == null) {
            throw error("workshop_unknown");
        }
        requireNear(player, workshop.pos);
        return workshop;
    }

    /**
     * Carries what workerAdmission validated, including an unspawned body already placed at a
     * spawn spot.
     */
    private record WorkerAdmission(PalBaseSavedData.Base base, TrainerData data, PalEntity actor) {
    }

    /**
     * Runs every admission check without reserving or spawning. It accepts pals in the active
     * party, which assignStoredWorker refuses.
     */
    public static void preflightStoredWorkerAssignment(ServerPlayer player, UUID palId, String role) {
        workerAdmission(player, palId, role, true);
    }

    /**
     * Checks run in this order: role, base and intact active palbox, not already assigned, base
     * worker cap, merchant idle, trainer record availability, trainer-wide base cap, species
     * suitability, then a real spawn spot near the origin. Only the last step builds an entity,
     * and it is not added to the world here.
     */
    private static WorkerAdmission workerAdmission(ServerPlayer player, UUID palId, String role,
            boolean allowActive) {
        if (!isRole(role)) {
            throw error("role_unknown");
        }
        PalBaseSavedData.Base base = BaseStationAccess.base(player);
        if (!"active".equals(base.palboxState) || !BaseStructureWorld.intact(player.m_284548_(),
                base.owner, "palbox", "palbox", base.palboxFacing, base.origin)) {
            throw error("repair_palbox");
        }
        if (base.workers.containsKey(palId)) {
            throw error("already_assigned");
        }
        if (base.workers.size() >= PalBaseSavedData.MAX_WORKERS) {
            throw error("worker_limit");
        }
        MerchantTradeService.requireIdle(player.f_8924_, player.m_20148_());
        TrainerData trainerData = TrainerData.get(player.f_8924_);
        TrainerData.Trainer trainer = trainerData.snapshot(player.m_20148_());
        TrainerData.PalRecord record = trainer.pals.get(palId);
        // A stored pal is always eligible. An active one qualifies only when allowActive is set
        // and it is in the party.
        boolean available = record != null && (record.state == TrainerData.State.STORED
                || allowActive && record.state == TrainerData.State.ACTIVE && trainer.party.contains(palId));
        if (!available || record.healthRatio <= 0.0F || record.assignedToBase
                || PalDeathRecovery.reserved(record)) {
            throw error("pal_ready");
        }
        // Counts every pal the trainer has assigned to any base, not only this base's worker map.
        if (trainer.pals.values().stream().filter(p -> p.assignedToBase).count() >= PalBaseSavedData.MAX_WORKERS) {
            throw error("worker_limit");
        }
        String species = new ResourceLocation(record.species).m_135815_();
        // A species that cannot work is refused for every role. For roles other than auto, the
        // species also needs a positive level in that role.
        if (!BaseWorkSuitability.canWork(species)
                || !"auto".equals(role) && BaseWorkSuitability.level(species, role) <= 0) {
            throw error("role_unsuitable");
        }
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(record.species)).orElse(null);
        Entity actor = type == null ? null : type.m_20615_(player.m_284548_());
        if (!(actor instanceof PalEntity pal)) {
            throw error("species_unknown");
        }
        pal.setOwnerUUID(player.m_20148_());
        pal.applyRecord(record);
        if (!findWorkerSpawn(player.m_284548_(), base, pal)) {
            throw error("palbox_access");
        }
        return new WorkerAdmission(base, trainerData, pal);
    }

    /**
     * Admits a stored pal. TrainerData reserves a new generation first, the body is spawned with
     * that record, and the entity is confirmed before the worker entry is saved. On any failure a
     * spawned body is discarded and the reservation rolled back before rethrowing, so trainer and
     * base data stay matched.
     */
    public static void assignStoredWorker(ServerPlayer player, UUID palId, String role) {
        WorkerAdmission admission = workerAdmission(player, palId, role, false);
        PalBaseSavedData.Base base = admission.base();
        TrainerData trainerData = admission.data();
        PalEntity pal = admission.actor();
        TrainerData.PalRecord reserved = trainerData.reserveBase(player.m_20148_(), palId);
        boolean spawned = false;
        try {
            pal.applyRecord(reserved);
            if (!player.m_284548_().m_7967_(pal)) {
                throw error("worker_spawn");
            }
            spawned = true;
            trainerData.confirmBase(player.m_20148_(), palId, reserved.generation, pal.m_20148_());
            PalBaseSavedData.Worker worker = new PalBaseSavedData.Worker(palId, pal.m_20148_(),
                    reserved.generation, role);
            worker.lastPosition = pal.m_20183_();
            worker.hunger = reserved.hunger;
            worker.energy = reserved.energy;
            worker.sanity = reserved.sanity;
            base.workers.put(palId, worker);
            PalBaseSavedData.get(player.f_8924_).m_77762_();
            // Combat state and target are cleared so the new worker does not keep fighting from
            // its previous life.
            PalCombatController.clear(pal);
            pal.m_6710_(null);
        } catch (RuntimeException failure) {
            if (spawned) {
                pal.m_146870_();
            }
            trainerData.rollbackBase(player.m_20148_(), palId, reserved.generation);
            throw failure;
        }
    }

    /**
     * Returns a worker to storage. Pending admin edits are applied first so the checks below see
     * current data.
     */
    public static void retireStoredWorker(ServerPlayer player, UUID palId) {
        PalBaseAdmin.applyPending(player, palId);
        PalBaseSavedData.Base base = ownedBase(player, false);
        PalBaseSavedData.Worker worker = base.workers.get(palId);
        if (worker == null) {
            throw error("worker_missing");
        }
        // Refused while the worker holds cargo or a pickup or furnace token, since retiring would
        // lose those items.
        if (workerCargoCount(worker) != 0 || worker.pickupToken != null || worker.nativeToken != null) {
            throw error("retire_pending");
        }
        TrainerData data = TrainerData.get(player.f_8924_);
        TrainerData.PalRecord record = data.snapshot(player.m_20148_()).pals.get(palId);
        if (record == null || !record.assignedToBase || record.state != TrainerData.State.BASE
                && record.state != TrainerData.State.FAINTED) {
            throw error("worker_record");
        }
        // A fainted worker may have no live entity, so the entity id must match only in the BASE
        // state; the generation must match in both states.
        if (worker.generation != record.generation
                || record.state == TrainerData.State.BASE && !Objects.equals(worker.entityId, record.entityId)) {
            throw error("worker_identity");
        }
        ServerLevel level = baseLevel(player.f_8924_, base);
        Entity entity = level == null || record.entityId == null ? null : level.m_8791_(record.entityId);
        boolean exact = entity instanceof PalEntity pal
                && palId.equals(pal.getPalId()) && pal.getPalGeneration() == record.generation
                && player.m_20148_().equals(pal.getOwnerUUID());
        // The health ratio comes from the live body when it is an exact match. Example: 15 of 20
        // health stores 0.75. The max is floored at 1 to avoid dividing by zero; otherwise the
        // record's stored ratio is kept.
        float ratio = exact ? ((PalEntity) entity).m_21223_() / Math.max(1.0F, ((PalEntity) entity).m_21233_())
                : record.healthRatio;
        data.retireBase(player.m_20148_(), palId, record.generation, ratio, worker.hunger, worker.energy,
                worker.sanity);
        if (exact) {
            PalCombatController.clear((PalEntity) entity);
            entity.m_146870_();
        }
        base.workers.remove(palId);
        PalBaseSavedData.get(player.f_8924_).m_77762_();
    }

    /**
     * Tries 13 offsets around the origin, each at floor level and one block up, for 26 spots. A
     * spot needs to be inside the base, loaded, fluid-free, with a floor sturdy on top. The body
     * is moved there and accepted only if it fits inside the world border without colliding. The
     * body is left at the last position tried.
     */
    private static boolean findWorkerSpawn(ServerLevel level, PalBaseSavedData.Base base, PalEntity pal) {
        int[][] offsets = {{0, 0}, {0, -3}, {3, 0}, {0, 3}, {-3, 0}, {4, -4}, {-4, -4},
                {4, 4}, {-4, 4}, {0, -6}, {6, 0}, {0, 6}, {-6, 0}};
        for (int[] offset : offsets) {
            for (int rise = 0; rise <= 1; rise++) {
                BlockPos feet = base.origin.m_7918_(offset[0], rise, offset[1]);
                if (!base.contains(feet) || !level.m_46805_(feet)) {
                    continue;
                }
                BlockPos below = feet.m_7495_();
                if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)
                        || !level.m_6425_(feet).m_76178_()) {
                    continue;
                }
                pal.m_7678_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D, 0.0F, 0.0F);
                if (level.m_6857_().m_61935_(pal.m_20191_()) && level.m_45756_(pal, pal.m_20191_())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Farm ids go to PalFarmService. Bed stations go to assignBed. Other stations and workshops
     * require a loaded owned body and no cargo, pickup, furnace token or haul in progress.
     */
    public static void assignStation(ServerPlayer player, UUID palId, String stationId) {
        PalBaseSavedData.Base base = ownedBase(player, false);
        if (base.farms.containsKey(stationId)) {
            PalFarmService.assign(player, stationId, palId);
            return;
        }
        PalBaseSavedData.Worker worker = base.workers.get(palId);
        PalBaseSavedData.Station station = base.stations.get(stationId);
        PalBaseSavedData.Workshop workshop = base.workshops.get(stationId);
        if (worker == null || (station == null && workshop == null)) {
            throw error("assignment_unknown");
        }
        ServerLevel level = baseLevel(player.f_8924_, base);
        Entity entity = level == null || worker.entityId == null ? null : level.m_8791_(worker.entityId);
        if (!(entity instanceof PalEntity pal) || !player.m_20148_().equals(pal.getOwnerUUID())) {
            throw error("pal_loaded");
        }
        if (worker.cargoItem != null || worker.pickupToken != null || worker.nativeToken != null
                || !worker.haulWorkshopId.isEmpty()) {
            throw error("worker_pending");
        }
        if (station != null && station.kind.category() == BaseStationKind.Category.BED) {
            assignBed(player, palId, stationId);
            return;
        }
        if (station != null) {
            // A feed box with cooling enabled accepts any species with cooling skill, even one
            // that fails the normal station check.
            boolean cooling = station.kind == BaseStationKind.FEED_BOX && station.cooling != null
                    && station.cooling.enabled
                    && BaseWorkSuitability.level(pal.getSpeciesId().m_135815_(), "cooling") > 0;
            if (!cooling && !BaseStationWork.canUseStation(pal, "auto", station.kind)) {
                throw error("suitability");
            }
            // Counts workers bound to or currently working this station, not counting the one
            // being assigned. Reassigning a worker already there does not count against
            // maxWorkers.
            long occupied = base.workers.values().stream().filter(w -> (stationId.equals(w.stationId)
                    || stationId.equals(w.jobStationId)) && !w.palId.equals(palId)).count();
            if (occupied >= station.kind.maxWorkers()) {
                throw error("station_full");
            }
        } else {
            // A workshop takes one of four kinds of worker. The first is a transporter for any
            // kind except lightning_rod. The second is a handiwork or medicine worker for crafting
            // kinds. The third is an electricity generator for lightning_rod. The fourth is a
            // kindling worker for furnaces. Each role must be auto or the matching role, with
            // positive species skill.
            String species = pal.getSpeciesId().m_135815_();
            boolean capable = ("auto".equals(worker.role) || "transporting".equals(worker.role))
                    && BaseWorkSuitability.level(species, "transporting") > 0
                    && !"lightning_rod".equals(workshop.kind)
                    || BaseIndustryRecipes.craftWorkshop(workshop.kind) && (("auto".equals(worker.role) || "handiwork".equals(worker.role))
                    && BaseWorkSuitability.level(species, "handiwork") > 0
                    || ("auto".equals(worker.role) || "medicine".equals(worker.role))
                    && BaseWorkSuitability.level(species, "medicine") > 0)
                    || "lightning_rod".equals(workshop.kind)
                    && ("auto".equals(worker.role) || "generating_electricity".equals(worker.role))
                    && BaseWorkSuitability.level(species, "generating_electricity") > 0
                    || BaseIndustryRecipes.furnace(workshop.kind) && ("auto".equals(worker.role)
                    || "kindling".equals(worker.role)) && BaseWorkSuitability.level(species, "kindling") > 0;
            if (!capable) {
                throw error("station_unsuitable");
            }
        }
        // Binding to a station resets the role to auto and clears farm and job progress. Only
        // workshops leave jobStationId empty.
        worker.role = "auto";
        worker.stationId = stationId;
        BaseStationAssignments.assigned(base, worker, stationId);
        worker.farmId = "";
        PalFarmService.clearJob(worker);
        worker.jobStationId = station == null ? "" : stationId;
        worker.workTicks = 0.0D;
        PalBaseSavedData.get(player.f_8924_).m_77762_();
    }

    /**
     * Delegates to the same automatic resume that setWorkerRole uses for "auto".
     */
    public static void clearStationAssignment(ServerPlayer player, UUID palId) {
        BaseStationAssignments.resumeAutomatic(player, palId);
    }

    /**
     * Fixes a worker to one role. Switching clears station binding, cooling task, farm and job
     * progress, so the worker picks fresh work next tick.
     */
    public static void setWorkerRole(ServerPlayer player, UUID palId, String role) {
        if (!isRole(role)) {
            throw error("role_unknown");
        }
        PalBaseSavedData.Base base = ownedBase(player, false);
        PalBaseSavedData.Worker worker = base.workers.get(palId);
        if (worker == null) {
            throw error("worker_not_owned");
        }
        if (role.equals("auto")) {
            BaseStationAssignments.resumeAutomatic(player, palId);
            return;
        }
        // Setting the current role again changes nothing, even when a role change would otherwise
        // be blocked by pending work.
        if (worker.role.equals(role)) {
            return;
        }
        if (worker.cargoCount > 0 || worker.pickupToken != null || worker.nativeToken != null) {
            throw error("worker_pending");
        }
        TrainerData.PalRecord record = TrainerData.get(player.f_8924_).snapshot(player.m_20148_())
                .pals.get(palId);
        if (record == null || !record.assignedToBase) {
            throw error("worker_changed");
        }
        String species = new ResourceLocation(record.species).m_135815_();
        if (!"auto".equals(role) && BaseWorkSuitability.level(species, role) <= 0) {
            throw error("role_unsuitable");
        }
        worker.role = role;
        worker.coolingTask = null;
        worker.farmId = "";
        PalFarmService.clearJob(worker);
        worker.jobStationId = "";
        worker.stationId = "";
        worker.workTicks = 0.0D;
        PalBaseSavedData.get(player.f_8924_).m_77762_();
    }

    /**
     * The bed must be an active bed station whose structure is intact. The worker's loaded body
     * must fit it, and no other worker may already own it.
     */
    public static void assignBed(ServerPlayer player, UUID palId, String stationId) {
        PalBaseSavedData.Base base = ownedBase(player, false);
        PalBaseSavedData.Worker worker = base.workers.get(palId);
        PalBaseSavedData.Station station = base.stations.get(stationId);
        if (worker == null || station == null
                || station.kind.category() != BaseStationKind.Category.BED
                || !"active".equals(station.state)) {
            throw error("bed_unavailable");
        }
        ServerLevel level = baseLevel(player.f_8924_, base);
        if (level == null || !BaseStructureWorld.intact(level, base.owner, station.id, station.kind.id(),
                station.facing, station.pos)) {
            throw error("repair_bed");
        }
        if (worker.entityId == null || !(level.m_8791_(worker.entityId) instanceof PalEntity pal)
                || !BaseWorkerRest.fits(pal, station)) {
            throw BaseStationAccess.error("rest_size");
        }
        if (base.workers.values().stream().anyMatch(other -> other != worker && stationId.equals(other.bedId))) {
            throw error("bed_owned");
        }
        // Pending need and care targets are cleared so the worker re-evaluates rest with the new
        // bed.
        worker.bedId = stationId;
        worker.needAction = "";
        worker.careStationId = "";
        PalBaseSavedData.get(player.f_8924_).m_77762_();
    }

    /**
     * Clears the bed. A care target is cleared only if it was that bed.
     */
    public static void clearBed(ServerPlayer player, UUID palId) {
        PalBaseSavedData.Base base = ownedBase(player, false);
        PalBaseSavedData.Worker worker = base.workers.get(palId);
        if (worker == null) {
            throw error("worker_not_owned");
        }
        String oldBed = worker.bedId;
        worker.bedId = "";
        if (worker.careStationId.equals(oldBed)) {
            worker.careStationId = "";
        }
        PalBaseSavedData.get(player.f_8924_).m_77762_();
    }

    /**
     * Moves a station's food or buffered output into the player's inventory and returns the total
     * moved. It refuses while a supply is pending, and an earlier unfinished collection must
     * resume first.
     */
    public static int collect(ServerPlayer player, String stationId) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        if (base.farms.containsKey(stationId)) {
            return PalFarmService.collect(player, stationId, false);
        }
        PalBaseSavedData.Station station = stationNear(player, base, stationId);
        requireReady(player.m_284548_(), base, station);
        if (station.groveSupply != null) {
            PalGroveService.requireIdle(player, station);
        }
        if (station.supply != null) {
            throw error("supply_recover");
        }
        if (station.transfer != null && !resumeCollect(player, station)) {
            throw error("collection_receipt");
        }
        int moved = 0;
        // Bounded by 36 inventory slots plus one pass per supported food kind, since each step
        // moves one item id into one slot.
        for (int step = 0; step < 36 + BaseWorkerLife.supportedFoodCount(); step++) {
            int count = collectOne(player, station);
            if (count == 0) {
                return moved;
            }
            moved += count;
        }
        return moved;
    }

    /**
     * One step: pick the first food entry with stock, or the station's output and buffer. Find a
     * slot, record a Transfer, flush, write the tagged stack and resume. It returns 0 when nothing
     * is left or no slot fits, which ends the collect loop.
     */
    private static int collectOne(ServerPlayer player, PalBaseSavedData.Station station) {
        ResourceLocation itemId;
        int available;
        if (station.kind.category() == BaseStationKind.Category.FOOD) {
            Optional<Map.Entry<ResourceLocation, Integer>> first = station.food.entrySet().stream()
                    .filter(e -> e.getValue() > 0).findFirst();
            if (first.isEmpty()) {
                return 0;
            }
            itemId = first.get().getKey();
            available = first.get().getValue();
        } else {
            itemId = PalGroveService.output(station);
            available = station.buffer;
        }
        if (itemId == null || available <= 0) {
            return 0;
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
        if (item == Items.f_41852_) {
            throw error("output_unavailable", itemId);
        }
        int slot = firstFitSlot(player, item);
        if (slot < 0) {
            return 0;
        }
        ItemStack beforeStack = player.m_150109_().m_8020_(slot);
        int before = beforeStack.m_41613_();
        // Example: 10 in the buffer, a slot holding 60 of a 64-stack gives count 4; the slot
        // becomes 64 after the move.
        int count = Math.min(available, item.m_41459_() - before);
        PalBaseSavedData.Transfer transfer = new PalBaseSavedData.Transfer(UUID.randomUUID(),
                player.m_20148_(), itemId, slot, count, before);
        station.transfer = transfer;
        flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        ItemStack stack = beforeStack.m_41619_() ? new ItemStack(item, count) : beforeStack.m_41777_();
        stack.m_41764_(before + count);
        stack.m_41784_().m_128362_(RECEIPT, transfer.token);
        // The slot is read again after the flush and must still hold the same count and item
        // without NBT. A change during the save aborts before overwriting.
        ItemStack actual = player.m_150109_().m_8020_(slot);
        if (actual.m_41613_() != before || !actual.m_41619_()
                && (actual.m_41720_() != item || actual.m_41782_())) {
            throw error("collection_changed");
        }
        player.m_150109_().m_6836_(slot, stack);
        if (!resumeCollect(player, station)) {
            throw error("collection_receipt");
        }
        return count;
    }

    /**
     * Adds the held item to a crop station as its one seed or to a food station as stock, and
     * returns the count committed. An unfinished earlier supply is resumed instead, returning 0.
     */
    public static int supply(ServerPlayer player, String stationId) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        if (base.farms.containsKey(stationId)) {
            return PalFarmService.supply(player, stationId);
        }
        PalBaseSavedData.Station station = stationNear(player, base, stationId);
        requireReady(player.m_284548_(), base, station);
        if (station.transfer != null) {
            throw error("collection_recover");
        }
        if (station.supply != null) {
            if (!resumeSupply(player, station)) {
                throw error("supply_pending");
            }
            return 0;
        }
        boolean seed = station.kind.category() == BaseStationKind.Category.CROP;
        if (!seed && station.kind.category() != BaseStationKind.Category.FOOD) {
            throw error("supply_unsupported");
        }
        ItemStack selected = player.m_21205_();
        if (selected.m_41619_() || selected.m_41782_()) {
            throw error("plain_item");
        }
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(selected.m_41720_());
        // Crop stations accept only their own seed, and only while unseeded. Food stations accept
        // any supported food.
        if (seed ? !itemId.equals(station.kind.seed()) || station.seeded
                : !isSupportedFood(itemId)) {
            throw error("supply_incompatible");
        }
        // Example: food station stock 60, capacity 64, player holds 10, so count is 4 and after is
        // 6. A crop seed always uses 1.
        int count = seed ? 1 : Math.min(selected.m_41613_(), PalBaseSavedData.STOCK_CAPACITY - station.stock());
        if (count <= 0) {
            throw error("station_capacity");
        }
        int after = selected.m_41613_() - count;
        PalBaseSavedData.Supply supply = new PalBaseSavedData.Supply(UUID.randomUUID(), player.m_20148_(),
                itemId, count, after, seed);
        station.supply = supply;
        flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        ItemStack marked = after > 0 ? selected.m_41777_() : new ItemStack(Items.f_42516_);
        marked.m_41764_(Math.max(1, after));
        marked.m_41784_().m_128362_(RECEIPT, supply.token);
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, marked);
        if (!resumeSupply(player, station)) {
            throw error("supply_pending");
        }
        return count;
    }

    /**
     * Dismantling requires an empty, idle station that no worker uses as station, bed or care
     * target. Job bindings are cleared, which resets work progress.
     */
    public static void dismantleStation(ServerPlayer player, String stationId) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        if (base.farms.containsKey(stationId)) {
            PalFarmService.dismantle(player, stationId);
            return;
        }
        PalBaseSavedData.Station station = stationNear(player, base, stationId);
        if (station.stock() > 0 || station.transfer != null || station.supply != null
                || station.groveSupply != null
                || base.workers.values().stream().anyMatch(w -> stationId.equals(w.stationId)
                || stationId.equals(w.bedId) || stationId.equals(w.careStationId))) {
            throw error("dismantle_busy");
        }
        BaseStructureWorld.remove(player.m_284548_(), base.owner, stationId, station.kind.id(), station.facing,
                station.pos);
        for (PalBaseSavedData.Worker worker : base.workers.values()) {
            if (stationId.equals(worker.jobStationId)) {
                worker.jobStationId = "";
                worker.workTicks = 0;
            }
        }
        base.stations.remove(stationId);
        BaseStationAssignments.prune(base);
        PalBaseSavedData.get(player.f_8924_).m_77762_();
    }

    /**
     * After repair the state is set to "active". tick rechecks integrity every 20 ticks and sets
     * "damaged" again if the structure is still incomplete.
     */
    public static int repairStation(ServerPlayer player, String stationId) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        if (base.farms.containsKey(stationId)) {
            return PalFarmService.repair(player, stationId);
        }
        PalBaseSavedData.Station station = stationNear(player, base, stationId);
        int count = BaseStructureWorld.repair(player.m_284548_(), base.owner, stationId, station.kind.id(),
                station.facing, station.pos);
        station.state = "active";
        PalBaseSavedData.get(player.f_8924_).m_77762_();
        return count;
    }

    /**
     * Same as repairStation but for the palbox at the origin; the returned count comes from
     * BaseStructureWorld.repair.
     */
    public static int repairPalbox(ServerPlayer player) {
        PalBaseSavedData.Base base = ownedBase(player, true);
        requireNear(player, base.origin);
        int count = BaseStructureWorld.repair(player.m_284548_(), base.owner, "palbox", "palbox", base.palboxFacing,
                base.origin);
        base.palboxState = "active";
        PalBaseSavedData.get(player.f_8924_).m_77762_();
        return count;
    }

    public static void disband(ServerPlayer player) {
        PalboxManagement.retire(player, PalboxManagement.current(player));
    }

    /**
     * Each call runs farm and rotation ticks, then every base in a loaded dimension with a loaded
     * origin. Work is spread by the tick counter: admin reconcile every 20 or until first checked,
     * worker reconcile every 80, integrity and boundary every 20, production displays every 4.
     * Stations and workers are skipped while the palbox is not active.
     */
    public static void tick(MinecraftServer server) {
        PalFarmService.tick(server);
        BasePlacementItem.tickRotation(server);
        PalBaseSavedData data = PalBaseSavedData.get(server);
        for (PalBaseSavedData.Base base : data.bases.values()) {
            ServerLevel level = baseLevel(server, base);
            if (level == null || !level.m_46805_(base.origin)) {
                continue;
            }
            if (!base.adminEditsChecked || server.m_129921_() % 20 == 0) {
                PalBaseAdmin.reconcilePending(server, base);
            }
            if (server.m_129921_() % 80 == 0) {
                reconcileWorkers(server, data, base, level);
            }
            if (server.m_129921_() % 20 == 0) {
                if (!BaseStructureWorld.intact(level, base.owner, "palbox", "palbox", base.palboxFacing, base.origin)) {
                    base.palboxState = "damaged";
                    data.m_77762_();
                } else if (!"active".equals(base.palboxState)) {
                    base.palboxState = "active";
                    data.m_77762_();
                }
                BaseStructureWorld.boundaryVisible(level, base.owner, base.palboxFacing, base.origin,
                        base.boundaryVisible);
            }
            // A palbox that is not active pauses the whole base. Station displays are blanked with
            // -1, and no station or worker ticks run.
            if (!"active".equals(base.palboxState)) {
                for (PalBaseSavedData.Station station : base.stations.values()) {
                    if (!level.m_46805_(station.pos)
                            || !(level.m_7702_(station.pos) instanceof BaseStructureBlockEntity anchor)
                            || !base.owner.equals(anchor.owner()) || !station.id.equals(anchor.structureId())) {
                        continue;
                    }
                    anchor.displayStock(-1, 0, "");
                }
                continue;
            }
            BaseDefenseService.scan(base, level, server.m_129921_());
            for (PalBaseSavedData.Station station : base.stations.values()) {
                if (!level.m_46805_(station.pos)) {
                    continue;
                }
                // Only state changes are saved, so an intact base does not mark data dirty every
                // 20 ticks.
                if (server.m_129921_() % 20 == 0) {
                    String state = BaseStructureWorld.intact(level, base.owner, station.id, station.kind.id(),
                            station.facing, station.pos) ? "active" : "damaged";
                    if (!state.equals(station.state)) {
                        station.state = state;
                        data.m_77762_();
                    }
                }
                if (server.m_129921_() % 4 == 0
                        && station.kind.category() == BaseStationKind.Category.PRODUCTION
                        && level.m_7702_(station.pos) instanceof BaseStructureBlockEntity anchor
                        && base.owner.equals(anchor.owner()) && anchor.structureId().equals(station.id)) {
                    // Shows -1 while the station is inactive or a player transfer, player supply
                    // or grove supply is pending, so the display never shows a buffer that is
                    // being changed.
                    anchor.displayStock("active".equals(station.state) && station.transfer == null
                            && station.supply == null && station.groveSupply == null ? station.buffer : -1, PalBaseSavedData.STOCK_CAPACITY,
                            PalGroveService.output(station).toString());
                }
                if (!"active".equals(station.state)) {
                    continue;
                }
                if (station.kind == BaseStationKind.LOGGING_SITE) {
                    if (server.m_129921_() % 20 == 0 && PalGroveService.tickLoaded(level, base, station)) {
                        data.m_77762_();
                    }
                } else {
                    BaseStructureWorld.visualStage(level, base.owner, station.id,
                            station.kind.id(), station.facing, station.pos, BaseStationWork.visualStage(station));
                }
                // Growth ticks for every active station, logging sites included.
                if (BaseStationWork.tickGrowth(station)) {
                    data.m_77762_();
                }
            }
            // Workers are ordered by descending cooling rank so the highest-ranked ones claim
            // cooling tasks first; later workers see what earlier ones took this tick.
            for (PalBaseSavedData.Worker worker : base.workers.values().stream().sorted(Comparator.comparingInt(
                    (PalBaseSavedData.Worker sortedWorker) -> PalBaseCooling.rank(sortedWorker, level)).reversed()).toList()) {
                tickWorker(data, base, level, worker, server.m_129921_());
            }
            PalBaseCooling.tick(data, base, level, server.m_129921_());
        }
        PalBaseTerrain.tick(server);
    }

    /**
     * Matches every BASE-state, base-assigned trainer record without a pending admin flag to a
     * live body and a worker entry. It adopts a lone matching body, respawns after three proven
     * absences, and restores missing worker entries. Worker entries no longer backed by a record
     * are then pruned. Runs every 80 ticks, so three failed checks take at least 240 ticks.
     */
    private static void reconcileWorkers(MinecraftServer server, PalBaseSavedData bases,
            PalBaseSavedData.Base base, ServerLevel level) {
        TrainerData trainers = TrainerData.get(server);
        TrainerData.Trainer snapshot = trainers.snapshot(base.owner);
        for (TrainerData.PalRecord pal : snapshot.pals.values()) {
            if (pal.features.m_128441_("adminBasePending") || !pal.assignedToBase
                    || pal.state != TrainerData.State.BASE) {
                continue;
            }
            PalBaseSavedData.Worker worker = base.workers.get(pal.id);
            if (pal.entityId == null) {
                // A null entity id means a spawn was reserved but not confirmed. A body with
                // matching id, owner and generation within the 8, 3, 8 box around the origin is
                // adopted when it is the only one.
                List<PalEntity> candidates = level.m_6443_(PalEntity.class,
                        new AABB(base.origin).m_82377_(8.0D, 3.0D, 8.0D),
                        candidate -> pal.id.equals(candidate.getPalId())
                                && base.owner.equals(candidate.getOwnerUUID())
                                && pal.generation == candidate.getPalGeneration());
                if (candidates.size() == 1) {
                    PalEntity body = candidates.get(0);
                    trainers.confirmBase(base.owner, pal.id, pal.generation, body.m_20148_());
                    flushBase(bases, level);
                    if (worker == null) {
                        PalBaseSavedData.Worker restored = new PalBaseSavedData.Worker(pal.id,
                                body.m_20148_(), pal.generation, "auto");
                        restored.hunger = pal.hunger;
                        restored.energy = pal.energy;
                        restored.sanity = pal.sanity;
                        restored.lastPosition = body.m_20183_();
                        base.workers.put(pal.id, restored);
                    } else {
                        worker.entityId = body.m_20148_();
                        worker.generation = pal.generation;
                        worker.lastPosition = body.m_20183_();
                        worker.missingLoadedChecks = 0;
                    }
                    bases.m_77762_();
                    continue;
                }
                // No nearby candidate, but the worker's stored body still matches the record, so
                // that body is confirmed.
                if (candidates.isEmpty() && worker != null && worker.entityId != null
                        && worker.generation == pal.generation
                        && level.m_8791_(worker.entityId) instanceof PalEntity body
                        && pal.id.equals(body.getPalId()) && base.owner.equals(body.getOwnerUUID())
                        && pal.generation == body.getPalGeneration()) {
                    trainers.confirmBase(base.owner, pal.id, pal.generation, body.m_20148_());
                    continue;
                }
                // The record is one generation ahead of the worker: a reserved respawn never
                // spawned. After three consecutive proofs of absence, it is spawned under that
                // reserved generation.
                if (candidates.isEmpty() && worker != null
                        && pal.generation == worker.generation + 1
                        && proveLoadedAbsence(server, base, level, worker)
                        && ++worker.missingLoadedChecks >= 3) {
                    materializeReservedWorker(trainers, bases, base, level, pal, worker);
                    continue;
                }
                // Same generation but no body: after three proofs of absence, a new generation is
                // reserved and spawned.
                if (candidates.isEmpty() && worker != null
                        && pal.generation == worker.generation
                        && proveLoadedAbsence(server, base, level, worker)
                        && ++worker.missingLoadedChecks >= 3) {
                    rematerializeWorker(trainers, bases, base, level, pal, worker);
                }
                continue;
            }
            // With an entity id, the body must match id, owner and generation. A mismatch counts
            // toward respawn only when the worker still points at that same entity and generation.
            Entity entity = level.m_8791_(pal.entityId);
            boolean valid = entity instanceof PalEntity body && pal.id.equals(body.getPalId())
                    && base.owner.equals(body.getOwnerUUID())
                    && pal.generation == body.getPalGeneration();
            if (!valid) {
                if (worker != null && pal.entityId.equals(worker.entityId)
                        && pal.generation == worker.generation
                        && proveLoadedAbsence(server, base, level, worker)
                        && ++worker.missingLoadedChecks >= 3) {
                    rematerializeWorker(trainers, bases, base, level, pal, worker);
                }
                continue;
            }
            if (worker != null) {
                worker.missingLoadedChecks = 0;
            }
            // A valid body with no worker entry is restored as an auto worker, but only while the
            // base is below MAX_WORKERS.
            if (worker == null) {
                if (base.workers.size() < PalBaseSavedData.MAX_WORKERS) {
                    PalBaseSavedData.Worker restored = new PalBaseSavedData.Worker(pal.id, pal.entityId,
                            pal.generation, "auto");
                    restored.hunger = pal.hunger;
                    restored.energy = pal.energy;
                    restored.sanity = pal.sanity;
                    restored.lastPosition = entity.m_20183_();
                    base.workers.put(pal.id, restored);
                    bases.m_77762_();
                }
                continue;
            }
            if (pal.entityId.equals(worker.entityId) && pal.generation == worker.generation) {
                continue;
            }
            // The trainer record wins when it names a different body or generation than the worker
            // entry.
            worker.entityId = pal.entityId;
            worker.generation = pal.generation;
            worker.lastPosition = entity.m_20183_();
            bases.m_77762_();
        }
        TrainerData.Trainer after = trainers.snapshot(base.owner);
        Iterator<Map.Entry<UUID, PalBaseSavedData.Worker>> stale = base.workers.entrySet().iterator();
        while (stale.hasNext()) {
            Map.Entry<UUID, PalBaseSavedData.Worker> entry = stale.next();
            if (entry.getValue().adminEditPending) {
                continue;
            }
            TrainerData.PalRecord pal = after.pals.get(entry.getKey());
            // An entry is kept when its record is still base-assigned in BASE or FAINTED and
            // either the generation matches or a reserved next generation is waiting. It is also
            // kept while it holds cargo or a pickup or furnace token, so items in flight are never
            // dropped.
            if (pal != null && pal.assignedToBase && (pal.generation == entry.getValue().generation
                    || pal.state == TrainerData.State.BASE && pal.entityId == null
                    && pal.generation == entry.getValue().generation + 1)
                    && (pal.state == TrainerData.State.BASE || pal.state == TrainerData.State.FAINTED)
                    || entry.getValue().cargoCount > 0 || entry.getValue().pickupToken != null
                    || entry.getValue().nativeToken != null) {
                continue;
            }
            stale.remove();
            bases.m_77762_();
        }
    }

    /**
     * Ticks one worker. It needs a live owned body with the right pal id and generation, a
     * position inside the base, and not being carried or flying. Defense comes first, then
     * driveWorker. Needs advance every 20 ticks with the activity chosen, scaled by the care
     * station's recovery multiplier.
     */
    private static void tickWorker(PalBaseSavedData data, PalBaseSavedData.Base base, ServerLevel level,
            PalBaseSavedData.Worker worker, int tick) {
        if (worker.adminEditPending) {
            return;
        }
        if (worker.entityId == null) {
            return;
        }
        if (!(level.m_8791_(worker.entityId) instanceof PalEntity pal) || !pal.m_6084_()
                || !base.owner.equals(pal.getOwnerUUID()) || !worker.palId.equals(pal.getPalId())
                || worker.generation != 0 && worker.generation != pal.getPalGeneration()) {
            return;
        }
        // Seeing the body here resets the absence counter that reconcileWorkers builds toward a
        // respawn.
        worker.missingLoadedChecks = 0;
        pal.setHudFood((float) worker.hunger);
        worker.progressionEfficiency = PalTrainerAttributes.workSpeed(pal);
        if (!pal.m_20183_().equals(worker.lastPosition)) {
            worker.lastPosition = pal.m_20183_().m_7949_();
            data.m_77762_();
        }
        if (!base.contains(pal.m_20183_())) {
            BaseDefenseService.finish(pal);
            return;
        }
        // A carried or flying worker drops navigation, farm job and station contact so it does not
        // resume a stale task when set down.
        if (pal.m_20159_() || PalCarryService.isCarriedOrFlying(pal)) {
            BaseDefenseService.finish(pal);
            BaseWorkerNavigation.stopNavigation(pal);
            PalFarmService.clearJob(worker);
            BaseStationWork.clearWorkContact(worker);
            pal.setBaseWorkPose(PalEntity.BASE_POSE_NONE);
            return;
        }
        // While defending, the body keeps its combat target and work needs use the WORK rate.
        if (BaseDefenseService.work(base, level, worker, pal, tick)) {
            worker.visualWork = "";
            pal.setBaseWorkPose(PalEntity.BASE_POSE_NONE);
            if (tick % 20 == 0) {
                BaseWorkerLife.tick(worker, BaseWorkerLife.Activity.WORK, 1.0D);
                data.m_77762_();
            }
            return;
        }
        // The combat target is cleared each peaceful tick so base work is not interrupted by
        // leftover targeting.
        PalCombatController.clear(pal);
        pal.m_6710_(null);
        worker.visualWork = "";
        BaseWorkerLife.Activity activity = driveWorker(data, base, level, worker, pal, tick);
        pal.setBaseWorkPose(pose(worker, activity));
        if (tick % 20 == 0) {
            PalBaseSavedData.Station care = base.stations.get(worker.careStationId);
            double multiplier = care == null ? 1.0D
                    : BaseStructureGeometry.recoveryMultiplier(care.kind.id());
            BaseWorkerLife.tick(worker, activity, multiplier);
            data.m_77762_();
        }
    }

    /**
     * Walking with cargo uses the transport pose. Idle with station contact still counts shows the
     * work pose for the current visual work.
     */
    private static int pose(PalBaseSavedData.Worker worker, BaseWorkerLife.Activity activity) {
        return switch (activity) {
            case WALK -> worker.cargoItem == null ? PalEntity.BASE_POSE_WALK : PalEntity.BASE_POSE_TRANSPORT;
            case WORK -> workPose(worker.visualWork);
            case IDLE -> worker.contactTicks > 0 ? workPose(worker.visualWork) : PalEntity.BASE_POSE_NONE;
            case EAT -> PalEntity.BASE_POSE_EAT;
            case SLEEP -> PalEntity.BASE_POSE_SLEEP;
            case BATHE -> PalEntity.BASE_POSE_BATHE;
            default -> PalEntity.BASE_POSE_NONE;
        };
    }

    /**
     * Medicine reuses the handiwork pose; unknown or empty strings show no pose.
     */
    private static int workPose(String visualWork) {
        return switch (visualWork) {
            case "mining" -> PalEntity.BASE_POSE_MINING;
            case "logging" -> PalEntity.BASE_POSE_LOGGING;
            case "gathering" -> PalEntity.BASE_POSE_GATHERING;
            case "planting" -> PalEntity.BASE_POSE_PLANTING;
            case "watering" -> PalEntity.BASE_POSE_WATERING;
            case "medicine" -> PalEntity.BASE_POSE_HANDIWORK;
            case "handiwork" -> PalEntity.BASE_POSE_HANDIWORK;
            case "generating_electricity" -> PalEntity.BASE_POSE_ELECTRICITY;
            case "kindling" -> PalEntity.BASE_POSE_KINDLING;
            case "cooling" -> PalEntity.BASE_POSE_COOLING;
            default -> PalEntity.BASE_POSE_NONE;
        };
    }

    /**
     * Picks the first source of work in a fixed priority. Unfinished furnace and storage transfers
     * come first, then care. Cooling and farming follow, only when empty-handed. Electricity,
     * transport, workshop crafting and station work come last. A pending token makes the worker
     * idle until it is resolved, so no second transfer can start on top of it.
     */
    private static BaseWorkerLife.Activity driveWorker(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal, int tick) {
        if (worker.nativeToken != null) {
            BaseStationWork.clearWorkContact(worker);
            resumeNativeDelivery(data, base, level, worker);
            return BaseWorkerLife.Activity.IDLE;
        }
        if (worker.pickupToken != null) {
            BaseStationWork.clearWorkContact(worker);
            resumeFoodPickup(data, base, level, worker);
            return BaseWorkerLife.Activity.IDLE;
        }
        BaseWorkerLife.Activity care = BaseWorkerCare.tick(data, base, level, worker, pal, tick);
        if (care != null) {
            PalFarmService.clearJob(worker);
            BaseStationWork.clearWorkContact(worker);
            return care;
        }
        if (worker.cargoItem == null) {
            BaseWorkerLife.Activity cooling = PalBaseCooling.work(base, level, worker, pal, tick);
            if (cooling != null) {
                PalFarmService.clearJob(worker);
                BaseStationWork.clearWorkContact(worker);
                return cooling;
            }
            BaseWorkerLife.Activity farming = PalFarmService.tickWorker(data, base, level, worker, pal, tick);
            if (farming != null) {
                BaseStationWork.clearWorkContact(worker);
                return farming;
            }
        }
        BaseWorkerLife.Activity electricity = BaseElectricity.tick(data, base, level, worker, pal, tick);
        if (electricity != null) {
            BaseStationWork.clearWorkContact(worker);
            return electricity;
        }
        if (tickTransport(data, base, level, worker, pal)) {
            BaseStationWork.clearWorkContact(worker);
            // Transport reports WORK when a visual task was set, WALK while navigation is active,
            // otherwise IDLE.
            return !worker.visualWork.isEmpty() ? BaseWorkerLife.Activity.WORK : pal.m_21573_().m_26572_()
                    ? BaseWorkerLife.Activity.WALK : BaseWorkerLife.Activity.IDLE;
        }
        BaseWorkerLife.Activity industry = tickIndustryWork(data, base, level, worker, pal, tick);
        if (industry != null) {
            BaseStationWork.clearWorkContact(worker);
            return industry;
        }
        return BaseStationWork.tick(data, base, level, worker, pal);
    }

    /**
     * Advances the first ready workshop this worker may serve. The recipe must be non-thermal with
     * every ingredient deposited, output room for one result, and species skill in the recipe
     * role. Only one worker advances a workshop per tick, and the smithing table spends 0.05
     * electricity for double speed.
     */
    private static BaseWorkerLife.Activity tickIndustryWork(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal, int tick) {
        String species = pal.getSpeciesId().m_135815_();
        if (worker.cargoItem != null) {
            return null;
        }
        for (PalBaseSavedData.Workshop workshop : base.workshops.values()) {
            if (!BaseStationAssignments.allowed(worker, workshop.id)) {
                continue;
            }
            PalBaseSavedData.Active active = workshop.active;
            if (active == null || workshop.supply != null || !workshopReady(base, level, workshop)) {
                continue;
            }
            BaseIndustryRecipes.Recipe recipe = BaseIndustryRecipes.get(active.recipe);
            int skill = recipe == null ? 0 : BaseWorkSuitability.level(species, recipe.workRole());
            // Besides skill and role, every ingredient must be fully in escrow and the result must
            // fit under OUTPUT_CAPACITY.
            if (skill < 1 || !("auto".equals(worker.role) || recipe.workRole().equals(worker.role)) || recipe == null
                    || recipe.thermal() || recipe.ingredients().entrySet().stream().anyMatch(entry
                    -> active.materials.getOrDefault(entry.getKey(), 0) < entry.getValue())
                    || workshop.outputCount() + recipe.resultCount() > PalBaseSavedData.Workshop.OUTPUT_CAPACITY) {
                continue;
            }
            BaseStationAssignments.working(worker, workshop.id, tick);
            if (!BaseWorkerNavigation.arrive(pal, Vec3.m_82539_(workshop.approach))) {
                return BaseWorkerLife.Activity.WALK;
            }
            // Another worker already advanced this workshop on this tick, so a second worker only
            // waits.
            if (workshop.lastWorkedTick == tick) {
                return BaseWorkerLife.Activity.IDLE;
            }
            boolean powered = "smithing_table".equals(workshop.kind);
            if (powered && !BaseElectricity.spend(base, level, .05D)) {
                return BaseWorkerLife.Activity.IDLE;
            }
            workshop.lastWorkedTick = tick;
            worker.visualWork = recipe.workRole();
            // Progress is in seconds and grows by speed times efficiency divided by 20 each call.
            // Example: with speed and efficiency both 1, an unpowered table gains 0.05 per tick
            // and a 10-second recipe needs 200 ticks; powered needs 100.
            active.progress = Math.min(recipe.seconds(),
                    active.progress + (powered ? 2 : 1) * BaseStationWork.skillSpeed(skill)
                            * BaseWorkerLife.workEfficiency(worker) / 20D);
            // One finished unit decrements the head order. The order is removed at zero and the
            // next one activated, with fresh escrow.
            if (active.progress >= recipe.seconds()) {
                workshop.output.merge(recipe.result(), recipe.resultCount(), Integer::sum);
                PalBaseSavedData.Order head = workshop.queue.get(0);
                head.count--;
                if (head.count == 0) {
                    workshop.queue.remove(0);
                }
                workshop.active = null;
                activateWorkshop(workshop);
            }
            data.m_77762_();
            return BaseWorkerLife.Activity.WORK;
        }
        return null;
    }

    /**
     * True only while the workshop block is loaded, inside the base and still the same vanilla
     * block path it was linked as.
     */
    private static boolean workshopReady(PalBaseSavedData.Base base, ServerLevel level,
            PalBaseSavedData.Workshop workshop) {
        if (!level.m_46805_(workshop.pos) || !base.contains(workshop.pos)) {
            return false;
        }
        ResourceLocation block = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(workshop.pos).m_60734_());
        return "minecraft".equals(block.m_135827_()) && workshop.kind.equals(block.m_135815_());
    }

    /**
     * Returns true when the worker did or is doing transport work. Cargo is delivered first.
     * Workers without transport skill may only fetch industry materials. Otherwise workshop
     * output, furnace output, station buffers, industry materials and storage food are tried in
     * that order. Station buffers move straight into cargo, since no real inventory is touched.
     */
    private static boolean tickTransport(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal) {
        int skill = BaseWorkSuitability.level(pal.getSpeciesId().m_135815_(), "transporting");
        if (worker.cargoItem != null) {
            return deliverCargo(data, base, level, worker, pal);
        }
        // pickupIndustryMaterials still handles furnace fuel for kindling workers with no
        // transport skill; craft hauling inside it needs positive skill.
        if (skill <= 0) {
            return pickupIndustryMaterials(data, base, level, worker, pal, skill);
        }
        if (!("auto".equals(worker.role) || "transporting".equals(worker.role)
                || "kindling".equals(worker.role))) {
            return false;
        }
        boolean storageReady = storageContainer(level, base) != null;
        if (storageReady && pickupWorkshopOutput(data, base, level, worker, pal, skill)) {
            return true;
        }
        if (storageReady && pickupFurnaceOutput(data, base, level, worker, pal, skill)) {
            return true;
        }
        // Candidates need at least 2 buffered items and no pending transfer. The first one a
        // feeder can take breaks the loop. Otherwise the last eligible one is kept when storage
        // exists. Kindling workers skip station sourcing.
        PalBaseSavedData.Station source = null;
        if (!"kindling".equals(worker.role)) {
            for (PalBaseSavedData.Station candidate : base.stations.values()) {
                if (!BaseStationAssignments.allowed(worker, candidate.id) || (candidate.kind.category()
                        != BaseStationKind.Category.PRODUCTION
                        && candidate.kind.category() != BaseStationKind.Category.CROP)
                        || candidate.buffer < 2 || !"active".equals(candidate.state) || candidate.transfer != null
                        || candidate.supply != null || candidate.groveSupply != null || !level.m_46805_(candidate.pos)) {
                    continue;
                }
                boolean feederReady = isSupportedFood(PalGroveService.output(candidate))
                        && chooseFeeder(base, level, PalGroveService.output(candidate), 1) != null;
                if (!storageReady && !feederReady) {
                    continue;
                }
                source = candidate;
                if (feederReady) {
                    break;
                }
            }
        }
        if (source == null) {
            if (pickupIndustryMaterials(data, base, level, worker, pal, skill)) {
                return true;
            }
            if (!worker.stationId.isEmpty()) {
                return false;
            }
            return pickupFoodFromStorage(data, base, level, worker, pal, skill);
        }
        Vec3 pickup = BaseStationWork.outputPad(source);
        if (!BaseWorkerNavigation.arrive(pal, pickup)) {
            return true;
        }
        if (!BaseStructureWorld.intact(level, base.owner, source.id, source.kind.id(), source.facing, source.pos)) {
            return true;
        }
        // Load is capped at twice the skill and at 20. Example: skill 3 and buffer 15 gives 6.
        // Without storage, it is also capped by the chosen feeder's free room.
        int amount = Math.min(source.buffer, Math.min(20, 2 * skill));
        if (!storageReady) {
            PalBaseSavedData.Station feeder = chooseFeeder(base, level,
                    PalGroveService.output(source), 1);
            if (feeder == null) {
                return true;
            }
            amount = Math.min(amount, PalBaseSavedData.STOCK_CAPACITY - feeder.stock());
        }
        if (amount <= 0) {
            return true;
        }
        source.buffer -= amount;
        worker.cargoItem = PalGroveService.output(source);
        worker.cargoCount = amount;
        worker.deliveryToken = UUID.randomUUID();
        worker.workTicks = 0D;
        data.m_77762_();
        return true;
    }

    /**
     * Takes workshop output straight into cargo bound for storage. Output lives only in saved
     * data, so no receipt is needed.
     */
    private static boolean pickupWorkshopOutput(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal, int skill) {
        if (!"auto".equals(worker.role) && !"transporting".equals(worker.role)) {
            return false;
        }
        for (PalBaseSavedData.Workshop workshop : base.workshops.values()) {
            if (!BaseStationAssignments.allowed(worker, workshop.id) || !workshopReady(base, level, workshop)
                    || workshop.transfer != null) {
                continue;
            }
            Optional<Map.Entry<ResourceLocation, Integer>> output = workshop.output.entrySet().stream()
                    .filter(entry -> entry.getValue() > 0).findFirst();
            if (output.isEmpty()) {
                continue;
            }
            if (!BaseWorkerNavigation.arrive(pal, Vec3.m_82539_(workshop.approach))) {
                return true;
            }
            ResourceLocation item = output.get().getKey();
            int count = Math.min(output.get().getValue(), Math.min(20, 2 * skill));
            if (count == output.get().getValue()) {
                workshop.output.remove(item);
            } else {
                workshop.output.put(item, output.get().getValue() - count);
            }
            worker.cargoItem = item;
            worker.cargoCount = count;
            worker.deliveryToken = UUID.randomUUID();
            worker.cargoToStorage = true;
            worker.workTicks = 0D;
            data.m_77762_();
            return true;
        }
        return false;
    }

    /**
     * Takes from a furnace's output slot, slot 2, through the token pickup path.
     * pickupSourceWorkshopId makes pickupContainer target the furnace; it is cleared again when
     * the pickup cannot start.
     */
    private static boolean pickupFurnaceOutput(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal, int skill) {
        if (!"auto".equals(worker.role) && !"transporting".equals(worker.role)
                || storageContainer(level, base) == null) {
            return false;
        }
        for (PalBaseSavedData.Workshop workshop : base.workshops.values()) {
            if (!BaseIndustryRecipes.furnace(workshop.kind) || !workshopReady(base, level, workshop)
                    || !BaseStationAssignments.allowed(worker, workshop.id)) {
                continue;
            }
            Container furnace = furnaceContainer(level, workshop);
            if (furnace == null) {
                continue;
            }
            ItemStack output = furnace.m_8020_(2);
            if (output.m_41619_() || output.m_41782_() || output.m_41788_()) {
                continue;
            }
            ResourceLocation item = BuiltInRegistries.f_257033_.m_7981_(output.m_41720_());
            if (!BaseIndustryRecipes.item(item)) {
                continue;
            }
            if (!BaseWorkerNavigation.arrive(pal, Vec3.m_82539_(workshop.approach))) {
                return true;
            }
            int count = Math.min(output.m_41613_(), Math.min(20, 2 * skill));
            worker.pickupSourceWorkshopId = workshop.id;
            if (beginStoragePickup(data, base, level, worker, item, 2, count)) {
                return true;
            }
            worker.pickupSourceWorkshopId = "";
        }
        return false;
    }

    /**
     * Finds storage stacks that feed workshops. Furnaces go to pickupThermalMaterials. Crafting
     * workshops fetch the active order's missing ingredients. Amounts already carried or being
     * picked up by other workers for the same order are subtracted, so two workers do not fetch
     * the same shortfall.
     */
    private static boolean pickupIndustryMaterials(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal, int skill) {
        Container storage = storageContainer(level, base);
        if (storage == null) {
            return false;
        }
        for (PalBaseSavedData.Workshop workshop : base.workshops.values()) {
            if (!workshopReady(base, level, workshop) || workshop.supply != null
                    || !BaseStationAssignments.allowed(worker, workshop.id)) {
                continue;
            }
            if (!BaseIndustryRecipes.craftWorkshop(workshop.kind)) {
                if (pickupThermalMaterials(data, base, level, worker, pal, skill, workshop, storage)) {
                    return true;
                }
                continue;
            }
            if (skill <= 0 || !("auto".equals(worker.role) || "transporting".equals(worker.role))
                    || workshop.active == null) {
                continue;
            }
            PalBaseSavedData.Active active = workshop.active;
            BaseIndustryRecipes.Recipe recipe = BaseIndustryRecipes.get(active.recipe);
            if (recipe == null || recipe.thermal()) {
                continue;
            }
            for (Map.Entry<ResourceLocation, Integer> ingredient : recipe.ingredients().entrySet()) {
                ResourceLocation item = ingredient.getKey();
                int carried = 0;
                for (PalBaseSavedData.Worker other : base.workers.values()) {
                    if (other == worker || !workshop.id.equals(other.haulWorkshopId)
                            || !active.orderId.equals(other.haulOrderId)) {
                        continue;
                    }
                    ResourceLocation moving = other.cargoItem != null ? other.cargoItem
                            : other.pickupItem;
                    if (item.equals(moving)) {
                        carried += other.cargoItem != null ? other.cargoCount : other.pickupCount;
                    }
                }
                // Example: the recipe needs 8, 3 are deposited and another worker carries 2, so 3
                // are missing; with skill 1 this worker takes at most 2.
                int missing = ingredient.getValue() - active.materials.getOrDefault(item, 0) - carried;
                if (missing <= 0) {
                    continue;
                }
                // Only the first 54 storage slots are searched, here and in plainSlot and
                // pickupFoodFromStorage.
                for (int slot = 0; slot < Math.min(storage.m_6643_(), 54); slot++) {
                    ItemStack stack = storage.m_8020_(slot);
                    if (stack.m_41619_() || stack.m_41782_() || stack.m_41788_()
                            || !item.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))) {
                        continue;
                    }
                    Vec3 approach = storageApproach(level, base.storage, pal);
                    if (approach == null) {
                        return false;
                    }
                    if (!BaseWorkerNavigation.arrive(pal, approach)) {
                        return true;
                    }
                    int amount = Math.min(stack.m_41613_(), Math.min(missing, Math.min(20, 2 * skill)));
                    // Haul fields are set before the pickup so the resulting cargo is routed to
                    // this workshop. They are cleared again if the pickup does not start.
                    worker.haulWorkshopId = workshop.id;
                    worker.haulOrderId = active.orderId;
                    worker.haulPurpose = "craft";
                    if (beginStoragePickup(data, base, level, worker, item, slot, amount)) {
                        return true;
                    }
                    worker.haulPurpose = "";
                    worker.haulOrderId = "";
                    worker.haulWorkshopId = "";
                }
            }
        }
        return false;
    }

    /**
     * Serves one furnace. A kindling-capable worker brings one coal or charcoal when the fuel slot
     * is empty and there is input or queued work. A transporter brings input for the head thermal
     * order when the input slot is empty, less what other workers already haul for it.
     */
    private static boolean pickupThermalMaterials(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal, int skill,
            PalBaseSavedData.Workshop workshop, Container storage) {
        Container furnace = furnaceContainer(level, workshop);
        if (furnace == null) {
            return false;
        }
        boolean fuelRole = ("auto".equals(worker.role) || "kindling".equals(worker.role))
                && BaseWorkSuitability.level(pal.getSpeciesId().m_135815_(), "kindling") > 0;
        if (fuelRole && furnace.m_8020_(1).m_41619_()
                && (!furnace.m_8020_(0).m_41619_() || !workshop.queue.isEmpty())) {
            for (ResourceLocation fuel : List.of(id("minecraft:coal"), id("minecraft:charcoal"))) {
                int slot = plainSlot(storage, fuel);
                if (slot < 0) {
                    continue;
                }
                Vec3 approach = storageApproach(level, base.storage, pal);
                if (approach == null) {
                    return false;
                }
                if (!BaseWorkerNavigation.arrive(pal, approach)) {
                    return true;
                }
                worker.haulWorkshopId = workshop.id;
                worker.haulOrderId = "";
                worker.haulPurpose = "fuel";
                if (beginStoragePickup(data, base, level, worker, fuel, slot, 1)) {
                    return true;
                }
                worker.haulPurpose = "";
                worker.haulOrderId = "";
                worker.haulWorkshopId = "";
            }
        }
        if (skill <= 0 || !("auto".equals(worker.role) || "transporting".equals(worker.role))
                || !furnace.m_8020_(0).m_41619_() || workshop.queue.isEmpty()) {
            return false;
        }
        PalBaseSavedData.Order head = workshop.queue.get(0);
        BaseIndustryRecipes.Recipe recipe = BaseIndustryRecipes.get(head.recipe);
        if (recipe == null || !recipe.thermal() || !recipe.accepts(workshop.kind)) {
            return false;
        }
        // Thermal recipes are read as having a single ingredient; only the first key is hauled.
        ResourceLocation item = recipe.ingredients().keySet().iterator().next();
        int reserved = 0;
        for (PalBaseSavedData.Worker other : base.workers.values()) {
            if (other == worker || !workshop.id.equals(other.haulWorkshopId)
                    || !head.id.equals(other.haulOrderId)
                    || !"input".equals(other.haulPurpose)) {
                continue;
            }
            if (item.equals(other.cargoItem)) {
                reserved += other.cargoCount;
            } else if (item.equals(other.pickupItem)) {
                reserved += other.pickupCount;
            }
        }
        // Example: head count 5 with 2 already on the way leaves 3 wanted.
        int wanted = head.count - reserved;
        if (wanted <= 0) {
            return false;
        }
        int slot = plainSlot(storage, item);
        if (slot < 0) {
            return false;
        }
        Vec3 approach = storageApproach(level, base.storage, pal);
        if (approach == null) {
            return false;
        }
        if (!BaseWorkerNavigation.arrive(pal, approach)) {
            return true;
        }
        int amount = Math.min(storage.m_8020_(slot).m_41613_(),
                Math.min(wanted, Math.min(20, 2 * skill)));
        if (amount <= 0) {
            return false;
        }
        worker.haulWorkshopId = workshop.id;
        worker.haulOrderId = head.id;
        worker.haulPurpose = "input";
        if (beginStoragePickup(data, base, level, worker, item, slot, amount)) {
            return true;
        }
        worker.haulPurpose = "";
        worker.haulOrderId = "";
        worker.haulWorkshopId = "";
        return false;
    }

    /**
     * Returns the first untagged stack of the item within 54 slots, or -1.
     */
    private static int plainSlot(Container container, ResourceLocation item) {
        for (int slot = 0; slot < Math.min(container.m_6643_(), 54); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && !stack.m_41782_() && !stack.m_41788_()
                    && item.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Null unless the workshop is a loaded furnace kind whose block entity is still a three-slot
     * container.
     */
    private static Container furnaceContainer(ServerLevel level, PalBaseSavedData.Workshop workshop) {
        if (workshop == null || !BaseIndustryRecipes.furnace(workshop.kind)
                || !level.m_46805_(workshop.pos)) {
            return null;
        }
        return level.m_7702_(workshop.pos) instanceof Container container && container.m_6643_() == 3 ? container : null;
    }

    /**
     * Finds the first plain food stack in storage that some feeder can accept. After arriving it
     * reads the slot and feeder again, since either may change during the walk. The pickup is
     * capped by skill, 20 and the feeder's free room.
     */
    private static boolean pickupFoodFromStorage(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal, int skill) {
        Container storage = storageContainer(level, base);
        if (storage == null) {
            return false;
        }
        int slot = -1;
        ResourceLocation item = null;
        for (int index = 0; index < Math.min(storage.m_6643_(), 54); index++) {
            ItemStack stack = storage.m_8020_(index);
            if (stack.m_41619_() || stack.m_41782_() || stack.m_41788_()) {
                continue;
            }
            ResourceLocation candidate = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            if (isSupportedFood(candidate)
                    && chooseFeeder(base, level, candidate, 1) != null) {
                slot = index;
                item = candidate;
                break;
            }
        }
        if (slot < 0 || item == null) {
            return false;
        }
        Vec3 approach = storageApproach(level, base.storage, pal);
        if (approach == null) {
            return false;
        }
        if (!BaseWorkerNavigation.arrive(pal, approach)) {
            return true;
        }
        // Returning true while waiting keeps transport as the chosen activity, so the worker does
        // not fall through to other work this tick.
        ItemStack stack = storage.m_8020_(slot);
        if (stack.m_41619_() || stack.m_41782_() || stack.m_41788_()
                || !item.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))) {
            return true;
        }
        PalBaseSavedData.Station feeder = chooseFeeder(base, level, item, 1);
        if (feeder == null) {
            return true;
        }
        int amount = Math.min(stack.m_41613_(), Math.min(20, Math.min(2 * skill, PalBaseSavedData.STOCK_CAPACITY - feeder.stock())));
        if (amount <= 0) {
            return true;
        }
        beginStoragePickup(data, base, level, worker, item, slot, amount);
        return true;
    }

    /**
     * Starts a tokened take of amount items. It returns false, with nothing saved, unless the slot
     * holds a plain stack of the item with at least that many and amount is between 1 and 20. The
     * token and expected counts are flushed before resumeFoodPickup touches the container.
     */
    private static boolean beginStoragePickup(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, ResourceLocation item, int slot,
            int amount) {
        Container storage = pickupContainer(level, base, worker);
        if (storage == null || slot < 0 || slot >= storage.m_6643_()) {
            return false;
        }
        ItemStack stack = storage.m_8020_(slot);
        if (stack.m_41619_() || stack.m_41782_() || stack.m_41788_()
                || !item.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))
                || amount < 1 || amount > 20 || stack.m_41613_() < amount) {
            return false;
        }
        worker.pickupToken = UUID.randomUUID();
        worker.pickupItem = item;
        worker.pickupSlot = slot;
        worker.pickupBefore = stack.m_41613_();
        worker.pickupCount = amount;
        flushBase(data, level);
        resumeFoodPickup(data, base, level, worker);
        return true;
    }

    /**
     * Finishes a pickup in two phases. First the source slot is replaced with a tagged remainder,
     * or a tagged receipt item when it is emptied, and the cargo is recorded and committed. Then
     * the tag is stripped, or the receipt slot cleared, and the pickup fields reset. If a stop
     * happens between phases, the tag shows which phase had run.
     */
    private static void resumeFoodPickup(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker) {
        Container storage = pickupContainer(level, base, worker);
        if (storage == null || worker.pickupSlot >= storage.m_6643_()) {
            return;
        }
        ItemStack stack = storage.m_8020_(worker.pickupSlot);
        int after = worker.pickupBefore - worker.pickupCount;
        boolean source = !stack.m_41619_() && !stack.m_41782_() && !stack.m_41788_()
                && worker.pickupItem.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))
                && stack.m_41613_() == worker.pickupBefore;
        if (!worker.pickupCommitted) {
            if (source) {
                ItemStack marked;
                if (after == 0) {
                    // The receipt item comes from the registry by id; if that id is unregistered
                    // the pickup waits rather than emptying the slot untagged.
                    Item receipt = BuiltInRegistries.f_257033_
                            .m_7745_(id("palforge:supply_receipt"));
                    if (receipt == Items.f_41852_) {
                        return;
                    }
                    marked = new ItemStack(receipt);
                } else {
                    marked = stack.m_41777_();
                    marked.m_41764_(after);
                }
                marked.m_41784_().m_128362_(PICKUP_RECEIPT, worker.pickupToken);
                storage.m_6836_(worker.pickupSlot, marked);
                storage.m_6596_();
            } else if (!markedPickup(stack, worker.pickupToken, worker.pickupItem, after)) {
                return;
            }
            // Cargo becomes stored-bound only for furnace-output pickups; storage pickups keep
            // cargoToStorage false so feeders or workshops receive them.
            worker.cargoItem = worker.pickupItem;
            worker.cargoCount = worker.pickupCount;
            worker.deliveryToken = worker.pickupToken;
            worker.cargoToStorage = !worker.pickupSourceWorkshopId.isEmpty();
            worker.pickupCommitted = true;
            flushBase(data, level);
        }
        // Read again because the uncommitted phase above may have just replaced the stack.
        stack = storage.m_8020_(worker.pickupSlot);
        if (markedPickup(stack, worker.pickupToken, worker.pickupItem, after)) {
            if (after == 0) {
                storage.m_6836_(worker.pickupSlot, ItemStack.f_41583_);
            } else {
                ItemStack clean = stack.m_41777_();
                net.minecraft.nbt.CompoundTag tag = clean.m_41783_();
                if (tag == null) {
                    return;
                }
                tag.m_128473_(PICKUP_RECEIPT);
                if (tag.m_128456_()) {
                    clean.m_41751_(null);
                }
                storage.m_6836_(worker.pickupSlot, clean);
            }
            storage.m_6596_();
        } else if (after == 0 ? !stack.m_41619_() : stack.m_41619_() || stack.m_41782_()
                || stack.m_41788_() || !worker.pickupItem.equals(
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())) || stack.m_41613_() != after) {
            return;
        }
        worker.pickupToken = null;
        worker.pickupItem = null;
        worker.pickupCount = 0;
        worker.pickupBefore = 0;
        worker.pickupSlot = 0;
        worker.pickupCommitted = false;
        worker.pickupSourceWorkshopId = "";
        flushBase(data, level);
    }

    /**
     * Storage by default. A furnace-output pickup uses that workshop's furnace, or null when the
     * workshop is gone or not ready, which pauses the pickup.
     */
    private static Container pickupContainer(ServerLevel level, PalBaseSavedData.Base base,
            PalBaseSavedData.Worker worker) {
        if (worker.pickupSourceWorkshopId.isEmpty()) {
            return storageContainer(level, base);
        }
        PalBaseSavedData.Workshop workshop = base.workshops.get(worker.pickupSourceWorkshopId);
        return workshop == null || !workshopReady(base, level, workshop)
                ? null : furnaceContainer(level, workshop);
    }

    /**
     * Matches a pickup-tagged stack against the expected finished shape: one receipt item when
     * after is 0, otherwise the cargo item at count after.
     */
    private static boolean markedPickup(ItemStack stack, UUID token, ResourceLocation item, int after) {
        if (stack.m_41619_() || stack.m_41783_() == null
                || !stack.m_41783_().m_128403_(PICKUP_RECEIPT)
                || !token.equals(stack.m_41783_().m_128342_(PICKUP_RECEIPT))) {
            return false;
        }
        ResourceLocation actual = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return after == 0 ? actual.equals(id("palforge:supply_receipt")) && stack.m_41613_() == 1
                : actual.equals(item) && stack.m_41613_() == after;
    }

    /**
     * Marks the base data changed and then saves the server's level data storage at once, so a
     * token reaches disk before the world change it guards.
     */
    private static void flushBase(PalBaseSavedData data, ServerLevel level) {
        data.m_77762_();
        level.m_7654_().m_129783_().m_8895_().m_78151_();
    }

    /**
     * Delivers carried cargo. Food goes to a feeder unless it is bound for storage or a storage
     * insert already began. Otherwise it goes into the first empty accepting storage slot as a
     * tagged stack, which is committed and then untagged. Industry hauls are sent elsewhere. Each
     * branch returns true, keeping the worker on transport until the cargo is gone.
     */
    private static boolean deliverCargo(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal) {
        if (!worker.haulWorkshopId.isEmpty()) {
            return deliverIndustryCargo(data, base, level, worker, pal);
        }
        PalBaseSavedData.Station feeder = worker.cargoToStorage || worker.deliveryAttempted ? null
                : chooseFeeder(base, level, worker.cargoItem, 1);
        if (feeder != null) {
            if (!BaseWorkerNavigation.arrive(pal, BaseStationWork.outputPad(feeder))) {
                return true;
            }
            if (!BaseStructureWorld.intact(level, base.owner, feeder.id, feeder.kind.id(), feeder.facing,
                    feeder.pos)) {
                return true;
            }
            // Example: cargo 10 and feeder stock 60 of 64 delivers 4 and keeps 6 in cargo for
            // later trips.
            int count = Math.min(worker.cargoCount, PalBaseSavedData.STOCK_CAPACITY - feeder.stock());
            if (count <= 0) {
                return true;
            }
            feeder.food.merge(worker.cargoItem, count, Integer::sum);
            BaseCoolingData.reconcile(feeder);
            worker.cargoCount -= count;
            if (worker.cargoCount == 0) {
                clearCargo(worker);
            }
            data.m_77762_();
            return true;
        }
        Container storage = storageContainer(level, base);
        if (storage == null) {
            pal.m_21573_().m_26573_();
            return true;
        }
        Vec3 approach = storageApproach(level, base.storage, pal);
        if (approach == null) {
            pal.m_21573_().m_26573_();
            return true;
        }
        if (!BaseWorkerNavigation.arrive(pal, approach)) {
            return true;
        }
        // The token's stack is searched in every slot; when more than one matches, the last one
        // wins.
        int markedSlot = -1;
        for (int slot = 0; slot < storage.m_6643_(); slot++) {
            ItemStack present = storage.m_8020_(slot);
            net.minecraft.nbt.CompoundTag tag = present.m_41783_();
            if (tag != null && tag.m_128403_(RECEIPT) && worker.deliveryToken.equals(tag.m_128342_(RECEIPT))
                    && worker.cargoItem.equals(BuiltInRegistries.f_257033_.m_7981_(present.m_41720_()))) {
                markedSlot = slot;
            }
        }
        // With no tagged stack and no commit, a set deliveryAttempted means an insert was started
        // before a stop. The worker then waits instead of inserting a second copy.
        if (markedSlot < 0 && !worker.deliveryCommitted) {
            if (worker.deliveryAttempted) {
                return true;
            }
            Item item = BuiltInRegistries.f_257033_.m_7745_(worker.cargoItem);
            if (item == Items.f_41852_) {
                return true;
            }
            for (int slot = 0; slot < storage.m_6643_(); slot++) {
                if (!storage.m_8020_(slot).m_41619_()
                        || !storage.m_7013_(slot, new ItemStack(item))) {
                    continue;
                }
                // The attempt is flushed before the slot is written. The slot is read again after
                // the save, and a slot filled meanwhile cancels the attempt.
                worker.deliveryAttempted = true;
                flushBase(data, level);
                if (!storage.m_8020_(slot).m_41619_()) {
                    worker.deliveryAttempted = false;
                    flushBase(data, level);
                    return true;
                }
                ItemStack stack = new ItemStack(item, worker.cargoCount);
                stack.m_41784_().m_128362_(RECEIPT, worker.deliveryToken);
                storage.m_6836_(slot, stack);
                storage.m_6596_();
                // The recursive call finds the new tagged slot, commits the delivery, strips the
                // tag and clears the cargo in the same tick.
                deliverCargo(data, base, level, worker, pal);
                return true;
            }
            pal.m_21573_().m_26573_();
            return true;
        }
        // Committed means the stack is counted as delivered. After that, a missing tag only skips
        // stripping, and the cargo is still cleared.
        if (!worker.deliveryCommitted) {
            worker.deliveryCommitted = true;
            flushBase(data, level);
        }
        if (markedSlot >= 0) {
            ItemStack clean = storage.m_8020_(markedSlot).m_41777_();
            net.minecraft.nbt.CompoundTag tag = clean.m_41783_();
            if (tag == null) {
                return true;
            }
            tag.m_128473_(RECEIPT);
            if (tag.m_128456_()) {
                clean.m_41751_(null);
            }
            storage.m_6836_(markedSlot, clean);
            storage.m_6596_();
        }
        clearCargo(worker);
        flushBase(data, level);
        return true;
    }

    /**
     * Crafting hauls deposit straight into the active order's escrow, capped at what is still
     * missing. Leftover cargo keeps its item with the haul cleared, so the next tick delivers it
     * to a feeder or storage. A stale haul whose order is no longer active is dropped the same
     * way.
     */
    private static boolean deliverIndustryCargo(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal) {
        PalBaseSavedData.Workshop workshop = base.workshops.get(worker.haulWorkshopId);
        if ("input".equals(worker.haulPurpose) || "fuel".equals(worker.haulPurpose)) {
            return deliverNativeCargo(data, base, level, worker, pal, workshop);
        }
        PalBaseSavedData.Active active = workshop == null ? null : workshop.active;
        if (workshop == null || active == null || !"craft".equals(worker.haulPurpose)
                || !active.orderId.equals(worker.haulOrderId)) {
            worker.haulPurpose = "";
            worker.haulOrderId = "";
            worker.haulWorkshopId = "";
            data.m_77762_();
            return true;
        }
        if (!workshopReady(base, level, workshop)) {
            return true;
        }
        if (!BaseWorkerNavigation.arrive(pal, Vec3.m_82539_(workshop.approach))) {
            return true;
        }
        BaseIndustryRecipes.Recipe recipe = BaseIndustryRecipes.get(active.recipe);
        int missing = recipe == null ? 0 : recipe.ingredients().getOrDefault(worker.cargoItem, 0)
                - active.materials.getOrDefault(worker.cargoItem, 0);
        if (missing > 0) {
            int deposit = Math.min(missing, worker.cargoCount);
            active.materials.merge(worker.cargoItem, deposit, Integer::sum);
            worker.cargoCount -= deposit;
            if (worker.cargoCount == 0) {
                clearCargo(worker);
            }
        }
        worker.haulPurpose = "";
        worker.haulOrderId = "";
        worker.haulWorkshopId = "";
        data.m_77762_();
        return true;
    }

    /**
     * Loads a furnace slot: 0 for input, 1 for fuel. The slot must be empty and, for input, the
     * head order must still be this haul's thermal order. The token is flushed before the tagged
     * stack is placed, and resumeNativeDelivery then commits and untags it.
     */
    private static boolean deliverNativeCargo(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal,
            PalBaseSavedData.Workshop workshop) {
        if (workshop == null || !workshopReady(base, level, workshop)) {
            return true;
        }
        Container furnace = furnaceContainer(level, workshop);
        if (furnace == null) {
            return true;
        }
        if (!BaseWorkerNavigation.arrive(pal, Vec3.m_82539_(workshop.approach))) {
            return true;
        }
        int slot = "input".equals(worker.haulPurpose) ? 0 : 1;
        // Fuel loading waits a service time from BaseKatressPartner, counted in workTicks, and
        // shows the kindling pose while waiting.
        if (slot == 1 && worker.workTicks < BaseKatressPartner.fuelServiceTicks(base, level, worker, pal)) {
            worker.workTicks++;
            worker.visualWork = "kindling";
            data.m_77762_();
            return true;
        }
        worker.workTicks = 0D;
        if (!furnace.m_8020_(slot).m_41619_()) {
            worker.haulPurpose = "";
            worker.haulOrderId = "";
            worker.haulWorkshopId = "";
            data.m_77762_();
            return true;
        }
        if (slot == 0) {
            PalBaseSavedData.Order head = workshop.queue.isEmpty() ? null : workshop.queue.get(0);
            BaseIndustryRecipes.Recipe recipe = head == null ? null : BaseIndustryRecipes.get(head.recipe);
            if (head == null || !head.id.equals(worker.haulOrderId) || recipe == null
                    || !recipe.thermal() || !recipe.ingredients().containsKey(worker.cargoItem)) {
                worker.haulPurpose = "";
                worker.haulOrderId = "";
                worker.haulWorkshopId = "";
                data.m_77762_();
                return true;
            }
        }
        // Fuel is loaded one at a time; input loads up to the head order count. Example: cargo 6
        // for an order of 4 places 4 and keeps 2.
        int count = Math.min(worker.cargoCount,
                slot == 1 ? 1 : workshop.queue.get(0).count);
        if (count < 1) {
            return true;
        }
        worker.nativeToken = UUID.randomUUID();
        worker.nativeWorkshopId = workshop.id;
        worker.nativeItem = worker.cargoItem;
        worker.nativeSlot = slot;
        worker.nativeCount = count;
        worker.nativeCommitted = false;
        flushBase(data, level);
        // The slot is checked again after the save so an item placed during the flush is not
        // overwritten.
        if (!furnace.m_8020_(slot).m_41619_()) {
            return true;
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(worker.nativeItem);
        if (item == Items.f_41852_) {
            return true;
        }
        ItemStack inserted = new ItemStack(item, count);
        inserted.m_41784_().m_128362_(NATIVE_RECEIPT, worker.nativeToken);
        furnace.m_6836_(slot, inserted);
        furnace.m_6596_();
        resumeNativeDelivery(data, base, level, worker);
        return true;
    }

    /**
     * Finishes a furnace load. Before commit, the tagged stack must be in the expected slot with
     * the exact count, and the cargo must still cover it. The input order count and cargo are then
     * reduced once. After commit, every tagged stack in the furnace is untagged, even one the
     * furnace has since moved, and all furnace and haul fields are cleared.
     */
    private static void resumeNativeDelivery(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker) {
        PalBaseSavedData.Workshop workshop = base.workshops.get(worker.nativeWorkshopId);
        if (workshop == null || !workshopReady(base, level, workshop)) {
            return;
        }
        Container furnace = furnaceContainer(level, workshop);
        if (furnace == null) {
            return;
        }
        ItemStack slotStack = furnace.m_8020_(worker.nativeSlot);
        boolean witnessed = hasNativeReceipt(slotStack, worker.nativeToken,
                worker.nativeItem, worker.nativeCount);
        // witnessed checks only the expected slot with the exact count, while the search below
        // accepts the tag in any slot at any count.
        if (!worker.nativeCommitted) {
            // A token with no tagged stack in any slot was saved but the stack never went in (the
            // server stopped in between): the token is dropped so the cargo is delivered again.
            boolean placed = false;
            for (int slot = 0; slot < furnace.m_6643_(); slot++) {
                ItemStack stack = furnace.m_8020_(slot);
                placed |= hasNativeReceipt(stack, worker.nativeToken, worker.nativeItem, stack.m_41613_());
            }
            if (!placed) {
                worker.nativeToken = null;
                worker.nativeWorkshopId = "";
                worker.nativeItem = null;
                worker.nativeCount = 0;
                worker.nativeSlot = 0;
                flushBase(data, level);
                return;
            }
            if (!witnessed || !worker.nativeWorkshopId.equals(worker.haulWorkshopId)
                    || worker.cargoItem == null || !worker.cargoItem.equals(worker.nativeItem)
                    || worker.cargoCount < worker.nativeCount) {
                return;
            }
            if (worker.nativeSlot == 0) {
                PalBaseSavedData.Order head = workshop.queue.isEmpty() ? null : workshop.queue.get(0);
                if (head == null || !head.id.equals(worker.haulOrderId)
                        || head.count < worker.nativeCount) {
                    return;
                }
                // Input loaded into the furnace consumes order units directly. Example: order
                // count 4 with 4 placed removes the order from the queue.
                head.count -= worker.nativeCount;
                if (head.count == 0) {
                    workshop.queue.remove(0);
                }
            }
            worker.cargoCount -= worker.nativeCount;
            if (worker.cargoCount == 0) {
                clearCargo(worker);
            }
            worker.nativeCommitted = true;
            flushBase(data, level);
        }
        for (int slot = 0; slot < furnace.m_6643_(); slot++) {
            ItemStack stack = furnace.m_8020_(slot);
            if (!hasNativeReceipt(stack, worker.nativeToken, worker.nativeItem, stack.m_41613_())) {
                continue;
            }
            ItemStack clean = stack.m_41777_();
            net.minecraft.nbt.CompoundTag tag = clean.m_41783_();
            if (tag == null) {
                return;
            }
            tag.m_128473_(NATIVE_RECEIPT);
            if (tag.m_128456_()) {
                clean.m_41751_(null);
            }
            furnace.m_6836_(slot, clean);
            furnace.m_6596_();
        }
        worker.nativeToken = null;
        worker.nativeWorkshopId = "";
        worker.nativeItem = null;
        worker.nativeCount = 0;
        worker.nativeSlot = 0;
        worker.nativeCommitted = false;
        worker.haulPurpose = "";
        worker.haulOrderId = "";
        worker.haulWorkshopId = "";
        flushBase(data, level);
    }

    /**
     * Any mismatch, including a null token or item, returns false, so a missing token never
     * matches an untagged stack.
     */
    private static boolean hasNativeReceipt(ItemStack stack, UUID token, ResourceLocation item, int count) {
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        return !stack.m_41619_() && token != null && item != null && tag != null
                && tag.m_128403_(NATIVE_RECEIPT) && token.equals(tag.m_128342_(NATIVE_RECEIPT))
                && item.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))
                && stack.m_41613_() == count;
    }

    /**
     * Returns the first active, loaded food station with no pending transfer or supply that has
     * room for count more items, in map order. Non-food items return null.
     */
    private static PalBaseSavedData.Station chooseFeeder(PalBaseSavedData.Base base,
            ServerLevel level, ResourceLocation item, int count) {
        if (!isSupportedFood(item)) {
            return null;
        }
        for (PalBaseSavedData.Station station : base.stations.values()) {
            if (station.kind.category() == BaseStationKind.Category.FOOD
                    && "active".equals(station.state) && level.m_46805_(station.pos)
                    && station.transfer == null && station.supply == null
                    && station.stock() + count <= PalBaseSavedData.STOCK_CAPACITY) {
                return station;
            }
        }
        return null;
    }

    /**
     * Null when no storage is linked, the chunk is unloaded, the block type changed since linking,
     * or no container block entity is present.
     */
    private static Container storageContainer(ServerLevel level, PalBaseSavedData.Base base) {
        if (base.storage == null || base.storageType == null || !level.m_46805_(base.storage)
                || !base.storageType.equals(BuiltInRegistries.f_256975_.m_7981_(
                level.m_8055_(base.storage).m_60734_()))) {
            return null;
        }
        return level.m_7702_(base.storage) instanceof Container container ? container : null;
    }

    /**
     * Tries a point on each side of the storage block, offset by a distance scaled to the pal's
     * width. A point needs to be inside defense bounds, loaded and strictly supported. Every block
     * under the moved body must be loaded and fluid-free, with no collision. The point nearest the
     * pal wins; a non-finite offset gives null.
     */
    private static Vec3 storageApproach(ServerLevel level, BlockPos storage, PalEntity pal) {
        Vec3 best = null;
        double distance = Double.POSITIVE_INFINITY;
        double offset = BaseWorkerMotionRules.storageSideOffset(pal.m_20205_());
        if (!Double.isFinite(offset)) {
            return null;
        }
        Vec3 center = Vec3.m_82539_(storage);
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] side : sides) {
            Vec3 target = center.m_82520_(side[0] * offset, 0.0D, side[1] * offset);
            BlockPos feet = BlockPos.m_274446_(target);
            if (!BaseDefenseService.contains(pal, target) || !level.m_46805_(feet)
                    || !BaseWorkerNavigation.strictSupport(pal, target)) {
                continue;
            }
            AABB body = pal.m_20191_().m_82383_(target.m_82546_(pal.m_20182_()));
            boolean dry = true;
            for (BlockPos cell : BlockPos.m_121940_(
                    BlockPos.m_274561_(body.f_82288_ + .001D, target.f_82480_, body.f_82290_ + .001D),
                    BlockPos.m_274561_(body.f_82291_ - .001D, target.f_82480_, body.f_82293_ - .001D))) {
                if (!level.m_46805_(cell) || !level.m_6425_(cell).m_76178_()) {
                    dry = false;
                    break;
                }
            }
            if (!dry || !level.m_45756_(pal, body)) {
                continue;
            }
            double targetDistance = pal.m_20182_().m_82557_(target);
            if (targetDistance < distance) {
                best = target;
                distance = targetDistance;
            }
        }
        return best;
    }

    /**
     * Resets every cargo and delivery field together so no delivery flag outlives its cargo.
     */
    private static void clearCargo(PalBaseSavedData.Worker worker) {
        worker.cargoItem = null;
        worker.cargoCount = 0;
        worker.deliveryToken = null;
        worker.cargoToStorage = false;
        worker.deliveryAttempted = false;
        worker.deliveryCommitted = false;
    }

    /**
     * sameDimension makes world-touching actions fail when the player is in another dimension.
     * Data-only edits pass false.
     */
    private static PalBaseSavedData.Base ownedBase(ServerPlayer player, boolean sameDimension) {
        PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        if (base == null) {
            throw error("base_missing");
        }
        if (sameDimension && !base.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
            throw error("dimension");
        }
        return base;
    }

    /**
     * The player must be near any part of the station, not just its anchor, and the anchor chunk
     * must be loaded.
     */
    private static PalBaseSavedData.Station stationNear(ServerPlayer player,
            PalBaseSavedData.Base base, String stationId) {
        PalBaseSavedData.Station station = base.stations.get(stationId);
        if (station == null) {
            throw error("station_unknown");
        }
        boolean nearMember = BaseStructureGeometry.parts(station.kind.id(), station.facing).stream()
                .map(part -> station.pos.m_121955_(part.offset()))
                .anyMatch(pos -> player.m_20238_(Vec3.m_82512_(pos)) <= 36.0D);
        if (!nearMember) {
            throw error("station_near");
        }
        if (!player.m_284548_().m_46805_(station.pos)) {
            throw error("station_loaded");
        }
        return station;
    }

    /**
     * Both the saved state and a live integrity check must pass, since the state is refreshed only
     * every 20 ticks.
     */
    private static void requireReady(ServerLevel level, PalBaseSavedData.Base base,
            PalBaseSavedData.Station station) {
        if (!"active".equals(station.state) || !BaseStructureWorld.intact(level, base.owner, station.id,
                station.kind.id(), station.facing, station.pos)) {
            throw error("station_intact");
        }
    }

    /**
     * Null when the base's dimension is not loaded on this server.
     */
    private static ServerLevel baseLevel(MinecraftServer server, PalBaseSavedData.Base base) {
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, base.dimension));
    }

    /**
     * Compared with 64.0 against the block's centre, a looser limit than the 36.0 used for palbox
     * and station access.
     */
    private static void requireNear(ServerPlayer player, BlockPos pos) {
        if (player.m_20238_(Vec3.m_82512_(pos)) > 64.0D) {
            throw error("distance");
        }
    }

    /**
     * Scans the 36 main inventory slots for the first empty slot or untagged, non-full stack of
     * the item. Earlier slots win, so the hotbar fills first when it has room.
     */
    private static int firstFitSlot(ServerPlayer player, Item item) {
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_() || stack.m_41720_() == item && !stack.m_41782_()
                    && stack.m_41613_() < item.m_41459_()) {
                return slot;
            }
        }
        return -1;
    }

    private static int workerCargoCount(PalBaseSavedData.Worker worker) {
        return worker.cargoCount;
    }

    /**
     * Finishes a station collection. It needs exactly one tagged slot holding the expected item at
     * before plus count. Food entries or the buffer are reduced once; a food entry exactly used up
     * is removed and cooling data reconciled. Then the tag is stripped and the transfer dropped.
     * False keeps the record for a later try.
     */
    private static boolean resumeCollect(ServerPlayer player, PalBaseSavedData.Station station) {
        PalBaseSavedData.Transfer transfer = station.transfer;
        if (transfer == null || !transfer.player.equals(player.m_20148_())) {
            return false;
        }
        List<Integer> marked = receiptSlots(player, transfer.token);
        if (marked.size() != 1) {
            return false;
        }
        ItemStack stack = player.m_150109_().m_8020_(marked.get(0));
        if (!BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(transfer.item)
                || stack.m_41613_() != transfer.before + transfer.count) {
            return false;
        }
        if (!transfer.committed) {
            if (station.kind.category() == BaseStationKind.Category.FOOD) {
                int before = station.food.getOrDefault(transfer.item, 0);
                if (before < transfer.count) {
                    return false;
                }
                if (before == transfer.count) {
                    station.food.remove(transfer.item);
                } else {
                    station.food.put(transfer.item, before - transfer.count);
                }
                BaseCoolingData.reconcile(station);
            } else {
                if (station.buffer < transfer.count) {
                    return false;
                }
                station.buffer -= transfer.count;
            }
            transfer.committed = true;
            flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        }
        removeReceipt(stack);
        player.m_150109_().m_6836_(marked.get(0), stack);
        station.transfer = null;
        flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        return true;
    }

    /**
     * Finishes a station supply. The held slot must still show the tagged remainder or
     * placeholder. The seed or food is committed once if the station can still take it, the
     * placeholder is cleared or the tag stripped, and the supply dropped.
     */
    private static boolean resumeSupply(ServerPlayer player, PalBaseSavedData.Station station) {
        PalBaseSavedData.Supply supply = station.supply;
        if (supply == null || !supply.player.equals(player.m_20148_())) {
            return false;
        }
        List<Integer> marked = receiptSlots(player, supply.token);
        if (marked.size() != 1) {
            return false;
        }
        ItemStack stack = player.m_150109_().m_8020_(marked.get(0));
        Item expected = supply.after == 0 ? Items.f_42516_
                : BuiltInRegistries.f_257033_.m_7745_(supply.item);
        if (stack.m_41720_() != expected || stack.m_41613_() != Math.max(1, supply.after)) {
            return false;
        }
        if (!supply.committed) {
            if (supply.seed) {
                if (station.seeded || !supply.item.equals(station.kind.seed())) {
                    return false;
                }
                station.seeded = true;
            } else {
                if (!isSupportedFood(supply.item)
                        || station.stock() + supply.count > PalBaseSavedData.STOCK_CAPACITY) {
                    return false;
                }
                station.food.merge(supply.item, supply.count, Integer::sum);
                BaseCoolingData.reconcile(station);
            }
            supply.committed = true;
            flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        }
        if (supply.after == 0) {
            player.m_150109_().m_6836_(marked.get(0), ItemStack.f_41583_);
        } else {
            removeReceipt(stack);
            player.m_150109_().m_6836_(marked.get(0), stack);
        }
        station.supply = null;
        flushBase(PalBaseSavedData.get(player.f_8924_), player.m_284548_());
        return true;
    }

    /**
     * Returns every one of the 36 main slots carrying the token. Callers require exactly one, so a
     * duplicated tagged stack blocks the resume instead of being counted twice.
     */
    private static List<Integer> receiptSlots(ServerPlayer player, UUID token) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
            if (tag != null && tag.m_128403_(RECEIPT) && token.equals(tag.m_128342_(RECEIPT))) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /**
     * Removes the whole tag when the receipt was its only entry, leaving a plain stack.
     */
    private static void removeReceipt(ItemStack stack) {
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }
        tag.m_128473_(RECEIPT);
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }

    /**
     * Returns rather than throws so callers write "throw error(...)"; every key gets the
     * "evbeza.base.error." prefix.
     */
    private static IllegalArgumentException error(String key, Object... arguments) {
        return new BaseProgressionException("evbeza.base.error." + key, arguments);
    }
}
