/*
 * Handles player-facing farm operations on the player's base: listing, building, stocking,
 * collecting, assigning and releasing workers, repair, removal and direct clicks on farm tiles.
 * Mutating calls first resolve the base through ownedBase, which requires the base to be in the
 * player's current dimension. They then resolve the farm through accessible, which requires
 * nearness or palbox access, and run world checks from PalFarmWorld before changing data. Failures
 * are reported as BaseProgressionException carrying a translation key. The worker tick and job
 * reset are handed to PalFarmRuntime.
 */
package com.evbeza.common.base;

import com.evbeza.common.entity.PalEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Public farm operations on a player's base. */
public final class PalFarmService {
	/**
	 * The pending flag is set whenever the farm is not active or has a supply or transfer in
	 * flight.
	 */
	public record FarmView(String id, String crop, String label, BlockPos position, int stock,
			int seeds, int capacity, int seedCapacity, int planted, int ready, int watering,
			int growing, List<UUID> workers, boolean pending, String state) {}

	private PalFarmService() {}

	/**
	 * Read-only: gives an empty list without a base and does not check the player's dimension.
	 */
	public static List<FarmView> get(ServerPlayer player) {
		PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
		if (base == null) return List.of();
		return base.farms.values().stream().map(farm -> view(base, farm)).toList();
	}

	/**
	 * Returns null when there is no base or no farm with that id.
	 */
	public static FarmView get(ServerPlayer player, String farmId) {
		PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
		PalFarmData farm = base == null ? null : base.farms.get(farmId);
		return farm == null ? null : view(base, farm);
	}

	/**
	 * The crop id is checked first, then the player's distance to the origin's centre, then the
	 * four-farm limit, and only then the world preflight. Data is changed only after all of these
	 * pass.
	 */
	public static FarmView build(ServerPlayer player, String cropId, BlockPos origin) {
		PalBaseSavedData.Base base = ownedBase(player);
		PalFarmCrop crop = PalFarmCrop.byId(cropId);
		if (crop == null) throw error("evbeza.farm.error.unknown_crop");
		if (player.m_20238_(Vec3.m_82512_(origin)) > 64.0D) {
			throw error("evbeza.farm.error.near_centre");
		}
		if (base.farms.size() >= 4) throw error("evbeza.farm.error.limit");
		PalFarmWorld.preflight(player.m_284548_(), base, origin);
		// Ids come from the base serial, pre-incremented: a serial of 6 gives "f7".
		PalFarmData farm = new PalFarmData("f" + ++base.serial, crop, origin);
		base.farms.put(farm.id, farm);
		flush(player.f_8924_);
		return view(base, farm);
	}

	public static int supply(ServerPlayer player, String farmId) {
		PalBaseSavedData.Base base = ownedBase(player);
		PalFarmData farm = accessible(player, base, farmId);
		PalFarmWorld.requireIntact(player.m_284548_(), base, farm);
		// Moves at most 64 items per call.
		return PalFarmInventory.supply(player, farm, 64);
	}

	public static int collect(ServerPlayer player, String farmId, boolean seeds) {
		PalBaseSavedData.Base base = ownedBase(player);
		PalFarmData farm = accessible(player, base, farmId);
		PalFarmWorld.requireIntact(player.m_284548_(), base, farm);
		return PalFarmInventory.collect(player, farm, seeds);
	}

