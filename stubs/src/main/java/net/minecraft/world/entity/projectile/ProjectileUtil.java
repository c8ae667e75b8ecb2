// Stand-in for Minecraft's ProjectileUtil (which entity or block a moving thing hits along a segment).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The first block on this tick's move of the projectile, or the first entity before it. */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.m_20184_();
        Level level = projectile.m_9236_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        EntityHitResult entityHit = m_37304_(level, projectile, from, to,
                projectile.m_20191_().m_82369_(motion).m_82400_(1.0D), filter);
        return entityHit != null ? entityHit : hit;
    }

    /**
     * getEntityHitResult: the nearest entity (other than the shooter) whose box, grown by its pick
     * radius, the segment crosses within maxDistanceSqr; a start inside a box is a hit at distance 0.
     */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
                                           double maxDistanceSqr) {
        Level level = shooter.m_9236_();
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitAt = null;
        for (Entity entity : level.m_6249_(shooter, box, filter)) {
            // Boxes are used as they are; Minecraft first grows each one by that entity's pick
            // radius.
            AABB bounds = entity.m_20191_();
            Optional<Vec3> clip = bounds.m_82371_(from, to);
            if (bounds.m_82390_(from)) {
                if (best >= 0.0D) {
                    hitEntity = entity;
                    hitAt = clip.orElse(from);
                    best = 0.0D;
                }
            } else if (clip.isPresent()) {
                double distance = from.m_82557_(clip.get());
                if (distance < best || best == 0.0D && hitEntity == null) {
                    hitEntity = entity;
                    hitAt = clip.get();
                    best = distance;
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitAt);
    }

    /** getEntityHitResult for a projectile: the nearest entity whose box, grown by 0.3, the segment crosses. */
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
                                           Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, from, to, box, filter, 0.3F);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity hitEntity = null;
        for (Entity entity : level.m_6249_(projectile, box, filter)) {
            AABB bounds = entity.m_20191_().m_82400_(inflate);
            Optional<Vec3> clip = bounds.m_82371_(from, to);
            if (clip.isPresent()) {
                double distance = from.m_82557_(clip.get());
                if (distance < best) {
                    hitEntity = entity;
                    best = distance;
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity);
    }
}
