/*
 * Encodes Atlas messages for the client as byte arrays whose first byte names the message type,
 * and passes them to the Sender installed by bind; every send method returns without sending while
 * none is bound. Per-player snapshot maps keyed by UUID record what was last sent, so unchanged
 * layers, markers, settings and map frames are skipped or reduced to the changed rectangle.
 * Incoming client requests are checked for exact length, coordinate range and held item, and are
 * rate-limited before stored pages or rasters are looked up and sent back. ensureServer clears all
 * per-player state when the server instance changes, and retainPlayers prunes entries of players
 * no longer listed.
 */
package com.evbeza.common.content;

import com.evbeza.common.content.mapraster.PalMapRaster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Wire format and bounded delivery for the Atlas map screen.
 */
public final class PalMapSync {
	/**
	 * A marked point with an icon key and a display name; the String constructor wraps a plain
	 * string into a Component.
	 */
	public record Overlay(int x, int z, String icon, Component name) {
		public Overlay(int x, int z, String icon, String name) { this(x, z, icon, Component.m_237113_(name)); }
	}

	@FunctionalInterface
	public interface Sender { void send(ServerPlayer player, byte[] payload); }
	public static final String CHANNEL = "palforge:map_sync";
	/**
	 * MAX_PACKET_BYTES is 49,152 bytes, RASTER_BATCH caps how many chunks a batch may hold, and
	 * NEARBY_RASTER_RADIUS is measured in chunks.
	 */
	public static final int MAX_PACKET_BYTES = 48 * 1024, RASTER_BATCH = 32, NEARBY_RASTER_RADIUS = 6;
	private static Sender sender;
	/**
	 * Starts as a no-op, so payloads delivered before installClientReceiver is called are dropped.
	 */
	private static Consumer<byte[]> clientReceiver = bytes -> {};
	private static MinecraftServer currentServer;

	/** Last map state sent to a player, used to send only changed rows and overlays. */
	private record Snapshot(String dimension, int mapId, byte[] colors, List<Overlay> overlays, long lastFullTick) {}
	/**
	 * Read and written by frame to send only the changed rectangle of map colours.
	 */
	private static final Map<UUID, Snapshot> LAST = new HashMap<>();
	private static final Map<UUID, PalToolData.MapSettings> SETTINGS_SENT = new HashMap<>();
	private record RequestWindow(long tick, int count) {}
	/**
	 * Shared terrain-request window used by claimTerrainRequest for page, chunk and batch
	 * requests.
	 */
	private static final Map<UUID, RequestWindow> REQUESTS = new HashMap<>();
	/**
	 * Tick of each player's last accepted marker toggle.
	 */
	private static final Map<UUID, Long> MARK_REQUESTS = new HashMap<>();
	private record LayerSnapshot(String dimension, int layer, long sentAt) {}
	private record MarkerSnapshot(String dimension, List<Overlay> markers, long sentAt) {}
	private static final Map<UUID, LayerSnapshot> LAYERS = new HashMap<>();
	private static final Map<UUID, MarkerSnapshot> KNOWN_MARKERS = new HashMap<>();

	private PalMapSync() {}

	/**
	 * Compares by identity, so a new server instance discards every cached snapshot and rate
	 * window instead of letting state from the old server suppress sends.
	 */
	private static void ensureServer(MinecraftServer server) {
		if (currentServer == server) return;
		LAST.clear();
		SETTINGS_SENT.clear();
		REQUESTS.clear();
		MARK_REQUESTS.clear();
		LAYERS.clear();
		KNOWN_MARKERS.clear();
		currentServer = server;
	}