	/**
	 * Binds a loaded pal to a farm. The worker must carry nothing and have no pending pickup,
	 * native or workshop haul, and the entity's owner, pal id and generation must match the worker
	 * record. Assignment switches the role to "auto" and wipes station and farm job state.
	 */
	public static void assign(ServerPlayer player, String farmId, UUID palId) {
		PalBaseSavedData.Base base = ownedBase(player);
		PalFarmData farm = accessible(player, base, farmId);
		PalFarmWorld.requireIntact(player.m_284548_(), base, farm);
		PalBaseSavedData.Worker worker = base.workers.get(palId);
		if (worker == null || worker.entityId == null || worker.cargoCount > 0
				|| worker.pickupToken != null || worker.nativeToken != null
				|| !worker.haulWorkshopId.isEmpty()) {
			throw error("evbeza.farm.error.pal_active_empty");
		}
		if (!(player.m_284548_().m_8791_(worker.entityId) instanceof PalEntity pal) || !pal.m_6084_()
				|| !base.owner.equals(pal.getOwnerUUID()) || !worker.palId.equals(pal.getPalId())
				|| worker.generation != pal.getPalGeneration()) {
			throw error("evbeza.farm.error.load_owned_pal");
		}
		String species = pal.getSpeciesId().m_135815_();
		// The same four skills that PalFarmRuntime checks decide eligibility, here by species
		// suitability alone.
		boolean eligible = List.of("planting", "watering", "gathering", "transporting")
				.stream().anyMatch(role -> BaseWorkSuitability.level(species, role) > 0);
		if (!eligible) throw error("evbeza.farm.error.suitability");
		worker.farmId = farm.id;
		worker.jobStationId = "";
		worker.stationId = "";
		worker.role = "auto";
		worker.workTicks = 0.0D;
		worker.farmAction = "";
		worker.farmJobId = "";
		worker.farmCell = -1;
		worker.farmPad = null;
		worker.farmProgress = 0.0D;
		worker.farmJobAt = 0;
		BaseStationWork.clearWorkContact(worker);
		PalBaseSavedData.get(player.f_8924_).m_77762_();
	}

	/**
	 * Unbinding is refused while the worker carries cargo or holds a pickup or native token, so
	 * in-flight goods are not orphaned.
	 */
	public static void release(ServerPlayer player, String farmId, UUID palId) {
		PalBaseSavedData.Base base = ownedBase(player);
		accessible(player, base, farmId);
		PalBaseSavedData.Worker worker = base.workers.get(palId);
		if (worker == null || !farmId.equals(worker.farmId)) {
			throw error("evbeza.farm.error.not_assigned");
		}
		if (worker.cargoCount > 0 || worker.pickupToken != null || worker.nativeToken != null) {
			throw error("evbeza.farm.error.wait_cargo");
		}
		worker.farmId = "";
		PalFarmRuntime.clearJob(worker);
		PalBaseSavedData.get(player.f_8924_).m_77762_();
	}

	/**
	 * Only active or damaged farms qualify. The foundations are checked before rebuilding and the
	 * whole structure after it, and the farm returns to active only once both pass. The value
	 * returned is the repair call's restored count.
	 */
	public static int repair(ServerPlayer player, String farmId) {
		PalBaseSavedData.Base base = ownedBase(player);
		PalFarmData farm = accessible(player, base, farmId);
		if (!List.of("active", "damaged").contains(farm.state)) {
			throw error("evbeza.farm.error.wait_construction");
		}
		PalFarmWorld.requireFoundations(player.m_284548_(), farm);
		int restored = BaseStructureWorld.repair(player.m_284548_(), base.owner,
				farm.id, farm.crop.structureKind(), "north", farm.position);
		PalFarmWorld.requirePhysical(player.m_284548_(), base, farm);
		farm.state = "active";
		PalFarmWorld.syncVisual(player.m_284548_(), farm);
		flush(player.f_8924_);
		return restored;
	}

	/**
	 * Removal needs no seeds, no stock, no pending supply or transfer, no planted cell (stage 0 or
	 * above) and no bound worker. It then marks the farm removing with its cursor at 0.
	 */
	public static void dismantle(ServerPlayer player, String farmId) {
		PalBaseSavedData.Base base = ownedBase(player);
		PalFarmData farm = accessible(player, base, farmId);
		if (farm.seeds != 0 || farm.stock != 0 || farm.supply != null || farm.transfer != null
				|| Arrays.stream(farm.stages).anyMatch(stage -> stage >= 0)
				|| base.workers.values().stream().anyMatch(worker -> farm.id.equals(worker.farmId))) {
			throw error("evbeza.farm.error.empty_before_remove");
		}
		PalFarmWorld.requirePhysical(player.m_284548_(), base, farm);
		farm.state = "removing";
		farm.cursor = 0;
		flush(player.f_8924_);
	}

	static void tick(MinecraftServer server) {
		PalFarmWorld.tick(server);
	}

	static BaseWorkerLife.Activity tickWorker(PalBaseSavedData state,
			PalBaseSavedData.Base base, ServerLevel level, PalBaseSavedData.Worker worker,
			PalEntity pal, int now) {
		return PalFarmRuntime.tickWorker(state, base, level, worker, pal, now);
	}

	static void clearJob(PalBaseSavedData.Worker worker) {
		PalFarmRuntime.clearJob(worker);
	}

