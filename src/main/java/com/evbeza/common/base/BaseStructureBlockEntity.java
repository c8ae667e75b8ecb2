/*
 * Holds one structure cell's identity (owner, structure id, kind, facing, origin, offset, anchor
 * flag) plus its display state: a 0–3 visual stage, grove wood for logging sites, boundary
 * visibility, per-tile farm stages and a stock readout. identify sets the identity in one call.
 * The setters validate or clamp their input and return early when nothing changed. Otherwise they
 * run the same follow-up calls, with the world call only when f_58857_ is set. The two tag
 * overrides write and read these fields, and the reader clamps out-of-range values instead of
 * throwing.
 */
package com.evbeza.common.base;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Persistent structure identity/screen state shared by all canonical cells. */
public final class BaseStructureBlockEntity extends BlockEntity {
	/**
	 * Null until identify runs, or when a loaded tag has no Owner; BaseStructureCells treats a
	 * null owner as an invalid cell.
	 */
	private UUID owner;
	private String structureId = "";
	private String kind = "";
	private String facing = "north";
	private BlockPos origin = BlockPos.f_121853_;
	private BlockPos offset = BlockPos.f_121853_;
	private boolean anchor;
	/**
	 * Starts at 3; identify and the tag reader each pick a different starting value by kind.
	 */
	private int visualStage = 3;
	private String groveWood = "oak";
	private boolean boundaryVisible = true;
	/**
	 * One entry per PalFarmLayout tile, each -1 for an empty tile or 0–7; a fresh entity starts
	 * with every tile at -1.
	 */
	private int[] farmStages = emptyFarmStages();
	/**
	 * -1 means no stock reported; otherwise the value stays between 0 and displayedCapacity.
	 */
	private int displayedStock = -1;
	private int displayedCapacity;
	private String displayedResource = "";

	public BaseStructureBlockEntity(BlockPos pos, BlockState state) {
		super(BaseStructureRegistry.type(), pos, state);
	}

	/**
	 * Resets the visual stage and grove wood along with the identity, but leaves boundary
	 * visibility, farm stages and the stock display as they were.
	 */
	public void identify(
			UUID owner, String structureId, String kind, String facing,
			BlockPos origin, BlockPos offset, boolean anchor) {
		this.owner = owner;
		this.structureId = structureId;
		this.kind = kind;
		this.facing = facing;
		this.origin = origin.m_7949_();
		this.offset = offset.m_7949_();
		this.anchor = anchor;
		// Crops and feed boxes start empty; everything else starts at the full stage.
		this.visualStage = !kind.endsWith("_crop") && !"feed_box".equals(kind) ? 3 : 0;
		this.groveWood = "oak";
		m_6596_();
		// Runs only once the entity is in a world; before that, just the fields and the preceding
		// call apply.
		if (f_58857_ != null) {
			f_58857_.m_7260_(f_58858_, m_58900_(),
					m_58900_(), 3);
		}
	}

	/**
	 * The owner argument must be non-null because equals is called on it; a null stored owner
	 * simply fails the match.
	 */
	public boolean matches(
			UUID owner, String structureId, String kind, String facing,
			BlockPos origin, BlockPos offset, boolean anchor) {
		return owner.equals(this.owner)
				&& structureId.equals(this.structureId)
				&& kind.equals(this.kind)
				&& facing.equals(this.facing)
				&& origin.equals(this.origin)
				&& offset.equals(this.offset)
				&& anchor == this.anchor;
	}

	public UUID owner() { return owner; }
	public String structureId() { return structureId; }
	public String kind() { return kind; }
	public String facing() { return facing; }
	public BlockPos origin() { return origin; }
	public BlockPos offset() { return offset; }
	public boolean isAnchor() { return anchor; }
	/** Visual stage in the range 0–3. */
	public int visualStage() { return visualStage; }
	/** Grove wood token for {@code logging_site}; other kinds keep the default. */
	public String groveWood() { return groveWood; }
	public boolean boundaryVisible() { return boundaryVisible; }
	/**
	 * Returns a copy, so callers cannot alter the stored array.
	 */
	public int[] farmStages() { return farmStages.clone(); }
	/** -1 when unreported. */
	public int displayedStock() { return displayedStock; }
	public int displayedCapacity() { return displayedCapacity; }
	public String displayedResource() { return displayedResource; }

	/** Stock display; invalid or inconsistent input is rejected. */
	public void displayStock(int stock, int capacity, String resource) {
		// Example: (-1, 0, r) passes as an unreported stock; (5, 3, r) throws because stock
		// exceeds capacity; 10000 for either value throws.
		if (stock < -1 || stock > 9999 || capacity < 0
				|| capacity > 9999 || stock > capacity) {
			throw new IllegalArgumentException("Invalid stock display");
		}
		// An unchanged triple returns before the follow-up calls.
		if (displayedStock == stock && displayedCapacity == capacity && displayedResource.equals(resource)) {
			return;
		}
		displayedStock = stock;
		displayedCapacity = capacity;
		displayedResource = resource;
		m_6596_();
		if (f_58857_ != null) {
			f_58857_.m_7260_(f_58858_, m_58900_(),
					m_58900_(), 3);
		}
	}

