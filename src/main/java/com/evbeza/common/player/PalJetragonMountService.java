/*
 * Keeps one Ride record per owner-ridden Jetragon in a map keyed by the Pal entity. mount checks
 * the player and bond, stores the Ride, then seats the player, and removes the Ride again if
 * seating fails. Every call to current re-proves the bond and drops a Ride whose owner, Pal id,
 * generation or dimension no longer match. travel, tick and setAscending all go through current.
 * Either cancel clears the Ride, the mounted missiles and the passengers.
 */
package com.evbeza.common.player;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.JetragonMountedMissileController;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.util.WeakIdentityMap;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Rider state for Jetragons mounted by their owner. **/
public final class PalJetragonMountService {
	/**
	 * Entries are added by mount on the server and by current on the client, and are removed by
	 * cancel or by a failed seating.
	 */
	private static final WeakIdentityMap<PalEntity, Ride> RIDES = new WeakIdentityMap<>();

	/**
	 * The owner, pal, generation and dimension are fixed at creation and checked by current.
	 * ascending is written by setAscending. gait, gaitStarted and observedPosition are advanced by
	 * tick on the server.
	 */
	private static final class Ride {
		final UUID owner;
		final UUID pal;
		final int generation;
		final String dimension;
		boolean ascending;
		int gait;
		int gaitStarted;
		Vec3 observedPosition;

		Ride(PalEntity pal, Player rider) {
			this.owner = rider.m_20148_();
			this.pal = pal.getPalId();
			this.generation = pal.getPalGeneration();
			this.dimension = pal.m_9236_().m_46472_().m_135782_().toString();
			this.gaitStarted = pal.f_19797_;
			this.observedPosition = pal.m_20182_();
		}
	}

	private PalJetragonMountService() {
	}

	public static boolean species(PalEntity pal) {
		return "jetragon".equals(pal.getSpeciesId().m_135815_());
	}

	public static boolean mount(ServerPlayer player, PalEntity pal, InteractionHand hand) {
		// The main hand must be empty, the player not sneaking and within 5 blocks (squared
		// distance 25) with line of sight. Neither side may already ride or carry a passenger, and
		// the player must not be dodging, frozen or carrying.
		if (hand != InteractionHand.MAIN_HAND || !species(pal)
				|| !identity(pal, player) || !player.m_21205_().m_41619_() || player.m_6144_()
				|| player.m_20159_() || !player.m_20197_().isEmpty() || pal.m_20159_()
				|| pal.m_20160_() || player.m_5803_() || player.m_5833_()
				|| player.m_20280_(pal) > 25.0D || PalDodgeService.isActive(player)
				|| PalFreezeService.isFrozen(player) || PalCarryService.isCarrying(player)
				|| !player.m_142582_(pal))
			return false;
		if (!seatClear(pal)) {
			player.m_5661_(Component.m_237115_("palforge.mount.no_seat_space"), true);
			return false;
		}
		// Navigation, target and combat state are cleared before seating so the AI has nothing
		// left to steer toward.
		pal.m_21573_().m_26573_();
		pal.m_6710_(null);
		PalCombatController.clear(pal);
		Ride ride = new Ride(pal, player);
		// The Ride is stored before startRiding and removed if seating is refused, so a failed
		// mount leaves no entry behind.
		RIDES.put(pal, ride);
		if (!player.m_7998_(pal, true)) {
			RIDES.remove(pal);
			return false;
		}
		// The Pal is stopped, made gravity-free and has its dimensions refreshed, and its pose
		// starts at gait 0.
		pal.m_20256_(Vec3.f_82478_);
		pal.m_20242_(true);
		pal.m_6210_();
		pal.setJetragonMountPose(0, 0);
		player.m_5661_(Component.m_237115_("evbeza.runtime.mount.jetragon"), false);
		return true;
	}

	/** Whether the rider is the owner currently seated on this Jetragon with a valid bond. **/
	public static boolean ownsRide(PalEntity pal, Player rider) {
		if (species(pal) &&
		rider != null && rider.m_6084_() && pal.m_6084_() && rider.m_20202_() == pal
				&& pal.m_146895_() == rider && pal.getPalId() != null
				&& rider.m_20148_().equals(pal.getOwnerUUID())) {
			// On the client only the seating and owner checks apply. On the server, identity must
			// also prove growth, level and the party projection.
			return pal.m_9236_().f_46443_ || rider instanceof ServerPlayer serverPlayer && identity(pal, serverPlayer);
		}
		return false;
	}

