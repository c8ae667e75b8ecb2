/*
 * Thrown sphere entity whose capture phase string, kept in synced entity data, drives a GeckoLib
 * animation controller. In the flight phase it moves, leaves trail particles and, on hitting a
 * live untamed PalEntity while thrown by a server player, hands itself to
 * PalCollectionService.beginCapture. Any other phase anchors it in place, and an anchored sphere
 * keeps ticking only while PalCaptureService.ownsSphere accepts it. A sphere still in flight after
 * a hit calls m_146870_.
 */
package com.evbeza.common.entity;

import com.evbeza.common.collection.PalCaptureParticles;
import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.PalCollectionService;
import com.evbeza.common.item.PalSphereItem;

import java.util.Map;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Client-visible carrier for a Pal Sphere in motion or standing capture. */
public final class PalSphereProjectile extends ThrowableItemProjectile
        implements GeoEntity {
    /**
     * Phase names are appended to this prefix, so the shake phase plays
     * animation.palforge.capture.shake.
     */
    private static final String ANIMATION_PREFIX =
            "animation.palforge.capture.";
    /**
     * Flight loops; every other phase plays once and holds its last frame until the phase changes.
     */
    private static final Map<String, RawAnimation> ANIMATIONS = Map.of(
            "flight", RawAnimation.begin().thenLoop(
                    ANIMATION_PREFIX + "flight"),
            "open", hold("open"),
            "close", hold("close"),
            "shake", hold("shake"),
            "success", hold("success"),
            "breakout", hold("breakout"));

    private final AnimatableInstanceCache geoCache =
            GeckoLibUtil.createInstanceCache(this);

    /**
     * Phase and age are given defaults in m_8097_ and changed only through the setters below.
     */
    private static final EntityDataAccessor<String> DATA_PHASE =
            SynchedEntityData.m_135353_(PalSphereProjectile.class,
                    EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> DATA_AGE =
            SynchedEntityData.m_135353_(PalSphereProjectile.class,
                    EntityDataSerializers.f_135028_);

    public PalSphereProjectile(EntityType<? extends PalSphereProjectile> type,
            Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_PHASE, "flight");
        f_19804_.m_135372_(DATA_AGE, 0);
    }

    public String getCapturePhase() {
        return f_19804_.m_135370_(DATA_PHASE);
    }

    public int getCaptureAge() {
        return f_19804_.m_135370_(DATA_AGE);
    }

    /**
     * Any phase other than flight, including an unknown string, counts as anchored.
     */
    public boolean isAnchored() {
        return !"flight".equals(getCapturePhase());
    }

    /**
     * Every phase change restarts the age at 0, even when the same phase is set again.
     */
    public void setCapturePhase(String phase) {
        f_19804_.m_135381_(DATA_PHASE, phase);
        f_19804_.m_135381_(DATA_AGE, 0);
    }

    public void setCaptureAge(int age) {
        // Negative ages are clamped to 0.
        f_19804_.m_135381_(DATA_AGE, Math.max(0, age));
    }

    @Override
    public void m_8119_() {
        // On the server the ownership check runs before any movement; an anchored sphere the
        // capture service no longer owns calls m_146870_ and skips the rest of the tick, super
        // included.
        if (!m_9236_().f_46443_ && isAnchored()
                && !PalCaptureService.ownsSphere(m_20148_())) {
            m_146870_();
            return;
        }
        if (isAnchored()) {
            // Anchored spheres hold still.
            m_20334_(0.0, 0.0, 0.0);
        }
        super.m_8119_();
        // Trail particles come only from the server for spheres in flight, on even tick counts, so
        // every second tick; a trail type that is not found is skipped.
        if (!m_9236_().f_46443_ && !isAnchored() && !m_213877_()
                && m_9236_() instanceof ServerLevel level
                && (f_19797_ & 1) == 0) {
            SimpleParticleType trail = PalCaptureParticles.type("trail");
            if (trail != null) {
                level.m_8767_(trail, m_20185_(), m_20186_(), m_20189_(), 3,
                        0.03, 0.03, 0.03, 0.01);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the phase is saved; age is not, so a reloaded sphere starts its phase at age 0.
        tag.m_128359_("PalforgeCapturePhase", getCapturePhase());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("PalforgeCapturePhase")) {
            String phase = tag.m_128461_("PalforgeCapturePhase");
            // A saved flight phase leaves the default in place; restoring an anchored phase puts
            // the sphere through the ownership check on its next server tick.
            if (!"flight".equals(phase)) {
                setCapturePhase(phase);
            }
        }
    }

    @Override
    protected Item m_7881_() { return Items.f_42452_; }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        // Captures start only on the server, from a sphere still in flight thrown by a
        // ServerPlayer, against a PalEntity for which m_6084_ holds.
        if (m_9236_().f_46443_ || isAnchored()
                || !(m_19749_() instanceof ServerPlayer player)
                || !(hit.m_82443_() instanceof PalEntity entity)
                || !entity.m_6084_()) {
            return;
        }
        if (entity.isTame()) return;
        ItemStack thrown = m_7846_();
        // Tamed targets and thrown stacks that are not a PalSphereItem leave the sphere in flight,
        // so m_6532_ then calls m_146870_.
        if (!(thrown.m_41720_() instanceof PalSphereItem sphere)) return;
        // This projectile and the hit location from m_82450_ are handed over together.
        PalCollectionService.beginCapture(player, entity, sphere.sphereId(),
                this, hit.m_82450_());
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // Checked after super, so only a sphere whose phase is still flight at that point calls
        // m_146870_.
        if (!m_9236_().f_46443_ && !isAnchored()) m_146870_();
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition length 0 switches animations at once, and the phase is read on each update;
        // an unknown phase falls back to the flight loop.
        controllers.add(new AnimationController<>(this, "capture", 0,
                state -> state.setAndContinue(
                        ANIMATIONS.getOrDefault(getCapturePhase(),
                                ANIMATIONS.get("flight")))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    private static RawAnimation hold(String name) {
        return RawAnimation.begin().thenPlayAndHold(ANIMATION_PREFIX + name);
    }
}
