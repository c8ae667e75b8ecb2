/*
 * Implements the Pal mob: a pathfinding, GeckoLib-animated entity that can be owned, levelled,
 * carried, assigned to base work and ridden under species-specific mount rules. Identity, level,
 * growth, pose and mount state live in synced entity data, while XP, IVs, alpha and the carry
 * marker are plain fields. m_7380_ and m_7378_ persist both kinds to NBT, and applyRecord and
 * snapshotRecord exchange them with trainer records. setPalLevel derives max health and attack
 * from species, level, IVs and alpha, so those inputs must be set before it runs. Tick, riding,
 * damage, death and removal hooks hand off to mount, combat, wild, carry and collection services.
 */
package com.evbeza.common.entity;

import com.evbeza.common.PalSpecies;
import com.evbeza.common.admin.PalAdminGroups;
import com.evbeza.common.balance.CaptureBalance;
import com.evbeza.common.base.BaseDefenseService;
import com.evbeza.common.breeding.BreedingRules;
import com.evbeza.common.breeding.PalBreedingService;
import com.evbeza.common.breeding.PalGrowth;
import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.PalCollectionService;
import com.evbeza.common.collection.PalCompanionFollow;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PalCombatData;
import com.evbeza.common.combat.wild.PalWildController;
import com.evbeza.common.content.PalRadialMenus;
import com.evbeza.common.partner.ElphidranPartnerService;
import com.evbeza.common.partner.PalPartnerSkills;
import com.evbeza.common.partner.RosterPartnerService;
import com.evbeza.common.player.PalCarryService;
import com.evbeza.common.player.PalDeerMountService;
import com.evbeza.common.player.PalElphidranMountRules;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalElphidranSeatData;
import com.evbeza.common.player.PalJetragonMountRules;
import com.evbeza.common.player.PalJetragonMountService;
import com.evbeza.common.player.PalMountSeatCoordinates;
import com.evbeza.common.player.PalWeaponMountRules;
import com.evbeza.common.player.PalWeaponMountService;
import com.evbeza.common.progression.PalProgression;
import com.evbeza.common.progression.PalStats;
import com.evbeza.common.progression.PalTrainerAttributes;
import com.evbeza.common.progression.PalWildLevels;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.AirAndWaterRandomPos;
import net.minecraft.world.entity.ai.util.HoverRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class PalEntity extends PathfinderMob implements GeoEntity, PlayerRideableJumping {
    /**
     * NBT keys shared by m_7380_ and m_7378_; the IV, alpha, growth, base-work, carry and
     * capture-scale keys appear there as literals instead. Renaming any of them makes previously
     * saved Pals load that value with its fallback, for example level 1 or a fresh random Pal id.
     */
    private static final String OWNER_TAG = "PalforgeOwner";
    private static final String LEVEL_TAG = "PalforgeLevel";
    private static final String ID_TAG = "PalforgePalId";
    private static final String XP_TAG = "PalforgeXp";
    private static final String GENERATION_TAG = "PalforgeGeneration";
    private static final double HEALTH_GROWTH_PER_LEVEL = 0.05;
    /**
     * Base attack for every species. createAttributes installs it, and setPalLevel replaces it
     * with this value times PalStats.attack, so a factor of 1.5 gives 4.5.
     */
    private static final double BASE_ATTACK_DAMAGE = 3;
    /**
     * Synced values, each registered with its starting value in m_8097_. Getters read them on both
     * sides. Several setters below write only when f_46443_ is false, while others write
     * unconditionally. An empty owner is what makes a Pal wild, since isTame only checks for one.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_PAL_ID =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Generation is never negative, because setPalIdentity clamps it at 0.
     */
    private static final EntityDataAccessor<Integer> DATA_GENERATION =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Id of the current attack pose, empty when there is none. setCombatPose stores null as the
     * empty string, and the mounted deer code treats any non-empty value as an attack in progress.
     */
    private static final EntityDataAccessor<String> DATA_ATTACK =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Age paired with DATA_ATTACK; setCombatPose clamps it to zero or more.
     */
    private static final EntityDataAccessor<Integer> DATA_CAST_AGE =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Base-work flag: it suppresses both wander goals, blocks the sneak recall, and is persisted
     * together with its work pose.
     */
    private static final EntityDataAccessor<Boolean> DATA_BASE_WORKER =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Kept within 0 to 1 by setCaptureScale, and defaults to 1 when absent from a save.
     */
    private static final EntityDataAccessor<Float> DATA_CAPTURE_SCALE =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135029_);
    /**
     * 0 for not carried, otherwise 1 or 2. setCarryMode and m_7378_ keep carryMarker equal to
     * whether this value is non-zero.
     */
    private static final EntityDataAccessor<Integer> DATA_CARRY_MODE =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    /**
     * One of the BASE_POSE_ ids, clamped to 0..14 by setBaseWorkPose.
     */
    private static final EntityDataAccessor<Integer> DATA_BASE_WORK_POSE =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_DEER_JUMPING =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135035_);
    /**
     * A counter bumped by restartDeerJump rather than a flag, so each restart yields a new value,
     * even for back-to-back jumps.
     */
    private static final EntityDataAccessor<Integer> DATA_DEER_JUMP_SEQUENCE =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_DEER_CHARGING =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_DEER_AIR_JUMP_READY =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Jetragon gait, clamped to 0..2, and a non-negative mount age; setJetragonMountPose sets both
     * together.
     */
    private static final EntityDataAccessor<Integer> DATA_JETRAGON_GAIT =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_JETRAGON_MOUNT_AGE =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Elphidran cast preparation age. -1 is both the default and the lower bound, and 4 is the
     * upper bound enforced by its setter.
     */
    private static final EntityDataAccessor<Integer> DATA_ELPHIDRAN_CAST_PREPARATION =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Weapon mount gait (0..2), age (zero or more), recoil (0..5) and phase (zero or more, finite
     * only), each clamped by its own setter.
     */
    private static final EntityDataAccessor<Integer> DATA_WEAPON_GAIT =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_WEAPON_AGE =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_WEAPON_RECOIL =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_WEAPON_PHASE =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Growth in 0..1, where 1 is full size. Values below 1 shrink the hitbox in m_6972_, and
     * m_7350_ resizes only when the growth bucket changes.
     */
    private static final EntityDataAccessor<Float> DATA_GROWTH =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135029_);
    /**
     * HUD food in 0..100, or -1 when unknown, as written by setHudFood.
     */
    private static final EntityDataAccessor<Float> DATA_HUD_FOOD =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135029_);
    // "none" | "notice" | "hostile", tracked on the server and synced to clients.
    private static final EntityDataAccessor<String> DATA_HUD_THREAT =
            SynchedEntityData.m_135353_(PalEntity.class, EntityDataSerializers.f_135030_);
    /**
     * The threat target seen on the previous tick, and the tick count when it last changed.
     * m_8119_ compares against them to time the step from notice to hostile. Neither is synced or
     * saved, so a reload restarts the timing.
     */
    private java.util.UUID hudThreatTarget;
    private int hudThreatSince;

    /**
     * Cached growth bucket. m_7350_ calls m_6210_ only when BreedingRules.bucket yields a
     * different value, so fine-grained growth updates inside one bucket cause no resize.
     */
    private int growthDimensionsBucket = 10;
    /**
     * Work pose ids stored in DATA_BASE_WORK_POSE. setBaseWorkPose clamps to
     * BASE_POSE_NONE..BASE_POSE_COOLING, so any larger id is stored as 14.
     */
    public static final int BASE_POSE_NONE = 0;
    public static final int BASE_POSE_WALK = 1;
    public static final int BASE_POSE_TRANSPORT = 2;
    public static final int BASE_POSE_MINING = 3;
    public static final int BASE_POSE_LOGGING = 4;
    public static final int BASE_POSE_GATHERING = 5;
    public static final int BASE_POSE_PLANTING = 6;
    public static final int BASE_POSE_WATERING = 7;
    public static final int BASE_POSE_HANDIWORK = 8;
    public static final int BASE_POSE_KINDLING = 9;
    public static final int BASE_POSE_EAT = 10;
    public static final int BASE_POSE_SLEEP = 11;
    public static final int BASE_POSE_BATHE = 12;
    public static final int BASE_POSE_ELECTRICITY = 13;
    public static final int BASE_POSE_COOLING = 14;
    /**
     * Set by every setPalLevel call. m_6518_ rolls a random wild level only while this is still
     * false, so a level loaded from NBT or applied from a record is kept.
     */
    private boolean levelInitialized;
    /**
     * Not synced. m_6518_ and m_7378_ fill it from PalProgression.palXpForLevel when it is 0 and
     * the level is above 1, which keeps XP consistent with a level that was set without XP.
     */
    private long palXp;
    /**
     * IVs in 0..100: rolled with nextInt(101) on spawn and clamped on load. m_6518_ treats all
     * three at 0 as not rolled yet.
     */
    private int hpIv;
    private int attackIv;
    private int defenseIv;
    /**
     * Alpha multiplies max health by 1.2 in setPalLevel.
     */
    private boolean alpha;
    /**
     * Counts AI steps so that PalCollectionService.maintain runs once every 20 of them.
     */
    private int collectionCheckTicks;
    /**
     * Plain-field mirror of a non-zero carry mode. It is not synced, and it decides whether the
     * carry tags are written at all.
     */
    private boolean carryMarker;
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Jetragons get a FlyingMoveControl, a water path cost of 8 and m_20242_(true); m_7378_
     * repeats the last of these after loading. Every Pal built where f_46443_ is false starts with
     * a random id at generation 0, which a later applyRecord or m_7378_ replaces.
     */
    public PalEntity(EntityType<? extends PalEntity> type, Level level) {
        super(type, level);
        if (isJetragon()) {
            this.f_21342_ = new FlyingMoveControl(this, 20, true);
            this.m_21441_(BlockPathTypes.WATER, 8);
            this.m_20242_(true);
        }
        if (!level.f_46443_) setPalIdentity(UUID.randomUUID(), 0);
    }

    /**
     * Registers one controller whose sound keyframe handler plays the logging contact sound for
     * deer species; every other keyframe sound is ignored.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new PalAnimationController(this).setSoundKeyframeHandler(event -> {
            // Returns unless all of these hold: f_46443_ is true, the species is a deer species,
            // the work pose is logging, and the keyframe's sound is named
            // palforge_logging_contact.
            if (!(m_9236_().f_46443_ && PalDeerRules.species(getSpeciesId().m_135815_()) && getBaseWorkPose() == BASE_POSE_LOGGING
                    && "palforge_logging_contact".equals(event.getKeyframeData().getSound()))) return;
            // The sound is placed LOGGING_REACH ahead along the yaw, at x - sin(yaw) and z +
            // cos(yaw), and LOGGING_CONTACT_HEIGHT above m_20186_(). At yaw 0 the point lies
            // LOGGING_REACH toward +z; at yaw 90 it lies toward -x.
            double yaw = m_146908_() * Math.PI / 180D;
            m_9236_().m_7785_(m_20185_() - Math.sin(yaw) * PalDeerRules.LOGGING_REACH, m_20186_() + PalDeerRules.LOGGING_CONTACT_HEIGHT,
                    m_20189_() + Math.cos(yaw) * PalDeerRules.LOGGING_REACH, SoundEvents.f_12630_, SoundSource.BLOCKS,
                    0.3F, 1F, false);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * Default attributes with a base health of 20.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return createAttributes(20);
    }

    /**
     * Species-specific attributes: health comes from PalSpecies.baseHealth, and jetragon alone
     * also gets f_22280_ at 0.18.
     */
    public static AttributeSupplier.Builder createAttributes(PalSpecies species) {
        AttributeSupplier.Builder attributes = createAttributes(species.baseHealth());
        if ("jetragon".equals(species.id())) {
            attributes.m_22268_(Attributes.f_22280_, 0.18D);
        }
        return attributes;
    }

    /**
     * Base attribute set: the given health, f_22279_ at 0.25, attack at BASE_ATTACK_DAMAGE and
     * f_22277_ at 24. setPalLevel later overwrites the health and attack base values for each
     * level.
     */
    public static AttributeSupplier.Builder createAttributes(double baseHealth) {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, baseHealth)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22281_, BASE_ATTACK_DAMAGE)
                .m_22268_(Attributes.f_22277_, 24D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        f_19804_.m_135372_(DATA_LEVEL, 1);
        f_19804_.m_135372_(DATA_PAL_ID, Optional.empty());
        f_19804_.m_135372_(DATA_GENERATION, 0);
        f_19804_.m_135372_(DATA_ATTACK, "");
        f_19804_.m_135372_(DATA_CAST_AGE, 0);
        f_19804_.m_135372_(DATA_BASE_WORKER, false);
        f_19804_.m_135372_(DATA_CAPTURE_SCALE, 1F);
        f_19804_.m_135372_(DATA_CARRY_MODE, 0);
        f_19804_.m_135372_(DATA_BASE_WORK_POSE, BASE_POSE_NONE);
        f_19804_.m_135372_(DATA_DEER_JUMPING, false);
        f_19804_.m_135372_(DATA_DEER_JUMP_SEQUENCE, 0);
        f_19804_.m_135372_(DATA_DEER_CHARGING, false);
        f_19804_.m_135372_(DATA_DEER_AIR_JUMP_READY, false);
        f_19804_.m_135372_(DATA_JETRAGON_GAIT, 0);
        f_19804_.m_135372_(DATA_JETRAGON_MOUNT_AGE, 0);
        f_19804_.m_135372_(DATA_ELPHIDRAN_CAST_PREPARATION, -1);
        f_19804_.m_135372_(DATA_WEAPON_GAIT, 0);
        f_19804_.m_135372_(DATA_WEAPON_AGE, 0);
        f_19804_.m_135372_(DATA_WEAPON_RECOIL, 0);
        f_19804_.m_135372_(DATA_WEAPON_PHASE, 0F);
        // Full growth by default, so a fresh Pal is not shrunk.
        f_19804_.m_135372_(DATA_GROWTH, 1F);
        // Trainer-visible HUD status, synced to clients.
        f_19804_.m_135372_(DATA_HUD_FOOD, -1F);
        f_19804_.m_135372_(DATA_HUD_THREAT, "none");
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, PalWildController.fleeGoal(this));
        this.f_21345_.m_25352_(2, new FollowOwnerGoal());
        // Both wander variants share one gate: no base work, m_20160_() false, and engaged with
        // neither the wild controller nor the combat controller. The check repeats in m_8045_, so
        // a running wander stops as soon as any of these changes.
        Goal wander = isJetragon() ? new WaterAvoidingRandomFlyingGoal(this, 0.55D) {
            @Override public boolean m_8036_() {
                return !isBaseWorker() && !m_20160_() && !PalWildController.isEngaged(PalEntity.this)
                        && !PalCombatController.isEngaged(PalEntity.this) && super.m_8036_();
            }
            @Override public boolean m_8045_() {
                return !isBaseWorker() && !m_20160_() && !PalWildController.isEngaged(PalEntity.this)
                        && !PalCombatController.isEngaged(PalEntity.this) && super.m_8045_();
            }
            // Jetragon wander target: a hover position within 16 horizontal and 6 vertical blocks
            // around the facing vector. When no hover spot is found, it falls back to
            // AirAndWaterRandomPos with the same ranges.
            @Override protected Vec3 m_7037_() {
                Vec3 facing = PalEntity.this.m_20252_(0);
                Vec3 hover = HoverRandomPos.m_148465_(PalEntity.this, 16, 6, facing.f_82479_, facing.f_82481_,
                        1.5707964F, 4, 2);
                return hover != null ? hover : AirAndWaterRandomPos.m_148357_(PalEntity.this,
                        16, 6, -2, facing.f_82479_, facing.f_82481_, Math.PI / 2);
            }
        } : new WaterAvoidingRandomStrollGoal(this, 0.8D) {
            @Override public boolean m_8036_() {
                return !isBaseWorker() && !m_20160_() && !PalWildController.isEngaged(PalEntity.this)
                        && !PalCombatController.isEngaged(PalEntity.this) && super.m_8036_();
            }
            @Override public boolean m_8045_() {
                return !isBaseWorker() && !m_20160_() && !PalWildController.isEngaged(PalEntity.this)
                        && !PalCombatController.isEngaged(PalEntity.this) && super.m_8045_();
            }
        };
        this.f_21345_.m_25352_(5, wander);
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    /**
     * Registry key of this entity's type. Species checks throughout the file compare only its
     * path, such as jetragon, so the namespace is ignored.
     */
    public ResourceLocation getSpeciesId() {
        return BuiltInRegistries.f_256780_.m_7981_(m_6095_());
    }

    private boolean isJetragon() {
        return "jetragon".equals(getSpeciesId().m_135815_());
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        if (!isJetragon()) return new PalGroundNavigation(this, level);
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_26440_(false);
        navigation.m_26443_(false);
        return navigation;
    }

    public UUID getOwnerUUID() {
        return f_19804_.m_135370_(DATA_OWNER).orElse(null);
    }

    /**
     * Null clears the owner, which makes isTame false, and also clears the target through
     * m_6710_(null).
     */
    public void setOwnerUUID(UUID ownerUUID) {
        f_19804_.m_135381_(DATA_OWNER, Optional.ofNullable(ownerUUID));
        if (ownerUUID == null) m_6710_(null);
    }

    /**
     * Tameness has no flag of its own; it is simply the presence of an owner UUID.
     */
    public boolean isTame() {
        return getOwnerUUID() != null;
    }

    public UUID getPalId() {
        return f_19804_.m_135370_(DATA_PAL_ID).orElse(null);
    }

    public int getPalGeneration() {
        return f_19804_.m_135370_(DATA_GENERATION);
    }

    /**
     * A null id is stored as empty, and a negative generation becomes 0.
     */
    public void setPalIdentity(UUID id, int generation) {
        f_19804_.m_135381_(DATA_PAL_ID, Optional.ofNullable(id));
        f_19804_.m_135381_(DATA_GENERATION, Math.max(0, generation));
    }

    public String getCombatPose() {
        return f_19804_.m_135370_(DATA_ATTACK);
    }

    public int getCombatAge() {
        return f_19804_.m_135370_(DATA_CAST_AGE);
    }

    public boolean isBaseWorker() {
        return f_19804_.m_135370_(DATA_BASE_WORKER);
    }

    /**
     * Reads the plain field rather than DATA_CARRY_MODE, so it reflects only the setCarryMode and
     * m_7378_ calls made on this side.
     */
    public boolean hasCarryMarker() {
        return carryMarker;
    }

    public int getCarryMode() {
        return f_19804_.m_135370_(DATA_CARRY_MODE);
    }

    public int getBaseWorkPose() {
        return f_19804_.m_135370_(DATA_BASE_WORK_POSE);
    }

    /**
     * Mount state is owned by the mount services, and these four queries delegate to them.
     */
    public boolean isDeerMounted() {
        return PalDeerMountService.isMounted(this);
    }

    public boolean isJetragonMounted() {
        return PalJetragonMountService.isMounted(this);
    }

    public boolean isElphidranMounted() {
        return PalElphidranMountService.isMounted(this);
    }

    public boolean isWeaponMounted() {
        return PalWeaponMountService.isMounted(this);
    }

    public int getWeaponMountGait() {
        return f_19804_.m_135370_(DATA_WEAPON_GAIT);
    }

    public int getWeaponMountAge() {
        return f_19804_.m_135370_(DATA_WEAPON_AGE);
    }

    public float getWeaponMountPhase() {
        return f_19804_.m_135370_(DATA_WEAPON_PHASE);
    }

    /**
     * Writes only where f_46443_ is false. NaN and infinite phases are ignored, and negative
     * phases are stored as 0.
     */
    public void setWeaponMountPhase(double phase) {
        if (!m_9236_().f_46443_ && Double.isFinite(phase)) {
            f_19804_.m_135381_(DATA_WEAPON_PHASE, (float) Math.max(0D, phase));
        }
    }

    public int getWeaponRecoil() {
        return f_19804_.m_135370_(DATA_WEAPON_RECOIL);
    }

    /**
     * Recoil is clamped to 0..5, so 7 is stored as 5.
     */
    public void setWeaponRecoil(int age) {
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(DATA_WEAPON_RECOIL, Mth.m_14045_(age, 0, 5));
        }
    }

    /**
     * Gait is clamped to 0..2 and age floored at 0, both only where f_46443_ is false.
     */
    public void setWeaponMountPose(int gait, int age) {
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(DATA_WEAPON_GAIT, Mth.m_14045_(gait, 0, 2));
            f_19804_.m_135381_(DATA_WEAPON_AGE, Math.max(0, age));
        }
    }

    public int getJetragonMountGait() {
        return f_19804_.m_135370_(DATA_JETRAGON_GAIT);
    }

    public int getJetragonMountAge() {
        return f_19804_.m_135370_(DATA_JETRAGON_MOUNT_AGE);
    }

    public int getElphidranCastPreparationAge() {
        return f_19804_.m_135370_(DATA_ELPHIDRAN_CAST_PREPARATION);
    }

    /**
     * Clamped to -1..4, so 9 is stored as 4 and -3 as -1.
     */
    public void setElphidranCastPreparationAge(int age) {
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(DATA_ELPHIDRAN_CAST_PREPARATION, Mth.m_14045_(age, -1, 4));
        }
    }

    public void setJetragonMountPose(int gait, int age) {
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(DATA_JETRAGON_GAIT, Mth.m_14045_(gait, 0, 2));
            f_19804_.m_135381_(DATA_JETRAGON_MOUNT_AGE, Math.max(0, age));
        }
    }

    /**
     * Deer flags: charging and air-jump readiness are written only where f_46443_ is false, while
     * jumping is written on any side.
     */
    public boolean getDeerJumping() {
        return f_19804_.m_135370_(DATA_DEER_JUMPING);
    }

    public int getDeerJumpSequence() {
        return f_19804_.m_135370_(DATA_DEER_JUMP_SEQUENCE);
    }

    public boolean getDeerCharging() {
        return f_19804_.m_135370_(DATA_DEER_CHARGING);
    }

    public boolean getDeerAirJumpReady() {
        return f_19804_.m_135370_(DATA_DEER_AIR_JUMP_READY);
    }

    public void setDeerAirJumpReady(boolean ready) {
        if (!m_9236_().f_46443_) f_19804_.m_135381_(DATA_DEER_AIR_JUMP_READY, ready);
    }

    public void setDeerCharging(boolean charging) {
        if (!m_9236_().f_46443_) f_19804_.m_135381_(DATA_DEER_CHARGING, charging);
    }

    public void setDeerJumping(boolean jumping) {
        f_19804_.m_135381_(DATA_DEER_JUMPING, jumping);
    }

    /**
     * Advances the jump counter, wrapping from Integer.MAX_VALUE to 0 instead of overflowing to a
     * negative value.
     */
    public void restartDeerJump() {
        int sequence = getDeerJumpSequence();
        f_19804_.m_135381_(DATA_DEER_JUMP_SEQUENCE, sequence == Integer.MAX_VALUE ? 0 : sequence + 1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && f_19797_ == 1) {
            PalAdminGroups.loaded(this);
            if (m_213877_()) return;
        }
        RosterPartnerService.recover(this);
        PalDeerMountService.tick(this);
        PalJetragonMountService.tick(this);
        PalElphidranMountService.tick(this);
        PalWeaponMountService.tick(this);
        if (!m_9236_().f_46443_) {
            LivingEntity target = m_5448_();
            // The threat is the target's UUID only for a wild Pal whose target is alive while
            // PalCombatController reports it engaged, so tame Pals never show one.
            java.util.UUID current = (!isTame() && target != null && target.m_6084_()
                    && PalCombatController.isEngaged(this)) ? target.m_20148_() : null;
            // A new or cleared target restarts the timer, so switching between two attackers shows
            // notice again.
            if (!java.util.Objects.equals(current, hudThreatTarget)) {
                hudThreatTarget = current;
                hudThreatSince = f_19797_;
            }
            // Status is none without a threat, notice for the first 20 ticks and hostile
            // afterwards. A target picked at tick 100 reads notice through tick 119 and hostile
            // from tick 120.
            f_19804_.m_135381_(DATA_HUD_THREAT, current == null ? "none"
                    : f_19797_ - hudThreatSince < 20 ? "notice" : "hostile");
        }
    }

    @Override
    public LivingEntity m_6688_() {
        if (m_146895_() instanceof Player rider && PalElphidranMountService.ownsRide(this, rider)) return rider;
        if (m_146895_() instanceof Player rider && PalWeaponMountService.ownsRide(this, rider)) return rider;
        if (m_146895_() instanceof Player rider && PalJetragonMountService.ownsRide(this, rider)) return rider;
        if (PalDeerRules.species(getSpeciesId().m_135815_()) && m_146895_() instanceof Player rider
                && PalDeerMountService.ownsRide(this, rider)) return rider;
        return super.m_6688_();
    }

    @Override
    protected Vec3 m_274312_(Player rider, Vec3 input) {
        if (!isDeerMounted() && !isWeaponMounted()) return super.m_274312_(rider, input);
        if (!getCombatPose().isEmpty()) return Vec3.f_82478_;
        return new Vec3(rider.f_20900_ * 0.5F, 0, rider.f_20902_ <= 0 ? rider.f_20902_ * 0.25F : rider.f_20902_);
    }

    @Override
    protected float m_245547_(Player rider) {
        if (isElphidranMounted()) return (float) (rider.m_20142_() ? PalElphidranMountRules.SPRINT : PalElphidranMountRules.CRUISE);
        if (isWeaponMounted()) {
            var rule = PalWeaponMountRules.get(getSpeciesId().m_135815_());
            return rider.m_20142_() ? rule.sprint() : rule.cruise();
        }
        if (isJetragonMounted()) return (float) (rider.m_20142_() ? PalJetragonMountRules.SPRINT : PalJetragonMountRules.CRUISE);
        return isDeerMounted() ? (rider.m_20142_() ? PalDeerRules.GALLOP_SPEED : PalDeerRules.CRUISE_SPEED) : super.m_245547_(rider);
    }

    @Override
    protected void m_274498_(Player rider, Vec3 input) {
        super.m_274498_(rider, input);
        if (isWeaponMounted()) {
            m_146922_(rider.m_146908_());
            m_146926_(0);
            // f_19859_, f_20883_ and f_20885_ are set to the same value as m_146908_(), so all of
            // them agree with the new yaw.
            f_19859_ = m_146908_();
            f_20883_ = f_20885_ = m_146908_();
            return;
        }
        if (isJetragonMounted() || isElphidranMounted()) return;
        if (isDeerMounted()) {
            if (!getCombatPose().isEmpty()) {
                if (m_6109_()) tickMountedCharge(rider);
                return;
            }
            m_146922_(rider.m_146908_());
            m_146926_(rider.m_146909_() * 0.5F);
            f_19859_ = m_146908_();
            f_20883_ = f_20885_ = m_146908_();
        }
    }

    /**
     * Steers the deer during a mounted attack. The motion comes only from an attack whose id
     * matches the current pose exactly.
     */
    private void tickMountedCharge(Player rider) {
        PalCombatData.Attack attack = PalCombatData.byId(getCombatPose());
        PalCombatData.Motion motion = attack != null && attack.id().equals(getCombatPose())
                ? attack.motion() : null;
        Vec3 wanted = Vec3.f_82478_;
        if (motion != null) {
            // Turns toward the rider's yaw by at most motion.turnDegrees per call; for example,
            // from 0 toward 90 with a limit of 15, it reaches 15.
            m_146922_(Mth.m_14148_(m_146908_(), rider.m_146908_(), (float) motion.turnDegrees()));
            f_20883_ = f_20885_ = m_146908_();
            // Forward velocity applies only while charging and grounded, and only when the hitbox
            // shifted by 1.5 times that velocity has no collision. For example, yaw 90 and speed
            // 0.4 give (-0.4, 0, ~0), and the probe moves 0.6 blocks toward -x.
            if (getDeerCharging() && PalDeerMountService.grounded(this)) {
                double yaw = Math.toRadians(m_146908_());
                Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)).m_82490_(motion.speed());
                if (m_9236_().m_45756_(this,
                        m_20191_().m_82383_(forward.m_82490_(1.5D)))) wanted = forward;
            }
        }
        // Horizontal velocity is always replaced, and it is zero when there is no motion, no
        // charge or a blocked path. Vertical velocity is kept, so falling and jumping continue.
        m_20334_(wanted.f_82479_, m_20184_().f_82480_, wanted.f_82481_);
    }

    @Override
    public boolean m_264410_() {
        return isDeerMounted() || isJetragonMounted() || isElphidranMounted() || isWeaponMounted() || super.m_264410_();
    }

    @Override
    public boolean m_7132_() {
        return isDeerMounted() || isWeaponMounted();
    }

    @Override
    public void m_7888_(int power) {
        PalDeerMountService.jump(this, power);
        PalWeaponMountService.jump(this, power);
    }

    @Override
    public void m_7199_(int height) {
        PalDeerMountService.jump(this, height);
        PalWeaponMountService.jump(this, height);
    }

    @Override
    public void m_8012_() {}

    @Override
    public void m_7023_(Vec3 input) {
        if (m_146895_() instanceof Player rider && PalElphidranMountService.travel(this, rider, input)) return;
        if (m_6688_() instanceof Player rider && PalJetragonMountService.travel(this, rider, input)) return;
        PalWeaponMountService.prepareTravel(this);
        super.m_7023_(input);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions ordinary = super.m_6972_(pose);
        float growth = getGrowth();
        if (growth < 1F) {
            // If the bucket is 5, for example, the scale is BreedingRules.scale(0.5). A 1.0-wide
            // hitbox scaled down to 0.1 still gets 0.2.
            float scale = BreedingRules.scale(BreedingRules.bucket(growth) / 10.0);
            return EntityDimensions.m_20395_(Math.max(0.2F, ordinary.f_20377_ * scale),
                    Math.max(0.2F, ordinary.f_20378_ * scale));
        }
        if (PalElphidranMountService.species(this) && m_20160_()) {
            return EntityDimensions.m_20395_(PalElphidranSeatData.mountedWidth(),
                    PalElphidranSeatData.mountedHeight());
        }
        if (PalWeaponMountService.species(this) && m_20160_()) {
            String species = getSpeciesId().m_135815_();
            return EntityDimensions.m_20395_(PalWeaponMountRules.mountedWidth(species),
                    PalWeaponMountRules.mountedHeight(species));
        }
        if (PalJetragonMountService.species(this) && m_20160_()) {
            return EntityDimensions.m_20395_(PalJetragonMountRules.WIDTH, PalJetragonMountRules.HEIGHT);
        }
        return PalDeerRules.species(getSpeciesId().m_135815_()) && m_20160_()
                ? EntityDimensions.m_20395_(ordinary.f_20377_, PalDeerRules.MOUNT_HEIGHT) : ordinary;
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (PalElphidranMountService.species(this) && passenger instanceof Player && m_20363_(passenger)) {
            var seat = PalElphidranMountService.seatOrigin(this);
            move.m_20372_(passenger, seat.x(), seat.y(), seat.z());
            return;
        }
        if (PalWeaponMountService.species(this) && passenger instanceof Player && m_20363_(passenger)) {
            var seat = PalWeaponMountService.seatOrigin(this);
            move.m_20372_(passenger, seat.x(), seat.y(), seat.z());
            return;
        }
        // Seat offsets are rotated by the mount's body yaw.
        if (PalJetragonMountService.species(this) && passenger instanceof Player && m_20363_(passenger)) {
            var seat = PalMountSeatCoordinates.playerOrigin(m_20185_(), m_20186_(), m_20189_(),
                    m_146908_(), PalJetragonMountRules.SEAT_Y, PalJetragonMountRules.SEAT_Z);
            move.m_20372_(passenger, seat.x(), seat.y(), seat.z());
            return;
        }
        if (PalDeerRules.species(getSpeciesId().m_135815_()) && passenger instanceof Player && m_20363_(passenger)) {
            var seat = PalMountSeatCoordinates.playerOrigin(m_20185_(), m_20186_(), m_20189_(),
                    m_146908_(), PalDeerRules.SEAT_HEIGHT, PalDeerRules.SEAT_Z);
            move.m_20372_(passenger, seat.x(), seat.y(), seat.z());
            return;
        }
        super.m_19956_(passenger, move);
    }

    @Override
    public double m_6049_() {
        // Lifmunk recoil poses sit at the carrying player's eye height.
        if ("lifmunk".equals(getSpeciesId().m_135815_()) && getCombatPose().startsWith("lifmunk_recoil_")
                && m_20202_() instanceof Player rider) {
            return rider.m_20192_() + 0.025D - rider.m_6048_();
        }
        return super.m_6049_();
    }

    @Override
    public boolean m_7998_(Entity vehicle, boolean force) {
        boolean mounted = super.m_7998_(vehicle, force);
        // Push the passenger list to the carrying player right away.
        if (mounted && vehicle instanceof ServerPlayer player) {
            player.f_8906_.m_9829_(new ClientboundSetPassengersPacket(player));
        }
        return mounted;
    }

    @Override
    public void m_8127_() {
        Entity vehicle = m_20202_();
        super.m_8127_();
        // Resync the former vehicle's passenger list once the Pal has left it.
        if (vehicle instanceof ServerPlayer player && m_20202_() != vehicle) {
            player.f_8906_.m_9829_(new ClientboundSetPassengersPacket(player));
        }
    }

    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        if (PalWeaponMountService.species(this)) PalWeaponMountService.cancel(this);
        if (PalElphidranMountService.species(this)) PalElphidranMountService.cancel(this);
        if (PalDeerRules.species(getSpeciesId().m_135815_()) || PalJetragonMountService.species(this)
                || PalElphidranMountService.species(this) || PalWeaponMountService.species(this)) m_6210_();
    }

    @Override
    protected void m_20348_(Entity passenger) {
        super.m_20348_(passenger);
        if (PalDeerRules.species(getSpeciesId().m_135815_()) || PalJetragonMountService.species(this)
                || PalElphidranMountService.species(this) || PalWeaponMountService.species(this)) m_6210_();
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // Mountable species search the nearby loaded blocks for a safe dismount spot.
        if (PalDeerRules.species(getSpeciesId().m_135815_()) || PalJetragonMountService.species(this)
                || PalElphidranMountService.species(this) || PalWeaponMountService.species(this)) {
            // Tries the DismountHelper offsets around m_6374_() in order, first at the same
            // height, then one block up, then one down. A candidate is tested only when the blocks
            // below and two above it are loaded. The first safe spot wins, and super handles the
            // rest.
            for (int[] offset : DismountHelper.m_38467_(m_6374_())) {
                for (int height : new int[]{0, 1, -1}) {
                    BlockPos candidate = m_20183_().m_7918_(offset[0], height, offset[1]);
                    if (m_9236_().m_46805_(candidate.m_7495_())
                            && m_9236_().m_46805_(candidate.m_6630_(2))) {
                        Vec3 safe = DismountHelper.m_38441_(
                                passenger.m_6095_(), m_9236_(), candidate, true);
                        if (safe != null) return safe;
                    }
                }
            }
        }
        return super.m_7688_(passenger);
    }

    /**
     * Clamped to 0..14 and written on any side.
     */
    public void setBaseWorkPose(int pose) {
        f_19804_.m_135381_(DATA_BASE_WORK_POSE, Mth.m_14045_(pose, BASE_POSE_NONE, BASE_POSE_COOLING));
    }

    /**
     * Clamps to 0..2 and updates carryMarker to match: 5 becomes 2 with the marker set, and -1
     * becomes 0 with it cleared.
     */
    public void setCarryMode(int mode) {
        int normalized = Mth.m_14045_(mode, 0, 2);
        carryMarker = normalized != 0;
        f_19804_.m_135381_(DATA_CARRY_MODE, normalized);
    }

    public float getCaptureScale() {
        return f_19804_.m_135370_(DATA_CAPTURE_SCALE);
    }

    /**
     * Clamped to 0..1 and written on any side.
     */
    public void setCaptureScale(float scale) {
        f_19804_.m_135381_(DATA_CAPTURE_SCALE, Mth.m_14036_(scale, 0F, 1F));
    }

    public void setCombatPose(String attack, int age) {
        f_19804_.m_135381_(DATA_ATTACK, attack == null ? "" : attack);
        f_19804_.m_135381_(DATA_CAST_AGE, Math.max(0, age));
        // Clearing the pose also ends any deer charge.
        if (attack == null || attack.isEmpty()) setDeerCharging(false);
    }

    public long getPalXp() {
        return palXp;
    }

    public boolean isAlpha() {
        return alpha;
    }

    public int getHpIv() {
        return hpIv;
    }

    public int getAttackIv() {
        return attackIv;
    }

    public int getDefenseIv() {
        return defenseIv;
    }

    /**
     * Loads a trainer record into this entity. IVs and alpha are set before setPalLevel because
     * its health and attack formulas read them. Health is set last, as the record's ratio of the
     * new max, floored at 0.01 so a zero ratio never spawns a dead Pal; ratio 0.5 on max 40 gives
     * 20. The work pose resets to none, and an empty name leaves the current name.
     */
    public void applyRecord(TrainerData.PalRecord record) {
        setPalIdentity(record.id, record.generation);
        setGrowth((float) PalGrowth.value(record));
        setHudFood((float) record.hunger);
        palXp = record.xp;
        hpIv = record.hpIv;
        attackIv = record.attackIv;
        defenseIv = record.defenseIv;
        alpha = record.alpha;
        f_19804_.m_135381_(DATA_BASE_WORKER, record.assignedToBase);
        f_19804_.m_135381_(DATA_BASE_WORK_POSE, BASE_POSE_NONE);
        setPalLevel(record.level());
        m_21153_(Math.max(0.01F, m_21233_() * record.healthRatio));
        if (!record.name.isEmpty()) m_6593_(Component.m_237113_(record.name));
    }

    /**
     * Builds a STORED record from this entity. Growth is added as a feature only when below 1. The
     * name is the custom name or the species name from CaptureBalance, cut to 32 characters. A max
     * health of 0 yields a ratio of 1, and the generation is written as 0.
     */
    public TrainerData.PalRecord snapshotRecord() {
        TrainerData.PalRecord pal = new TrainerData.PalRecord();
        pal.id = getPalId();
        pal.species = getSpeciesId().toString();
        pal.xp = palXp;
        pal.hpIv = hpIv;
        pal.attackIv = attackIv;
        pal.defenseIv = defenseIv;
        pal.alpha = alpha;
        if (getGrowth() < 1F) pal.features.m_128347_("growth", getGrowth());
        pal.name = m_8077_() ? m_7770_().getString()
                : CaptureBalance.SPECIES.get(pal.species).name();
        if (pal.name.length() > 32) pal.name = pal.name.substring(0, 32);
        pal.healthRatio = m_21233_() > 0 ? m_21223_() / m_21233_() : 1F;
        pal.state = TrainerData.State.STORED;
        pal.generation = 0;
        return pal;
    }

    public int getPalLevel() {
        return f_19804_.m_135370_(DATA_LEVEL);
    }

    /**
     * Clamps the level to 1..80 and recomputes max health as round(baseHealth * (1 +
     * 0.05*(level-1)) * (1 + 0.3*hpIv/100) * (alpha ? 1.2 : 1)). Base 100, level 11, hpIv 50 and
     * alpha give 100*1.5*1.15*1.2 = 207. Current health keeps its previous fraction, so 30 of 60
     * becomes 103.5 of 207. Attack becomes BASE_ATTACK_DAMAGE times PalStats.attack.
     */
    public void setPalLevel(int level) {
        int normalizedLevel = Mth.m_14045_(level, 1, 80);
        // The old max and health are captured before the attribute changes, so the fraction can be
        // carried over.
        float previousMax = m_21233_();
        float previousHealth = m_21223_();
        f_19804_.m_135381_(DATA_LEVEL, normalizedLevel);
        levelInitialized = true;
        AttributeInstance healthAttribute = m_21051_(Attributes.f_22276_);
        if (healthAttribute != null) {
            int baseHealth = PalSpecies.get(getSpeciesId().m_135815_()).baseHealth();
            int scaledHealth = (int) Math.round(baseHealth * (1D + 0.05D * (normalizedLevel - 1))
                    * (1D + 0.3D * hpIv / 100D) * (alpha ? 1.2D : 1D));
            healthAttribute.m_22100_(scaledHealth);
            float newMaxHealth = m_21233_();
            // A previous max of 0 counts as full health.
            float healthFraction = previousMax > 0 ? previousHealth / previousMax : 1F;
            m_21153_(Mth.m_14036_(healthFraction * newMaxHealth, 0F, newMaxHealth));
        }
        AttributeInstance attackAttribute = m_21051_(Attributes.f_22281_);
        if (attackAttribute != null) {
            attackAttribute.m_22100_(BASE_ATTACK_DAMAGE * PalStats.attack(getSpeciesId().m_135815_(), normalizedLevel, attackIv));
        }
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty,
            MobSpawnType spawnType, SpawnGroupData spawnData, CompoundTag spawnTag) {
        SpawnGroupData result = super.m_6518_(world, difficulty, spawnType, spawnData, spawnTag);
        if (!levelInitialized && !isTame()) {
            String species = getSpeciesId().m_135815_();
            var range = PalWildLevels.range(species);
            int minimum = range.minimum();
            int maximum = range.maximum();
            // nextInt(max - min + 1) makes both ends of the range inclusive.
            setPalLevel(minimum + f_19796_.m_188503_(maximum - minimum + 1));
        }
        if (getPalId() == null) setPalIdentity(UUID.randomUUID(), 0);
        if (palXp == 0 && getPalLevel() > 1) palXp = PalProgression.palXpForLevel(getPalLevel());
        if (hpIv == 0 && attackIv == 0 && defenseIv == 0) {
            hpIv = f_19796_.m_188503_(101);
            attackIv = f_19796_.m_188503_(101);
            defenseIv = f_19796_.m_188503_(101);
            // Reapply the level so the freshly rolled IVs reach the attributes.
            setPalLevel(getPalLevel());
        }
        return result;
    }

    /**
     * Resolves the owner only in a ServerLevel. It returns null on other levels, when there is no
     * owner, or when m_8791_ finds no player for the UUID.
     */
    public Player getOwnerPlayer() {
        UUID uuid = getOwnerUUID();
        if (uuid == null || !(m_9236_() instanceof ServerLevel serverLevel)) return null;
        Entity entity = serverLevel.m_8791_(uuid);
        return entity instanceof Player player ? player : null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        UUID ownerUUID = getOwnerUUID();
        if (ownerUUID != null) {
            tag.m_128362_(OWNER_TAG, ownerUUID);
        }
        tag.m_128405_(LEVEL_TAG, getPalLevel());
        if (getPalId() != null) tag.m_128362_(ID_TAG, getPalId());
        tag.m_128356_(XP_TAG, palXp);
        tag.m_128405_(GENERATION_TAG, getPalGeneration());
        tag.m_128405_("PalforgeHpIv", hpIv);
        tag.m_128405_("PalforgeAttackIv", attackIv);
        tag.m_128405_("PalforgeDefenseIv", defenseIv);
        tag.m_128379_("PalforgeAlpha", alpha);
        tag.m_128350_("PalforgeGrowth", getGrowth());
        tag.m_128379_("PalforgeBaseWorker", isBaseWorker());
        if (isBaseWorker()) tag.m_128405_("PalforgeBaseWorkPose", getBaseWorkPose());
        if (carryMarker) tag.m_128379_("PalforgeCarryMarker", true);
        if (carryMarker) tag.m_128405_("PalforgeCarryMode", getCarryMode());
        tag.m_128350_("PalforgeCaptureScale", getCaptureScale());
        PalCombatController.save(this, tag);
        PalWildController.save(this, tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Repeated after super.m_7378_, so a Jetragon keeps m_20242_(true) whatever super loaded.
        if (isJetragon()) m_20242_(true);
        setOwnerUUID(tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null);
        setPalIdentity(tag.m_128403_(ID_TAG) ? tag.m_128342_(ID_TAG) : UUID.randomUUID(),
                tag.m_128451_(GENERATION_TAG));
        // Negative saved XP is stored as 0.
        palXp = Math.max(0, tag.m_128454_(XP_TAG));
        hpIv = Mth.m_14045_(tag.m_128451_("PalforgeHpIv"), 0, 100);
        attackIv = Mth.m_14045_(tag.m_128451_("PalforgeAttackIv"), 0, 100);
        defenseIv = Mth.m_14045_(tag.m_128451_("PalforgeDefenseIv"), 0, 100);
        alpha = tag.m_128471_("PalforgeAlpha");
        setGrowth(tag.m_128425_("PalforgeGrowth", 99)
                ? tag.m_128457_("PalforgeGrowth") : 1F);
        f_19804_.m_135381_(DATA_BASE_WORKER, tag.m_128471_("PalforgeBaseWorker"));
        setBaseWorkPose(isBaseWorker() ? tag.m_128451_("PalforgeBaseWorkPose") : BASE_POSE_NONE);
        carryMarker = tag.m_128471_("PalforgeCarryMarker");
        // A saved carry marker always restores a non-zero carry mode.
        f_19804_.m_135381_(DATA_CARRY_MODE,
                carryMarker ? Mth.m_14045_(tag.m_128451_("PalforgeCarryMode"), 1, 2) : 0);
        setCaptureScale(tag.m_128425_("PalforgeCaptureScale", 5)
                ? tag.m_128457_("PalforgeCaptureScale") : 1F);
        setPalLevel(tag.m_128425_(LEVEL_TAG, 3) ? tag.m_128451_(LEVEL_TAG) : 1);
        if (palXp == 0 && getPalLevel() > 1) palXp = PalProgression.palXpForLevel(getPalLevel());
        PalCombatController.load(this, tag);
        PalWildController.load(this, tag);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        PalCarryService.recover(this);
        PalWildController.observe(this);
        PalCombatController.tick(this);
        if (++collectionCheckTicks >= 20) {
            collectionCheckTicks = 0;
            PalCollectionService.maintain(this);
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            InteractionResult breeding = PalBreedingService.interact(serverPlayer, this, hand);
            if (breeding != InteractionResult.PASS) return breeding;
            if (!player.m_6144_() && PalRadialMenus.open(serverPlayer, this, hand))
                return InteractionResult.CONSUME;
            // Recall needs the main hand, a sneaking owner with an empty hand, no base work,
            // m_20160_() and m_20159_() both false, and a Pal id.
            if (hand == InteractionHand.MAIN_HAND && player.m_6144_()
                    && player.m_21205_().m_41619_() && !isBaseWorker()
                    && !m_20160_() && !m_20159_()
                    && player.m_20148_().equals(getOwnerUUID()) && getPalId() != null) {
                TrainerData.PalRecord record = TrainerData.get(serverPlayer.f_8924_)
                        .snapshot(player.m_20148_()).pals.get(getPalId());
                // The record must be ACTIVE, point at this entity's UUID and share its generation,
                // so only the entity the record currently tracks can be recalled.
                if (record != null && record.state == TrainerData.State.ACTIVE
                        && m_20148_().equals(record.entityId)
                        && record.generation == getPalGeneration()) {
                    try { if (PalCollectionService.recall(serverPlayer, getPalId())) return InteractionResult.CONSUME; }
                    catch (IllegalStateException failure) {
                        // Only the evbeza.commerce.pending failure is turned into a player message
                        // and consumed; any other IllegalStateException is rethrown.
                        if (!"evbeza.commerce.pending".equals(failure.getMessage())) throw failure;
                        serverPlayer.m_5661_(Component.m_237115_(
                                "evbeza.commerce.pending"), true);
                        return InteractionResult.CONSUME;
                    }
                }
            }
        }
        if (player instanceof ServerPlayer serverPlayer && PalCarryService.pickup(
                serverPlayer, this, hand)) return InteractionResult.CONSUME;
        return super.m_6071_(player, hand);
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        PalPartnerSkills.deathBonus(this, source);
        ElphidranPartnerService.deathBonus(this, source);
    }

    @Override
    public void m_6667_(DamageSource source) {
        PalWeaponMountService.cancel(this);
        PalDeerMountService.cancel(this);
        PalJetragonMountService.cancel(this);
        PalElphidranMountService.cancel(this);
        if (PalCollectionService.onDeath(this, source)) return;
        PalCombatController.clear(this);
        super.m_6667_(source);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        Entity attacker = source.m_7639_();
        UUID owner = getOwnerUUID();
        if (owner != null && ((attacker instanceof Player player && owner.equals(player.m_20148_()))
                || (attacker instanceof PalEntity ally && owner.equals(ally.getOwnerUUID())))) {
            return false;
        }
        // The worker flag and position are captured before super, so the threat report uses their
        // values at the moment of the hit.
        boolean wasBaseWorker = isBaseWorker();
        Vec3 victimPosition = m_20182_();
        // Incoming damage is divided by the species, level, IV and trainer defense.
        double defense = PalStats.defense(getSpeciesId().m_135815_(), getPalLevel(), defenseIv)
                * PalTrainerAttributes.defense(this);
        // For example, 10 damage with defense 2 becomes 5, while a defense of 0.05 is raised to
        // 0.1, so 10 becomes 100.
        float defendedDamage = (float) (amount / Math.max(0.1D, defense));
        boolean accepted = super.m_6469_(source, defendedDamage);
        if (accepted) {
            // A base worker under attack reports the threat to its owner's base defense.
            if (wasBaseWorker && owner != null && attacker instanceof LivingEntity
                    && m_20194_() != null) {
                BaseDefenseService.observeThreat(m_20194_(), owner, victimPosition,
                        m_9236_().m_46472_().m_135782_(), attacker.m_20148_());
            }
            // The capture and wild hooks receive the defended amount. A tame Pal's owner is
            // alerted only when the owner is a ServerPlayer found in this level.
            PalCaptureService.alerted(this);
            PalWildController.onHurt(this, source, defendedDamage);
            if (isTame() && attacker instanceof LivingEntity enemy
                    && getOwnerPlayer() instanceof ServerPlayer trainer) {
                PalCombatController.alertOwner(trainer, enemy);
            }
        }
        return accepted;
    }

    public float getGrowth() {
        return f_19804_.m_135370_(DATA_GROWTH);
    }

    public float getHudFood() {
        return f_19804_.m_135370_(DATA_HUD_FOOD);
    }

    public String getHudThreat() {
        return f_19804_.m_135370_(DATA_HUD_THREAT);
    }

    /**
     * Non-finite input becomes -1, and finite values are clamped to 0..100, so 150 is stored as
     * 100.
     */
    public void setHudFood(float food) {
        // -1 marks a missing food value.
        f_19804_.m_135381_(DATA_HUD_FOOD, Float.isFinite(food) ? Mth.m_14036_(food, 0F, 100F) : -1F);
    }

    /**
     * Non-finite input counts as full growth of 1; other values are clamped to 0..1.
     */
    public void setGrowth(float growth) {
        float value = Float.isFinite(growth) ? Mth.m_14036_(growth, 0F, 1F) : 1F;
        f_19804_.m_135381_(DATA_GROWTH, value);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_GROWTH.equals(key)) {
            int bucket = BreedingRules.bucket(getGrowth());
            if (growthDimensionsBucket != bucket) {
                growthDimensionsBucket = bucket;
                m_6210_();
            }
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        PalWeaponMountService.cancel(this);
        PalDeerMountService.cancel(this);
        PalJetragonMountService.cancel(this);
        PalElphidranMountService.cancel(this);
        PalCombatController.clear(this);
        PalWildController.removed(this);
        super.m_142687_(reason);
    }

    /**
     * Moves toward the owner, holding the MOVE and LOOK flags. It starts beyond 8 blocks (5 for
     * Jetragons) and continues until within 3 (2), or until navigation reports m_26571_(). The gap
     * between the two distances keeps it from restarting right after it stops.
     */
    private final class FollowOwnerGoal extends Goal {
        private Player owner;
        private int pathRecheckTicks;

        private FollowOwnerGoal() {
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Both checks require PalCompanionFollow.canNavigate, and the owner is cached here for
            // m_8045_ and m_8037_.
            if (!PalCompanionFollow.canNavigate(PalEntity.this)) return false;
            owner = getOwnerPlayer();
            double startDistanceSqr = isJetragon() ? 25D : 64D;
            return owner != null && owner.m_6084_() && !owner.m_5833_()
                    && m_20280_(owner) > startDistanceSqr;
        }

        @Override
        public boolean m_8045_() {
            return PalCompanionFollow.canNavigate(PalEntity.this) && owner != null && owner.m_6084_()
                    && !owner.m_5833_() && m_20280_(owner) > (isJetragon() ? 4D : 9D)
                    && !PalEntity.this.m_21573_().m_26571_();
        }

        @Override
        public void m_8056_() {
            // Zero makes the first m_8037_ repath at once, since the counter drops to -1.
            pathRecheckTicks = 0;
        }

        @Override
        public void m_8041_() {
            // Drops the cached owner and stops navigation, so the Pal does not keep walking after
            // the goal ends.
            owner = null;
            PalEntity.this.m_21573_().m_26573_();
        }

        /**
         * Looks at the owner every tick but repaths only every 10 ticks. Jetragons fly to 2 blocks
         * above the owner at speed 1.2, and other species path to the owner at 1.1.
         */
        @Override
        public void m_8037_() {
            if (owner == null) return;
            m_21563_().m_24960_(owner, 10F, 40F);
            if (--pathRecheckTicks > 0) return;
            pathRecheckTicks = 10;
            if (isJetragon()) PalEntity.this.m_21573_().m_26519_(owner.m_20185_(), owner.m_20186_() + 2D, owner.m_20189_(), 1.2D);
            else PalEntity.this.m_21573_().m_5624_(owner, 1.1D);
        }
    }
}
