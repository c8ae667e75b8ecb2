/*
 * Decides, on the server, whether an untamed pal ignores, watches, fights or flees a living
 * entity, and steers its flight. Entity callbacks feed in through observe, onHurt, save, load and
 * removed, while tick runs once per server tick to move fleeing pals and let a bounded slice of
 * loaded pals react to group alerts and visible players. Per-pal state sits in static maps keyed
 * by UUID, each Entry holding only a weak reference to its pal. Everything is reset when a
 * different server instance shows up. Combat itself goes through an installed Hooks object, and
 * until configure runs every engagement is refused.
 */
package com.evbeza.common.combat.wild;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.entity.PalEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Never instantiated; all state is static and belongs to whichever server is in activeServer.
 */
public final class PalWildController {
	/**
	 * Bridge to the combat engine. engage reports whether a battle was accepted, busy whether the
	 * engine still runs one for the pal, and committed whether it stays locked on a target; the
	 * default of false means a battle is never kept alive past its original target.
	 */
	public interface Hooks {
		boolean engage(PalEntity source, LivingEntity target);
		void cancel(PalEntity source);
		boolean busy(PalEntity source);
		default boolean committed(PalEntity source, LivingEntity target) {
			return false;
		}
	}

	/**
	 * Refuses every engagement and never reports busy, so each battle set up in respond is dropped
	 * again.
	 */
	private static final Hooks UNCONFIGURED = new Hooks() {
		@Override
		public boolean engage(final PalEntity source, final LivingEntity target) {
			return false;
		}

		@Override
		public void cancel(final PalEntity source) {
		}

		@Override
		public boolean busy(final PalEntity source) {
			return false;
		}
	};

	private static final Logger LOGGER = LoggerFactory.getLogger("Evbeza/Wild");
	/**
	 * Both tag keys are removed before save writes, so a reused tag does not keep stale data.
	 */
	private static final String MEMORY_TAG = "PalforgeWildThreat";
	private static final String SQUAD_TAG = "PalforgeWildSquad";
	/**
	 * Pulled through next() by tick, at most scanActors entries per tick; next() can yield null.
	 */
	private static final PalWildRoster<UUID, Entry> LOADED = new PalWildRoster<>();
	/**
	 * Group alerts raised by onHurt, capped at limits().alerts() and purged by tick once their
	 * tick has passed.
	 */
	private static final List<Alert> ALERTS = new ArrayList<>();
	/**
	 * Volatile so that a configure call made on another thread is seen.
	 */
	private static volatile Hooks hooks = UNCONFIGURED;
	/**
	 * Compared by identity; a new instance triggers resetRuntime.
	 */
	private static MinecraftServer activeServer;
	/**
	 * Long.MIN_VALUE lets the first tick run; repeated calls within the same server tick then
	 * return early.
	 */
	private static long lastTick = Long.MIN_VALUE;
	/**
	 * Ray and plan budgets are shared by all pals and reset each tick; reports counts logged
	 * failures until the next reset.
	 */
	private static int rays;
	private static int plans;
	private static int reports;

	private PalWildController() {
	}

	public static void configure(final Hooks value) {
		hooks = Objects.requireNonNull(value);
	}

	/**
	 * A stop for a server other than the active one is ignored.
	 */
	public static void stop(final MinecraftServer server) {
		if (activeServer != server) {
			return;
		}

		resetRuntime();
		activeServer = null;
	}

	/**
	 * Reconciles a pal's entry with its current state; client-side pals and species without a
	 * profile are skipped.
	 */
	public static void observe(final PalEntity pal) {
		if (!(pal.m_9236_() instanceof ServerLevel level)) {
			return;
		}

		ensureServer(level.m_7654_());
		if (profile(pal) == null) {
			return;
		}

		final Entry entry = entry(pal);
		// Same UUID but a different species, pal id or generation, so any flight is braked and all
		// intent is dropped.
		if (!entry.key.equals(identity(pal))) {
			if (entry.fear != null) {
				release(pal, entry, true);
			}

			entry.clear();
			entry.key = identity(pal);
		}

		// A pal that is no longer free loses its intent and rests for restTicks, so it does not
		// react the moment it becomes free again.
		if (!free(pal)) {
			if (entry.fear != null || entry.battle != null || entry.pending != null) {
				entry.clear();
				entry.restUntil = level.m_46467_() + limits().restTicks();
			}

			return;
		}

		// Turns memory loaded from NBT back into a flight, once.
		recover(level, pal, entry);
		// The battle target is gone, but the engine may still hold the committed target; the
		// battle is re-aimed at it with admission closed, so it now lives only while hooks.busy is
		// true.
		if (entry.battle != null
				&& !validThreat(pal, living(level, entry.battle.target))
				&& entry.battle.committed != null) {
			final LivingEntity committed = living(level, entry.battle.committed);
			if (validThreat(pal, committed) && hooks.committed(pal, committed)) {
				final Battle retained = new Battle(committed.m_20148_(), null);
				retained.admitting = false;
				entry.battle = retained;
			}
		}

		// A battle ends when its target is invalid, or when admission is over and the engine is
		// idle; cancel tells the engine.
		if (entry.battle != null && (!validThreat(pal, living(level, entry.battle.target))
				|| (!entry.battle.admitting && !hooks.busy(pal)))) {
			entry.battle = null;
			hooks.cancel(pal);
		}
	}