	private static boolean identity(PalEntity pal, ServerPlayer rider) {
		// The Pal must be fully grown, in the rider's level and owned by the rider. It must not be
		// a base worker, carried, rescaled or mid-capture, and TrainerData must confirm that its
		// id, generation and entity UUID are the owner's active party projection.
		return pal.getGrowth() >= 1.0F && species(pal) && pal.m_6084_() && rider.m_6084_()
				&& rider.m_9236_() == pal.m_9236_() && rider.m_20148_().equals(pal.getOwnerUUID())
				&& !pal.isBaseWorker() && pal.getCarryMode() == 0
				&& pal.getCaptureScale() == 1.0F && !PalCaptureService.isCapturing(pal)
				&& TrainerData.get(rider.f_8924_).isPartyActiveProjection(rider.m_20148_(), pal.getPalId(),
						pal.getPalGeneration(), pal.m_20148_());
	}

	public static boolean isMounted(PalEntity pal) {
		return species(pal) && pal.m_146895_() instanceof Player rider && ownsRide(pal, rider);
	}

	private static boolean blocked(ServerPlayer player) {
		return PalDodgeService.isActive(player) || PalFreezeService.isFrozen(player) || PalCarryService.isCarrying(player);
	}

	/** Returns the Ride for a proved bond, creating a client-side Ride on demand.
	 * A Ride recorded for another owner, Pal, generation or dimension is ignored. **/
	private static Ride current(PalEntity pal) {
		if (!(pal.m_146895_() instanceof Player rider) || !ownsRide(pal, rider)) return null;
		Ride ride = RIDES.get(pal);
		// mount runs only with a ServerPlayer, so the client builds its Ride lazily the first time
		// a proven bond is seen.
		if (ride == null && pal.m_9236_().f_46443_) ride = RIDES.computeIfAbsent(pal, p -> new Ride(p, rider));
		return ride != null && ride.owner.equals(rider.m_20148_()) && ride.pal.equals(pal.getPalId())
				&& ride.generation == pal.getPalGeneration()
				&& ride.dimension.equals(pal.m_9236_().m_46472_().m_135782_().toString()) ? ride : null;
	}

	public static void setAscending(PalEntity pal, boolean ascending) {
		Ride ride = current(pal);
		if (ride != null) ride.ascending = ascending;
	}

	/** The power is only range-checked; ascent has no strength of its own. **/
	public static void startAscent(PalEntity pal, int power) {
		// A power outside 0..100 is ignored and leaves the ascent state unchanged.
		if (power >= 0 && power <= 100) setAscending(pal, true);
	}

	public static void stopAscent(PalEntity pal) {
		setAscending(pal, false);
	}

	/** Rider-owned travel: no goals, no AI steering, collision stays real. **/
	public static boolean travel(PalEntity pal, Player rider, Vec3 input) {
		if (!isMounted(pal) || rider != pal.m_6688_()) return false;
		pal.m_20242_(true);
		// An instance that does not control the entity only holds it still.
		if (!pal.m_6109_()) {
			pal.m_20256_(Vec3.f_82478_);
			return true;
		}
		Ride ride = current(pal);
		if (ride == null) {
			pal.m_20256_(Vec3.f_82478_);
			return true;
		}
		// The velocity comes from the rider's strafe and forward input, pitch, yaw, the ascent
		// flag and sprinting. The body and head then take the rider's yaw.
		double[] raw = PalJetragonMountRules.velocity(rider.f_20900_, rider.f_20902_, rider.m_146909_(), rider.m_146908_(),
				ride.ascending, rider.m_20142_());
		Vec3 velocity = new Vec3(raw[0], raw[1], raw[2]);
		pal.m_146922_(rider.m_146908_());
		pal.f_20883_ = pal.f_20885_ = pal.m_146908_();
		// Movement is dropped if the swept box leaves loaded chunks or the world border.
		AABB nextBox = pal.m_20191_().m_82369_(velocity);
		if (!loaded(pal, nextBox) || !pal.m_9236_().m_6857_().m_61935_(nextBox))
			velocity = Vec3.f_82478_;
		pal.m_20256_(velocity);
		pal.m_6478_(MoverType.SELF, velocity);
		pal.f_19812_ = true;
		return true;
	}

