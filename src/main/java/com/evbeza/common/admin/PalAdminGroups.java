/*
 * Builds the operator "fixture" and "group" commands and manages named groups of test pals that
 * are stored in PalAdminGroupData. Each group's rows are written and flushed first, and then a
 * queued job creates or clears one pal per step. The group map, the group state and each row's
 * state are shared across commands, queued jobs and entity loading, and they are flushed at every
 * transition. When a wild pal loads later, loaded() matches it back to its row by marker and
 * identity, then finishes a pending clear or marks the row created.
 */
package com.evbeza.common.admin;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.evbeza.common.PalSpecies;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class PalAdminGroups {
    /**
     * One pal to create: a wild spawn at the given level and position when owner is null,
     * otherwise the prepared record is delivered to the owner's destination.
     */
    private record Request(ServerLevel level, Vec3 at, ServerPlayer owner, TrainerData.PalRecord pal, String destination) {
    }

    private PalAdminGroups() {
    }

    /**
     * The level argument accepts 1 to 80 and defaults to 25 when omitted. Every branch runs
     * through PalAdminTools.perform, and the group-name suggestions come from the stored group
     * map.
     */
    static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> fixture = Commands.m_82127_("fixture");
        // A null owner makes fixture spawn one wild pal of every species in PalSpecies.ALL.
        fixture.then(Commands.m_82127_("wild_catalog")
            .then(Commands.m_82129_("group", StringArgumentType.word()).executes(
                context -> PalAdminTools.perform(context, () -> fixture(context.getSource(),
                    PalAdminTools.word(context, "group"), null, 25)))
                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 80)).executes(
                    context -> PalAdminTools.perform(context, () -> fixture(context.getSource(),
                        PalAdminTools.word(context, "group"), null, IntegerArgumentType.getInteger(context, "level")))))));
        // Needs an owner player, who receives the fixed two-species list.
        fixture.then(Commands.m_82127_("party_basic")
            .then(Commands.m_82129_("group", StringArgumentType.word())
                .then(Commands.m_82129_("owner", EntityArgument.m_91466_()).executes(
                    context -> PalAdminTools.perform(context, () -> fixture(context.getSource(),
                        PalAdminTools.word(context, "group"), EntityArgument.m_91474_(context, "owner"), 25)))
                    .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 80)).executes(
                        context -> PalAdminTools.perform(context, () -> fixture(context.getSource(),
                            PalAdminTools.word(context, "group"), EntityArgument.m_91474_(context, "owner"),
                            IntegerArgumentType.getInteger(context, "level"))))))));
        root.then(fixture);

        LiteralArgumentBuilder<CommandSourceStack> group = Commands.m_82127_("group");
        group.then(Commands.m_82127_("inspect")
            .then(Commands.m_82129_("name", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                    PalAdminGroupData.get(context.getSource().m_81377_()).groups.keySet(), builder))
                .executes(context -> PalAdminTools.perform(context, () -> {
                    // The inspect result is printed as its raw tag text.
                    CompoundTag view = inspect(context.getSource().m_81377_(), PalAdminTools.word(context, "name"));
                    context.getSource().m_288197_(() -> Component.m_237113_(view.toString()), false);
                    return 1;
                }))));
        group.then(Commands.m_82127_("clear")
            .then(Commands.m_82129_("name", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                    PalAdminGroupData.get(context.getSource().m_81377_()).groups.keySet(), builder))
                .executes(context -> PalAdminTools.perform(context, () -> clear(
                    context.getSource(), PalAdminTools.word(context, "name"), null)))
                .then(Commands.m_82129_("owner", EntityArgument.m_91466_()).executes(
                    context -> PalAdminTools.perform(context, () -> clear(context.getSource(),
                        PalAdminTools.word(context, "name"), EntityArgument.m_91474_(context, "owner")))))));
        root.then(group);
    }

    /**
     * Wild pals are laid out on a grid five wide with 8-block spacing from the source position.
     * For example, i = 7 gives an x offset of 7 % 5 * 8 = 16 and a z offset of 7 / 5 * 8 = 8.
     * Owned requests all use offset 0 and the "party" destination.
     */
    public static int fixture(CommandSourceStack source, String name, ServerPlayer owner, int level) {
        List<Request> requests = new ArrayList<>();
        // Every request uses the source's level, and begin and step both require the owner to be
        // in that level, so a mismatch is rejected before anything is prepared.
        if (owner != null && owner.m_9236_() != source.m_81372_()) {
            throw new IllegalArgumentException("evbeza.admin.dimension");
        }
        List<String> species = owner == null ? PalSpecies.ALL.stream().map(PalSpecies::id).toList()
            : List.of("chillet", "cattiva");
        for (int i = 0; i < species.size(); i++) {
            Vec3 at = source.m_81371_().m_82520_(owner == null ? i % 5 * 8 : 0, 0, owner == null ? i / 5 * 8 : 0);
            requests.add(new Request(source.m_81372_(), at, owner, PalAdminService.prepare(
                "palforge:" + species.get(i), level, "default", source.m_81372_().f_46441_), "party"));
        }
        return begin(source, name, requests);
    }

    /**
     * Single-pal entry point; it goes through the same checks, recording and queueing as fixtures.
     */
    public static int create(CommandSourceStack source, String name, ServerLevel level, Vec3 at, ServerPlayer owner,
                             TrainerData.PalRecord prepared, String destination) {
        return begin(source, name, List.of(new Request(level, at, owner, prepared, destination)));
    }

    /**
     * The return value is the request count as soon as the job is queued, before any pal exists.
     * Failures throw before anything is stored.
     */
    private static int begin(CommandSourceStack source, String name, List<Request> requests) {
        if (!PalAdminQueue.permitted(source)) {
            throw new IllegalStateException("evbeza.admin.permission");
        }
        PalAdminGroupData.name(name);
        MinecraftServer server = source.m_81377_();
        PalAdminGroupData data = PalAdminGroupData.get(server);
        if (data.groups.containsKey(name)) {
            throw new IllegalStateException("evbeza.admin.group_exists");
        }
        // Counts the rows across all groups for the global cap. For example, 120 stored rows plus
        // 10 requests gives 130 > 128, which is rejected.
        int count = data.groups.values().stream().mapToInt(g -> g.rows.size()).sum();
        if (requests.isEmpty() || requests.size() > PalAdminRules.MAX_GROUP_RECORDS || data.groups.size() >= 16
            || count + requests.size() > 128 || data.serial >= 9007199254740990L) {
            throw new IllegalStateException("evbeza.admin.group_limit");
        }
        // All requests must share the first one's owner, destination and level, and that level
        // must belong to this server. Each position must be finite and pass both of the level's
        // block-position checks.
        Request first = requests.get(0);
        for (Request request : requests) {
            if (!PalAdminGroupData.supportsDimension(request.level().m_46472_().m_135782_().toString())) {
                throw new IllegalArgumentException("evbeza.admin.dimension");
            }
            if (request.owner() != first.owner()
                || !request.destination().equals(first.destination())
                || request.level() != first.level() || request.level().m_7654_() != server
                || !Double.isFinite(request.at().f_82479_) || !Double.isFinite(request.at().f_82480_)
                || !Double.isFinite(request.at().f_82481_)
                || !request.level().m_6857_().m_61937_(BlockPos.m_274446_(request.at()))
                || !request.level().m_46805_(BlockPos.m_274446_(request.at()))) {
                throw new IllegalArgumentException("evbeza.admin.fixture_location");
            }
        }
        // Runs before the group is recorded, so if the owner cannot take this many pals, nothing
        // is stored.
        if (first.owner() != null) {
            PalAdminService.preflight(first.owner(), first.destination(), requests.size());
        }
        PalAdminGroupData.Group group = new PalAdminGroupData.Group();
        // The serial is incremented before use, so a serial of 4 yields marker "dg5". Markers are
        // unique per stored serial.
        group.marker = "dg" + ++data.serial;
        for (Request request : requests) {
            // Stamps the marker into the prepared record itself, so the spawned or delivered pal
            // carries it. clearRow and reconcileLoaded compare against this marker.
            request.pal().features.m_128359_("developer", group.marker);
            PalAdminGroupData.Row row = new PalAdminGroupData.Row();
            row.pal = request.pal().id;
            row.species = request.pal().species;
            row.owner = request.owner() == null ? null : request.owner().m_20148_();
            row.kind = row.owner == null ? "wild" : "owned";
            row.marker = group.marker;
            row.dimension = request.level().m_46472_().m_135782_().toString();
            group.rows.add(row);
        }
        // Stored and flushed before the job is queued, so a stop mid-job leaves the remaining rows
        // recorded as not yet created.
        data.groups.put(name, group);
        PalAdminGroupData.flush(server);
        // One request per step. index addresses both requests and rows because the rows were
        // appended in request order.
        PalAdminQueue.enqueue(source, new PalAdminQueue.Job() {
            int index;

            public boolean step() {
                // Stops if the name now maps to another group or was removed, or if the state left
                // "applying" (for example, after clear set "clearing" or cancel set "partial").
                if (data.groups.get(name) != group || !"applying".equals(group.state)) {
                    throw new IllegalStateException("evbeza.admin.group_changed");
                }
                Request request = requests.get(index);
                PalAdminGroupData.Row row = group.rows.get(index);
                // Only a row still in "planned" is acted on. A row left "started" by an earlier
                // failure is not retried.
                if (!"planned".equals(row.state)) {
                    throw new IllegalStateException("evbeza.admin.group_changed");
                }
                if (request.owner() != null) {
                    // Owner checks are repeated at each step because the player may have changed
                    // dimension or availability since queueing.
                    PalAdminTools.available(request.owner());
                    if (request.owner().m_9236_() != request.level()) {
                        throw new IllegalStateException("evbeza.admin.dimension");
                    }
                }
                // "started" is persisted before the spawn or delivery, so the saved data shows an
                // attempt was in flight if it fails or the server stops.
                row.state = "started";
                PalAdminGroupData.flush(server);
                try {
                    if (request.owner() == null) {
                        // The spawned entity's UUID is kept so clearRow can find the wild pal
                        // again.
                        row.entity = PalAdminService.spawnPrepared(request.level(), request.at(),
                            request.pal()).m_20148_();
                    } else {
                        PalAdminService.givePrepared(request.owner(), request.pal(), request.destination());
                    }
                    row.state = "created";
                    // The step that creates the last row marks the group complete and reports
                    // index, which then equals the request count.
                    boolean done = ++index == requests.size();
                    if (done) {
                        group.state = "complete";
                    }
                    PalAdminGroupData.flush(server);
                    if (done) {
                        source.m_288197_(() -> Component.m_237110_("evbeza.admin.group_created", name, index), true);
                    }
                    return done;
                } catch (RuntimeException failure) {
                    row.error = brief(failure);
                    throw failure;
                }
            }

            // Marks the group "partial" only while this same group is still applying, so a cleared
            // or replaced group is left as is.
            public void cancel() {
                if (data.groups.get(name) == group && "applying".equals(group.state)) {
                    group.state = "partial";
                    PalAdminGroupData.flush(server);
                }
            }
        });
        return requests.size();
    }

    /**
     * Serializes the whole store and returns a copy of the entry whose "name" matches, so the
     * output shows the group in its saved form.
     */
    public static CompoundTag inspect(MinecraftServer server, String name) {
        PalAdminGroupData.name(name);
        PalAdminGroupData data = PalAdminGroupData.get(server);
        if (!data.groups.containsKey(name)) {
            throw new IllegalArgumentException("evbeza.admin.group_missing");
        }
        ListTag list = data.m_7176_(new CompoundTag()).m_128437_("groups", 10);
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.m_128728_(i).m_128461_("name"))) {
                return list.m_128728_(i).m_6426_();
            }
        }
        throw new IllegalStateException("evbeza.admin.group_missing");
    }

    /**
     * Owned rows can only be cleared by naming their owner, while a group with only wild rows
     * needs no owner. For example, a group with a row owned by player A and no owner given throws
     * "group_owner".
     */
    public static int clear(CommandSourceStack source, String name, ServerPlayer owner) {
        if (!PalAdminQueue.permitted(source)) {
            throw new IllegalStateException("evbeza.admin.permission");
        }
        PalAdminGroupData.name(name);
        MinecraftServer server = source.m_81377_();
        PalAdminGroupData data = PalAdminGroupData.get(server);
        PalAdminGroupData.Group group = data.groups.get(name);
        if (group == null) {
            throw new IllegalArgumentException("evbeza.admin.group_missing");
        }
        if (group.rows.stream().anyMatch(row -> row.owner != null && (owner == null || !row.owner.equals(owner.m_20148_())))) {
            throw new IllegalStateException("evbeza.admin.group_owner");
        }
        if (owner != null) {
            PalAdminTools.available(owner);
        }
        // Switching to "clearing" makes a running creation job stop at its next step, and it makes
        // reconcileLoaded remove matching wild pals when they load.
        group.state = "clearing";
        PalAdminGroupData.flush(server);
        PalAdminQueue.enqueue(source, new PalAdminQueue.Job() {
            int index;

            public boolean step() {
                // The group was removed or replaced, so the job ends quietly.
                if (data.groups.get(name) != group) {
                    return true;
                }
                // index advances even when the row fails. Errors are kept on the row instead of
                // thrown, so the remaining rows are still tried.
                PalAdminGroupData.Row row = group.rows.get(index++);
                try {
                    clearRow(server, row, owner);
                } catch (RuntimeException failure) {
                    row.error = brief(failure);
                }
                boolean done = index == group.rows.size();
                // The group is removed only when every row is "cleared". Otherwise it stays
                // "clearing", and a later clear retries only the rows not yet cleared.
                boolean cleared = group.rows.stream().allMatch(r -> "cleared".equals(r.state));
                if (cleared) {
                    data.groups.remove(name);
                }
                PalAdminGroupData.flush(server);
                if (done) {
                    source.m_288197_(() -> Component.m_237110_(cleared
                        ? "evbeza.admin.group_cleared" : "evbeza.admin.group_partial", name), true);
                }
                return done;
            }
        });
        return group.rows.size();
    }

    /**
     * A "planned" row never produced a pal, so it is marked cleared without any removal.
     */
    private static void clearRow(MinecraftServer server, PalAdminGroupData.Row row, ServerPlayer owner) {
        if ("cleared".equals(row.state)) {
            return;
        }
        if ("planned".equals(row.state)) {
            row.state = "cleared";
            row.error = "";
            return;
        }
        // "clearing" is persisted before the removal is attempted.
        row.state = "clearing";
        PalAdminGroupData.flush(server);
        if (row.owner == null) {
            PalEntity actor = null;
            // Searches every level for the recorded entity. If none has it loaded, the row throws
            // "group_unloaded" and is finished by reconcileLoaded when the pal loads.
            for (ServerLevel level : server.m_129785_()) {
                if (row.entity != null && level.m_8791_(row.entity) instanceof PalEntity found) {
                    actor = found;
                    break;
                }
            }
            if (actor == null) {
                throw new IllegalStateException("evbeza.admin.group_unloaded");
            }
            PalAdminService.removeWild(actor, row.pal, row.species, row.marker, row.generation, row.dimension);
        } else {
            if (owner == null || !row.owner.equals(owner.m_20148_())) {
                throw new IllegalStateException("evbeza.admin.group_owner");
            }
            PalAdminTools.available(owner);
            // A pal missing from the owner's snapshot is treated as already gone, and the row is
            // marked cleared. A pal that is present must still have the recorded species and
            // marker before it is removed.
            TrainerData.PalRecord pal = TrainerData.get(server).snapshot(row.owner).pals.get(row.pal);
            if (pal != null) {
                if (!pal.species.equals(row.species) || !row.marker.equals(pal.features.m_128461_("developer"))) {
                    throw new IllegalStateException("evbeza.admin.group_changed");
                }
                PalAdminService.removeOwned(owner, row.pal);
            }
        }
        row.state = "cleared";
        row.error = "";
    }

    /**
     * Load-time entry point. Any failure is logged rather than propagated, and the entity is left
     * in place.
     */
    public static void loaded(PalEntity actor) {
        try {
            reconcileLoaded(actor);
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger(PalAdminGroups.class)
                .warn("Operator group load reconciliation retained actor {}: {}", actor.m_20148_(), failure.toString());
        }
    }

    /**
     * Only server-side wild pals with an id and a non-empty developer marker are considered. A
     * match requires the same pal id, marker, species, generation and dimension, on a row not
     * "planned" or "cleared". Only the first match is handled.
     */
    private static void reconcileLoaded(PalEntity actor) {
        if (!(actor.m_9236_() instanceof ServerLevel level)
            || actor.getOwnerUUID() != null || actor.getPalId() == null) {
            return;
        }
        String marker = PalAdminService.developerMarker(actor);
        if (marker == null || marker.isEmpty()) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        PalAdminGroupData data = PalAdminGroupData.get(server);
        // Iterates over a copy because a finished clear removes its group from the map inside the
        // loop.
        for (Map.Entry<String, PalAdminGroupData.Group> entry : List.copyOf(data.groups.entrySet())) {
            PalAdminGroupData.Group group = entry.getValue();
            for (PalAdminGroupData.Row row : group.rows) {
                if (row.owner == null && row.pal.equals(actor.getPalId()) && row.marker.equals(marker)
                    && row.species.equals(actor.getSpeciesId().toString())
                    && row.generation == actor.getPalGeneration()
                    && row.dimension.equals(level.m_46472_().m_135782_().toString())
                    && !List.of("planned", "cleared").contains(row.state)) {
                    // Records the entity's current UUID on the row.
                    row.entity = actor.m_20148_();
                    if ("clearing".equals(group.state)) {
                        // Flushes the new entity UUID before the removal is attempted.
                        PalAdminGroupData.flush(server);
                        PalAdminService.removeWild(actor, row.pal, row.species, row.marker,
                            row.generation, row.dimension);
                        row.state = "cleared";
                        row.error = "";
                        if (group.rows.stream().allMatch(r -> "cleared".equals(r.state))) {
                            data.groups.remove(entry.getKey());
                        }
                    } else {
                        // A row left "started" or "clearing" outside a clear becomes "created"
                        // once its pal is seen loaded.
                        row.state = "created";
                    }
                    PalAdminGroupData.flush(server);
                    return;
                }
            }
        }
    }

    /**
     * Keeps the first 160 characters of the exception text for storage on a row.
     */
    private static String brief(RuntimeException failure) {
        String text = failure.toString();
        return text.substring(0, Math.min(160, text.length()));
    }
}