	public static void tick(final MinecraftServer server) {
		ensureServer(server);
		final long tick = server.m_129921_();
		if (lastTick == tick) {
			return;
		}

		lastTick = tick;
		rays = 0;
		plans = 0;

		// Iterates a copy because move, release and removeEntry all change FLEEING.
		for (final Entry entry : new ArrayList<>(FLEEING.values())) {
			final PalEntity pal = entry.entity.get();
			if (pal == null || pal.m_213877_()) {
				removeEntry(entry);
				continue;
			}

			// A failure is logged (the log is capped) and that flight is released with braking, so
			// the other fleeing pals still move.
			try {
				move((ServerLevel) pal.m_9236_(), pal, entry, tick);
			} catch (final RuntimeException error) {
				report("escape", error);
				release(pal, entry, true);
			}
		}

		// An alert whose until equals the current tick still counts for this tick.
		ALERTS.removeIf(alert -> alert.until < tick);
		final List<ServerPlayer> all = server.m_6846_().m_11314_();
		// For example, 300 loaded pals and a scanActors of 64 give at most 64 perceive calls this
		// tick.
		final int count = Math.min(LOADED.size(), limits().scanActors());
		for (int index = 0; index < count; index++) {
			final Entry entry = LOADED.next();
			if (entry == null) {
				continue;
			}

			final PalEntity pal = entry.entity.get();
			if (pal == null || pal.m_213877_()) {
				removeEntry(entry);
				continue;
			}

			// Given the rays used so far, the tick budget and the number of actors left, it
			// returns the ceiling that perceive and visible stop casting at.
			final int rayLimit = PalWildPlayerCursor.rayLimit(rays, limits().rays(), count - index);
			try {
				perceive((ServerLevel) pal.m_9236_(), pal, entry, all, tick, rayLimit);
			} catch (final RuntimeException error) {
				report("perception", error);
			}
		}
	}

	/**
	 * Insertion-ordered and holding the same Entry objects as LOADED; flee and recover bound its
	 * size by fleeActors.
	 */
	private static final Map<UUID, Entry> FLEEING = new LinkedHashMap<>();

	/**
	 * Zero damage, client levels and pals that are not free produce no reaction.
	 */
	public static void onHurt(final PalEntity pal, final DamageSource source, final float acceptedDamage) {
		if (!(pal.m_9236_() instanceof ServerLevel level) || acceptedDamage <= 0.0F || !free(pal)) {
			return;
		}

		observe(pal);
		// If the source names no attacker but its direct entity is a projectile, the projectile's
		// owner is blamed.
		Entity attacker = source.m_7639_();
		if (attacker == null && source.m_7640_() instanceof Projectile projectile) {
			attacker = projectile.m_19749_();
		}

		if (!(attacker instanceof LivingEntity threat) || !validThreat(pal, threat)) {
			return;
		}

		respond(level, pal, entry(pal), threat, PalWildRules.Stimulus.HURT);
		final Entry entry = entry(pal);
		// Only pals in a non-empty squad warn others, and only while the alert cap has room; the
		// alert lasts alertTicks server ticks.
		if (profile(pal).groupAlert()
				&& !entry.squad.isEmpty()
				&& ALERTS.size() < limits().alerts()) {
			ALERTS.add(new Alert(
					pal.m_20148_(),
					threat.m_20148_(),
					level.m_46472_().m_135782_().toString(),
					pal.getSpeciesId().toString(),
					entry.squad,
					level.m_7654_().m_129921_() + limits().alertTicks()));
		}
	}

