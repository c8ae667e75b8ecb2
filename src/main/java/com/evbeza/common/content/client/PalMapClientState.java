package com.evbeza.common.content.client;

import com.evbeza.common.content.PalMapSync;
import com.evbeza.common.content.mapraster.PalMapCoarse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * The client's store for every Atlas payload PalMapSync sends (the live frame, stored pages,
 * terrain rasters, the raster layer, known markers and map settings) and the sender of the
 * client's map requests. All state is static, read and written on the client thread, and dropped
 * whenever the client level object changes.
 */
public final class PalMapClientState {
    /** The live page the server last framed for this player. */
    public record State(String dimension, int mapId) {}

    /** A stored map page; its map has no centre of its own, so callers place it with pageOrigin. */
    public record Page(MapItemSavedData map, int mapId, int scale) {}

    /** One chunk of terrain: 256 RGB565 colours and 256 height codes (0 unknown, Y = h·2 − 64). */
    public record RasterChunk(String dimension, int layerY, int chunkX, int chunkZ, short[] colors, byte[] heights) {}

    /** A known marker; the name is the text of the component the server sent. */
    public record Marker(int x, int z, String icon, String name) {}

    private record RasterKey(String dimension, int layer, int chunkX, int chunkZ) {}

    @FunctionalInterface
    private interface Request { void write(DataOutputStream output) throws IOException; }

    private static final int SURFACE = 320;
    private static final int PAGE_BLOCKS = 512;
    /** About 4 MB of page colours and 6 MB of rasters; the oldest entries go first. */
    private static final int PAGE_CAP = 256;
    private static final int RASTER_CAP = 8192;
    /**
     * A request still unanswered after the server's 20-tick request window was most likely
     * refused by its budget, so it may be sent again.
     */
    private static final long PENDING_TICKS = 20L;
    /** Empty answers are remembered this long, so a missing page or chunk is not asked for every frame. */
    private static final long EMPTY_TICKS = 200L;

