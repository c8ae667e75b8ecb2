/*
 * Keeps every player's base in one world save record and rebuilds it from NBT under strict checks.
 * get fetches the record from the server's level data storage under a fixed key, creating it when
 * absent. load turns each stored row into a Base through Base.load, which loads and cross-checks
 * stations, workshops, farms and workers in that order. Any row that throws is kept verbatim in a
 * rejected list instead of being lost, and m_7176_ writes both lists back. Linked maps keep
 * insertion order, so saved lists come out in the order entries were loaded or added.
 */
package com.evbeza.common.base;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class PalBaseSavedData extends SavedData {
  /**
   * Storage key for the record; flushVerified also builds the on-disk file name from it, so
   * changing it moves both the lookup and the file that is read back.
   */
  private static final String KEY = "palforge_bases_v1";
  /**
   * Horizontal half-width of a base box: a base spans origin ±24 on x and z, 49 blocks across.
   */
  static final int RADIUS = 24;
  static final int MAX_WORKERS = 5;
  static final int MAX_STATIONS = 24;
  static final int MAX_WORKSHOPS = 4;
  static final int MAX_PRODUCTION = 4;
  /**
   * Upper bound for a station's buffer, for each food entry and for the summed food of one
   * station.
   */
  static final int STOCK_CAPACITY = 1728;
  /**
   * Keyed by owner, so each owner has at most one base; load rejects a second row for an owner
   * already present.
   */
  final Map<UUID, Base> bases = new LinkedHashMap<>();
  /**
   * Rows that failed to load, kept so they are saved again rather than silently lost.
   */
  private final ListTag rejected = new ListTag();

  /**
   * Called with PalBaseSavedData::load when a stored record exists and with the no-argument
   * constructor otherwise, so callers always get a usable instance.
   */
  public static PalBaseSavedData get(MinecraftServer server) {
    return server.m_129783_().m_8895_().m_164861_(
        PalBaseSavedData::load, PalBaseSavedData::new, KEY);
  }

  // Writes the data to disk right away and reads the file back to confirm it matches memory.
  static void flushVerified(MinecraftServer server) {
    // The expected compound is built from memory before the write, so the comparison checks
    // exactly the state that was meant to be saved.
    var data = get(server);
    data.m_77762_();
    var expected = data.m_7176_(new CompoundTag());
    server.m_129783_().m_8895_().m_78151_();
    // The file is read back from the world's data folder and its "data" compound is compared with
    // the expected tag; any difference is turned into an IOException so both paths end in the same
    // handler.
    Path file = server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(KEY + ".dat");
    try {
      CompoundTag actual = NbtIo.m_128937_(file.toFile()).m_128469_("data");
      if (!expected.equals(actual)) throw new IOException("Saved base receipt differs from memory");
    } catch (IOException failure) {
      // The failure path makes the same call as before the write, so the data is still flagged for
      // saving, and then rethrows with the cause attached.
      data.m_77762_();
      throw new IllegalArgumentException("No se pudo guardar la base; conserva los recibos y reintenta", failure);
    }
  }

  /**
   * Each base row is loaded on its own: a malformed row or a second row for the same owner throws,
   * is caught, and a copy of the raw tag goes to rejected. The first row for an owner wins.
   * Rejected rows from earlier saves are appended after the new ones, so a rejected row keeps
   * being carried forward on every later save.
   */
  private static PalBaseSavedData load(CompoundTag tag) {
    var data = new PalBaseSavedData();
    var rows = tag.m_128437_("Bases", 10);
    for (int i = 0; i < rows.size(); i++) {
      var raw = rows.m_128728_(i);
      try {
        var base = Base.load(raw);
        // putIfAbsent returns the existing base when the owner is already taken; throwing here
        // routes the duplicate into the same rejected path as a broken row.
        if (data.bases.putIfAbsent(base.owner, base) != null) throw new IllegalArgumentException("duplicate owner");
      } catch (RuntimeException ignored) { data.rejected.add(raw.m_6426_()); }
    }
    var prior = tag.m_128437_("Rejected", 10);
    for (int i = 0; i < prior.size(); i++) data.rejected.add(prior.m_128728_(i).m_6426_());
    return data;
  }

  /**
   * Writes Schema 1, one compound per base in map order, and a copy of the rejected list, so later
   * edits to the live list do not change the saved tag.
   */
  @Override public CompoundTag m_7176_(CompoundTag tag) {
    tag.m_128405_("Schema", 1);
    var list = new ListTag(); for (var base : bases.values()) list.add(base.save());
    tag.m_128365_("Bases", list);
    tag.m_128365_("Rejected", rejected.m_6426_());
    return tag;
  }

  /**
   * Builds a read-only summary per base with counts instead of the mutable maps, and returns an
   * unmodifiable copy so callers cannot change the base table.
   */
  public List<Snapshot> snapshots() {
    var result = new ArrayList<Snapshot>();
    for (var base : bases.values()) result.add(new Snapshot(base.owner, base.dimension, base.origin,
        base.stations.size(), base.workers.size()));
    return List.copyOf(result);
  }

  public record Snapshot(UUID owner, ResourceLocation dimension, BlockPos origin, int stations, int workers) {}

  /**
   * One player's base: identity fields are fixed at construction, and the maps hold its stations,
   * workshops, farms and workers. Station and workshop IDs share one namespace during load, and
   * farm IDs must not collide with either.
   */
  static final class Base {
    final UUID id;
    final UUID owner;
    final ResourceLocation dimension;
    final BlockPos origin;
    /**
     * These defaults match what load uses when the matching keys are absent, so an old row and a
     * fresh base start in the same state.
     */
    String palboxFacing = "north";
    String palboxState = "legacy";
    boolean boundaryVisible = true;
    /**
     * adminEditsChecked is not written by save, so it resets to false after every load.
     */
    int level = 1; int serial; transient boolean adminEditsChecked;
    BlockPos storage; ResourceLocation storageType;
    final Map<String, Station> stations = new LinkedHashMap<>();
    final Map<String, Workshop> workshops = new LinkedHashMap<>();
    final Map<String, PalFarmData> farms = new LinkedHashMap<>();
    final Map<UUID, Worker> workers = new LinkedHashMap<>();
    /**
     * New bases get a random ID; load uses the private constructor so a stored or derived ID is
     * kept.
     */
    Base(UUID owner, ResourceLocation dimension, BlockPos origin) {
      this(UUID.randomUUID(), owner, dimension, origin);
    }
    private Base(UUID id, UUID owner, ResourceLocation dimension, BlockPos origin) {
      // The origin is stored through m_7949_, and stations, workshops and workers do the same with
      // their positions, so stored positions do not follow later changes to the passed position.
      this.id = id; this.owner = owner; this.dimension = dimension; this.origin = origin.m_7949_();
    }
    /**
     * Box test around the origin: ±24 on x and z and ±12 on y. With origin (0,64,0), (24,76,-24)
     * is inside and (25,64,0) is outside.
     */
    boolean contains(BlockPos pos) {
      return Math.abs(pos.m_123341_() - origin.m_123341_()) <= RADIUS &&
          Math.abs(pos.m_123343_() - origin.m_123343_()) <= RADIUS && Math.abs(pos.m_123342_() - origin.m_123342_()) <= 12;
    }
    /**
     * Two boxes overlap when their origins are within twice the half-sizes on every axis and share
     * a dimension. Origins 48 apart on x still share the column at the middle; 49 apart do not.
     */
    boolean overlaps(Base other) {
      return dimension.equals(other.dimension) &&
          Math.abs(origin.m_123341_() - other.origin.m_123341_()) <= RADIUS * 2 &&
          Math.abs(origin.m_123343_() - other.origin.m_123343_()) <= RADIUS * 2 &&
          Math.abs(origin.m_123342_() - other.origin.m_123342_()) <= 24;
    }
    /**
     * StorageType is written only together with Storage, and load reads it only when Storage is
     * present. Worker and station rows are written through their own save methods in map order.
     */
    CompoundTag save() {
      var tag = new CompoundTag();
      tag.m_128362_("BaseId", id);
      tag.m_128362_("Owner", owner); tag.m_128359_("Dimension", dimension.toString());
      tag.m_128356_("Origin", origin.m_121878_()); tag.m_128359_("PalboxFacing", palboxFacing);
      tag.m_128359_("PalboxState", palboxState);
      tag.m_128379_("BoundaryVisible", boundaryVisible);
      tag.m_128405_("Level", level);
      tag.m_128405_("Serial", serial);
      if (storage != null) { tag.m_128356_("Storage", storage.m_121878_());
        tag.m_128359_("StorageType", storageType.toString()); }
      var stationRows = new ListTag(); stations.values().forEach(station -> stationRows.add(station.save()));
      tag.m_128365_("Stations", stationRows);
      var workshopRows = new ListTag(); workshops.values().forEach(workshop -> workshopRows.add(workshop.save()));
      tag.m_128365_("Workshops", workshopRows);
      var farmRows = new ListTag(); for (var farm : farms.values()) farmRows.add(farm.save());
      tag.m_128365_("Farms", farmRows);
      var workerRows = new ListTag(); workers.values().forEach(worker -> workerRows.add(worker.save()));
      tag.m_128365_("Workers", workerRows);
      return tag;
    }
    /**
     * Any failed check throws IllegalArgumentException, which the outer load catches to reject the
     * whole base row. Stations are loaded before workshops, and both before farms and workers,
     * because later sections check their IDs against the maps filled by earlier ones.
     */
    static Base load(CompoundTag tag) {
      if (!tag.m_128403_("Owner") || !tag.m_128425_("Dimension", 8) || !tag.m_128425_("Origin", 4)) {
        throw new IllegalArgumentException("base identity");
      }
      var dimension = new ResourceLocation(tag.m_128461_("Dimension"));
      var owner = tag.m_128342_("Owner");
      var origin = BlockPos.m_122022_(tag.m_128454_("Origin"));
      // When no BaseId is stored, a name-based UUID is derived from owner, dimension and packed
      // origin, so loading the same row repeatedly yields the same ID until it is saved with an
      // explicit one.
      UUID id = tag.m_128403_("BaseId") ? tag.m_128342_("BaseId") : UUID.nameUUIDFromBytes((owner + "|" +
          dimension + "|" + origin.m_121878_()).getBytes(StandardCharsets.UTF_8));
      var base = new Base(id, owner, dimension, origin);
      base.palboxFacing = tag.m_128425_("PalboxFacing", 8)
          ? tag.m_128461_("PalboxFacing") : "north";
      base.palboxState = tag.m_128425_("PalboxState", 8)
          ? tag.m_128461_("PalboxState") : "legacy";
      // A missing BoundaryVisible key means visible; only an explicit false hides the boundary.
      base.boundaryVisible = !tag.m_128441_("BoundaryVisible") || tag.m_128471_("BoundaryVisible");
      // A Level key of the wrong type is rejected instead of being read as zero; a missing key
      // gives level 1.
      if (tag.m_128441_("Level") && !tag.m_128425_("Level", 3)) {
        throw new IllegalArgumentException("base level type");
      }
      base.level = tag.m_128441_("Level") ? BaseProgressionRules.level(tag.m_128451_("Level")) : 1;
      if (!List.of("north", "east", "south", "west").contains(base.palboxFacing) ||
          !List.of("legacy", "placing", "active", "damaged").contains(base.palboxState)) {
        throw new IllegalArgumentException("palbox state");
      }
      // A missing Serial reads as 0; only negative values are rejected.
      base.serial = tag.m_128451_("Serial");
      if (base.serial < 0) throw new IllegalArgumentException("serial");
      if (tag.m_128425_("Storage", 4)) {
        base.storage = BlockPos.m_122022_(tag.m_128454_("Storage"));
        base.storageType = new ResourceLocation(tag.m_128461_("StorageType"));
        // The storage block must lie inside the base box.
        if (!base.contains(base.storage)) throw new IllegalArgumentException("storage outside base");
      }
      var stationRows = tag.m_128437_("Stations", 10);
      // The station count is checked before any station is parsed, so an oversized list fails
      // without loading partial entries.
      if (stationRows.size() > MAX_STATIONS) throw new IllegalArgumentException("station limit");
      for (int i = 0; i < stationRows.size(); i++) {
        var station = Station.load(stationRows.m_128728_(i));
        if (!base.contains(station.pos) || base.stations.putIfAbsent(station.id, station) != null) {
          throw new IllegalArgumentException("station position or ID");
        }
        // A grove receipt on a station must belong to this base's owner.
        if (station.groveSupply != null &&
            !base.owner.equals(station.groveSupply.player)) {
          throw new IllegalArgumentException("grove receipt owner");
        }
      }
      var workshopRows = tag.m_128437_("Workshops", 10);
      // Workshops have their own limit of 4 and also share the station cap: 22 stations plus 3
      // workshops is 25 and is rejected.
      if (workshopRows.size() > MAX_WORKSHOPS || workshopRows.size() + base.stations.size() > MAX_STATIONS) {
        throw new IllegalArgumentException("workshop limit");
      }
      for (int i = 0; i < workshopRows.size(); i++) {
        var workshop = Workshop.load(workshopRows.m_128728_(i));
        // Both the workshop block and its approach point must be inside the box, and its ID must
        // not match any station ID or an earlier workshop.
        if (!base.contains(workshop.pos) || !base.contains(workshop.approach) ||
            base.stations.containsKey(workshop.id) ||
            base.workshops.putIfAbsent(workshop.id, workshop) != null) {
          throw new IllegalArgumentException("workshop position or ID");
        }
      }
      var farmRows = tag.m_128437_("Farms", 10);
      // At most four farms per base.
      if (farmRows.size() > 4) throw new IllegalArgumentException("farm limit");
      for (int i = 0; i < farmRows.size(); i++) {
        var farm = PalFarmData.load(farmRows.m_128728_(i));
        // A farm covers a 5×5 area centred on its position, so both corners at ±2 must be inside
        // the box. Each new farm is also compared with farms already accepted: positions closer
        // than 5 on both x and z and closer than 3 on y are rejected. Farms at x=0 and x=4 on the
        // same z and y clash; x=5 is accepted.
        if (!base.contains(farm.position.m_7918_(-2, 0, -2)) ||
            !base.contains(farm.position.m_7918_(2, 0, 2)) ||
            base.stations.containsKey(farm.id) || base.workshops.containsKey(farm.id) ||
            base.farms.values().stream().anyMatch(other ->
                Math.abs(other.position.m_123341_() - farm.position.m_123341_()) < 5 &&
                Math.abs(other.position.m_123343_() - farm.position.m_123343_()) < 5 &&
                Math.abs(other.position.m_123342_() - farm.position.m_123342_()) < 3) ||
            base.farms.putIfAbsent(farm.id, farm) != null) {
          throw new IllegalArgumentException("farm footprint or identity");
        }
      }
      var workerRows = tag.m_128437_("Workers", 10);
      if (workerRows.size() > MAX_WORKERS) throw new IllegalArgumentException("worker limit");
      for (int i = 0; i < workerRows.size(); i++) {
        var worker = Worker.load(workerRows.m_128728_(i));
        // putIfAbsent runs first, so the worker is already in the map when the bed check counts
        // workers on the same bed; a count above one therefore means another worker already holds
        // it.
        if (base.workers.putIfAbsent(worker.palId, worker) != null ||
            (!worker.farmId.isEmpty() && (!base.farms.containsKey(worker.farmId) ||
             !worker.stationId.isEmpty() || !worker.jobStationId.isEmpty())) ||
            (!worker.stationId.isEmpty() && !base.stations.containsKey(worker.stationId) &&
             !base.workshops.containsKey(worker.stationId)) ||
            (!worker.jobStationId.isEmpty() && !base.stations.containsKey(worker.jobStationId)) ||
            (!worker.bedId.isEmpty() && (base.stations.get(worker.bedId) == null ||
             base.stations.get(worker.bedId).kind.category() != BaseStationKind.Category.BED)) ||
            (!worker.bedId.isEmpty() && base.workers.values().stream()
                .filter(other -> worker.bedId.equals(other.bedId)).count() > 1) ||
            (!worker.careStationId.isEmpty() && !base.stations.containsKey(worker.careStationId)) ||
            (!worker.haulWorkshopId.isEmpty() && !base.workshops.containsKey(worker.haulWorkshopId)) ||
            (!worker.pickupSourceWorkshopId.isEmpty() &&
             !base.workshops.containsKey(worker.pickupSourceWorkshopId))) {
          throw new IllegalArgumentException("worker assignment");
        }
      }
      return base;
    }
  }

  static final class Workshop {
    /**
     * Output cap of 512 items, applied per entry and to the sum of all entries.
     */
    static final int OUTPUT_CAPACITY = 8 * 64;
    final String id; final String kind; final BlockPos pos; final BlockPos approach;
    final List<Order> queue = new ArrayList<>();
    final Map<ResourceLocation, Integer> output = new LinkedHashMap<>();
    /**
     * lastWorkedTick is not written by save and starts at Integer.MIN_VALUE after each load.
     */
    Active active; Supply supply; Transfer transfer; int lastWorkedTick = Integer.MIN_VALUE;
    double energy;
    Workshop(String id, String kind, BlockPos pos, BlockPos approach) {
      this.id = id; this.kind = kind; this.pos = pos.m_7949_(); this.approach = approach.m_7949_();
    }
    /**
     * Sums all output entries; load compares it against OUTPUT_CAPACITY after reading them.
     */
    int outputCount() { return output.values().stream().mapToInt(Integer::intValue).sum(); }
    CompoundTag save() {
      var tag = new CompoundTag(); tag.m_128359_("Id", id); tag.m_128359_("Kind", kind);
      tag.m_128356_("Pos", pos.m_121878_()); tag.m_128356_("Approach", approach.m_121878_());
      // Energy is written only for lightning_rod workshops, and load requires zero energy for any
      // other kind.
      if ("lightning_rod".equals(kind)) tag.m_128347_("Energy", energy);
      var orders = new ListTag(); for (var order : queue) orders.add(order.save()); tag.m_128365_("Queue", orders);
      var products = new CompoundTag(); output.forEach((item, count) -> products.m_128405_(item.toString(), count));
      tag.m_128365_("Output", products);
      if (active != null) tag.m_128365_("Active", active.save());
      if (supply != null) tag.m_128365_("Supply", supply.save());
      if (transfer != null) tag.m_128365_("Transfer", transfer.save());
      return tag;
    }
    /**
     * Parts are checked in dependency order: queue first, then Active against the queue head, then
     * Supply against the active recipe, so each check sees the state it needs.
     */
    static Workshop load(CompoundTag tag) {
      String id = tag.m_128461_("Id"), kind = tag.m_128461_("Kind");
      // The ID must be 1 to 128 characters, the kind must pass BaseIndustryRecipes.workshop, and
      // both positions must be present.
      if (id.isEmpty() || id.length() > 128 || !BaseIndustryRecipes.workshop(kind) ||
          !tag.m_128425_("Pos", 4) || !tag.m_128425_("Approach", 4)) {
        throw new IllegalArgumentException("workshop identity");
      }
      var workshop = new Workshop(id, kind, BlockPos.m_122022_(tag.m_128454_("Pos")),
          BlockPos.m_122022_(tag.m_128454_("Approach")));
      workshop.energy = tag.m_128441_("Energy") ? tag.m_128459_("Energy") : 0;
      // Energy must be finite and between 0 and BaseElectricity.CAPACITY, and nonzero only on a
      // lightning_rod.
      if (!Double.isFinite(workshop.energy) || workshop.energy < 0 || workshop.energy > BaseElectricity.CAPACITY ||
          (!"lightning_rod".equals(kind) && workshop.energy != 0)) {
        throw new IllegalArgumentException("generator energy");
      }
      var rows = tag.m_128437_("Queue", 10);
      if (rows.size() > MAX_PRODUCTION) throw new IllegalArgumentException("workshop orders");
      for (int i = 0; i < rows.size(); i++) {
        var order = Order.load(rows.m_128728_(i));
        var recipe = BaseIndustryRecipes.get(order.recipe);
        // Each order's recipe must exist and accept this workshop kind, and order IDs must be
        // unique within the queue.
        if (recipe == null || !recipe.accepts(kind) ||
            workshop.queue.stream().anyMatch(row -> row.id.equals(order.id))) {
          throw new IllegalArgumentException("workshop recipe");
        }
        workshop.queue.add(order);
      }
      var products = tag.m_128469_("Output");
      // At most 16 distinct output items; the per-entry range check cannot catch the total, so it
      // is checked again after the loop. Entries of 300 and 300 each pass but sum to 600 and are
      // rejected.
      if (products.m_128431_().size() > 16) throw new IllegalArgumentException("workshop output types");
      for (String key : products.m_128431_()) {
        var item = new ResourceLocation(key); int count = products.m_128451_(key);
        if (!BaseIndustryRecipes.item(item) || count < 1 || count > OUTPUT_CAPACITY) {
          throw new IllegalArgumentException("workshop output");
        }
        workshop.output.put(item, count);
      }
      if (workshop.outputCount() > OUTPUT_CAPACITY) throw new IllegalArgumentException("workshop capacity");
      if (tag.m_128425_("Active", 10)) {
        workshop.active = Active.load(tag.m_128469_("Active"));
        // An active craft is allowed only on a crafting workshop and must match the first queued
        // order by both ID and recipe.
        if (workshop.queue.isEmpty() || !BaseIndustryRecipes.craftWorkshop(kind) ||
            !workshop.queue.get(0).id.equals(workshop.active.orderId) ||
            !workshop.queue.get(0).recipe.equals(workshop.active.recipe)) {
          throw new IllegalArgumentException("workshop active order");
        }
      }
      if (tag.m_128425_("Supply", 10)) {
        workshop.supply = Supply.load(tag.m_128469_("Supply"));
        var recipe = workshop.active == null ? null : BaseIndustryRecipes.get(workshop.active.recipe);
        // A supply needs a non-thermal active recipe, must not be a seed supply, and its item must
        // be an ingredient of that recipe.
        if (recipe == null || recipe.thermal() || workshop.supply.seed ||
            !recipe.ingredients().containsKey(workshop.supply.item)) {
          throw new IllegalArgumentException("workshop supply");
        }
      }
      if (tag.m_128425_("Transfer", 10)) {
        workshop.transfer = Transfer.load(tag.m_128469_("Transfer"));
        // An uncommitted transfer needs enough output to cover it; a committed one may exceed what
        // is left. With 3 items in output and a transfer of 5, only a committed transfer loads.
        if (workshop.output.getOrDefault(workshop.transfer.item, 0) < workshop.transfer.count &&
            !workshop.transfer.committed) {
          throw new IllegalArgumentException("workshop transfer");
        }
      }
      return workshop;
    }
  }

  static final class Order {
    final String id; final String recipe; int count;
    Order(String id, String recipe, int count) { this.id = id; this.recipe = recipe; this.count = count; }
    CompoundTag save() { var tag = new CompoundTag(); tag.m_128359_("Id", id);
      tag.m_128359_("Recipe", recipe); tag.m_128405_("Count", count); return tag; }
    static Order load(CompoundTag tag) {
      String id = tag.m_128461_("Id"), recipe = tag.m_128461_("Recipe"); int count = tag.m_128451_("Count");
      // The ID must be 1 to 128 characters and the count between 1 and 64; the recipe name is
      // validated by Workshop.load, which has the workshop kind.
      if (id.isEmpty() || id.length() > 128 || count < 1 || count > 64) {
        throw new IllegalArgumentException("workshop order");
      }
      return new Order(id, recipe, count);
    }
  }

  static final class Active {
    final String orderId; final String recipe; double progress;
    final Map<ResourceLocation, Integer> materials = new LinkedHashMap<>();
    Active(String orderId, String recipe) { this.orderId = orderId; this.recipe = recipe; }
    CompoundTag save() { var tag = new CompoundTag(); tag.m_128359_("Order", orderId);
      tag.m_128359_("Recipe", recipe); tag.m_128347_("Progress", progress);
      var stock = new CompoundTag(); materials.forEach((item, count) -> stock.m_128405_(item.toString(), count));
      tag.m_128365_("Materials", stock); return tag; }
    static Active load(CompoundTag tag) {
      var active = new Active(tag.m_128461_("Order"), tag.m_128461_("Recipe"));
      var recipe = BaseIndustryRecipes.get(active.recipe);
      // Progress must be finite and lie between 0 and the recipe's duration from seconds().
      active.progress = tag.m_128459_("Progress");
      if (active.orderId.isEmpty() || recipe == null || recipe.thermal() ||
          !Double.isFinite(active.progress) || active.progress < 0 || active.progress > recipe.seconds()) {
        throw new IllegalArgumentException("active craft");
      }
      var stock = tag.m_128469_("Materials");
      for (String key : stock.m_128431_()) {
        var item = new ResourceLocation(key); int count = stock.m_128451_(key);
        // Each stored material must be a recipe ingredient with a count from 1 up to the amount
        // the recipe needs; an item the recipe does not use gets a limit of 0 and is always
        // rejected.
        if (count < 1 || count > recipe.ingredients().getOrDefault(item, 0)) {
          throw new IllegalArgumentException("active material");
        }
        active.materials.put(item, count);
      }
      return active;
    }
  }

  /**
   * A placed station. Its persisted fields are the stock, crop progress, pending transfer or
   * supply, grove state and cooling stock; the fields marked transient are not written by save and
   * reset on load.
   */
  static final class Station {
    final String id; final BaseStationKind kind; final BlockPos pos; final String facing;
    String state = "legacy";
    int buffer; final Map<ResourceLocation, Integer> food = new LinkedHashMap<>();
    boolean seeded; String cropPhase = "planting"; double cropTicks; Transfer transfer; Supply supply;
    PalGroveRules.State grove = PalGroveRules.initial();
    PalGroveData.Supply groveSupply;
    transient String groveRecoveryFailure = "";
    BaseCoolingRules.Stock cooling;
    transient BaseCoolingRules.Window coolingWindow = new BaseCoolingRules.Window();
    transient int coolingCheckTick = Integer.MIN_VALUE;
    transient boolean coolingReady;
    Station(String id, BaseStationKind kind, BlockPos pos, String facing) {
      this.id = id; this.kind = kind; this.pos = pos.m_7949_(); this.facing = facing;
    }
    /**
     * Food stations count the sum of their food map, and every other category counts buffer.
     */
    int stock() {
      return kind.category() == BaseStationKind.Category.FOOD
          ? food.values().stream().mapToInt(Integer::intValue).sum() : buffer;
    }
    CompoundTag save() {
      var tag = new CompoundTag(); tag.m_128359_("Id", id); tag.m_128359_("Kind", kind.id());
      tag.m_128356_("Pos", pos.m_121878_()); tag.m_128359_("Facing", facing); tag.m_128359_("State", state);
      tag.m_128405_("StockVersion", 1); tag.m_128405_("Buffer", buffer);
      var foods = new CompoundTag(); food.forEach((item, count) -> foods.m_128405_(item.toString(), count));
      tag.m_128365_("Food", foods); tag.m_128379_("Seeded", seeded); tag.m_128359_("CropPhase", cropPhase);
      tag.m_128347_("CropTicks", cropTicks); if (transfer != null) tag.m_128365_("Transfer", transfer.save());
      if (supply != null) tag.m_128365_("Supply", supply.save());
      if (kind == BaseStationKind.LOGGING_SITE) tag.m_128365_("Grove", PalGroveData.save(grove));
      if (groveSupply != null) tag.m_128365_("GroveSupply", groveSupply.save());
      // Before writing cooling data, save runs BaseCoolingRules.validate against the station's
      // current amounts and food keys.
      if (cooling != null) {
        BaseCoolingRules.validate(cooling, BaseCoolingData.amounts(this),
            food.keySet().stream().map(Object::toString).collect(Collectors.toSet()));
        tag.m_128365_("Cooling", BaseCoolingData.save(cooling));
      }
      return tag;
    }
    static Station load(CompoundTag tag) {
      var kind = BaseStationKind.byId(tag.m_128461_("Kind"));
      // The kind must resolve, Pos must be present, the ID must be "s" followed by a number
      // without leading zero ("s1", "s12"; not "s0" or "s01"), and StockVersion must be exactly 1,
      // so a row without it reads as 0 and is rejected.
      if (kind == null || !tag.m_128425_("Pos", 4) || !tag.m_128461_("Id").matches("s[1-9][0-9]*") ||
          tag.m_128451_("StockVersion") != 1) throw new IllegalArgumentException("station schema");
      var station = new Station(tag.m_128461_("Id"), kind, BlockPos.m_122022_(tag.m_128454_("Pos")),
          tag.m_128461_("Facing"));
      station.state = tag.m_128425_("State", 8) ? tag.m_128461_("State") : "legacy";
      if (!List.of("north", "east", "south", "west").contains(station.facing) ||
          !List.of("legacy", "placing", "active", "damaged").contains(station.state)) {
        throw new IllegalArgumentException("station state");
      }
      station.buffer = tag.m_128451_("Buffer");
      if (station.buffer < 0 || station.buffer > STOCK_CAPACITY) throw new IllegalArgumentException("buffer");
      var foods = tag.m_128469_("Food");
      for (String key : foods.m_128431_()) {
        var item = new ResourceLocation(key); int count = foods.m_128451_(key);
        // Each food entry must be an int tag, 1 to 1728, and a food PalBaseService accepts; the
        // total is checked next.
        if (!foods.m_128425_(key, 3) || count <= 0 || count > STOCK_CAPACITY ||
            !PalBaseService.isSupportedFood(item)) throw new IllegalArgumentException("food entry");
        station.food.put(item, count);
      }
      // Food stations must have buffer 0 and other stations an empty food map, so each station
      // uses only one of the two stock forms.
      if (station.stock() > STOCK_CAPACITY ||
          (kind.category() == BaseStationKind.Category.FOOD ? station.buffer != 0 : !station.food.isEmpty())) {
        throw new IllegalArgumentException("stock type");
      }
      if (tag.m_128441_("Cooling")) {
        if (!tag.m_128425_("Cooling", 10)) {
          throw new IllegalArgumentException("cooling type");
        }
        // Cooling is loaded after the buffer and food, so BaseCoolingData.load gets a station
        // whose stock is already filled.
        station.cooling = BaseCoolingData.load(tag.m_128469_("Cooling"), station);
      }
      station.seeded = tag.m_128471_("Seeded"); station.cropPhase = tag.m_128425_("CropPhase", 8) ? tag.m_128461_("CropPhase") : "planting"; station.cropTicks = tag.m_128459_("CropTicks");
      // The crop tick cap is the larger of 160 and growSeconds × 20: a 5-second kind caps at 160
      // and a 30-second kind at 600. Non-crop stations must stay unseeded, at zero ticks and in
      // planting.
      if (!List.of("planting", "watering", "growing", "harvesting").contains(station.cropPhase) ||
          !Double.isFinite(station.cropTicks) || station.cropTicks < 0 ||
          station.cropTicks > Math.max(160, kind.growSeconds() * 20) ||
          (kind.category() != BaseStationKind.Category.CROP &&
          (station.seeded || station.cropTicks != 0 || !"planting".equals(station.cropPhase)))) {
        throw new IllegalArgumentException("crop progress");
      }
      if (tag.m_128425_("Transfer", 10)) station.transfer = Transfer.load(tag.m_128469_("Transfer"));
      if (tag.m_128425_("Supply", 10)) station.supply = Supply.load(tag.m_128469_("Supply"));
      if (tag.m_128441_("Grove")) {
        if (kind != BaseStationKind.LOGGING_SITE || !tag.m_128425_("Grove", 10)) {
          throw new IllegalArgumentException("grove station kind");
        }
        station.grove = PalGroveData.load(tag.m_128469_("Grove"));
      }
      if (tag.m_128441_("GroveSupply")) {
        // A grove receipt is allowed only on a logging site with no pending transfer or supply.
        if (kind != BaseStationKind.LOGGING_SITE ||
            !tag.m_128425_("GroveSupply", 10) ||
            station.transfer != null || station.supply != null) {
          throw new IllegalArgumentException("grove concurrent supply");
        }
        station.groveSupply = PalGroveData.Supply.load(tag.m_128469_("GroveSupply"));
        // The stored grove state must equal the receipt's result when committed and its before
        // state otherwise. Grove is read before this check, so a row without Grove compares the
        // initial state.
        if (!station.grove.equals(station.groveSupply.committed
            ? station.groveSupply.result : station.groveSupply.before)) {
          throw new IllegalArgumentException("grove receipt state");
        }
      }
      return station;
    }
  }

  /**
   * A worker's persisted state covers its assignments, needs, and the carried cargo, pickup, haul
   * and native transfer records that load cross-checks. Fields marked transient are not written by
   * save.
   */
  static final class Worker {
    final UUID palId;
    UUID entityId;
    int generation; BlockPos lastPosition; transient int missingLoadedChecks;
    String role; String stationId = ""; String jobStationId = "";
    /**
     * Starts as an empty immutable list; load replaces it only with an immutable copy.
     */
    List<String> avoidedStations = List.of();
    String farmId = "";
    String bedId = ""; double workTicks;
    double hunger = 100, energy = 100, sanity = 100; String needAction = ""; String careStationId = "";
    int careTicks; int hungryCycle; ResourceLocation cargoItem; int cargoCount;
    UUID deliveryToken; boolean cargoToStorage; boolean deliveryAttempted; boolean deliveryCommitted;
    UUID pickupToken; ResourceLocation pickupItem; int pickupSlot; int pickupBefore;
    int pickupCount; boolean pickupCommitted; String pickupSourceWorkshopId = "";
    String haulWorkshopId = ""; String haulOrderId = ""; String haulPurpose = "";
    UUID nativeToken; String nativeWorkshopId = ""; ResourceLocation nativeItem;
    int nativeSlot; int nativeCount; boolean nativeCommitted;
    transient String visualWork = "";
    transient double progressionEfficiency = 1;
    transient String workSlotStation = ""; transient int workSlot = -1;
    transient int workSlotAt;
    transient boolean adminEditPending;
    transient String adminEditFailure = "";
    transient BaseWorkClock strokeClock = new BaseWorkClock();
    transient String contactStationId = "";
    transient int contactTicks;
    transient BlockPos leisureGoal; transient int leisureUntil;
    transient String farmJobId = "";
    transient String farmAction = "";
    transient int farmCell = -1;
    transient int farmJobAt;
    transient double farmProgress;
    transient Vec3 farmPad;
    transient String serviceStation = "";
    transient int serviceTick = Integer.MIN_VALUE;
    transient PalBaseCooling.Task coolingTask;
    transient Map<String, Integer> coolingAvoids = new LinkedHashMap<>();
    transient BaseWorkerRest.State rest;
    Worker(UUID palId, UUID entityId, String role) { this(palId, entityId, 0, role); }
    Worker(UUID palId, UUID entityId, int generation, String role) {
      this.palId = palId; this.entityId = entityId; this.generation = generation; this.role = role;
    }
    /**
     * Each optional group is written only when its key field is set: the cargo block with
     * cargoItem, pickup with pickupToken, haul with haulWorkshopId and native with nativeToken.
     * load treats leftover keys of a group without its key field as an error.
     */
    CompoundTag save() {
      var tag = new CompoundTag(); tag.m_128362_("Pal", palId);
      if (entityId != null) tag.m_128362_("Entity", entityId);
      tag.m_128405_("Generation", generation);
      if (lastPosition != null) tag.m_128356_("LastPosition", lastPosition.m_121878_());
      tag.m_128359_("Role", role);
      tag.m_128359_("Station", stationId); tag.m_128359_("JobStation", jobStationId);
      if (!avoidedStations.isEmpty()) {
        var avoided = new ListTag();
        avoidedStations.forEach(id -> avoided.add(StringTag.m_129297_(id)));
        tag.m_128365_("AvoidStations", avoided);
      }
      if (!farmId.isEmpty()) tag.m_128359_("Farm", farmId);
      tag.m_128359_("Bed", bedId);
      tag.m_128347_("WorkTicks", workTicks); tag.m_128347_("Hunger", hunger);
      tag.m_128347_("Energy", energy); tag.m_128347_("Sanity", sanity);
      tag.m_128359_("NeedAction", needAction); tag.m_128359_("CareStation", careStationId);
      tag.m_128405_("CareTicks", careTicks); tag.m_128405_("HungryCycle", hungryCycle);
      if (cargoItem != null) { tag.m_128359_("CargoItem", cargoItem.toString());
        tag.m_128405_("CargoCount", cargoCount); tag.m_128362_("DeliveryToken", deliveryToken);
        if (cargoToStorage) tag.m_128379_("CargoToStorage", true);
        if (deliveryAttempted) tag.m_128379_("DeliveryAttempted", true);
        if (deliveryCommitted) tag.m_128379_("DeliveryCommitted", true); }
      if (pickupToken != null) { tag.m_128362_("PickupToken", pickupToken);
        tag.m_128359_("PickupItem", pickupItem.toString()); tag.m_128405_("PickupSlot", pickupSlot);
        tag.m_128405_("PickupBefore", pickupBefore); tag.m_128405_("PickupCount", pickupCount);
        tag.m_128379_("PickupCommitted", pickupCommitted);
        if (!pickupSourceWorkshopId.isEmpty()) tag.m_128359_("PickupWorkshop", pickupSourceWorkshopId); }
      if (!haulWorkshopId.isEmpty()) { tag.m_128359_("HaulWorkshop", haulWorkshopId);
        tag.m_128359_("HaulOrder", haulOrderId); tag.m_128359_("HaulPurpose", haulPurpose); }
      if (nativeToken != null) { tag.m_128362_("NativeToken", nativeToken);
        tag.m_128359_("NativeWorkshop", nativeWorkshopId);
        tag.m_128359_("NativeItem", nativeItem.toString());
        tag.m_128405_("NativeSlot", nativeSlot); tag.m_128405_("NativeCount", nativeCount);
        tag.m_128379_("NativeCommitted", nativeCommitted); }
      return tag;
    }
    /**
     * Groups are read in order: cargo, then pickup checked against cargo, then haul, then native
     * checked against haul and cargo, and finally the numeric ranges.
     */
    static Worker load(CompoundTag tag) {
      if (!tag.m_128403_("Pal") || !PalBaseService.isRole(tag.m_128461_("Role"))) {
        throw new IllegalArgumentException("worker");
      }
      var worker = new Worker(tag.m_128342_("Pal"), tag.m_128403_("Entity") ? tag.m_128342_("Entity") : null,
          tag.m_128451_("Generation"), tag.m_128461_("Role"));
      if (tag.m_128425_("LastPosition", 4)) {
        worker.lastPosition = BlockPos.m_122022_(tag.m_128454_("LastPosition"));
      }
      worker.stationId = tag.m_128461_("Station");
      worker.jobStationId = tag.m_128461_("JobStation");
      // AvoidStations must be a list of strings, no longer than BaseAssignmentRules.LIMIT, with
      // unique IDs of the form "s" or "w" followed by a number without leading zero.
      if (tag.m_128441_("AvoidStations")) {
        if (!tag.m_128425_("AvoidStations", 9)) {
          throw new IllegalArgumentException("avoid stations type");
        }
        var avoided = (ListTag) tag.m_128423_("AvoidStations");
        if (avoided == null || avoided.size() > BaseAssignmentRules.LIMIT ||
            (!avoided.isEmpty() && avoided.m_7264_() != 8)) {
          throw new IllegalArgumentException("avoid stations schema");
        }
        var ids = new ArrayList<String>();
        for (int i = 0; i < avoided.size(); i++) {
          String id = avoided.m_128778_(i);
          if (!id.matches("[sw][1-9][0-9]*") || ids.contains(id)) {
            throw new IllegalArgumentException("avoid station id");
          }
          ids.add(id);
        }
        worker.avoidedStations = List.copyOf(ids);
      }
      worker.farmId = tag.m_128461_("Farm");
      worker.bedId = tag.m_128461_("Bed");
      worker.workTicks = tag.m_128459_("WorkTicks");
      // Missing need values default to 100 rather than the zero an absent double would give.
      worker.hunger = tag.m_128441_("Hunger") ? tag.m_128459_("Hunger") : 100;
      worker.energy = tag.m_128441_("Energy") ? tag.m_128459_("Energy") : 100;
      worker.sanity = tag.m_128441_("Sanity") ? tag.m_128459_("Sanity") : 100;
      worker.needAction = tag.m_128461_("NeedAction");
      worker.careStationId = tag.m_128461_("CareStation");
      worker.careTicks = tag.m_128451_("CareTicks");
      worker.hungryCycle = tag.m_128451_("HungryCycle");
      if (tag.m_128425_("CargoItem", 8)) {
        worker.cargoItem = new ResourceLocation(tag.m_128461_("CargoItem"));
        worker.cargoCount = tag.m_128451_("CargoCount");
        // Cargo needs a delivery token and a count from 1 to 20, and a delivery cannot be
        // committed without having been attempted.
        if (!tag.m_128403_("DeliveryToken") || worker.cargoCount < 1 || worker.cargoCount > 20) {
          throw new IllegalArgumentException("worker cargo");
        }
        worker.deliveryToken = tag.m_128342_("DeliveryToken");
        worker.cargoToStorage = tag.m_128471_("CargoToStorage");
        worker.deliveryAttempted = tag.m_128471_("DeliveryAttempted");
        worker.deliveryCommitted = tag.m_128471_("DeliveryCommitted");
        if (worker.deliveryCommitted && !worker.deliveryAttempted) {
          throw new IllegalArgumentException("worker delivery state");
        }
      } else if (tag.m_128441_("CargoCount") || tag.m_128441_("DeliveryToken") ||
          tag.m_128441_("CargoToStorage") || tag.m_128441_("DeliveryAttempted") ||
          tag.m_128441_("DeliveryCommitted")) {
        throw new IllegalArgumentException("orphan worker cargo");
      }
      if (tag.m_128403_("PickupToken")) {
        worker.pickupToken = tag.m_128342_("PickupToken");
        worker.pickupItem = new ResourceLocation(tag.m_128461_("PickupItem"));
        worker.pickupSlot = tag.m_128451_("PickupSlot");
        worker.pickupBefore = tag.m_128451_("PickupBefore");
        worker.pickupCount = tag.m_128451_("PickupCount");
        worker.pickupCommitted = tag.m_128471_("PickupCommitted");
        worker.pickupSourceWorkshopId = tag.m_128461_("PickupWorkshop");
        // Cargo exists exactly when the pickup is committed. A committed pickup must match the
        // cargo in item, count and token, and cargoToStorage must be true exactly when the pickup
        // came from a workshop. Slot 0 to 53, count 1 to 20 and at most the before amount of 1 to
        // 64: before 10 with count 12 is rejected. Workshop pickups must use slot 2.
        if ((worker.cargoItem != null) != worker.pickupCommitted ||
            (worker.pickupCommitted && (!worker.pickupItem.equals(worker.cargoItem) ||
             worker.cargoCount != worker.pickupCount ||
             !worker.pickupToken.equals(worker.deliveryToken) ||
             worker.cargoToStorage != !worker.pickupSourceWorkshopId.isEmpty())) ||
            worker.pickupSlot < 0 || worker.pickupSlot >= 54 ||
            worker.pickupBefore < 1 || worker.pickupBefore > 64 ||
            worker.pickupCount < 1 || worker.pickupCount > 20 ||
            worker.pickupCount > worker.pickupBefore ||
            (!worker.pickupSourceWorkshopId.isEmpty() && worker.pickupSlot != 2) ||
            (!PalBaseService.isSupportedFood(worker.pickupItem) &&
             !BaseIndustryRecipes.item(worker.pickupItem))) {
          throw new IllegalArgumentException("worker pickup");
        }
      } else if (tag.m_128441_("PickupItem") || tag.m_128441_("PickupSlot") ||
          tag.m_128441_("PickupBefore") || tag.m_128441_("PickupCount") ||
          tag.m_128441_("PickupCommitted") || tag.m_128441_("PickupWorkshop")) {
        throw new IllegalArgumentException("orphan pickup");
      }
      worker.haulWorkshopId = tag.m_128461_("HaulWorkshop");
      worker.haulOrderId = tag.m_128461_("HaulOrder");
      worker.haulPurpose = tag.m_128461_("HaulPurpose");
      // With a haul workshop, the purpose must be craft, input or fuel, and an order ID is needed
      // except for fuel. Without one, order ID and purpose must both be empty.
      if (!worker.haulWorkshopId.isEmpty() &&
          (!List.of("craft", "input", "fuel").contains(worker.haulPurpose) ||
           (worker.haulOrderId.isEmpty() && !"fuel".equals(worker.haulPurpose)))
          || worker.haulWorkshopId.isEmpty() &&
              (!worker.haulOrderId.isEmpty() || !worker.haulPurpose.isEmpty())) {
        throw new IllegalArgumentException("worker haul");
      }
      if (tag.m_128403_("NativeToken")) {
        worker.nativeToken = tag.m_128342_("NativeToken");
        worker.nativeWorkshopId = tag.m_128461_("NativeWorkshop");
        worker.nativeItem = new ResourceLocation(tag.m_128461_("NativeItem"));
        worker.nativeSlot = tag.m_128451_("NativeSlot");
        worker.nativeCount = tag.m_128451_("NativeCount");
        worker.nativeCommitted = tag.m_128471_("NativeCommitted");
        // A native transfer belongs to the current haul workshop and needs purpose input or fuel,
        // with slot 0 for input and 1 for fuel. Its count is 1 to 20, and any cargo must be the
        // same item. Uncommitted, it needs cargo of at least nativeCount.
        if (worker.nativeWorkshopId.isEmpty() ||
            !worker.nativeWorkshopId.equals(worker.haulWorkshopId) ||
            worker.nativeSlot != ("input".equals(worker.haulPurpose) ? 0 : 1) ||
            !List.of("input", "fuel").contains(worker.haulPurpose) ||
            worker.nativeCount < 1 || worker.nativeCount > 20 ||
            (worker.cargoItem != null && !worker.nativeItem.equals(worker.cargoItem)) ||
            (!worker.nativeCommitted &&
             (worker.cargoItem == null || worker.cargoCount < worker.nativeCount))) {
          throw new IllegalArgumentException("worker native transfer");
        }
      } else if (tag.m_128441_("NativeWorkshop") || tag.m_128441_("NativeItem") ||
          tag.m_128441_("NativeSlot") || tag.m_128441_("NativeCount") ||
          tag.m_128441_("NativeCommitted")) {
        throw new IllegalArgumentException("orphan native transfer");
      }
      // workTicks and careTicks are capped at 24000 (20×60×20) and hungryCycle at 440 (22×20). A
      // care station is allowed only while a need action is set.
      if (worker.generation < 0 || !Double.isFinite(worker.workTicks) ||
          worker.workTicks < 0 || worker.workTicks > 20 * 60 * 20 ||
          !unit(worker.hunger) || !unit(worker.energy) ||
          !unit(worker.sanity) ||
          !List.of("", "eat", "sleep", "bathe").contains(worker.needAction) ||
          (worker.needAction.isEmpty() && !worker.careStationId.isEmpty()) ||
          worker.careTicks < 0 || worker.careTicks > 20 * 60 * 20 ||
          worker.hungryCycle < 0 || worker.hungryCycle > 22 * 20) {
        throw new IllegalArgumentException("work progress");
      }
      return worker;
    }
    /**
     * Accepts finite values from 0 to 100 inclusive; used for hunger, energy and sanity.
     */
    private static boolean unit(double value) {
      return Double.isFinite(value) && value >= 0 && value <= 100;
    }
  }

  static final class Transfer {
    final UUID token; final UUID player; final ResourceLocation item;
    final int slot; final int count; final int before; boolean committed;
    Transfer(UUID token, UUID player, ResourceLocation item, int slot, int count, int before) {
      this.token = token; this.player = player; this.item = item; this.slot = slot;
      this.count = count; this.before = before;
    }
    CompoundTag save() {
      var tag = new CompoundTag(); tag.m_128362_("Token", token); tag.m_128362_("Player", player);
      tag.m_128359_("Item", item.toString()); tag.m_128405_("Slot", slot); tag.m_128405_("Count", count);
      tag.m_128405_("Before", before); tag.m_128379_("Committed", committed); return tag;
    }
    /**
     * Token and Player must be present. Slot must be 0 to 35, count 1 to 64, and before plus count
     * at most 64: before 60 with count 5 gives 65 and is rejected.
     */
    static Transfer load(CompoundTag tag) {
      if (!tag.m_128403_("Token") || !tag.m_128403_("Player")) {
        throw new IllegalArgumentException("transfer identity");
      }
      var transfer = new Transfer(tag.m_128342_("Token"), tag.m_128342_("Player"),
          new ResourceLocation(tag.m_128461_("Item")), tag.m_128451_("Slot"), tag.m_128451_("Count"),
          tag.m_128451_("Before"));
      if (transfer.slot < 0 || transfer.slot >= 36 || transfer.count < 1 || transfer.count > 64 ||
          transfer.before < 0 || transfer.before + transfer.count > 64) {
        throw new IllegalArgumentException("transfer count or slot");
      }
      transfer.committed = tag.m_128471_("Committed");
      return transfer;
    }
  }

  static final class Supply {
    final UUID token; final UUID player; final ResourceLocation item; final int count;
    final int after; final boolean seed; boolean committed;
    Supply(UUID token, UUID player, ResourceLocation item, int count, int after, boolean seed) {
      this.token = token; this.player = player; this.item = item; this.count = count;
      this.after = after; this.seed = seed;
    }
    CompoundTag save() {
      var tag = new CompoundTag(); tag.m_128362_("Token", token); tag.m_128362_("Player", player);
      tag.m_128359_("Item", item.toString()); tag.m_128405_("Count", count);
      tag.m_128405_("After", after); tag.m_128379_("Seed", seed); tag.m_128379_("Committed", committed);
      return tag;
    }
    /**
     * Token and Player must be present, count must be 1 to 64, and after must be 0 to 63.
     */
    static Supply load(CompoundTag tag) {
      if (!tag.m_128403_("Token") || !tag.m_128403_("Player")) {
        throw new IllegalArgumentException("supply identity");
      }
      var supply = new Supply(tag.m_128342_("Token"), tag.m_128342_("Player"),
          new ResourceLocation(tag.m_128461_("Item")), tag.m_128451_("Count"),
          tag.m_128451_("After"), tag.m_128471_("Seed"));
      if (supply.count < 1 || supply.count > 64 || supply.after < 0 || supply.after >= 64) {
        throw new IllegalArgumentException("supply amount");
      }
      supply.committed = tag.m_128471_("Committed");
      return supply;
    }
  }
}