	/**
	 * Lets the engine check a target. It needs this pal's own entry, no flight, an unchanged
	 * identity, and either the battle target while admission is open or the engine is busy, or the
	 * committed target while the engine stays committed. admitting is true during hooks.engage, so
	 * engage itself can call this.
	 */
	public static boolean permits(final PalEntity pal, final LivingEntity target) {
		if (!(pal.m_9236_() instanceof ServerLevel level) || !free(pal) || !validThreat(pal, target)) {
			return false;
		}

		final Entry entry = LOADED.get(pal.m_20148_());
		return same(entry, pal)
				&& entry.fear == null
				&& entry.battle != null
				&& entry.key.equals(identity(pal))
				&& (entry.battle.target.equals(target.m_20148_())
						&& (entry.battle.admitting || hooks.busy(pal))
						|| target.m_20148_().equals(entry.battle.committed) && hooks.committed(pal, target));
	}

	/**
	 * True only on the server, for a free pal whose own entry holds a flight.
	 */
	public static boolean isFleeing(final PalEntity pal) {
		if (!(pal.m_9236_() instanceof ServerLevel)) {
			return false;
		}

		final Entry entry = LOADED.get(pal.m_20148_());
		return same(entry, pal) && entry.fear != null && free(pal);
	}

	/**
	 * A flight counts as engaged; a battle counts only while admission is open or the engine is
	 * busy.
	 */
	public static boolean isEngaged(final PalEntity pal) {
		if (!(pal.m_9236_() instanceof ServerLevel)) {
			return false;
		}

		final Entry entry = LOADED.get(pal.m_20148_());
		return same(entry, pal)
				&& free(pal)
				&& (entry.fear != null
						|| entry.battle != null && (entry.battle.admitting || hooks.busy(pal)));
	}

	/**
	 * Claims MOVE and LOOK while the pal flees, which keeps other goals with those flags out; the
	 * steering itself happens in move.
	 */
	public static Goal fleeGoal(final PalEntity pal) {
		return new Goal() {
			{
				m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
			}

			@Override
			public boolean m_8036_() {
				return PalWildController.isFleeing(pal);
			}

			@Override
			public boolean m_8045_() {
				return PalWildController.isFleeing(pal);
			}

			@Override
			public boolean m_183429_() {
				return true;
			}
		};
	}

	/**
	 * Null or names over 80 characters are rejected; an empty name leaves the pal out of group
	 * alerts.
	 */
	public static boolean setSquad(final PalEntity pal, final String squad) {
		if (!(pal.m_9236_() instanceof ServerLevel) || !free(pal) || squad == null || squad.length() > 80) {
			return false;
		}

		// observe runs first, so the entry exists and matches the pal's current identity.
		observe(pal);
		entry(pal).squad = squad;
		return true;
	}

	public static void save(final PalEntity pal, final CompoundTag tag) {
		if (!(pal.m_9236_() instanceof ServerLevel)) {
			return;
		}

		final Entry entry = LOADED.get(pal.m_20148_());
		tag.m_128473_(MEMORY_TAG);
		tag.m_128473_(SQUAD_TAG);
		if (!same(entry, pal)) {
			return;
		}

		// The squad is written even when the pal is not free.
		if (!entry.squad.isEmpty()) {
			tag.m_128359_(SQUAD_TAG, entry.squad);
		}

		// Threat memory is only written for a free pal whose identity is unchanged.
		if (!free(pal) || !entry.key.equals(identity(pal))) {
			return;
		}

		// A live flight is saved as version-2 flee memory; otherwise memory that was loaded but
		// not yet consumed is written back.
		CompoundTag memory = null;
		if (entry.fear != null) {
			memory = memory(entry, "flee", entry.fear.attacker, entry.fear.until);
		} else if (entry.pending != null) {
			memory = entry.pending.m_6426_();
		}

		if (memory != null) {
			tag.m_128365_(MEMORY_TAG, memory);
		}
	}

	/**
	 * Replaces intent with the tag's contents; the memory stays pending until observe validates it
	 * in recover.
	 */
	public static void load(final PalEntity pal, final CompoundTag tag) {
		if (!(pal.m_9236_() instanceof ServerLevel level)) {
			return;
		}

		ensureServer(level.m_7654_());
		if (profile(pal) == null) {
			return;
		}

		final Entry entry = entry(pal);
		entry.clear();
		final String squad = tag.m_128461_(SQUAD_TAG);
		// A squad longer than 80 characters is dropped to empty, which matches setSquad's limit.
		entry.squad = squad.length() <= 80 ? squad : "";
		// 10 is the compound tag type id
		entry.pending = tag.m_128425_(MEMORY_TAG, 10)
				? tag.m_128469_(MEMORY_TAG).m_6426_()
				: null;
	}

