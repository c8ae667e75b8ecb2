/*
 * Blends and converts wing poses held as column-major 3x3 axis matrices or as Euler degrees with
 * per-axis scale. orientation splits a matrix into column lengths and angles, and axes rebuilds a
 * matrix from them. blendAxes chains the two to interpolate between matrices, and local first
 * expresses a world matrix relative to a parent. blend interpolates whole maps of
 * PalElphidranSeatData.Wing key by key.
 */
package com.evbeza.common.player;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PalElphidranWingMath {
    public record Orientation(double[] rotation, double[] scale) {
    }

    private PalElphidranWingMath() {
    }

    /**
     * Clamped smoothstep: 0.25 maps to 0.15625 and 0.5 maps to 0.5, with zero slope at both ends.
     */
    public static double smooth(double progress) {
        double clamped = Math.max(0.0, Math.min(1.0, progress));
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    public static Map<String, PalElphidranSeatData.Wing> blend(
        Map<String, PalElphidranSeatData.Wing> start,
        Map<String, PalElphidranSeatData.Wing> end,
        double progress
    ) {
        Map<String, PalElphidranSeatData.Wing> blended = new LinkedHashMap<>();
        // Only keys present in end survive; a key missing from start blends end with itself and so
        // stays fixed.
        for (Map.Entry<String, PalElphidranSeatData.Wing> entry : end.entrySet()) {
            PalElphidranSeatData.Wing from = start.get(entry.getKey());
            PalElphidranSeatData.Wing to = entry.getValue();
            if (from == null) {
                from = to;
            }
            // worldAxes is null whenever end's is, is copied from end when only start's is null,
            // and is blended otherwise.
            blended.put(entry.getKey(), new PalElphidranSeatData.Wing(
                vector(from.position(), to.position(), progress),
                angles(from.rotation(), to.rotation(), progress),
                vector(from.scale(), to.scale(), progress),
                to.worldAxes() == null ? null
                    : from.worldAxes() == null ? to.worldAxes().clone()
                    : blendAxes(from.worldAxes(), to.worldAxes(), progress)));
        }
        // Map.copyOf returns an unmodifiable map.
        return Map.copyOf(blended);
    }

    public static double[] blendAxes(
        double[] start,
        double[] end,
        double progress
    ) {
        Orientation from = orientation(start);
        Orientation to = orientation(end);
        return axes(
            angles(from.rotation(), to.rotation(), progress),
            vector(from.scale(), to.scale(), progress));
    }

    /**
     * Returns the orientation of inverse(parent) * world, so world equals parent times the result;
     * a parent whose determinant is near zero is rejected.
     */
    public static Orientation local(double[] parent, double[] world) {
        double c00 = parent[0];
        double c10 = parent[3];
        double c20 = parent[6];
        double c01 = parent[1];
        double c11 = parent[4];
        double c21 = parent[7];
        double c02 = parent[2];
        double c12 = parent[5];
        double c22 = parent[8];
        double determinant = c00 * (c11 * c22 - c21 * c12)
            - c10 * (c01 * c22 - c21 * c02)
            + c20 * (c01 * c12 - c11 * c02);
        if (Math.abs(determinant) < 1.0e-12) {
            throw new IllegalArgumentException("Singular wing parent");
        }
        // Column-major inverse of the parent's 3x3 matrix
        double[] inverse = {
            (c11 * c22 - c21 * c12) / determinant,
            (c21 * c02 - c01 * c22) / determinant,
            (c01 * c12 - c11 * c02) / determinant,
            (c20 * c12 - c10 * c22) / determinant,
            (c00 * c22 - c20 * c02) / determinant,
            (c10 * c02 - c00 * c12) / determinant,
            (c10 * c21 - c20 * c11) / determinant,
            (c20 * c01 - c00 * c21) / determinant,
            (c00 * c11 - c10 * c01) / determinant
        };
        // Column-major product in which entry (row, column) sums inverse row times world column.
        double[] local = new double[9];
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                for (int index = 0; index < 3; index++) {
                    local[column * 3 + row] +=
                        inverse[index * 3 + row] * world[column * 3 + index];
                }
            }
        }
        return orientation(local);
    }

    /**
     * Inverts axes for the rotation order z * y * x. For example, the identity gives angles (0, 0,
     * 0) and scale (1, 1, 1), and a first column of (2, 0, 0) gives scale 2 for that axis.
     */
    public static Orientation orientation(double[] matrix) {
        double[] normalized = matrix.clone();
        double[] scale = new double[3];
        for (int column = 0; column < 3; column++) {
            int base = column * 3;
            scale[column] = Math.sqrt(matrix[base] * matrix[base]
                + matrix[base + 1] * matrix[base + 1]
                + matrix[base + 2] * matrix[base + 2]);
            if (scale[column] < 1.0e-12) {
                throw new IllegalArgumentException("Collapsed wing axis");
            }
            for (int row = 0; row < 3; row++) {
                normalized[base + row] /= scale[column];
            }
        }
        // Clamping keeps rounding error just past 1 out of asin, which would otherwise give NaN; y
        // stays within -90 to 90 degrees.
        double y = Math.asin(Math.max(-1.0, Math.min(1.0, -normalized[2])));
        double x;
        double z;
        if (Math.abs(Math.cos(y)) < 1.0e-6) {
            // Gimbal lock: fold the whole remaining rotation into x
            x = Math.atan2(-normalized[7], normalized[4]);
            z = 0;
        } else {
            x = Math.atan2(normalized[5], normalized[8]);
            z = Math.atan2(normalized[1], normalized[0]);
        }
        return new Orientation(new double[] {
            Math.toDegrees(x),
            Math.toDegrees(y),
            Math.toDegrees(z)
        }, scale);
    }

    /**
     * Builds Rz * Ry * Rx from degrees in column-major order, with column i multiplied by
     * scale[i]; zero angles give a diagonal of the scales.
     */
    public static double[] axes(double[] rotation, double[] scale) {
        double x = Math.toRadians(rotation[0]);
        double y = Math.toRadians(rotation[1]);
        double z = Math.toRadians(rotation[2]);
        double cx = Math.cos(x);
        double sx = Math.sin(x);
        double cy = Math.cos(y);
        double sy = Math.sin(y);
        double cz = Math.cos(z);
        double sz = Math.sin(z);
        return new double[] {
            cz * cy * scale[0], sz * cy * scale[0], -sy * scale[0],
            (cz * sy * sx - sz * cx) * scale[1],
            (sz * sy * sx + cz * cx) * scale[1],
            cy * sx * scale[1],
            (cz * sy * cx + sz * sx) * scale[2],
            (sz * sy * cx - cz * sx) * scale[2],
            cy * cx * scale[2]
        };
    }

    private static double[] vector(
        double[] start,
        double[] end,
        double progress
    ) {
        // Interpolates linearly per index; end must be at least as long as start.
        double[] value = new double[start.length];
        for (int index = 0; index < value.length; index++) {
            value[index] = start[index] + (end[index] - start[index]) * progress;
        }
        return value;
    }

    private static double[] angles(
        double[] start,
        double[] end,
        double progress
    ) {
        double[] value = new double[start.length];
        for (int index = 0; index < value.length; index++) {
            // atan2 wraps the difference into -180 to 180 so the shorter way is taken. For
            // example, 170 to -170 gives 180 at progress 0.5, and 190 at progress 1, since the
            // result is not wrapped again.
            double delta = Math.toRadians(end[index] - start[index]);
            value[index] = start[index] + Math.toDegrees(
                Math.atan2(Math.sin(delta), Math.cos(delta))) * progress;
        }
        return value;
    }
}
