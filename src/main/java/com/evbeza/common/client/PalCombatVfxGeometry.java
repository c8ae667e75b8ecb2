/*
 * Builds attack-effect meshes as a stream of vertices pushed to a Sink. They are laid out in a
 * frame spanned by the caller's right and up vectors plus their cross product as the depth normal.
 * draw clamps progress, takes alpha from the phase envelope and picks a shape by phase: column and
 * trail ribbons, a shrinking charge ring, a per-element impact burst, or otherwise an expanding
 * ring with a glow. Every helper emits vertices in runs of four, with alpha falling to zero on
 * outer edges so shapes feather out. Low mode lowers segment and piece counts and skips some
 * secondary layers.
 */
package com.evbeza.common.client;

/**
 * Camera-local geometry for attack VFX; the origin is the visual source.
 */
final class PalCombatVfxGeometry {

    /**
     * Immutable vector; every operation returns a new Point and leaves both operands unchanged.
     */
    record Point(double x, double y, double z) {
        static final Point ZERO = new Point(0, 0, 0);

        Point add(Point p) { return new Point(x + p.x, y + p.y, z + p.z); }

        Point subtract(Point p) { return new Point(x - p.x, y - p.y, z - p.z); }

        Point scale(double s) { return new Point(x * s, y * s, z * s); }

        /**
         * Right-handed cross product, for example (1,0,0) × (0,1,0) gives (0,0,1).
         */
        Point cross(Point p) {
            return new Point(y * p.z - z * p.y, z * p.x - x * p.z,
                    x * p.y - y * p.x);
        }

        double length() { return Math.sqrt(x * x + y * y + z * z); }

        /**
         * Returns the fallback instead of dividing when the length is below 1e-8, so zero-length
         * or degenerate directions never turn into NaN or infinite vectors.
         */
        Point normalized(Point fallback) {
            double len = length();
            return len < 1.0e-8 ? fallback : scale(1.0 / len);
        }
    }

    /**
     * Receives each vertex with a packed colour int and an alpha. Zero alpha marks the feathered
     * outer edges.
     */
    @FunctionalInterface
    interface Sink {
        void vertex(Point point, int color, float alpha);
    }

    private final Sink sink;
    private final Point right;
    private final Point up;
    private final Point normal;

    private PalCombatVfxGeometry(Sink sink, Point right, Point up) {
        this.sink = sink;
        this.right = right;
        this.up = up;
        // right × up gives the depth axis used for out-of-plane offsets. It is unit length only
        // when right and up are perpendicular unit vectors.
        normal = right.cross(up);
    }