	/**
	 * Only this instance's entry is removed, so a newer entity with the same UUID keeps its own.
	 */
	public static void removed(final PalEntity pal) {
		if (!(pal.m_9236_() instanceof ServerLevel)) {
			return;
		}

		final Entry entry = LOADED.get(pal.m_20148_());
		if (same(entry, pal)) {
			removeEntry(entry);
		}
	}

	/**
	 * Read-only view. rays_this_tick, plans_this_tick and flee_actors are global counts, not per
	 * pal, and Map.copyOf does not keep the insertion order.
	 */
	public static Map<String, Object> snapshot(final PalEntity pal) {
		if (!(pal.m_9236_() instanceof ServerLevel)) {
			return Map.of("registered", false);
		}

		final Entry entry = LOADED.get(pal.m_20148_());
		if (!same(entry, pal)) {
			return Map.of("registered", false);
		}

		final Map<String, Object> result = new LinkedHashMap<>();
		result.put("registered", true);
		result.put("species", pal.getSpeciesId().toString());
		result.put("free", free(pal));
		result.put("fleeing", entry.fear != null);
		result.put("battle", entry.battle != null);
		result.put("squad", entry.squad);
		result.put("position", List.of(pal.m_20185_(), pal.m_20186_(), pal.m_20189_()));
		result.put("rays_this_tick", rays);
		result.put("plans_this_tick", plans);
		result.put("flee_actors", FLEEING.size());
		if (entry.fear != null) {
			result.put("attacker", entry.fear.attacker.toString());
			result.put("expires_at", entry.fear.until);
			result.put("retry_at", entry.fear.retry.deadline());
			result.put("attempt", entry.fear.attempt);
			result.put("path_status", entry.fear.status);
		}

		if (entry.battle != null) {
			result.put("target", entry.battle.target.toString());
			result.put("engine_busy", hooks.busy(pal));
		}

		return Map.copyOf(result);
	}

	/**
	 * pending is cleared and rest is set first, so every rejection path below still consumes the
	 * memory and leaves the pal resting.
	 */
	private static void recover(final ServerLevel level, final PalEntity pal, final Entry entry) {
		final CompoundTag pending = entry.pending;
		if (pending == null) {
			return;
		}

		entry.pending = null;
		entry.restUntil = level.m_46467_() + limits().restTicks();
		// PalWildRules.validMemory checks the version, the key against the current identity, the
		// dimension, and until against the level time and duration; an Attacker UUID must also be
		// present.
		if (!PalWildRules.validMemory(
				pending.m_128451_("Version"),
				pending.m_128461_("Key"),
				entry.key,
				pending.m_128461_("Dimension"),
				dimension(pal),
				pending.m_128454_("Until"),
				level.m_46467_(),
				limits().duration())
				|| !pending.m_128403_("Attacker")) {
			return;
		}

		final String kind = pending.m_128461_("Kind");
		// Accepts kind "flee", or an empty kind when the memory is version 1.
		if (!"flee".equals(kind) && !(pending.m_128451_("Version") == 1 && kind.isEmpty())) {
			return;
		}

		final LivingEntity attacker = living(level, pending.m_128342_("Attacker"));
		// The attacker must be loaded in this level and a valid threat, and the same two pal state
		// checks that respond and move use must both be false.
		if (!validThreat(pal, attacker) || pal.m_20072_() || pal.m_6069_()) {
			return;
		}

		if (FLEEING.size() >= limits().fleeActors()) {
			return;
		}

		// A restored flight keeps the saved until, anchors at the current position and plans from
		// the next server tick; rest is lifted because the pal is fleeing.
		hooks.cancel(pal);
		entry.fear = new Fear(attacker.m_20148_(),
				pending.m_128454_("Until"),
				pal.m_20182_(),
				level.m_7654_().m_129921_() + 1);
		entry.restUntil = 0L;
		FLEEING.put(pal.m_20148_(), entry);
		pal.m_21573_().m_26573_();
	}

