/*
 * Defines a wandering merchant mob that walks, reacts to damage and opens MerchantMenu for a
 * player when a talk can begin, with its animation driven by synced entity data. Each m_8107_ call
 * where m_9236_().f_46443_ is false does three things: it recomputes the SAFE flag, ends expired
 * talks and picks one clip name through selectClip, which also stamps CLIP_STARTED. The GeckoLib
 * controller reads CLIP back through getAnimationClip and maps it to a looping or held
 * RawAnimation. Talk and hurt deadlines are counted against f_19797_ and are saved and loaded as
 * remaining ticks.
 */
package com.evbeza.common.merchant;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class MerchantEntity extends PathfinderMob implements GeoEntity {
    private static final String ANIMATION_PREFIX = "animation.evbeza.wandering_merchant.";
    /**
     * Keys are the clip names selectClip writes into CLIP. Loop entries repeat, while held entries
     * play once and stay on their last frame for as long as that clip stays selected.
     */
    private static final Map<String, RawAnimation> ANIMATIONS = Map.ofEntries(
            Map.entry("idle", loop("idle")), Map.entry("walk", loop("walk")),
            Map.entry("run", loop("run")), Map.entry("talk", hold("talk")),
            Map.entry("talk_alt", hold("talk_alt")), Map.entry("relax", hold("relax")),
            Map.entry("sit", hold("sit")), Map.entry("hurt", hold("hurt")),
            Map.entry("jump_start", hold("jump_start")), Map.entry("jump_up", loop("jump_up")),
            Map.entry("jump_down", loop("jump_down")), Map.entry("jump_land", hold("jump_land")));
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * CLIP holds the current clip name, and CLIP_STARTED holds the m_46467_() value at the moment
     * that clip was selected.
     */
    private static final EntityDataAccessor<Boolean> TALKING = SynchedEntityData.m_135353_(MerchantEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> SAFE = SynchedEntityData.m_135353_(MerchantEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> CLIP = SynchedEntityData.m_135353_(MerchantEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> CLIP_STARTED = SynchedEntityData.m_135353_(MerchantEntity.class, EntityDataSerializers.f_244073_);
    /**
     * A state is active only while f_19797_ is below its deadline, so a deadline of zero or less
     * means expired.
     */
    private int talkingUntil;
    private int hurtUntil;
    private int landUntil;
    /**
     * Holds m_20096_() from the previous m_8107_ pass and is used to detect the first airborne
     * tick and the landing tick.
     */
    private boolean wasOnGround = true;
    private int idleTicks;

    public MerchantEntity(EntityType<? extends MerchantEntity> type, Level level) {
        super(type, level);
        if (m_21573_() instanceof GroundPathNavigation ground) {
            ground.m_26477_(true);
        }
        m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 40.0).m_22268_(Attributes.f_22279_, 0.18).m_22268_(Attributes.f_22277_, 16.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // SAFE starts false and stays so until the first m_8107_ pass recomputes it.
        f_19804_.m_135372_(TALKING, false);
        f_19804_.m_135372_(SAFE, false);
        f_19804_.m_135372_(CLIP, "idle");
        f_19804_.m_135372_(CLIP_STARTED, 0L);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new PanicGoal(this, 1.6666667));
        f_21345_.m_25352_(2, new OpenDoorGoal(this, true));
        f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 6.0F));
        // The stroll goal cannot start while isTalking() is true; the other goals keep their
        // normal start conditions.
        f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 1.0) {
            @Override public boolean m_8036_() { return !isTalking() && super.m_8036_(); }
        });
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    public boolean isTalking() { return f_19804_.m_135370_(TALKING); }

    public String getAnimationClip() { return f_19804_.m_135370_(CLIP); }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The lambda re-reads CLIP on each call, and any name missing from ANIMATIONS falls back
        // to idle.
        controllers.add(new AnimationController<>(this, "merchant", 0,
                state -> state.setAndContinue(ANIMATIONS.getOrDefault(getAnimationClip(), ANIMATIONS.get("idle")))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    private static RawAnimation loop(String name) { return RawAnimation.begin().thenLoop(ANIMATION_PREFIX + name); }

    private static RawAnimation hold(String name) { return RawAnimation.begin().thenPlayAndHold(ANIMATION_PREFIX + name); }

    public int getAnimationAge() {
        // Gives the ticks since the current clip was selected. The result is clamped at 0 if the
        // stamp is ahead of m_46467_(), and at Integer.MAX_VALUE when the difference is very
        // large; for example, time 5000 with stamp 4980 gives 20.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, m_9236_().m_46467_() - f_19804_.m_135370_(CLIP_STARTED)));
    }

    public boolean isSafeToTrade() {
        // Uses the same conditions as the value m_8107_ computes, plus the synced SAFE flag.
        return m_6084_() && m_20096_() && !m_20072_() && !m_6060_() && f_19797_ >= hurtUntil && !m_20159_() && f_19804_.m_135370_(SAFE);
    }

    public boolean beginTalk() {
        // A second talk is refused while one is running. A talk started at f_19797_ 1000 ends at
        // 1182 unless m_8107_ ends it earlier.
        if (!isSafeToTrade() || isTalking()) return false;
        talkingUntil = f_19797_ + 182;
        f_19804_.m_135381_(TALKING, true);
        m_21573_().m_26573_();
        selectClip("talk"); return true;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A held item matching Items.f_42656_ bypasses the trade logic and uses the inherited
        // interaction.
        if (player.m_21120_(hand).m_150930_(Items.f_42656_)) return super.m_6071_(player, hand);
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // This branch reports SUCCESS without calling beginTalk; only the following line can open
        // the menu.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // MerchantMenu.open runs only after beginTalk succeeds, so a refused talk falls through to
        // PASS.
        if (player instanceof ServerPlayer serverPlayer && beginTalk()) { MerchantMenu.open(serverPlayer, this); return InteractionResult.CONSUME; }
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean applied = super.m_6469_(source, amount);
        if (applied && !m_9236_().f_46443_) {
            // Damage cancels any talk and blocks trading and new talks for 60 ticks through
            // hurtUntil.
            hurtUntil = f_19797_ + 60; talkingUntil = 0; f_19804_.m_135381_(TALKING, false); selectClip("hurt");
        } return applied;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Everything below writes synced data, so it runs only when f_46443_ is false.
        if (m_9236_().f_46443_) return;
        // A talk ends at its deadline, when m_20096_() turns false, or inside a hurt window.
        if (isTalking() && (f_19797_ >= talkingUntil || !m_20096_() || f_19797_ < hurtUntil)) {
            talkingUntil = 0; f_19804_.m_135381_(TALKING, false);
        }
        // Synced so the client can tell whether trading is currently possible
        boolean safe = m_6084_() && m_20096_() && !m_20072_() && !m_6060_() && f_19797_ >= hurtUntil && !m_20159_();
        if (f_19804_.m_135370_(SAFE) != safe) f_19804_.m_135381_(SAFE, safe);
        // Clips are chosen in a fixed priority: talk, hurt, airborne, landing, then moving or
        // still. Talk alternates every 80 ticks, so f_19797_ 1000 gives 12 (even, talk) and 1040
        // gives 13 (talk_alt). The first airborne tick plays jump_start, then jump_up while
        // vertical motion exceeds 0.02, else jump_down. The first grounded tick holds jump_land
        // for 6 ticks through landUntil.
        if (isTalking()) { m_21573_().m_26573_(); selectClip(f_19797_ / 80 % 2 == 0 ? "talk" : "talk_alt"); }
        else if (f_19797_ < hurtUntil && f_20916_ > 0) selectClip("hurt");
        else if (!m_20096_()) selectClip(wasOnGround ? "jump_start" : m_20184_().f_82480_ > 0.02 ? "jump_up" : "jump_down");
        else if (!wasOnGround) { landUntil = f_19797_ + 6; selectClip("jump_land"); }
        else if (f_19797_ < landUntil) selectClip("jump_land");
        else {
            double horizontal = m_20184_().m_165925_();
            // A value above 0.0003 counts as moving and above 0.025 as running. Still ticks go
            // idle, then relax after 300, then sit after 400; for example, idleTicks 350 gives
            // relax.
            if (horizontal > 0.0003) { idleTicks = 0; selectClip(horizontal > 0.025 ? "run" : "walk"); }
            else { idleTicks++; selectClip(idleTicks > 400 ? "sit" : idleTicks > 300 ? "relax" : "idle"); }
        }
        // This is set last so the next pass compares against this pass's ground state.
        wasOnGround = m_20096_();
    }

    private void selectClip(String clip) {
        // CLIP is written only on a change, so a clip selected every tick keeps its original
        // CLIP_STARTED and getAnimationAge keeps growing.
        if (!clip.equals(f_19804_.m_135370_(CLIP))) {
            f_19804_.m_135381_(CLIP, clip);
            f_19804_.m_135381_(CLIP_STARTED, m_9236_().m_46467_());
        }
    }

    @Override public boolean m_6785_(double distanceToClosestPlayer) { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Saves remaining ticks floored at 0 rather than deadlines; for example, talkingUntil 1100
        // at f_19797_ 1000 saves 100.
        super.m_7380_(tag); tag.m_128405_("PalforgeTalkLeft", Math.max(0, talkingUntil - f_19797_)); tag.m_128405_("PalforgeHurtLeft", Math.max(0, hurtUntil - f_19797_));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Remaining ticks are re-added to the current f_19797_, capped at 182 and 60, so a saved
        // 100 at f_19797_ 5 gives 105. TALKING is restored only when time remains.
        talkingUntil = f_19797_ + Math.max(0, Math.min(182, tag.m_128451_("PalforgeTalkLeft")));
        hurtUntil = f_19797_ + Math.max(0, Math.min(60, tag.m_128451_("PalforgeHurtLeft")));
        f_19804_.m_135381_(TALKING, talkingUntil > f_19797_);
    }
}
