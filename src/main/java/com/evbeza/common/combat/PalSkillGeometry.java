/*
 * Pure vector geometry for skill effects, with no world access. It pushes spawn points out of the
 * caster's hitbox or its animated body solids, lifts points above a support height, checks
 * clearance around a destination, and builds attack shapes as Pattern values. pattern builds a
 * shape, contact tests it against a target box through PalCombatTactics, and points samples it for
 * visuals. Invalid or non-finite input gives an empty Optional or false rather than an exception.
 */
package com.evbeza.common.combat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PalSkillGeometry {
    private PalSkillGeometry() {}

    /**
     * Needs a unit-length aim. Grows the owner box by radius plus 0.01 and, if center lies inside,
     * moves center along aim to the first face it reaches. Example: a box spanning x 0..1 and
     * radius 0.5 grows to -0.51..1.51; a center at x 1.0 aiming along +x exits at 0.51 and comes
     * out at x 1.511.
     */
    public static Optional<Vec3> emergeOwner(Vec3 center, Vec3 aim, AABB owner, double radius) {
        if (!finite(center) || !finite(aim) || !Double.isFinite(radius) || radius <= 0
            || Math.abs(aim.m_82553_() - 1.0) > 1.0E-5) return Optional.empty();
        double expand = radius + 0.01;
        double[] min = { owner.f_82288_ - expand, owner.f_82289_ - expand, owner.f_82290_ - expand };
        double[] max = { owner.f_82291_ + expand, owner.f_82292_ + expand, owner.f_82293_ + expand };
        double[] start = { center.f_82479_, center.f_82480_, center.f_82481_ };
        double[] direction = { aim.f_82479_, aim.f_82480_, aim.f_82481_ };
        boolean inside = true;
        for (int index = 0; index < 3; index++) inside &= start[index] >= min[index] && start[index] <= max[index];
        // A center already outside the grown box needs no push and is returned unchanged.
        if (!inside) return Optional.of(center);
        double exit = Double.POSITIVE_INFINITY;
        for (int index = 0; index < 3; index++) {
            if (Math.abs(direction[index]) < 1.0E-8) continue;
            double boundary = direction[index] > 0 ? max[index] : min[index];
            exit = Math.min(exit, (boundary - start[index]) / direction[index]);
        }
        // Exits farther than 1 block give an empty result.
        return Double.isFinite(exit) && exit >= 0 && exit <= 1 ? Optional.of(center.m_82549_(aim.m_82490_(exit + 0.001))) : Optional.<Vec3>empty();
    }

    public static Optional<Vec3> aboveSupport(Vec3 center, double support, double radius) {
        if (!finite(center) || !Double.isFinite(support) || !Double.isFinite(radius) || radius <= 0 || support > center.f_82480_) {
            return Optional.empty();
        }
        // Lifts center so the sphere's bottom sits 0.001 above support. Example: support 64,
        // radius 0.5, y 64.2 gives a rise of 0.301.
        double rise = Math.max(0, support + radius + 0.001 - center.f_82480_);
        if (rise > radius + 0.001 + 1.0E-9) return Optional.empty();
        return Optional.of(center.m_82520_(0, rise, 0));
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_);
    }

    /** Checks that the segment from the origin reaches each of the six axis points around the destination. */
    public static boolean exitVolumeClear(Vec3 origin, Vec3 destination, double radius,
                                           BiPredicate<Vec3, Vec3> segmentClear) {
        // Invalid input counts as not clear.
        if (!finite(origin) || !finite(destination) || !Double.isFinite(radius) || radius <= 0) return false;
        for (Vec3 offset : List.of(new Vec3(radius, 0, 0), new Vec3(-radius, 0, 0), new Vec3(0, radius, 0),
                new Vec3(0, -radius, 0), new Vec3(0, 0, radius), new Vec3(0, 0, -radius))) {
            if (!segmentClear.test(origin, destination.m_82549_(offset))) return false;
        }
        return true;
    }

    /**
     * center and end form a point or segment, swept with radius.
     */
    public record Pattern(String kind, Vec3 center, Vec3 end, double radius) {}

    public static Pattern pattern(String kind, Vec3 origin, Vec3 target, float horizontalYaw, double range) {
        double yaw = Math.toRadians(horizontalYaw);
        // Yaw 0 faces +z and yaw 90 faces -x.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (kind.equals("wall")) {
            Vec3 center = target.m_82520_(0, 0.8, 0), side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            // A wall is a 4-block segment through a point 0.8 above the target, set crosswise to
            // the facing direction, with radius 0.65.
            return new Pattern(kind, center.m_82546_(side.m_82490_(2)), center.m_82549_(side.m_82490_(2)), 0.65);
        }
        Vec3 center = kind.equals("targeted") ? target.m_82520_(0, 0.6, 0) : origin;
        // A radial shape is a single point whose radius is the range. A targeted shape is a
        // 4-block column above the target. Beam and breath aim at the target over range; every
        // other kind goes straight forward.
        Vec3 end = kind.equals("radial") ? center : kind.equals("targeted") ? center.m_82520_(0, 4, 0)
            : origin.m_82549_((kind.equals("beam") || kind.equals("breath") ? target.m_82546_(origin).m_82541_() : forward).m_82490_(range));
        double radius = kind.equals("radial") ? range : kind.equals("targeted") ? 1.6
            : kind.equals("ground_wave") ? 1.1 : kind.equals("breath") ? 0.65 : 0.4;
        return new Pattern(kind, center, end, radius);
    }
    public static Optional<Vec3> contact(Pattern pattern, AABB target) {
        // Radial and targeted shapes test only the distance from center to the nearest box point;
        // the targeted column's end is ignored here.
        if (pattern.kind.equals("radial") || pattern.kind.equals("targeted")) {
            Vec3 nearest = PalCombatTactics.closestPoint(pattern.center, target);
            return nearest.m_82554_(pattern.center) <= pattern.radius ? Optional.of(nearest) : Optional.<Vec3>empty();
        }
        return PalCombatTactics.sweepSphere(pattern.center, pattern.end, target, pattern.radius);
    }

    public static List<Vec3> points(Pattern pattern) {
        List<Vec3> out = new ArrayList<>();
        if (pattern.kind.equals("radial")) {
            // Twelve points, 30 degrees apart, on the circle of the given radius, each 0.1 above
            // center.
            for (int i = 0; i < 12; i++) out.add(pattern.center.m_82520_(Math.cos(i * Math.PI / 6) * pattern.radius, 0.1,
                Math.sin(i * Math.PI / 6) * pattern.radius));
        } else {
            Vec3 delta = pattern.end.m_82546_(pattern.center);
            // Samples roughly every 0.8 blocks, clamped to 2..12 points with both ends included; a
            // 4-block segment gives 5 points, 1 block apart.
            int count = Math.min(12, Math.max(2, (int) Math.ceil(delta.m_82553_() / 0.8)));
            for (int i = 0; i < count; i++) out.add(pattern.center.m_82549_(delta.m_82490_((double) i / (count - 1)))
                .m_82520_(0, pattern.kind.equals("ground_wave") ? 0.7 : 0, 0));
        }
        return List.copyOf(out);
    }

    /**
     * 將原點沿方向推出目前動畫影格的所有凸體（已含投射物半徑）；
     * 資料無效或所需推進距離超過上限時回傳空值。
     */
    public static Optional<Vec3> emerge(Vec3 standardOrigin, Vec3 direction, Vec3 owner, float bodyYaw,
                                        com.evbeza.common.combat.PalCombatData.Clearance clearance,
                                        double radius, int frame) {
        // Uses a player scale of 1.0, so the frame solids are taken at full size.
        return emerge(standardOrigin, direction, owner, bodyYaw, clearance, radius, frame, 1.0);
    }

    public static Optional<Vec3> emerge(Vec3 standardOrigin, Vec3 direction, Vec3 owner, float bodyYaw,
                                        com.evbeza.common.combat.PalCombatData.Clearance clearance,
                                        double radius, int frame, double playerScale) {
        double[][] frames = clearance.frames().get(frame);
        // Accepts only the exact policy string, a maximum advance of exactly 1.0, a frame with 1
        // to 256 solids, a scale in (0, 1] and a unit direction.
        if (!clearance.policy().equals("katress-animated-solids/1")
            || clearance.maximumAdvance() != 1.0 || frames == null || frames.length == 0
            || frames.length > 256 || !Double.isFinite(radius) || radius <= 0
            || !Double.isFinite(playerScale) || playerScale <= 0 || playerScale > 1.0
            || Math.abs(direction.m_82553_() - 1.0) > 1.0E-5) return Optional.empty();
        // Turns the origin offset and the direction about the vertical axis by the negative body
        // yaw, into the body's local frame.
        double yaw = Math.toRadians(-bodyYaw), cos = Math.cos(yaw), sin = Math.sin(yaw);
        Vec3 local = standardOrigin.m_82546_(owner);
        local = new Vec3(local.f_82479_ * cos - local.f_82481_ * sin, local.f_82480_,
            local.f_82479_ * sin + local.f_82481_ * cos);
        Vec3 localDirection = new Vec3(direction.f_82479_ * cos - direction.f_82481_ * sin,
            direction.f_82480_, direction.f_82479_ * sin + direction.f_82481_ * cos);
        double advance = 0;
        // Each solid holds 15 numbers: a center, three half extents, and three axis vectors,
        // describing an oriented box.
        for (double[] solid : frames) {
            if (solid.length != 15 || Arrays.stream(solid).anyMatch(value -> !Double.isFinite(value)))
                return Optional.empty();
            Vec3 center = local.m_82492_(solid[0] * playerScale, solid[1] * playerScale, solid[2] * playerScale);
            double low = Double.NEGATIVE_INFINITY, high = Double.POSITIVE_INFINITY;
            for (int axis = 0; axis < 3; axis++) {
                if (solid[3 + axis] <= 0) return Optional.empty();
                int base = 6 + axis * 3;
                Vec3 normal = new Vec3(solid[base], solid[base + 1], solid[base + 2]);
                double origin = normal.m_82526_(center), velocity = normal.m_82526_(localDirection);
                // Grows each half extent by radius plus 0.01 times the axis length, so axes that
                // are not unit length are grown by the same amount as the dot products they are
                // measured against.
                double halfExtent = solid[3 + axis] * playerScale
                    + (radius + 0.01) * normal.m_82553_();
                if (Math.abs(velocity) < 1.0E-9) {
                    // A ray parallel to this slab that starts outside it misses the solid, shown
                    // by setting low above high.
                    if (Math.abs(origin) > halfExtent) { low = 1; high = 0; break; }
                    continue;
                }
                double first = (-halfExtent - origin) / velocity, second = (halfExtent - origin) / velocity;
                low = Math.max(low, Math.min(first, second));
                high = Math.min(high, Math.max(first, second));
                if (low > high) break;
            }
            // high is where the ray leaves this solid. The largest exit over all solids ahead of
            // the origin, plus 0.001, becomes the advance. Example: starting at a unit-axis
            // solid's center with half extent 0.3 and radius 0.1 gives 0.411.
            if (low <= high && high >= 0) advance = Math.max(advance, high + 0.001);
        }
        return advance > clearance.maximumAdvance() ? Optional.empty()
            : Optional.of(standardOrigin.m_82549_(direction.m_82490_(advance)));
    }
}
