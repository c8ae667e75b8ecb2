/*
 * Loads structures.json once into the static DATA when the class initializes, then answers
 * geometry queries from it. These cover occupied cells and collision per kind and facing, access
 * boxes for hit tests, and station points for work pads, output, rest and stock. Farm kinds skip
 * the file for cells and the stock anchor and use PalFarmLayout instead. Station points are stored
 * relative to the origin, and at turns them into world positions. Any failure in load is rethrown
 * as IllegalStateException, so initialization of the class fails.
 */
package com.evbeza.common.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbeza.common.entity.PalDeerRules;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Canonical occupied cells and collision from {@code /data/palforge/base/structures.json}. */
public final class BaseStructureGeometry {
	/**
	 * A cell offset from the origin and its collision shape, built from the JSON boxes.
	 */
	public record Part(BlockPos offset, VoxelShape collision) {
	}

	/**
	 * Reserved pad, the body's aiming point, the target id and an optional yaw.
	 */
	public record WorkContact(Vec3 pad, Vec3 aim, String targetId, Float yaw) {
		public WorkContact(Vec3 pad, Vec3 aim, String targetId) {
			this(pad, aim, targetId, null);
		}
	}

	/**
	 * outward is a unit vector along X or Z, checked in load; clearance is added to half the body
	 * width.
	 */
	private record WorkTarget(String id, Vec3 point, Vec3 outward, double clearance) {
	}

	private record AccessTarget(Vec3 min, Vec3 max) {
		/**
		 * The hit is taken relative to the origin block's corner, with no 0.5 centring as in at,
		 * and each face is widened by 0.0625; for example, with max x 1.0, a hit at relative x
		 * 1.05 still counts.
		 */
		boolean contains(BlockPos origin, Vec3 hit) {
			double x = hit.f_82479_ - origin.m_123341_();
			double y = hit.f_82480_ - origin.m_123342_();
			double z = hit.f_82481_ - origin.m_123343_();
			double pad = 0.0625;
			return x >= min.f_82479_ - pad && x <= max.f_82479_ + pad
					&& y >= min.f_82480_ - pad && y <= max.f_82480_ + pad
					&& z >= min.f_82481_ - pad && z <= max.f_82481_ + pad;
		}
	}

	private record GeometryData(Map<String, Map<String, List<Part>>> parts,
			Map<String, List<AccessTarget>> accessTargets,
			Map<String, StationTargets> stationTargets) {
	}
	private record StationTargets(double recoveryMultiplier, Map<String, TargetRotation> rotations) {
	}
	private record TargetRotation(List<Vec3> workPads, List<WorkTarget> workTargets, Vec3 output,
			Vec3 rest, Vec3 restApproach, Vec3 stockAnchor) {
	}
	private static final GeometryData DATA = load();

	private BaseStructureGeometry() {
	}

	/**
	 * Farm kinds ignore facing; an unknown kind or facing gives an empty list.
	 */
	public static List<Part> parts(String kind, String facing) {
		// Farm tiles come from PalFarmLayout rather than structures.json.
		if (PalFarmLayout.known(kind)) {
			return PalFarmLayout.tiles();
		}
		return DATA.parts().getOrDefault(kind, Map.of()).getOrDefault(facing, List.of());
	}

	/**
	 * Returns the collision of the first part at this offset, otherwise Shapes.m_83040_.
	 */
	public static VoxelShape collision(String kind, String facing, BlockPos offset) {
		for (Part part : parts(kind, facing)) {
			if (part.offset().equals(offset)) {
				return part.collision();
			}
		}
		return Shapes.m_83040_();
	}

	/**
	 * True for kinds in the parts section and for farm kinds; a kind that appears only in
	 * stationTargets does not count.
	 */
	public static boolean known(String kind) { return DATA.parts().containsKey(kind) || PalFarmLayout.known(kind); }

	/** True when the hit lies within one of the structure's access boxes. */
	public static boolean hitsContainer(String kind, String facing, BlockPos origin, Vec3 hit) {
		// Access boxes are keyed by kind and facing joined with an underscore, for example
		// logging_site_north; a missing key never hits.
		for (AccessTarget target : DATA.accessTargets().getOrDefault(kind + "_" + facing, List.of())) {
			if (target.contains(origin, hit)) {
				return true;
			}
		}
		return false;
	}

	/** World position of the station's output anchor, or null for unknown stations. */
	public static Vec3 outputPad(String kind, String facing, BlockPos origin) {
		TargetRotation target = targetRotation(kind, facing);
		return target == null ? null : at(origin, target.output());
	}

	/** World centre of a static station's work pad, or null outside its range. */
	public static Vec3 workPad(String kind, String facing, BlockPos origin, int slot) {
		TargetRotation target = targetRotation(kind, facing);
		// Example: with two work pads, slots 0 and 1 resolve, while slot 2 or -1 gives null.
		return target == null || slot < 0 || slot >= target.workPads().size() ? null : at(origin, target.workPads().get(slot));
	}

	public static WorkContact workContact(String kind, String facing, BlockPos origin, int slot, double bodyWidth) {
		return workContact(kind, facing, origin, slot, bodyWidth, "");
	}

