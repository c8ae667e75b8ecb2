/*
 * Answers the spatial questions of climbing against a server level: ray casts capped at three
 * blocks, body and swept-path clearance, floor support, and recognition of full-cell vertical
 * faces as Wall planes. findWall and findAirLedge turn a position and yaw into an Attachment whose
 * anchor stands STAND_OFF in front of the face, and findAirLedge also requires a MantlePlan from
 * findMantle. findCorner plans a move onto the next face sideways. Every probe goes through ray,
 * wallFromHit and clearBody, so a non-finite value or a position in an unloaded area yields null
 * or false rather than a result.
 */
package com.evbeza.common.player.climb;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** World-space geometry queries for Pal climbing. */
final class ClimbGeometry {
	static final double SPEED = 0.11;
	static final double MANTLE_SPEED = 0.14;
	static final double RADIUS = 0.30;
	static final double HEIGHT = 1.80;
	static final double STAND_OFF = 0.34;
	static final double REACH = 0.80;
	static final double HAND_REACH = 1.85;
	static final double LIFT = 0;
	static final double SUCTION = 0.14;
	static final double ARRIVE = 0.10;
	static final double MANTLE_CLEAR = 0.06;
	private ClimbGeometry() { }

	/**
	 * A vertical face as a horizontal unit normal plus its signed offset along that normal, so
	 * dot(p) - plane is a point's distance in front of the face; for an east-facing face at x = 6
	 * the plane is 6, and a point at x = 6.34 is 0.34 in front.
	 */
	record Wall(Direction normal, double plane) {
		double dot(Vec3 point) {
			return normal.m_122429_() * point.f_82479_ + normal.m_122431_() * point.f_82481_;
		}
	}

	record MantlePlan(Vec3 lift, Vec3 land) { }

	record Attachment(Wall wall, Vec3 anchor, MantlePlan mantle) { }

	/**
	 * outer is true when the next face wraps round behind the current one; turn is the point
	 * aligned to both planes, and land is where the move ends.
	 */
	record CornerPlan(boolean outer, Wall wall, Vec3 turn, Vec3 land) { }

	static final class Space {
		private final ServerLevel level;
		private final ServerPlayer player;
		Space(ServerLevel level, ServerPlayer player) {
			this.level = level;
			this.player = player;
		}

