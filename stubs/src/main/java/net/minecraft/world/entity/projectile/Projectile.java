// Stand-in for Minecraft's Projectile (an entity with an owner that is shot and reacts to hits).
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** setOwner */
    public void m_5602_(Entity owner) {
        if (owner != null) {
            this.ownerUUID = owner.m_20148_();
            this.cachedOwner = owner;
        }
    }

    /** getOwner: the cached owner, or the owner looked up by UUID in a server level. */
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() instanceof ServerLevel level) {
            cachedOwner = level.m_8791_(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        if (leftOwner) tag.m_128379_("LeftOwner", true);
        tag.m_128379_("HasBeenShot", hasBeenShot);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
            this.cachedOwner = null;
        }
        this.leftOwner = tag.m_128471_("LeftOwner");
        this.hasBeenShot = tag.m_128471_("HasBeenShot");
    }

    @Override
    public void m_8119_() {
        hasBeenShot = true;
        if (!leftOwner) leftOwner = checkLeftOwner();
        super.m_8119_();
    }

    /** The projectile has left its owner once its box (grown by one block) no longer touches the owner's. */
    private boolean checkLeftOwner() {
        Entity owner = m_19749_();
        return owner == null || !m_20191_().m_82400_(1.0D).m_82381_(owner.m_20191_());
    }

    /** shoot along (x, y, z) at velocity blocks per tick, spread by inaccuracy. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).m_82541_();
        Vec3 motion = direction.m_82520_(
                m_217043_().nextGaussian() * 0.0075D * inaccuracy,
                m_217043_().nextGaussian() * 0.0075D * inaccuracy,
                m_217043_().nextGaussian() * 0.0075D * inaccuracy).m_82490_(velocity);
        m_20256_(motion);
        double horizontal = motion.m_165924_();
        m_146922_((float) (Math.atan2(motion.f_82479_, motion.f_82481_) * (180.0D / Math.PI)));
        m_146926_((float) (Math.atan2(motion.f_82480_, horizontal) * (180.0D / Math.PI)));
    }

    /** shootFromRotation: shoots where the shooter looks and adds the shooter's own motion. */
    public void m_37251_(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) {
        double toRad = Math.PI / 180.0D;
        double x = -Math.sin(yRot * toRad) * Math.cos(xRot * toRad);
        double y = -Math.sin((xRot + zRot) * toRad);
        double z = Math.cos(yRot * toRad) * Math.cos(xRot * toRad);
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(shooterMotion.f_82479_, shooter.m_20096_() ? 0.0D : shooterMotion.f_82480_,
                shooterMotion.f_82481_));
    }

    /** onHit: dispatches to onHitEntity or onHitBlock. */
    protected void m_6532_(HitResult hit) {
        HitResult.Type type = hit.m_6662_();
        if (type == HitResult.Type.ENTITY) {
            m_5790_((EntityHitResult) hit);
        } else if (type == HitResult.Type.BLOCK) {
            m_8060_((BlockHitResult) hit);
        }
    }

    /** onHitEntity */
    protected void m_5790_(EntityHitResult hit) {
    }

    /** onHitBlock */
    protected void m_8060_(BlockHitResult hit) {
    }

    /** canHitEntity: living, pickable targets other than the owner until the projectile has left it. */
    protected boolean m_5603_(Entity target) {
        if (!target.m_6084_() || !target.m_6087_() || target.m_5833_()) return false;
        Entity owner = m_19749_();
        return owner == null || leftOwner || target != owner;
    }
}