    /**
     * Static entry point that builds a fresh mesh per call. direction is used only by the column
     * and trail phases.
     */
    static void draw(Sink sink, Point right, Point up, Point direction,
            PalCombatVfxStyle.Element element, PalCombatVfxStyle.Phase phase,
            float radius, float progress, float angle, boolean low) {
        final float p = Math.max(0, Math.min(1, progress));
        final float alpha = PalCombatVfxStyle.envelope(phase, p);
        // Frames whose envelope is practically invisible emit no vertices at all.
        if (alpha <= 0.001f) return;
        PalCombatVfxGeometry mesh = new PalCombatVfxGeometry(sink, right, up);
        final int segments = low ? 12 : 24;

        // A column spans the whole direction vector, centred on the origin from -0.5 to +0.5 of
        // it. It is drawn as a wide faint ribbon (twice the radius, 18% alpha) under a narrow
        // bright core.
        if (phase == PalCombatVfxStyle.Phase.COLUMN) {
            if (direction.length() < 1.0e-6) return;
            Point start = direction.scale(-0.5);
            Point end = direction.scale(0.5);
            mesh.ribbon(start, end, radius * 2.0, element.color, alpha * 0.18f);
            mesh.ribbon(start, end, radius * 0.5, element.core, alpha * 0.8f);
            return;
        }

        if (phase == PalCombatVfxStyle.Phase.TRAIL) {
            if (direction.length() > 1.0e-6) {
                // The tail points opposite to travel and lengthens with progress: radius 1 at p
                // 0.5 gives 1 × (3 + 1) = 4 units behind the source. The core ribbon covers the
                // nearest 65% of it.
                Point tail = direction.normalized(right)
                        .scale(-radius * (3.0f + p * 2.0f));
                mesh.ribbon(tail, Point.ZERO, radius * 0.7, element.color,
                        alpha * 0.42f);
                mesh.ribbon(tail.scale(0.65), Point.ZERO, radius * 0.18,
                        element.core, alpha * 0.8f);
            } else {
                // Without a usable direction, the trail becomes a partial arc of 1.3π radians. Its
                // radius grows from 0.6 to 1.6 radius over the phase, drawn with half the
                // segments.
                mesh.ring(radius * (0.6 + p), radius * 0.15, angle, Math.PI * 1.3,
                        right, up, element.color, alpha * 0.45f, segments / 2);
            }
            return;
        }

        if (phase == PalCombatVfxStyle.Phase.CHARGE) {
            // The charge ring contracts from 1.25 radius at p 0 to 0.45 radius at p 1 while
            // spinning forward.
            final double r = radius * (1.25 - p * 0.8);
            mesh.ring(r, radius * 0.055, angle + p * 2.6, Math.PI * 1.5,
                    right, up, element.color, alpha * 0.75f, segments);
            if (!low) {
                // The second ring lies in the plane of right and up×0.45 + normal×0.893, a
                // near-unit axis tilted roughly 63 degrees out of the screen plane. It spins the
                // opposite way to the first ring.
                mesh.ring(r * 0.78, radius * 0.035, -angle - p * 3.2,
                        Math.PI * 1.25, right,
                        up.scale(0.45).add(mesh.normal.scale(0.893)),
                        element.core, alpha * 0.48f, segments);
            }
            mesh.glow(radius * (0.12 + p * 0.24), element.color, alpha * 0.18f, segments);
            return;
        }

        if (phase == PalCombatVfxStyle.Phase.IMPACT) {
            mesh.impact(element, radius, p, angle, alpha, low, segments);
            return;
        }

        // Any other phase draws a full ring that expands from 0.28 to 1.18 radius. Its thickness
        // shrinks to zero at p 1, and it sits over a faint core glow.
        final double expansion = 0.28 + p * 0.9;
        final double r = radius * expansion;
        mesh.ring(r, radius * 0.065 * (1.0f - p), angle, Math.PI * 2.0, right, up,
                element.color, alpha * 0.8f, segments);
        mesh.glow(radius * (0.24 + p * 0.35), element.core, alpha * 0.16f, segments);
    }