    private static final PalMapRequestCadence CADENCE = new PalMapRequestCadence();
    /**
     * Insertion order is kept, so the first key put is the first evicted. Putting an existing key
     * again does not move it, so refreshing an entry does not delay its eviction.
     */
    private static final Map<Long, Page> PAGES = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Page> eldest) { return size() > PAGE_CAP; }
    };
    private static final Map<Long, Long> PAGE_REQUESTS = new HashMap<>();
    private static final Map<Long, Long> EMPTY_PAGES = new HashMap<>();
    private static final Map<RasterKey, RasterChunk> RASTERS = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<RasterKey, RasterChunk> eldest) { return size() > RASTER_CAP; }
    };
    private static final Map<RasterKey, Long> RASTER_REQUESTS = new HashMap<>();
    private static final Map<RasterKey, Long> EMPTY_RASTERS = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<RasterKey, Long> eldest) { return size() > RASTER_CAP; }
    };
    /**
     * Until a transport is installed, every request is dropped.
     */
    private static Consumer<byte[]> sender = payload -> {};
    private static ClientLevel level;
    private static State current;
    private static List<Marker> markers = List.of();
    private static String layerDimension = "";
    private static int activeLayer = SURFACE;
    /** Settings start as PalToolData's defaults until the server's first settings payload. */
    private static boolean minimapEnabled = true;
    private static boolean gridOn;
    private static boolean wideLayout;
    private static long knowledgeRevision;
    private static long pageRevision;
    private static long batchRequests;
    private static Long markRequested;

    private PalMapClientState() {}

    /** Sends the client's requests; the loaders wrap them in their own packets. */
    public static void installServerSender(Consumer<byte[]> transport) {
        sender = transport;
    }

    /** Decodes one server payload; the first byte is its type. Short payloads are ignored. */
    public static void accept(byte[] payload) {
        // This runs before decoding, so a payload that arrives in a new level never lands on top
        // of the old level's caches.
        level();
        if (payload == null || payload.length < 1) return;
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            switch (input.readUnsignedByte()) {
                case 1 -> frame(input);
                case 2 -> PalTravelFade.start(input.readUnsignedByte(), input.readUnsignedByte());
                case 3 -> page(input);
                // Three flags are read; the fourth byte is left unread.
                case 5 -> {
                    // The fourth byte, the new-marker icon index, is not shown on the client.
                    minimapEnabled = input.readBoolean();
                    gridOn = input.readBoolean();
                    wideLayout = input.readBoolean();
                }
                case 8 -> PalMapScreen.focusFromServer(input.readInt(), input.readInt());
                // Java evaluates arguments left to right, so the dimension, layer and chunk
                // position are read in wire order before the colours.
                case 10 -> store(raster(input.readUTF(), input.readInt(), input.readInt(), input.readInt(), input));
                case 11 -> layer(input.readUTF(), input.readInt());
                case 12 -> markers(input);
                case 16 -> rasterBatch(input);
                default -> { }
            }
        } catch (IOException ignored) {
            // A truncated payload is dropped; whatever it set before the cut stays.
        }
    }

    /** The live page, or null before the first frame of this level. */
    public static State current() {
        level();
        return current;
    }

    /**
     * True for a cached raster of any dimension or layer.
     */
    public static boolean hasRaster() {
        return current != null && !RASTERS.isEmpty();
    }

    /** The layer the rasters are drawn from; 320 is the surface. */
    public static int activeLayerY() {
        return activeLayer;
    }

    /**
     * Other cached layers that may fill cells the active layer has not measured: below the
     * surface, up to three cave layers within 16 blocks of the active one, nearest first. The
     * surface has none.
     */
    public static int[] fallbackLayers() {
        if (current == null || activeLayer == SURFACE) return new int[0];
        List<Integer> layers = new ArrayList<>();
        for (RasterKey key : RASTERS.keySet()) {
            // Only layers of the live dimension count, other than the active layer and the
            // surface, within 16 blocks, each layer once.
            if (key.dimension().equals(current.dimension()) && key.layer() != activeLayer && key.layer() != SURFACE
                    && Math.abs(key.layer() - activeLayer) <= 16 && !layers.contains(key.layer())) {
                layers.add(key.layer());
            }
        }
        // Nearest layers come first; on a tie the higher layer wins. With active layer 40, layer
        // 48 comes before 32.
        layers.sort((a, b) -> Math.abs(a - activeLayer) != Math.abs(b - activeLayer)
                ? Integer.compare(Math.abs(a - activeLayer), Math.abs(b - activeLayer)) : Integer.compare(b, a));
        int[] result = new int[Math.min(3, layers.size())];
        for (int i = 0; i < result.length; i++) result[i] = layers.get(i);
        return result;
    }

    /** The chunk on the active layer, or null when it has not arrived. */
    public static RasterChunk raster(int chunkX, int chunkZ) {
        return raster(activeLayer, chunkX, chunkZ);
    }

    public static RasterChunk raster(int layer, int chunkX, int chunkZ) {
        return current == null ? null : RASTERS.get(new RasterKey(current.dimension(), layer, chunkX, chunkZ));
    }

    public static Collection<RasterChunk> cachedRasters() {
        // This is a read-only view that reflects later stores and evictions.
        return Collections.unmodifiableCollection(RASTERS.values());
    }

    /** Bumped whenever rasters or page colours change, so raster plans are rebuilt. */
    public static long knowledgeRevision() {
        return knowledgeRevision;
    }

    /** Bumped whenever a page's colours change, so native page textures are checked again. */
    public static long pageRevision() {
        return pageRevision;
    }

    /** Raster batches sent so far. */
    public static long batchRequests() {
        return batchRequests;
    }

    /**
     * The stored page keyed as the server keys it: page k is the one the server picks for x in
     * k·512 … k·512+511.
     */
    public static Page page(int pageX, int pageZ) {
        return PAGES.get(key(pageX, pageZ));
    }

    /**
     * Block origin of a page's map. The server makes page k's map at k·512+256, which the map grid
     * snaps to the centre k·512+192, so at scale 2 the map covers k·512−64 … k·512+447.
     */
    public static int pageOrigin(int page, int scale) {
        // For example, page 1 at scale 2 gives 512 + 192 − 256 = 448, and its 128 pixels of 4
        // blocks cover 448 … 959.
        return page * PAGE_BLOCKS + 192 - (64 << scale);
    }

    /** The page map that covers a chunk, or null when that page has not arrived. */
    public static MapItemSavedData coarsePage(int chunkX, int chunkZ) {
        Page page = page(PalMapCoarse.pageIndex(chunkX), PalMapCoarse.pageIndex(chunkZ));
        return page == null ? null : page.map();
    }

    public static List<Marker> cachedMarkers() {
        return markers;
    }

    public static boolean minimapEnabled() {
        return minimapEnabled;
    }

    public static boolean gridOn() {
        return gridOn;
    }

    public static boolean wideLayout() {
        return wideLayout;
    }

    /** True while a page or raster request is waiting for its answer. */
    public static boolean loading() {
        ClientLevel world = level();
        if (world == null) return false;
        long tick = world.m_46467_();
        for (Long sent : PAGE_REQUESTS.values()) if (recent(sent, tick, PENDING_TICKS)) return true;
        for (Long sent : RASTER_REQUESTS.values()) if (recent(sent, tick, PENDING_TICKS)) return true;
        return false;
    }

    /**
     * Asks for a stored page the client does not have. Pages already asked for or answered empty
     * are skipped, and the cadence lets one page through at a time.
     */
    public static void requestPage(int pageX, int pageZ) {
        ClientLevel world = level();
        if (world == null || current == null) return;
        long tick = world.m_46467_();
        long key = key(pageX, pageZ);
        // Any one of these skips the request: the page is cached, a request is still pending, an
        // empty answer is recent, or the cadence says no.
        if (PAGES.containsKey(key) || recent(PAGE_REQUESTS.get(key), tick, PENDING_TICKS)
                || recent(EMPTY_PAGES.get(key), tick, EMPTY_TICKS) || !CADENCE.allowPage(tick)) return;
        // Expired pending marks are pruned only when a request gets past the guards.
        PAGE_REQUESTS.values().removeIf(sent -> !recent(sent, tick, PENDING_TICKS));
        // Exactly 10 bytes: type, the constant 1, then the page.
        send(output -> {
            output.writeByte(4);
            output.writeByte(1);
            output.writeInt(pageX);
            output.writeInt(pageZ);
        });
        PAGE_REQUESTS.put(key, tick);
    }

    /**
     * Asks the server to toggle a marker at a block. The server takes one toggle per 10 ticks, so
     * a quicker second request is not sent and false is returned.
     */
    public static boolean requestMarkerAt(int x, int z) {
        ClientLevel world = level();
        if (world == null) return false;
        long tick = world.m_46467_();
        if (recent(markRequested, tick, 10L)) return false;
        send(output -> {
            output.writeByte(9);
            output.writeInt(x);
            output.writeInt(z);
        });
        markRequested = tick;
        return true;
    }

    /** Whether the cadence would let a raster batch through now. */
    public static boolean rasterRequestReady() {
        ClientLevel world = level();
        return world != null && current != null && CADENCE.rasterReady(world.m_46467_(), atlasOpen());
    }

    /** Whether a chunk of the active layer is missing and neither asked for nor answered empty lately. */
    public static boolean wantsRaster(int chunkX, int chunkZ) {
        ClientLevel world = level();
        if (world == null || current == null) return false;
        long tick = world.m_46467_();
        RasterKey key = new RasterKey(current.dimension(), activeLayer, chunkX, chunkZ);
        return !RASTERS.containsKey(key) && !recent(RASTER_REQUESTS.get(key), tick, PENDING_TICKS)
                && !recent(EMPTY_RASTERS.get(key), tick, EMPTY_TICKS);
    }

    /**
     * Asks for up to 32 chunks of the active layer in one batch. False means the batch was not
     * sent, so the caller asks for the same chunks again later.
     */
    public static boolean requestRasters(int[] xs, int[] zs, int count) {
        // The count goes out as one byte, so a batch must stay between 1 and RASTER_BATCH.
        if (count < 1 || count > PalMapSync.RASTER_BATCH) return false;
        ClientLevel world = level();
        if (world == null || current == null) return false;
        long tick = world.m_46467_();
        if (!CADENCE.allowRaster(tick, atlasOpen())) return false;
        RASTER_REQUESTS.values().removeIf(sent -> !recent(sent, tick, PENDING_TICKS));
        // The packet and the pending keys below both use this one layer value.
        int layer = activeLayer;
        // 6 + 8 bytes per chunk: type, layer, count, then each chunk.
        send(output -> {
            output.writeByte(15);
            output.writeInt(layer);
            output.writeByte(count);
            for (int i = 0; i < count; i++) {
                output.writeInt(xs[i]);
                output.writeInt(zs[i]);
            }
        });
        // Pending marks are set only after the batch was handed to the sender.
        for (int i = 0; i < count; i++) RASTER_REQUESTS.put(new RasterKey(current.dimension(), layer, xs[i], zs[i]), tick);
        batchRequests++;
        return true;
    }

    /** Answers a travel rename form (request 13). */
    public static void renameTravel(int menuId, UUID token, String text) {
        sendText(13, menuId, token, text);
    }

    /** Answers a compass search form (request 14). */
    public static void searchCompass(int menuId, UUID token, String text) {
        sendText(14, menuId, token, text);
    }

    private static void sendText(int type, int menuId, UUID token, String text) {
        send(output -> {
            output.writeByte(type);
            output.writeInt(menuId);
            output.writeLong(token.getMostSignificantBits());
            output.writeLong(token.getLeastSignificantBits());
            // writeUTF throws once the encoded text passes 65535 bytes, and send rethrows that as
            // IllegalStateException.
            output.writeUTF(text);
        });
    }

    private static void send(Request request) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(64);
            request.write(new DataOutputStream(buffer));
            sender.accept(buffer.toByteArray());
        } catch (IOException failure) {
            // An encoding failure is rethrown unchecked, so the caller sees it at once.
            throw new IllegalStateException("Could not encode Atlas request", failure);
        }
    }

    /**
     * Frame (1): sets the live state and patches the live page with the changed rectangle. The
     * frame's overlays are read past; the markers payload (12) carries every marker.
     */
    private static void frame(DataInputStream input) throws IOException {
        String dimension = input.readUTF();
        int mapId = input.readInt();
        int centerX = input.readInt();
        int centerZ = input.readInt();
        int scale = input.readUnsignedByte();
        // The live state changes even when the frame carries no changed pixels.
        current = new State(dimension, mapId);
        // Inverse of pageOrigin: the page whose map is centred on page·512+192.
        int pageX = Math.floorDiv(centerX - 192, PAGE_BLOCKS);
        int pageZ = Math.floorDiv(centerZ - 192, PAGE_BLOCKS);
        // When the stored page is missing or has another map id or scale, the patch lands on a new
        // blank page.
        Page page = page(dimension, pageX, pageZ, mapId, scale);
        if (input.readBoolean()) {
            int x0 = input.readUnsignedByte();
            int z0 = input.readUnsignedByte();
            int width = input.readUnsignedByte();
            int height = input.readUnsignedByte();
            // Rows of the changed rectangle go straight into the 128-wide colour array.
            for (int z = z0; z < z0 + height; z++) input.readFully(page.map().f_77891_, z * 128 + x0, width);
            pageChanged(pageX, pageZ, scale, x0, z0, width, height);
        }
        if (input.readBoolean()) skipOverlays(input);
    }

    /**
     * Stored page (3): an answer to requestPage. A page the server does not have (map id −1) is
     * remembered as empty; an answer for another dimension than the live one is dropped.
     */
    private static void page(DataInputStream input) throws IOException {
        String dimension = input.readUTF();
        int pageX = input.readInt();
        int pageZ = input.readInt();
        int mapId = input.readInt();
        int scale = input.readUnsignedByte();
        byte[] colors = null;
        if (input.readBoolean()) {
            colors = new byte[128 * 128];
            input.readFully(colors);
        }
        skipOverlays(input);
        long key = key(pageX, pageZ);
        // The pending mark is cleared before the dimension check, so an answer for another
        // dimension still frees the request.
        PAGE_REQUESTS.remove(key);
        // Before the first frame there is no live dimension, so any answer is accepted.
        if (current != null && !current.dimension().equals(dimension)) return;
        if (colors == null || mapId < 0) {
            PAGES.remove(key);
            EMPTY_PAGES.put(key, tick());
            return;
        }
        Page page = page(dimension, pageX, pageZ, mapId, scale);
        System.arraycopy(colors, 0, page.map().f_77891_, 0, colors.length);
        pageChanged(pageX, pageZ, scale, 0, 0, 128, 128);
    }

    /** The stored page for this map, replaced by a blank one when the map id or scale changed. */
    private static Page page(String dimension, int pageX, int pageZ, int mapId, int scale) {
        long key = key(pageX, pageZ);
        EMPTY_PAGES.remove(key);
        Page page = PAGES.get(key);
        // Pages are keyed by position only, with no dimension. A replaced page starts blank and
        // loses its old colours.
        if (page == null || page.mapId() != mapId || page.scale() != scale) {
            page = new Page(MapItemSavedData.m_164776_((byte) scale, false,
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension))), mapId, scale);
            PAGES.put(key, page);
        }
        return page;
    }

    /**
     * Raster tiles near changed page pixels use the page colours for their fog, so those chunks,
     * and one more on every side, are painted again.
     */
    private static void pageChanged(int pageX, int pageZ, int scale, int x0, int z0, int width, int height) {
        pageRevision++;
        knowledgeRevision++;
        // This is the number of blocks per map pixel; 128 pixels span 128 << scale blocks.
        int blocks = 1 << scale;
        int originX = pageOrigin(pageX, scale);
        int originZ = pageOrigin(pageZ, scale);
        PalMapRasterRenderer.invalidateArea(
                Math.floorDiv(originX + x0 * blocks, 16) - 1,
                Math.floorDiv(originX + (x0 + width) * blocks - 1, 16) + 1,
                Math.floorDiv(originZ + z0 * blocks, 16) - 1,
                Math.floorDiv(originZ + (z0 + height) * blocks - 1, 16) + 1);
    }

    private static void skipOverlays(DataInputStream input) throws IOException {
        // The count is an unsigned short. Each overlay is two ints and two strings.
        int count = input.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            input.readInt();
            input.readInt();
            input.readUTF();
            input.readUTF();
        }
    }

    /** Reads the 256 colours and 256 heights that follow a raster's position. */
    private static RasterChunk raster(String dimension, int layer, int chunkX, int chunkZ, DataInputStream input)
            throws IOException {
        short[] colors = new short[256];
        // The data is 256 big-endian shorts (512 bytes), then 256 height bytes.
        for (int i = 0; i < colors.length; i++) colors[i] = input.readShort();
        byte[] heights = new byte[256];
        input.readFully(heights);
        return new RasterChunk(dimension, layer, chunkX, chunkZ, colors, heights);
    }

    private static void store(RasterChunk chunk) {
        RasterKey key = new RasterKey(chunk.dimension(), chunk.layerY(), chunk.chunkX(), chunk.chunkZ());
        // A chunk that arrives again keeps its place in eviction order.
        RASTERS.put(key, chunk);
        RASTER_REQUESTS.remove(key);
        EMPTY_RASTERS.remove(key);
        knowledgeRevision++;
        PalMapRasterRenderer.invalidate(chunk.dimension(), chunk.layerY(), chunk.chunkX(), chunk.chunkZ());
    }

    /** Raster batch (16): every requested chunk is listed, the ones the server lacks without data. */
    private static void rasterBatch(DataInputStream input) throws IOException {
        String dimension = input.readUTF();
        int layer = input.readInt();
        int count = input.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int chunkX = input.readInt();
            int chunkZ = input.readInt();
            // A false flag means the server has no data for this chunk, so it is marked empty.
            if (input.readBoolean()) {
                store(raster(dimension, layer, chunkX, chunkZ, input));
            } else {
                RasterKey key = new RasterKey(dimension, layer, chunkX, chunkZ);
                RASTER_REQUESTS.remove(key);
                EMPTY_RASTERS.put(key, tick());
            }
        }
    }

    /** Layer (11): the raster renderer starts over when the dimension or layer changes. */
    private static void layer(String dimension, int layer) {
        // A repeat of the same dimension and layer does not reset the renderer.
        if (dimension.equals(layerDimension) && layer == activeLayer) return;
        layerDimension = dimension;
        activeLayer = layer;
        PalMapRasterRenderer.layerChanged();
    }

    /** Known markers (12): the whole list is replaced. */
    private static void markers(DataInputStream input) throws IOException {
        // The leading string is read past so the count lines up.
        input.readUTF();
        int count = input.readUnsignedShort();
        List<Marker> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int x = input.readInt();
            int z = input.readInt();
            String icon = input.readUTF();
            // When parsing gives null, the marker gets an empty name.
            Component name = Component.Serializer.m_130701_(input.readUTF());
            result.add(new Marker(x, z, icon, name == null ? "" : name.getString()));
        }
        // The copy cannot be changed, so callers of cachedMarkers cannot alter the stored list.
        markers = List.copyOf(result);
    }

    /**
     * The client level, after dropping everything learnt in an earlier one: a new level object
     * means a new world, server or dimension, where page ids and ticks start over.
     */
    private static ClientLevel level() {
        ClientLevel now = Minecraft.m_91087_().f_91073_;
        // Leaving a world, where the level becomes null, clears everything as well.
        if (now != level) {
            level = now;
            current = null;
            PAGES.clear();
            PAGE_REQUESTS.clear();
            EMPTY_PAGES.clear();
            RASTERS.clear();
            RASTER_REQUESTS.clear();
            EMPTY_RASTERS.clear();
            markers = List.of();
            layerDimension = "";
            activeLayer = SURFACE;
            markRequested = null;
            // Revisions are bumped rather than reset, so anything holding an older value still
            // sees a change.
            knowledgeRevision++;
            pageRevision++;
            CADENCE.reset();
            PalMapNativeRenderer.clear();
            PalMapRasterRenderer.clear();
        }
        return now;
    }

    private static long tick() {
        // With no level this gives 0.
        return level == null ? 0L : level.m_46467_();
    }

    /** The raster cadence is slower while the Atlas screen is open, since pages share the budget then. */
    private static boolean atlasOpen() {
        return Minecraft.m_91087_().f_91080_ instanceof PalMapScreen;
    }

    /** True when since is within window ticks before tick; a tick that went back counts as expired. */
    private static boolean recent(Long since, long tick, long window) {
        // For example, a request sent at tick 100 with a 20-tick window is recent up to tick 119
        // and expired at 120. A null since is never recent.
        return since != null && tick >= since && tick - since < window;
    }

    private static long key(int pageX, int pageZ) {
        // The mask stops a negative pageZ from sign-filling the high half. For example, (1, −1)
        // packs to 0x00000001_FFFFFFFF.
        return (long) pageX << 32 | pageZ & 0xFFFF_FFFFL;
    }
}
