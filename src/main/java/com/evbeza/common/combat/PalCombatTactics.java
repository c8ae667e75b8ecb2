/*
 * Stateless vector math for combat movement. It computes the yaw error between a facing and a
 * target, finds contact points and swept hits against boxes, sets how close two bodies may stand,
 * and picks where to circle in on a victim and where to sidestep a charging one. Each method takes
 * plain positions and boxes and returns a value or a position without touching the world.
 */
package com.evbeza.common.combat;

import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure geometry helpers for combat facing, approach, dodging and contact. */
final class PalCombatTactics {
    /**
     * Degrees tried in turn around the victim: straight toward the source first, then alternating
     * sides, and finally directly opposite.
     */
    private static final double[] APPROACH_OFFSETS = {0, 45, -45, 90, -90, 135, -135, 180};

    private PalCombatTactics() {
    }

    static double facingError(float sourceYaw, Vec3 source, Vec3 victim) {
        // The target yaw is atan2(-dx, dz) in degrees. A victim one block along +x gives -90, and
        // one along +z gives 0.
        double desired = Math.toDegrees(Math.atan2(-(victim.f_82479_ - source.f_82479_),
                victim.f_82481_ - source.f_82481_));
        return Math.abs(Mth.m_14175_(desired - sourceYaw));
    }

    static Vec3 closestPoint(Vec3 center, AABB box) {
        // Each coordinate of center is passed with the box's bounds on that axis, giving the point
        // of the box nearest center.
        return new Vec3(Mth.m_14008_(center.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(center.f_82480_, box.f_82289_, box.f_82292_),
                Mth.m_14008_(center.f_82481_, box.f_82290_, box.f_82293_));
    }

    /**
     * Slab test against the box grown by radius on every side. Each axis narrows the [enter, exit]
     * fraction of the segment, and an empty interval means no hit. For x running from 0 to 10 and
     * a box spanning 4 to 6 with radius 1, the fractions are 0.3 and 0.7, so the hit is at x = 3.
     */
    static Optional<Vec3> sweepSphere(Vec3 start, Vec3 end, AABB box, double radius) {
        double enter = 0.0D;
        double exit = 1.0D;
        for (int axis = 0; axis < 3; axis++) {
            double origin = axis == 0 ? start.f_82479_ : axis == 1 ? start.f_82480_ : start.f_82481_;
            double target = axis == 0 ? end.f_82479_ : axis == 1 ? end.f_82480_ : end.f_82481_;
            double min = (axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_) - radius;
            double max = (axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_) + radius;
            double delta = target - origin;
            // An axis with almost no motion can't be divided by, so the segment hits only if it
            // already lies inside that slab.
            if (Math.abs(delta) < 1.0e-8D) {
                if (origin < min || origin > max) {
                    return Optional.empty();
                }
                continue;
            }
            double first = (min - origin) / delta;
            double second = (max - origin) / delta;
            enter = Math.max(enter, Math.min(first, second));
            exit = Math.min(exit, Math.max(first, second));
            if (enter > exit) {
                return Optional.empty();
            }
        }
        // enter stays 0 when the start is already inside the grown box, so the start itself is
        // returned.
        return Optional.of(start.m_82549_(end.m_82546_(start).m_82490_(enter)));
    }

    static double minimumSpacing(float sourceWidth, AABB victimBox) {
        // A source 0.6 wide against a 1 by 1 box gives 0.3 + 0.5 + 0.015 = 0.815.
        return sourceWidth / 2.0D + Math.max(victimBox.m_82362_(), victimBox.m_82385_()) / 2.0D + 0.015D;
    }

    static Vec3 approachGoal(Vec3 source, Vec3 victim, double spacing, int stepsAway, double height) {
        double base = Math.atan2(source.f_82481_ - victim.f_82481_, source.f_82479_ - victim.f_82479_);
        // stepsAway picks an offset by its absolute value modulo 8, so 3 and -3 both give 90
        // degrees and 8 wraps back to 0.
        double angle = base + Math.toRadians(APPROACH_OFFSETS[Math.abs(stepsAway) % APPROACH_OFFSETS.length]);
        return victim.m_82520_(Math.cos(angle) * spacing, height, Math.sin(angle) * spacing);
    }

    static Vec3 dodgeGoal(Vec3 source, Vec3 victim, float victimYaw, boolean lineOfEffect, boolean charging,
            double chargeProgress, long now, long untilTick, int direction) {
        double x = source.f_82479_ - victim.f_82479_;
        double z = source.f_82481_ - victim.f_82481_;
        double distance = Math.hypot(x, z);
        // A dodge is offered only after the cooldown, during the middle 15 to 85 percent of the
        // charge, at 2 to 14 blocks, with line of effect, and while the victim faces the source
        // within 30 degrees.
        if (!lineOfEffect || !charging || now < untilTick || chargeProgress < 0.15D
                || chargeProgress > 0.85D || distance < 2.0D || distance > 14.0D
                || facingError(victimYaw, victim, source) > 30.0D) {
            return null;
        }
        int sign = direction < 0 ? -1 : 1;
        // Steps 1.25 blocks perpendicular to the victim-to-source line. With x = 3, z = 4 and a
        // positive direction, the offset is (-1.0, 0, 0.75).
        return source.m_82520_(-z / distance * 1.25D * sign, 0.0D, x / distance * 1.25D * sign);
    }
}