    private void impact(PalCombatVfxStyle.Element element, float radius,
            float p, float angle, float alpha, boolean low, int segments) {
        // The square root makes the burst expand fast early: r is 0.4 radius at p 0, 0.79 radius
        // at p 0.25 and 1.18 radius at p 1.
        final double r = radius * (0.4 + 0.78 * Math.sqrt(p));
        // These fixed axes treat y as vertical and x/z as the ground, independent of the camera
        // frame. They are used for rising plumes and ground rings.
        Point worldUp = new Point(0, 1, 0);
        Point groundRight = new Point(1, 0, 0);
        Point groundForward = new Point(0, 0, 1);
        switch (element) {
            // Fire stacks three camera-facing glows, raising the smaller ones, then adds flame
            // tongues and a flat ground ring.
            case FIRE -> {
                glowAt(Point.ZERO, r * 0.86, right, up, 0xf23d12, alpha * 0.52f, segments);
                glowAt(worldUp.scale(r * 0.2), r * 0.63, right, up, 0xff932b,
                        alpha * 0.72f, segments);
                glowAt(worldUp.scale(r * 0.12), r * 0.29, right, up, element.core,
                        alpha * 0.9f, segments / 2);
                final int tongues = low ? 3 : 6;
                for (int i = 0; i < tongues; i++) {
                    double ring = angle + Math.PI * 2.0 * i / tongues;
                    // Tongues spread in the plane of right and normal, so they fan sideways and in
                    // depth rather than across the screen. Alternate tongues reach farther, and
                    // heights cycle with i % 3.
                    Point radial = right.scale(Math.cos(ring)).add(normal.scale(Math.sin(ring)));
                    Point base = radial.scale(r * 0.22);
                    Point tip = radial.scale(r * (0.72 + 0.2 * (i % 2)))
                            .add(worldUp.scale(r * (1.05 + 0.2 * (i % 3) + p * 0.7)));
                    // The curvature pulls each tongue's middle back toward the centre.
                    plume(base, tip, radial.scale(-r * 0.3), r * 0.25,
                            0xff6a1f, alpha * 0.78f, low ? 3 : 5);
                    if (!low) {
                        plume(base, tip.scale(0.8), radial.scale(-r * 0.15),
                                r * 0.09, element.core, alpha * 0.72f, 4);
                    }
                }
                ring(r * 1.1, r * 0.11, 0.0, Math.PI * 2.0, groundRight,
                        groundForward, element.color, alpha * 0.5f, segments);
            }
            // Water lays a ring on the ground, then raises jets with an upward bow and a droplet
            // kite above each crest.
            case WATER -> {
                glowAt(Point.ZERO, r * 0.52, right, up, element.core, alpha * 0.48f, segments);
                ring(r, r * 0.16, angle, Math.PI * 2.0, groundRight, groundForward,
                        element.color, alpha * 0.72f, segments);
                final int jets = low ? 4 : 7;
                for (int i = 0; i < jets; i++) {
                    double ring = angle + Math.PI * 2.0 * i / jets;
                    Point radial = right.scale(Math.cos(ring)).add(normal.scale(Math.sin(ring)));
                    // Crest height falls from +0.25 r at p 0 to -0.1 r at p 1, so the jets slump
                    // as the splash ends.
                    Point crest = radial.scale(r * 1.25)
                            .add(worldUp.scale(r * (0.25 - p * 0.35)));
                    plume(radial.scale(r * 0.1), crest,
                            worldUp.scale(r * 0.95), r * 0.14,
                            element.color, alpha * 0.84f, low ? 3 : 5);
                    Point droplet = crest.add(worldUp.scale(r * 0.16));
                    diamond(droplet, droplet.add(worldUp.scale(r * 0.19)),
                            right.scale(r * 0.065), element.core, alpha * 0.9f);
                }
            }
            // Ice and ground fan shards out in the screen plane. Each shard has a broad coloured
            // kite and a thin core kite.
            case ICE, GROUND -> {
                final boolean ice = element == PalCombatVfxStyle.Element.ICE;
                glowAt(Point.ZERO, r * 0.7, right, up, element.color,
                        ice ? alpha * 0.36f : alpha * 0.28f, segments);
                final int shards = low ? 4 : 8;
                for (int i = 0; i < shards; i++) {
                    double ring = angle + Math.PI * 2.0 * i / shards;
                    Point radial = right.scale(Math.cos(ring)).add(up.scale(Math.sin(ring)));
                    Point side = right.scale(-Math.sin(ring)).add(up.scale(Math.cos(ring)));
                    // (i % 3 - 1) cycles through -1, 0 and 1, staggering shard bases by 0.18 r in
                    // depth.
                    Point base = radial.scale(r * 0.2)
                            .add(normal.scale((i % 3 - 1) * r * 0.18));
                    // Ground shard tips sink by p² × radius, using the unscaled radius. Ice tips
                    // stay level and reach farther with narrower kites.
                    Point tip = radial.scale(r * (ice ? 1.25 : 0.9))
                            .add(worldUp.scale(ice ? 0.0 : -p * p * radius));
                    diamond(base, tip, side.scale(r * (ice ? 0.15 : 0.22)),
                            element.color, alpha * 0.92f);
                    diamond(base.add(side.scale(r * 0.02)), tip,
                            side.scale(r * 0.055), element.core, alpha * 0.8f);
                    if (!low && !ice) {
                        glowAt(tip, r * 0.23, right, up, 0x856449,
                                alpha * 0.28f, 8);
                    }
                }
            }
            // Electric draws bolts of four joined segments over a two-layer glow.
            case ELECTRIC -> {
                glowAt(Point.ZERO, r * 0.45, right, up, element.color,
                        alpha * 0.55f, segments);
                glowAt(Point.ZERO, r * 0.18, right, up, element.core,
                        alpha * 0.95f, segments / 2);
                final int bolts = low ? 4 : 7;
                for (int i = 0; i < bolts; i++) {
                    double ring = angle + Math.PI * 2.0 * i / bolts;
                    Point radial = right.scale(Math.cos(ring)).add(up.scale(Math.sin(ring)));
                    Point side = right.scale(-Math.sin(ring)).add(up.scale(Math.cos(ring)));
                    Point previous = radial.scale(r * 0.12);
                    for (int j = 1; j <= 4; j++) {
                        // Joints alternate +0.16 r and -0.16 r sideways, and the fourth joint
                        // returns to the centreline at 4 × 0.34 = 1.36 r. sin(j + i) jitters each
                        // joint in depth.
                        double offset = (j == 4) ? 0.0 : ((j % 2 == 0) ? -0.16 : 0.16);
                        Point next = radial.scale(r * j * 0.34)
                                .add(side.scale(offset * r))
                                .add(normal.scale(Math.sin(j + i) * r * 0.1));
                        ribbon(previous, next, r * 0.095, element.color, alpha * 0.58f);
                        ribbon(previous, next, r * 0.028, element.core, alpha * 0.95f);
                        // Only the third joint sprouts a side branch, and only in full-detail
                        // mode.
                        if (!low && j == 3) {
                            Point branch = next.add(side.scale(r * 0.34))
                                    .add(radial.scale(r * 0.2));
                            ribbon(next, branch, r * 0.02, element.core, alpha * 0.8f);
                        }
                        previous = next;
                    }
                }
            }
            case GRASS -> {
                glowAt(Point.ZERO, r * 0.56, right, up, element.color, alpha * 0.4f, segments);
                final int leaves = low ? 4 : 7;
                for (int i = 0; i < leaves; i++) {
                    // Adding p × 0.6 makes the whole leaf fan rotate by up to 0.6 radians over the
                    // impact.
                    double ring = angle + Math.PI * 2.0 * i / leaves + p * 0.6;
                    Point radial = right.scale(Math.cos(ring)).add(up.scale(Math.sin(ring)));
                    Point side = right.scale(-Math.sin(ring)).add(up.scale(Math.cos(ring)));
                    Point stem = radial.scale(r * 0.3);
                    // Leaf tips lean 0.2 r along the normal, each drawn as a kite with a thin
                    // midrib ribbon.
                    Point tip = radial.scale(r * 1.2).add(normal.scale(r * 0.2));
                    diamond(stem, tip, side.scale(r * 0.23), element.color, alpha * 0.88f);
                    ribbon(stem, tip, r * 0.027, element.core, alpha * 0.8f);
                }
            }
            // Dark and dragon trace spiral coils in small steps.
            case DARK, DRAGON -> {
                final boolean dark = element == PalCombatVfxStyle.Element.DARK;
                glowAt(Point.ZERO, r * 0.68, right, up, element.color, alpha * 0.5f, segments);
                glowAt(Point.ZERO, r * 0.27, right, up,
                        dark ? 0x552086 : element.core, alpha * 0.78f, segments / 2);
                final int coils = low ? 3 : 5;
                for (int i = 0; i < coils; i++) {
                    Point previous = Point.ZERO;
                    Point previousSide = Point.ZERO;
                    float previousAlpha = 0f;
                    final int steps = low ? 7 : 10;
                    for (int j = 0; j <= steps; j++) {
                        double t = j / (double) steps;
                        // Dark coils wind backwards and inwards, from 1.25 r to 0.25 r. Dragon
                        // coils wind forwards and outwards, from 0.12 r to 1.42 r.
                        double turn = dark ? -2.5 : 2.0;
                        double ring = angle + Math.PI * 2.0 * i / coils
                                + t * turn + p;
                        double reach = r * (dark ? 1.25 - t : 0.12 + t * 1.3);
                        Point radial = right.scale(Math.cos(ring)).add(up.scale(Math.sin(ring)));
                        Point side = right.scale(-Math.sin(ring)).add(up.scale(Math.cos(ring)));
                        Point next = radial.scale(reach)
                                .add(normal.scale(Math.sin(t * Math.PI) * r * 0.38));
                        // Approximate tangent of the spiral at this step. Crossing it with the
                        // normal below gives a sideways offset for the stroke width.
                        Point tangent = radial.scale(r * (dark ? -1.0 : 1.3))
                                .add(side.scale(reach * turn))
                                .add(normal.scale(Math.cos(t * Math.PI) * Math.PI * r * 0.38));
                        // The taper is zero at both ends and peaks mid-coil, so width and alpha
                        // both fade in and out along each coil.
                        double taper = (j == 0 || j == steps)
                                ? 0.0 : Math.pow(Math.sin(t * Math.PI), 0.65);
                        Point offset = tangent.cross(normal).normalized(right)
                                .scale(r * 0.15 * (1.0 - t * 0.55) * taper);
                        float thisAlpha = alpha * 0.7f * (float) taper;
                        // The first step only seeds previous, previousSide and previousAlpha,
                        // because a segment needs two ends.
                        if (j > 0) {
                            featheredSegment(previous, next, previousSide, offset,
                                    element.color, previousAlpha, thisAlpha);
                            if (!low) {
                                // Full detail overlays a narrower core stroke with proportionally
                                // raised alpha on the same path.
                                featheredSegment(previous, next,
                                        previousSide.scale(0.23333333333333336),
                                        offset.scale(0.23333333333333336), element.core,
                                        previousAlpha * 1.2142857f,
                                        thisAlpha * 1.2142857f);
                            }
                        }
                        previous = next;
                        previousSide = offset;
                        previousAlpha = thisAlpha;
                    }
                }
            }
            // Elements without their own style get a ring, a core glow and straight rays from 0.42
            // r to 1.1 r.
            default -> {
                ring(r, r * 0.08, angle, Math.PI * 2.0, right, up, element.color,
                        alpha * 0.65f, segments);
                glowAt(Point.ZERO, r * 0.3, right, up, element.core,
                        alpha * 0.42f, segments / 2);
                final int rays = low ? 4 : 6;
                for (int i = 0; i < rays; i++) {
                    double ring = angle + Math.PI * 2.0 * i / rays;
                    Point radial = right.scale(Math.cos(ring)).add(up.scale(Math.sin(ring)));
                    Point side = right.scale(-Math.sin(ring)).add(up.scale(Math.cos(ring)));
                    diamond(radial.scale(r * 0.42), radial.scale(r * 1.1),
                            side.scale(r * 0.065), element.core, alpha * 0.75f);
                }
            }
        }
    }

