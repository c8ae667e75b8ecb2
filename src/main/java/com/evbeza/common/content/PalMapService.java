/*
 * Keeps a saved index from dimension and page coordinates to map ids, so each 512-block square of
 * a dimension shares one scale-2 map. On each server tick, every online player's page is resolved,
 * and a map is created and saved at once if the page has none. The player is then tracked against
 * that page's map data, PalMapSync receives markers and frames, and held WorldMapItem stacks are
 * stamped with the page. recordRaster paints averaged surface colours into the same page maps,
 * while sendStoredPage serves existing pages without creating any. Only the page index is saved;
 * tracked players live in memory and are released when they leave the page or go offline.
 */
package com.evbeza.common.content;

import com.evbeza.common.base.PalBaseSavedData;
import com.evbeza.common.breeding.BreedingNests;
import com.evbeza.common.content.mapraster.PalMapCoarse;
import com.evbeza.common.content.mapraster.PalMapRaster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class PalMapService extends SavedData {
    /**
     * A page is PAGE_BLOCKS on a side, which matches a 128-pixel map at four blocks per pixel.
     * PAGE_CAP bounds the index in three places: load rejects a larger file, pageFor throws for a
     * new key, and recordRaster silently skips it.
     */
    public static final int PAGE_BLOCKS = 512, PAGE_CAP = 4096;
    /**
     * COARSE_PALETTE turns the averaged colours from recordRaster into the byte values written
     * into map pixels.
     */
    private static final String DATA_ID = "palforge_map_pages"; private static final PalMapCoarse.Palette COARSE_PALETTE = new PalMapCoarse.Palette(MapColor::m_284315_);
    /**
     * Tracked remembers which map data a player was last synced with. When the player moves to
     * another page or goes offline, that old data can then be called with the player and an empty
     * stack.
     */
    private record Page(int id, int pageX, int pageZ, MapItemSavedData data) {} private record Tracked(ServerPlayer player, MapItemSavedData data) {}
    /**
     * pages is insertion-ordered, so saved rows keep creation order, and its keys read
     * "dimension:pageX:pageZ". server is only assigned by get, which is why flush checks it.
     */
    private final Map<String, Integer> pages = new LinkedHashMap<>(); private final Map<UUID, Tracked> tracked = new LinkedHashMap<>(); private MinecraftServer server;
    /**
     * get reassigns server on every call, so the shared instance always refers to the server most
     * recently passed in. Fresh instances come from load or the private constructor.
     */
    private PalMapService() {} public static PalMapService get(MinecraftServer server) { PalMapService data = server.m_129783_().m_8895_().m_164861_(PalMapService::load, PalMapService::new, DATA_ID); data.server = server; return data; }
    /**
     * Each row is a compound tag (type 10) holding a key and a map id. A key over 128 characters,
     * a negative id, or a repeated key (putIfAbsent returns the earlier id) aborts the whole load.
     * The cap is checked only after all rows are read, so a file with 4097 valid rows is also
     * refused.
     */
    public static PalMapService load(CompoundTag root) { PalMapService data = new PalMapService(); for (Tag raw : root.m_128437_("pages", 10)) { CompoundTag row = (CompoundTag) raw; String key = row.m_128461_("key"); int id = row.m_128451_("mapId"); if (key.length() > 128 || id < 0 || data.pages.putIfAbsent(key, id) != null) throw new IllegalStateException("evbeza.runtime.error.atlas_page_invalid"); } if (data.pages.size() > PAGE_CAP) throw new IllegalStateException("evbeza.runtime.error.atlas_page_limit"); return data; }
    /**
     * Writes one key/mapId row per entry under "pages", which is the shape load reads back.
     */
    @Override public CompoundTag m_7176_(CompoundTag root) { ListTag rows = new ListTag(); for (var entry : pages.entrySet()) { CompoundTag row = new CompoundTag(); row.m_128359_("key", entry.getKey()); row.m_128405_("mapId", entry.getValue()); rows.add(row); } root.m_128365_("pages", rows); return root; }
    /**
     * Other systems tick before any player is handled. Failures are caught per player, so one bad
     * page never stops the others. The failure message is shown only on ticks divisible by 200,
     * with atlas_unavailable used when there is no message. Held atlases are restamped every 20
     * ticks. After the loop, tracked entries for players no longer online are released with an
     * empty stack and removed.
     */
    public static void tick(MinecraftServer server) { PalTravelGeneration.tick(server); PalToolTravel.tick(server); PalMapDelivery.tick(server); PalMapService service = get(server); List<ServerPlayer> players = server.m_6846_().m_11314_(); Set<UUID> online = new HashSet<>(); for (ServerPlayer player : players) { online.add(player.m_20148_()); try { Page page = service.pageFor(player); service.sync(player, page); if (server.m_129921_() % 20 == 0) for (InteractionHand hand : InteractionHand.values()) { ItemStack stack = player.m_21120_(hand); if (stack.m_41720_() instanceof WorldMapItem) service.prepareAtlas(player, stack, page); } } catch (RuntimeException failure) { if (server.m_129921_() % 200 == 0) PalToolTravel.tell(player, failure.getMessage() == null ? "evbeza.runtime.error.atlas_unavailable" : failure.getMessage()); } } service.tracked.entrySet().removeIf(entry -> { if (online.contains(entry.getKey())) return false; entry.getValue().data().m_77918_(entry.getValue().player(), ItemStack.f_41583_); return true; }); PalMapRaster.tick(server); PalMapSync.retainPlayers(players); }
    /**
     * Public entry that resolves the player's current page itself, so it can throw the same
     * IllegalStateException as pageFor.
     */
    public void prepareAtlas(ServerPlayer player, ItemStack atlas) { prepareAtlas(player, atlas, pageFor(player)); }
    /**
     * The int "map" tag (type 3) is rewritten only when it is absent or points at another id. Page
     * coordinates and dimension are written every time, and PalMapOverlays is always removed.
     */
    private void prepareAtlas(ServerPlayer player, ItemStack atlas, Page page) { CompoundTag tag = atlas.m_41784_(); if (!tag.m_128425_("map", 3) || tag.m_128451_("map") != page.id()) tag.m_128405_("map", page.id()); tag.m_128405_("PalMapPageX", page.pageX()); tag.m_128405_("PalMapPageZ", page.pageZ()); tag.m_128359_("PalMapDimension", PalToolTravel.dimension(player.m_284548_())); tag.m_128473_("PalMapOverlays"); }
    /**
     * Pages are keyed by floorDiv(x + 64), as the map made for each page is placed: x = -65 gives
     * page -1 (-576..-65) and x = 447 gives page 0. A key whose map data has vanished gets a
     * fresh map even at the cap, because only brand-new keys are refused. The new id is flushed at
     * once so it survives a crash.
     */
    private Page pageFor(ServerPlayer player) { ServerLevel level = player.m_284548_(); int pageX = Math.floorDiv(player.m_20183_().m_123341_() + 64, PAGE_BLOCKS); int pageZ = Math.floorDiv(player.m_20183_().m_123343_() + 64, PAGE_BLOCKS); String key = PalToolTravel.dimension(level) + ":" + pageX + ":" + pageZ; Integer id = pages.get(key); if (id == null || MapItem.m_151128_(id, level) == null) { if (id == null && pages.size() >= PAGE_CAP) throw new IllegalStateException("evbeza.runtime.error.atlas_page_limit"); ItemStack created = MapItem.m_42886_(level, pageX * PAGE_BLOCKS + PAGE_BLOCKS / 2, pageZ * PAGE_BLOCKS + PAGE_BLOCKS / 2, (byte) 2, false, false); id = MapItem.m_151131_(created); if (id == null) throw new IllegalStateException("evbeza.runtime.error.atlas_page_identity"); pages.put(key, id); flush(); } MapItemSavedData data = MapItem.m_151128_(id, level); if (data == null) throw new IllegalStateException("evbeza.runtime.error.atlas_page_missing"); return new Page(id, pageX, pageZ, data); }
    /**
     * On a player's first call, previous is null and nothing is released. If the stored data is a
     * different object, the player has changed page, so the old page's data gets the empty-stack
     * call. Markers and a frame holding only this page's overlays are sent on ticks divisible by
     * 10.
     */
    private void sync(ServerPlayer player, Page page) { Tracked previous = tracked.put(player.m_20148_(), new Tracked(player, page.data())); if (previous != null && previous.data() != page.data()) previous.data().m_77918_(previous.player(), ItemStack.f_41583_); if (server.m_129921_() % 10 == 0) { List<PalMapSync.Overlay> known = knownOverlays(player); PalMapSync.knownMarkers(player, known); PalMapSync.frame(player, page.id(), page.data(), inPage(known, page.pageX(), page.pageZ())); } }
    // Reduces a 16x16 surface raster to 4x4 coarse pixels and paints them into the scale-2 page map (128 px, center at page origin + 192).
    public static void recordRaster(MinecraftServer server, PalMapRaster.Id id, PalMapRaster.Raster raster) { if (id.layer() != 320 || raster.colors().length != 256 || raster.heights().length != 256 || !ResourceLocation.m_135830_(id.dimension()) || Math.abs((long) id.cx()) > 1875000L || Math.abs((long) id.cz()) > 1875000L) return; int[] reduced = new int[16]; boolean measured = false; for (int z = 0; z < 4; ++z) for (int x = 0; x < 4; ++x) { int color = PalMapCoarse.average(raster.colors(), raster.heights(), x, z); reduced[x + z * 4] = color; measured |= color >= 0; } if (!measured) return; ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id.dimension()))); if (level == null) return; PalMapService service = get(server); int pageX = PalMapCoarse.pageIndex(id.cx()), pageZ = PalMapCoarse.pageIndex(id.cz()); String key = id.dimension() + ":" + pageX + ":" + pageZ; Integer mapId = service.pages.get(key); MapItemSavedData data = mapId == null ? null : MapItem.m_151128_(mapId, level); boolean created = false; if (data == null) { if (mapId == null && service.pages.size() >= PAGE_CAP) return; ItemStack stack = MapItem.m_42886_(level, pageX * PAGE_BLOCKS + PAGE_BLOCKS / 2, pageZ * PAGE_BLOCKS + PAGE_BLOCKS / 2, (byte) 2, false, false); mapId = MapItem.m_151131_(stack); if (mapId == null) throw new IllegalStateException("evbeza.runtime.error.atlas_page_identity"); data = MapItem.m_151128_(mapId, level); if (data == null) throw new IllegalStateException("evbeza.runtime.error.atlas_page_missing"); service.pages.put(key, mapId); created = true; } if (data.f_77890_ != 2 || data.f_77891_.length != 16384 || data.f_256718_ != pageX * PAGE_BLOCKS + 192 || data.f_256789_ != pageZ * PAGE_BLOCKS + 192) return; int pixelX = PalMapCoarse.pixelOrigin(id.cx()), pixelZ = PalMapCoarse.pixelOrigin(id.cz()); for (int z = 0; z < 4; ++z) for (int x = 0; x < 4; ++x) { int color = reduced[x + z * 4]; if (color < 0) continue; byte encoded = COARSE_PALETTE.encode(color); int index = pixelX + x + (pixelZ + z) * 128; if (data.f_77891_[index] != encoded) data.m_164803_(pixelX + x, pixelZ + z, encoded); } if (created) service.flush(); }
    /**
     * The bound is 58590 pages of 512 blocks, which is 29,998,080 blocks. Nothing is created here.
     * An unknown key, or a key whose map data is gone, is sent as id -1 with null data, still
     * together with the page's overlays. The key uses the player's current dimension.
     */
    public void sendStoredPage(ServerPlayer player, int pageX, int pageZ) { if (Math.abs((long) pageX) > 58590L || Math.abs((long) pageZ) > 58590L) return; String key = PalToolTravel.dimension(player.m_284548_()) + ":" + pageX + ":" + pageZ; Integer id = pages.get(key); MapItemSavedData data = id == null ? null : MapItem.m_151128_(id, player.m_284548_()); PalMapSync.remotePage(player, pageX, pageZ, data == null ? -1 : id, data, overlays(player, pageX, pageZ)); }
    /**
     * Filters every known overlay of the player down to the requested page.
     */
    private static List<PalMapSync.Overlay> overlays(ServerPlayer player, int pageX, int pageZ) { return inPage(knownOverlays(player), pageX, pageZ); }
    /**
     * The bounds are the page map's own and half-open, so page 0 holds x from -64 to 447 and a
     * marker at 448 belongs to page 1.
     */
    private static List<PalMapSync.Overlay> inPage(List<PalMapSync.Overlay> known, int pageX, int pageZ) { int minX = pageX * PAGE_BLOCKS - 64, minZ = pageZ * PAGE_BLOCKS - 64; return known.stream().filter(mark -> mark.x() >= minX && mark.x() < minX + PAGE_BLOCKS && mark.z() >= minZ && mark.z() < minZ + PAGE_BLOCKS).toList(); }
    /**
     * Collects, in this order, the player's markers, deaths and discovered statues in the current
     * dimension, then bases the player owns there, then the nearest nest if one exists. Bases
     * match by comparing dimension strings. The result is an unmodifiable copy.
     */
    private static List<PalMapSync.Overlay> knownOverlays(ServerPlayer player) { String dimension = PalToolTravel.dimension(player.m_284548_()); List<PalMapSync.Overlay> overlays = new ArrayList<>(); PalToolData tools = PalToolData.get(player.m_20194_()); for (PalToolData.Marker marker : tools.markers(player.m_20148_(), dimension)) overlays.add(new PalMapSync.Overlay(marker.pos().m_123341_(), marker.pos().m_123343_(), marker.icon(), marker.name())); for (PalToolData.Death death : tools.deaths(player.m_20148_(), dimension)) overlays.add(new PalMapSync.Overlay(death.pos().m_123341_(), death.pos().m_123343_(), "death", Component.m_237115_("evbeza.hud.death"))); PalTravelPreferences.Book preferences = PalTravelPreferences.get(player); for (PalToolData.Statue statue : tools.discoveredStatues(player.m_20148_(), dimension)) overlays.add(new PalMapSync.Overlay(statue.pos().m_123341_(), statue.pos().m_123343_(), "statue", PalTravelPreferences.name(preferences, statue))); for (PalBaseSavedData.Snapshot base : PalBaseSavedData.get(player.m_20194_()).snapshots()) if (base.owner().equals(player.m_20148_()) && base.dimension().toString().equals(dimension)) overlays.add(new PalMapSync.Overlay(base.origin().m_123341_(), base.origin().m_123343_(), "base", Component.m_237115_("evbeza.travel.palbox"))); BreedingNests.nearest(player).ifPresent(nest -> overlays.add(new PalMapSync.Overlay(nest.pos().m_123341_(), nest.pos().m_123343_(), "nest", Component.m_237115_("item.palforge." + nest.egg() + "_egg")))); return List.copyOf(overlays); }
    /**
     * Marks the data dirty. When server is set, it also writes the storage out at once instead of
     * waiting for the next save.
     */
    private void flush() { m_77762_(); if (server != null) server.m_129783_().m_8895_().m_78151_(); }
}
