/*
 * Decides whether a Pal may fight and which entities it may target, and passes accepted attacks to
 * PalCombatController. A player's stored combat mode only applies to a tame Pal while that Pal is
 * the owner's current active party projection in TrainerData. The permits, permitsMounted and
 * permitsPartner checks each combine the shared structural test, the projection test,
 * owner-centred range limits and the owned-target exclusion. Player orders run in two steps: aimed
 * ray-casts and records a TargetSnapshot, then command resolves it again and asks each eligible
 * companion to attack. tick rotates through players and their companions for automatic targeting,
 * keeping static cursors that are reset whenever a different server instance calls in.
 */
package com.evbeza.common.combat;

import com.evbeza.common.PalSpecies;
import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.partner.RosterPartnerData;
import com.evbeza.common.player.PalElphidranMountService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-authored attack preference, target acquisition, and command validation. */
public final class PalCombatOrders {
	/**
	 * Leash distance from the owner for both the Pal and its target, and the length of the aim
	 * ray; distances are compared squared.
	 */
	public static final double RANGE = 24.0;
	private static final double RANGE_SQUARED = RANGE * RANGE;
	/**
	 * SCAN_RANGE is the search radius around the chosen companion in tick; SCAN_LIMIT caps how
	 * many candidates the level query collects.
	 */
	public static final double SCAN_RANGE = 16.0;
	public static final int SCAN_LIMIT = 24;
	/**
	 * A palforge entity is accepted as a target only if it is a PalEntity whose type path is one
	 * of these species ids.
	 */
	private static final Set<String> PALS =
		PalSpecies.ALL.stream().map(PalSpecies::id).collect(Collectors.toUnmodifiableSet());
	/**
	 * Only these species can serve as the mount in permitsMounted.
	 */
	private static final Set<String> MOUNTS =
		Set.of("eikthyrdeer", "eikthyrdeer_terra", "jetragon", "elphidran", "elphidran_aqua");
	/**
	 * Vanilla entity paths that are acquirable even when the entity does not implement Enemy.
	 */
	private static final Set<String> HOSTILES = Set.of(
		"zombie", "husk", "drowned", "skeleton", "stray", "wither_skeleton", "spider",
		"cave_spider", "creeper", "endermite", "silverfish", "witch", "slime", "magma_cube",
		"blaze", "ghast", "phantom", "pillager", "vindicator", "evoker", "ravager", "vex",
		"hoglin", "zoglin"
	);
	/**
	 * Per-player round-robin index into that player's companions list; pruned to online players
	 * every 200 ticks and removed by clearSession.
	 */
	private static final Map<UUID, Integer> COMPANION_CURSORS = new HashMap<>();
	/**
	 * Held weakly so a stopped server is not kept reachable; ensureServer compares identity to
	 * detect a new server and reset the cursors.
	 */
	private static WeakReference<MinecraftServer> activeServer = new WeakReference<>(null);
	/**
	 * Stops tick from running twice when it is called more than once in the same server tick.
	 */
	private static int lastTick = -1;
	private static int playerCursor;

	private PalCombatOrders() {
	}

	/** A non-owning authority snapshot for a fresh, local, stable aimed target. */
	public record TargetSnapshot(UUID id, ResourceLocation dimension) {
		/**
		 * Rejects null fields so command can compare the dimension and look up the id without its
		 * own null checks.
		 */
		public TargetSnapshot {
			Objects.requireNonNull(id);
			Objects.requireNonNull(dimension);
		}
	}

	/**
	 * Returns the owner's stored wish keyed by player UUID; whether any Pal acts on it is decided
	 * by mode and the permits checks.
	 */
	public static PalCombatMode preference(ServerPlayer player) {
		return TrainerData.get(player.m_20194_())
			.combatMode(player.m_20148_());
	}