    /**
     * Draws a curved stroke whose path is base + t·(tip − base) + curvature·sin(tπ). The curvature
     * fully displaces the middle but neither end.
     */
    private void plume(Point base, Point tip, Point curvature, double width,
            int color, float alpha, int sections) {
        Point previous = base;
        // The starting side direction uses the path's derivative at t 0, (tip − base) +
        // π·curvature, so the stroke's first edge is perpendicular to its start.
        Point previousSide = tip.subtract(base).add(curvature.scale(Math.PI))
                .cross(normal).normalized(right).scale(width);
        float previousAlpha = alpha;
        for (int i = 1; i <= sections; i++) {
            double t = i / (double) sections;
            Point next = base.add(tip.subtract(base).scale(t))
                    .add(curvature.scale(Math.sin(t * Math.PI)));
            Point side = tip.subtract(base)
                    .add(curvature.scale(Math.PI * Math.cos(t * Math.PI)))
                    .cross(normal).normalized(right)
                    .scale(width * Math.pow(1.0 - t, 0.8));
            // Width falls as (1 − t)^0.8 and alpha as (1 − t)^0.65, reaching zero at the tip. At t
            // 0.5 they are about 57% width and 64% alpha.
            float tipAlpha = alpha * (float) Math.pow(1.0 - t, 0.65);
            featheredSegment(previous, next, previousSide, side, color,
                    previousAlpha, tipAlpha);
            previous = next;
            previousSide = side;
            previousAlpha = tipAlpha;
        }
    }

