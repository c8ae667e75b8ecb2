/*
 * Keeps a per-chunk colour and height raster of the world for a map, stored as server saved data
 * and built a little at a time on the server tick. Each tick serves one online player in turn: it
 * works out a map layer (the SURFACE value or an underground Y), asks that player's exploration
 * queue for a chunk, scans up to 32 columns within a read and time budget, and sends any progress
 * to the player and the map service. Partial scans live in the working map and move to the
 * complete map once all 256 columns are done; both maps evict their oldest entries first. A block
 * change calls invalidate, which queues urgent rescans of that chunk on every layer. Rows that
 * fail checks on load are kept as rejected and written back on save.
 */
package com.evbeza.common.content.mapraster;

import com.evbeza.common.content.PalMapService;
import com.evbeza.common.content.PalMapSync;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

public final class PalMapRaster extends SavedData {
    /**
     * Layer value meaning the surface view; real underground layers are block Y values, which load
     * accepts from -64 up to this same number.
     */
    public static final int SURFACE = 320;
    public static final int CHUNK = 16;
    private static final int PIXELS = CHUNK * CHUNK;
    /**
     * Cap on finished chunks; once reached, new chunks are neither loaded nor stored, but chunks
     * already present can still be refreshed.
     */
    private static final int MAX_CHUNKS = 16_384;
    /**
     * Cap on partial scans; callers trim the oldest-inserted entry until the working map fits.
     */
    private static final int MAX_WORKING = 256;

    private static final int PROBES_PER_TICK = 32;
    private static final int MAX_TERRAIN_READS_PER_TICK = 256;
    private static final long TERRAIN_BUDGET_NANOS = 1_000_000L;
    private static final int REFRESH_TICKS = 600;
    private static final int REFRESH_RADIUS = 2;

    private static final String KEY = "palforge_map_raster_v1";

    private static final Set<Block> SKIP = Set.of(
        Blocks.f_50034_, Blocks.f_50359_, Blocks.f_50035_,
        Blocks.f_50360_, Blocks.f_271445_, Blocks.f_50036_, Blocks.f_50575_, Blocks.f_50576_, Blocks.f_50037_,
        Blocks.f_50038_, Blocks.f_50191_
    );

    /**
     * The layer is SURFACE or a Y value; cx and cz are chunk coordinates, not block coordinates.
     */
    public record Id(String dimension, int layer, int cx, int cz) {}

    /**
     * Both arrays hold 256 entries, indexed as x + 16 * z within the chunk; heights use the
     * heightCode encoding, so a stored height is never 0.
     */
    public record Raster(short[] colors, byte[] heights) {
        public Raster copy() {
            return new Raster(colors.clone(), heights.clone());
        }
    }

    public record Diagnostics(
        long tick, int terrainReads, int columns, int storedChunks,
        int workingChunks, long invalidations, long refreshedChunks
    ) {}

    public record QueueDiagnostics(
        PalMapExplorationQueue.Snapshot focus, int selectedX, int selectedZ,
        String phase, int before, int after, boolean resident
    ) {}

    /**
     * Scan in progress for one chunk: order lists pixel indexes in visit order, cursor counts how
     * many are done, and column keeps a column scan that ran out of budget so the next tick
     * resumes it.
     */
    private static final class Work {
        final short[] colors;
        final byte[] heights;
        final int[] order;
        /**
         * True when a complete raster existed at creation; a refresh batch is sent only if it
         * changed a pixel.
         */
        final boolean refresh;
        int cursor;
        PalMapColumnScan column = new PalMapColumnScan();
        /**
         * Set only by invalidate; selectWork returns such work ahead of any queue choice.
         */
        boolean urgent;
        boolean changed;
        /**
         * Lets invalidate skip a chunk it has already reset during the same tick.
         */
        long invalidatedTick = Long.MIN_VALUE;

