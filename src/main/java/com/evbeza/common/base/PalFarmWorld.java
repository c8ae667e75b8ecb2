/*
 * Keeps farm plots in step with the world: placement checks, staged building and tearing down of
 * plot tiles, per-tick supervision, player cell actions and crop growth. tick drives the work: it
 * walks the farms of every base, spends a shared budget of tile writes on plots that are placing
 * or removing, records whether each loaded plot is physically whole, marks broken active plots
 * damaged, and collects healthy idle plots for a round-robin growth sample. The result of the
 * whole-plot check is cached on each farm in physicalAt and physicalProof, so physicalForWorker
 * can reuse it within the same tick. operate and grow both change the stages, watered and growth
 * arrays, then mark the saved data dirty and refresh the anchor's display.
 */
package com.evbeza.common.base;

import com.evbeza.common.content.mapraster.PalMapRaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/**
 * Places, removes, supervises and grows farm plots in the world.
 */
final class PalFarmWorld {

	/**
	 * Tile writes shared by all placing and removing plots in one tick; once earlier plots use
	 * them up, later plots in that tick get a budget of zero.
	 */
	private static final int WRITE_STEPS_PER_TICK = 4;
	/**
	 * Upper bound on cells advanced per sampling tick; when there are fewer active cells than
	 * this, each one is visited once.
	 */
	private static final int GROWTH_CELLS_PER_SAMPLE = 8;
	/**
	 * Growth sampling runs only on server ticks divisible by this, so at most 8 cells are visited
	 * every 5 ticks.
	 */
	private static final int GROWTH_SAMPLE_INTERVAL = 5;
	/**
	 * Server that the round-robin counter belongs to; a different server instance resets
	 * growthTurn to 0.
	 */
	private static MinecraftServer runtimeServer;
	/**
	 * Position in the round-robin over all active cells, kept across ticks; floorMod keeps the
	 * index valid even after the int overflows.
	 */
	private static int growthTurn;

	private PalFarmWorld() {
	}

	/**
	 * Checks a proposed plot origin in a base before any block is written, throwing on the first
	 * problem: another farm too close, a tile outside the base or not clear, or the new plot's
	 * reserved box covering a station or palbox block.
	 */
	static void preflight(ServerLevel level, PalBaseSavedData.Base base, BlockPos origin) {
		for (PalFarmData farm : base.farms.values()) {
			// A clash needs x and z both within 4 and y within 2, which is exactly when the two
			// plots' reserved boxes would share a block.
			if (Math.abs(farm.position.m_123341_() - origin.m_123341_()) < 5
					&& Math.abs(farm.position.m_123343_() - origin.m_123343_()) < 5
					&& Math.abs(farm.position.m_123342_() - origin.m_123342_()) < 3) {
				throw PalFarmService.error("evbeza.farm.error.overlap_plot");
			}
		}
		for (BaseStructureGeometry.Part tile : PalFarmLayout.tiles()) {
			BlockPos point = origin.m_121955_(tile.offset());
			// Both the tile and the block above it must lie inside the base.
			if (!base.contains(point) || !base.contains(point.m_7494_())) {
				throw PalFarmService.error("evbeza.farm.error.inside_base");
			}
			requireClearTile(level, point);
		}
		for (PalBaseSavedData.Station station : base.stations.values()) {
			for (BaseStructureGeometry.Part part : BaseStructureGeometry.parts(station.kind.id(), station.facing)) {
				if (reserved(origin, station.pos.m_121955_(part.offset()))) {
					throw PalFarmService.error("evbeza.farm.error.overlap_station");
				}
			}
		}
		for (BaseStructureGeometry.Part part : BaseStructureGeometry.parts("palbox", base.palboxFacing)) {
			if (reserved(origin, base.origin.m_121955_(part.offset()))) {
				throw PalFarmService.error("evbeza.farm.error.overlap_palbox");
			}
		}
	}

