/*
 * Decides, tick by tick, what one base worker does on the farms: it returns null when farming does
 * not apply and the worker is not bound to a farm, IDLE when bound but without a job, WALK while
 * heading to a work pad or after a pickup, and WORK while progress builds up. When a worker's
 * current job no longer holds, choices builds every open job sorted by priority and distance. The
 * first pad that is reachable and free of collision is then stored on the worker. A job stays
 * claimed only while the worker refreshes farmJobAt within two ticks, and reserved relies on that
 * to keep workers off each other's cells. The static plannedAt lets only one worker plan per tick.
 */
package com.evbeza.common.base;

import com.evbeza.common.entity.PalEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Picks and runs farm jobs for base workers. */
final class PalFarmRuntime {
	/**
	 * Caps pad path checks per planning pass across all candidate jobs, not per job.
	 */
	private static final int MAX_JOB_PATHS = 4;
	private static final int PLANT_OR_WATER_TICKS = 40;
	private static final int HARVEST_TICKS = 60;
	private static MinecraftServer runtimeServer;
	/**
	 * Tick number of the last planning pass; -1 means none yet on the current server.
	 */
	private static int plannedAt = -1;

	private record Job(PalFarmData farm, int index, String action, String skill,
			int priority, double distance) {}

	private PalFarmRuntime() {}

