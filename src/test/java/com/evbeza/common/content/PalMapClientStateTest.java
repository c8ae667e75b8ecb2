/*
 * Connects PalMapSync's server side to PalMapClientState through two byte-array queues; deliver
 * hands the queued payloads to accept. The steps follow in order: a frame with the live map, a
 * one-pixel patch, stored and missing pages, a raster layer with a chunk and a batch, known
 * markers, and a client raster request the server answers. Client state is static and carries from
 * step to step, so later checks rely on earlier deliveries. The revision counters must rise after
 * each change.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.content.client.PalMapClientState;
import com.evbeza.common.content.mapraster.PalMapRaster;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PalMapClientStateTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @TempDir
    Path world;

    @Test
    void serverPayloadsReadBackAndRequestsAreAccepted() {
        MinecraftServer server = new MinecraftServer(world);
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), "mapper");
        Minecraft client = new Minecraft();
        client.f_91073_ = new ClientLevel(level);
        List<byte[]> toClient = new ArrayList<>();
        List<byte[]> toServer = new ArrayList<>();
        // Every server payload lands in toClient whatever its target, and client requests land in
        // toServer.
        PalMapSync.bind((target, payload) -> toClient.add(payload));
        PalMapClientState.installServerSender(toServer::add);

        // Frame: page 0's map, made where the server makes it, with one coloured pixel (2, 1).
        ItemStack live = MapItem.m_42886_(level, 256, 256, (byte) 2, false, false);
        int liveId = MapItem.m_151131_(live);
        MapItemSavedData liveMap = MapItem.m_151128_(liveId, level);
        // Index 130 is column 2 of row 1 on the 128-wide colour array, the pixel the comment above
        // names.
        liveMap.f_77891_[130] = 7;
        PalMapSync.frame(player, liveId, liveMap, List.of(new PalMapSync.Overlay(300, 300, "home", "Camp")));
        deliver(toClient);
        assertNotNull(PalMapClientState.current());
        assertEquals(OVERWORLD, PalMapClientState.current().dimension());
        assertEquals(liveId, PalMapClientState.current().mapId());
        PalMapClientState.Page page = PalMapClientState.page(0, 0);
        assertNotNull(page);
        assertEquals(liveId, page.mapId());
        assertEquals(7, page.map().f_77891_[130]);
        // Page 0 starts at -64 and page 1 at 448 further down, so at this scale pages are 512
        // blocks apart.
        assertEquals(-64, PalMapClientState.pageOrigin(0, page.scale()));
        // Settings come first with every frame's check; they hold PalToolData's defaults.
        assertTrue(PalMapClientState.minimapEnabled());
        assertFalse(PalMapClientState.gridOn());

        // A changed pixel arrives as a one-pixel patch of the same page.
        long pages = PalMapClientState.pageRevision();
        // Index 5 * 128 + 3 is column 3 of row 5.
        liveMap.f_77891_[5 * 128 + 3] = 9;
        PalMapSync.frame(player, liveId, liveMap, List.of(new PalMapSync.Overlay(300, 300, "home", "Camp")));
        deliver(toClient);
        assertEquals(9, PalMapClientState.page(0, 0).map().f_77891_[5 * 128 + 3]);
        // The earlier pixel is still 7, so the patch was applied onto the held page rather than
        // replacing it.
        assertEquals(7, PalMapClientState.page(0, 0).map().f_77891_[130]);
        assertTrue(PalMapClientState.pageRevision() > pages);
        // For a page the client holds, coarsePage returns the same map object; for one it lacks,
        // it returns null.
        assertSame(PalMapClientState.page(0, 0).map(), PalMapClientState.coarsePage(0, 0));
        assertNull(PalMapClientState.coarsePage(-5, 0));

        // Stored pages: one with a map, one the server does not have.
        MapItemSavedData east = MapItem.m_151128_(MapItem.m_151131_(MapItem.m_42886_(level, 768, 256, (byte) 2, false, false)), level);
        east.f_77891_[0] = 11;
        PalMapSync.remotePage(player, 1, 0, 42, east, List.of());
        PalMapSync.remotePage(player, 5, 5, -1, null, List.of());
        deliver(toClient);
        assertEquals(42, PalMapClientState.page(1, 0).mapId());
        assertEquals(11, PalMapClientState.page(1, 0).map().f_77891_[0]);
        assertEquals(448, PalMapClientState.pageOrigin(1, PalMapClientState.page(1, 0).scale()));
        assertNull(PalMapClientState.page(5, 5));
        // An empty answer is remembered, so the screen asking again every frame sends nothing.
        PalMapClientState.requestPage(5, 5);
        assertTrue(toServer.isEmpty());

        // Rasters: one pushed chunk, then a batch with one present and one missing chunk.
        short[] colors = new short[256];
        byte[] heights = new byte[256];
        colors[1] = (short) 0xF800;
        heights[1] = 100;
        long knowledge = PalMapClientState.knowledgeRevision();
        // The layer at y 320 is sent before its chunks. The two-argument raster then reads chunk
        // (0, 0) of that layer, while the three-argument form names the layer itself.
        PalMapSync.layer(player, OVERWORLD, 320);
        PalMapSync.rasterChunk(player, new PalMapRaster.Id(OVERWORLD, 320, 0, 0), new PalMapRaster.Raster(colors, heights));
        // The batch covers chunks (1, 0) and (2, 0); the first carries data and the second is
        // null.
        PalMapSync.rasterBatch(player, OVERWORLD, 320, new int[] {1, 2}, new int[] {0, 0},
                new PalMapRaster.Raster[] {new PalMapRaster.Raster(colors, heights), null});
        deliver(toClient);
        assertEquals(320, PalMapClientState.activeLayerY());
        assertTrue(PalMapClientState.hasRaster());
        assertTrue(PalMapClientState.knowledgeRevision() > knowledge);
        PalMapClientState.RasterChunk chunk = PalMapClientState.raster(0, 0);
        assertNotNull(chunk);
        assertEquals((short) 0xF800, chunk.colors()[1]);
        assertArrayEquals(heights, chunk.heights());
        assertNotNull(PalMapClientState.raster(320, 1, 0));
        assertNull(PalMapClientState.raster(2, 0));
        // Two rasters are cached, chunks (0, 0) and (1, 0). Chunk (2, 0) reads null, yet
        // wantsRaster is false for it, just as for a chunk that arrived. Chunk (3, 0) was never
        // sent and is still wanted.
        assertEquals(2, PalMapClientState.cachedRasters().size());
        assertFalse(PalMapClientState.wantsRaster(0, 0));
        assertFalse(PalMapClientState.wantsRaster(2, 0));
        assertTrue(PalMapClientState.wantsRaster(3, 0));

        // Markers: the name is the text of the component the server wrote.
        PalMapSync.knownMarkers(player, List.of(new PalMapSync.Overlay(10, 20, "home", "Camp")));
        deliver(toClient);
        // The marker carries the text "Camp" from the overlay the server wrote.
        assertEquals(List.of(new PalMapClientState.Marker(10, 20, "home", "Camp")), PalMapClientState.cachedMarkers());

        // A raster request the client sends is answered by the server with a batch for it.
        assertTrue(PalMapClientState.rasterRequestReady());
        // The request is 22 bytes long, asserted as 6 plus 8 for each of the two chunks, and it
        // puts the client into the loading state.
        assertTrue(PalMapClientState.requestRasters(new int[] {3, 4}, new int[] {0, 0}, 2));
        assertEquals(1, toServer.size());
        assertEquals(6 + 2 * 8, toServer.get(0).length);
        assertTrue(PalMapClientState.loading());
        assertEquals(1, PalMapClientState.batchRequests());
        // handleRequest on the raw request bytes queues exactly one reply, whose first byte is 16.
        // Delivering it ends loading and removes (3, 0) from the wanted chunks.
        PalMapSync.handleRequest(player, toServer.get(0));
        assertEquals(1, toClient.size());
        assertEquals(16, toClient.get(0)[0]);
        deliver(toClient);
        assertFalse(PalMapClientState.loading());
        assertFalse(PalMapClientState.wantsRaster(3, 0));
    }

    /**
     * Empties the queue after feeding it in order, so each later step sees only its own payloads.
     */
    private static void deliver(List<byte[]> payloads) {
        for (byte[] payload : payloads) PalMapClientState.accept(payload);
        payloads.clear();
    }
}