        Work(Raster prior, int[] order, boolean refresh) {
            // The prior raster is cloned so the complete copy stays unchanged until this scan
            // finishes and replaces it.
            colors = prior == null ? new short[PIXELS] : prior.colors().clone();
            heights = prior == null ? new byte[PIXELS] : prior.heights().clone();
            this.order = order;
            this.refresh = refresh;
        }

        Raster snapshot() {
            return new Raster(colors.clone(), heights.clone());
        }
    }

    private static final class PlayerView {
        /**
         * Starts empty, so the first tick for a player always counts as a dimension change and
         * resolves the layer.
         */
        String dimension = "";
        BlockPos layerAt;
        int layer = PalMapRaster.SURFACE;
        long layerTick = Long.MIN_VALUE;
        /**
         * Tick the centre chunk was last sent; Long.MIN_VALUE forces the next send.
         */
        long sentTick = Long.MIN_VALUE;
        /**
         * Every fourth turn is a refresh turn passed to the queue.
         */
        long workTurns;
        final PalMapExplorationQueue queue = new PalMapExplorationQueue();
        QueueDiagnostics diagnostics;
    }

    /**
     * Insertion-ordered, so load and save keep row order.
     */
    private final Map<Id, Raster> complete = new LinkedHashMap<>();
    private final Map<Id, Work> working = new LinkedHashMap<>();
    private final Map<Id, Long> refreshedAt = new HashMap<>();
    private final Map<UUID, PlayerView> playerViews = new HashMap<>();
    /**
     * Rows that failed checks on load, kept as copies and saved again under Rejected.
     */
    private final ListTag rejected = new ListTag();
    private int playerCursor;
    private long invalidations;
    private long refreshedChunks;
    private long diagnosticTick;
    private int diagnosticReads;
    private int diagnosticColumns;

    private PalMapRaster() {}