	/** Rejects a position inside the reserved area of any other farm in this dimension. */
	static void requireUnreserved(ServerLevel level, UUID owner, String id, BlockPos candidate) {
		// All bases in the saved data are scanned, not only the caller's, but only those in this
		// level's dimension.
		for (PalBaseSavedData.Base base : PalBaseSavedData.get(level.m_7654_()).bases.values()) {
			if (!base.dimension.equals(level.m_46472_().m_135782_())) {
				continue;
			}
			for (PalFarmData farm : base.farms.values()) {
				// The farm itself is skipped only when both owner and id match; a farm with the
				// same id under another owner still counts.
				if ((!base.owner.equals(owner) || !farm.id.equals(id)) && reserved(farm.position, candidate)) {
					throw PalFarmService.error("evbeza.farm.error.reserved_cell");
				}
			}
		}
	}

	/**
	 * True when point lies in the 5 by 3 by 5 box around origin: within 2 blocks on x and z and
	 * within 1 on y. Example: origin (0,64,0) reserves (2,65,-2) but not (3,64,0).
	 */
	private static boolean reserved(BlockPos origin, BlockPos point) {
		return Math.abs(origin.m_123341_() - point.m_123341_()) <= 2
				&& Math.abs(origin.m_123343_() - point.m_123343_()) <= 2
				&& Math.abs(origin.m_123342_() - point.m_123342_()) <= 1;
	}

	/**
	 * The tile must pass requireSupport, hold air with no block entity, and have no entity matched
	 * in the box searched below.
	 */
	private static void requireClearTile(ServerLevel level, BlockPos point) {
		requireSupport(level, point);
		if (!level.m_8055_(point).m_60795_() || level.m_7702_(point) != null) {
			throw PalFarmService.error("evbeza.farm.error.clear_tiles");
		}
		if (!level.m_6249_(null, new AABB(point).m_165893_(point.m_123342_() + 0.25D), Entity::m_6084_).isEmpty()) {
			throw PalFarmService.error("evbeza.farm.error.clear_creatures");
		}
	}

	/**
	 * The tile and the blocks below and above it must be loaded, the ground must pass
	 * PalFarmPlacementRules.supports, and the block above must be air; an unloaded plot therefore
	 * reports load_plot before any ground error.
	 */
	private static void requireSupport(ServerLevel level, BlockPos point) {
		if (!level.m_46805_(point) || !level.m_46805_(point.m_7495_()) || !level.m_46805_(point.m_7494_())) {
			throw PalFarmService.error("evbeza.farm.error.load_plot");
		}
		if (!PalFarmPlacementRules.supports(level, point)) {
			throw PalFarmService.error("evbeza.farm.error.level_ground");
		}
		if (!level.m_8055_(point.m_7494_()).m_60795_()) {
			throw PalFarmService.error("evbeza.farm.error.headroom");
		}
	}

	/**
	 * Unlike requirePhysical, this returns false instead of throwing and checks only structure
	 * integrity and ground support, not loading or headroom.
	 */
	static boolean physical(ServerLevel level, PalBaseSavedData.Base base, PalFarmData farm) {
		return BaseStructureWorld.intact(level, base.owner, farm.id, farm.crop.structureKind(), "north", farm.position)
				&& PalFarmLayout.tiles().stream().allMatch(tile -> PalFarmPlacementRules.supports(level,
						farm.position.m_121955_(tile.offset())));
	}

	/** Reuses the physical check already made in this tick, if any. */
	static boolean physicalForWorker(ServerLevel level, PalBaseSavedData.Base base, PalFarmData farm, int tick) {
		// tick stores the server tick count in physicalAt; on a match the cached proof is
		// returned, otherwise the full check runs again.
		return farm.physicalAt == tick ? farm.physicalProof : physical(level, base, farm);
	}

	/**
	 * Throws at the first tile lacking loaded blocks, ground support or headroom.
	 */
	static void requireFoundations(ServerLevel level, PalFarmData farm) {
		for (BaseStructureGeometry.Part tile : PalFarmLayout.tiles()) {
			requireSupport(level, farm.position.m_121955_(tile.offset()));
		}
	}

	/**
	 * Unlike physical, this throws with a specific message and also requires loading and headroom
	 * on every tile.
	 */
	static void requirePhysical(ServerLevel level, PalBaseSavedData.Base base, PalFarmData farm) {
		if (!BaseStructureWorld.intact(level, base.owner, farm.id, farm.crop.structureKind(), "north", farm.position)) {
			throw PalFarmService.error("evbeza.farm.error.repair_all");
		}
		for (BaseStructureGeometry.Part tile : PalFarmLayout.tiles()) {
			requireSupport(level, farm.position.m_121955_(tile.offset()));
		}
	}