	/**
	 * Prefers the runtime-measured contact, then the configured work target, then the plain work pad.
	 */
	public static WorkContact workContact(String kind, String facing, BlockPos origin, int slot,
			double bodyWidth, String species) {
		TargetRotation target = targetRotation(kind, facing);
		// The body width must be finite, above 0 and at most 4; otherwise the method returns null
		// before any lookup.
		if (target == null || slot < 0 || !Double.isFinite(bodyWidth) || bodyWidth <= 0 || bodyWidth > 4) {
			return null;
		}
		// A contact from BaseWorkRuntime wins outright and keeps its own yaw; the other two paths
		// leave yaw null.
		BaseWorkRuntime.Contact independent = BaseWorkRuntime.contact(kind, species, facing, origin, slot);
		if (independent != null) {
			return new WorkContact(independent.pad(), independent.aim(), independent.target(), independent.yaw());
		}
		// Slots past the configured targets fall back to the bare work pad, aimed at Vec3.f_82478_
		// relative to the origin, or return null when the slot is past the pads too.
		if (slot >= target.workTargets().size()) {
			return slot >= target.workPads().size() ? null : new WorkContact(at(origin, target.workPads().get(slot)), at(origin, Vec3.f_82478_), "");
		}
		WorkTarget contact = target.workTargets().get(slot);
		// Deer at logging sites keep at least 2.11 blocks from the target and aim lower.
		boolean elk = "logging_site".equals(kind) && PalDeerRules.species(species);
		// Example: a body width of 1.2 and a clearance of 0.3 give a distance of 0.9, unless the
		// deer reach is larger.
		double distance = Math.max(bodyWidth / 2 + contact.clearance(), elk ? PalDeerRules.LOGGING_REACH : 0.0);
		Vec3 point = contact.point();
		Vec3 outward = contact.outward();
		// The pad keeps this slot's work pad height, so only X and Z move out along the normal.
		double walkY = slot < target.workPads().size() ? target.workPads().get(slot).f_82480_ : 0;
		// Example: point (1, 0, 0), outward (1, 0, 0) and distance 0.9 put the pad at relative x
		// 1.9 before at adds the origin.
		return new WorkContact(
				at(origin, new Vec3(point.f_82479_ + outward.f_82479_ * distance, walkY,
						point.f_82481_ + outward.f_82481_ * distance)),
				at(origin, elk ? new Vec3(point.f_82479_, PalDeerRules.LOGGING_CONTACT_HEIGHT, point.f_82481_) : point),
				contact.id());
	}

	/**
	 * Falls back to the output anchor when no restApproach was configured.
	 */
	public static Vec3 restApproach(String kind, String facing, BlockPos origin) {
		TargetRotation target = targetRotation(kind, facing);
		return target == null ? null
				: at(origin, target.restApproach() == null ? target.output() : target.restApproach());
	}

	public static Vec3 restAnchor(String kind, String facing, BlockPos origin) {
		TargetRotation target = targetRotation(kind, facing);
		return target != null && target.rest() != null ? at(origin, target.rest()) : null;
	}

	public static Vec3 stockAnchor(String kind, String facing, BlockPos origin) {
		if (PalFarmLayout.known(kind)) {
			// Farm kinds use a fixed point 2.25 above the origin block's base, centred on X and Z,
			// without reading station data.
			return at(origin, new Vec3(0, 2.25, 0));
		}
		TargetRotation target = targetRotation(kind, facing);
		return target != null && target.stockAnchor() != null ? at(origin, target.stockAnchor()) : null;
	}

	public static double recoveryMultiplier(String kind) {
		// Kinds without station data use 1.
		StationTargets target = DATA.stationTargets().get(kind);
		return target == null ? 1 : target.recoveryMultiplier();
	}

	private static TargetRotation targetRotation(String kind, String facing) {
		StationTargets target = DATA.stationTargets().get(kind);
		return target == null ? null : target.rotations().get(facing);
	}

	/**
	 * Centres X and Z on the origin block but not Y: origin (10, 64, -3) with relative (1, 0, 0)
	 * gives (11.5, 64, -2.5).
	 */
	private static Vec3 at(BlockPos origin, Vec3 relative) {
		return new Vec3(origin.m_123341_() + 0.5 + relative.f_82479_, origin.m_123342_() + relative.f_82480_,
				origin.m_123343_() + 0.5 + relative.f_82481_);
	}