	static BaseWorkerLife.Activity tickWorker(PalBaseSavedData state,
			PalBaseSavedData.Base base, ServerLevel level,
			PalBaseSavedData.Worker worker, PalEntity pal, int now) {
		// A new server instance resets plannedAt, so a tick number left over from an earlier
		// server cannot block planning.
		if (runtimeServer != level.m_7654_()) {
			runtimeServer = level.m_7654_();
			plannedAt = -1;
		}
		// Station work or carried cargo takes precedence, so any farm job is dropped.
		if (!worker.stationId.isEmpty() || worker.cargoItem != null) {
			clearJob(worker);
			return null;
		}
		String species = pal.getSpeciesId().m_135815_();
		boolean farmRole = List.of("planting", "watering", "gathering", "transporting")
				.stream().anyMatch(role -> allowed(worker, species, role));
		// A species and role fit for none of the four farm skills never farms, though a farm
		// binding still keeps it IDLE rather than unmanaged.
		if (!farmRole) return worker.farmId.isEmpty() ? null : BaseWorkerLife.Activity.IDLE;

		PalFarmData farm = base.farms.get(worker.farmJobId);
		if (!validJob(base, level, worker, farm, now)) {
			clearJob(worker);
			// Another worker already planned during this tick, so this one waits for a later tick.
			if (plannedAt == now) return worker.farmId.isEmpty() ? null : BaseWorkerLife.Activity.IDLE;
			List<Job> choices = choices(base, level, worker, pal);
			if (choices.isEmpty()) return worker.farmId.isEmpty() ? null : BaseWorkerLife.Activity.IDLE;
			plannedAt = now; // only one worker plans farm paths per tick
			int paths = 0;
			for (Job choice : choices) {
				for (Vec3 pad : PalFarmLayout.workPads(choice.farm().position, choice.index(), pal.m_20205_())) {
					// The post-increment lets exactly four pads be checked: with paths at 4, the
					// fifth check breaks, and the outer test below then stops the remaining
					// choices.
					if (paths++ >= MAX_JOB_PATHS) break;
					boolean arrived = BaseWorkerNavigation.arrivedPhysical(pal, pad, 0.24D);
					Path path = arrived ? null : pal.m_21573_().m_7864_(BlockPos.m_274446_(pad), 0);
					// A pad is taken when the worker already stands on it, or when the computed
					// path reports success and the worker's bounding box moved onto the pad passes
					// the level's collision test.
					if ((arrived || (path != null && path.m_77403_()))
							&& level.m_45756_(pal, pal.m_20191_().m_82386_(
								pad.f_82479_ - pal.m_20185_(), pad.f_82480_ - pal.m_20186_(), pad.f_82481_ - pal.m_20189_()))) {
						worker.farmJobId = choice.farm().id;
						worker.farmCell = choice.index();
						worker.farmAction = choice.action();
						worker.farmPad = pad;
						worker.farmJobAt = now;
						// Leftover station job progress is wiped so it cannot resume alongside the
						// farm job.
						if (!worker.jobStationId.isEmpty() || worker.workTicks != 0.0D) {
							worker.jobStationId = "";
							worker.workTicks = 0.0D;
							state.m_77762_();
						}
						farm = choice.farm();
						break;
					}
				}
				if (worker.farmCell >= 0 || paths >= MAX_JOB_PATHS) break;
			}
		}
		if (worker.farmCell < 0 || farm == null || worker.farmPad == null) {
			return worker.farmId.isEmpty() ? null : BaseWorkerLife.Activity.IDLE;
		}
		// Refreshing the stamp every tick keeps the two-tick window in validJob and reserved open
		// while the job lasts.
		worker.farmJobAt = now;
		// Leaving the pad discards partial progress, so work restarts from zero on arrival.
		if (!BaseWorkerNavigation.arrivedPhysical(pal, worker.farmPad, 0.24D)) {
			worker.farmProgress = 0.0D;
			BaseWorkerNavigation.approachWorkContact(pal, worker.farmPad);
			return BaseWorkerLife.Activity.WALK;
		}
		BaseWorkerNavigation.stopNavigation(pal);
		Vec3 target = Vec3.m_82512_(farm.position.m_121955_(PalFarmLayout.offset(worker.farmCell)));
		BaseWorkerNavigation.faceWorkContact(pal, target);
		if (worker.farmAction.equals("pickup")) {
			// At most 20 items are taken per trip, for example stock 35 leaves 15. With stock 0
			// nothing is loaded, but the job is still cleared.
			int count = Math.min(20, farm.stock);
			if (count > 0) {
				farm.stock -= count;
				worker.cargoItem = farm.crop.product();
				worker.cargoCount = count;
				worker.deliveryToken = UUID.randomUUID();
				// Products that are not supported food go to storage; food may be delivered
				// elsewhere.
				worker.cargoToStorage = !BaseWorkerLife.isSupportedFood(worker.cargoItem);
				worker.deliveryCommitted = false;
				worker.deliveryAttempted = false;
				state.m_77762_();
			}
			clearJob(worker);
			return BaseWorkerLife.Activity.WALK;
		}
		String skill = skill(worker.farmAction);
		worker.visualWork = skill;
		int suitability = BaseWorkSuitability.level(species, skill);
		// Progress per tick is skill speed times worker efficiency; at a combined rate of 1.0 a
		// harvest completes after 60 ticks and planting or watering after 40.
		worker.farmProgress += BaseStationWork.skillSpeed(suitability)
				* BaseWorkerLife.workEfficiency(worker);
		int duration = worker.farmAction.equals("harvest") ? HARVEST_TICKS : PLANT_OR_WATER_TICKS;
		if (worker.farmProgress >= duration) {
			PalFarmWorld.operate(level, base, farm, worker.farmCell, worker.farmAction);
			clearJob(worker);
		}
		return BaseWorkerLife.Activity.WORK;
	}

	/**
	 * Returns every open job for this worker, ordered by priority (harvest 0, water 1, plant 2,
	 * pickup 3) and then by distance. Only jobs on active, physically intact farms without a
	 * pending supply or transfer are listed, limited to the bound farm when there is one.
	 */
	private static List<Job> choices(PalBaseSavedData.Base base, ServerLevel level,
			PalBaseSavedData.Worker worker, PalEntity pal) {
		List<Job> result = new ArrayList<>();
		String species = pal.getSpeciesId().m_135815_();
		for (PalFarmData farm : base.farms.values()) {
			if (!worker.farmId.isEmpty() && !worker.farmId.equals(farm.id)) continue;
			if (!farm.state.equals("active") || farm.supply != null || farm.transfer != null
					|| !PalFarmWorld.physicalForWorker(level, base, farm, level.m_7654_().m_129921_())) continue;
			for (int cell = 0; cell < PalFarmLayout.CELL_COUNT; cell++) {
				String action = action(farm, cell);
				if (!action.isEmpty() && allowed(worker, species, skill(action))
						&& !reserved(base, worker, farm.id, cell, level.m_7654_().m_129921_())) {
					int priority = action.equals("harvest") ? 0 : action.equals("water") ? 1 : 2;
					result.add(new Job(farm, cell, action, skill(action), priority,
							pal.m_20182_().m_82557_(Vec3.m_82512_(farm.position.m_121955_(PalFarmLayout.offset(cell))))));
				}
			}
			// A pickup is claimed on cell 0, so it shares its reservation with any cell-0 job on
			// the same farm.
			if (farm.stock > 0 && allowed(worker, species, "transporting") && destination(base, level, farm)
					&& !reserved(base, worker, farm.id, 0, level.m_7654_().m_129921_())) {
				result.add(new Job(farm, 0, "pickup", "transporting", 3,
						farm.position.m_123331_(pal.m_20183_())));
			}
		}
		result.sort(Comparator.comparingInt(Job::priority)
				.thenComparingDouble(Job::distance));
		return result;
	}