	/**
	 * After observe, a pal that is not free, is fleeing or battling, has a busy engine, is
	 * resting, or fails the final state check does not scan.
	 */
	private static void perceive(final ServerLevel level, final PalEntity pal, final Entry entry,
			final List<ServerPlayer> players, final long tick, final int rayLimit) {
		observe(pal);
		if (!free(pal) || entry.fear != null || entry.battle != null
				|| hooks.busy(pal) || entry.restUntil > level.m_46467_() || pal.m_5803_()) {
			return;
		}

		// Alerts only reach other pals of the same species, dimension and squad; the ally must be
		// free, within alertRadius and visible without the view cone.
		for (final Alert alert : ALERTS) {
			if (!alert.species.equals(pal.getSpeciesId().toString()) || alert.victim.equals(pal.m_20148_())
					|| !alert.dimension.equals(dimension(pal)) || !alert.squad.equals(entry.squad)) {
				continue;
			}

			final LivingEntity victim = living(level, alert.victim);
			final LivingEntity attacker = living(level, alert.attacker);
			if (victim instanceof PalEntity ally
					&& free(ally)
					&& validThreat(pal, attacker)
					&& pal.m_20270_(ally) <= limits().alertRadius()
					&& visible(level, pal, ally, false, rayLimit)
					&& respond(level, pal, entry, attacker, PalWildRules.Stimulus.HURT)) {
				return;
			}
		}

		// At most scanPlayers players per call, taken through this entry's own cursor, stopping
		// when the ray budget runs out.
		final int count = Math.min(players.size(), limits().scanPlayers());
		for (int index = 0; index < count && rays < rayLimit; index++) {
			final ServerPlayer player = entry.players.next(players);
			if (validThreat(pal, player)
					&& pal.m_20270_(player) <= profile(pal).viewDistance()
					&& visible(level, pal, player, true, rayLimit)) {
				// The first visible valid player ends the scan, even if the response is IGNORE.
				respond(level, pal, entry, player, PalWildRules.Stimulus.SIGHT);
				return;
			}
		}
	}

	private static boolean respond(final ServerLevel level, final PalEntity pal, final Entry entry,
			final LivingEntity target, final PalWildRules.Stimulus stimulus) {
		if (!free(pal) || !validThreat(pal, target) || pal.m_20072_() || pal.m_6069_()) {
			return false;
		}

		// profile(target) is null when the target is not a pal.
		return switch (PalWildRules.response(profile(pal), profile(target), stimulus)) {
			case IGNORE -> false;
			case OBSERVE -> {
				// Within 8 blocks the pal looks at the target, and its yaw moves toward atan2(-dx,
				// dz) by at most 20 degrees. For a target straight along +x, atan2(-1, 0) gives
				// -90.
				if (stimulus == PalWildRules.Stimulus.SIGHT && pal.m_20270_(target) <= 8.0F) {
					pal.m_21563_().m_24960_(target, 20.0F, 20.0F);
					pal.m_146922_(Mth.m_14148_(pal.m_146908_(),
							(float) Math.toDegrees(Math.atan2(
									-(target.m_20185_() - pal.m_20185_()),
									target.m_20189_() - pal.m_20189_())),
							20.0F));
				}

				// false lets perceive's alert loop try the next alert.
				yield false;
			}
			case BATTLE -> {
				if (entry.fear != null) {
					// Entering battle ends the flight without braking.
					release(pal, entry, false);
				}

				// The committed target carries over: the prior target if the engine is committed
				// to it, otherwise the prior committed target if it still is.
				final Battle prior = entry.battle;
				UUID committed = null;
				if (prior != null) {
					LivingEntity previous = living(level, prior.target);
					if (previous != null && hooks.committed(pal, previous)) {
						committed = prior.target;
					} else if (prior.committed != null) {
						previous = living(level, prior.committed);
						if (previous != null && hooks.committed(pal, previous)) {
							committed = prior.committed;
						}
					}
				}
				// The battle is installed with admitting true before engage, so permits accepts
				// the target while the engine decides; finally closes admission on success,
				// refusal and exception alike.
				final Battle intent = new Battle(target.m_20148_(), committed);
				entry.battle = intent;
				boolean accepted;
				try {
					accepted = hooks.engage(pal, target);
				} catch (final RuntimeException error) {
					report("battle admission", error);
					accepted = false;
				} finally {
					intent.admitting = false;
				}

				if (!accepted) {
					// After a refusal the prior battle survives only if the engine is busy;
					// otherwise the pal's target is cleared.
					entry.battle = prior != null && hooks.busy(pal) ? prior : null;
					if (entry.battle == null) {
						pal.m_6710_(null);
					}
				}

				yield accepted;
			}
			case ESCAPE -> flee(level, pal, entry, target);
		};
	}