	/** Pure UI/runtime projection: stored wishes and tasks never become current combat. */
	public static PalCombatMode mode(PalEntity pal) {
		// A Pal outside a server level, dead, removed, being captured, working at a base or with a
		// nonzero carry mode shows PASSIVE whatever its owner chose.
		if (
			pal == null || !(pal.m_9236_() instanceof ServerLevel) || !pal.m_6084_()
				|| pal.m_213877_() || PalCaptureService.isCapturing(pal)
				|| pal.isBaseWorker() || pal.getCarryMode() != 0
		)
			return PalCombatMode.PASSIVE;
		if (!pal.isTame())
			return PalCombatMode.DEFEND;
		ServerPlayer owner = owner(pal);
		// A tame Pal whose owner is offline, dead or spectating, or which is not the owner's
		// active projection, shows PASSIVE even under an aggressive preference.
		return owner != null && currentProjection(owner, pal)
			? preference(owner)
			: PalCombatMode.PASSIVE;
	}

	/** Conservative predicate for commanded and automatic attacks. */
	public static boolean permits(PalEntity source, LivingEntity target) {
		// A Pal with a rider or riding something is refused here; mounted attacks go through
		// permitsMounted instead.
		if (!structural(source, target) || source.m_20160_() || source.m_20159_())
			return false;
		// Wild Pals need only the structural checks, with no owner or range limit.
		if (!source.isTame())
			return true;
		ServerPlayer owner = owner(source);
		// Example: a Pal 20 blocks from its owner passes (400 <= 576), but a target 25 blocks away
		// fails (625 > 576).
		return owner != null && currentProjection(owner, source)
			&& preference(owner) != PalCombatMode.PASSIVE
			&& source.m_20280_(owner) <= RANGE_SQUARED
			&& target.m_20280_(owner) <= RANGE_SQUARED
			&& ownedTargetAllowed(target);
	}

	/**
	 * Mounted rule: the rider must be the owner currently riding one of the mount species,
	 * within range of both the mount and the target.
	 */
	public static boolean permitsMounted(ServerPlayer rider, PalEntity source, LivingEntity target) {
		// The rider and mount must point at each other as vehicle and controlling passenger, and
		// Elphidran species also need ownsRide. No combat-mode check is made here, so a PASSIVE
		// preference does not block this path.
		return aliveOwner(rider) && source != null
			&& MOUNTS.contains(source.getSpeciesId()
				.m_135815_())
			&& source.m_9236_() == rider.m_9236_()
			&& structural(source, target)
			&& rider.m_20202_() == source && source.m_146895_() == rider
			&& (!PalElphidranMountService.species(source)
				|| PalElphidranMountService.ownsRide(source, rider))
			&& currentProjection(rider, source) && source.m_20280_(rider) <= RANGE_SQUARED
			&& target.m_20280_(rider) <= RANGE_SQUARED && ownedTargetAllowed(target);
	}

	/** Recurring authority for an enrolled support party member; stored ownership alone grants none. */
	public static boolean permitsPartner(ServerPlayer player, PalEntity source, LivingEntity target) {
		// Like permits but with no mode or riding check; eligibility comes from the species having
		// a roster partner rule.
		return aliveOwner(player) && source != null && rosterPartnerAllowed(source)
			&& source.m_9236_() == player.m_9236_() && structural(source, target)
			&& currentProjection(player, source) && source.m_20280_(player) <= RANGE_SQUARED
			&& target.m_20280_(player) <= RANGE_SQUARED && ownedTargetAllowed(target);
	}

	/** Only species with a roster partner rule may fight as partners. */
	private static boolean rosterPartnerAllowed(PalEntity source) {
		return RosterPartnerData.rule(source.getSpeciesId()
			.m_135815_()) != null;
	}

	private static boolean structural(
		PalEntity source, LivingEntity target
	) {
		// Shared checks for every attack path: both entities live in the same server level, the
		// source is free to fight, and the target is neither itself, an armour stand nor allied to
		// the source.
		if (
			source == null || target == null
				|| !(source.m_9236_() instanceof ServerLevel) || source == target
				|| !source.m_6084_() || source.m_213877_() || !target.m_6084_()
				|| target.m_213877_() || source.m_9236_() != target.m_9236_()
				|| source.isBaseWorker() || source.getCarryMode() != 0
				|| PalCaptureService.isCapturing(source)
				|| target instanceof ArmorStand || source.m_7307_(target)
		)
			return false;
		// Players in creative or spectator mode are never targets.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_()))
			return false;
		if (target instanceof PalEntity pal && (
			pal.isBaseWorker() || pal.getCarryMode() != 0
				|| PalCaptureService.isCapturing(pal)
		))
			return false;
		ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(target.m_6095_());
		// Any palforge entity except a PalEntity of a known species is rejected; entities from
		// other namespaces pass this step.
		return !id.m_135827_()
			.equals("palforge")
			|| target instanceof PalEntity && PALS.contains(id.m_135815_());
	}

