/*
 * Builds travel statues near players a few block reads or writes per server tick, using one static
 * job that steps through column scan, survey, terraforming, placement and finish phases. tick is
 * the driver: it resets the static state when the server object changes, records join ticks, feeds
 * starter planning, and every 20 ticks recovers pending reservations or re-inspects built statues
 * before picking new work through select. A failure records the attempt in PalToolData and defers
 * the cell's key in RETRY so the cell is skipped for a while. planned reports the spots the next
 * attempts would target around a player without touching the world. All state is static and
 * nothing here synchronizes access to it.
 */
package com.evbeza.common.content;

import com.evbeza.common.base.PalBaseSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class PalTravelGeneration {
    public static final int CELL_SIZE = PalTravelRules.CELL_SIZE;
    public static final int CANDIDATES = PalTravelRules.CANDIDATES;
    private static final int RADIUS = PalTravelRules.GENERATION_RADIUS;
    private static final int JOIN_GRACE = PalTravelRules.JOIN_GRACE;
    private static final int FILL_DEPTH = PalTravelRules.FILL_DEPTH;
    /**
     * Maps a cell id, or "inspect:" plus a statue id, to the tick before which that key is
     * skipped; insertion order lets defer evict the oldest entry.
     */
    private static final Map<String, Long> RETRY = new LinkedHashMap<>();
    /**
     * Tick at which each online player was first seen; select compares it with JOIN_GRACE.
     */
    private static final Map<UUID, Long> JOINED = new LinkedHashMap<>();
    /**
     * At most one generation job exists at a time; null means idle.
     */
    private static Job job;
    /**
     * Grows on every select and is reduced with floorMod, so the index stays in range even after
     * the int wraps negative.
     */
    private static int playerCursor;
    private static MinecraftServer currentServer;
    /**
     * Earliest tick at which select may run again; each run pushes it 20 ticks ahead.
     */
    private static long nextSelect;

    private PalTravelGeneration() {}

    /**
     * attempt is the index into the candidate list the spot came from; starter is true when it
     * came from the starter candidates rather than the per-cell ones.
     */
    public record PlannedStatue(
            String dimension, int x, int z, String cellId, int attempt, boolean starter) {}

    /**
     * Builds candidate cells from a 7x7 block of cells around the player plus a 5x5 coarse grid on
     * multiples of 3. For a player in cell (10,-4), rx=3 and rz=-2, so the coarse cells have x in
     * 3..15 and z in -12..0, both stepping by 3. The LinkedHashSet drops cells such as (9,-6) that
     * appear in both grids and keeps insertion order.
     */
    public static List<PlannedStatue> planned(ServerPlayer player) {
        String dimension = PalToolTravel.dimension(player.m_9236_());
        if (!PalTravelRules.DIMENSIONS.contains(dimension)) return List.of();

        // floorDiv keeps negative coordinates in the right cell: x=-1 maps to cell -1, not 0.
        int cx = Math.floorDiv(player.m_20183_().m_123341_(), CELL_SIZE);
        int cz = Math.floorDiv(player.m_20183_().m_123343_(), CELL_SIZE);
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
            addCell(ids, dimension, cx + dx, cz + dz);
        // Coarser grid of every third cell, reaching further out
        int rx = Math.floorDiv(cx, 3), rz = Math.floorDiv(cz, 3);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            addCell(ids, dimension, (rx + dx) * 3, (rz + dz) * 3);

        List<PlannedStatue> result = new ArrayList<>();
        for (String id : ids) {
            PlannedStatue point = planned(player, id);
            if (point != null) result.add(point);
        }
        return List.copyOf(result);
    }

    private static void addCell(Set<String> ids, String dimension, int x, int z) {
        // The long cast keeps Math.abs from returning a negative value for Integer.MIN_VALUE;
        // cells beyond 78124 on either axis are never added.
        if (Math.abs((long) x) <= 78124 && Math.abs((long) z) <= 78124)
            ids.add(PalTravelRules.cellId(dimension, x, z));
    }

    /**
     * Returns null when the id is rejected by canonicalCell, the cell already holds a statue, the
     * cell fails spawnCell, or its attempts reached CANDIDATES.
     */
    public static PlannedStatue planned(ServerPlayer player, String id) {
        if (!PalTravelRules.canonicalCell(id)) return null;
        // The dimension comes from the id prefix, and any prefix other than "nether:" or "end:"
        // means the overworld.
        String dimension = id.startsWith("nether:") ? "minecraft:the_nether"
                : id.startsWith("end:")
                        ? "minecraft:the_end"
                        : "minecraft:overworld";
        // Parses the text after the first colon, so "nether:4,-2" gives x=4 and z=-2.
        String[] parts = id.substring(id.indexOf(':') + 1).split(",");
        int x = Integer.parseInt(parts[0]), z = Integer.parseInt(parts[1]);
        PalToolData data = PalToolData.get(player.f_8924_);
        if (data.hasStatueInCell(dimension, x, z)) return null;
        PalToolData.StarterPlan starter = data.starter();
        // The pending starter's own overworld cell uses the starter candidate list; once its
        // attempt index runs past that list, the cell falls through to the regular rules below.
        if ("minecraft:overworld".equals(dimension)
                && starter != null
                && "pending".equals(starter.state())
                && Math.floorDiv(starter.x(), CELL_SIZE) == x
                && Math.floorDiv(starter.z(), CELL_SIZE) == z) {
            List<PalTravelRules.Spot> spots =
                    PalTravelRules.starterCandidates(starter.x(), starter.z());
            if (starter.attempt() < spots.size()) {
                PalTravelRules.Spot at = spots.get(starter.attempt());
                return new PlannedStatue(dimension, at.x(), at.z(), id, starter.attempt(), true);
            }
        }
        if (!PalTravelRules.spawnCell(x, z)) return null;
        int attempt = data.generationAttempt(dimension, x, z);
        if (attempt >= CANDIDATES) return null;
        PalTravelRules.Spot at =
                PalTravelRules.candidate(player.f_8924_.m_129783_().m_7328_(), dimension, x, z, attempt);
        return new PlannedStatue(dimension, at.x(), at.z(), id, attempt, false);
    }

    public static void tick(MinecraftServer server) {
        // A different server object means a new session, so every static field goes back to its
        // empty state.
        if (currentServer != server) {
            currentServer = server;
            job = null;
            RETRY.clear();
            JOINED.clear();
            playerCursor = 0;
            nextSelect = 0;
        }

        List<ServerPlayer> players = server.m_6846_().m_11314_();
        // Drops players no longer found by UUID; putIfAbsent then keeps the first-seen tick for
        // those still online.
        JOINED.keySet().removeIf(id -> server.m_6846_().m_11259_(id) == null);
        for (ServerPlayer player : players)
            JOINED.putIfAbsent(player.m_20148_(), (long) server.m_129921_());
        // With nobody online nothing else runs, not even starter planning.
        if (players.isEmpty()) return;
        PalToolData data = PalToolData.get(server);
        // Only the first overworld player in list order feeds planStarter, once per tick.
        for (ServerPlayer player : players) {
            if ("minecraft:overworld"
                    .equals(PalToolTravel.dimension(player.m_9236_()))) {
                data.planStarter(
                        player.m_20183_().m_123341_(), player.m_20183_().m_123343_());
                break;
            }
        }

        // Recovery runs before anything else and uses up the whole tick when it succeeds.
        if (server.m_129921_() % 20 == 0 && recoverPending(server, data)) return;
        if (job == null) {
            if (server.m_129921_() % 20 == 0 && inspect(server, data)) return;
            if (server.m_129921_() >= nextSelect) {
                nextSelect = server.m_129921_() + 20L;
                select(server, data);
            }
            return;
        }

        // The level is looked up again every tick because the job stores only the dimension
        // string.
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_,
                new ResourceLocation(job.dimension)));
        // Abandon the job if its area unloaded or it has run too long
        if (level == null || !level.m_46805_(job.anchor)
                || server.m_129921_() - job.started > 240) {
            // A 100-tick deferral does not count as a failed attempt, so the cell can be tried
            // again with the same attempt index.
            defer(job.key(), server.m_129921_() + 100L);
            job = null;
            return;
        }

        // Each phase does a bounded amount of work, so one job spreads over many ticks.
        try {
            switch (job.phase) {
                case COLUMN -> column(level, data);
                case SURVEY -> survey(level, data);
                case TERRAIN -> terraform(level);
                case PLACE -> place(level);
                case FINISH -> {
                    PalToolTravel.finishGenerated(level, job.reservation);
                    if (job.starter) data.advanceStarter(job.attempt, true);
                    // The 200-tick deferral keeps the just-finished cell from being picked again
                    // right away.
                    defer(job.key(), server.m_129921_() + 200L);
                    job = null;
                }
            }
        } catch (RuntimeException error) {
            if (job != null) {
                String key = job.key();
                reject(level, data);
                defer(key, server.m_129921_() + 100L);
            }
        }
    }

    /**
     * Recovers at most one pending reservation per call, and only when a player in that level is
     * within RADIUS; the distance value is compared with RADIUS squared.
     */
    private static boolean recoverPending(MinecraftServer server, PalToolData data) {
        for (PalToolData.Statue pending : data.pendingStatues()) {
            // The reservation the running job is still building is left to that job.
            if (job != null && pending.equals(job.reservation)) continue;
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_,
                    new ResourceLocation(pending.dimension())));
            if (level == null
                    || level.m_6907_().stream()
                            .noneMatch(player -> player.m_20275_(
                                            pending.pos().m_123341_() + 0.5,
                                            pending.pos().m_123342_(),
                                            pending.pos().m_123343_() + 0.5)
                                    <= RADIUS * RADIUS)) continue;
            if (PalToolTravel.recoverPending(level, pending)) return true;
        }
        return false;
    }

    /**
     * Checks at most one statue per call. Its "inspect:" key is deferred 200 ticks before the load
     * check, so a statue with an unloaded neighbour is also skipped for that long.
     */
    private static boolean inspect(MinecraftServer server, PalToolData data) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ServerLevel level = player.m_284548_();
            String dimension = PalToolTravel.dimension(level);
            if (!PalTravelRules.DIMENSIONS.contains(dimension)) continue;
            for (PalToolData.Statue statue : data.statuesNear(dimension, player.m_20183_(), RADIUS * RADIUS)) {
                String key = "inspect:" + statue.id();
                if (RETRY.getOrDefault(key, 0L) > server.m_129921_()) continue;
                defer(key, server.m_129921_() + 200L);
                // The blocks one step either side on x must be loaded before structureIntact is
                // asked.
                if (!level.m_46805_(statue.pos().m_7918_(-1, 0, 0))
                        || !level.m_46805_(statue.pos().m_7918_(1, 0, 0))) continue;
                if (!PalToolTravel.structureIntact(level, statue.pos()))
                    data.markStatueDamaged(statue.id());
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the next eligible player in round-robin order and starts a job for the first usable
     * cell in the 3x3 cells around them. A player missing from JOINED counts as joined this tick,
     * so zero ticks have passed and they fail the grace check.
     */
    private static void select(MinecraftServer server, PalToolData data) {
        List<ServerPlayer> players = server.m_6846_().m_11314_().stream()
                .filter(p -> PalTravelRules.DIMENSIONS.contains(PalToolTravel.dimension(p.m_9236_())))
                .filter(p -> server.m_129921_()
                                - JOINED.getOrDefault(p.m_20148_(), (long) server.m_129921_())
                        >= JOIN_GRACE)
                .toList();
        if (players.isEmpty()) return;
        ServerPlayer player = players.get(Math.floorMod(playerCursor++, players.size()));
        ServerLevel level = player.m_284548_();
        String dimension = PalToolTravel.dimension(level);
        int baseX = Math.floorDiv(player.m_20183_().m_123341_(), CELL_SIZE);
        int baseZ = Math.floorDiv(player.m_20183_().m_123343_(), CELL_SIZE);
        PalToolData.StarterPlan starter = data.starter();
        boolean pendingStarter = "minecraft:overworld".equals(dimension)
                && starter != null
                && "pending".equals(starter.state());
        List<PalTravelRules.Spot> cells = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            cells.add(new PalTravelRules.Spot(baseX + dx, baseZ + dz));
        // The starter's home cell is tried first
        if (pendingStarter)
            cells.sort(Comparator.comparingInt(c -> c.x()
                                            == Math.floorDiv(starter.x(), CELL_SIZE)
                                    && c.z()
                                            == Math.floorDiv(starter.z(), CELL_SIZE)
                            ? 0
                            : 1));
        for (PalTravelRules.Spot cell : cells) {
            int x = cell.x();
            int z = cell.z();
            if (Math.abs(x) > 78124 || Math.abs(z) > 78124) continue;
            String key = PalTravelRules.cellId(dimension, x, z);
            boolean home = pendingStarter
                    && x == Math.floorDiv(starter.x(), CELL_SIZE)
                    && z == Math.floorDiv(starter.z(), CELL_SIZE);
            // In the home cell, a statue with no pending reservation in that cell counts as a
            // finished starter, so the starter is advanced as a success.
            if (data.hasStatueInCell(dimension, x, z)) {
                if (home
                        && data.pendingStatues().stream()
                                .noneMatch(s -> s.dimension().equals(dimension)
                                        && Math.floorDiv(s.pos().m_123341_(), CELL_SIZE) == x
                                        && Math.floorDiv(s.pos().m_123343_(), CELL_SIZE) == z))
                    data.advanceStarter(starter.attempt(), true);
                continue;
            }
            if (RETRY.getOrDefault(key, 0L) > server.m_129921_()) continue;
            // The starter's home cell does not have to pass spawnCell.
            if (!home && !PalTravelRules.spawnCell(x, z)) continue;
            int attempt = home ? starter.attempt() : data.generationAttempt(dimension, x, z);
            PalTravelRules.Spot point;
            if (home) {
                List<PalTravelRules.Spot> candidates =
                        PalTravelRules.starterCandidates(starter.x(), starter.z());
                // Once the starter candidates run out, the starter is advanced as a failure and
                // the next cell is tried.
                if (attempt >= candidates.size()) {
                    data.advanceStarter(attempt, false);
                    continue;
                }
                point = candidates.get(attempt);
            } else {
                if (attempt >= CANDIDATES) continue;
                point = PalTravelRules.candidate(
                        level.m_7328_(), dimension, x, z, attempt);
            }
            // The player's y is used only for the loaded and m_61937_ checks; the column scan
            // picks the real height.
            BlockPos candidate = new BlockPos(point.x(), player.m_20183_().m_123342_(), point.z());
            // This is the squared horizontal distance from the block centre to the player. For a
            // player at (0.5, 0.5) and a point at (4, 4) it is 3.5²+3.5²=24.5, below 36, so that
            // spot is skipped for being within 6 blocks.
            double planar = Math.pow(point.x() + 0.5 - player.m_20185_(), 2)
                    + Math.pow(point.z() + 0.5 - player.m_20189_(), 2);
            if (planar < 36 || planar > RADIUS * RADIUS || Math.abs((long) point.x()) > 29_999_000
                    || Math.abs((long) point.z()) > 29_999_000 || !level.m_46805_(candidate)
                    || !level.m_6857_().m_61937_(candidate)) continue;
            int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, point.x(), point.z());
            // The scan starts at most 3 above the surface and 4 above floorLimit; for a surface of
            // 70 with a high floor limit, top is 73. The scan is given surface-1.
            int top = Math.min(level.m_151558_() - 1,
                    Math.min(surface + 3, PalTravelRules.floorLimit(dimension) + 4));
            job = new Job(dimension, x, z, attempt, home, candidate, top, surface - 1, server.m_129921_());
            return;
        }
    }

    /**
     * Feeds up to 8 blocks per tick, from job.y downward to the higher of minimumFloor and
     * m_141937_, into ColumnScan. From top 73 to bottom 40 that is 34 blocks over 5 ticks. Once
     * the column is done, it turns the floors found into the anchor height.
     */
    private static void column(ServerLevel level, PalToolData data) {
        int bottom = Math.max(PalTravelRules.minimumFloor(), level.m_141937_());
        int read = 0;
        while (read < 8 && job.y >= bottom) {
            BlockPos at = new BlockPos(job.anchor.m_123341_(), job.y, job.anchor.m_123343_());
            BlockState state = level.m_8055_(at);
            job.column.accept(
                    job.y,
                    state.m_60795_()
                            || PalTravelRules.terrain(
                                    "columnOpen", PalToolTravel.blockId(state)),
                    PalToolTravel.naturalSupport(state));
            read++;
            job.y--;
        }
        // Still above the bottom, so the rest of the column is read on later ticks.
        if (job.y >= bottom) return;
        List<Integer> floors = job.column.floors();
        if (floors.isEmpty()) {
            reject(level, data);
            return;
        }
        // The starter takes the first floor in the list; other jobs let chooseLevel pick one from
        // seed, cell and attempt.
        int height = job.starter ? floors.get(0)
                : PalTravelRules.chooseLevel(
                        level.m_7328_(),
                        job.dimension,
                        job.cellX,
                        job.cellZ,
                        job.attempt,
                        floors);
        job.anchor = new BlockPos(job.anchor.m_123341_(), height, job.anchor.m_123343_());
        // Being near a base uses up the attempt, while entities in the way only defer the cell by
        // 200 ticks.
        if (nearBase(level, job.anchor)) {
            reject(level, data);
            return;
        }
        if (occupied(level, job.anchor)) {
            defer(job.key(), level.m_7654_().m_129921_() + 200L);
            job = null;
            return;
        }
        job.probes = probes(job.anchor);
        job.cursor = 0;
        job.phase = Phase.SURVEY;
    }

    /**
     * Reads up to 8 probes per tick. An unloaded probe, a probe with a non-null m_7702_ entry, or
     * a block that can be neither filled nor cleared rejects the attempt. Probes that need work
     * become edits.
     */
    private static void survey(ServerLevel level, PalToolData data) {
        int reads = 0;
        while (reads < 8 && job.cursor < job.probes.size()) {
            Probe probe = job.probes.get(job.cursor);
            if (!level.m_46805_(probe.pos()) || level.m_7702_(probe.pos()) != null) {
                reject(level, data);
                return;
            }
            BlockState state = level.m_8055_(probe.pos());
            if (probe.support()) {
                if (PalToolTravel.naturalSupport(state)) {
                    // The first natural support block found fixes the foundation material; without
                    // one, the stone-like default set on Job stays.
                    if (!job.chosenFill) {
                        job.fill = fillFor(state);
                        job.chosenFill = true;
                    }
                } else if (fillable(state)) {
                    job.edits.add(new Edit(probe.pos(), true, 0));
                } else {
                    reject(level, data);
                    return;
                }
            } else if (!PalToolTravel.clearSpace(state)) {
                if (clearable(state)) job.edits.add(new Edit(probe.pos(), false, 0));
                else {
                    reject(level, data);
                    return;
                }
            }
            reads++;
            job.cursor++;
        }
        if (job.cursor < job.probes.size()) return;
        // The anchor is checked again after the multi-tick survey, and a conflict only defers the
        // cell.
        if (nearBase(level, job.anchor) || occupied(level, job.anchor)) {
            defer(job.key(), level.m_7654_().m_129921_() + 200L);
            job = null;
            return;
        }

        // The reservation is made only after a full survey succeeds. orElseThrow is caught in tick
        // and treated as a rejection.
        UUID id = data.reserveStatue(PalToolData.GENERATED_AUTHOR, job.dimension, job.anchor);
        job.reservation = data.pendingStatues().stream()
                .filter(row -> row.id().equals(id))
                .findFirst()
                .orElseThrow();
        job.cursor = 0;
        job.phase = job.edits.isEmpty() ? Phase.PLACE : Phase.TERRAIN;
    }

    /**
     * Works through the edits, up to 8 per tick and at most MAX_WRITES block writes. Each edit
     * first checks base proximity and occupancy again and confirms its block is loaded, inside
     * m_61937_ and has no m_7702_ entry. Any throw rejects the attempt through tick.
     */
    private static void terraform(ServerLevel level) {
        int writes = 0;
        int reads = 0;
        while (reads < 8 && writes < PalTravelRules.MAX_WRITES && job.cursor < job.edits.size()) {
            if (nearBase(level, job.anchor) || occupied(level, job.anchor))
                throw new IllegalStateException("Travel terrain became occupied");
            Edit edit = job.edits.get(job.cursor);
            if (!level.m_46805_(edit.pos())
                    || !level.m_6857_().m_61937_(edit.pos())
                    || level.m_7702_(edit.pos()) != null)
                throw new IllegalStateException("Travel terrain changed");
            BlockState state = level.m_8055_(edit.pos());
            if (edit.fill()) {
                if (fillable(state)) {
                    if (!level.m_7731_(edit.pos(), job.fill, 3))
                        throw new IllegalStateException("Travel foundation write failed");
                    writes++;
                    // Keep filling downward until solid ground or the depth limit
                    if (edit.depth() < FILL_DEPTH
                            && edit.pos().m_123342_() > level.m_141937_())
                        job.edits.add(new Edit(edit.pos().m_7495_(), true, edit.depth() + 1));
                } else if (edit.depth() == 0 && !PalToolTravel.naturalSupport(state))
                    throw new IllegalStateException("Travel foundation changed");
            } else if (clearable(state)) {
                if (!level.m_7731_(edit.pos(), Blocks.f_50016_.m_49966_(), 3))
                    throw new IllegalStateException("Travel clearance write failed");
                writes++;
            } else if (!PalToolTravel.clearSpace(state)) {
                throw new IllegalStateException("Travel clearance changed");
            }
            reads++;
            job.cursor++;
        }
        // Edits are cleared when the phase ends so the list holds only terrain work.
        if (job.cursor >= job.edits.size()) {
            job.edits.clear();
            job.cursor = 0;
            job.phase = Phase.PLACE;
        }
    }

    /**
     * Places the 7 members by index 0 to 6, at most MAX_WRITES per tick, checking the anchor again
     * before each one.
     */
    private static void place(ServerLevel level) {
        int writes = 0;
        while (writes < PalTravelRules.MAX_WRITES && job.cursor < 7) {
            if (nearBase(level, job.anchor) || occupied(level, job.anchor))
                throw new IllegalStateException("Travel placement became occupied");
            PalToolTravel.placeGeneratedMember(level, job.reservation, job.cursor);
            writes++;
            job.cursor++;
        }
        if (job.cursor == 7) job.phase = Phase.FINISH;
    }

    /**
     * Records the attempt as failed and retries the cell after 20 ticks; job must be non-null when
     * this is called.
     */
    private static void reject(ServerLevel level, PalToolData data) {
        if (job.starter) data.advanceStarter(job.attempt, false);
        else data.rejectGenerationAttempt(job.dimension, job.cellX, job.cellZ, job.attempt);
        defer(job.key(), level.m_7654_().m_129921_() + 20L);
        job = null;
    }

    /**
     * Blocks a foundation may replace: m_60795_ blocks, water, leaves and the "replaceable" or
     * "soft" terrain groups.
     */
    private static boolean fillable(BlockState state) {
        String id = PalToolTravel.blockId(state);
        return state.m_60795_()
                || PalToolTravel.water(state)
                || PalTravelRules.terrain("replaceable", id)
                || PalTravelRules.terrain("soft", id)
                || id.endsWith("_leaves");
    }

    /**
     * Clearable blocks exclude m_60795_ blocks and water, and include fillable blocks, natural
     * support blocks and ores.
     */
    private static boolean clearable(BlockState state) {
        return !state.m_60795_() && !PalToolTravel.water(state)
                && (fillable(state)
                        || PalToolTravel.naturalSupport(state)
                        || PalToolTravel.blockId(state).endsWith("_ore"));
    }

    // Picks a foundation block that matches the surrounding ground
    private static BlockState fillFor(BlockState state) {
        // The prefix is removed by length without checking the namespace. Any id containing "sand"
        // maps to sandstone, or to red_sandstone when it also contains "red"; any id containing
        // "deepslate" maps to cobbled_deepslate; everything else, such as gravel, maps to stone.
        String id = PalToolTravel.blockId(state).substring("minecraft:".length());
        String material = switch (id) {
            case "grass_block", "dirt", "podzol", "mycelium" -> "dirt";
            case "soul_sand", "soul_soil" -> "soul_soil";
            case "netherrack", "crimson_nylium", "warped_nylium" -> "netherrack";
            case "basalt", "blackstone", "end_stone" -> id;
            default -> id.contains("sand")
                    ? (id.contains("red") ? "red_sandstone" : "sandstone")
                    : (id.contains("deepslate") ? "cobbled_deepslate" : "stone");
        };
        return BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", material)).m_49966_();
    }

    /**
     * Uses the overworld; the returned y is always 0.
     */
    public static BlockPos candidate(
            long seed, int cellX, int cellZ, int attempt) {
        return candidate(seed, "minecraft:overworld", cellX, cellZ, attempt);
    }

    public static BlockPos candidate(
            long seed, String dimension, int cellX, int cellZ, int attempt) {
        PalTravelRules.Spot at = PalTravelRules.candidate(seed, dimension, cellX, cellZ, attempt);
        return new BlockPos(at.x(), 0, at.z());
    }

    /**
     * TERRAIN is skipped when the survey found no edits.
     */
    private enum Phase {
        COLUMN,
        SURVEY,
        TERRAIN,
        PLACE,
        FINISH
    }

    /**
     * Mutable state for the single job. anchor gets its final y after the column scan, y is the
     * current scan height, and cursor is reset and reused by survey, terraform and place.
     */
    private static final class Job {
        final String dimension;
        final int cellX, cellZ, attempt;
        final boolean starter;
        final long started;
        final PalTravelRules.ColumnScan column;
        final List<Edit> edits = new ArrayList<>();
        BlockPos anchor;
        Phase phase = Phase.COLUMN;
        int y;
        int cursor;
        List<Probe> probes = List.of();
        BlockState fill = Blocks.f_50069_.m_49966_();
        boolean chosenFill;
        PalToolData.Statue reservation;

        Job(String dimension, int cellX, int cellZ, int attempt, boolean starter, BlockPos anchor, int top, int surface, long started) {
            this.dimension = dimension;
            this.cellX = cellX;
            this.cellZ = cellZ;
            this.attempt = attempt;
            this.starter = starter;
            this.anchor = anchor;
            this.y = top;
            this.started = started;
            this.column = new PalTravelRules.ColumnScan(dimension, surface);
        }

        /**
         * Built the same way as the keys in select, so defers made by the job hit the entries
         * select checks.
         */
        String key() {
            return PalTravelRules.cellId(dimension, cellX, cellZ);
        }
    }

    /**
     * support true means the block must carry the statue; false means it must be empty or
     * clearable.
     */
    private record Probe(BlockPos pos, boolean support) {}

    /**
     * depth counts how many blocks below the original support probe a fill edit lies.
     */
    private record Edit(BlockPos pos, boolean fill, int depth) {}

    static boolean nearBase(MinecraftServer server, BlockPos pos) {
        return nearBase(server.m_129783_(), pos);
    }

    /**
     * A base counts as near when it is in the same dimension and under 30 blocks away on both x
     * and z, a square test: a base at (100,100) against a position at (129,70) is 29 and 30 apart,
     * so it is not near.
     */
    static boolean nearBase(ServerLevel level, BlockPos pos) {
        for (PalBaseSavedData.Snapshot base :
                PalBaseSavedData.get(level.m_7654_()).snapshots()) {
            if (base.dimension().equals(level.m_46472_().m_135782_())
                    && Math.abs(base.origin().m_123341_() - pos.m_123341_()) < 30
                    && Math.abs(base.origin().m_123343_() - pos.m_123343_()) < 30) return true;
        }
        return false;
    }

    static boolean occupied(ServerLevel level, BlockPos pos) {
        // The box spans a 3x3 footprint around the anchor column and 4 blocks up from the anchor
        // y; any entity that passes m_6084_ counts.
        AABB box = new AABB(pos.m_123341_() - 1, pos.m_123342_(), pos.m_123343_() - 1,
                pos.m_123341_() + 2, pos.m_123342_() + 4, pos.m_123343_() + 2);
        return !level.m_6249_((Entity) null, box, entity -> entity.m_6084_()).isEmpty();
    }

    /**
     * Builds 48 probes: 9 support blocks under the 3x3 footprint, 36 space blocks for 4 layers
     * above it, and 3 at z-2 (one support and two space).
     */
    private static List<Probe> probes(BlockPos anchor) {
        List<Probe> result = new ArrayList<>(48);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            result.add(new Probe(anchor.m_7918_(x, -1, z), true));
        for (int y = 0; y < 4; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            result.add(new Probe(anchor.m_7918_(x, y, z), false));
        result.add(new Probe(anchor.m_7918_(0, -1, -2), true));
        result.add(new Probe(anchor.m_7918_(0, 0, -2), false));
        result.add(new Probe(anchor.m_7918_(0, 1, -2), false));
        return List.copyOf(result);
    }

    // Re-inserts the key as newest and drops the oldest beyond 128 entries
    private static void defer(String key, long tick) {
        // A plain put on an existing key keeps its old place in a LinkedHashMap, so the key is
        // removed first to make it the newest.
        RETRY.remove(key);
        RETRY.put(key, tick);
        while (RETRY.size() > 128) RETRY.remove(RETRY.keySet().iterator().next());
    }
}