	/** Per-tile farm stages keyed by {@link PalFarmLayout}; -1 marks an empty tile. */
	public void setFarmStages(int[] stages) {
		// The length must equal PalFarmLayout.CELL_COUNT; one entry outside -1..7 rejects the
		// whole array.
		if (stages.length != PalFarmLayout.CELL_COUNT
				|| java.util.Arrays.stream(stages).anyMatch(stage -> stage < -1 || stage > 7)) {
			throw new IllegalArgumentException("Invalid farm visual stages");
		}
		if (java.util.Arrays.equals(farmStages, stages)) {
			return;
		}
		// Stored as a copy, so later edits to the caller's array do not leak in.
		farmStages = stages.clone();
		m_6596_();
		if (f_58857_ != null) {
			f_58857_.m_7260_(f_58858_, m_58900_(),
					m_58900_(), 3);
		}
	}

	private static int[] emptyFarmStages() {
		int[] result = new int[PalFarmLayout.CELL_COUNT];
		java.util.Arrays.fill(result, -1);
		return result;
	}

	/** Persisted boundary visibility. */
	public void setBoundaryVisible(boolean visible) {
		if (boundaryVisible == visible) {
			return;
		}
		boundaryVisible = visible;
		m_6596_();
		if (f_58857_ != null) {
			f_58857_.m_7260_(f_58858_, m_58900_(),
					m_58900_(), 3);
		}
	}

	/** Clamped to the range 0–3. */
	public void setVisualStage(int stage) {
		// Example: 7 becomes 3 and -2 becomes 0; unlike setGroveVisual, this never throws.
		int normalized = Math.max(0, Math.min(3, stage));
		if (visualStage == normalized) {
			return;
		}
		visualStage = normalized;
		m_6596_();
		if (f_58857_ != null) {
			f_58857_.m_7260_(f_58858_, m_58900_(),
					m_58900_(), 3);
		}
	}

	/**
	 * Updates the logging wood and stage together.
	 */
	public void setGroveVisual(String wood, int stage) {
		// Rejects rather than clamps: the entity must already be a logging_site, the wood must
		// pass PalGroveVisualData.knownWood, and the stage must be 0–3.
		if (!"logging_site".equals(kind)
				|| !PalGroveVisualData.knownWood(wood)
				|| stage < 0 || stage > 3) {
			throw new IllegalArgumentException("Invalid logging visual projection");
		}
		if (groveWood.equals(wood) && visualStage == stage) {
			return;
		}
		groveWood = wood;
		visualStage = stage;
		m_6596_();
		if (f_58857_ != null) {
			f_58857_.m_7260_(f_58858_, m_58900_(),
					m_58900_(), 3);
		}
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		if (owner != null) tag.m_128362_("Owner", owner);
		tag.m_128359_("Structure", structureId);
		tag.m_128359_("Kind", kind);
		tag.m_128359_("Facing", facing);
		tag.m_128356_("Origin", origin.m_121878_());
		tag.m_128356_("Offset", offset.m_121878_());
		tag.m_128379_("Anchor", anchor);
		tag.m_128405_("VisualStage", visualStage);
		if ("logging_site".equals(kind)) tag.m_128359_("GroveWood", groveWood);
		tag.m_128379_("BoundaryVisible", boundaryVisible);
		tag.m_128405_("DisplayedStock", displayedStock);
		tag.m_128405_("DisplayedCapacity", displayedCapacity);
		tag.m_128359_("DisplayedResource", displayedResource);
		if (PalFarmLayout.known(kind)) tag.m_128385_("FarmStages", farmStages);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
		structureId = tag.m_128461_("Structure");
		kind = tag.m_128461_("Kind");
		facing = tag.m_128461_("Facing");
		// Origin and Offset are used only when stored as longs (NBT type 4); otherwise they fall
		// back to BlockPos.f_121853_.
		origin = tag.m_128425_("Origin", 4) ? BlockPos.m_122022_(tag.m_128454_("Origin")) : BlockPos.f_121853_;
		offset = tag.m_128425_("Offset", 4) ? BlockPos.m_122022_(tag.m_128454_("Offset")) : BlockPos.f_121853_;
		anchor = tag.m_128471_("Anchor");
		// A stored int (NBT type 3) is clamped to 0–3, so 9 reads as 3.
		visualStage = tag.m_128425_("VisualStage", 3) ? Math.max(0, Math.min(3, tag.m_128451_("VisualStage")))
				// Without a stored stage, logging sites default to full and everything else to empty.
				: ("logging_site".equals(kind) ? 3 : 0);
		groveWood = "logging_site".equals(kind)
				? PalGroveVisualData.normalizedWood(tag.m_128461_("GroveWood")) : "oak";
		// An absent key means visible, matching the field's default.
		boundaryVisible = !tag.m_128441_("BoundaryVisible") || tag.m_128471_("BoundaryVisible");
		// Capacity is clamped first because the stock clamp depends on it: a stored stock of 50
		// with capacity 20 reads as 20.
		displayedCapacity = Math.max(0, Math.min(9999, tag.m_128451_("DisplayedCapacity")));
		displayedStock = tag.m_128441_("DisplayedStock")
				? Math.max(-1, Math.min(displayedCapacity, tag.m_128451_("DisplayedStock"))) : -1;
		displayedResource = tag.m_128461_("DisplayedResource");
		int[] stages = tag.m_128465_("FarmStages");
		// A wrong length or any value outside -1..7 discards the stored array and resets every
		// tile to -1.
		farmStages = stages.length == PalFarmLayout.CELL_COUNT
				&& java.util.Arrays.stream(stages).allMatch(stage -> stage >= -1 && stage <= 7)
				? stages : emptyFarmStages();
	}

	@Override public CompoundTag m_5995_() { return m_187482_(); }

	/**
	 * Builds the client-bound block entity data packet from this entity; m_58483_ delegates here.
	 */
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.m_195640_(this);
	}

	@Override
	public Packet<ClientGamePacketListener> m_58483_() {
		return getUpdatePacket();
	}
}