	private static boolean ownedTargetAllowed(LivingEntity target) {
		// Excludes players, tame Pals, tamed animals and tamed horses, so owned creatures are
		// never attacked.
		return !(target instanceof Player) && (!(target instanceof PalEntity pal) || !pal.isTame())
			&& (!(target instanceof TamableAnimal animal) || !animal.m_21824_())
			&& (!(target instanceof AbstractHorse horse) || !horse.m_30614_());
	}

	private static ServerPlayer owner(PalEntity pal) {
		// Yields null unless the owner is an online ServerPlayer that is alive, not removed and
		// not spectating.
		return pal.getOwnerPlayer() instanceof ServerPlayer player && aliveOwner(player)
			? player
			: null;
	}

	private static boolean aliveOwner(ServerPlayer player) {
		return player != null && player.m_6084_() && !player.m_213877_()
			&& !player.m_5833_();
	}

	private static boolean currentProjection(
		ServerPlayer player, PalEntity pal
	) {
		// Besides matching the owner and level, TrainerData must confirm this exact entity UUID
		// for the Pal id and generation, so a stale copy with an older generation fails.
		return player.m_20148_().equals(pal.getOwnerUUID())
			&& player.m_9236_() == pal.m_9236_()
			&& TrainerData.get(player.m_20194_())
				.isPartyActiveProjection(
					player.m_20148_(), pal.getPalId(), pal.getPalGeneration(),
					pal.m_20148_()
				);
	}

	/** Living, current, and within the conservative data-loading bound. */
	public static List<PalEntity> companions(ServerPlayer player) {
		requireOwner(player);
		TrainerData data = TrainerData.get(player.m_20194_());
		List<PalEntity> result = new ArrayList<>(5);
		// Ids are resolved only in the player's current level; an id with no entity there resolves
		// to something that is not a PalEntity and is skipped.
		for (UUID id : data.activePartyEntityIds(player.m_20148_())) {
			Entity entity = player.m_284548_()
				.m_8791_(id);
			if (
				entity instanceof PalEntity pal && pal.m_6084_() && !pal.m_213877_()
					&& !pal.m_20160_()
					&& !pal.m_20159_() && !pal.isBaseWorker()
					&& pal.getCarryMode() == 0
					&& !PalCaptureService.isCapturing(pal)
					&& currentProjection(player, pal)
					&& pal.m_20280_(player) <= RANGE_SQUARED
			)
				result.add(pal);
		}
		// Returns an immutable list so callers cannot change the set they iterate.
		return List.copyOf(result);
	}

	public static void setMode(ServerPlayer player, PalCombatMode next) {
		requireOwner(player);
		if (next == null)
			throw new IllegalArgumentException("evbeza.runtime.error.order_unknown");
		TrainerData.get(player.m_20194_())
			.setCombatMode(player.m_20148_(), next);
		// Switching to PASSIVE also cancels running orders, but only for companions that currently
		// pass the companions filter.
		if (next == PalCombatMode.PASSIVE)
			for (PalEntity pal : companions(player))
				PalCombatController.cancelForOrders(pal);
	}