	/** Tells the client which layer is shown; an unchanged layer is resent at most every 200 ticks. */
	public static void layer(ServerPlayer player, String dimension, int layer) {
		ensureServer(player.m_20194_());
		if (sender == null) return;
		long now = player.m_20194_().m_129921_();
		LayerSnapshot previous = LAYERS.get(player.m_20148_());
		// For example, with the same dimension and layer last sent at tick 1000, a call at tick
		// 1150 is skipped and one at tick 1200 is sent again.
		if (previous != null && previous.dimension().equals(dimension) && previous.layer() == layer && now - previous.sentAt() < 200) return;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(64);
			DataOutputStream output = new DataOutputStream(buffer);
			// Layout: type 11, dimension as UTF, layer as int.
			output.writeByte(11); output.writeUTF(dimension); output.writeInt(layer);
			sender.send(player, buffer.toByteArray());
			// Recorded only after a successful send, so an encoding failure never marks the layer
			// as delivered.
			LAYERS.put(player.m_20148_(), new LayerSnapshot(dimension, layer, now));
		} catch (IOException failure) {
			throw new IllegalStateException("Could not encode Atlas layer", failure);
		}
	}

	/** Sends the player's known markers; an unchanged list is resent at most every 200 ticks. */
	static void knownMarkers(ServerPlayer player, List<Overlay> markers) {
		ensureServer(player.m_20194_());
		// Lists over 512 entries are neither sent nor recorded, keeping the count within the short
		// written below.
		if (sender == null || markers.size() > 512) return;
		String dimension = PalToolTravel.dimension(player.m_284548_());
		long now = player.m_20194_().m_129921_();
		MarkerSnapshot previous = KNOWN_MARKERS.get(player.m_20148_());
		// Record equality compares each Overlay field by field, so any moved, renamed or re-iconed
		// marker forces a send.
		if (previous != null && previous.dimension().equals(dimension) && previous.markers().equals(markers)
				&& now - previous.sentAt() < 200) return;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			DataOutputStream output = new DataOutputStream(buffer);
			output.writeByte(12);
			output.writeUTF(dimension);
			output.writeShort(markers.size());
			for (Overlay mark : markers) {
				output.writeInt(mark.x());
				output.writeInt(mark.z());
				output.writeUTF(mark.icon());
				output.writeUTF(Component.Serializer.m_130703_(mark.name()));
			}
			byte[] payload = buffer.toByteArray();
			// An oversized payload is dropped without updating the snapshot, so the next call
			// tries again.
			if (payload.length > MAX_PACKET_BYTES) return;
			sender.send(player, payload);
			// A copy is stored so later changes to the caller's list cannot alter the comparison
			// above.
			KNOWN_MARKERS.put(player.m_20148_(), new MarkerSnapshot(dimension, List.copyOf(markers), now));
		} catch (IOException failure) {
			throw new IllegalStateException("Could not encode Atlas marks", failure);
		}
	}

	public static void bind(Sender transport) { sender = transport; }

	/** Installs the only client entrypoint for decoded payloads. */
	public static void installClientReceiver(Consumer<byte[]> receiver) { clientReceiver = receiver; }

	/** Hands a received payload to the installed client receiver. */
	public static void deliverToClient(byte[] bytes) { clientReceiver.accept(bytes); }

	static void frame(ServerPlayer player, int mapId, MapItemSavedData data, List<Overlay> overlays) {
		if (sender == null) return;
		// Only a full 128 by 128 colour array (16,384 entries) is handled; anything else is
		// ignored.
		if (data.f_77891_.length != 128 * 128) return;
		MinecraftServer server = player.m_20194_();
		ensureServer(server);
		sendSettingsIfChanged(player);
		String dimension = PalToolTravel.dimension(player.m_284548_());
		Snapshot previous = LAST.get(player.m_20148_());
		long tick = server.m_129921_();
		// A full map is resent on a new map or dimension and every 200 ticks.
		boolean full = previous == null || previous.mapId() != mapId || !previous.dimension().equals(dimension)
				|| tick - previous.lastFullTick() >= 200;
		// Sentinels start inverted (minimum 128, maximum -1), so if no pixel differs maximumX
		// stays below minimumX and different is false.
		int minimumX = 128, minimumZ = 128, maximumX = -1, maximumZ = -1;
		if (full) {
			minimumX = minimumZ = 0;
			maximumX = maximumZ = 127;
		} else {
			for (int index = 0; index < data.f_77891_.length; index++) {
				if (data.f_77891_[index] == previous.colors()[index]) continue;
				// Colours are stored row by row, so index 300 gives x = 300 & 127 = 44 and z = 300
				// >> 7 = 2.
				int x = index & 127, z = index >> 7;
				minimumX = Math.min(minimumX, x);
				minimumZ = Math.min(minimumZ, z);
				maximumX = Math.max(maximumX, x);
				maximumZ = Math.max(maximumZ, z);
			}
		}
		boolean different = maximumX >= minimumX;
		// When full is false, previous was non-null, so its overlays can be read here.
		boolean overlaysChanged = full || !previous.overlays().equals(overlays);
		if (!different && !overlaysChanged) return;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			DataOutputStream output = new DataOutputStream(buffer);
			// Layout: type 1, dimension, map id, two ints and a byte from the map data, then an
			// optional colour rectangle and an optional overlay list, each preceded by a presence
			// flag.
			output.writeByte(1);
			output.writeUTF(dimension);
			output.writeInt(mapId);
			output.writeInt(data.f_256718_);
			output.writeInt(data.f_256789_);
			output.writeByte(data.f_77890_);
			output.writeBoolean(different);
			if (different) {
				// For example, changes at (10,5) and (12,7) give width 3 and height 3, and rows 5
				// to 7 each write 3 bytes starting at z * 128 + 10.
				int width = maximumX - minimumX + 1;
				int height = maximumZ - minimumZ + 1;
				output.writeByte(minimumX);
				output.writeByte(minimumZ);
				output.writeByte(width);
				output.writeByte(height);
				for (int z = minimumZ; z <= maximumZ; z++) output.write(data.f_77891_, z * 128 + minimumX, width);
			}
			output.writeBoolean(overlaysChanged);
			if (overlaysChanged) {
				if (overlays.size() > 512) throw new IllegalStateException("Too many Atlas overlays");
				output.writeShort(overlays.size());
				for (Overlay overlay : overlays) {
					output.writeInt(overlay.x());
					output.writeInt(overlay.z());
					output.writeUTF(overlay.icon());
					output.writeUTF(Component.Serializer.m_130703_(overlay.name()));
				}
			}
			output.flush();
			byte[] payload = buffer.toByteArray();
			// Unlike the other senders this throws rather than dropping silently, and the snapshot
			// is left unchanged.
			if (payload.length > MAX_PACKET_BYTES) throw new IllegalStateException("Atlas packet exceeds bounded size");
			sender.send(player, payload);
			// A partial update keeps the previous full-send tick, so the 200-tick full resend
			// keeps its schedule.
			LAST.put(player.m_20148_(), new Snapshot(dimension, mapId, Arrays.copyOf(data.f_77891_, data.f_77891_.length),
					List.copyOf(overlays), full ? tick : previous.lastFullTick()));
		} catch (IOException failure) {
			throw new IllegalStateException("Could not encode Atlas update", failure);
		}
	}

	public static void travelEffect(ServerPlayer player, boolean arrival) {
		if (sender == null) return;
		// Type 2 message with a mode byte of 1 for arrival or 0 otherwise, followed by 16 or 28.
		sender.send(player, new byte[] {2, (byte) (arrival ? 1 : 0), (byte) (arrival ? 16 : 28)});
	}

	public static void cancelTravelEffect(ServerPlayer player) {
		// Same type 2 message with mode 2 and a trailing byte of 8.
		if (sender != null) sender.send(player, new byte[] {2, 2, 8});
	}

	public static void focus(ServerPlayer player, int x, int z) {
		if (sender == null) return;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(9);
			DataOutputStream output = new DataOutputStream(buffer);
			// Nine bytes: type 8 followed by the x and z ints.
			output.writeByte(8); output.writeInt(x); output.writeInt(z);
			sender.send(player, buffer.toByteArray());
		} catch (IOException failure) {
			throw new IllegalStateException("Could not focus Atlas", failure);
		}
	}

	/** Sends already-stored terrain rasters; it never requests generation. */
	static void rasterBatch(ServerPlayer player, String dimension, int layer, int[] xs, int[] zs, PalMapRaster.Raster[] rasters) {
		if (sender == null || rasters.length > RASTER_BATCH) return;
		try {
			// Each represented raster takes 8 coordinate bytes, 1 flag byte, 512 colour bytes and
			// 256 height bytes, 777 in all, hence the estimate of 780.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(64 + rasters.length * 780);
			DataOutputStream output = new DataOutputStream(buffer);
			output.writeByte(16); output.writeUTF(dimension); output.writeInt(layer); output.writeByte(rasters.length);
			for (int i = 0; i < rasters.length; i++) {
				PalMapRaster.Raster raster = rasters[i];
				// A null or wrongly sized raster is still listed with its coordinates and a false
				// flag, so the client gets one entry per requested chunk.
				boolean represented = raster != null && raster.colors().length == 256 && raster.heights().length == 256;
				output.writeInt(xs[i]); output.writeInt(zs[i]); output.writeBoolean(represented);
				if (!represented) continue;
				// Each colour is written as two bytes; the mask keeps the low 16 bits.
				for (short color : raster.colors()) output.writeShort(color & 0xffff);
				output.write(raster.heights());
			}
			byte[] payload = buffer.toByteArray();
			if (payload.length <= MAX_PACKET_BYTES) sender.send(player, payload);
		} catch (IOException failure) {
			throw new IllegalStateException("Could not encode Atlas raster batch", failure);
		}
	}

	public static void rasterChunk(ServerPlayer player, PalMapRaster.Id id, PalMapRaster.Raster raster) {
		if (sender == null || raster.colors().length != 256 || raster.heights().length != 256) return;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(800);
			DataOutputStream output = new DataOutputStream(buffer);
			// Type 10 header: dimension, layer, chunk x and chunk z, followed by 512 colour bytes
			// and 256 height bytes.
			output.writeByte(10); output.writeUTF(id.dimension()); output.writeInt(id.layer()); output.writeInt(id.cx()); output.writeInt(id.cz());
			for (short color : raster.colors()) output.writeShort(color & 0xffff);
			output.write(raster.heights());
			byte[] payload = buffer.toByteArray();
			if (payload.length <= MAX_PACKET_BYTES) sender.send(player, payload);
		} catch (IOException failure) {
			throw new IllegalStateException("Could not encode Atlas raster", failure);
		}
	}

	public static void sendSettingsIfChanged(ServerPlayer player) {
		ensureServer(player.m_20194_());
		if (sender == null) return;
		PalToolData.MapSettings settings = PalToolData.get(player.m_20194_()).mapSettings(player.m_20148_());
		// Settings are sent only when they differ from the copy last recorded for this player.
		if (settings.equals(SETTINGS_SENT.get(player.m_20148_()))) return;
		// indexOf yields -1 for an icon not in the list, which Math.max below turns into 0.
		int icon = PalToolData.MARKER_ICONS.indexOf(settings.newMarkerIcon());
		sender.send(player, new byte[] {5, (byte) (settings.minimapEnabled() ? 1 : 0), (byte) (settings.gridOn() ? 1 : 0), (byte) (settings.wideLayout() ? 1 : 0), (byte) Math.max(0, icon)});
		SETTINGS_SENT.put(player.m_20148_(), settings);
	}

	/**
	 * Text requests (13 and 14) are served even without a bound sender or a held Atlas; every
	 * other type needs a sender and a living player.
	 */
	public static void handleRequest(ServerPlayer player, byte[] payload) {
		// Text requests: rename (13) or compass search (14).
		if (payload != null && payload.length >= 1 && payload.length <= 512 && (payload[0] == 13 || payload[0] == 14) && player.m_6084_()) {
			try {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
				int type = input.readUnsignedByte();
				int choice = input.readInt();
				UUID token = new UUID(input.readLong(), input.readLong());
				String text = input.readUTF();
				// Requiring no bytes left rejects payloads with trailing data; text is limited to
				// 128 characters.
				if (input.available() == 0 && text.length() <= 128) {
					if (type == 13) PalTravelMenus.rename(player, choice, token, text);
					else PalCompassService.search(player, choice, token, text);
				}
			} catch (IOException ignored) {}
			return;
		}

		if (payload == null || payload.length < 1 || sender == null || !player.m_6084_()) return;
		boolean holding = player.m_21205_().m_41720_() instanceof WorldMapItem
			|| player.m_21206_().m_41720_() instanceof WorldMapItem;
		// Type 15 is handled even without an Atlas in hand; the holding flag only restricts which
		// chunks may be asked for.
		if (payload[0] == 15) { handleRasterBatch(player, payload, holding); return; }
		if (!holding) return;
		ensureServer(player.m_20194_());
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
			int type = input.readUnsignedByte();
			// Exact sizes: type 4 is 1 + 1 + 4 + 4 = 10 bytes, type 7 is 1 + 3 * 4 = 13 and type 9
			// is 1 + 4 + 4 = 9; any other type is ignored.
			if (type == 4 && payload.length != 10 || type == 7 && payload.length != 13 || type == 9 && payload.length != 9
					|| type != 4 && type != 7 && type != 9) return;
			int x = 0, z = 0, layer = 0, chunkX = 0, chunkZ = 0;
			if (type == 4) {
				if (input.readUnsignedByte() != 1) return;
				x = input.readInt(); z = input.readInt();
				// Page coordinates are limited to 58,590 in either direction.
				if (Math.abs((long) x) > 58_590 || Math.abs((long) z) > 58_590) return;
			} else if (type == 7) {
				layer = input.readInt(); chunkX = input.readInt(); chunkZ = input.readInt();
				// Chunk bounds of 1,875,000 equal the 30,000,000 block bound used for type 9
				// divided by 16.
				if (layer < -64 || layer > PalMapRaster.SURFACE || Math.abs((long) chunkX) > 1_875_000 || Math.abs((long) chunkZ) > 1_875_000) return;
			} else {
				x = input.readInt(); z = input.readInt();
				if (Math.abs((long) x) > 30_000_000 || Math.abs((long) z) > 30_000_000) return;
			}
			long now = player.m_20194_().m_129921_();
			// Marker toggles have their own limit of one per 10 ticks; types 4 and 7 draw on the
			// shared terrain window.
			if (type == 9) {
				Long previous = MARK_REQUESTS.get(player.m_20148_());
				if (previous != null && now - previous < 10) return;
				MARK_REQUESTS.put(player.m_20148_(), now);
			} else if (!claimTerrainRequest(player, now)) return;
			if (type == 4) { PalMapService.get(player.m_20194_()).sendStoredPage(player, x, z); return; }
			if (type != 9) {
				PalMapRaster.Id id = new PalMapRaster.Id(PalToolTravel.dimension(player.m_284548_()), layer, chunkX, chunkZ);
				PalMapRaster.Raster raster = PalMapRaster.get(player.m_20194_()).stored(id);
				// A chunk with no stored raster is answered with an all-zero raster so the client
				// still receives a reply.
				rasterChunk(player, id, raster == null ? new PalMapRaster.Raster(new short[256], new byte[256]) : raster);
				return;
			}
			BlockPos pos = new BlockPos(x, player.m_20183_().m_123342_(), z);
			if (!player.m_284548_().m_6857_().m_61937_(pos)) return;
			PalToolData data = PalToolData.get(player.m_20194_());
			String dimension = PalToolTravel.dimension(player.m_284548_());
			// Snapping to an existing marker at the same x and z lets the toggle remove it even
			// when its stored height differs from the player's.
			for (PalToolData.Marker existing : data.markers(player.m_20148_(), dimension)) {
				if (existing.pos().m_123341_() == x && existing.pos().m_123343_() == z) { pos = existing.pos(); break; }
			}
			try {
				boolean added = data.toggleMarker(player.m_20148_(), dimension, pos);
				PalToolTravel.tell(player, Component.m_237110_(added ? "evbeza.runtime.marker_added" : "evbeza.runtime.marker_removed", new Object[] {x + ", " + z}));
				// At least one hand holds an Atlas here, so the main hand is used when it
				// qualifies and the off hand otherwise.
				ItemStack atlas = player.m_21205_().m_41720_() instanceof WorldMapItem ? player.m_21205_() : player.m_21206_();
				PalMapService.get(player.m_20194_()).prepareAtlas(player, atlas);
			} catch (RuntimeException failure) {
				// The failure message is shown as is, or a fixed error key is used when it has
				// none.
				PalToolTravel.tell(player, failure.getMessage() == null ? "evbeza.runtime.error.marker_change_failed" : failure.getMessage());
			}
		} catch (IOException ignored) {}
	}

	/** Allows at most four terrain requests per player in each 20-tick window. */
	private static boolean claimTerrainRequest(ServerPlayer player, long now) {
		// For example, a window that opened at tick 100 with four requests rejects a request at
		// tick 115, while one at tick 120 opens a new window with a count of 1; rejected calls
		// leave the window unchanged.
		RequestWindow previous = REQUESTS.get(player.m_20148_());
		boolean beginsNewWindow = previous == null || now - previous.tick() >= 20;
		int usedRequests = beginsNewWindow ? 0 : previous.count();
		if (usedRequests >= 4) return false;
		REQUESTS.put(player.m_20148_(), new RequestWindow(beginsNewWindow ? now : previous.tick(), usedRequests + 1));
		return true;
	}

	private static void handleRasterBatch(ServerPlayer player, byte[] payload, boolean atlas) {
		ensureServer(player.m_20194_());
		// Header is one type byte, a layer int and a count byte, six bytes in all, followed by 8
		// bytes per chunk; three chunks therefore need exactly 30 bytes.
		if (payload.length < 6) return;
		int count = payload[5] & 0xff;
		if (count < 1 || count > RASTER_BATCH || payload.length != 6 + count * 8) return;
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
			input.readUnsignedByte();
			// The type byte and the count byte are skipped because the count was already taken
			// from payload[5].
			int layer = input.readInt(); input.readUnsignedByte();
			if (layer < -64 || layer > PalMapRaster.SURFACE) return;
			// Block coordinates shifted right by 4 give the player's chunk.
			int centerX = player.m_20183_().m_123341_() >> 4, centerZ = player.m_20183_().m_123343_() >> 4;
			int[] xs = new int[count], zs = new int[count];
			for (int i = 0; i < count; i++) {
				xs[i] = input.readInt(); zs[i] = input.readInt();
				// Every chunk is validated before the rate limit is claimed, so a rejected batch
				// uses no quota; a single bad entry rejects the whole batch.
				if (Math.abs((long) xs[i]) > 1_875_000 || Math.abs((long) zs[i]) > 1_875_000) return;
				// Without an Atlas in hand only chunks near the player may be requested.
				if (!atlas && (Math.abs(xs[i] - centerX) > NEARBY_RASTER_RADIUS || Math.abs(zs[i] - centerZ) > NEARBY_RASTER_RADIUS)) return;
			}
			if (!claimTerrainRequest(player, player.m_20194_().m_129921_())) return;
			String dimension = PalToolTravel.dimension(player.m_284548_());
			PalMapRaster store = PalMapRaster.get(player.m_20194_());
			PalMapRaster.Raster[] rasters = new PalMapRaster.Raster[count];
			for (int i = 0; i < count; i++) rasters[i] = store.stored(new PalMapRaster.Id(dimension, layer, xs[i], zs[i]));
			rasterBatch(player, dimension, layer, xs, zs, rasters);
		} catch (IOException ignored) {}
	}

	/** Sends a stored map page and its overlays. */
	static void remotePage(ServerPlayer player, int x, int z, int mapId, MapItemSavedData data, List<Overlay> overlays) {
		if (sender == null) return;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(data == null ? 1024 : 17_000);
			DataOutputStream output = new DataOutputStream(buffer);
			// Layout: type 3, dimension, page x and z, map id, a constant byte of 2, then a flag
			// for whether colours follow.
			output.writeByte(3); output.writeUTF(PalToolTravel.dimension(player.m_284548_())); output.writeInt(x); output.writeInt(z); output.writeInt(mapId); output.writeByte(2);
			output.writeBoolean(data != null);
			if (data != null) {
				// A wrongly sized colour array or more than 512 overlays ends the method without
				// sending anything.
				if (data.f_77891_.length != 128 * 128) return;
				output.write(data.f_77891_);
			}
			if (overlays.size() > 512) return;
			output.writeShort(overlays.size());
			for (Overlay overlay : overlays) {
				output.writeInt(overlay.x()); output.writeInt(overlay.z()); output.writeUTF(overlay.icon());
				output.writeUTF(Component.Serializer.m_130703_(overlay.name()));
			}
			output.flush();
			byte[] payload = buffer.toByteArray();
			if (payload.length <= MAX_PACKET_BYTES) sender.send(player, payload);
		} catch (IOException ignored) {}
	}

	/** Removes map state of players that are not in the given list. */
	static void retainPlayers(List<ServerPlayer> players) {
		// Each map keeps only the UUIDs that match a listed player.
		LAST.keySet().removeIf(id -> players.stream().noneMatch(player -> player.m_20148_().equals(id)));
		SETTINGS_SENT.keySet().removeIf(id -> players.stream().noneMatch(player -> player.m_20148_().equals(id)));
		REQUESTS.keySet().removeIf(id -> players.stream().noneMatch(player -> player.m_20148_().equals(id)));
		MARK_REQUESTS.keySet().removeIf(id -> players.stream().noneMatch(player -> player.m_20148_().equals(id)));
		LAYERS.keySet().removeIf(id -> players.stream().noneMatch(player -> player.m_20148_().equals(id)));
		KNOWN_MARKERS.keySet().removeIf(id -> players.stream().noneMatch(player -> player.m_20148_().equals(id)));
	}
}