	/**
	 * A job holds only while the farm is still usable, the binding still matches, and the stamp is
	 * at most two ticks old. The action must also still be wanted: a pickup needs stock, and any
	 * other action must equal the one the cell now calls for.
	 */
	private static boolean validJob(PalBaseSavedData.Base base, ServerLevel level,
			PalBaseSavedData.Worker worker, PalFarmData farm, int now) {
		return farm != null && worker.farmCell >= 0
				&& worker.farmCell < PalFarmLayout.CELL_COUNT && worker.farmPad != null
				&& farm.state.equals("active") && farm.supply == null && farm.transfer == null
				&& (worker.farmId.isEmpty() || worker.farmId.equals(farm.id))
				&& now - worker.farmJobAt <= 2
				&& PalFarmWorld.physicalForWorker(level, base, farm, now)
				&& (worker.farmAction.equals("pickup") ? farm.stock > 0
				: worker.farmAction.equals(action(farm, worker.farmCell)));
	}

	/**
	 * A cell counts as taken when any other worker has claimed it and refreshed its stamp within
	 * the last two ticks.
	 */
	private static boolean reserved(PalBaseSavedData.Base base, PalBaseSavedData.Worker asking,
			String farmId, int cell, int now) {
		return base.workers.values().stream().anyMatch(other -> other != asking
				&& farmId.equals(other.farmJobId) && cell == other.farmCell
				&& now - other.farmJobAt <= 2);
	}

	private static String action(PalFarmData farm, int cell) {
		// Each cell's watered flag is one bit of farm.watered, cell i at bit i.
		return PalFarmRules.action(farm.stages[cell], (farm.watered & (1 << cell)) != 0,
				farm.seeds, farm.stock, farm.crop.harvestCount());
	}

	private static String skill(String action) {
		return switch (action) {
			case "plant" -> "planting";
			case "water" -> "watering";
			case "harvest" -> "gathering";
			case "pickup" -> "transporting";
			default -> "";
		};
	}

	private static boolean allowed(PalBaseSavedData.Worker worker, String species, String skill) {
		// The worker's role must be "auto" or exactly this skill, and the species needs a
		// suitability above zero for it.
		return (worker.role.equals("auto") || worker.role.equals(skill))
				&& BaseWorkSuitability.level(species, skill) > 0;
	}

	/**
	 * A pickup has somewhere to go if the base storage passes the level check and holds a
	 * Container. Otherwise the crop must be supported food and an active food station must have
	 * stock below capacity.
	 */
	private static boolean destination(PalBaseSavedData.Base base, ServerLevel level, PalFarmData farm) {
		if (base.storage != null && level.m_46805_(base.storage)
				&& level.m_7702_(base.storage) instanceof Container) {
			return true;
		}
		return BaseWorkerLife.isSupportedFood(farm.crop.product())
				&& base.stations.values().stream().anyMatch(station -> station.kind.category() == BaseStationKind.Category.FOOD
					&& station.state.equals("active")
					&& station.stock() < PalBaseSavedData.STOCK_CAPACITY);
	}

	/**
	 * Clears only the current job; the farmId binding set by assignment is kept.
	 */
	static void clearJob(PalBaseSavedData.Worker worker) {
		worker.farmAction = "";
		worker.farmJobId = "";
		worker.farmCell = -1;
		worker.farmPad = null;
		worker.farmProgress = 0.0D;
		worker.farmJobAt = 0;
	}
}