	/**
	 * Gate for player actions: the plot must have finished building and be whole.
	 */
	static void requireIntact(ServerLevel level, PalBaseSavedData.Base base, PalFarmData farm) {
		if (!farm.state.equals("active")) {
			throw PalFarmService.error("evbeza.farm.error.finish_build");
		}
		requirePhysical(level, base, farm);
	}

	static void tick(MinecraftServer server) {
		if (runtimeServer != server) {
			runtimeServer = server;
			growthTurn = 0;
		}
		PalBaseSavedData data = PalBaseSavedData.get(server);
		int remaining = WRITE_STEPS_PER_TICK;
		List<Plot> active = new ArrayList<>();
		for (PalBaseSavedData.Base base : data.bases.values()) {
			ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, base.dimension));
			if (level == null) {
				continue;
			}
			Iterator<PalFarmData> iterator = base.farms.values().iterator();
			while (iterator.hasNext()) {
				PalFarmData farm = iterator.next();
				// Lifecycle plots take writes from the shared budget and skip supervision; a plot
				// that reaches removed is dropped from its base during this walk.
				if (farm.state.equals("placing") || farm.state.equals("removing")) {
					int used = advanceLifecycle(level, base, farm, remaining);
					remaining -= used;
					if (used > 0) {
						data.m_77762_();
					}
					if (farm.state.equals("removed")) {
						iterator.remove();
						data.m_77762_();
					}
					continue;
				}
				// Clearing the observation ticks makes the next growth sample only record a start,
				// so time spent unloaded is never credited as growth.
				if (!loaded(level, farm)) {
					Arrays.fill(farm.observedAt, 0);
					farm.physicalAt = server.m_129921_();
					farm.physicalProof = false;
					continue;
				}
				boolean proof = physical(level, base, farm);
				farm.physicalAt = server.m_129921_();
				farm.physicalProof = proof;
				// A broken plot, or any plot in a base whose palbox is not active, stops growing
				// and has its stock display hidden; only an active plot whose structure check
				// failed is downgraded to damaged.
				if (!proof || !base.palboxState.equals("active")) {
					Arrays.fill(farm.observedAt, 0);
					if (level.m_7702_(farm.position) instanceof BaseStructureBlockEntity part
							&& part.structureId().equals(farm.id)) {
						part.displayStock(-1, 0, "");
					}
					if (!proof && farm.state.equals("active")) {
						farm.state = "damaged";
						data.m_77762_();
					}
					continue;
				}
				// In this method a damaged plot that checks out again stays damaged, keeps a
				// hidden display and gets no growth.
				if (farm.state.equals("damaged")) {
					if (level.m_7702_(farm.position) instanceof BaseStructureBlockEntity part
							&& part.structureId().equals(farm.id)) {
						part.displayStock(-1, 0, "");
					}
					continue;
				}
				syncVisual(level, farm);
				// A pending supply or transfer pauses growth and clears the observation ticks, so
				// the paused time is not counted.
				if (farm.supply != null || farm.transfer != null) {
					Arrays.fill(farm.observedAt, 0);
					continue;
				}
				active.add(new Plot(base, farm, level));
			}
		}
		// Visits a few cells per interval in round-robin order across all active plots.
		if (server.m_129921_() % GROWTH_SAMPLE_INTERVAL == 0 && !active.isEmpty()) {
			int cells = active.size() * PalFarmLayout.CELL_COUNT;
			for (int sample = 0; sample < Math.min(GROWTH_CELLS_PER_SAMPLE, cells); sample++) {
				// Example: with 2 active plots of C cells each and growthTurn at C + 3, the sample
				// hits plot 1, cell 3, and turns wrap to plot 0 after 2C. The active list is
				// rebuilt every tick, so the same turn can map to a different plot when plots
				// change.
				int next = Math.floorMod(growthTurn++, cells);
				Plot plot = active.get(next / PalFarmLayout.CELL_COUNT);
				grow(data, plot, next % PalFarmLayout.CELL_COUNT, server.m_129921_());
			}
		}
	}

	private record Plot(PalBaseSavedData.Base base, PalFarmData farm, ServerLevel level) {
	}

	/**
	 * Only the tiles themselves are checked, not the blocks above or below them.
	 */
	private static boolean loaded(ServerLevel level, PalFarmData farm) {
		return PalFarmLayout.tiles().stream().allMatch(tile -> level.m_46805_(farm.position.m_121955_(tile.offset())));
	}

	/**
	 * Places or removes up to {@code budget} tiles of a plot, resuming from its cursor,
	 * and returns the number of tiles handled.
	 */
	private static int advanceLifecycle(ServerLevel level, PalBaseSavedData.Base base, PalFarmData farm, int budget) {
		int used = 0;
		boolean placing = farm.state.equals("placing");
		List<BaseStructureGeometry.Part> tiles = PalFarmLayout.tiles();
		try {
			while (used < budget && farm.cursor < tiles.size()) {
				// Placement walks the tiles from first to last and removal from last to first;
				// both count progress with the same cursor.
				int plan = placing ? farm.cursor : tiles.size() - 1 - farm.cursor;
				BlockPos offset = tiles.get(plan).offset();
				BlockPos point = farm.position.m_121955_(offset);
				// An unloaded tile ends this tick's work without using budget.
				if (!level.m_46805_(point)) {
					break;
				}
				if (placing) {
					// A tile already holding a matching member is counted without a write, so a
					// resumed placement skips work already done.
					if (!member(level, base, farm, offset)) {
						requireClearTile(level, point);
						// The tile at offset zero gets the anchor block, which syncVisual and tick
						// read for stages and stock; every other tile gets a plain part block.
						boolean anchor = offset.equals(BlockPos.f_121853_);
						Block block = anchor ? BaseStructureRegistry.anchor() : BaseStructureRegistry.part();
						if (!level.m_7731_(point, block.m_49966_(), 3)) {
							break;
						}
						// The new block must provide a structure block entity before it can be
						// stamped with owner, id, kind, facing, origin and offset.
						if (!(level.m_7702_(point) instanceof BaseStructureBlockEntity part)) {
							break;
						}
						part.identify(base.owner, farm.id, farm.crop.structureKind(), "north", farm.position,
								offset, anchor);
					}
				} else if (member(level, base, farm, offset)) {
					if (!level.m_7471_(point, false)) {
						break;
					}
				} else if (!level.m_8055_(point).m_60795_()) {
					break;
				}
				PalMapRaster.invalidate(level.m_7654_(), level, point);
				farm.cursor++;
				used++;
			}
			// After the last tile, all tiles are rescanned in walk order, since earlier ones may
			// have changed on later ticks; a missing placed tile or a leftover removed tile
			// rewinds the cursor to it, and an unloaded tile postpones the verdict.
			if (farm.cursor == tiles.size()) {
				for (int plan = 0; plan < tiles.size(); plan++) {
					int scan = placing ? plan : tiles.size() - 1 - plan;
					BlockPos offset = tiles.get(scan).offset();
					BlockPos point = farm.position.m_121955_(offset);
					if (!level.m_46805_(point)) {
						return used;
					}
					boolean present = member(level, base, farm, offset);
					if (placing ? !present : present) {
						farm.cursor = plan;
						break;
					}
					// Placement also rechecks support here, which can throw and leave the state
					// unchanged.
					if (placing) {
						requireSupport(level, point);
					}
				}
				if (farm.cursor != tiles.size()) {
					return used;
				}
				farm.state = placing ? "active" : "removed";
				syncVisual(level, farm);
				PalBaseSavedData.get(level.m_7654_()).m_77762_();
			}
		} catch (IllegalArgumentException ignored) {
			// A blocked tile stops progress until a later tick.
		}
		return used;
	}

	/**
	 * True only when the tile holds the expected block and its block entity matches this farm's
	 * owner, id, kind, north facing, origin and offset.
	 */
	private static boolean member(ServerLevel level, PalBaseSavedData.Base base, PalFarmData farm, BlockPos offset) {
		BlockPos point = farm.position.m_121955_(offset);
		boolean anchor = offset.equals(BlockPos.f_121853_);
		return level.m_8055_(point).m_60713_(anchor ? BaseStructureRegistry.anchor() : BaseStructureRegistry.part())
				&& level.m_7702_(point) instanceof BaseStructureBlockEntity part
				&& part.matches(base.owner, farm.id, farm.crop.structureKind(), "north", farm.position, offset,
						anchor);
	}

	/** Mirrors the plot's stages and stock onto its anchor block. */
	static void syncVisual(ServerLevel level, PalFarmData farm) {
		if (level.m_7702_(farm.position) instanceof BaseStructureBlockEntity part
				&& part.structureId().equals(farm.id)) {
			part.setFarmStages(farm.stages);
			// Stock is shown only for an active plot with no supply or transfer pending; otherwise
			// -1 is sent, the same value tick uses to hide it.
			part.displayStock("active".equals(farm.state) && farm.supply == null && farm.transfer == null
					? farm.stock : -1, PalFarmData.STOCK_CAPACITY, farm.crop.product().toString());
		}
	}

	/**
	 * Applies one player action to a cell and returns whether anything changed; requireIntact
	 * throws for a plot that is not active or not whole, while a bad cell index, a pending supply
	 * or transfer, or an action that does not apply returns false. In stages, -1 means empty and 7
	 * means ripe; watered holds one bit per cell.
	 */
	static boolean operate(ServerLevel level, PalBaseSavedData.Base base, PalFarmData farm, int cell,
			String action) {
		requireIntact(level, base, farm);
		if (cell < 0 || cell >= PalFarmLayout.CELL_COUNT || farm.supply != null || farm.transfer != null) {
			return false;
		}
		switch (action) {
			case "plant" -> {
				// Planting needs an empty cell and at least one seed, and it clears the cell's
				// watered bit.
				if (farm.stages[cell] >= 0 || farm.seeds <= 0) {
					return false;
				}
				farm.seeds--;
				farm.stages[cell] = 0;
				farm.watered &= ~(1 << cell);
			}
			case "water" -> {
				// Only a planted, unripe, unwatered cell can be watered; for example, cell 3 uses
				// bit 1 << 3 = 8.
				if (farm.stages[cell] < 0 || farm.stages[cell] == 7
						|| (farm.watered & 1 << cell) != 0) {
					return false;
				}
				farm.watered |= 1 << cell;
			}
			case "harvest" -> {
				// Harvest needs a ripe cell and room as judged by PalFarmRules.harvestFits; it
				// adds the crop's harvest count to stock and gives back one seed.
				if (farm.stages[cell] != 7
						|| !PalFarmRules.harvestFits(farm.stock, farm.seeds, farm.crop.harvestCount())) {
					return false;
				}
				farm.stock += farm.crop.harvestCount();
				farm.seeds++;
				farm.stages[cell] = -1;
				farm.watered &= ~(1 << cell);
			}
			default -> {
				return false;
			}
		}
		// Every successful action resets the cell's progress and observation tick, so the next
		// growth sample only records a start tick.
		farm.growth[cell] = 0D;
		farm.observedAt[cell] = 0;
		PalBaseSavedData.get(level.m_7654_()).m_77762_();
		syncVisual(level, farm);
		return true;
	}

	private static void grow(PalBaseSavedData data, Plot plot, int cell, int tick) {
		PalFarmData farm = plot.farm();
		// observedAt is updated before any check, so even a skipped sample marks the start of the
		// next interval.
		int last = farm.observedAt[cell];
		farm.observedAt[cell] = tick;
		// Only cells seen before, still growing, watered and lit enough from above advance.
		if (last == 0 || tick - last <= 0 || farm.stages[cell] < 0 || farm.stages[cell] >= 7
				|| (farm.watered & 1 << cell) == 0
				|| plot.level().m_46803_(farm.position.m_121955_(PalFarmLayout.offset(cell)).m_7494_()) < 9) {
			return;
		}
		// Elapsed ticks become seconds at 20 ticks per second; for example, samples 40 ticks apart
		// give 2.0 seconds, which PalFarmRules.grow turns into a new stage and progress using the
		// crop's growth time.
		PalFarmRules.Growth next = PalFarmRules.grow(farm.stages[cell], farm.growth[cell], (tick - last) / 20.0D,
				farm.crop.growthSeconds());
		boolean visible = next.stage() != farm.stages[cell];
		farm.stages[cell] = next.stage();
		farm.growth[cell] = next.progress();
		if (visible) {
			syncVisual(plot.level(), farm);
		}
		// The data is marked dirty on every advance, even without a stage change, because the
		// stored progress is replaced.
		data.m_77762_();
	}
}
