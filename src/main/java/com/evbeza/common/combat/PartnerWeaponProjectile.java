/*
 * Flies a grenade or missile fired by an admitted pal and applies its area damage on impact. admit
 * records the firing pal, owner and species; each server tick then rechecks that source through
 * validSource and PartnerWeaponController, optionally steers a missile toward its target, and
 * sweeps the step for walls and living entities. Reaching a contact, a collision or the end of the
 * rule's lifetime calls blast, which claims the projectile once, damages qualifying entities and
 * discards it. Clients only extrapolate motion and play a looping GeckoLib animation.
 */
package com.evbeza.common.combat;

import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.player.PalWeaponMountRules;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class PartnerWeaponProjectile extends Projectile implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * generation and stablePal let the projectile detect that its pal entity was replaced;
     * travelled counts blocks flown against the rule's range, and trailDebt carries fractional
     * trail particles between ticks.
     */
    private UUID source, stablePal, rider, target; private int generation, age; private double travelled, trailDebt; private String species;
    private boolean admitted, claimed;

    public PartnerWeaponProjectile(EntityType<? extends PartnerWeaponProjectile> type, Level world) { super(type, world); }

    /**
     * Only the "partner_grenade" entity type is a grenade; every other type this class is
     * registered under flies as a missile.
     */
    public String kind() {
        return BuiltInRegistries.f_256780_.m_7981_(m_6095_()).m_135815_().equals("partner_grenade") ? "grenade" : "missile";
    }
    public UUID sourceUuid() { return source; }

    public void admit(PalEntity pal, ServerPlayer owner, PalWeaponMountRules.Rule rule,
                      Vec3 at, Vec3 direction, UUID guidedTarget) {
        source = pal.m_20148_(); stablePal = pal.getPalId(); rider = owner.m_20148_();
        generation = pal.getPalGeneration(); species = rule.species(); target = guidedTarget; admitted = true;
        // Initial speed is the direction scaled by rule.speed(), and orientation faces the model
        // along it.
        m_5602_(pal); m_146884_(at); m_20256_(direction.m_82490_(rule.speed())); orientation(direction);
        // Flags the velocity for sync so clients extrapolate from the launch speed.
        f_19812_ = true;
    }

    /**
     * Returns null once the blast has claimed the projectile, on clients and when never admitted.
     * The pal must still be the same stable pal, generation and species, and the owner must be
     * online in the same level.
     */
    public PalEntity validSource() {
        if (!admitted || claimed || !(m_9236_() instanceof ServerLevel level)
                || source == null || rider == null) return null;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(rider);
        return level.m_8791_(source) instanceof PalEntity pal && owner != null && owner.m_9236_() == level
                && stablePal.equals(pal.getPalId()) && generation == pal.getPalGeneration()
                && species.equals(pal.getSpeciesId().m_135815_()) && PartnerWeaponController.admitted(pal, owner) ? pal : null;
    }

    @Override protected void m_8097_() {}
    /**
     * Saved copies carry an orphan marker, and reading one back clears admitted, so a reloaded
     * projectile has no valid source and is discarded on its first server tick.
     */
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("PartnerOrphan", true); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); admitted = false; }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }

    @Override public void m_8119_() {
        super.m_8119_();
        // Clients apply the same gravity step as the server (-0.055 per tick for grenades) without
        // collision checks.
        if (m_9236_().f_46443_) { Vec3 velocity=m_20184_(); m_146884_(m_20182_().m_82549_(velocity)); orientation(velocity);
            if (kind().equals("grenade")) m_20256_(velocity.m_82520_(0,-0.055,0)); return; }
        PalEntity pal = validSource(); PalWeaponMountRules.Rule rule = species == null ? null : PalWeaponMountRules.get(species);
        if (pal == null || rule == null || ++age > rule.lifetime()) { m_146870_(); return; }
        ServerLevel level=(ServerLevel)m_9236_(); Vec3 velocity=m_20184_();
        // A missile whose target is gone or no longer damageable drops the target and flies
        // straight from then on.
        if (kind().equals("missile") && target != null) {
            Entity candidate=level.m_8791_(target);
            if (candidate instanceof LivingEntity living && PartnerWeaponController.damageable(pal, living)) {
                Vec3 wanted=living.m_20191_().m_82399_().m_82546_(m_20182_()).m_82541_();
                // Turning is limited to 3 degrees per tick and the speed is reset to rule.speed().
                velocity=turn(velocity.m_82541_(),wanted,Math.toRadians(3.0)).m_82490_(rule.speed()); m_20256_(velocity);
            } else target=null;
        }
        // Range counts only completed steps, so a step that would pass rule.range() discards the
        // projectile without a blast.
        Vec3 from=m_20182_(), to=from.m_82549_(velocity); if (!PartnerWeaponController.finite(to)
                || travelled+velocity.m_82553_()>rule.range()) { m_146870_(); return; }
        var wall=PartnerWeaponController.sweptWall(level, pal, from, to, 0.16);
        double distance=wall == null ? Double.POSITIVE_INFINITY : wall.distance(); Vec3 contact=wall == null ? null : wall.at();
        List<LivingEntity> candidates=level.m_6443_(LivingEntity.class, new AABB(from,to).m_82400_(rule.radius()),
                entity -> entity.m_6084_() && entity != pal && !entity.m_20148_().equals(rider) && entity.m_20202_() != pal);
        // A crowd of 32 or more candidates along the step discards the projectile without a blast.
        if (candidates.size()>=32) { m_146870_(); return; }
        // Each candidate's box is grown by the projectile radius; starting inside it counts as a
        // hit at distance 0, and only a hit nearer than the wall replaces the contact.
        for (LivingEntity candidate:candidates) { AABB box=candidate.m_20191_().m_82400_(rule.radius()); var hit=box.m_82390_(from)?
                Optional.of(from):box.m_82371_(from,to); if (hit.isPresent()&&from.m_82554_(hit.get())<distance)
                { distance=from.m_82554_(hit.get()); contact=hit.get(); } }
        if (contact != null) { blast(pal,rule,contact); return; }
        // The step is taken only when the sweep found nothing, and a block collision during the
        // move still blasts at the new position.
        m_6478_(MoverType.SELF,velocity); if (f_19862_||f_19863_) { blast(pal,rule,m_20182_()); return; }
        travelled+=velocity.m_82553_(); orientation(velocity);
        // steadyRate is per second and there are 20 ticks per second, so a rate of 30 adds 1.5 per
        // tick and the emitted count alternates between 1 and 2.
        trailDebt+=PalWeaponMountRules.emitter("combat.partner_"+kind()+".trail").get("steadyRate").getAsDouble()/20.0;
        int trailCount=(int)Math.floor(trailDebt); trailDebt-=trailCount; PartnerWeaponController.trail(level,kind(),
                m_20182_().m_82546_(velocity.m_82541_().m_82490_(0.25)),trailCount);
        if (age==rule.lifetime()) blast(pal,rule,m_20182_()); else if (kind().equals("grenade"))
            m_20256_(velocity.m_82520_(0,-0.055,0));
    }

    /**
     * Runs at most once: the claimed flag and the identity check stop a second blast or one from a
     * replaced pal.
     */
    private void blast(PalEntity pal, PalWeaponMountRules.Rule rule, Vec3 at) {
        if (validSource() != pal || claimed) { m_146870_(); return; }
        claimed=true; PartnerWeaponController.forget(this);
        ServerLevel level=(ServerLevel)m_9236_();
        // The query box reaches 5 blocks past the blast radius; a result of 24 or more skips
        // damage entirely while the effects still play.
        List<LivingEntity> targets=level.m_6443_(LivingEntity.class,
                new AABB(at,at).m_82400_(rule.blast()+5.0), LivingEntity::m_6084_);
        int damaged=0;
        if (targets.size()<24) for (LivingEntity victim:targets) {
            // The point of the victim's box nearest the blast centre decides range, so large
            // entities are hit when their edge is within rule.blast().
            AABB box=victim.m_20191_(); Vec3 closest=new Vec3(Mth.m_14008_(at.f_82479_,box.f_82288_,box.f_82291_),
                    Mth.m_14008_(at.f_82480_,box.f_82289_,box.f_82292_),Mth.m_14008_(at.f_82481_,box.f_82290_,box.f_82293_));
            // The owner and pal are rechecked before each victim, and a wall between centre and
            // nearest point shields the victim.
            if (closest.m_82554_(at)>rule.blast()||!PartnerWeaponController.damageable(pal,victim)
                    ||PartnerWeaponController.wall(level,pal,at,closest)!=null||!stillAdmitted(pal)) continue;
            ResourceKey<DamageType> key=ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("palforge","partner_weapon"));
            Holder.Reference<DamageType> damageType=level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(key);
            // Scales by the pal's attack over 3 with a floor of 0.1, e.g. damage 6, shotRatio 0.5
            // and attack 3 give 3.0, while attack 0 gives 0.3.
            float damage=(float)(rule.damage()*rule.shotRatio()*Math.max(0.1,pal.m_21133_(Attributes.f_22281_)/3.0));
            if (!victim.m_6469_(new DamageSource(damageType,this,pal),damage)) continue; damaged++;
            // Grenade victims that took damage also get a 12-tick effect at amplifier 4, after the
            // checks are repeated.
            if (kind().equals("grenade")&&stillAdmitted(pal)&&PartnerWeaponController.damageable(pal,victim))
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_,12,4,false,false));
        }
        PartnerWeaponController.impact(pal,damaged);
        PartnerWeaponController.present(level,kind(),"impact",at,Vec3.f_82478_);
        level.m_6263_(null,at.f_82479_,at.f_82480_,at.f_82481_,SoundEvents.f_11913_,
                SoundSource.NEUTRAL,0.5F,kind().equals("grenade")?1.1F:1.5F);
        m_146870_();
    }

    /**
     * Unlike validSource, this ignores claimed and species, so it still passes inside blast after
     * the projectile is claimed.
     */
    private boolean stillAdmitted(PalEntity pal) {
        ServerLevel level=(ServerLevel)m_9236_(); ServerPlayer owner=level.m_7654_().m_6846_().m_11259_(rider);
        return owner!=null&&level.m_8791_(source)==pal&&stablePal.equals(pal.getPalId())
                &&generation==pal.getPalGeneration()&&PartnerWeaponController.admitted(pal,owner);
    }
    /**
     * Rotates current toward wanted by at most maximum radians, for unit vectors. For example,
     * current (1,0,0) and wanted (0,0,1) with 3 degrees give (cos 3°, 0, sin 3°).
     */
    private static Vec3 turn(Vec3 current, Vec3 wanted, double maximum) {
        double dot=Mth.m_14008_(current.m_82526_(wanted),-1,1);
        // Nearly aligned vectors and ones more than about 162 degrees apart keep the current
        // heading, the latter avoiding an unstable turn direction.
        if (dot>0.99999||dot<-0.95) return current; double angle=Math.acos(dot);
        if (angle<=maximum) return wanted;
        // Removes the part of wanted along current, leaving the direction to rotate into.
        Vec3 perpendicular=wanted.m_82546_(current.m_82490_(current.m_82526_(wanted)));
        if (perpendicular.m_82556_()<1.0e-10) return current;
        return current.m_82490_(Math.cos(maximum)).m_82549_(perpendicular.m_82541_().m_82490_(Math.sin(maximum))).m_82541_();
    }
    /**
     * Yaw comes from the horizontal components and pitch from height against horizontal length;
     * near-zero velocity keeps the previous facing.
     */
    private void orientation(Vec3 velocity) {
        if (velocity.m_82556_()<1.0e-8)return; m_146922_((float)(-Mth.m_14136_(velocity.f_82479_,velocity.f_82481_)*180/Math.PI));
        m_146926_((float)(-Mth.m_14136_(velocity.f_82480_,velocity.m_165924_())*180/Math.PI));
    }
    /**
     * Unregisters from the controller on every removal path, not only after a blast.
     */
    @Override public void m_142687_(RemovalReason reason) { PartnerWeaponController.forget(this); super.m_142687_(reason); }
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this,"body",0,state -> state.setAndContinue(RawAnimation.begin().thenLoop("animation.palforge.partner_"+kind()+".static"))));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
