// Stand-in for Minecraft's ThrowableProjectile (flies by its velocity with drag and gravity, hitting
// the first block or entity on its way).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) return;
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::m_5603_);
        // Unlike the game, hits on nether portal or end gateway blocks get no special handling.
        if (hit.m_6662_() != HitResult.Type.MISS) m_6532_(hit);
        if (m_213877_()) return;
        Vec3 motion = m_20184_();
        Vec3 next = m_20182_().m_82549_(motion);
        float drag = m_20069_() ? 0.8F : 0.99F;
        m_20256_(motion.m_82490_(drag));
        if (!m_20068_()) {
            Vec3 slowed = m_20184_();
            m_20334_(slowed.f_82479_, slowed.f_82480_ - getGravity(), slowed.f_82481_);
        }
        m_146884_(next);
    }

    protected float getGravity() {
        return 0.03F;
    }
}
