/*
 * Keeps the server-wide breeding state in one saved-data record: tuning values, nests and
 * incubators keyed by dimension and position, love and rest timers and pairs keyed by UUID,
 * delivery tickets, and a set of spent UUIDs. load rebuilds it from a compound, checking each row
 * against caps and the catalog and moving bad rows into a rejected list instead of failing.
 * m_7176_ writes the same layout back, rejected rows included. flush forces a write and reads the
 * file back to confirm it matches. The maps are package-visible, so other classes in the package
 * edit them directly.
 */
package com.evbeza.common.breeding;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class BreedingWorldData extends SavedData {
	private static final String KEY = "palforge_breeding_v1";

	/**
	 * Defaults for a fresh record; load replaces each one only with a stored value inside its
	 * allowed range.
	 */
	public double growthMinutes = 10;
	public double incubationSpeed = 1;
	public double pairSeconds = 30;
	public boolean growthPaused;
	public boolean spawnNests = true;
	public boolean fallback = true;
	public boolean requiresFarm;
	public int nestRadius;
	public int compassRadius;

	/**
	 * One record type serves both nests and incubators; cycle and ready are only read and written
	 * for incubators.
	 */
	public record Nest(
		String dimension, BlockPos pos, String egg, UUID cycle, boolean ready
	) {
		public Nest(String dimension, BlockPos pos, String egg) {
			this(dimension, pos, egg, null, false);
		}

		public String key() {
			// Uses the same long position value that is saved under "pos", so a row loads back
			// under the same key.
			return dimension + "/" + pos.m_121878_();
		}
	}

	/**
	 * Both maps are keyed by Nest.key(); insertion order is kept, and rows are saved in that
	 * order.
	 */
	final Map<String, Nest> nests = new LinkedHashMap<>();
	final Map<String, Nest> incubators = new LinkedHashMap<>();
	/**
	 * Maps an incubator key to a cycle UUID; load keeps a request only when that cycle equals the
	 * incubator's current one.
	 */
	final Map<String, UUID> finishRequests = new LinkedHashMap<>();
	final Map<UUID, Love> love = new LinkedHashMap<>();
	final Map<UUID, Double> rest = new LinkedHashMap<>();
	final Map<UUID, Pair> pairs = new LinkedHashMap<>();
	final Map<UUID, Ticket> tickets = new LinkedHashMap<>();
	final Set<UUID> spent = new LinkedHashSet<>();
	// Rows that failed validation on load, kept so they survive the next save.
	private final ListTag rejected = new ListTag();

	static final int MAX_TICKETS = 4_096;
	static final int MAX_SPENT = 65_536;

	public static BreedingWorldData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(
			BreedingWorldData::load, BreedingWorldData::new, KEY
		);
	}

	// Saves immediately and verifies the file on disk matches the in-memory state.
	static void flush(MinecraftServer server) {
		var data = get(server);
		data.m_77762_();
		// The in-memory state is serialized before saving, and then the file's "data" compound is
		// compared to it as a whole; any difference or read error becomes an
		// IllegalStateException, so the caller knows the state did not reach disk.
		var expected = data.m_7176_(new CompoundTag());
		var storage = server.m_129783_().m_8895_();
		storage.m_78151_();
		try {
			Path file = server.m_129843_(LevelResource.f_78182_)
				.resolve("data")
				.resolve(KEY + ".dat");
			var actual = NbtIo.m_128937_(file.toFile()).m_128469_("data");
			if (!actual.equals(expected)) {
				throw new IOException("Breeding journal differs from durable save");
			}
		} catch (IOException error) {
			data.m_77762_();
			throw new IllegalStateException("Breeding journal could not be persisted", error);
		}
	}

	/**
	 * Remaining seconds per id together with an owner; loaded values are capped at LOVE_SECONDS.
	 */
	static final class Love {
		UUID owner;
		double seconds;

		Love(UUID owner, double seconds) {
			this.owner = owner;
			this.seconds = seconds;
		}
	}

	/**
	 * Links two distinct UUIDs, with progress running from 0 up to need; on load no UUID may
	 * appear in two pairs.
	 */
	static final class Pair {
		UUID id;
		UUID owner;
		UUID first;
		UUID second;
		String dimension;
		String child;
		String egg;
		String intended;
		double progress;
		double need;
	}

	/**
	 * owner and deliveryOwner are optional; they stay null when absent and are written only when
	 * set.
	 */
	static final class Ticket {
		UUID id;
		UUID owner;
		UUID deliveryOwner;
		String species;
		boolean delivered;

		Ticket(UUID id, String species) {
			this.id = id;
			this.species = species;
		}
	}

	public static BreedingWorldData load(CompoundTag source) {
		var data = new BreedingWorldData();
		// Each number falls back to its default when missing or out of range; e.g. a stored
		// growthMinutes of 0 or 20,000 loads as 10.
		data.growthMinutes = bounded(source, "growthMinutes", 10, 0.1, 10_080);
		data.incubationSpeed = bounded(source, "incubationSpeed", 1, 0.1, 1_000);
		data.pairSeconds = bounded(source, "pairSeconds", 30, 1, 86_400);
		data.growthPaused = source.m_128471_("growthPaused");
		// When absent, spawnNests and fallback default to true, while growthPaused and
		// requiresFarm default to false.
		data.spawnNests = !source.m_128441_("spawnNests") || source.m_128471_("spawnNests");
		data.fallback = !source.m_128441_("fallback") || source.m_128471_("fallback");
		data.requiresFarm = source.m_128471_("requiresFarm");
		// Radii are range-checked as doubles and then cast, so a stored 12.7 loads as 12.
		data.nestRadius = (int) bounded(source, "nestRadius", 0, 0, 128);
		data.compassRadius = (int) bounded(source, "compassRadius", 0, 0, 128);
		// Rows rejected by earlier loads are carried forward so they keep surviving saves; they
		// are not read again.
		data.rejected.addAll(source.m_128437_("rejected", 10));
		for (var value : source.m_128437_("spent", 11)) {
			// Unlike the domain rows below, an overfull spent list fails the whole load instead of
			// being set aside.
			if (data.spent.size() >= MAX_SPENT) {
				throw new IllegalArgumentException("Breeding claim journal exceeds capacity");
			}
			data.spent.add(NbtUtils.m_129233_(value));
		}
		// Order matters: incubators are read before finishRequests, which look up the incubator
		// they name.
		for (var domain : new String[] {
			"nests", "incubators", "love", "rest", "pairs", "tickets", "finishRequests"
		}) {
			var rows = source.m_128437_(domain, 10);
			for (var index = 0; index < rows.size(); index++) {
				var row = rows.m_128728_(index);
				// A row that throws for any reason, including a missing field, is stored in
				// rejected along with its domain name, and loading continues with the next row.
				try {
					data.read(domain, row);
				} catch (RuntimeException error) {
					var preserve = new CompoundTag();
					preserve.m_128359_("domain", domain);
					preserve.m_128365_("value", row.m_6426_());
					data.rejected.add(preserve);
				}
			}
		}
		return data;
	}

	private static double bounded(
		CompoundTag source, String key, double fallback, double min, double max) {
		// A missing key, or one that does not hold a number, yields the fallback.
		if (!source.m_128425_(key, 99)) {
			return fallback;
		}
		var value = source.m_128459_(key);
		return Double.isFinite(value) && value >= min && value <= max
			? value
			: fallback;
	}

	private void read(String domain, CompoundTag row) {
		switch (domain) {
			case "nests", "incubators" -> {
				// Nests must name a known egg, while incubators may hold any egg string; each map
				// has its own cap, and a row beyond the cap or with a duplicate key is rejected.
				var target = domain.equals("nests") ? nests : incubators;
				var dimension = row.m_128461_("dimension");
				var egg = row.m_128461_("egg");
				if (ResourceLocation.m_135820_(dimension) == null
					|| !domain.equals("incubators")
					&& !BreedingCatalog.INSTANCE.eggs.containsKey(egg)
					|| target.size() >= (domain.equals("nests")
						? BreedingRules.MAX_NESTS
						: BreedingRules.MAX_INCUBATORS)) {
					throw new IllegalArgumentException();
				}
				// For nests, cycle and ready stay null and false even when the row has them.
				var nest = new Nest(
					dimension,
					BlockPos.m_122022_(row.m_128454_("pos")),
					egg,
					domain.equals("incubators") && row.m_128403_("cycle")
						? row.m_128342_("cycle") : null,
					domain.equals("incubators") && row.m_128471_("ready"));
				if (target.putIfAbsent(nest.key(), nest) != null) {
					throw new IllegalArgumentException();
				}
			}
			case "finishRequests" -> {
				var key = row.m_128461_("key");
				var cycle = row.m_128342_("cycle");
				var incubator = incubators.get(key);
				// The put comes last in the chain, so a request is stored only after the cap,
				// incubator and cycle checks pass; a second request for the same key is rejected.
				if (finishRequests.size() >= BreedingRules.MAX_INCUBATORS
					|| incubator == null
					|| !cycle.equals(incubator.cycle())
					|| finishRequests.putIfAbsent(key, cycle) != null) {
					throw new IllegalArgumentException();
				}
			}
			case "love" -> {
				// putIfAbsent runs only when the earlier checks pass; zero, negative or non-finite
				// seconds reject the row, and longer values are cut to LOVE_SECONDS.
				if (love.size() >= BreedingRules.MAX_LOVE
					|| !positive(row.m_128459_("seconds"))
					|| love.putIfAbsent(
						row.m_128342_("id"),
						new Love(
							row.m_128342_("owner"),
							Math.min(BreedingRules.LOVE_SECONDS, row.m_128459_("seconds")))
					) != null) {
					throw new IllegalArgumentException();
				}
			}
			case "rest" -> {
				// Works like love but caps at REST_SECONDS, so a stored 900 loads as 300.
				if (rest.size() >= BreedingRules.MAX_REST
					|| !positive(row.m_128459_("seconds"))
					|| rest.putIfAbsent(
						row.m_128342_("id"),
						Math.min(BreedingRules.REST_SECONDS, row.m_128459_("seconds"))) != null) {
					throw new IllegalArgumentException();
				}
			}
			case "pairs" -> {
				if (pairs.size() >= BreedingRules.MAX_PAIRS) {
					throw new IllegalArgumentException();
				}
				var pair = new Pair();
				pair.id = row.m_128342_("id");
				pair.owner = row.m_128342_("owner");
				pair.first = row.m_128342_("first");
				pair.second = row.m_128342_("second");
				pair.dimension = row.m_128461_("dimension");
				pair.child = row.m_128461_("child");
				pair.egg = row.m_128461_("egg");
				pair.intended = row.m_128461_("intended");
				pair.need = row.m_128459_("need");
				pair.progress = row.m_128459_("progress");
				// The overlap scan lets each member UUID belong to at most one loaded pair, so the
				// first row that claims a UUID wins and later rows go to rejected.
				if (pair.first.equals(pair.second)
					|| !BreedingCatalog.INSTANCE.known(pair.child)
					|| !BreedingCatalog.INSTANCE.eggs.containsKey(pair.egg)
					|| ResourceLocation.m_135820_(pair.dimension) == null
					|| !positive(pair.need)
					|| !Double.isFinite(pair.progress)
					|| pair.progress < 0
					|| pair.progress > pair.need
					|| pairs.values().stream().anyMatch(
						existing -> existing.first.equals(pair.first)
							|| existing.second.equals(pair.first)
							|| existing.first.equals(pair.second)
							|| existing.second.equals(pair.second))
					|| pairs.putIfAbsent(pair.id, pair) != null) {
					throw new IllegalArgumentException();
				}
			}
			case "tickets" -> {
				if (tickets.size() >= MAX_TICKETS
					|| !BreedingCatalog.INSTANCE.known(row.m_128461_("species"))) {
					throw new IllegalArgumentException();
				}
				var ticket = new Ticket(row.m_128342_("id"), row.m_128461_("species"));
				// Missing owner fields leave the ticket's fields null instead of failing the row.
				if (row.m_128403_("owner")) {
					ticket.owner = row.m_128342_("owner");
				}
				if (row.m_128403_("deliveryOwner")) {
					ticket.deliveryOwner = row.m_128342_("deliveryOwner");
				}
				ticket.delivered = row.m_128471_("delivered");
				if (tickets.putIfAbsent(ticket.id, ticket) != null) {
					throw new IllegalArgumentException();
				}
			}
			default -> throw new IllegalArgumentException();
		}
	}

	private static boolean positive(double value) {
		return Double.isFinite(value) && value > 0;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		tag.m_128405_("version", 1);
		tag.m_128347_("growthMinutes", growthMinutes);
		tag.m_128347_("incubationSpeed", incubationSpeed);
		tag.m_128347_("pairSeconds", pairSeconds);
		tag.m_128379_("growthPaused", growthPaused);
		tag.m_128379_("spawnNests", spawnNests);
		tag.m_128379_("fallback", fallback);
		tag.m_128379_("requiresFarm", requiresFarm);
		tag.m_128405_("nestRadius", nestRadius);
		tag.m_128405_("compassRadius", compassRadius);
		// Rejected rows are written back as they were, so the next load carries them again.
		tag.m_128365_("rejected", rejected.m_6426_());
		var spentTags = new ListTag();
		spent.forEach(id -> spentTags.add(NbtUtils.m_129226_(id)));
		tag.m_128365_("spent", spentTags);
		for (var domain : new String[] {"nests", "incubators"}) {
			var rows = new ListTag();
			for (var nest : (domain.equals("nests") ? nests : incubators).values()) {
				var row = new CompoundTag();
				row.m_128359_("dimension", nest.dimension);
				row.m_128356_("pos", nest.pos.m_121878_());
				row.m_128359_("egg", nest.egg);
				rows.add(row);
				// cycle and ready are written only for incubators that have a cycle; such a row
				// loads back with a null cycle and ready false.
				if (domain.equals("incubators") && nest.cycle != null) {
					row.m_128362_("cycle", nest.cycle);
					row.m_128379_("ready", nest.ready);
				}
			}
			tag.m_128365_(domain, rows);
		}
		var finishRows = new ListTag();
		finishRequests.forEach((key, cycle) -> {
			var row = new CompoundTag();
			row.m_128359_("key", key);
			row.m_128362_("cycle", cycle);
			finishRows.add(row);
		});
		tag.m_128365_("finishRequests", finishRows);
		var loveRows = new ListTag();
		var restRows = new ListTag();
		var pairRows = new ListTag();
		var ticketRows = new ListTag();
		love.forEach((id, entry) -> {
			var row = new CompoundTag();
			row.m_128362_("id", id);
			row.m_128362_("owner", entry.owner);
			row.m_128347_("seconds", entry.seconds);
			loveRows.add(row);
		});
		rest.forEach((id, seconds) -> {
			var row = new CompoundTag();
			row.m_128362_("id", id);
			row.m_128347_("seconds", seconds);
			restRows.add(row);
		});
		for (var pair : pairs.values()) {
			var row = new CompoundTag();
			row.m_128362_("id", pair.id);
			row.m_128362_("owner", pair.owner);
			row.m_128362_("first", pair.first);
			row.m_128362_("second", pair.second);
			row.m_128359_("dimension", pair.dimension);
			row.m_128359_("child", pair.child);
			row.m_128359_("egg", pair.egg);
			row.m_128359_("intended", pair.intended);
			row.m_128347_("progress", pair.progress);
			row.m_128347_("need", pair.need);
			pairRows.add(row);
		}
		for (var ticket : tickets.values()) {
			var row = new CompoundTag();
			row.m_128362_("id", ticket.id);
			row.m_128359_("species", ticket.species);
			if (ticket.owner != null) {
				row.m_128362_("owner", ticket.owner);
			}
			ticketRows.add(row);
			if (ticket.deliveryOwner != null) {
				row.m_128362_("deliveryOwner", ticket.deliveryOwner);
			}
			row.m_128379_("delivered", ticket.delivered);
		}
		// The key names and row layouts here must match read(), or the rows will be rejected on
		// the next load.
		tag.m_128365_("love", loveRows);
		tag.m_128365_("rest", restRows);
		tag.m_128365_("pairs", pairRows);
		tag.m_128365_("tickets", ticketRows);
		return tag;
	}
}