	/**
	 * Parses the parts, accessTargets and stationTargets sections into immutable maps; any
	 * failure, including a missing resource, surfaces as IllegalStateException.
	 */
	private static GeometryData load() {
		String path = "/data/palforge/base/structures.json";
		try (InputStream input = BaseStructureGeometry.class.getResourceAsStream(path)) {
			if (input == null) throw new IllegalStateException("Missing " + path);
			JsonObject document = JsonParser.parseReader(new InputStreamReader(input,
					StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject root = document.getAsJsonObject("parts");
			Map<String, Map<String, List<Part>>> result = new HashMap<>();
			for (String kind : root.keySet()) {
				JsonObject rotations = root.getAsJsonObject(kind);
				Map<String, List<Part>> rot = new HashMap<>();
				for (String facing : rotations.keySet()) {
					List<Part> parts = new ArrayList<>();
					for (JsonElement candidate : rotations.getAsJsonArray(facing)) {
						JsonObject entry = candidate.getAsJsonObject();
						JsonArray point = entry.getAsJsonArray("offset");
						BlockPos offset = new BlockPos(point.get(0).getAsInt(),
								point.get(1).getAsInt(), point.get(2).getAsInt());
						VoxelShape collision = Shapes.m_83040_();
						for (JsonElement boxElement : entry.getAsJsonArray("boxes")) {
							JsonObject box = boxElement.getAsJsonObject();
							JsonArray min = box.getAsJsonArray("origin");
							JsonArray size = box.getAsJsonArray("size");
							// Box origins are shifted by 8 on X and Z, but not on Y, before the
							// box is built; for example, origin [-8, 0, -8] with size [16, 16, 16]
							// becomes 0..16 on each axis.
							double minX = min.get(0).getAsDouble() + 8, minY = min.get(1).getAsDouble(),
									minZ = min.get(2).getAsDouble() + 8;
							// Each box is merged into the part's collision, which starts from
							// Shapes.m_83040_.
							collision = Shapes.m_83110_(collision, Block.m_49796_(minX, minY, minZ,
									minX + size.get(0).getAsDouble(), minY + size.get(1).getAsDouble(),
									minZ + size.get(2).getAsDouble()));
						}
						parts.add(new Part(offset, collision.m_83296_()));
					}
					rot.put(facing, List.copyOf(parts));
				}
				result.put(kind, Map.copyOf(rot));
			}
			Map<String, List<AccessTarget>> access = new HashMap<>();
			for (String key : document.getAsJsonObject("accessTargets").keySet()) {
				List<AccessTarget> boxes = new ArrayList<>();
				for (JsonElement candidate : document.getAsJsonObject("accessTargets").getAsJsonArray(key)) {
					JsonObject box = candidate.getAsJsonObject();
					boxes.add(new AccessTarget(vec3(box.getAsJsonArray("min")), vec3(box.getAsJsonArray("max"))));
				}
				access.put(key, List.copyOf(boxes));
			}
			Map<String, StationTargets> stations = new HashMap<>();
			JsonObject stationRoot = document.getAsJsonObject("stationTargets");
			for (String kind : stationRoot.keySet()) {
				JsonObject station = stationRoot.getAsJsonObject(kind);
				Map<String, TargetRotation> rotations = new HashMap<>();
				for (String facing : station.getAsJsonObject("rotations").keySet()) {
					JsonObject target = station.getAsJsonObject("rotations").getAsJsonObject(facing);
					List<Vec3> pads = new ArrayList<>();
					for (JsonElement element : target.getAsJsonArray("workPads")) {
						pads.add(vec3(element.getAsJsonArray()));
					}
					List<WorkTarget> contacts = new ArrayList<>();
					if (target.has("workTargets")) {
						for (JsonElement element : target.getAsJsonArray("workTargets")) {
							JsonObject contact = element.getAsJsonObject();
							Vec3 outward = vec3(contact.getAsJsonArray("outward"));
							// The normal must be flat and axis-aligned, with Y zero and |x| + |z|
							// exactly 1, so (1, 0, 0) passes and (0.6, 0, 0.8) fails.
							if (outward.f_82480_ != 0 || Math.abs(outward.f_82479_) + Math.abs(outward.f_82481_) != 1) {
								throw new IllegalArgumentException("Invalid work normal for " + kind);
							}
							contacts.add(new WorkTarget(contact.get("id").getAsString(),
									vec3(contact.getAsJsonArray("point")), outward,
									contact.get("clearance").getAsDouble()));
						}
					}
					// Targets are optional, but when present there must be one per work pad, so a
					// slot index addresses both lists.
					if (!contacts.isEmpty() && contacts.size() != pads.size()) {
						throw new IllegalArgumentException("Work contact count differs from slots for " + kind);
					}
					// outputAnchor is required, while the rest, rest approach and stock anchors
					// stay null when absent.
					rotations.put(facing, new TargetRotation(List.copyOf(pads), List.copyOf(contacts),
							vec3(target.getAsJsonArray("outputAnchor")),
							target.has("restAnchor") ? vec3(target.getAsJsonArray("restAnchor")) : null,
							target.has("restApproach") ? vec3(target.getAsJsonArray("restApproach")) : null,
							target.has("stockAnchor") ? vec3(target.getAsJsonArray("stockAnchor")) : null));
				}
				// recoveryMultiplier is required for every station.
				stations.put(kind, new StationTargets(station.get("recoveryMultiplier").getAsDouble(),
						Map.copyOf(rotations)));
			}
			return new GeometryData(Map.copyOf(result), Map.copyOf(access), Map.copyOf(stations));
		} catch (Exception exception) {
			throw new IllegalStateException("Cannot read canonical base geometry", exception);
		}
	}

	private static Vec3 vec3(JsonArray values) {
		return new Vec3(values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble());
	}
}