	public static void tick(PalEntity pal) {
		if (!species(pal)) return;
		Ride ride = current(pal);
		if (ride == null || !(pal.m_146895_() instanceof Player rider)
				|| rider.m_5803_() || rider.m_5833_() || rider instanceof ServerPlayer serverPlayer && blocked(serverPlayer)) {
			cancel(pal);
			return;
		}
		if (!pal.m_9236_().f_46443_) {
			pal.m_21573_().m_26573_();
			pal.m_6710_(null);
			// The gait is fed the larger of the distance moved since the last tick and the current
			// speed. If blocked movement gives 0.1 but the speed is 0.3, then 0.3 is used.
			double moved = pal.m_20182_().m_82554_(ride.observedPosition);
			int next = PalJetragonMountRules.gait(ride.gait, Math.max(moved, pal.m_20184_().m_82553_()));
			ride.observedPosition = pal.m_20182_();
			if (next != ride.gait) {
				ride.gait = next;
				ride.gaitStarted = pal.f_19797_;
			}
			// Ticks since the gait changed are clamped to 0, so a tick count lower than
			// gaitStarted never yields a negative age.
			pal.setJetragonMountPose(ride.gait, Math.max(0, pal.f_19797_ - ride.gaitStarted));
		}
	}

	/** Checks that the rider's seat box and the space above the Jetragon are loaded and free. **/
	public static boolean seatClear(PalEntity pal) {
		// At yaw 0 the seat is 0.55 forward along +Z, and its origin is about 2.096 above the Pal
		// (2.8 minus the pelvis offset). The rider box is 0.6 wide and 1.8 tall, and the canopy is
		// a 2x2 box from 3.6 to about 4.6 above the Pal.
		PalMountSeatCoordinates.Origin seat = PalMountSeatCoordinates.playerOrigin(pal.m_20185_(), pal.m_20186_(), pal.m_20189_(),
				pal.m_146908_(), 2.8D, 0.55D);
		AABB rider = new AABB(seat.x() - 0.30D, seat.y(), seat.z() - 0.30D,
				seat.x() + 0.30D, seat.y() + 1.80D, seat.z() + 0.30D);
		AABB canopy = new AABB(pal.m_20185_() - 1.00D, pal.m_20186_() + 3.60D, pal.m_20189_() - 1.00D,
				pal.m_20185_() + 1.00D, pal.m_20186_() + 4.599999904632568D, pal.m_20189_() + 1.00D);
		return loaded(pal, rider) && loaded(pal, canopy)
				&& pal.m_9236_().m_45756_(pal, rider) && pal.m_9236_().m_45756_(pal, canopy);
	}

	private static boolean loaded(PalEntity pal, AABB bounds) {
		// A box outside the level's build height counts as not loaded.
		if (bounds.f_82289_ < pal.m_9236_().m_141937_() || bounds.f_82292_ > pal.m_9236_().m_151558_()) return false;
		// Subtracting 0.001 keeps a box that ends exactly on a chunk edge in its own chunk. A maxX
		// of 16.0 gives floor(15.999) >> 4 = 0, not chunk 1.
		for (int cx = (int) Math.floor(bounds.f_82288_) >> 4; cx <= (int) Math.floor(bounds.f_82291_ - 0.001D) >> 4; cx++)
			for (int cz = (int) Math.floor(bounds.f_82290_) >> 4; cz <= (int) Math.floor(bounds.f_82293_ - 0.001D) >> 4; cz++)
				if (!pal.m_9236_().m_46805_(new BlockPos(cx << 4, (int) bounds.f_82289_, cz << 4)))
					return false;
		return true;
	}

	public static void cancel(PalEntity pal) {
		if (!species(pal)) return;
		// The map entry goes first, and missiles are cancelled on the server only. Movement and
		// pose are reset only if a Ride existed, while gravity stays off in every case.
		Ride prior = RIDES.remove(pal);
		if (!pal.m_9236_().f_46443_) JetragonMountedMissileController.cancelSource(pal);
		if (pal.m_20160_()) pal.m_20153_();
		if (prior != null) {
			pal.m_20256_(Vec3.f_82478_);
			pal.m_21573_().m_26573_();
			pal.m_6210_();
			if (!pal.m_9236_().f_46443_) pal.setJetragonMountPose(0, 0);
		}
		pal.m_20242_(true);
	}

	/** Clears every Jetragon bond supported by the supplied local-level identity. **/
	public static void cancel(Player rider) {
		// The current vehicle is cancelled first. The map is then scanned for any other Ride with
		// this owner in the same server or client level.
		if (rider.m_20202_() instanceof PalEntity pal && species(pal)) cancel(pal);
		for (PalEntity pal : RIDES.keys()) {
			Ride ride = RIDES.get(pal);
			// A server player only matches rides on the same server; a client player only rides in its own level.
			boolean sameContext = rider instanceof ServerPlayer serverPlayer
					? pal.m_9236_() instanceof ServerLevel level && level.m_7654_() == serverPlayer.f_8924_
					: pal.m_9236_() == rider.m_9236_();
			if (ride != null && sameContext && ride.owner.equals(rider.m_20148_())) cancel(pal);
		}
	}
}