    /**
     * Fans slices around center in the plane of axisA and axisB. Each slice emits centre, two rim
     * points and centre again to keep the four-vertex pattern. The rim alpha is zero, so the glow
     * fades outward.
     */
    private void glowAt(Point center, double radius, Point axisA, Point axisB,
            int color, float alpha, int sides) {
        for (int i = 0; i < sides; i++) {
            double first = Math.PI * 2.0 * i / sides;
            double second = Math.PI * 2.0 * (i + 1) / sides;
            sink.vertex(center, color, alpha);
            sink.vertex(center.add(axisA.scale(Math.cos(first) * radius))
                    .add(axisB.scale(Math.sin(first) * radius)), color, 0f);
            sink.vertex(center.add(axisA.scale(Math.cos(second) * radius))
                    .add(axisB.scale(Math.sin(second) * radius)), color, 0f);
            sink.vertex(center, color, alpha);
        }
    }

    private void ring(double radius, double thickness, double angle,
            double length, Point side, Point height, int color, float alpha,
            int sides) {
        Point outer = side.scale(Math.cos(angle)).add(height.scale(Math.sin(angle)));
        Point previous = outer.scale(radius);
        Point previousSide = outer.scale(thickness);
        // Only an arc of 2π, within 1e-6, counts as closed and keeps uniform alpha.
        boolean closed = Math.abs(length - Math.PI * 2.0) < 1.0e-6;
        float previousAlpha = closed ? alpha : 0f;
        for (int i = 1; i <= sides; i++) {
            double facing = angle + length * i / sides;
            outer = side.scale(Math.cos(facing)).add(height.scale(Math.sin(facing)));
            Point next = outer.scale(radius);
            Point offset = outer.scale(thickness);
            // Open arcs fade as sin(π·i/sides): zero at both ends and full at the midpoint, for
            // example i 6 of 12.
            float nextAlpha = closed ? alpha : alpha * (float) Math.sin(Math.PI * i / sides);
            // The offset runs along the radial direction, so the band feathers both inward and
            // outward from the radius.
            featheredSegment(previous, next, previousSide, offset, color,
                    previousAlpha, nextAlpha);
            previous = next;
            previousSide = offset;
            previousAlpha = nextAlpha;
        }
    }