	/**
	 * A new flight is refused at the fleeActors cap; an existing flight is always refreshed.
	 */
	private static boolean flee(final ServerLevel level, final PalEntity pal, final Entry entry,
			final LivingEntity target) {
		if (entry.fear == null && FLEEING.size() >= limits().fleeActors()) {
			return false;
		}

		Fear fear = entry.fear;
		if (fear == null) {
			hooks.cancel(pal);
			entry.battle = null;
			pal.m_21573_().m_26573_();
			// until starts at 0 and is set just below; the first plan may happen on the next
			// server tick.
			fear = new Fear(target.m_20148_(), 0L, pal.m_20182_(), level.m_7654_().m_129921_() + 1);
			entry.fear = fear;
			FLEEING.put(pal.m_20148_(), entry);
		} else if (!fear.attacker.equals(target.m_20148_())) {
			fear.attacker = target.m_20148_();
			fear.goal = null;
			fear.next = 0L;
			fear.attempt = 0;
			pal.m_21573_().m_26573_();
		}

		// Every call extends the flight, e.g. level time 1000 with a duration of 200 gives 1200.
		fear.until = level.m_46467_() + limits().duration();
		return true;
	}

	private static void move(final ServerLevel level, final PalEntity pal, final Entry entry, final long tick) {
		final Fear fear = entry.fear;
		if (fear == null) {
			FLEEING.remove(entry.id);
			return;
		}

		final LivingEntity attacker = living(level, fear.attacker);
		// Braked release when the pal is no longer free, its identity or dimension changed, the
		// attacker is invalid, a state check fails, the time is up, or separation is reached.
		if (!free(pal) || !entry.key.equals(identity(pal)) || !entry.dimension.equals(dimension(pal))
				|| !validThreat(pal, attacker) || pal.m_20072_() || pal.m_6069_()
				|| level.m_46467_() >= fear.until || pal.m_20270_(attacker) >= limits().separation()) {
			release(pal, entry, true);
			return;
		}

		// Backoff after blocked failures, recorded by failed.
		if (!fear.retry.permits(tick)) {
			return;
		}

		// Every tenth tick, a goal no farther from the attacker than the pal plus 1 is dropped; a
		// pal 6 blocks away with a goal 6.5 away replans.
		if (fear.goal != null && tick % 10L == 0L
				&& fear.goal.m_82554_(attacker.m_20182_()) <= pal.m_20270_(attacker) + 1.0F) {
			fear.goal = null;
			fear.next = 0L;
			fear.attempt = 0;
			pal.m_21573_().m_26573_();
		}

		if (fear.goal != null && pal.m_21573_().m_26571_()) {
			// Ending within max(1, width) of the goal counts as arrival and retries the next tick;
			// stopping short counts as blocked.
			final boolean arrived = pal.m_20182_().m_82554_(fear.goal) <= Math.max(1.0, pal.m_20205_());
			failed(pal, fear, tick, arrived ? "arrived" : "blocked", !arrived);
			return;
		}

		if (fear.goal != null && tick < fear.next) {
			// Every 20 ticks between plans, moving less than 0.1 blocks (0.01 squared) counts as
			// blocked.
			if (tick - fear.progressAt >= 20L) {
				if (pal.m_20182_().m_82557_(fear.progress) < 0.01) {
					failed(pal, fear, tick, "blocked", true);
					return;
				}

				fear.progress = pal.m_20182_();
				fear.progressAt = tick;
			}

			return;
		}

		// At most one plan per server tick across all pals; attempt varies the candidate after
		// each failure.
		if ((fear.goal != null || tick >= fear.next) && plans < 1) {
			final Vec3 goal = PalWildNavigation.candidate(level, pal, attacker.m_20182_(), fear.attempt);
			plans++;
			final PalWildNavigation.Result result = PalWildNavigation.plan(level, pal, goal, fear.anchor);
			fear.status = result.name().toLowerCase(Locale.ROOT);
			// BLOCKED and UNLOADED are blocked failures; any other result keeps the goal until
			// replanTicks have passed.
			if (result == PalWildNavigation.Result.BLOCKED
					|| result == PalWildNavigation.Result.UNLOADED) {
				failed(pal, fear, tick, fear.status, true);
				return;
			}

			fear.goal = goal;
			fear.next = tick + limits().replanTicks();
			fear.progressAt = tick;
			fear.progress = pal.m_20182_();
		}
	}

	/**
	 * Blocked failures wait retryTicks and feed the retry backoff; an arrival retries on the next
	 * tick.
	 */
	private static void failed(final PalEntity pal, final Fear fear, final long tick, final String status,
			final boolean blocked) {
		pal.m_21573_().m_26573_();
		fear.attempt++;
		fear.goal = null;
		fear.status = status;
		fear.next = tick + (blocked ? limits().retryTicks() : 1);
		if (blocked) {
			fear.retry.failed(tick, limits().retryTicks());
		}
	}