    public static PalMapRaster get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
            .m_164861_(PalMapRaster::load, PalMapRaster::new, KEY);
    }

    private static PalMapRaster load(CompoundTag tag) {
        PalMapRaster data = new PalMapRaster();
        int schema = tag.m_128451_("Schema");
        // Schemas 0 and 1 hold 12-bit colours; schema 2 holds 16-bit colours.
        if (schema != 0 && schema != 1 && schema != 2) {
            throw new IllegalStateException("Unsupported Atlas raster schema " + schema);
        }
        ListTag rows = tag.m_128437_("Chunks", 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i);
            try {
                String dimension = row.m_128461_("Dimension");
                int layer = row.m_128451_("Layer");
                int cx = row.m_128451_("X");
                int cz = row.m_128451_("Z");
                int[] packed = row.m_128465_("Colors");
                byte[] heights = row.m_128463_("Heights");
                // The casts to long keep Math.abs from returning a negative value for
                // Integer.MIN_VALUE.
                if (!ResourceLocation.m_135830_(dimension) || layer < -64 || layer > SURFACE
                        || Math.abs((long) cx) > 1_875_000L || Math.abs((long) cz) > 1_875_000L
                        || packed.length != PIXELS || heights.length != PIXELS
                        || data.complete.size() >= MAX_CHUNKS) {
                    throw new IllegalArgumentException("raster row bounds");
                }
                short[] colors = new short[PIXELS];
                for (int pixel = 0; pixel < PIXELS; pixel++) {
                    // A zero height is rejected because heightCode never produces it.
                    if (packed[pixel] < 0 || packed[pixel] > (schema == 2 ? 0xFFFF : 0x0FFF)
                            || heights[pixel] == 0) {
                        throw new IllegalArgumentException("raster pixel");
                    }
                    colors[pixel] = (short) (schema == 2 ? packed[pixel] : expandLegacyColor(packed[pixel]));
                }
                // The first copy of a chunk wins; a later duplicate lands in rejected.
                if (data.complete.putIfAbsent(new Id(dimension, layer, cx, cz), new Raster(colors, heights)) != null) {
                    throw new IllegalArgumentException("duplicate raster chunk");
                }
            } catch (RuntimeException invalid) {
                data.rejected.add(row.m_6426_());
            }
        }
        for (Tag row : tag.m_128437_("Rejected", 10)) data.rejected.add(row.m_6426_());
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Always writes schema 2, so legacy colours read by load are saved already widened.
        tag.m_128405_("Schema", 2);
        ListTag rows = new ListTag();
        for (Map.Entry<Id, Raster> entry : complete.entrySet()) {
            Id id = entry.getKey();
            Raster raster = entry.getValue();
            CompoundTag row = new CompoundTag();
            row.m_128359_("Dimension", id.dimension());
            row.m_128405_("Layer", id.layer());
            row.m_128405_("X", id.cx());
            row.m_128405_("Z", id.cz());
            int[] colors = new int[PIXELS];
            // Masking turns a negative short back into 0..65535, the range load accepts for schema
            // 2; for example the short -1 is written as 65535.
            for (int pixel = 0; pixel < PIXELS; pixel++) colors[pixel] = raster.colors()[pixel] & 0xFFFF;
            row.m_128385_("Colors", colors);
            row.m_128382_("Heights", raster.heights());
            rows.add(row);
        }
        tag.m_128365_("Chunks", rows);
        tag.m_128365_("Rejected", rejected.m_6426_());
        return tag;
    }

    /**
     * In-progress work wins over the finished raster, and either way the caller gets a copy it can
     * change freely.
     */
    public Raster stored(Id id) {
        Work work = working.get(id);
        if (work != null) return work.snapshot();
        Raster raster = complete.get(id);
        return raster == null ? null : raster.copy();
    }

    public Diagnostics diagnostics() {
        return new Diagnostics(diagnosticTick, diagnosticReads, diagnosticColumns, complete.size(),
            working.size(), invalidations, refreshedChunks);
    }

    public QueueDiagnostics queueDiagnostics(UUID owner) {
        PlayerView view = playerViews.get(owner);
        return view == null ? null : view.diagnostics;
    }

    // Widens a 4-bit-per-channel legacy colour to RGB565.
    private static int expandLegacyColor(int color) {
        // Each 4-bit channel is scaled to 5 or 6 bits; for example 0x888 gives red 17, green 34
        // and blue 17 after rounding.
        int red = (int) Math.round(((color >> 8) & 0xF) * 31D / 15D);
        int green = (int) Math.round(((color >> 4) & 0xF) * 63D / 15D);
        int blue = (int) Math.round((color & 0xF) * 31D / 15D);
        return red << 11 | green << 5 | blue;
    }

    public static void tick(MinecraftServer server) {
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) return;
        PalMapRaster data = get(server);
        long tick = server.m_129921_();
        data.diagnosticTick = tick;
        data.diagnosticColumns = 0;
        data.diagnosticReads = 0;
        // floorMod keeps the index in range even after the cursor wraps negative; with 3 players a
        // cursor of 7 picks index 1.
        ServerPlayer player = players.get(Math.floorMod(data.playerCursor++, players.size()));
        // The diagnostics above are already reset, so a skipped tick reports zero work.
        if (!player.m_6084_()) return;

        ServerLevel level = player.m_284548_();
        int playerX = player.m_20183_().m_123341_();
        int playerZ = player.m_20183_().m_123343_();
        // Arithmetic shift floors, so block x = -1 maps to chunk -1.
        int centerX = playerX >> 4;
        int centerZ = playerZ >> 4;
        String dimension = level.m_46472_().m_135782_().toString();
        PlayerView view = data.playerViews.computeIfAbsent(player.m_20148_(), ignored -> new PlayerView());
        PalMapColumnScan.Budget budget = new PalMapColumnScan.Budget(
            MAX_TERRAIN_READS_PER_TICK, TERRAIN_BUDGET_NANOS
        );
        boolean sameDimension = dimension.equals(view.dimension);
        // The layer is worked out again on a dimension change, a move to a new block, or after 20
        // ticks.
        if (!sameDimension || !player.m_20183_().equals(view.layerAt) || tick - view.layerTick >= 20L) {
            LayerResult resolved = resolveLayer(player, budget, sameDimension ? view.layer : SURFACE);
            view.layer = resolved.layer();
            // On an incomplete result layerAt is left alone, so the next tick tries again.
            if (resolved.complete()) {
                view.layerAt = player.m_20183_();
                view.layerTick = tick;
            }
            // Forces the centre chunk of the new dimension to be sent at once.
            if (!sameDimension) view.sentTick = Long.MIN_VALUE;
            view.dimension = dimension;
        }
        int layer = view.layer;
        PalMapSync.layer(player, dimension, layer);
        view.queue.update(dimension, layer, player.m_20185_(), player.m_20189_(), tick);
        view.queue.nextTurn();

        Id center = new Id(dimension, layer, centerX, centerZ);
        boolean sentCenter = false;
        int probes = 0;
        // Pre-increment means the 4th, 8th and later turns are refresh turns.
        boolean refreshTurn = (++view.workTurns % 4L) == 0L;
        view.diagnostics = new QueueDiagnostics(
            view.queue.snapshot(), centerX, centerZ, "NONE", 0, 0, false
        );
        while (probes < PROBES_PER_TICK && budget.available()) {
            Selection choice = data.selectWork(
                level, view.queue, dimension, layer, centerX, centerZ, tick, refreshTurn
            );
            if (choice == null) break;
            Id selected = choice.id();
            // A chunk that fails this check stops the whole turn rather than trying another
            // choice.
            if (!level.m_7726_().m_5563_(selected.cx(), selected.cz())) break;
            Work work = data.working.get(selected);
            if (work == null) {
                Raster prior = data.complete.get(selected);
                // New work starts with the progressive order, sampling a coarse grid before
                // filling in, anchored at the player's position.
                work = new Work(prior, PalMapRasterOrder.progressiveColumns(
                    selected.cx(), selected.cz(), playerX, playerZ
                ), prior != null);
                // Makes room before insertion so the working map never exceeds MAX_WORKING.
                while (data.working.size() >= MAX_WORKING) {
                    data.working.remove(data.working.keySet().iterator().next());
                }
                data.working.put(selected, work);
            }

            int before = work.cursor;
            // At most 16 columns per selection, capped by the phase target; for example cursor 40
            // and target 256 give end 56.
            int end = Math.min(choice.target(), before + 16);
            boolean batchChanged = false;
            while (work.cursor < end && probes < PROBES_PER_TICK && budget.available()) {
                int pixel = work.order[work.cursor];
                // The low 4 bits are x and the next bits z; pixel 37 in chunk (2, -1) is block x
                // 37, z -14.
                int x = (selected.cx() << 4) + (pixel & 0x0F);
                int z = (selected.cz() << 4) + (pixel >> 4);
                PalMapColumnScan.Sample sample =
                    work.column.advance(source(level, x, z, selected.layer()), budget);
                // Budget ran out mid-column: the partial column scan is kept in work.column and
                // resumed later.
                if (sample == null && !work.column.exhausted()) break;
                if (sample == null) {
                    // A column that ends without a sample is stored as colour 0 at the level
                    // bottom.
                    sample = new PalMapColumnScan.Sample(0, level.m_141937_());
                }
                short color = (short)sample.color();
                byte height = heightCode(sample.y());
                if (work.colors[pixel] != color || work.heights[pixel] != height) {
                    work.changed = true;
                    batchChanged = true;
                }
                work.colors[pixel] = color;
                work.heights[pixel] = height;
                work.cursor++;
                // A fresh scan per column, so resumed state never carries into the next pixel.
                work.column = new PalMapColumnScan();
                probes++;
            }
            view.diagnostics = new QueueDiagnostics(
                view.queue.snapshot(), selected.cx(), selected.cz(),
                choice.phase(), before, work.cursor, true
            );
            // New chunks are sent on any progress; refresh work is sent only when the batch
            // changed something, which avoids resending identical data.
            if (work.cursor > before && (!work.refresh || batchChanged)) {
                Raster snapshot = work.snapshot();
                PalMapService.recordRaster(server, selected, snapshot);
                PalMapSync.rasterChunk(player, selected, snapshot);
                if (selected.equals(center)) {
                    sentCenter = true;
                    view.sentTick = tick;
                }
            }

            if (work.cursor == PIXELS) {
                data.working.remove(selected);
                data.refreshedAt.put(selected, tick);
                if (work.refresh) data.refreshedChunks++;
                // A new chunk is dropped once the cap is reached, while a refresh always replaces
                // its old raster.
                if (work.refresh || data.complete.size() < MAX_CHUNKS) {
                    // The arrays are handed over without cloning; this is fine because the work
                    // was just removed.
                    data.complete.put(selected, new Raster(work.colors, work.heights));
                    // The save flag is raised only when a pixel actually differed from before.
                    if (work.changed) data.m_77762_();
                }
            }
            // No column advanced, so looping again would pick the same work with no budget.
            if (work.cursor == before) {
                break;
            }
        }
        data.diagnosticColumns = probes;
        data.diagnosticReads = budget.reads();

        Raster centerRaster = data.stored(center);
        // Fallback resend of the centre raster at most once per 20 ticks, so the player's own
        // chunk stays current even when nothing was scanned.
        if (!sentCenter && centerRaster != null
                && (view.sentTick == Long.MIN_VALUE || tick - view.sentTick >= 20L)) {
            PalMapService.recordRaster(server, center, centerRaster);
            PalMapSync.rasterChunk(player, center, centerRaster);
            view.sentTick = tick;
        }
        // invalidate can push the working map past its cap between ticks, so it is trimmed again
        // here.
        while (data.working.size() > MAX_WORKING) {
            data.working.remove(data.working.keySet().iterator().next());
        }
        if (tick % 200L == 0L) {
            // Every 200 ticks, views of players no longer online are dropped.
            data.playerViews.keySet().removeIf(owner ->
                players.stream().noneMatch(online -> online.m_20148_().equals(owner)));
        }
    }

    private record Selection(Id id, int target, String phase) {}

    /**
     * Picks the chunk to scan next: any urgent work among the queue candidates first, otherwise
     * whatever the queue selects given each chunk's progress and an optional refresh candidate.
     */
    private Selection selectWork(
        ServerLevel level,
        PalMapExplorationQueue queue,
        String dimension,
        int layer,
        int centerX,
        int centerZ,
        long tick,
        boolean refreshTurn
    ) {
        PalMapExplorationQueue.Candidate refresh = null;
        for (PalMapExplorationQueue.Candidate candidate : queue.candidates()) {
            Id id = new Id(dimension, layer, candidate.cx(), candidate.cz());
            if (!level.m_7726_().m_5563_(id.cx(), id.cz())) continue;
            Work work = working.get(id);
            if (work != null && work.urgent) {
                return new Selection(id, PIXELS, "INVALIDATED");
            }
            Raster done = complete.get(id);
            // The refresh candidate is the first complete chunk within 2 chunks on each axis whose
            // refresh is already under way or last finished at least 600 ticks ago; a
            // never-refreshed chunk defaults to -600, so it qualifies from tick 0.
            if (done != null && refresh == null
                    && Math.abs(id.cx() - centerX) <= REFRESH_RADIUS
                    && Math.abs(id.cz() - centerZ) <= REFRESH_RADIUS
                    && (work != null || tick - refreshedAt.getOrDefault(id, (long) -REFRESH_TICKS) >= REFRESH_TICKS)) {
                refresh = candidate;
            }
        }
        PalMapExplorationQueue.Selection discovery = queue.select(candidate ->
                level.m_7726_().m_5563_(candidate.cx(), candidate.cz()),
            candidate -> {
                Id id = new Id(dimension, layer, candidate.cx(), candidate.cz());
                if (complete.containsKey(id)) return PIXELS;
                Work pending = working.get(id);
                // Progress reported to the queue: 256 for finished chunks, the cursor for partial
                // ones, and 0 for new ones unless the cap is reached, in which case they count as
                // done and are never started.
                return pending != null ? pending.cursor : (complete.size() < MAX_CHUNKS ? 0 : PIXELS);
            }, refreshTurn, refresh);
        if (discovery != null) {
            return new Selection(
                new Id(dimension, layer, discovery.candidate().cx(), discovery.candidate().cz()),
                discovery.phase().target, discovery.phase().name()
            );
        }
        return null;
    }

    /**
     * Works out the layer with a fresh budget, starting from SURFACE as the fallback.
     */
    public static int originY(ServerPlayer player) {
        return resolveLayer(player, new PalMapColumnScan.Budget(
            MAX_TERRAIN_READS_PER_TICK, TERRAIN_BUDGET_NANOS
        ), SURFACE).layer();
    }

    private record LayerResult(int layer, boolean complete) {}

    /**
     * Returns SURFACE or an underground Y; complete is false when the chunk check or the budget
     * fails, and then the previous layer is kept.
     */
    private static LayerResult resolveLayer(
        ServerPlayer player,
        PalMapColumnScan.Budget budget,
        int previous
    ) {
        ServerLevel level = player.m_284548_();
        int x = player.m_20183_().m_123341_();
        int z = player.m_20183_().m_123343_();
        int feet = player.m_20183_().m_123342_();
        if (!level.m_7726_().m_5563_(x >> 4, z >> 4)) {
            return new LayerResult(previous, false);
        }
        // Minus one gives the highest block in the column.
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        // A column with no blocks at all maps the surface.
        if (top < level.m_141937_()) return new LayerResult(SURFACE, true);
        if (!budget.take()) return new LayerResult(previous, false);
        BlockState topState = level.m_8055_(new BlockPos(x, top, z));
        boolean canopy = topState.m_204336_(BlockTags.f_13035_);
        boolean naturalHeadroom = false;
        if (canopy) {
            // Scans upward from just above the feet, at most 128 blocks and not past the top, up
            // to the first block the state test does not skip; headroom counts as natural when
            // that block has either of the two tags.
            for (int y = feet + 1; y <= top && y <= feet + 128; y++) {
                if (!budget.take()) return new LayerResult(previous, false);
                BlockState above = level.m_8055_(new BlockPos(x, y, z));
                if (!above.m_60795_()) {
                    naturalHeadroom = above.m_204336_(BlockTags.f_13035_) || above.m_204336_(BlockTags.f_13106_);
                    break;
                }
            }
        }
        // A top within 6 blocks of the upper limit counts as a roof over the player.
        boolean roofed = top >= level.m_151558_() - 6;
        if (roofed || (feet < top - 6 && !naturalHeadroom)) {
            // Rounds the feet up to a multiple of 16: feet 37 gives 48, feet 32 stays 32, feet -5
            // gives 0.
            int origin = Math.floorDiv(feet + 15, 16) * 16;
            for (int dy = 1; dy <= 16 && feet + dy < level.m_151558_(); dy++) {
                if (!budget.take()) return new LayerResult(previous, false);
                BlockState above = level.m_8055_(new BlockPos(x, feet + dy, z));
                if (!above.m_60795_()) {
                    // A block close overhead lowers the layer to just beneath it: feet 37 with a
                    // block at 40 gives min(48, 39) = 39.
                    origin = Math.min(origin, feet + dy - 1);
                    break;
                }
            }
            // Clamped between the level bottom and two below the upper limit.
            return new LayerResult(Math.max(level.m_141937_(),
                Math.min(level.m_151558_() - 2, origin)), true);
        }
        return new LayerResult(SURFACE, true);
    }

    private static PalMapColumnScan.Source source(
        ServerLevel level, int x, int z, int layer
    ) {
        // Column source for one block column; a new instance is built for each advance call, so
        // its cached water colour lasts only for that call.
        return new PalMapColumnScan.Source() {
            private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            private PalMapColumnScan.Rgb waterColor;
            @Override
            public int top() {
                // Surface columns start at the highest block, capped one below the upper limit;
                // underground layers start at the layer Y.
                return layer == SURFACE
                    ? Math.min(level.m_151558_() - 1,
                    level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1)
                    : layer;
            }

            @Override
            public int bottom() {
                return level.m_141937_();
            }

            @Override
            public PalMapColumnScan.Cell read(int y) {
                // One mutable position is reused for every read; the palette receives that
                // position, and the returned cell holds only the colour.
                cursor.m_122178_(x, y, z);
                BlockState state = level.m_8055_(cursor);
                // Blocks passing the state test or listed in SKIP are ignored; only the one
                // compared block kind counts as water, and everything else is terrain.
                PalMapColumnScan.Kind kind = state.m_60795_() || SKIP.contains(state.m_60734_())
                    ? PalMapColumnScan.Kind.IGNORED
                    : state.m_60713_(Blocks.f_49990_)
                        ? PalMapColumnScan.Kind.WATER : PalMapColumnScan.Kind.TERRAIN;
                if (kind == PalMapColumnScan.Kind.IGNORED) {
                    return new PalMapColumnScan.Cell(kind, null);
                }
                if (kind == PalMapColumnScan.Kind.WATER) {
                    // Water is coloured once per source, so deeper water reads reuse the first
                    // colour.
                    if (waterColor == null) {
                        waterColor = PalMapPalette.raw(state, level, cursor);
                    }
                    return new PalMapColumnScan.Cell(kind, waterColor);
                }
                return new PalMapColumnScan.Cell(
                    kind, PalMapPalette.raw(state, level, cursor)
                );
            }
        };
    }

    // Packs a block height into a byte that is never zero.
    private static byte heightCode(int y) {
        // Heights are halved from a base of -64 and clamped to 1..255: y 100 gives 82, y -64 gives
        // 0 raised to 1.
        return (byte) Math.max(1, Math.min(255, Math.round((y + 64.0F) / 2.0F)));
    }

    /**
     * Queues an urgent rescan of the changed block's chunk on every layer from -64 to SURFACE that
     * has a raster or pending work.
     */
    public static void invalidate(MinecraftServer server, ServerLevel level, BlockPos pos) {
        PalMapRaster data = get(server);
        String dimension = level.m_46472_().m_135782_().toString();
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        for (int layer = -64; layer <= SURFACE; layer++) {
            Id id = new Id(dimension, layer, cx, cz);
            Work previous = data.working.get(id);
            if (previous == null && !data.complete.containsKey(id)) continue;
            long tick = server.m_129921_();
            // A second change in the same tick would only reset the same work again, so it is
            // skipped.
            if (previous != null && previous.invalidatedTick == tick) continue;
            Raster retained = previous == null ? data.complete.get(id) : previous.snapshot();
            // Fresh work is ordered outward from the changed block by plain distance; existing
            // work keeps its order.
            int[] order = previous == null
                ? PalMapRasterOrder.columns(cx, cz, pos.m_123341_(), pos.m_123343_())
                : previous.order;
            // The new work starts its cursor at 0, so every column is scanned again while earlier
            // pixels stay visible.
            Work refresh = new Work(retained, order, data.complete.containsKey(id));
            // Carries over unsaved changes from replaced work, so finishing still raises the save
            // flag.
            refresh.changed = previous != null && previous.changed;
            refresh.urgent = true;
            refresh.invalidatedTick = tick;
            // Replacing a key keeps its place in the insertion order, so eviction age is
            // unchanged.
            data.working.put(id, refresh);
            data.invalidations++;
        }
        while (data.working.size() > MAX_WORKING) {
            data.working.remove(data.working.keySet().iterator().next());
        }
    }
}
