/*
 * Runs a compass-driven guidance feature on the server. Players pick a target kind in menus: a
 * discovered or unexplored statue, the palbox, an egg nest, an entity or an item. The choice is
 * stored as a compound in the trainer's features, and guide() turns it into a direction, distance
 * and height line. read() validates the stored choice for both select() and guide(), so a tag that
 * fails validation acts like no choice. Two weak per-player maps hold the shared state: CACHE
 * throttles reads and lookups and carries an incremental block scan, and SEARCHES holds one
 * pending filter answer. jump() resolves the same targets and passes them to the teleport helper
 * with a check that the target is unchanged.
 */
package com.evbeza.common.content;

import com.evbeza.common.PalSpecies;
import com.evbeza.common.breeding.BreedingCatalog;
import com.evbeza.common.breeding.BreedingNests;
import com.evbeza.common.collection.TrainerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CompassItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class PalCompassService {
    /**
     * Name of the features compound that holds kind, query and an optional statue UUID or cell
     * string.
     */
    private static final String KEY = "compassTarget";
    /**
     * The only kinds read() accepts; any other stored kind is treated as no choice.
     */
    private static final Set<String> KINDS = Set.of("statue", "unexplored", "palbox", "entity", "item", "egg");
    /**
     * Compared against the registry path only, so an entity type with one of these paths is hidden
     * whatever its namespace.
     */
    private static final Set<String> HIDDEN = Set.of("player", "item", "experience_orb", "area_effect_cloud",
            "lightning_bolt", "marker");
    /**
     * Weak keys let entries go with the player object; select() removes the entry so the next
     * guide() call rereads the choice.
     */
    private static final Map<ServerPlayer, Cache> CACHE = new WeakHashMap<>();
    /**
     * A statue UUID is only valid for statue and unexplored kinds, and a cell only for unexplored
     * without a statue. Record equality lets guide() detect that the choice changed.
     */
    private record Choice(String kind, String query, UUID statue, String cell) {}
    /**
     * One pending filter form per player, bound to a menu number, a random token, the hand holding
     * the compass and an expiry in server ticks.
     */
    private record Search(UUID token, int menu, InteractionHand hand, String kind, long expires) {}
    private static final Map<ServerPlayer, Search> SEARCHES = new WeakHashMap<>();
    /**
     * A planned statue has a NaN height. entity is set for live entity targets so guide() can
     * refresh their position. current() compares identity to confirm a jump destination has not
     * changed.
     */
    private record Target(Vec3 at, Component label, Entity entity, String dimension, String identity,
            PalCompassJumpRules.Kind jump) {}
    private record StatueRow(Choice choice, Target target) {}

    /**
     * Per-player guide state. MIN_VALUE timestamps mean never done. block is the nearest matching
     * block found by the scan, origin is the centre of the scan box and cursor is the next box
     * index to visit.
     */
    private static final class Cache {
        long readAt = Long.MIN_VALUE;
        long targetAt = Long.MIN_VALUE;
        String dimension = "";
        Choice choice;
        Target target;
        Target block;
        BlockPos origin;
        int cursor;
    }

    private PalCompassService() {}

    /**
     * All compass texts share the evbeza.compass. key prefix.
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("evbeza.compass." + key, args);
    }

    /**
     * A compass in either the main hand or the off hand counts.
     */
    public static boolean holding(ServerPlayer player) {
        return player.m_21205_().m_41720_() instanceof CompassItem
                || player.m_21206_().m_41720_() instanceof CompassItem;
    }

    /**
     * Returns null when the compound is absent or not a compound (tag type 10), or when the kind
     * is unknown. It also rejects an egg query missing from the breeding catalog (an egg with an
     * empty query passes) and an entity or item choice with an empty query. A statue entry must be
     * a UUID on a statue or unexplored kind. A cell must be a string (type 8) on an unexplored
     * kind without a statue, in canonical form.
     */
    private static Choice read(TrainerData.Trainer trainer) {
        if (!trainer.features.m_128441_(KEY)) return null;
        if (!trainer.features.m_128425_(KEY, 10)) return null;
        var tag = trainer.features.m_128469_(KEY);
        String kind = tag.m_128461_("kind");
        String query = PalCompassRules.query(tag.m_128461_("query"));
        // && binds tighter than ||, so the three groups are independent reasons to reject.
        if (!KINDS.contains(kind) || kind.equals("egg") && !query.isEmpty()
                && !BreedingCatalog.INSTANCE.eggs.containsKey(query)
                || Set.of("entity", "item").contains(kind) && query.isEmpty()) return null;
        if (tag.m_128441_("statue") && (!tag.m_128403_("statue") || !Set.of("statue", "unexplored").contains(kind)))
            return null;
        String cell = tag.m_128461_("cell");
        if (tag.m_128441_("cell") && (!tag.m_128425_("cell", 8)
                || !kind.equals("unexplored") || tag.m_128441_("statue") || !PalTravelRules.canonicalCell(cell)))
            return null;
        // cell falls back to the getter's empty result when absent, which the rest of the class
        // treats as no cell.
        return new Choice(kind, query, tag.m_128403_("statue") ? tag.m_128342_("statue") : null, cell);
    }

    private static void select(ServerPlayer player, String kind, String query) {
        select(player, new Choice(kind, query, null, ""));
    }

    private static void select(ServerPlayer player, String kind, String query, UUID statue) {
        select(player, new Choice(kind, query, statue, ""));
    }

    /**
     * Ignored unless a compass is held. An empty kind removes the stored choice. Otherwise the tag
     * is written, then read back through read(), and the update throws the invalid key if read()
     * would discard it. Afterwards the cache, any pending search and the teleport state are
     * dropped so nothing stale survives the change.
     */
    private static void select(ServerPlayer player, Choice choice) {
        if (!holding(player)) return;
        TrainerData.get(player.f_8924_).update(player.m_20148_(), trainer -> {
            if (choice.kind.isEmpty())
                trainer.features.m_128473_(KEY);
            else {
                var tag = new CompoundTag();
                tag.m_128359_("kind", choice.kind);
                tag.m_128359_("query", choice.query);
                if (choice.statue != null) tag.m_128362_("statue", choice.statue);
                if (!choice.cell.isEmpty()) tag.m_128359_("cell", choice.cell);
                trainer.features.m_128365_(KEY, tag);
                if (read(trainer) == null) throw new IllegalArgumentException("evbeza.compass.invalid");
            }
            return null;
        });
        CACHE.remove(player);
        SEARCHES.remove(player);
        PalCompassTeleport.leave(player);
        player.m_6915_();
    }

    /**
     * Builds the root menu: header in slot 4, the six kinds in slots 10 to 15, an optional jump in
     * 22 and clear in 49.
     */
    public static void open(ServerPlayer player, InteractionHand hand) {
        if (!(player.m_21120_(hand).m_41720_() instanceof CompassItem)) return;
        SEARCHES.remove(player);
        var view = new PalFeatureMenus.View();
        view.button(4, "gui/map/marker_mark", tr("title"), null, tr("description"));
        // kinds and icons are parallel arrays, matched by index.
        String[] kinds = {"statue", "unexplored", "palbox", "egg", "entity", "item"};
        String[] icons = {"item/fast_travel_statue", "item/fast_travel_statue", "item/palbox", "item/common_egg",
            "gui/palhud/portrait_hidden", "item/paldeck"};
        for (int i = 0; i < kinds.length; i++) {
            final String kind = kinds[i];
            // Entity, item and egg open a catalog at page 0 with no filter, and both statue kinds
            // open the statue list. Palbox is selected at once with an empty query.
            view.button(10 + i, icons[i], tr("kind." + kind), (held, button) -> {
                if (Set.of("entity", "item", "egg").contains(kind))
                    held.f_8924_.execute(() -> catalog(held, hand, kind, 0, ""));
                else if (Set.of("statue", "unexplored").contains(kind))
                    held.f_8924_.execute(() -> statues(held, hand, kind, 0));
                else select(held, kind, "");
            });
        }
        // The choice is read once, when the menu opens, so the jump button in slot 22 keeps that
        // choice even if it changes later.
        Choice current = read(TrainerData.get(player.f_8924_).snapshot(player.m_20148_()));
        if (current != null && PalCompassTeleport.allowed(player))
            view.button(22, "item/fast_travel_statue", tr("jump.current"),
                    (held, button) -> jump(held, current), tr("jump.only_test"));
        // An empty kind makes select() remove the stored choice instead of writing one.
        view.button(49, "gui/menus/release", tr("clear"), (held, button) -> select(held, "", ""));
        view.show(player, hand, "generic", tr("title"));
    }

    /**
     * Lists ids for one kind, filters them, and shows one clamped page. Clearing SEARCHES here
     * means leaving the filter form by any route discards its pending answer.
     */
    private static void catalog(ServerPlayer player, InteractionHand hand, String kind, int requestedPage, String filter) {
        if (!(player.m_21120_(hand).m_41720_() instanceof CompassItem)) return;
        SEARCHES.remove(player);
        List<String> ids = switch (kind) {
            case "egg" -> BreedingCatalog.INSTANCE.eggs.keySet().stream().sorted().toList();
            // Hides HIDDEN paths; in the palforge namespace it keeps only ids that match a
            // PalSpecies id.
            case "entity" -> BuiltInRegistries.f_256780_.m_6566_().stream()
                    .filter(id -> !HIDDEN.contains(id.m_135815_()))
                    .filter(id -> !id.m_135827_().equals("palforge") || PalSpecies.ALL.stream()
                            .anyMatch(species -> species.id().equals(id.m_135815_())))
                    .map(ResourceLocation::toString).sorted().toList();
            // Item ids and block ids are merged and deduplicated, so blocks that have no item are
            // listed too; the air path is excluded.
            default -> Stream.concat(BuiltInRegistries.f_257033_.m_6566_().stream(), BuiltInRegistries.f_256975_.m_6566_().stream())
                    .distinct().filter(id -> !id.m_135815_().equals("air")).map(ResourceLocation::toString).sorted().toList();
        };
        // An id passes if it matches the rule, contains the filter as a raw substring, or its
        // lowercased label contains the filter with underscores turned into spaces. For example,
        // the filter iron_ore matches a label that reads Iron Ore.
        ids = ids.stream().filter(id -> filter.isEmpty() || PalCompassRules.matches(id, filter) || id.contains(filter)
                || label(kind, id).getString().toLowerCase(Locale.ROOT).contains(filter.replace('_', ' '))).toList();
        // With jump buttons each row needs a second slot, so a page holds 12 instead of 24. For
        // example, 30 ids give (30+11)/12 = 3 pages, and a requested page 5 is clamped to index 2.
        boolean paired = !kind.equals("egg") && PalCompassTeleport.allowed(player);
        int size = paired ? 12 : 24, pages = Math.max(1, (ids.size() + size - 1) / size),
                page = Math.max(0, Math.min(requestedPage, pages - 1));
        var view = new PalFeatureMenus.View();
        view.button(4, kind.equals("egg") ? "item/common_egg" : "item/paldeck",
                tr("catalog", tr("kind." + kind), page + 1, pages), null);
        // A flag on the header stack's custom tag records whether rows are paired with jump
        // buttons.
        view.slots.m_8020_(4).m_41698_("EvbezaUi").m_128379_("compassPaired", paired);
        if (!kind.equals("egg")) {
            view.button(0, "gui/map/marker_mark", tr("filter"),
                    (held, button) -> held.f_8924_.execute(() -> searchForm(held, hand, kind, filter)));
            if (!filter.isEmpty())
                view.button(8, "gui/menus/release", tr("clear_filter"),
                        (held, button) -> held.f_8924_.execute(() -> catalog(held, hand, kind, 0, "")));
        }
        // Rows start at slot 9 and their jump buttons at slot 27. On page 1 of a paired list, id
        // 12 lands in slot 9 and its jump button in slot 27.
        for (int i = page * size; i < Math.min(ids.size(), (page + 1) * size); i++) {
            String id = ids.get(i);
            var label = label(kind, id);
            // A palforge entity gets a portrait icon named from the id with the 9-character
            // palforge: prefix removed. Other entities and items use the paldeck icon.
            String icon = kind.equals("egg") ? "item/" + id + "_egg"
                    : kind.equals("entity") && PalSpecies.ALL.stream().anyMatch(pal -> id.equals("palforge:" + pal.id()))
                    ? "gui/palhud/portrait_" + portraitToken(id.substring(9)) : "item/paldeck";
            view.button(9 + i - page * size, icon, label, (held, button) -> select(held, kind, id),
                    Component.m_237113_(id));
            if (paired)
                view.button(27 + i - page * size, "item/fast_travel_statue", tr("jump.row"),
                        (held, button) -> jump(held, new Choice(kind, id, null, "")), tr("jump.only_test"));
        }
        // Back, previous and next sit in slots 45, 49 and 53; paging keeps the current filter.
        view.button(45, "gui/menus/arrow", Component.m_237115_("evbeza.menu.back"),
                (held, button) -> held.f_8924_.execute(() -> open(held, hand)));
        if (page > 0)
            view.button(49, "gui/menus/arrow", tr("previous"),
                    (held, button) -> held.f_8924_.execute(() -> catalog(held, hand, kind, page - 1, filter)));
        if (page + 1 < pages)
            view.button(53, "gui/menus/arrow", tr("next"),
                    (held, button) -> held.f_8924_.execute(() -> catalog(held, hand, kind, page + 1, filter)));
        view.show(player, hand, "compass", tr("title"));
    }

    /**
     * Opens a text form whose header carries the token, the current filter, a text kind and a
     * 64-character limit. Back returns to page 0 with the old filter.
     */
    private static void searchForm(ServerPlayer player, InteractionHand hand, String kind, String filter) {
        if (!(player.m_21120_(hand).m_41720_() instanceof CompassItem)) return;
        var view = new PalFeatureMenus.View();
        UUID token = UUID.randomUUID();
        view.button(4, "item/paldeck", tr("filter"), null, tr("filter_hint"), tr("filter_limit"), tr("filter_empty"));
        var text = view.slots.m_8020_(4).m_41698_("EvbezaUi");
        text.m_128362_("renameToken", token);
        text.m_128359_("renameValue", filter);
        text.m_128405_("textKind", 14);
        text.m_128405_("textMax", 64);
        view.button(45, "gui/menus/arrow", Component.m_237115_("evbeza.menu.back"),
                (held, button) -> held.f_8924_.execute(() -> catalog(held, hand, kind, 0, filter)));
        view.show(player, hand, "rename", tr("filter"));
        // The search answer is only accepted for this menu and token within 1200 ticks.
        SEARCHES.put(player, new Search(token, player.f_36096_.f_38840_, hand, kind,
                player.f_8924_.m_129921_() + 1200L));
    }

    /**
     * Takes a filter answer only if it is pending, has the same menu number and token, and has not
     * expired. The player's open menu must still be that PalToolMenu and still valid for them, and
     * a compass must be in the recorded hand. Otherwise the answer is silently ignored.
     */
    public static void search(ServerPlayer player, int menu, UUID token, String text) {
        var pending = SEARCHES.get(player);
        if (pending == null || pending.menu != menu || !pending.token.equals(token)
                || pending.expires < player.f_8924_.m_129921_()
                || player.f_36096_.f_38840_ != menu || !(player.f_36096_ instanceof PalToolMenu)
                || !player.f_36096_.m_6875_(player)
                || !(player.m_21120_(pending.hand).m_41720_() instanceof CompassItem)) return;
        // Removed before scheduling, so each token is used at most once.
        SEARCHES.remove(player);
        player.f_8924_.execute(() -> catalog(player, pending.hand, pending.kind, 0,
                PalCompassRules.query(text)));
    }

    /**
     * Same paging as the catalog, with statue rows. Slot 0 stores the kind with no statue, so
     * target() follows whichever row is nearest at each lookup.
     */
    private static void statues(ServerPlayer player, InteractionHand hand, String kind, int requested) {
        if (!(player.m_21120_(hand).m_41720_() instanceof CompassItem)) return;
        var rows = statueRows(player, kind);
        boolean paired = PalCompassTeleport.allowed(player);
        int size = paired ? 12 : 24, pages = Math.max(1, (rows.size() + size - 1) / size),
                page = Math.max(0, Math.min(requested, pages - 1));
        var view = new PalFeatureMenus.View();
        view.button(4, "item/fast_travel_statue", tr("catalog", tr("kind." + kind), page + 1, pages),
                null, tr("locked_hint"));
        view.slots.m_8020_(4).m_41698_("EvbezaUi").m_128379_("compassPaired", paired);
        view.button(0, "item/fast_travel_statue", tr("nearest"), (held, button) -> select(held, kind, ""));
        // The nearest-jump button only appears when there is at least one row.
        if (paired && !rows.isEmpty())
            view.button(8, "item/fast_travel_statue", tr("jump.nearest"),
                    (held, button) -> jump(held, new Choice(kind, "", null, "")), tr("jump.only_test"));
        for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) {
            var row = rows.get(i);
            var point = row.target;
            // Planned statues have no height yet (NaN), so only x and z are shown.
            var coordinates = Double.isFinite(point.at.f_82480_)
                    ? Component.m_237113_(BlockPos.m_274446_(point.at).m_123344_())
                    : tr("planned_coordinates", (int) Math.floor(point.at.f_82479_), (int) Math.floor(point.at.f_82481_));
            // A click re-resolves the row first and throws when the statue is gone, inactive or
            // undiscovered, or the plan has changed, so a stale page cannot store a dead choice.
            view.button(9 + i - page * size, "item/fast_travel_statue", point.label,
                    (held, button) -> {
                        if (target(held, row.choice) == null)
                            throw new IllegalStateException("evbeza.travel.destination_changed");
                        select(held, row.choice);
                    }, coordinates,
                    tr("distance", Math.round(Math.sqrt(horizontal(player.m_20182_(), point.at)))));
            // The row's cell or statue UUID goes on the stack's custom tag next to its label.
            var identity = view.slots.m_8020_(9 + i - page * size).m_41698_("EvbezaUi");
            if (!row.choice.cell.isEmpty()) identity.m_128359_("compassCell", row.choice.cell);
            if (row.choice.statue != null) identity.m_128362_("compassStatue", row.choice.statue);
            if (paired)
                view.button(27 + i - page * size, "item/fast_travel_statue", tr("jump.row"),
                        (held, button) -> jump(held, row.choice), tr("jump.only_test"));
        }
        view.button(45, "gui/menus/arrow", Component.m_237115_("evbeza.menu.back"),
                (held, button) -> held.f_8924_.execute(() -> open(held, hand)));
        if (page > 0)
            view.button(49, "gui/menus/arrow", tr("previous"),
                    (held, button) -> held.f_8924_.execute(() -> statues(held, hand, kind, page - 1)));
        if (page + 1 < pages)
            view.button(53, "gui/menus/arrow", tr("next"),
                    (held, button) -> held.f_8924_.execute(() -> statues(held, hand, kind, page + 1)));
        view.show(player, hand, "compass", tr("title"));
    }

    /**
     * Discovered statues make up the statue kind and undiscovered ones the unexplored kind,
     * through equality of the two booleans. The search covers the whole dimension. Unexplored also
     * adds planned statues. Rows are sorted by horizontal distance, and the returned list cannot
     * be modified.
     */
    private static List<StatueRow> statueRows(ServerPlayer player, String kind) {
        var data = PalToolData.get(player.f_8924_);
        var known = data.discoveredIds(player.m_20148_());
        var book = PalTravelPreferences.get(player);
        var rows = new ArrayList<StatueRow>();
        for (var statue : data.statuesNear(PalToolTravel.dimension(player.m_9236_()), player.m_20183_(), Double.MAX_VALUE))
            if (known.contains(statue.id()) == kind.equals("statue"))
                rows.add(new StatueRow(new Choice(kind, "", statue.id(), ""),
                        statueTarget(statue, PalTravelPreferences.name(book, statue))));
        if (kind.equals("unexplored"))
            for (var planned : PalTravelGeneration.planned(player))
                rows.add(new StatueRow(new Choice(kind, "", null, planned.cellId()), plannedTarget(planned)));
        rows.sort(Comparator.comparingDouble(row -> horizontal(player.m_20182_(), row.target.at)));
        return List.copyOf(rows);
    }

    /**
     * The target sits at the block centre on x and z and at the block's y. The identity includes
     * the packed position, so a statue that moves no longer matches.
     */
    private static Target statueTarget(PalToolData.Statue statue, Component name) {
        return new Target(new Vec3(statue.pos().m_123341_() + 0.5, statue.pos().m_123342_(), statue.pos().m_123343_() + 0.5),
                name, null, statue.dimension(), "statue:" + statue.id() + ":" + statue.pos().m_121878_(),
                PalCompassJumpRules.Kind.STATUE);
    }

    /**
     * The identity includes cell, attempt and coordinates, so a regenerated plan counts as a
     * different destination.
     */
    private static Target plannedTarget(PalTravelGeneration.PlannedStatue planned) {
        return new Target(new Vec3(planned.x() + 0.5, Double.NaN, planned.z() + 0.5),
                tr("planned", planned.cellId()), null, planned.dimension(),
                "planned:" + planned.cellId() + ":" + planned.attempt() + ":" + planned.x() + ":" + planned.z(),
                PalCompassJumpRules.Kind.PLANNED);
    }

    /**
     * A nether: or end: prefix picks that dimension, anything else the overworld. The coordinates
     * follow the first colon: nether:3,-2 gives cell 3,-2. Without a colon, indexOf gives -1 and
     * the whole string is parsed. read() only admits canonical cells.
     */
    private static Target cellTarget(ServerPlayer player, String cell) {
        String dimension = cell.startsWith("nether:") ? "minecraft:the_nether"
                : cell.startsWith("end:") ? "minecraft:the_end" : "minecraft:overworld";
        String[] coordinates = cell.substring(cell.indexOf(':') + 1).split(",");
        var existing = PalToolData.get(player.f_8924_).statueInCell(dimension,
                Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]));
        // An existing statue in the cell wins. If it is inactive the result is null, with no
        // fallback to the plan.
        if (existing != null) return existing.active()
                ? statueTarget(existing, PalTravelPreferences.name(PalTravelPreferences.get(player), existing)) : null;
        var planned = PalTravelGeneration.planned(player, cell);
        return planned == null ? null : plannedTarget(planned);
    }

    /**
     * A few variant ids map to shorter portrait names; every other id is used unchanged.
     */
    private static String portraitToken(String id) { return switch (id) {
        case "eikthyrdeer_terra" -> "eikterra";
        case "elphidran_aqua" -> "elphiaqua";
        case "katress_ignis" -> "katressignis";
        case "mossanda_lux" -> "mossandalux";
        case "relaxaurus_lux" -> "relaxlux";
        case "ribunny_botan" -> "ribunnybotan";
        case "polapup_terra" -> "polapupterra";
        default -> id;
    }; }

    /**
     * Eggs use a palforge item key. Entities use the entity type's name. Other ids use the item if
     * the registry has one, else the block.
     */
    private static Component label(String kind, String id) {
        if (kind.equals("egg")) return Component.m_237115_("item.palforge." + id + "_egg");
        var key = new ResourceLocation(id);
        if (kind.equals("entity")) return BuiltInRegistries.f_256780_.m_7745_(key).m_20676_();
        var item = BuiltInRegistries.f_257033_.m_6612_(key);
        return item.isPresent() ? item.get().m_41466_() : BuiltInRegistries.f_256975_.m_7745_(key).m_49954_();
    }

    /**
     * Returns an empty line when no compass is held. The choice is reread when it has never been
     * read, when the clock went backwards, after 20 ticks, or on a dimension change. A changed
     * choice or dimension also clears the resolved target and the block scan.
     */
    public static Component guide(ServerPlayer player) {
        if (!holding(player)) return Component.m_237119_();
        long now = player.m_284548_().m_46467_();
        var cache = CACHE.computeIfAbsent(player, ignored -> new Cache());
        String dimension = PalToolTravel.dimension(player.m_9236_());
        if (cache.readAt == Long.MIN_VALUE || now < cache.readAt || now - cache.readAt >= 20
                || !cache.dimension.equals(dimension)) {
            Choice current = read(TrainerData.get(
                    player.f_8924_).snapshot(player.m_20148_()));
            if (!Objects.equals(current, cache.choice) || !cache.dimension.equals(dimension)) {
                cache.targetAt = Long.MIN_VALUE;
                cache.target = null;
                cache.block = null;
                cache.origin = null;
            }
            cache.choice = current;
            cache.readAt = now;
            cache.dimension = dimension;
        }
        if (cache.choice == null) return tr("choose");
        // Target lookup runs on its own 20-tick timer, but the block scan below advances on every
        // call.
        if (cache.targetAt == Long.MIN_VALUE || now < cache.targetAt || now - cache.targetAt >= 20) {
            cache.target = target(player, cache.choice);
            cache.targetAt = now;
        }
        if (cache.choice.kind.equals("item")) scanBlocks(player, cache);
        Target target = cache.target;
        // Entity targets are moved to the entity's current position on every call and dropped once
        // it dies or leaves the player's level.
        if (target != null && target.entity != null) target = target.entity.m_6084_()
                && target.entity.m_9236_() == player.m_9236_()
                ? new Target(target.entity.m_20182_(), target.label, target.entity, target.dimension,
                target.identity, target.jump) : null;
        // A scanned block replaces the target when it is horizontally closer.
        if (cache.block != null && (target == null
                || horizontal(player.m_20182_(), cache.block.at) < horizontal(player.m_20182_(), target.at))) target = cache.block;
        if (target == null) return tr("missing", describe(cache.choice));
        if (!target.dimension.equals(dimension)) return tr("other_dimension", dimensionName(target.dimension));
        double dx = target.at.f_82479_ - player.m_20185_(), dz = target.at.f_82481_ - player.m_20189_(), distance = Math.hypot(dx, dz);
        // Planned statues have no height, so only direction and distance are shown, or a preparing
        // text within 4 blocks. dx 3 and dz 4 give distance 5.
        if (!Double.isFinite(target.at.f_82480_))
            return distance < 4 ? tr("preparing", target.label)
                    : tr("guide_planned", PalCompassRules.arrow(player.m_146908_(), dx, dz),
                    target.label, Math.round(distance));
        // Height is the target's floored y minus the player's block y. A target at 70.0 with the
        // player at 64 shows +6; negative values carry their own minus sign. Arrival needs under 3
        // blocks horizontally and in height.
        int height = (int) Math.floor(target.at.f_82480_) - player.m_146904_();
        return distance < 3 && Math.abs(height) < 3 ? tr("arrived", target.label)
                : tr("guide", PalCompassRules.arrow(player.m_146908_(), dx, dz), target.label,
                Math.round(distance), height > 0 ? "+" + height : Integer.toString(height));
    }

    /**
     * With no query, the kind name is shown; otherwise the catalog label of the query.
     */
    private static Component describe(Choice choice) {
        return choice.query.isEmpty() ? tr("kind." + choice.kind) : label(choice.kind, choice.query);
    }

    private static Component dimensionName(String dimension) {
        return tr("dimension." + switch (dimension) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "the_nether";
            case "minecraft:the_end" -> "the_end";
            default -> "other";
        });
    }

    /**
     * Resolves a choice to one target. Eggs resolve to the nearest nest and palbox to the palbox
     * endpoint. Statue kinds resolve through a cell, a specific statue, or the nearest row. Any
     * other kind searches nearby entities.
     */
    private static Target target(ServerPlayer player, Choice choice) {
        var data = PalToolData.get(player.f_8924_);
        String dimension = PalToolTravel.dimension(player.m_9236_());
        if (choice.kind.equals("egg")) return BreedingNests.nearest(player, choice.query).map(nest -> new Target(
                new Vec3(nest.pos().m_123341_() + 0.5, nest.pos().m_123342_(), nest.pos().m_123343_() + 0.5),
                label("egg", nest.egg()), null, nest.dimension(), "egg:" + nest.pos().m_121878_() + ":" + nest.egg(),
                PalCompassJumpRules.Kind.ITEM)).orElse(null);
        if (choice.kind.equals("palbox")) {
            var base = PalToolTravel.palboxEndpoint(player);
            return base == null ? null : new Target(new Vec3(base.origin().m_123341_() + 0.5, base.origin().m_123342_(),
                    base.origin().m_123343_() + 0.5), tr("kind.palbox"), null, base.dimension(), "palbox:" + base.baseId()
                    + ":" + base.origin().m_121878_() + ":" + base.facing(), PalCompassJumpRules.Kind.PALBOX);
        }
        if (choice.kind.equals("statue") || choice.kind.equals("unexplored")) {
            if (!choice.cell.isEmpty()) return cellTarget(player, choice.cell);
            var known = data.discoveredIds(player.m_20148_());
            if (choice.statue != null) {
                var statue = data.statue(choice.statue);
                // A specific statue must be active. For the statue kind it must also be
                // discovered; the unexplored kind skips that check.
                return statue == null || !statue.active() || !choice.kind.equals("unexplored")
                        && !known.contains(statue.id()) ? null : statueTarget(statue,
                        PalTravelPreferences.name(PalTravelPreferences.get(player), statue));
            }
            var rows = statueRows(player, choice.kind);
            return rows.isEmpty() ? null : rows.get(0).target;
        }
        // Search radius follows the server's view distance, kept between 32 and 256 blocks.
        double radius = Math.max(32, Math.min(256, player.f_8924_.m_6846_().m_11312_() * 16));
        return player.m_284548_().m_6249_(player, player.m_20191_().m_82400_(radius),
                        entity -> entity.m_6084_() && !entity.m_20145_()).stream()
                .filter(entity -> {
                    // The item kind accepts only item entities whose item id matches. The entity
                    // kind skips item entities and matches either the type id or a custom name
                    // containing the query with underscores turned into spaces. The horizontally
                    // nearest match wins.
                    if (choice.kind.equals("item"))
                        return entity instanceof ItemEntity item && PalCompassRules.matches(
                                BuiltInRegistries.f_257033_.m_7981_(item.m_32055_().m_41720_()).toString(), choice.query);
                    return !(entity instanceof ItemEntity)
                            && (PalCompassRules.matches(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString(),
                            choice.query) || entity.m_8077_()
                            && entity.m_7755_().getString().toLowerCase(Locale.ROOT)
                            .contains(choice.query.replace('_', ' ')));
                }).min(Comparator.comparingDouble(entity -> horizontal(player.m_20182_(), entity.m_20182_())))
                .map(entity -> new Target(entity.m_20182_(),
                        entity instanceof ItemEntity item ? item.m_32055_().m_41786_() : entity.m_7755_(),
                        entity, dimension, "entity:" + entity.m_20148_(), choice.kind.equals("item")
                        ? PalCompassJumpRules.Kind.ITEM : PalCompassJumpRules.Kind.ENTITY)).orElse(null);
    }

    /**
     * Requires teleport permission. For items it also runs a one-off scan on a fresh Cache with
     * budget 79,233, which equals 49 × 33 × 49, so the whole box is covered in one pass. The
     * closer of entity and block is kept.
     */
    private static void jump(ServerPlayer player, Choice choice) {
        if (!PalCompassTeleport.allowed(player)) {
            player.m_213846_(tr("jump.permission"));
            return;
        }
        Target found = target(player, choice);
        if (choice.kind.equals("item")) {
            var scan = new Cache();
            scan.choice = choice;
            scanBlocks(player, scan, 79_233);
            if (scan.block != null && (found == null || horizontal(player.m_20182_(), scan.block.at)
                    < horizontal(player.m_20182_(), found.at))) found = scan.block;
        }
        if (found == null) {
            player.m_213846_(tr("jump.missing"));
            return;
        }
        Target expected = found;
        // The supplier lets the teleport helper recheck that the destination still matches the one
        // found here.
        PalCompassTeleport.jump(player, new PalCompassTeleport.Target(found.dimension, found.at, found.jump,
                found.entity == null ? null : found.entity.m_20148_(), found.label),
                () -> current(player, choice, expected));
    }

    /**
     * An entity must still be alive and in the recorded dimension. A scanned block must be in the
     * player's dimension, in a chunk the lookup returns, and still be the same block id at that
     * position. Every other target is resolved again and must have the same dimension and
     * identity.
     */
    private static boolean current(ServerPlayer player, Choice choice, Target expected) {
        if (expected.entity != null)
            return expected.entity.m_6084_() && PalToolTravel.dimension(expected.entity.m_9236_()).equals(expected.dimension);
        if (expected.identity.startsWith("block:")) {
            if (!PalToolTravel.dimension(player.m_9236_()).equals(expected.dimension)) return false;
            var position = BlockPos.m_274446_(expected.at);
            var chunk = player.m_284548_().m_7726_().m_7131_(
                    position.m_123341_() >> 4, position.m_123343_() >> 4);
            return chunk != null && expected.identity.equals("block:" + position.m_121878_() + ":"
                    + BuiltInRegistries.f_256975_.m_7981_(chunk.m_8055_(position).m_60734_()));
        }
        Target live = target(player, choice);
        return live != null && expected.dimension.equals(live.dimension)
                && expected.identity.equals(live.identity);
    }

    private static void scanBlocks(ServerPlayer player, Cache cache) {
        scanBlocks(player, cache, 1024);
    }

    /**
     * Block ids come from the query rules; ids that fail to parse or are absent from the block
     * registry are dropped. With none left, any found block is cleared.
     */
    private static void scanBlocks(ServerPlayer player, Cache cache, int budget) {
        var keys = PalCompassRules.blocks(cache.choice.query).stream().map(ResourceLocation::m_135820_)
                .filter(Objects::nonNull).filter(BuiltInRegistries.f_256975_::m_7804_)
                .collect(Collectors.toSet());
        if (keys.isEmpty()) {
            cache.block = null;
            return;
        }
        // The scan starts or restarts from the player's block when there is no origin or the rules
        // ask for recentering. Restarting resets the cursor and drops the found block.
        if (cache.origin == null || PalCompassRules.recenterBlockSearch(player.m_20185_() - (cache.origin.m_123341_() + 0.5),
                player.m_146904_() - cache.origin.m_123342_(), player.m_20189_() - (cache.origin.m_123343_() + 0.5))) {
            cache.origin = player.m_20183_();
            cache.cursor = 0;
            cache.block = null;
        }
        // A found block is dropped if its chunk is not available or it no longer holds a wanted
        // block.
        if (cache.block != null) {
            var verify = BlockPos.m_274446_(cache.block.at);
            var verifyChunk = player.m_284548_().m_7726_().m_7131_(
                    verify.m_123341_() >> 4, verify.m_123343_() >> 4);
            if (verifyChunk == null || !keys.contains(BuiltInRegistries.f_256975_.m_7981_(
                    verifyChunk.m_8055_(verify).m_60734_()))) cache.block = null;
        }
        // The cursor walks a 49 x 33 x 49 box around the origin, a budget of blocks per call.
        int volume = 49 * 33 * 49;
        var chunks = new HashMap<Long, LevelChunk>();
        // Index decoding: x = index % 49 − 24, z = index / 49 % 49 − 24, y = index / 2401 − 16.
        // For example, index 2450 gives x −24, z −23 and y −15. With budget 1024 a full sweep
        // takes 78 calls before the cursor wraps to 0.
        for (int visited = 0; visited < budget; visited++) {
            int index = cache.cursor++;
            if (cache.cursor >= volume) cache.cursor = 0;
            var pos = cache.origin.m_7918_(index % 49 - 24, index / (49 * 49) - 16,
                    index / 49 % 49 - 24);
            // Positions outside the level's height range still use up budget but are skipped.
            if (pos.m_123342_() < player.m_9236_().m_141937_() || pos.m_123342_() >= player.m_9236_().m_151558_()) continue;
            long chunkKey = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            // containsKey also caches missing chunks, so each chunk is looked up at most once per
            // call.
            if (!chunks.containsKey(chunkKey)) chunks.put(chunkKey, player.m_284548_().m_7726_().m_7131_(
                    pos.m_123341_() >> 4, pos.m_123343_() >> 4));
            var chunk = chunks.get(chunkKey);
            if (chunk == null) continue;
            var block = chunk.m_8055_(pos).m_60734_();
            if (!keys.contains(BuiltInRegistries.f_256975_.m_7981_(block))) continue;
            // Only a horizontally closer match replaces the current block, so the nearest one
            // found so far is kept.
            if (cache.block == null || horizontal(player.m_20182_(), Vec3.m_82512_(pos))
                    < horizontal(player.m_20182_(), cache.block.at))
                cache.block = new Target(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5),
                        block.m_49954_(), null, PalToolTravel.dimension(player.m_9236_()),
                        "block:" + pos.m_121878_() + ":"
                                + BuiltInRegistries.f_256975_.m_7981_(block),
                        PalCompassJumpRules.Kind.ITEM);
        }
    }

    /**
     * Squared horizontal distance; callers only compare these values or take the square root.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double x = a.f_82479_ - b.f_82479_, z = a.f_82481_ - b.f_82481_;
        return x * x + z * z;
    }
}
