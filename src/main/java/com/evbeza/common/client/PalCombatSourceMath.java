/*
 * Pure static geometry helpers for PalCombatParticle, with no shared state. An immutable Point
 * supports add, scale, cross product and normalise, and a Basis holds a right and an up axis. On
 * top of these sit lifetime progress and size interpolation, even sphere sampling, camera-facing
 * and beam orientation, and quad corner ordering.
 */
package com.evbeza.common.client;

/** Client-only projection of Bedrock particle emitter transforms. */
public final class PalCombatSourceMath {
private PalCombatSourceMath() {}

public record Point(double x, double y, double z) {
    public Point add(Point other) {
        return new Point(x + other.x, y + other.y, z + other.z);
    }

    public Point scale(double amount) {
        return new Point(x * amount, y * amount, z * amount);
    }

    public Point cross(Point other) {
        return new Point(
                y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x);
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public Point normalized() {
        double length = Math.sqrt(lengthSquared());
        // Vectors of length 1e-10 or less normalise to zero, and callers detect this through
        // lengthSquared.
        return length > 1.0e-10 ? scale(1.0 / length) : new Point(0, 0, 0);
    }
}

public record Basis(Point right, Point up) {}

/** Applies one source translation to one spawned particle, not persistent emitter state. */
public static double translatedCoordinate(double center, double displacement) {
    return center + displacement;
}

/**
 * Reverse quads whose normal is visible to the camera.
 */
public static boolean reverseWinding(Point right, Point up, Point towardCamera) {
    // The quad is reversed when right × up points toward the camera, meaning the dot product is
    // positive.
    Point normal = right.cross(up);
    return normal.x * towardCamera.x + normal.y * towardCamera.y
            + normal.z * towardCamera.z > 0.0;
}

/** Maps a submission step to a corner index, walking the quad backwards when reversed. */
public static int cornerIndex(int step, boolean reversed) {
    if (step < 0 || step > 3) throw new IllegalArgumentException("Invalid quad corner");
    // Reversed order maps steps 0,1,2,3 to corners 0,3,2,1: the same start, walked the other way.
    return reversed && step > 0 ? 4 - step : step;
}

/** U column of a quad corner: 0 for corners 0 and 1, 1 for corners 2 and 3. */
public static int billboardU(int corner) {
    if (corner < 0 || corner > 3) throw new IllegalArgumentException("Invalid billboard corner");
    return corner < 2 ? 0 : 1;
}

public static float progress(float ageTicks, float sourceLifetimeSeconds) {
    if (!Float.isFinite(ageTicks) || !Float.isFinite(sourceLifetimeSeconds)
            || sourceLifetimeSeconds <= 0.0f) {
        throw new IllegalArgumentException("Invalid emitter lifetime");
    }
    // Progress is ticks over (20 × seconds), clamped to [0, 1]. For example, 30 ticks with a 2 s
    // life gives 0.75. A non-finite or non-positive life throws.
    return clamp(ageTicks / (20.0f * sourceLifetimeSeconds));
}

public static float size(float ageTicks, float sourceLifetimeSeconds,
        float start, float end, float spreadSize, float spread, float rampSeconds) {
    // Example: start 1, end 3, amount 0.5, spreadSize 1 and spread 0.4 give 2.4. The result never
    // falls below 0.
    float amount = progress(ageTicks, rampSeconds > 0.0f ? rampSeconds
            : sourceLifetimeSeconds);
    return Math.max(0.0f, start + (end - start) * amount + spreadSize * spread);
}

public static Point sphere(double azimuthSample, double verticalSample) {
    // A uniform height in [-1, 1] combined with a uniform azimuth gives points spread evenly over
    // the unit sphere.
    double angle = azimuthSample * Math.PI * 2.0;
    double vertical = verticalSample * 2.0 - 1.0;
    double horizontal = Math.sqrt(Math.max(0.0, 1.0 - vertical * vertical));
    return new Point(horizontal * Math.cos(angle), vertical,
            horizontal * Math.sin(angle));
}

public static Basis lookAt(Point cameraDirection, Point fallbackRight, float roll) {
    Point backward = cameraDirection.normalized();
    // Right is world up crossed with the backward direction. A vertical view makes it zero, so the
    // fallback, and then the x axis, take over.
    Point right = new Point(0, 1, 0).cross(backward);
    if (right.lengthSquared() < 1.0e-10) right = fallbackRight;
    right = right.normalized();
    if (right.lengthSquared() < 1.0e-10) right = new Point(1, 0, 0);
    Point up = backward.cross(right).normalized();
    if (up.lengthSquared() < 1.0e-10) up = new Point(0, 1, 0);
    double cos = Math.cos(roll);
    double sin = Math.sin(roll);
    // Both axes are rotated in their shared plane by the roll angle, given in radians.
    return new Basis(right.scale(cos).add(up.scale(sin)),
            up.scale(cos).add(right.scale(-sin)));
}

public static Point directionUp(Point direction) {
    Point axis = direction.normalized();
    // The axis component is removed from world up. A vertical axis leaves nothing, so z is used
    // instead.
    Point up = new Point(0, 1, 0).add(axis.scale(-axis.y));
    if (up.lengthSquared() < 1.0e-10) {
        up = new Point(0, 0, 1).add(axis.scale(-axis.z));
    }
    return up.normalized();
}

public static float yawDegrees(Point direction) {
    // Example: (-1, 0, 0) gives atan2(1, 0), which is 90 degrees, and (0, 0, 1) gives 0.
    return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
}

public static float pitchDegrees(Point direction) {
    return (float) Math.toDegrees(Math.atan2(direction.y,
            Math.hypot(direction.x, direction.z)));
}

private static float clamp(float value) {
    return Math.max(0.0f, Math.min(1.0f, value));
}
}