    /**
     * Emits two strips across one segment: from the inner edge at zero alpha to the centreline,
     * then from the centreline to the outer edge at zero alpha. Separate end offsets let callers
     * taper the width.
     */
    private void featheredSegment(Point previous, Point next,
            Point previousOffset, Point offset, int color, float previousAlpha, float alpha) {
        sink.vertex(previous.subtract(previousOffset), color, 0f);
        sink.vertex(next.subtract(offset), color, 0f);
        sink.vertex(next, color, alpha);
        sink.vertex(previous, color, previousAlpha);
        sink.vertex(previous, color, previousAlpha);
        sink.vertex(next, color, alpha);
        sink.vertex(next.add(offset), color, 0f);
        sink.vertex(previous.add(previousOffset), color, 0f);
    }

    private void ribbon(Point from, Point to, double width, int color, float alpha) {
        // The side vector is perpendicular to the segment within the view frame. It falls back to
        // right when the segment is zero length or parallel to the normal.
        Point side = to.subtract(from).cross(normal).normalized(right).scale(width);
        strip(from.subtract(side), to.subtract(side), from, to, color, 0f, alpha);
        strip(from, to, from.add(side), to.add(side), color, alpha, 0f);
    }

    /**
     * Emits a, b, d, c so the four corners run round the quad outline. Alpha ca applies to the a–b
     * edge and cb to the c–d edge.
     */
    private void strip(Point a, Point b, Point c, Point d, int color, float ca, float cb) {
        sink.vertex(a, color, ca);
        sink.vertex(b, color, ca);
        sink.vertex(d, color, cb);
        sink.vertex(c, color, cb);
    }

    /**
     * Kite from base to tip, widest at the midpoint by ±width. It is invisible at the base and
     * keeps 5% alpha at the tip.
     */
    private void diamond(Point base, Point tip, Point width, int color, float alpha) {
        Point center = base.add(tip).scale(0.5);
        sink.vertex(base, color, 0f);
        sink.vertex(center.add(width), color, alpha);
        sink.vertex(tip, color, alpha * 0.05f);
        sink.vertex(center.subtract(width), color, alpha);
    }

    /**
     * Same fan as glowAt, centred on the origin in the instance's right/up plane.
     */
    private void glow(double radius, int color, float alpha, int sides) {
        for (int i = 0; i < sides; i++) {
            double first = Math.PI * 2.0 * i / sides;
            double second = Math.PI * 2.0 * (i + 1) / sides;
            sink.vertex(Point.ZERO, color, alpha);
            sink.vertex(right.scale(Math.cos(first) * radius)
                    .add(up.scale(Math.sin(first) * radius)), color, 0f);
            sink.vertex(right.scale(Math.cos(second) * radius)
                    .add(up.scale(Math.sin(second) * radius)), color, 0f);
            sink.vertex(Point.ZERO, color, alpha);
        }
    }
}
