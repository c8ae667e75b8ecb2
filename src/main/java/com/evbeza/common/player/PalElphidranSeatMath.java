/*
 * Finds where a seated rider rests on a set of model cubes and derives rider sizes from a lean
 * angle. basis turns lean and body yaw into right, up and back axes. contact places each cube
 * corner in the right/back footprint plane, clips every face to a fixed rectangle there and keeps
 * the highest point it finds. The methods are static and share no state.
 */
package com.evbeza.common.player;

import java.util.List;

public final class PalElphidranSeatMath {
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
    }

    public record Basis(Point right, Point up, Point back) {
    }

    public record Contact(Point pelvis, Point material) {
    }

    /**
     * Each row is one face, made of the four corners that share bit 0, bit 1 or bit 2 of their
     * index, so each cube's eight corners must be ordered with the index bits choosing the side
     * along each edge direction.
     */
    private static final int[][] FACES = {
        {0,4,6,2}, {1,3,7,5}, {0,1,5,4},
        {2,6,7,3}, {0,2,3,1}, {4,5,7,6}
    };

    private PalElphidranSeatMath() {
    }

    /**
     * Turns the point about the world y axis; for example, (1, 0, 0) at 90 degrees becomes (0, 0,
     * -1).
     */
    public static Point yaw(Point point, double degrees) {
        double angle = Math.toRadians(degrees);
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        return new Point(point.x * cosine + point.z * sine,
            point.y,
            -point.x * sine + point.z * cosine);
    }

    public static Point pitch(Point point, double degrees) {
        double angle = Math.toRadians(degrees);
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        return new Point(point.x,
            point.y * cosine - point.z * sine,
            point.y * sine + point.z * cosine);
    }

    /**
     * Yaw is applied before pitch, so the lean always tilts about the world x axis rather than the
     * yawed right axis.
     */
    public static Basis basis(double leanDegrees, double bodyYawDegrees) {
        Point right = yaw(new Point(1, 0, 0), bodyYawDegrees);
        Point back = yaw(new Point(0, 0, 1), bodyYawDegrees);
        return new Basis(pitch(right, leanDegrees),
            pitch(new Point(0, 1, 0), leanDegrees),
            pitch(back, leanDegrees));
    }

    public static Contact contact(
        Point origin,
        List<List<Point>> cubes,
        double leanDegrees,
        double bodyYawDegrees
    ) {
        Basis axes = basis(leanDegrees, bodyYawDegrees);
        Point u = axes.right;
        Point v = axes.back;
        // This is zero when the footprint plane stands vertical; for example, a 90-degree lean at
        // zero yaw turns back into (0, -1, 0).
        double determinant = u.x * v.z - v.x * u.z;
        if (Math.abs(determinant) < 1.0e-8) {
            throw new IllegalArgumentException("Vertical native seat footprint");
        }

        double bestHeight = Double.NEGATIVE_INFINITY;
        double bestU = 0;
        double bestV = 0;
        double[][] polygon = new double[16][3];
        double[][] clipped = new double[16][3];
        for (List<Point> cube : cubes) {
            if (cube.size() != 8) {
                throw new IllegalArgumentException("Invalid back cube");
            }
            // Express each corner in the seat's (u, v) footprint plane plus its height above that plane
            double[][] local = new double[8][3];
            for (int i = 0; i < 8; i++) {
                Point delta = cube.get(i).subtract(origin);
                // Cramer's rule on the horizontal parts, so each corner equals origin + localU * u
                // + localV * v + (0, height, 0).
                double localU = (v.z * delta.x - v.x * delta.z) / determinant;
                double localV = (-u.z * delta.x + u.x * delta.z) / determinant;
                local[i][0] = localU;
                local[i][1] = localV;
                local[i][2] = delta.y - u.y * localU - v.y * localV;
            }
            for (int[] face : FACES) {
                int vertices = 4;
                for (int i = 0; i < 4; i++) {
                    System.arraycopy(local[face[i]], 0, polygon[i], 0, 3);
                }
                // Clip the face against the footprint rectangle, one edge at a time
                for (int plane = 0; plane < 4 && vertices > 0; plane++) {
                    // Planes 0 to 3 keep u <= 3.75, u >= -3.75, v <= 1.875 and v >= -1.875 in
                    // turn; a signed value of zero or below means inside.
                    int axis = plane / 2;
                    int sign = plane % 2 == 0 ? 1 : -1;
                    double bound = (axis == 0 ? 3.75 : 1.875) * sign;
                    int output = 0;
                    for (int i = 0; i < vertices; i++) {
                        double[] current = polygon[i];
                        double[] next = polygon[(i + 1) % vertices];
                        double currentInside = (current[axis] - bound) * sign;
                        double nextInside = (next[axis] - bound) * sign;
                        boolean currentIn = currentInside <= 0.0;
                        if (currentIn) {
                            System.arraycopy(current, 0, clipped[output++], 0, 3);
                        }
                        // Only strict crossings add a point; for example, u going from 3 to 5
                        // against 3.75 gives alpha 0.75 / 2.0 = 0.375 and a new vertex at u =
                        // 3.75.
                        if (currentInside < 0.0 && nextInside > 0.0
                            || nextInside < 0.0 && currentInside > 0.0) {
                            double alpha = currentInside / (currentInside - nextInside);
                            for (int key = 0; key < 3; key++) {
                                clipped[output][key] =
                                    current[key] + (next[key] - current[key]) * alpha;
                            }
                            output++;
                        }
                    }
                    // A convex quad gains at most one vertex per plane, so at most eight vertices
                    // need the 16 slots.
                    vertices = output;
                    double[][] swap = polygon;
                    polygon = clipped;
                    clipped = swap;
                }
                // Height is linear over a flat face, so the clipped maximum always lies at a
                // vertex.
                for (int i = 0; i < vertices; i++) {
                    if (polygon[i][2] > bestHeight) {
                        bestHeight = polygon[i][2];
                        bestU = polygon[i][0];
                        bestV = polygon[i][1];
                    }
                }
            }
        }
        // This is reached when no face overlaps the rectangle, including when the cube list is
        // empty.
        if (!Double.isFinite(bestHeight)) {
            throw new IllegalStateException("Elphidran rider lost back contact");
        }

        // By the decomposition above, material is the world position of the chosen point.
        Point pelvis = origin.add(new Point(0, bestHeight, 0));
        Point material = pelvis.add(u.scale(bestU)).add(v.scale(bestV));
        return new Contact(pelvis, material);
    }

    /**
     * Indices 0 to 8 hold a column-major 3x3 matrix and indices 9 to 11 hold the translation.
     */
    public static Point transform(double[] pose, Point point) {
        if (pose.length != 12) {
            throw new IllegalArgumentException("Invalid affine seat pose");
        }
        return new Point(
            pose[9] + pose[0] * point.x + pose[3] * point.y + pose[6] * point.z,
            pose[10] + pose[1] * point.x + pose[4] * point.y + pose[7] * point.z,
            pose[11] + pose[2] * point.x + pose[5] * point.y + pose[8] * point.z);
    }

    /**
     * When eyeHeight comes from riderEyeHeight at the same lean, the cosine terms cancel and y
     * becomes pelvisPixels.y / 16 - 0.4, up to rounding.
     */
    public static Point physicalOrigin(
        Point pelvisPixels,
        double leanDegrees,
        double eyeHeight
    ) {
        Point neckEye = pelvisPixels.scale(1.0 / 16.0)
            .add(basis(leanDegrees, 0).up.scale(0.703125));
        double neutralEyeFromNeck = 0.21281249999999996;
        return neckEye.add(new Point(0, neutralEyeFromNeck - eyeHeight, 0));
    }

    /**
     * Upright, this gives 0.4 + 0.703125 + 0.2128125 = 1.3159375.
     */
    public static double riderEyeHeight(double leanDegrees) {
        return 0.4 + 0.703125 * Math.cos(Math.toRadians(leanDegrees)) + 0.2128125;
    }

    public static double riderHeight(double leanDegrees) {
        return 0.4 + 0.703125 * Math.cos(Math.toRadians(leanDegrees)) + 0.46875;
    }

    /**
     * This grows from 0.6 upright to 2.00625 at a 90-degree lean.
     */
    public static double riderWidth(double leanDegrees) {
        return 0.6 + 1.40625 * Math.abs(Math.sin(Math.toRadians(leanDegrees)));
    }
}