	/** Produces an existence and line-of-sight snapshot for a later local confirmation. */
	public static TargetSnapshot aimed(ServerPlayer player) {
		// Returns null instead of throwing so the caller can treat a failed aim as no target.
		if (!aliveOwner(player))
			return null;
		Vec3 from = player.m_146892_();
		// The ray ends 24 blocks along the look vector from the eye position.
		Vec3 to = from.m_82549_(
			player.m_20154_()
				.m_82490_(RANGE)
		);
		// Both ray endpoints must be in loaded chunks; otherwise there is no snapshot.
		if (
			!(player.m_284548_()
				.m_46805_(
					BlockPos.m_274446_(from)
				))
				|| !(player.m_284548_()
					.m_46805_(
						BlockPos.m_274446_(to)
					))
		)
			return null;
		// Shortening the ray at the first solid block keeps entities behind walls from being
		// picked.
		HitResult block = player.m_284548_()
			.m_45547_(
				new ClipContext(
					from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
					player
				)
			);
		if (block.m_6662_() != HitResult.Type.MISS)
			to = block.m_82450_();
		// The box is grown by one block on each side so entities close to the ray are tested.
		AABB bounds = new AABB(from, to).m_82400_(1.0);
		// The filter drops the player and anything sharing the player's root vehicle; the last
		// argument limits hits to the shortened ray's squared length.
		EntityHitResult hit = ProjectileUtil.m_37287_(
			player, from, to, bounds,
			entity -> entity != player && entity.m_20201_() != player.m_20201_()
				&& entity.m_6084_() && entity.m_6087_(), from.m_82557_(to)
		);
		// A snapshot is made only for an acquirable living entity with an unobstructed line from
		// the player's eyes.
		if (hit != null && hit.m_82443_() instanceof LivingEntity target
			&& acquirable(target) && visible(player, target))
			return new TargetSnapshot(
				target.m_20148_(),
				player.m_9236_()
					.m_46472_()
					.m_135782_()
			);
		return null;
	}

	/** Re-evaluates the current authored snapshot from scratch and issues one bounded order. */
	public static int command(ServerPlayer player, TargetSnapshot snapshot) {
		requireOwner(player);
		if (preference(player) == PalCombatMode.PASSIVE)
			throw new IllegalStateException("evbeza.runtime.error.order_passive");
		// A dimension mismatch means the player changed dimension since aiming, so the snapshot is
		// refused.
		if (
			snapshot == null || !player.m_9236_()
				.m_46472_()
				.m_135782_()
				.equals(snapshot.dimension())
		)
			throw new IllegalStateException("evbeza.runtime.error.order_aim");
		Entity entity = player.m_284548_()
			.m_8791_(snapshot.id());
		// Everything is checked again because the target may have died, moved beyond 24 blocks or
		// gone out of sight since aimed.
		if (
			!(entity instanceof LivingEntity target) || !target.m_6084_() || target.m_213877_()
				|| target.m_20280_(player) > RANGE_SQUARED || !acquirable(target)
				|| !visible(player, target)
		)
			throw new IllegalStateException("evbeza.runtime.error.order_target_lost");
		int accepted = 0;
		// Each companion needs permits and its own line of sight; the result counts requests the
		// controller accepted.
		for (PalEntity source : companions(player)) {
			if (!permits(source, target) || !visible(source, target))
				continue;
			if (PalCombatController.requestOrderedAttack(source, target))
				accepted++;
		}
		if (accepted == 0)
			throw new IllegalStateException("evbeza.runtime.error.order_no_companion");
		return accepted;
	}

	/**
	 * Example: a palforge Pal of a known species or any listed or Enemy vanilla mob is acquirable;
	 * entities from any other namespace never are.
	 */
	private static boolean acquirable(LivingEntity target) {
		ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(target.m_6095_());
		return (
			id.m_135827_()
				.equals("palforge")
				&& target instanceof PalEntity
				&& PALS.contains(id.m_135815_())
		)
			|| id.m_135827_()
				.equals("minecraft")
				&& (HOSTILES.contains(id.m_135815_()) || target instanceof Enemy);
	}

	/**
	 * Tests blocks only, from the observer's eyes to the centre of the target's bounding box, with
	 * fluids ignored; unloaded endpoints count as not visible.
	 */
	private static boolean visible(
		Entity observer, LivingEntity target
	) {
		if (!(observer.m_9236_() instanceof ServerLevel level)
			|| target.m_9236_() != level)
			return false;
		Vec3 from = observer.m_146892_();
		Vec3 to = target.m_20191_()
			.m_82399_();
		if (
			!level.m_46805_(BlockPos.m_274446_(from))
				|| !level.m_46805_(BlockPos.m_274446_(to))
		)
			return false;
		return level.m_45547_(
			new ClipContext(
				from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				observer
			)
		)
			.m_6662_()
			== HitResult.Type.MISS;
	}