		/**
		 * Gives only a block hit within length of origin; a non-finite input, a length outside 0
		 * to 3, a near-zero direction or an end in an unloaded position all give null.
		 */
		BlockHitResult ray(Vec3 origin, Vec3 direction, double length) {
			if (!finite(origin) || !finite(direction) || !Double.isFinite(length) || length < 0
				|| length > 3 || direction.m_82556_() < 1.0E-8) {
				return null;
			}
			Vec3 end = origin.m_82549_(direction.m_82541_().m_82490_(length));
			if (!level.m_46805_(BlockPos.m_274446_(origin))
				|| !level.m_46805_(BlockPos.m_274446_(end))) return null;
			BlockHitResult hit = level.m_45547_(new ClipContext(origin, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
			return hit.m_6662_() != HitResult.Type.BLOCK
				|| origin.m_82554_(hit.m_82450_()) > length + 1.0E-4 ? null : hit;
		}

		boolean clearBody(Vec3 feet) {
			if (!finite(feet)) return false;
			// All four corner columns of the hitbox must be loaded at both foot and head height
			// before the collision query runs.
			for (double x : new double[] {feet.f_82479_ - RADIUS, feet.f_82479_ + RADIUS})
				for (double z : new double[] {feet.f_82481_ - RADIUS, feet.f_82481_ + RADIUS}) {
					if (!level.m_46805_(BlockPos.m_274561_(x, feet.f_82480_, z))
						|| !level.m_46805_(BlockPos.m_274561_(x, feet.f_82480_ + HEIGHT, z))) return false;
				}
			// The box is shrunk by 0.001 on every side, so a body resting exactly on a floor or
			// touching a wall is not counted as colliding.
			AABB body = new AABB(feet.f_82479_ - RADIUS + 1.0E-3, feet.f_82480_ + 1.0E-3,
				feet.f_82481_ - RADIUS + 1.0E-3, feet.f_82479_ + RADIUS - 1.0E-3,
				feet.f_82480_ + HEIGHT - 1.0E-3, feet.f_82481_ + RADIUS - 1.0E-3);
			return level.m_45756_(player, body);
		}

		boolean clearPath(Vec3 from, Vec3 to) {
			if (!finite(from) || !finite(to)) return false;
			// Samples every 0.10 blocks with both ends included: a 0.25 move gives 3 steps and 4
			// samples, and anything over 3.2 blocks (more than 32 steps) is refused outright.
			int steps = Math.max(1, (int) Math.ceil(from.m_82554_(to) / 0.10));
			if (steps > 32) return false;
			for (int i = 0; i <= steps; i++)
				if (!clearBody(from.m_165921_(to, i / (double) steps))) return false;
			return true;
		}

		/** Support over the whole hit-box, not just at Pal's centre point. */
		Vec3 floorBelow(Vec3 feet, double drop) {
			double highest = Double.NEGATIVE_INFINITY;
			double edge = RADIUS - 0.001;
			// Casts down from a 3 by 3 grid across the footprint, starting 0.03 above the feet,
			// and keeps the highest upward face without fluid that lies between drop below and
			// 0.031 above the feet.
			for (double x : new double[] {-edge, 0, edge})
				for (double z : new double[] {-edge, 0, edge}) {
					Vec3 from = feet.m_82520_(x, 0.03, z);
					BlockHitResult hit = ray(from, new Vec3(0, -1, 0), drop + 0.04);
					if (hit == null || hit.m_82434_() != Direction.UP
						|| !level.m_8055_(hit.m_82425_()).m_60819_().m_76178_()) continue;
					double y = hit.m_82450_().f_82480_;
					if (Double.isFinite(y) && !(y > feet.f_82480_ + 0.031) && !(y < feet.f_82480_ - drop - 1.0E-3)) {
						highest = Math.max(highest, y);
					}
				}
			if (highest == Double.NEGATIVE_INFINITY) return null;
			// The result keeps the original x and z, sits 0.002 above the surface, and is dropped
			// if the body would not fit there.
			Vec3 land = new Vec3(feet.f_82479_, highest + 0.002, feet.f_82481_);
			return clearBody(land) ? land : null;
		}

		/** Accepts only a horizontal-facing, non-fluid face lying on its block's boundary. */
		Wall wallFromHit(BlockHitResult hit) {
			if (hit == null || !hit.m_82434_().m_122434_().m_122479_()) return null;
			BlockPos block = hit.m_82425_();
			BlockState state = level.m_8055_(block);
			if (state.m_60795_() || !state.m_60819_().m_76178_()) return null;
			Direction normal = hit.m_82434_();
			Vec3 at = hit.m_82450_();
			// Where the hit lies across its block on the normal's axis: 1 for a positive-facing
			// face and 0 for a negative one, so any face inside the block's cell misses by more
			// than 0.015 and is refused.
			double local = normal.m_122434_() == Direction.Axis.X
				? at.f_82479_ - block.m_123341_() : at.f_82481_ - block.m_123343_();
			double exterior = normal.m_122421_() == Direction.AxisDirection.POSITIVE ? 1 : 0;
			if (Math.abs(local - exterior) > 0.015) return null;
			return new Wall(normal,
				normal.m_122429_() * at.f_82479_ + normal.m_122431_() * at.f_82481_);
		}

		boolean sameWall(Wall first, Wall second) {
			// Planes with the same normal and within 0.02 of each other count as one wall, which
			// absorbs ray precision.
			return first != null && second != null && first.normal == second.normal
				&& Math.abs(first.plane - second.plane) < 0.02;
		}

		Vec3 align(Vec3 point, Wall wall) {
			// Moves the point along the normal only, to exactly STAND_OFF in front: from x = 6.5
			// against a plane at 6, the correction is -0.16, giving 6.34.
			double correction = wall.plane + STAND_OFF - wall.dot(point);
			return point.m_82520_(wall.normal.m_122429_() * correction, 0,
				wall.normal.m_122431_() * correction);
		}

		boolean faceAt(Vec3 position, Wall wall, double y) {
			int nx = wall.normal.m_122429_();
			int nz = wall.normal.m_122431_();
			// Probes at the centre and 0.22 to each side along the wall, casting 0.50 back into it
			// from the aligned point; one matching hit is enough.
			for (double side : new double[] {0, -RADIUS + 0.08, RADIUS - 0.08}) {
				Vec3 origin = align(position.m_82520_(-nz * side, 0, nx * side), wall);
				origin = new Vec3(origin.f_82479_, y, origin.f_82481_);
				BlockHitResult hit = ray(origin, new Vec3(-nx, 0, -nz), 0.50);
				if (sameWall(wall, wallFromHit(hit))) return true;
			}
			return false;
		}

		/** A block row counts only if the face is found near both its bottom and its top. */
		boolean fullRow(Vec3 position, Wall wall, int row) {
			return faceAt(position, wall, row + 0.15)
				&& faceAt(position, wall, row + 0.85);
		}

		boolean wallSupported(Vec3 position, Wall wall) {
			// Grip holds if the same wall is found at either 0.35 or 0.85 above the feet.
			return faceAt(position, wall, position.f_82480_ + 0.35)
				|| faceAt(position, wall, position.f_82480_ + 0.85);
		}

		/**
		 * Looks for a climbable wall ahead along the yaw, covering the current and the
		 * next block row, and aligns the body to the actual hit.
		 */
		Attachment findWall(Vec3 position, float yaw) {
			if (!finite(position) || !Float.isFinite(yaw)) return null;
			double angle = Math.toRadians(yaw);
			// Yaw 0 gives forward (0, 0, 1) and yaw 90 gives (-1, 0, 0); the sideways vector is
			// forward rotated a quarter turn in the horizontal plane.
			Vec3 forward = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
			Vec3 center = position.m_82520_(0, 0.70, 0);
			Vec3 left = new Vec3(forward.f_82481_, 0, -forward.f_82479_);
			for (double side : new double[] {0, -RADIUS + 0.08, RADIUS - 0.08}) {
				BlockHitResult hit = ray(center.m_82549_(left.m_82490_(side)), forward, REACH);
				Wall wall = wallFromHit(hit);
				// A dot product above -0.5 means the look direction is more than 60 degrees off
				// straight into the face, so that hit is skipped.
				if (wall == null || center.m_82554_(hit.m_82450_()) > REACH + 1.0E-4
					|| forward.m_82526_(new Vec3(wall.normal.m_122429_(), 0, wall.normal.m_122431_())) > -0.5) {
					continue;
				}
				double gap = wall.dot(position) - wall.plane;
				// The feet must start 0.28 to 0.8 in front of the plane, a band that contains the
				// 0.34 stand-off.
				if (gap < 0.27999999999999997 || gap > 0.8) continue;
				// The 0.01 bias puts feet at 63.995 into row 64; that row and the one above it
				// both need the face near their bottom and top.
				int row = (int) Math.floor(position.f_82480_ + 0.01);
				if (!fullRow(position, wall, row) || !fullRow(position, wall, row + 1)) continue;
				Vec3 anchor = align(position, wall);
				if (clearPath(position, anchor)) return new Attachment(wall, anchor, null);
			}
			return null;
		}

		/** Like findWall, probed from several heights, but only where a mantle onto the top is possible. */
		Attachment findAirLedge(Vec3 position, float yaw) {
			if (!finite(position) || !Float.isFinite(yaw)) return null;
			double angle = Math.toRadians(yaw);
			Vec3 forward = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
			Vec3 left = new Vec3(forward.f_82481_, 0, -forward.f_82479_);
			// Foot, waist, chest and head heights are tried, so a face covering only part of the
			// body's height can still be hit.
			for (double height : new double[] {0.05, 0.70, 1.20, 1.70}) {
				Vec3 center = position.m_82520_(0, height, 0);
				for (double side : new double[] {0, -RADIUS + 0.08, RADIUS - 0.08}) {
					BlockHitResult hit = ray(center.m_82549_(left.m_82490_(side)), forward, REACH);
					Wall wall = wallFromHit(hit);
					if (wall == null || center.m_82554_(hit.m_82450_()) > REACH + 1.0E-4
						|| forward.m_82526_(new Vec3(wall.normal.m_122429_(), 0, wall.normal.m_122431_()))
							> -0.5) continue;
					double gap = wall.dot(position) - wall.plane;
					if (gap < 0.27999999999999997 || gap > 0.8) continue;
					Vec3 anchor = align(position, wall);
					if (!clearPath(position, anchor)) continue;
					// No full-row check is made here; a hit becomes an attachment only together
					// with a mantle plan.
					MantlePlan mantle = findMantle(anchor, wall);
					if (mantle != null) return new Attachment(wall, anchor, mantle);
				}
			}
			return null;
		}

		MantlePlan findMantle(Vec3 position, Wall wall) {
			// 0.79 beyond the anchor, which stands 0.34 out, lands 0.45 past the face, over the
			// block behind it.
			Vec3 landingXZ = position.m_82520_(-wall.normal.m_122429_() * 0.79, 0,
				-wall.normal.m_122431_() * 0.79);
			// Rows from the feet up to HAND_REACH above are tried lowest first, each probing down
			// 1.01 from just over the row's top, so only a surface near row + 1 is found.
			for (int row = (int) Math.floor(position.f_82480_);
				row <= (int) Math.floor(position.f_82480_ + HAND_REACH); row++) {
				Vec3 land = floorBelow(new Vec3(landingXZ.f_82479_, row + 1.002,
					landingXZ.f_82481_), 1.01);
				if (land == null || land.f_82480_ < position.f_82480_ - 0.001
					|| land.f_82480_ > position.f_82480_ + HAND_REACH + 0.002) continue;
				Vec3 lift = new Vec3(position.f_82479_, land.f_82480_, position.f_82481_);
				// The climber rises straight up to landing height and then moves across; both
				// sweeps must be clear.
				if (clearPath(position, lift) && clearPath(lift, land)) return new MantlePlan(lift, land);
			}
			return null;
		}

		/** Pick the one wall plane reachable from this face in the first input's direction. */
		CornerPlan findCorner(Vec3 position, Wall wall, float inputX) {
			if (!finite(position) || !Float.isFinite(inputX)) return null;
			if (Math.abs(inputX) < 0.08F) return null;
			int nx = wall.normal.m_122429_();
			int nz = wall.normal.m_122431_();
			int sign = inputX > 0 ? 1 : -1;
			// t is the wall's sideways direction, signed by the input; the inner corner is tried
			// before the outer one.
			int tx = -nz * sign;
			int tz = nx * sign;
			for (boolean outer : new boolean[] {false, true}) {
				int expectedX = tx * (outer ? 1 : -1);
				int expectedZ = tz * (outer ? 1 : -1);
				// An inner face is sought straight along t and must face back against t; an outer
				// one is probed from 0.65 along t and 0.54 behind the face, casting back, and must
				// face along t.
				Vec3 origin = outer
					? position.m_82520_(tx * 0.65 - nx * 0.54,
						0, tz * 0.65 - nz * 0.54)
					: position;
				origin = new Vec3(origin.f_82479_, position.f_82480_ + 0.70, origin.f_82481_);
				BlockHitResult hit = ray(origin, new Vec3(outer ? -tx : tx, 0, outer ? -tz : tz), 1.20);
				Wall next = wallFromHit(hit);
				if (next == null || next.normal.m_122429_() != expectedX
					|| next.normal.m_122431_() != expectedZ) continue;
				// Aligning to both planes puts the turn point STAND_OFF in front of each face.
				Vec3 turn = align(align(position, wall), next);
				// Landing offset along the first wall's normal: away from it on an inner
				// corner, back around it on an outer one.
				double amount = outer ? -0.5900000000000001 : 0.35;
				Vec3 land = turn.m_82520_(nx * amount, 0, nz * amount);
				double retreat = 0.04300000000000004;
				// Progress of the turn point along t; a turn more than 0.043 behind, one over 0.85
				// away, or a landing without grip on the next wall is refused.
				double along = (turn.f_82479_ - position.f_82479_) * tx + (turn.f_82481_ - position.f_82481_) * tz;
				if (along < -retreat || position.m_82554_(turn) > 0.85
					|| !wallSupported(land, next)) continue;
				if (clearPath(position, turn) && clearPath(turn, land))
					return new CornerPlan(outer, next, turn, land);
			}
			return null;
		}
	}

	/** Horizontal input follows the wall's stored tangent, so it is yaw-independent. */
	static Vec3 climbDelta(float strafe, float forward, Wall wall) {
		// Inputs under 0.08 in magnitude are treated as zero.
		double x = Math.abs(strafe) < 0.08F ? 0 : strafe;
		double y = Math.abs(forward) < 0.08F ? 0 : forward;
		// Diagonal input is normalised so the speed never exceeds SPEED: strafe 1 and forward 1
		// give 0.11 / 1.414, about 0.078 per axis; strafe runs along the tangent (-nz, nx), so on
		// an east face it moves along +z.
		double speed = SPEED / Math.max(1, Math.hypot(x, y));
		return new Vec3(-wall.normal.m_122431_() * x * speed, y * speed,
			wall.normal.m_122429_() * x * speed);
	}

	static boolean finite(Vec3 point) {
		return point != null && Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_)
			&& Double.isFinite(point.f_82481_);
	}

	static Vec3 heading(Vec3 from, Vec3 to) {
		Vec3 diff = to.m_82546_(from);
		// Unit vector from the first point to the second, or null when they coincide.
		return diff.m_82556_() > 1.0E-12 ? diff.m_82541_() : null;
	}

	static float wallYaw(Wall wall) {
		// Yaw that looks into the wall: an east-facing normal gives 90 and a south-facing one 180,
		// matching the forward formula in findWall.
		return (float) Math.toDegrees(Math.atan2(wall.normal.m_122429_(), -wall.normal.m_122431_()));
	}

	static float wrapYaw(float yaw) {
		// Maps into [-180, 180): 190 becomes -170, -190 becomes 170, and 180 becomes -180.
		float wrapped = (yaw + 180) % 360;
		if (wrapped < 0) wrapped += 360;
		return wrapped - 180;
	}
}
