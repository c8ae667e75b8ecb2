/*
 * Plays the particles and sounds that go with Pal travel departures, arrivals and anchor statue
 * pulses, and keeps short logs of what was actually sent. `emit` is called once per step with a
 * relative tick and fires only the scripted events for that tick. `statuePulse` plays an immediate
 * pulse and queues it; `tick` then replays queued pulses at their scheduled ages. Every
 * `INTERVAL_TICKS` it also picks one overworld player in turn and gives one nearby intact statue
 * an ambient pulse. All state is static and is cleared whenever a different server instance is
 * seen.
 */
package com.evbeza.common.content;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Server-observable Pal presentation dispatcher. */
public final class PalTravelEffects {
	/**
	 * One emitted travel event; `count` stays 0 unless particles were actually sent, so it shows
	 * delivered rather than scripted particles.
	 */
	public record Observation(UUID player, String phase, int relativeTick, long serverTick, String particle, String sound, Vec3 at, int count) {
	}
	private static final ArrayDeque<Observation> OBSERVED = new ArrayDeque<>();
	public record PulseObservation(UUID statue, String reason, String phase, int relativeTick, long serverTick, Vec3 at, int count, boolean sound) {
	}
	private record Pulse(ServerLevel level, UUID statue, BlockPos anchor, String reason, String phase, long started) {
	}
	private static final ArrayDeque<Pulse> PULSES = new ArrayDeque<>();
	private static final ArrayDeque<PulseObservation> PULSE_OBSERVED = new ArrayDeque<>();
	/**
	 * Server whose pulses and cursor are held; compared by reference in `resetPulseServer`.
	 */
	private static MinecraftServer pulseServer;
	/**
	 * Round-robin index into the overworld player list; it grows by one on each interval pass.
	 */
	private static int playerCursor;

	private PalTravelEffects() {
	}