	/** Every fifth tick, lets one companion of one aggressive player look for a target, skipping engaged ones. */
	public static void tick(MinecraftServer server) {
		ensureServer(server);
		int now = server.m_129921_();
		// Runs on ticks 0, 5, 10 and so on, and only once for each tick number.
		if (now == lastTick || now % 5 != 0)
			return;
		lastTick = now;
		List<ServerPlayer> players = server.m_6846_()
			.m_11314_();
		if (players.isEmpty())
			return;
		if (now % 200 == 0) {
			Set<UUID> live = new HashSet<>();
			for (ServerPlayer player : players)
				live.add(player.m_20148_());
			COMPANION_CURSORS.keySet()
				.retainAll(live);
		}
		// floorMod keeps the index non-negative after the counter overflows; example: 3 players
		// and cursor 7 pick index 1.
		ServerPlayer player = players.get(Math.floorMod(playerCursor++, players.size()));
		if (!aliveOwner(player) || preference(player) != PalCombatMode.AGGRESSIVE)
			return;
		List<PalEntity> choices = companions(player);
		if (choices.isEmpty())
			return;
		// Example: 3 companions and stored cursor 4 choose index 1 and store 2, so the cursor
		// stays valid as the list grows or shrinks.
		int cursor = COMPANION_CURSORS.getOrDefault(
			player.m_20148_(), 0
		);
		PalEntity source = choices.get(Math.floorMod(cursor, choices.size()));
		COMPANION_CURSORS.put(
			player.m_20148_(), (cursor + 1) % choices.size()
		);
		// Companions already fighting or holding a non-blank combat pose are left alone this turn.
		if (PalCombatController.isEngaged(source) || !source.getCombatPose()
			.isBlank())
			return;
		List<LivingEntity> candidates = new ArrayList<>(SCAN_LIMIT);
		// The inflated box reaches past 16 blocks at its corners, so the filter also checks
		// squared distance to keep a sphere.
		player.m_284548_()
			.m_260826_(
				EntityTypeTest.m_156916_(LivingEntity.class),
				source.m_20191_()
					.m_82400_(SCAN_RANGE),
				candidate -> candidate != source && candidate.m_6084_()
					&& !candidate.m_213877_() && !(candidate instanceof Player)
					&& !(candidate instanceof ArmorStand)
					&& acquirable(candidate) && ownedTargetAllowed(candidate)
					&& candidate.m_20280_(source) <= SCAN_RANGE * SCAN_RANGE, candidates, SCAN_LIMIT
			);
		// Nearest first, so the closest target that passes every check is attacked.
		candidates.sort(Comparator.comparingDouble(source::m_20280_));
		// Stops after the first accepted request; at most one order is issued per run.
		for (LivingEntity target : candidates)
			if (
				acquirable(target) && permits(source, target)
					&& visible(source, target)
					&& PalCombatController.requestOrderedAttack(source, target)
			)
				break;
	}

	public static void clearSession(ServerPlayer player) {
		COMPANION_CURSORS.remove(player.m_20148_());
	}

	/**
	 * Only resets when the stopping server is the one being tracked.
	 */
	public static void stop(MinecraftServer server) {
		if (activeServer.get() == server) {
			COMPANION_CURSORS.clear();
			activeServer = new WeakReference<>(null);
			lastTick = -1;
			playerCursor = 0;
		}
	}

	private static void ensureServer(
		MinecraftServer server
	) {
		if (activeServer.get() != server) {
			COMPANION_CURSORS.clear();
			activeServer = new WeakReference<>(server);
			lastTick = -1;
			playerCursor = 0;
		}
	}

	private static void requireOwner(ServerPlayer player) {
		if (!aliveOwner(player))
			throw new IllegalStateException("evbeza.runtime.error.order_owner_fainted");
	}
}
