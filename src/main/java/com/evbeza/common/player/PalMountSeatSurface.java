package com.evbeza.common.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the upper contact point of the back-support cuboids around the pelvis.
 */
public final class PalMountSeatSurface {
	/** Half extents of the pelvis footprint used to clip the support faces. **/
	public static final double HALF_WIDTH = 0.234375D;
	public static final double HALF_DEPTH = 0.1171875D;

	public record Point(double x, double y, double z) {
		public Point add(Point other) {
			return new Point(x + other.x, y + other.y, z + other.z);
		}

		public Point subtract(Point other) {
			return new Point(x - other.x, y - other.y, z - other.z);
		}

		public Point scale(double scalar) {
			return new Point(x * scalar, y * scalar, z * scalar);
		}

		double axis(int axis) {
			// Only X (0) and Z (2) are used by clipping; any other index reads Z.
			return axis == 0 ? x : z;
		}
	}

	public record Contact(Point pelvis, Point material) {
	}

	private PalMountSeatSurface() {
	}

	/** Rotates a point about the Y axis by the given yaw. **/
	public static Point rotate(Point local, double yawDegrees) {
		double yaw = Math.toRadians(yawDegrees);
		double c = Math.cos(yaw), s = Math.sin(yaw);
		// Positive yaw turns +Z toward -X, matching playerOrigin's offset direction.
		return new Point(c * local.x + s * local.z,
				local.y,
				-s * local.x + c * local.z);
	}

	/** Keeps the body within 85° of the head; past 50° the body turns a fifth of the way further. **/
	public static double bodyYaw(double previousBodyYaw, double headYaw) {
		// Example: body 0, head 100 gives delta 100, clamped to 85, so the body lands at 15; past
		// 50 it then moves 17 further, to 32.
		double delta = (headYaw - previousBodyYaw) % 360.0D;
		if (delta >= 180.0D) delta -= 360.0D;
		if (delta < -180.0D) delta += 360.0D;
		double clamped = Math.max(-85.0D, Math.min(85.0D, delta));
		double result = headYaw - clamped;
		// 2500 is 50 squared, so the extra fifth-turn applies only beyond 50 degrees either way.
		return clamped * clamped > 2500.0D ? result + clamped * 0.20D : result;
	}

	/** Clips every face of both cubes to the X/Z footprint around `center`
	 * and returns the highest surviving point. **/
	public static Contact contact(Point center, List<List<Point>> backSupports, double bodyYaw) {
		// Exactly two cubes of eight corners each are required; corner order must match FACES.
		if (backSupports.size() != 2) throw new IllegalArgumentException("Expected two reviewed back support cubes");
		Point best = null;
		for (List<Point> cube : backSupports) {
			if (cube.size() != 8) throw new IllegalArgumentException("Invalid support cube");
			// Corners are moved into the body frame so the footprint is an axis-aligned box around
			// the pelvis.
			List<Point> local = cube.stream().map(p -> rotate(p.subtract(center), -bodyYaw)).toList();
			for (int[] face : FACES) {
				List<Point> polygon = new ArrayList<>(4);
				for (int index : face) polygon.add(local.get(index));
				polygon = clip(polygon, 0, HALF_WIDTH, 1);
				polygon = clip(polygon, 0, -HALF_WIDTH, -1);
				polygon = clip(polygon, 2, HALF_DEPTH, 1);
				polygon = clip(polygon, 2, -HALF_DEPTH, -1);
				for (Point point : polygon) if (best == null || point.y > best.y) best = point;
			}
		}
		// No face reaching the footprint means the pelvis is not over either support.
		if (best == null) throw new IllegalStateException("Native pelvis lost its measured back support");
		Point rotated = rotate(best, bodyYaw).add(center);
		// The pelvis keeps the centre's X and Z and takes only the contact height.
		Point pelvis = new Point(center.x, rotated.y, center.z);
		return new Contact(pelvis, rotated);
	}

	private static List<Point> clip(List<Point> input, int axis, double limit, int side) {
		List<Point> output = new ArrayList<>(8);
		for (int index = 0; index < input.size(); index++) {
			Point from = input.get(index), to = input.get((index + 1) % input.size());
			// fromPast and toPast are signed distances past the limit; side flips the test, so
			// points with a value of 0 or less are on the kept side.
			double fromPast = (from.axis(axis) - limit) * side, toPast = (to.axis(axis) - limit) * side;
			if (fromPast <= 0.0D) output.add(from);
			// A crossing edge adds the point where it meets the limit; an endpoint lying on the
			// limit is kept once by the rule above.
			if (fromPast < 0.0D && toPast > 0.0D || toPast < 0.0D && fromPast > 0.0D)
				output.add(from.add(to.subtract(from).scale(fromPast / (fromPast - toPast))));
		}
		return output;
	}

	/** Applies a 3x4 affine matrix, translation in the last three entries, to one point. **/
	public static Point transform(double[] matrix, Point point) {
		if (matrix.length != 12) throw new IllegalArgumentException("Invalid seat matrix");
		// The matrix is column-major: entries 0-2, 3-6 and 6-8 are the X, Y and Z columns, and
		// 9-11 is the translation.
		return new Point(
				matrix[9] + matrix[0] * point.x + matrix[3] * point.y + matrix[6] * point.z,
				matrix[10] + matrix[1] * point.x + matrix[4] * point.y + matrix[7] * point.z,
				matrix[11] + matrix[2] * point.x + matrix[5] * point.y + matrix[8] * point.z);
	}

	/**
	 * Corner indices use bit 0 for Z, bit 1 for Y and bit 2 for X if the corners are listed in
	 * that order.
	 */
	private static final int[][] FACES = {
			{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4},
			{2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}
	};
}