	/**
	 * Returns false for sneaking players or parts outside the planting cells, but only after the
	 * ownership, access and intact checks, which throw. A matching seed on an empty cell plants it
	 * (main hand only, one seed supplied first). The tested held item on stages 0 to 6 waters, and
	 * an empty hand on stage 7 harvests and then collects.
	 */
	static boolean interact(ServerPlayer player, BaseStructureBlockEntity part, InteractionHand hand) {
		PalBaseSavedData.Base base = ownedBase(player);
		PalFarmData farm = accessible(player, base, part.structureId());
		PalFarmWorld.requireIntact(player.m_284548_(), base, farm);
		int cell = PalFarmLayout.index(part.offset());
		ItemStack held = player.m_21120_(hand);
		if (player.m_6144_() || cell < 0) return false;
		if (farm.crop.seed().equals(BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()))
				&& farm.stages[cell] < 0) {
			if (hand != InteractionHand.MAIN_HAND) throw error("evbeza.farm.error.main_hand");
			PalFarmInventory.supply(player, farm, 1);
			PalFarmWorld.operate(player.m_284548_(), base, farm, cell, "plant");
			return true;
		}
		if (held.m_150930_(Items.f_42447_) && farm.stages[cell] >= 0
				&& farm.stages[cell] < 7) {
			PalFarmWorld.operate(player.m_284548_(), base, farm, cell, "water");
			return true;
		}
		if (held.m_41619_() && farm.stages[cell] == 7) {
			PalFarmWorld.operate(player.m_284548_(), base, farm, cell, "harvest");
			PalFarmInventory.collect(player, farm, false);
			return true;
		}
		return false;
	}

	static PalBaseSavedData.Base ownedBase(ServerPlayer player) {
		PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
		// A base in another dimension is treated the same as having no base.
		if (base == null || !base.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
			throw error("evbeza.farm.error.own_base");
		}
		return base;
	}

	private static PalFarmData accessible(ServerPlayer player, PalBaseSavedData.Base base,
			String farmId) {
		PalFarmData farm = base.farms.get(farmId);
		if (farm == null) throw error("evbeza.farm.error.unknown_plot");
		// The player counts as near if any tile's centre is within the 64.0 distance measure;
		// palbox access overrides distance.
		boolean nearby = PalFarmLayout.tiles().stream().anyMatch(tile -> player.m_20238_(
				Vec3.m_82512_(farm.position.m_121955_(tile.offset()))) <= 64.0D);
		if (!nearby && !PalBaseService.canAccessPalbox(player)) {
			throw error("evbeza.farm.error.near_plot");
		}
		return farm;
	}

	/**
	 * Sorts each planted cell into exactly one bucket: stage 7 is ready, otherwise a clear watered
	 * bit means it needs watering, else it is growing. For example, stages 7, 3 and 3 with only
	 * the last watered give planted 3, ready 1, watering 1, growing 1.
	 */
	static FarmView view(PalBaseSavedData.Base base, PalFarmData farm) {
		int planted = 0;
		int ready = 0;
		int watering = 0;
		int growing = 0;
		for (int i = 0; i < farm.stages.length; i++) {
			if (farm.stages[i] < 0) continue;
			planted++;
			if (farm.stages[i] == 7) ready++;
			else if ((farm.watered & (1 << i)) == 0) watering++;
			else growing++;
		}
		List<UUID> workers = new ArrayList<>();
		for (PalBaseSavedData.Worker worker : base.workers.values()) {
			if (farm.id.equals(worker.farmId)) workers.add(worker.palId);
		}
		return new FarmView(farm.id, farm.crop.id(), farm.crop.label(), farm.position,
				farm.stock, farm.seeds, PalFarmData.STOCK_CAPACITY, PalFarmData.SEED_CAPACITY,
				planted, ready, watering, growing, List.copyOf(workers),
				!farm.state.equals("active") || farm.supply != null || farm.transfer != null,
				farm.state);
	}

	static void flush(MinecraftServer server) {
		PalBaseSavedData.flushVerified(server);
	}

	public static Component cropName(String id) {
		return Component.m_237115_("evbeza.farm.crop." + id);
	}

	static BaseProgressionException error(String key, Object... arguments) {
		return new BaseProgressionException(key, arguments);
	}
}