	public static void emit(ServerPlayer player, boolean arrival, int tick) {
		// Several events may share one tick, and each matching one is emitted and logged
		// separately.
		for (PalTravelPresentationData.Event event : arrival ? PalTravelPresentationData.ARRIVAL : PalTravelPresentationData.DEPARTURE) {
			if (event.tick() != tick) {
				continue;
			}
			Vec3 at = player.m_20182_().m_82520_(event.x(), event.y(), event.z());
			int count = 0;
			if (!event.particle().isEmpty()) {
				try {
					SimpleParticleType particle = PalTravelParticles.type(event.particle());
					PalTravelPresentationData.Emitter emitter = PalTravelPresentationData.emitter(event.particle());
					if (particle != null) {
						// The emitter count is recorded only after the send call returns, so a
						// missing particle type or a thrown error leaves the logged count at 0.
						player.m_284548_().m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_, emitter.count(), 0, 0, 0, 0);
						count = emitter.count();
					}
				} catch (RuntimeException ignored) {
					// Particle loss cannot affect gameplay or persistence.
				}
			}
			if (!event.sound().isEmpty()) {
				try {
					// Only these two names map to sounds; any other name plays nothing but is
					// still logged in the observation.
					SoundEvent sound = switch (event.sound()) {
						case "beacon.activate" -> SoundEvents.f_11736_;
						case "random.orb" -> SoundEvents.f_11871_;
						default -> null;
					};
					if (sound != null) {
						player.m_284548_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, event.volume(), event.pitch());
					}
				} catch (RuntimeException ignored) {
					// Sound loss cannot affect gameplay or persistence.
				}
			}
			synchronized (OBSERVED) {
				// Ring buffer of 64 entries: once full, the oldest row is dropped before the new
				// one is added.
				if (OBSERVED.size() >= 64) OBSERVED.removeFirst();
				OBSERVED.addLast(new Observation(player.m_20148_(), arrival ? "arrival" : "departure", tick, player.m_20194_().m_129921_(), event.particle(), event.sound(), at, count));
			}
		}
	}

	public static List<Observation> observations() {
		synchronized (OBSERVED) {
			return List.copyOf(OBSERVED);
		}
	}

	public static void statuePulse(ServerLevel level, PalToolData.Statue statue, String reason, boolean sound) {
		// Runs before any queue access, so pulses queued on a previous server are never replayed.
		resetPulseServer(level.m_7654_());
		if (!level.m_46805_(statue.pos())) return;
		BlockState state = level.m_8055_(statue.pos());
		// Positions that do not hold the anchor block produce no pulse and no log row.
		if (!state.m_60713_(FastTravelBlockRegistry.anchor())) return;
		String phase = state.m_61143_(FastTravelAnchorBlock.ACTIVE) ? "active_pulse" : "dormant_pulse";
		Vec3 at = new Vec3(statue.pos().m_123341_() + 0.5, statue.pos().m_123342_(), statue.pos().m_123343_() + 0.5);
		boolean emittedSound = false;
		if (sound) {
			try {
				level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11871_, SoundSource.PLAYERS, 0.5F, 1.3F);
				emittedSound = true;
			} catch (RuntimeException ignored) {
			}
		}
		// The immediate pulse is logged at relative tick 0 with no particles, raised by 1.44 to
		// match the height of the later particle puffs.
		observePulse(new PulseObservation(statue.id(), reason, phase, 0, level.m_7654_().m_129921_(), at.m_82520_(0.0, 1.44, 0.0), 0, emittedSound));
		// At most 64 pulses wait in the queue; a pulse past that limit is logged but never
		// replayed.
		if (PULSES.size() < 64) PULSES.addLast(new Pulse(level, statue.id(), statue.pos(), reason, phase, level.m_7654_().m_129921_()));
	}

	public static void tick(MinecraftServer server) {
		resetPulseServer(server);
		Iterator<Pulse> iterator = PULSES.iterator();
		while (iterator.hasNext()) {
			Pulse pulse = iterator.next();
			// Age is the server-tick gap since queueing, so a pulse started at tick 1000 has age 5
			// at tick 1005.
			int age = (int) (server.m_129921_() - pulse.started());
			if (!pulse.level().m_46805_(pulse.anchor())) {
				iterator.remove();
				continue;
			}
			if (PalTravelStatueData.BIRTH_TICKS.contains(age)) {
				Vec3 at = new Vec3(pulse.anchor().m_123341_() + 0.5, pulse.anchor().m_123342_() + 1.44, pulse.anchor().m_123343_() + 0.5);
				int count = 0;
				try {
					var particle = PalTravelParticles.type(pulse.phase());
					if (particle != null) {
						pulse.level().m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
						count = 1;
					}
				} catch (RuntimeException ignored) {
				}
				observePulse(new PulseObservation(pulse.statue(), pulse.reason(), pulse.phase(), age, server.m_129921_(), at, count, false));
			}
			// Removal comes after the birth check, so a birth tick equal to `ACTIVE_TICKS` still
			// fires once.
			if (age >= PalTravelStatueData.ACTIVE_TICKS) iterator.remove();
		}
		if (server.m_129921_() % PalTravelStatueData.INTERVAL_TICKS != 0) return;
		List<ServerPlayer> players = server.m_6846_().m_11314_().stream()
				.filter(player -> PalToolTravel.dimension(player.m_284548_()).equals("minecraft:overworld"))
				.toList();
		if (players.isEmpty()) return;
		// `floorMod` keeps the index non-negative even if the cursor overflows; a cursor of 5 with
		// 3 players picks index 2.
		ServerPlayer player = players.get(Math.floorMod(playerCursor++, players.size()));
		// Statues count only inside the player's 384-block cell; x = -1 falls in cell -1 and x =
		// 383 in cell 0.
		int cx = Math.floorDiv(player.m_20183_().m_123341_(), 384);
		int cz = Math.floorDiv(player.m_20183_().m_123343_(), 384);
		for (PalToolData.Statue statue : PalToolData.get(server).statuesNear("minecraft:overworld", player.m_20183_(), 34.0 * 34.0)) {
			if (Math.floorDiv(statue.pos().m_123341_(), 384) != cx || Math.floorDiv(statue.pos().m_123343_(), 384) != cz) continue;
			// The search uses a radius of 34 (squared 1156), but this tighter check keeps only
			// statues closer than 32 blocks (squared 1024).
			if (player.m_20182_().m_82557_(new Vec3(statue.pos().m_123341_() + 0.5, statue.pos().m_123342_(), statue.pos().m_123343_() + 0.5)) >= 1024.0) continue;
			if (PalToolTravel.structureIntact(player.m_284548_(), statue.pos())) statuePulse(player.m_284548_(), statue, "ambient", false);
			// The loop stops after the first statue that passes the cell and distance checks, even
			// if its structure is not intact.
			break;
		}
	}

	public static List<PulseObservation> pulseObservations() {
		synchronized (PULSE_OBSERVED) {
			return List.copyOf(PULSE_OBSERVED);
		}
	}

	private static void observePulse(PulseObservation row) {
		synchronized (PULSE_OBSERVED) {
			if (PULSE_OBSERVED.size() >= 128) PULSE_OBSERVED.removeFirst();
			PULSE_OBSERVED.addLast(row);
		}
	}

	private static void resetPulseServer(MinecraftServer server) {
		// A repeated call with the same server leaves the cursor, queue and log untouched.
		if (pulseServer == server) return;
		pulseServer = server;
		playerCursor = 0;
		PULSES.clear();
		synchronized (PULSE_OBSERVED) {
			PULSE_OBSERVED.clear();
		}
	}
}
