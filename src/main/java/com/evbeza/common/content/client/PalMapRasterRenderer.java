/*
 * Draws the client's map raster as a grid of 16×16 chunk tiles packed into one 512×512 atlas
 * texture, with fog "halo" tiles around known terrain and a fade-in when a tile appears.
 * renderArea first gets a cached or rebuilt Plan listing which chunks to show, then paints each
 * dirty or out-of-epoch tile into the atlas through a per-pass Context, uploads the changed pixels
 * and draws all tiles as one quad batch. The epoch, dirty flags and the LRU tile map are shared
 * across frames, so invalidate, invalidateArea, layerChanged and clear force repainting or
 * rebuilding. After drawing, requestMissing may walk a spiral around the focus chunk to ask for
 * missing rasters in small batches.
 */
package com.evbeza.common.content.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evbeza.common.content.PalMapSync;
import com.evbeza.common.content.mapraster.PalMapCoarse;
import com.evbeza.common.content.mapraster.PalMapRaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class PalMapRasterRenderer {
    private static final int CHUNK_SIDE = 16;
    private static final int ATLAS_SIDE = 512;
    private static final int SLOTS_PER_ROW = ATLAS_SIDE / CHUNK_SIDE;
    /**
     * The atlas holds 32 × 32 = 1024 tile slots; once that many tiles exist, a slot must be
     * evicted before a new chunk can be shown.
     */
    private static final int TILE_CAP = SLOTS_PER_ROW * SLOTS_PER_ROW;
    private static final int REQUEST_CANDIDATES = 128;
    private static final float HALO_MIN_SCALE = 0.5f;
    private static final float PREVIEW_HAZE = 0.22f;
    /**
     * A tile fades from transparent to opaque over 180 ms after it first appears or switches
     * between terrain and fog.
     */
    private static final long REVEAL_NANOS = 180_000_000L;
    /**
     * Above this many repainted tiles in one pass, a single full-atlas upload (1 MiB) replaces the
     * per-tile uploads (1 KiB each, 48 KiB at this limit).
     */
    private static final int FULL_UPLOAD_TILES = 48;
    /**
     * Access-ordered, so iteration starts at the least recently fetched tile; tile() relies on
     * this to pick which slot to evict.
     */
    private static final Map<Long, Tile> TILES = new LinkedHashMap<>(128, 0.75f, true);
    private static Atlas atlas;
    /**
     * Two cached plans let the view alternate between two ranges without rebuilding; plan() moves
     * the current one into previousPlan before storing a new one.
     */
    private static Plan plan;
    private static Plan previousPlan;
    /**
     * Incremented once per renderArea call; tiles stamped with the current value are in use this
     * pass and cannot be evicted.
     */
    private static long renderPass;
    /**
     * A tile is repainted whenever its stored epoch differs from this, so bumping it invalidates
     * every tile at once without touching the map.
     */
    private static int epoch;
    /**
     * The fields from here to requestLayer remember the last request pass's tick, view bounds,
     * centre and layer, so the spiral cursor can resume across frames and restart when any of them
     * changes.
     */
    private static long lastRequestPassTick = Long.MIN_VALUE;
    private static long nextRequestCandidate;
    private static int requestMinX;
    private static int requestMaxX;
    private static int requestMinZ;
    private static int requestMaxZ;
    private static int requestCentreX;
    private static int requestCentreZ;
    private static int requestLayer = Integer.MIN_VALUE;
    /**
     * Reused scratch buffers for one request batch; their length caps how many chunks one request
     * pass sends.
     */
    private static final int[] BATCH_X = new int[PalMapSync.RASTER_BATCH];
    private static final int[] BATCH_Z = new int[PalMapSync.RASTER_BATCH];
    private static int lastDrawCount;
    private static int lastFogCount;
    private static int lastFallbackCount;
    private static int lastDrawCalls;
    private static int lastRequestChecks;
    private static long uploads;
    private static long uploadedBytes;

    /**
     * Created lazily on the first tile paint and registered under a dynamic location so drawBatch
     * can bind it by that location.
     */
    private static final class Atlas {
        final DynamicTexture texture = new DynamicTexture(ATLAS_SIDE, ATLAS_SIDE, false);
        final ResourceLocation location = Minecraft.m_91087_().m_91097_()
                .m_118490_("evbeza_atlas_terrain", this.texture);

        Atlas() {
            this.texture.m_117960_(false, false);
        }
    }

    private static final class Tile {
        final int slot;
        /**
         * New tiles start dirty with epoch -1, so the first render always paints them whatever the
         * current epoch is.
         */
        boolean dirty = true;
        int epoch = -1;
        boolean terrain;
        /**
         * Nanosecond time when the fade-in started; zero means the tile has not been drawn yet.
         */
        long revealNanos;
        long lastRender;

        Tile(int slot) {
            this.slot = slot;
        }

        /**
         * Slot to atlas pixel position: slot 33 gives x = 33 % 32 × 16 = 16 and z = 33 / 32 × 16 =
         * 16.
         */
        int x() {
            return this.slot % SLOTS_PER_ROW * CHUNK_SIDE;
        }

        int z() {
            return this.slot / SLOTS_PER_ROW * CHUNK_SIDE;
        }
    }

    /**
     * terrain is false for fog halo cells; fallback marks terrain taken only from a fallback
     * layer, not the active one.
     */
    private record Cell(int chunkX, int chunkZ, boolean terrain, boolean fallback) {
    }

    /**
     * Every field except cells is part of the cache key checked in plan(); knowledge is the client
     * state's revision counter.
     */
    private record Plan(long knowledge, String dimension, int layer, int minX, int maxX, int minZ, int maxZ,
                        boolean halos, List<Cell> cells) {
    }

    private record Draw(Tile tile, float left, float top, float right, float bottom, float alpha) {
    }

    /**
     * Per-chunk merged data in row-major 16×16 order: RGB565 colours, height codes (0 = unknown),
     * cells filled from a preview source, and the RGB average taken before preview filling.
     */
    private record Composite(
            short[] colors,
            byte[] heights,
            boolean[] preview,
            float[] average
    ) {
    }

    private PalMapRasterRenderer() {
    }

    /**
     * Releases the registered atlas and resets all caches and counters; the epoch is incremented
     * rather than reset so it never repeats a value an older tile might carry.
     */
    public static void clear() {
        if (atlas != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(atlas.location);
        }
        atlas = null;
        previousPlan = null;
        plan = null;
        TILES.clear();
        renderPass = 0L;
        epoch++;
        lastRequestPassTick = Long.MIN_VALUE;
        nextRequestCandidate = 0L;
        requestLayer = Integer.MIN_VALUE;
        lastRequestChecks = 0;
        lastDrawCalls = 0;
        lastFallbackCount = 0;
        lastFogCount = 0;
        lastDrawCount = 0;
        uploadedBytes = 0L;
        uploads = 0L;
    }

    /**
     * Packs chunk X in the high 32 bits and chunk Z in the low 32; the mask stops a negative Z
     * from sign-extending over X, e.g. (-1, 2) gives 0xFFFFFFFF00000002.
     */
    private static long key(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFF_FFFFL;
    }

    /**
     * Marks the chunk and its eight neighbours dirty, because a tile's shading and fog edges read
     * neighbouring chunks' heights and averages.
     */
    public static void invalidate(String dimension, int layerY, int chunkX, int chunkZ) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Tile tile = TILES.get(key(chunkX + dx, chunkZ + dz));
                if (tile != null) {
                    tile.dirty = true;
                }
            }
        }
    }

    /**
     * Bounds are inclusive chunk coordinates; only tiles already resident are affected.
     */
    public static void invalidateArea(int minX, int maxX, int minZ, int maxZ) {
        for (Map.Entry<Long, Tile> entry : TILES.entrySet()) {
            int chunkX = (int) (entry.getKey() >> 32);
            // Truncating the key to int keeps its low 32 bits, which recovers the signed chunk Z.
            int chunkZ = (int) (long) entry.getKey();
            if (chunkX >= minX && chunkX <= maxX && chunkZ >= minZ && chunkZ <= maxZ) {
                entry.getValue().dirty = true;
            }
        }
    }

    /**
     * Bumps the epoch so every tile repaints for the new layer, and drops both plans because they
     * were built for the old layer.
     */
    public static void layerChanged() {
        epoch++;
        previousPlan = null;
        plan = null;
    }

    /**
     * Draws the map centred on (focusX, focusZ) in a left/top/width/height screen rectangle at
     * pixelsPerBlock, optionally requesting missing rasters afterwards; the counters are zeroed
     * first so diagnostics show zero on an early return.
     */
    public static void renderArea(
            GuiGraphics graphics,
            double focusX,
            double focusZ,
            int left,
            int top,
            int width,
            int height,
            float pixelsPerBlock,
            boolean requestMissing
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        lastDrawCalls = 0;
        lastFallbackCount = 0;
        lastFogCount = 0;
        lastDrawCount = 0;
        PalMapClientState.State state = PalMapClientState.current();
        // Nothing is drawn without a world, state or raster data, or with an empty area, a
        // non-finite or non-positive scale, or a non-finite focus.
        if (minecraft.f_91073_ == null
                || state == null
                || !PalMapClientState.hasRaster()
                || width <= 0
                || height <= 0
                || !Float.isFinite(pixelsPerBlock)
                || pixelsPerBlock <= 0f
                || !Double.isFinite(focusX)
                || !Double.isFinite(focusZ)) {
            return;
        }

        // Half the view in blocks: width 320 at 2 pixels per block gives 80, so focusX 100 spans
        // blocks 20..180, which floorDiv turns into chunks 1..11.
        double halfX = width / (2.0 * pixelsPerBlock);
        double halfZ = height / (2.0 * pixelsPerBlock);
        int minX = Math.floorDiv((int) Math.floor(focusX - halfX), CHUNK_SIDE);
        int maxX = Math.floorDiv((int) Math.floor(focusX + halfX), CHUNK_SIDE);
        int minZ = Math.floorDiv((int) Math.floor(focusZ - halfZ), CHUNK_SIDE);
        int maxZ = Math.floorDiv((int) Math.floor(focusZ + halfZ), CHUNK_SIDE);
        int layer = PalMapClientState.activeLayerY();
        Plan current = plan(
                state.dimension(),
                layer,
                minX,
                maxX,
                minZ,
                maxZ,
                pixelsPerBlock >= HALO_MIN_SCALE
        );
        long pass = ++renderPass;
        long now = System.nanoTime();
        // Edges are snapped to whole physical pixels using this factor, clamped to at least 1.
        float guiScale = (float) Math.max(1.0D, minecraft.m_91268_().m_85449_());
        List<Draw> draws = new ArrayList<>(current.cells.size());
        List<Tile> painted = new ArrayList<>();
        Context context = null;

        for (Cell cell : current.cells) {
            float x0 = edge(left, width, cell.chunkX * (double) CHUNK_SIDE, focusX, pixelsPerBlock, guiScale);
            float x1 = edge(left, width, (cell.chunkX + 1) * (double) CHUNK_SIDE, focusX, pixelsPerBlock, guiScale);
            float z0 = edge(top, height, cell.chunkZ * (double) CHUNK_SIDE, focusZ, pixelsPerBlock, guiScale);
            float z1 = edge(top, height, (cell.chunkZ + 1) * (double) CHUNK_SIDE, focusZ, pixelsPerBlock, guiScale);
            // After snapping, a chunk may collapse to zero width or height at small scales; it is
            // skipped and never gets a tile slot.
            if (x1 <= x0 || z1 <= z0) {
                continue;
            }
            Tile tile = tile(cell, pass);
            // Null only when the atlas is full and every slot is already used in this pass.
            if (tile == null) {
                continue;
            }
            // The atlas and Context are created only when some tile needs painting, and the
            // Context is shared across this pass so each chunk's composite is built at most once.
            if (tile.dirty || tile.epoch != epoch) {
                if (atlas == null) {
                    atlas = new Atlas();
                }
                if (context == null) {
                    context = new Context(state.dimension(), layer);
                }
                boolean paintedTile = paint(atlas.texture.m_117991_(), tile, cell, context);
                // A tile with no data and flat fog paints nothing; it stays dirty and is skipped
                // so a later pass tries again.
                if (!paintedTile) {
                    continue;
                }
                tile.dirty = false;
                tile.epoch = epoch;
                painted.add(tile);
            }
            // A change between fog and terrain restarts the fade, as does a first draw, which is
            // detected by revealNanos still being zero.
            if (cell.terrain != tile.terrain || tile.revealNanos == 0L) {
                tile.terrain = cell.terrain;
                tile.revealNanos = now;
            }
            // Linear fade clamped to 0..1: 90 ms after reveal gives 90/180 = 0.5.
            float alpha = (float) Math.min(1.0D, Math.max(0D, (now - tile.revealNanos) / (double) REVEAL_NANOS));
            draws.add(new Draw(tile, x0, z0, x1, z1, alpha));
            if (!cell.terrain) {
                lastFogCount++;
            } else {
                lastDrawCount++;
                if (cell.fallback) {
                    lastFallbackCount++;
                }
            }
        }

        // Only tiles painted this pass are uploaded, and every visible tile is drawn in one batch,
        // hence one draw call.
        if (!draws.isEmpty()) {
            graphics.m_280262_();
            upload(painted);
            drawBatch(graphics, draws);
            lastDrawCalls = 1;
        }

        if (requestMissing) {
            requestMissing(minecraft, focusX, focusZ, minX, maxX, minZ, maxZ, layer);
        }
    }

    /**
     * Maps a block coordinate to screen space relative to the rectangle's centre, then rounds in
     * physical pixels: origin 0, extent 200, block 32, focus 30, scale 1.3, guiScale 2 gives 102.6
     * → 205.2 → 205 → 102.5. Neighbouring chunks share the same edge value, so tiles meet without
     * gaps.
     */
    private static float edge(int origin, int extent, double block, double focus, float scale, float guiScale) {
        return (float) ((double) Math.round((origin + extent / 2D + (block - focus) * scale) * guiScale) / guiScale);
    }

    /**
     * Returns a cached plan when every key field matches, otherwise scans the cached rasters to
     * list terrain cells in bounds and, if halos are on, fog cells next to them.
     */
    private static Plan plan(
            String dimension,
            int layer,
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            boolean halos
    ) {
        long knowledge = PalMapClientState.knowledgeRevision();
        for (Plan old : new Plan[]{plan, previousPlan}) {
            if (old != null
                    && old.knowledge == knowledge
                    && old.layer == layer
                    && old.halos == halos
                    && old.dimension.equals(dimension)
                    && old.minX == minX
                    && old.maxX == maxX
                    && old.minZ == minZ
                    && old.maxZ == maxZ) {
                return old;
            }
        }
        previousPlan = plan;
        int[] fallbacks = PalMapClientState.fallbackLayers();
        Map<Long, Boolean> present = new HashMap<>();
        for (PalMapClientState.RasterChunk chunk : PalMapClientState.cachedRasters()) {
            // The one-chunk margin keeps chunks just outside the view in present, so their halos
            // can still reach into the visible border.
            if (!dimension.equals(chunk.dimension())
                    || chunk.chunkX() < minX - 1 || chunk.chunkX() > maxX + 1
                    || chunk.chunkZ() < minZ - 1 || chunk.chunkZ() > maxZ + 1
                    || !known(chunk)) {
                continue;
            }
            boolean active = chunk.layerY() == layer;
            if (!active && !contains(fallbacks, chunk.layerY())) {
                continue;
            }
            // A chunk can be present on several layers; the OR makes it count as active if any of
            // them is the active layer.
            present.merge(key(chunk.chunkX(), chunk.chunkZ()), active, Boolean::logicalOr);
        }
        List<Cell> cells = new ArrayList<>(present.size() * 2);
        for (Map.Entry<Long, Boolean> entry : present.entrySet()) {
            int chunkX = (int) (entry.getKey() >> 32);
            int chunkZ = (int) (long) entry.getKey();
            if (chunkX < minX || chunkX > maxX || chunkZ < minZ || chunkZ > maxZ) {
                continue;
            }
            // A cell is a fallback when only fallback layers supplied it; chunks from the margin
            // are dropped here.
            cells.add(new Cell(chunkX, chunkZ, true, !entry.getValue()));
        }
        if (halos) {
            Set<Long> fog = new HashSet<>();
            Map<Long, Boolean> coarse = new HashMap<>();
            for (long origin : present.keySet()) {
                int originX = (int) (origin >> 32);
                int originZ = (int) origin;
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int chunkX = originX + dx;
                        int chunkZ = originZ + dz;
                        long neighbour = key(chunkX, chunkZ);
                        // A neighbour gets fog only if it is in bounds, has no raster and has no
                        // fog yet; on the surface layer it also needs no coarse map colour, and
                        // that check is cached per neighbour.
                        if (chunkX < minX || chunkX > maxX || chunkZ < minZ || chunkZ > maxZ
                                || present.containsKey(neighbour)
                                || fog.contains(neighbour)
                                || layer == PalMapRaster.SURFACE
                                && coarse.computeIfAbsent(neighbour, ignored ->
                                        coarseAverage(chunkX, chunkZ) != null)) {
                            continue;
                        }
                        fog.add(neighbour);
                        cells.add(new Cell(chunkX, chunkZ, false, false));
                    }
                }
            }
        }
        // The cell list is copied so later changes to the working list cannot alter a cached plan.
        Plan result = new Plan(knowledge, dimension, layer, minX, maxX, minZ, maxZ, halos, List.copyOf(cells));
        plan = result;
        return result;
    }

    private static boolean contains(int[] values, int value) {
        for (int candidate : values) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A raster counts only if at least one height is non-zero; zero heights mean unmeasured cells.
     */
    private static boolean known(PalMapClientState.RasterChunk chunk) {
        for (byte height : chunk.heights()) {
            if (height != 0) {
                return true;
            }
        }
        return false;
    }

    private static void upload(List<Tile> painted) {
        if (painted.isEmpty()) {
            return;
        }
        // The full-upload path needs no explicit bind here, unlike the per-tile path below.
        if (painted.size() > FULL_UPLOAD_TILES) {
            atlas.texture.m_117985_();
            uploads++;
            uploadedBytes += (long) ATLAS_SIDE * ATLAS_SIDE * Integer.BYTES;
            return;
        }
        NativeImage pixels = atlas.texture.m_117991_();
        if (pixels == null) {
            throw new IllegalStateException("Atlas terrain texture is closed");
        }
        // The texture is bound once before the loop so each sub-upload targets the atlas.
        atlas.texture.m_117966_();
        for (Tile tile : painted) {
            pixels.m_85003_(0, tile.x(), tile.z(), tile.x(), tile.z(), CHUNK_SIDE, CHUNK_SIDE, false, false);
            uploads++;
            uploadedBytes += CHUNK_SIDE * CHUNK_SIDE * Integer.BYTES;
        }
    }

    /**
     * Draws every tile as a textured quad with per-vertex alpha for the fade, then restores the
     * shader colour and blend state it found.
     */
    private static void drawBatch(GuiGraphics graphics, List<Draw> draws) {
        float[] color = RenderSystem.getShaderColor().clone();
        boolean blended = GL11.glIsEnabled(GL11.GL_BLEND);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, atlas.location);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        // Texture coordinates cover only the tile's slot: slot 33 gives u from 16/512 = 0.03125 to
        // 32/512 = 0.0625.
        for (Draw draw : draws) {
            float u0 = draw.tile.x() / (float) ATLAS_SIDE;
            float u1 = (draw.tile.x() + CHUNK_SIDE) / (float) ATLAS_SIDE;
            float v0 = draw.tile.z() / (float) ATLAS_SIDE;
            float v1 = (draw.tile.z() + CHUNK_SIDE) / (float) ATLAS_SIDE;
            float alpha = draw.alpha;
            // Vertices go bottom-left, bottom-right, top-right, top-left, with the top of the quad
            // sampling v0.
            builder.m_252986_(pose, draw.left, draw.bottom, 0F).m_7421_(u0, v1).m_85950_(1F, 1F, 1F, alpha).m_5752_();
            builder.m_252986_(pose, draw.right, draw.bottom, 0F).m_7421_(u1, v1).m_85950_(1F, 1F, 1F, alpha).m_5752_();
            builder.m_252986_(pose, draw.right, draw.top, 0F).m_7421_(u1, v0).m_85950_(1F, 1F, 1F, alpha).m_5752_();
            builder.m_252986_(pose, draw.left, draw.top, 0F).m_7421_(u0, v0).m_85950_(1F, 1F, 1F, alpha).m_5752_();
        }
        // The finally block restores the colour and blend state even if the submit throws.
        try {
            BufferUploader.m_231202_(builder.m_231175_());
        } finally {
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            if (!blended) {
                RenderSystem.disableBlend();
            }
        }
    }

    /**
     * Checks up to 128 spiral candidates per call and sends one batch of wanted chunks, resuming
     * from a saved cursor so the whole view is covered over successive passes.
     */
    private static void requestMissing(
            Minecraft minecraft,
            double focusX,
            double focusZ,
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            int layer
    ) {
        lastRequestChecks = 0;
        if (!PalMapClientState.rasterRequestReady()) {
            return;
        }
        long tick = minecraft.f_91073_.m_46467_();
        // At most one pass per 5 game ticks; if the tick goes backwards the throttle is skipped
        // instead of waiting.
        if (lastRequestPassTick != Long.MIN_VALUE
                && tick >= lastRequestPassTick
                && tick - lastRequestPassTick < 5L) {
            return;
        }
        lastRequestPassTick = tick;
        int centreX = Math.floorDiv((int) Math.floor(focusX), CHUNK_SIDE);
        int centreZ = Math.floorDiv((int) Math.floor(focusZ), CHUNK_SIDE);

        // Any change to the bounds, centre chunk or layer restarts the spiral at the centre.
        if (minX != requestMinX
                || maxX != requestMaxX
                || minZ != requestMinZ
                || maxZ != requestMaxZ
                || centreX != requestCentreX
                || centreZ != requestCentreZ
                || layer != requestLayer) {
            requestMinX = minX;
            requestMaxX = maxX;
            requestMinZ = minZ;
            requestMaxZ = maxZ;
            requestCentreX = centreX;
            requestCentreZ = centreZ;
            requestLayer = layer;
            nextRequestCandidate = 0L;
        }

        // The spiral reaches the farthest bound: centre 5 with bounds 1..11 gives radius 6, so 13
        // × 13 = 169 candidates, of which out-of-bounds ones are skipped.
        int radius = Math.max(Math.max(centreX - minX, maxX - centreX),
                Math.max(centreZ - minZ, maxZ - centreZ));
        long diameter = radius * 2L + 1L;
        long count = diameter * diameter;
        int batch = 0;
        long first = -1L;
        for (int checked = 0; checked < REQUEST_CANDIDATES && nextRequestCandidate < count; checked++) {
            lastRequestChecks++;
            long candidate = nextRequestCandidate++;
            int dx = 0;
            int dz = 0;
            // Map the candidate index onto a square spiral of rings around the centre chunk.
            if (candidate > 0L) {
                // Ring r holds indices (2r−1)² through (2r+1)²−1: index 1 is ring 1, offset 0 →
                // (−1, −1); index 8 is ring 1, offset 7 → (−1, 0); index 9 starts ring 2 at (−2,
                // −2).
                int ring = (int) Math.ceil((Math.sqrt(candidate + 1D) - 1D) / 2D);
                long firstInRing = (ring * 2L - 1L) * (ring * 2L - 1L);
                int offset = (int) (candidate - firstInRing);
                int side = ring * 2;
                if (offset < side) {
                    dx = -ring + offset;
                    dz = -ring;
                } else if (offset < side * 2) {
                    dx = ring;
                    dz = -ring + (offset - side);
                } else if (offset < side * 3) {
                    dx = ring - (offset - side * 2);
                    dz = ring;
                } else {
                    dx = -ring;
                    dz = ring - (offset - side * 3);
                }
            }
            int cx = centreX + dx;
            int cz = centreZ + dz;
            if (cx < minX || cx > maxX || cz < minZ || cz > maxZ
                    || !PalMapClientState.wantsRaster(cx, cz)) {
                continue;
            }
            if (first < 0L) {
                first = candidate;
            }
            BATCH_X[batch] = cx;
            BATCH_Z[batch] = cz;
            batch++;
            // A full batch ends the pass early; the cursor already points past the last candidate
            // taken.
            if (batch == BATCH_X.length) {
                break;
            }
        }
        // If the state refuses the batch, the cursor rewinds to its first candidate so the same
        // chunks are tried next pass.
        if (batch > 0 && !PalMapClientState.requestRasters(BATCH_X, BATCH_Z, batch)) {
            nextRequestCandidate = first;
        }
        // After the whole spiral has been checked, the cursor wraps so chunks still missing are
        // asked for again.
        if (nextRequestCandidate >= count) {
            nextRequestCandidate = 0L;
        }
    }

    /**
     * Returns the chunk's existing tile or allocates one, stamping it with the pass; a new tile is
     * dirty, so it is painted even when it reuses an evicted slot.
     */
    private static Tile tile(Cell cell, long pass) {
        long key = key(cell.chunkX, cell.chunkZ);
        Tile tile = TILES.get(key);
        if (tile == null) {
            // Below the cap, slots are handed out as 0, 1, 2, … and reused only through eviction,
            // so no two tiles share a slot.
            int slot = TILES.size();
            if (slot == TILE_CAP) {
                // Reuse the least recently used slot unless it is still needed in this pass.
                Iterator<Map.Entry<Long, Tile>> iterator = TILES.entrySet().iterator();
                Tile oldest = iterator.next().getValue();
                if (oldest.lastRender == pass) {
                    return null;
                }
                slot = oldest.slot;
                iterator.remove();
            }
            tile = new Tile(slot);
            TILES.put(key, tile);
        }
        tile.lastRender = pass;
        return tile;
    }

    /**
     * Per-pass cache of composites and averages; PalMapFog reads neighbour averages through
     * average() when computing fog corners and edges.
     */
    private static final class Context implements PalMapFog.Tiles {
        final int layer;
        final int[] fallbacks;
        final boolean surface;
        final float[] base;
        final Map<Long, Composite> composites = new HashMap<>();
        final Map<Long, float[]> averages = new HashMap<>();
        final Set<Long> unknown = new HashSet<>();

        Context(String dimension, int layer) {
            this.fallbacks = PalMapClientState.fallbackLayers();
            this.layer = layer;
            this.surface = layer == PalMapRaster.SURFACE;
            this.base = PalMapFog.base(dimension);
        }

        /**
         * Misses are remembered in unknown so repeated lookups of an empty chunk skip rebuilding;
         * on the surface layer a chunk without rasters can still use its coarse map average.
         */
        @Override
        public float[] average(int chunkX, int chunkZ) {
            long key = key(chunkX, chunkZ);
            if (this.unknown.contains(key)) {
                return null;
            }
            float[] cached = this.averages.get(key);
            if (cached != null) {
                return cached;
            }
            Composite composite = composite(chunkX, chunkZ);
            float[] result = composite != null
                    ? composite.average()
                    : this.surface ? coarseAverage(chunkX, chunkZ) : null;
            if (result == null) {
                this.unknown.add(key);
            } else {
                this.averages.put(key, result);
            }
            return result;
        }

        /**
         * Null results are stored too, which is why containsKey is checked instead of testing
         * get() for null.
         */
        Composite composite(int chunkX, int chunkZ) {
            long key = key(chunkX, chunkZ);
            if (this.composites.containsKey(key)) {
                return this.composites.get(key);
            }
            Composite result = build(chunkX, chunkZ);
            this.composites.put(key, result);
            return result;
        }

        /**
         * Merges the active layer's raster with the fallback layers in order, then fills remaining
         * gaps from preview sources of the first usable layer.
         */
        private Composite build(int chunkX, int chunkZ) {
            PalMapClientState.RasterChunk own = PalMapClientState.raster(this.layer, chunkX, chunkZ);
            List<PalMapClientState.RasterChunk> layers = new ArrayList<>(4);
            if (own != null && known(own)) {
                layers.add(own);
            }
            for (int fallback : this.fallbacks) {
                PalMapClientState.RasterChunk chunk = PalMapClientState.raster(fallback, chunkX, chunkZ);
                if (chunk != null && known(chunk)) {
                    layers.add(chunk);
                }
            }
            if (layers.isEmpty()) {
                return null;
            }

            short[] colors = new short[CHUNK_SIDE * CHUNK_SIDE];
            byte[] heights = new byte[colors.length];
            boolean[] preview = new boolean[colors.length];
            // For each cell, the first layer with a non-zero height wins, so the active layer
            // takes priority over fallbacks.
            for (int cell = 0; cell < colors.length; cell++) {
                for (PalMapClientState.RasterChunk chunk : layers) {
                    if (chunk.heights()[cell] != 0) {
                        colors[cell] = chunk.colors()[cell];
                        heights[cell] = chunk.heights()[cell];
                        break;
                    }
                }
            }
            // The average is taken before preview filling, so preview cells never affect
            // neighbours' fog colour.
            float[] average = PalMapFog.average(colors, heights);
            PalMapClientState.RasterChunk source = layers.get(0);
            // The sources come from the first layer only, which is a fallback layer when the
            // active one has no data; a negative source means the cell stays empty.
            int[] sources = PalMapFog.previewSources(source.heights());
            for (int cell = 0; cell < colors.length; cell++) {
                if (heights[cell] == 0 && sources[cell] >= 0) {
                    colors[cell] = source.colors()[sources[cell]];
                    heights[cell] = source.heights()[sources[cell]];
                    preview[cell] = true;
                }
            }
            return new Composite(colors, heights, preview, average);
        }
    }

    /**
     * Averages the coarse map colours of the chunk's 4×4 pixel block in a 128-pixel-wide map page;
     * returns null when no pixel has a colour.
     */
    private static float[] coarseAverage(int chunkX, int chunkZ) {
        MapItemSavedData page = PalMapClientState.coarsePage(chunkX, chunkZ);
        if (page == null) {
            return null;
        }
        int originX = PalMapCoarse.pixelOrigin(chunkX);
        int originZ = PalMapCoarse.pixelOrigin(chunkZ);
        float red = 0F;
        float green = 0F;
        float blue = 0F;
        int count = 0;
        for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 4; x++) {
                // Colour id 0 is skipped as empty, and so is any id whose looked-up colour has
                // zero alpha.
                int id = page.f_77891_[originX + x + (originZ + z) * 128] & 0xFF;
                if (id == 0) {
                    continue;
                }
                int abgr = MapColor.m_284315_(id);
                if (abgr >>> 24 == 0) {
                    continue;
                }
                // The looked-up value is ABGR, so red is the low byte and blue is bits 16–23.
                red += (abgr & 0xFF) / 255F;
                green += ((abgr >> 8) & 0xFF) / 255F;
                blue += ((abgr >> 16) & 0xFF) / 255F;
                count++;
            }
        }
        return count == 0 ? null :
                new float[]{red / count, green / count, blue / count};
    }

    /**
     * Writes the tile's 16×16 pixels and returns false, leaving the tile unpainted, when the chunk
     * has no data and its fog is flat.
     */
    private static boolean paint(NativeImage pixels, Tile tile, Cell cell, Context context) {
        if (pixels == null) {
            throw new IllegalStateException("Atlas terrain texture is closed");
        }
        int chunkX = cell.chunkX;
        int chunkZ = cell.chunkZ;
        Composite self = context.composite(chunkX, chunkZ);
        float[][] corners = PalMapFog.corners(context, context.base, chunkX, chunkZ);
        if (self == null && PalMapFog.flat(corners, context.base)) {
            return false;
        }
        // With no data of its own the whole tile is edge, which is all four bits set.
        int edges = self == null ? 15 : PalMapFog.edges(context, chunkX, chunkZ);
        MapItemSavedData coarse = context.surface ? PalMapClientState.coarsePage(chunkX, chunkZ) : null;
        int coarseX = PalMapCoarse.pixelOrigin(chunkX);
        int coarseZ = PalMapCoarse.pixelOrigin(chunkZ);
        float[] fog = new float[3];
        for (int z = 0; z < CHUNK_SIDE; z++) {
            for (int x = 0; x < CHUNK_SIDE; x++) {
                int index = z * CHUNK_SIDE + x;
                boolean measured = self != null && self.heights[index] != 0 && !self.preview[index];
                // Where the chunk is not measured but the coarse map has a colour in that 4×4
                // cell, a zero pixel is written, which is fully transparent, and no fog or terrain
                // is painted there.
                if (!measured && coarse != null
                        && coarse.f_77891_[coarseX + (x >> 2) + (coarseZ + (z >> 2)) * 128] != 0) {
                    pixels.m_84988_(tile.x() + x, tile.z() + z, 0);
                    continue;
                }
                PalMapFog.blur(corners, x, z, fog);
                if (self != null && self.heights()[index] != 0) {
                    int color = self.colors()[index] & 0xFFFF;
                    float light = (float) terrainLight(self, context, chunkX, chunkZ, x, z);
                    // Decodes RGB565 and applies shading: 0xF800 gives red 31/31 = 1.0 before
                    // light.
                    float red = ((color >> 11) & 0x1F) / 31F * light;
                    float green = ((color >> 5) & 0x3F) / 63F * light;
                    float blue = (color & 0x1F) / 31F * light;
                    float amount = PalMapFog.edgeAmount(edges, x, z);
                    // Preview cells are always hazed by at least 22% toward the fog colour, so
                    // inferred terrain stays distinguishable from measured terrain.
                    if (self.preview()[index]) {
                        amount = Math.max(amount, PREVIEW_HAZE);
                    }
                    if (amount > 0F) {
                        red += (fog[0] - red) * amount;
                        green += (fog[1] - green) * amount;
                        blue += (fog[2] - blue) * amount;
                    }
                    pixels.m_84988_(tile.x() + x, tile.z() + z, abgr(red, green, blue));
                } else {
                    pixels.m_84988_(tile.x() + x, tile.z() + z, abgr(fog[0], fog[1], fog[2]));
                }
            }
        }
        return true;
    }

    /**
     * Packs into opaque ABGR, the byte order used by the pixel writes.
     */
    private static int abgr(float red, float green, float blue) {
        return 0xFF00_0000
                | (PalMapFog.channel(blue) << 16)
                | (PalMapFog.channel(green) << 8)
                | PalMapFog.channel(red);
    }

    /**
     * Shades by the height step to the west neighbour, or to the north one if that step is zero. A
     * step d gives light 1 − sign(d) × 0.4 × min(1, √(2|d|)/2): d = 2 gives 0.6, and d = −1 gives
     * about 1.28.
     */
    private static double terrainLight(Composite chunk, Context context, int chunkX, int chunkZ, int x, int z) {
        int index = z * CHUNK_SIDE + x;
        int color = chunk.colors()[index] & 0xFFFF;
        int red = (color >> 11) & 0x1F;
        int green = (color >> 5) & 0x3F;
        int blue = color & 0x1F;
        // Colours where blue clearly exceeds red and green are left unshaded.
        if (blue >= red + 4 && blue * 2 >= green + 4) {
            return 1D;
        }
        int center = chunk.heights()[index] & 0xFF;
        // Height codes of 0xC0 and above are drawn at full light without comparing neighbours.
        if (center >= 0xC0) {
            return 1D;
        }
        int difference = height(context, chunkX, chunkZ, x - 1, z, center) - center;
        if (difference == 0) {
            difference = height(context, chunkX, chunkZ, x, z - 1, center) - center;
        }
        double curve = Math.min(1D, Math.sqrt(Math.abs(difference) * 2D) * 0.5D);
        return 1D - Math.signum(difference) * 0.4D * curve;
    }

    /**
     * Reads a height that may lie outside the chunk: x = −1 selects chunk X − 1 at column 15
     * through floorDiv and floorMod. A missing chunk or zero height returns the fallback, which
     * yields a zero step.
     */
    private static int height(Context context, int chunkX, int chunkZ, int x, int z, int fallback) {
        Composite chunk = context.composite(
                chunkX + Math.floorDiv(x, CHUNK_SIDE),
                chunkZ + Math.floorDiv(z, CHUNK_SIDE)
        );
        if (chunk == null) {
            return fallback;
        }
        int code = chunk.heights()[Math.floorMod(z, CHUNK_SIDE) * CHUNK_SIDE
                + Math.floorMod(x, CHUNK_SIDE)] & 0xFF;
        return code == 0 ? fallback : code;
    }

    public record Diagnostics(
            int textures,
            int residentChunks,
            int drawnChunks,
            int drawCalls,
            long uploadCount,
            long uploadedBytes,
            int requestCandidates,
            int fogTiles,
            int fallbackTiles,
            long batchRequests) {
    }

    /**
     * The texture count is 0 or 1, because only one atlas exists; the per-frame counts come from
     * the last render and request pass.
     */
    public static Diagnostics diagnostics() {
        return new Diagnostics(atlas == null ? 0 : 1, TILES.size(), lastDrawCount, lastDrawCalls, uploads,
                uploadedBytes, lastRequestChecks, lastFogCount, lastFallbackCount,
                PalMapClientState.batchRequests());
    }
}
