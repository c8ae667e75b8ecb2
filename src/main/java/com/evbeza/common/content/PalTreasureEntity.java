/*
 * A treasure chest mob that can be opened only once. Its progress lives in two synced values,
 * STATE and OPENED_AT. A main-hand interaction on a CLOSED chest stamps the current game time and
 * sets OPENING. The tick handler sets SPENT 44 ticks later and then calls m_6074_, while both
 * GeckoLib controllers animate only during OPENING. rare() is derived from the entity type and
 * selects both the large or medium clips and the loot table.
 */
package com.evbeza.common.content;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class PalTreasureEntity extends PathfinderMob implements GeoEntity {

    /**
     * Values of the synced STATE, which only advances from CLOSED to OPENING to SPENT; loading
     * maps any other stored number to CLOSED.
     */
    public static final int CLOSED = 0;
    public static final int OPENING = 1;
    public static final int SPENT = 2;

    /**
     * Each clip plays once and then holds its last frame, so the chest keeps its end pose for the
     * rest of OPENING.
     */
    private static final RawAnimation MEDIUM_OPEN = RawAnimation.begin()
        .thenPlayAndHold("animation.palforge.treasure_chest_medium.open_reward");
    private static final RawAnimation LARGE_OPEN = RawAnimation.begin()
        .thenPlayAndHold("animation.palforge.treasure_chest_large.open_reward");
    private static final RawAnimation MEDIUM_COINS = RawAnimation.begin()
        .thenPlayAndHold("animation.palforge.treasure_chest_medium.coins_center");
    private static final RawAnimation LARGE_COINS = RawAnimation.begin()
        .thenPlayAndHold("animation.palforge.treasure_chest_large.coins_center");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private static final EntityDataAccessor<Integer> STATE =
        SynchedEntityData.m_135353_(PalTreasureEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> OPENED_AT =
        SynchedEntityData.m_135353_(PalTreasureEntity.class, EntityDataSerializers.f_244073_);

    public PalTreasureEntity(EntityType<? extends PalTreasureEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_21557_(true);
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 1.0)
            .m_22268_(Attributes.f_22279_, 0.0)
            .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(STATE, CLOSED);
        this.f_19804_.m_135372_(OPENED_AT, 0L);
    }

    public int treasureState() {
        return this.f_19804_.m_135370_(STATE);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Each controller checks the state on every animation pass. During OPENING it continues
        // the chosen clip; otherwise it returns STOP, so CLOSED and SPENT chests show no
        // animation.
        controllers.add(new AnimationController<>(this, "chest", 0, state ->
            this.treasureState() == OPENING
                ? state.setAndContinue(this.rare() ? LARGE_OPEN : MEDIUM_OPEN)
                : PlayState.STOP));
        controllers.add(new AnimationController<>(this, "coins", 0, state ->
            this.treasureState() == OPENING
                ? state.setAndContinue(this.rare() ? LARGE_COINS : MEDIUM_COINS)
                : PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    /**
     * Elapsed game time since OPENED_AT, clamped to 0..Integer.MAX_VALUE. Opened at 1000 and read
     * at 1030, it gives 30, and a stored time later than now gives 0. Before opening, OPENED_AT is
     * 0, so the value equals the current game time.
     */
    public int animationAge() {
        long age = this.m_9236_().m_46467_() - this.f_19804_.m_135370_(OPENED_AT);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, age));
    }

    /**
     * True only when the type's m_20675_ string ends in treasure_chest_large; every other type
     * counts as medium.
     */
    public boolean rare() {
        return this.m_6095_().m_20675_().endsWith("treasure_chest_large");
    }

    @Override
    protected ResourceLocation m_7582_() {
        return new ResourceLocation("palforge",
            this.rare() ? "entities/treasure_large" : "entities/treasure_medium");
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Off-hand clicks and chests that are already OPENING or SPENT pass, so a chest opens only
        // once.
        if (hand != InteractionHand.MAIN_HAND || this.treasureState() != CLOSED) {
            return InteractionResult.PASS;
        }
        // Both values are written only when the level's f_46443_ flag is false; the same flag
        // gates the tick logic.
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(OPENED_AT, this.m_9236_().m_46467_());
            this.f_19804_.m_135381_(STATE, OPENING);
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        // After 44 ticks of opening the chest is spent and removes itself.
        if (this.treasureState() == OPENING && this.animationAge() >= 44) {
            this.f_19804_.m_135381_(STATE, SPENT);
        }
        // This check is separate from the transition, so a chest that loads as SPENT also reaches
        // m_6074_ on its first tick.
        if (this.treasureState() == SPENT && this.m_6084_()) {
            this.m_6074_();
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // While CLOSED or OPENING, damage is refused without calling super, so only a SPENT chest
        // can be hurt.
        return this.treasureState() == SPENT && super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean m_21531_() {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("TreasureState", this.treasureState());
        tag.m_128356_("OpenedAt", this.f_19804_.m_135370_(OPENED_AT));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        int state = tag.m_128451_("TreasureState");
        // A stored state outside 0..2, such as 7, loads as CLOSED, and a negative OpenedAt loads
        // as 0.
        this.f_19804_.m_135381_(STATE, state >= CLOSED && state <= SPENT ? state : CLOSED);
        this.f_19804_.m_135381_(OPENED_AT, Math.max(0L, tag.m_128454_("OpenedAt")));
    }
}