	/**
	 * Ends the flight, drops pending memory and rests the pal for restTicks.
	 */
	private static void release(final PalEntity pal, final Entry entry, final boolean brake) {
		final boolean wasFleeing = entry.fear != null;
		entry.fear = null;
		FLEEING.remove(entry.id);
		entry.pending = null;
		entry.restUntil = pal.m_9236_().m_46467_() + limits().restTicks();
		// Movement is only halted for a pal that was fleeing and is still free, so a pal under
		// another authority keeps its movement.
		if (wasFleeing && free(pal)) {
			pal.m_21573_().m_26573_();
			pal.m_21566_().m_6849_(pal.m_20185_(), pal.m_20186_(), pal.m_20189_(), 0.0);
		}

		// Braking zeroes horizontal velocity but keeps the vertical component.
		if (wasFleeing && brake && free(pal)) {
			final Vec3 velocity = pal.m_20184_();
			pal.m_20334_(0.0, velocity.f_82480_, 0.0);
		}
	}

	/**
	 * With the cone on, targets with the MobEffects effect, and targets behind the pal in the
	 * horizontal plane, are unseen. Look (1, 0) and delta (-3, 2) give a dot of -3, so the target
	 * is hidden. Near-zero vectors skip the cone.
	 */
	private static boolean visible(final ServerLevel level, final PalEntity source, final LivingEntity target,
			final boolean cone, final int rayLimit) {
		final Vec3 from = source.m_146892_();
		final Vec3 to = target.m_20191_().m_82399_();
		final Vec3 delta = to.m_82546_(from);
		if (cone) {
			if (target.m_21023_(MobEffects.f_19609_)) {
				return false;
			}

			final Vec3 look = source.m_20154_();
			if (Math.hypot(delta.f_82479_, delta.f_82481_) > 0.001
					&& Math.hypot(look.f_82479_, look.f_82481_) > 0.001
					&& delta.f_82479_ * look.f_82479_ + delta.f_82481_ * look.f_82481_ < 0.0) {
				return false;
			}
		}

		// The box between the eye and the target centre must be loaded before a ray is spent.
		if (!PalWildNavigation.loaded(level, new AABB(from, to).m_82400_(0.001))) {
			return false;
		}

		if (rays >= rayLimit) {
			return false;
		}

		rays++;
		// Co-located points count as seen; otherwise a block-collider clip that ignores fluids
		// must miss.
		return delta.m_82556_() < 1.0E-6
				|| level.m_45547_(new ClipContext(from, to,
						ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE,
						source)).m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * Gathers liveness, profile, ownership, worker, carry, capture, riding and capture scale for
	 * PalWildRules.free to judge.
	 */
	private static boolean free(final PalEntity pal) {
		return PalWildRules.free(new PalWildRules.Authority(
				pal.m_6084_() && !pal.m_213877_(),
				profile(pal) != null,
				pal.isTame() || pal.getOwnerUUID() != null,
				pal.isBaseWorker(),
				pal.hasCarryMarker() || pal.getCarryMode() != 0,
				PalCaptureService.isCapturing(pal),
				pal.m_20159_() || pal.m_20160_(),
				pal.getCaptureScale()));
	}

	/**
	 * Rejects null, self, dead or removed entities, another level, armor stands, players in either
	 * excluded mode, pals being captured, allies, and pals with no profile or that are base
	 * workers.
	 */
	private static boolean validThreat(final PalEntity source, final LivingEntity target) {
		if (target == null || target == source || !target.m_6084_()
				|| target.m_213877_() || target.m_9236_() != source.m_9236_()
				|| target instanceof ArmorStand) {
			return false;
		}

		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			return false;
		}

		if (target instanceof PalEntity captured && PalCaptureService.isCapturing(captured)) {
			return false;
		}

		if (source.m_7307_(target)) {
			return false;
		}

		if (target instanceof PalEntity pal && (profile(pal) == null || pal.isBaseWorker())) {
			return false;
		}

		final String id = BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()).toString();
		// Entities in the palforge namespace that have no profile, which includes every non-pal
		// there, are rejected.
		return !id.startsWith("palforge:") || profile(target) != null;
	}

	/**
	 * Get-or-create; an entry belonging to another instance with the same UUID is replaced.
	 */
	private static Entry entry(final PalEntity pal) {
		Entry entry = LOADED.get(pal.m_20148_());
		if (!same(entry, pal)) {
			if (entry != null) {
				removeEntry(entry);
			}

			entry = new Entry(pal);
			LOADED.put(pal.m_20148_(), entry);
		}

		return entry;
	}

	/**
	 * Removes only while the maps still hold this exact object.
	 */
	private static void removeEntry(final Entry entry) {
		if (LOADED.get(entry.id) == entry) {
			LOADED.remove(entry.id);
		}

		if (FLEEING.get(entry.id) == entry) {
			FLEEING.remove(entry.id);
		}
	}

	private static boolean same(final Entry entry, final PalEntity pal) {
		return entry != null && entry.entity.get() == pal;
	}

	/**
	 * Any change in species, UUID, pal id or generation invalidates memory and intent.
	 */
	private static String identity(final PalEntity pal) {
		return pal.getSpeciesId() + ":" + pal.m_20148_() + ":" + pal.getPalId()
				+ ":" + pal.getPalGeneration();
	}

	private static String dimension(final PalEntity pal) {
		return pal.m_9236_().m_46472_().m_135782_().toString();
	}

	private static PalWildRules.Profile profile(final LivingEntity entity) {
		return entity instanceof PalEntity pal
				? PalWildData.profile(pal.getSpeciesId().toString())
				: null;
	}

	private static PalWildData.Limits limits() {
		return PalWildData.limits();
	}

	private static LivingEntity living(final ServerLevel level, final UUID id) {
		final Entity entity = level.m_8791_(id);
		return entity instanceof LivingEntity living ? living : null;
	}

	/**
	 * Version-2 layout that recover reads back.
	 */
	private static CompoundTag memory(final Entry entry, final String kind, final UUID attacker,
			final long until) {
		final CompoundTag memory = new CompoundTag();
		memory.m_128405_("Version", 2);
		memory.m_128359_("Kind", kind);
		memory.m_128359_("Key", entry.key);
		memory.m_128359_("Dimension", entry.dimension);
		memory.m_128362_("Attacker", attacker);
		memory.m_128356_("Until", until);
		return memory;
	}

	private static void ensureServer(final MinecraftServer server) {
		if (activeServer == server) {
			return;
		}

		resetRuntime();
		activeServer = server;
	}

	private static void resetRuntime() {
		LOADED.clear();
		FLEEING.clear();
		ALERTS.clear();
		reports = 0;
		plans = 0;
		rays = 0;
		lastTick = Long.MIN_VALUE;
	}

	private static void report(final String scope, final RuntimeException error) {
		// At most 16 warnings until the next runtime reset.
		if (reports++ < 16) {
			LOGGER.warn("Wild {} failed; released affected intent", scope, error);
		}
	}

	/**
	 * Per-pal state. dimension is fixed at creation, so move releases the flight once the pal
	 * changes dimension.
	 */
	private static final class Entry {
		final UUID id;
		final WeakReference<PalEntity> entity;
		final String dimension;
		final PalWildPlayerCursor players = new PalWildPlayerCursor();
		String key;
		String squad = "";
		Fear fear;
		Battle battle;
		CompoundTag pending;
		/**
		 * Level time before which perceive does nothing.
		 */
		long restUntil;

		Entry(final PalEntity pal) {
			id = pal.m_20148_();
			entity = new WeakReference<>(pal);
			key = identity(pal);
			dimension = PalWildController.dimension(pal);
		}

		/**
		 * Leaves squad and restUntil untouched.
		 */
		void clear() {
			fear = null;
			battle = null;
			pending = null;
			FLEEING.remove(id);
		}
	}

	/**
	 * until is in level time; next and progressAt are server ticks; anchor is where the flight
	 * began.
	 */
	private static final class Fear {
		UUID attacker;
		long until;
		long next;
		long progressAt;
		final Vec3 anchor;
		final PalWildRules.Retry retry = new PalWildRules.Retry();
		Vec3 goal;
		Vec3 progress;
		int attempt;
		String status = "waiting";

		Fear(final UUID attacker, final long until, final Vec3 anchor, final long next) {
			this.attacker = attacker;
			this.until = until;
			this.anchor = anchor;
			this.next = next;
			progress = anchor;
		}
	}

	/**
	 * admitting stays true until engage returns.
	 */
	private static final class Battle {
		final UUID target;
		final UUID committed;
		boolean admitting = true;

		Battle(final UUID target, final UUID committed) {
			this.target = target;
			this.committed = committed;
		}
	}

	/**
	 * until is a server tick, compared in tick.
	 */
	private record Alert(UUID victim, UUID attacker, String dimension, String species, String squad, long until) {
	}
}
