// Stand-in for Minecraft's LivingEntity (plain: health from attributes, effects, hand items, hurt/die, simple walking).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A cut-down LivingEntity whose health, effects, hands, damage, death and walking follow
 * Minecraft's in outline, with the differences noted below.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final ItemStack[] handItems = {ItemStack.f_41583_, ItemStack.f_41583_};
    private float health;
    private float lastHurt;
    private float speed;
    private float absorptionAmount;
    protected boolean dead;
    protected boolean jumping;
    protected boolean fallFlying;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;

    /** yBodyRot */
    public float f_20883_;
    /** yHeadRot */
    public float f_20885_;
    /** yBodyRotO, yHeadRotO: the rotations at the start of the tick. */
    public float f_20884_;
    public float f_20886_;
    /** xxa, yya, zza: the movement input (strafe, vertical, forward). */
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    /** hurtTime */
    public int f_20916_;
    public int hurtDuration;
    public int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.hasSupplier(type)
                ? DefaultAttributes.getSupplier(type) : createLivingAttributes().m_22265_();
        this.attributes = new AttributeMap(supplier);
        this.health = this.m_21233_();
        this.f_20885_ = this.m_146908_();
        this.f_20883_ = this.m_146908_();
        this.f_20886_ = this.f_20885_;
        this.f_20884_ = this.f_20883_;
    }

    /** The attributes every living entity has (createLivingAttributes). */
    public static AttributeSupplier.Builder createLivingAttributes() {
        // Minecraft's builder also adds armor and armor toughness; entities built from this one
        // have no armor attribute, so the armor value reads 0.
        return AttributeSupplier.builder()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22278_, 0.0D)
                .m_22268_(Attributes.f_22279_, 0.7D);
    }

    @Override
    protected void m_8097_() {
    }

    // ---- attributes and health ----
    public AttributeMap getAttributes() { return this.attributes; }

    /** getAttribute: null when this entity does not have the attribute. */
    public AttributeInstance m_21051_(Attribute attribute) { return this.attributes.getInstance(attribute); }

    /** getAttributeValue */
    public double m_21133_(Attribute attribute) { return this.attributes.getValue(attribute); }

    public float m_21223_() { return this.health; }

    /** setHealth: kept between 0 and the max health. */
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, this.m_21233_())); }

    public float m_21233_() { return (float) this.m_21133_(Attributes.f_22276_); }

    public void heal(float amount) {
        if (this.m_21223_() > 0.0F) this.m_21153_(this.m_21223_() + amount);
    }

    /** getArmorValue: the armor attribute, rounded down (0 when the entity has none). */
    public int m_21230_() {
        AttributeInstance armor = this.m_21051_(Attributes.ARMOR);
        return armor == null ? 0 : (int) Math.floor(armor.getValue());
    }

    /** getAbsorptionAmount */
    public float m_6103_() { return this.absorptionAmount; }

    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public boolean isDeadOrDying() { return this.m_21223_() <= 0.0F; }

    @Override
    public boolean m_6084_() { return !this.m_213877_() && this.m_21223_() > 0.0F; }

    public float getSpeed() { return this.speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setXxa(float xxa) { this.f_20900_ = xxa; }

    public void setYya(float yya) { this.f_20901_ = yya; }

    public void setZza(float zza) { this.f_20902_ = zza; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    // ---- effects ----
    /** addEffect */
    public boolean m_7292_(MobEffectInstance effect) { return this.addEffect(effect, null); }

    /**
     * Unlike Minecraft, adding an effect applies none of its attribute modifiers and skips the
     * check for whether this entity can be affected at all.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance current = this.activeEffects.get(effect.getEffect());
        if (current == null) {
            this.activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return current.update(effect);
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) { return this.activeEffects.containsKey(effect); }

    /** getEffect */
    public MobEffectInstance m_21124_(MobEffect effect) { return this.activeEffects.get(effect); }

    public boolean removeEffect(MobEffect effect) { return this.activeEffects.remove(effect) != null; }

    public boolean removeAllEffects() {
        boolean any = !this.activeEffects.isEmpty();
        this.activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() { return this.activeEffects.values(); }

    protected void tickEffects() {
        for (MobEffectInstance effect : new ArrayList<>(this.activeEffects.values())) {
            if (!effect.tick(this)) this.activeEffects.remove(effect.getEffect());
        }
    }

    // ---- hands ----
    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) { return this.handItems[hand.ordinal()]; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { this.handItems[hand.ordinal()] = stack; }

    /** getMainHandItem */
    public ItemStack m_21205_() { return this.m_21120_(InteractionHand.MAIN_HAND); }

    /** getOffhandItem */
    public ItemStack m_21206_() { return this.m_21120_(InteractionHand.OFF_HAND); }

    /** getMainArm */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    /** swing(hand, updateSelf) */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        // Unlike Minecraft, no swing animation is sent to other players.
        this.swinging = true;
        this.swingTime = -1;
        this.swingingArm = hand;
    }

    public void swing(InteractionHand hand) { this.m_21011_(hand, false); }

    // ---- state ----
    /** isSleeping */
    public boolean m_5803_() { return false; }

    /** onClimbable */
    public boolean m_6147_() { return false; }

    /** isFallFlying */
    public boolean m_21255_() { return this.fallFlying; }

    /** canSprint (a mount that its rider may sprint with) */
    public boolean m_264410_() { return false; }

    @Override
    public boolean m_6087_() { return !this.m_213877_(); }

    @Override
    public boolean m_6094_() { return this.m_6084_() && !this.m_5833_() && !this.m_6147_(); }

    /** hasLineOfSight: no block collides between both eyes. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != this.m_9236_()) return false;
        Vec3 from = this.m_146892_();
        Vec3 to = other.m_146892_();
        if (from.m_82557_(to) > 128.0D * 128.0D) return false;
        return this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    @Override
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }

    @Override
    public float getYHeadRot() { return this.f_20885_; }

    public LivingEntity getLastHurtByMob() { return this.lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return this.lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = this.f_19797_;
    }

    public void setLastHurtByPlayer(Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = this.f_19797_;
    }

    /** stopRiding: the rider steps off where the vehicle says. */
    @Override
    public void m_8127_() {
        Entity vehicle = this.m_20202_();
        super.m_8127_();
        if (vehicle != null && vehicle != this.m_20202_() && !this.m_9236_().f_46443_) {
            Vec3 at = vehicle.m_7688_(this);
            this.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }

    // ---- damage and death ----
    /** hurt: takes the damage (armour is not modelled), remembers the attacker, dies at 0 health. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.isInvulnerableTo(source)) return false;
        if (this.m_9236_() == null || this.m_9236_().f_46443_) return false;
        if (this.isDeadOrDying()) return false;
        if (!net.minecraft.server.launch.Loader.onLivingAttack(this, source, amount)) return false; // loader damage events
        if (amount <= 0.0F && !source.isCreativeOrKill()) return false;
        boolean fresh = true;
        if (this.invulnerableTime > 10 && !source.isCreativeOrKill()) {
            if (amount <= this.lastHurt) return false;
            this.actuallyHurt(source, amount - this.lastHurt);
            this.lastHurt = amount;
            fresh = false;
        } else {
            this.lastHurt = amount;
            this.invulnerableTime = 20;
            this.actuallyHurt(source, amount);
            this.hurtDuration = 10;
            this.f_20916_ = this.hurtDuration;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living && attacker != this) this.setLastHurtByMob(living);
        if (attacker instanceof Player player) {
            this.lastHurtByPlayer = player;
            this.lastHurtByPlayerTime = 100;
        }
        if (fresh) this.markHurt();
        if (this.isDeadOrDying()) this.m_6667_(source);
        return true;
    }

    /**
     * Unlike Minecraft, armour, the resistance effect and absorption do not reduce the damage; the
     * whole amount comes off health.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (this.isInvulnerableTo(source)) return;
        amount = net.minecraft.server.launch.Loader.onLivingHurt(this, source, amount); // loader damage events
        if (amount <= 0.0F) return;
        this.m_21153_(this.m_21223_() - amount);
    }

    /** die */
    public void m_6667_(DamageSource source) {
        if (this.m_213877_() || this.dead) return;
        this.dead = true;
        // Minecraft's die also credits the killer with the kill and broadcasts the death event to
        // clients; this stub does neither.
        if (!this.m_9236_().f_46443_) this.dropAllDeathLoot(source);
        this.setPose(Pose.DYING);
    }

    /**
     * Unlike Minecraft, experience is never dropped here and the doMobLoot game rule is not
     * consulted, so loot drops regardless of it.
     */
    protected void dropAllDeathLoot(DamageSource source) {
        boolean recentlyHit = this.lastHurtByPlayerTime > 0;
        this.dropFromLootTable(source, recentlyHit);
        this.m_7472_(source, 0, recentlyHit);
        this.dropEquipment();
    }

    /** dropFromLootTable: the entity's loot table (data/<ns>/loot_tables/<path>.json) dropped where it stands. */
    protected void dropFromLootTable(DamageSource source, boolean recentlyHit) {
        if (this.m_20194_() == null) return;
        net.minecraft.world.level.storage.loot.LootTable.load(this.m_20194_().m_177941_(), this.getLootTable())
                .getRandomItems(this.m_217043_(), this::m_19983_);
    }

    /** kill: a living entity is hurt to death by the generic kill source (so it dies and drops its loot). */
    @Override
    public void m_6074_() {
        this.m_6469_(this.m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    /** dropCustomDeathLoot */
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    /** getDefaultLootTable */
    protected ResourceLocation m_7582_() { return this.m_6095_().getDefaultLootTable(); }

    public ResourceLocation getLootTable() { return this.m_7582_(); }

    protected void tickDeath() {
        this.deathTime++;
        if (this.deathTime >= 20 && !this.m_213877_()) this.m_142687_(Entity.RemovalReason.KILLED);
    }

    // ---- ticking and movement ----
    @Override
    public void baseTick() {
        this.f_20884_ = this.f_20883_;
        this.f_20886_ = this.f_20885_;
        super.baseTick();
        if (this.f_20916_ > 0) this.f_20916_--;
        // Minecraft forgets the last attacking player when this timer reaches 0 and the last
        // attacking mob after 100 ticks; this stub keeps both references.
        if (this.lastHurtByPlayerTime > 0) this.lastHurtByPlayerTime--;
        if (this.isDeadOrDying() && !this.m_213877_()) this.tickDeath();
        if (!this.m_9236_().f_46443_) this.tickEffects();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_213877_()) this.m_8107_();
        // The swing always lasts six ticks here, while in Minecraft haste and mining fatigue
        // lengthen or shorten it.
        if (this.swinging && ++this.swingTime >= 6) {
            this.swingTime = 0;
            this.swinging = false;
        }
        // The body snaps to the yaw each tick instead of turning gradually toward the head as in
        // Minecraft.
        this.f_20883_ = this.m_146908_();
    }

    /** aiStep: the server's AI, then travel (a player-steered mount uses the ridden travel). */
    public void m_8107_() {
        this.f_20900_ *= 0.98F;
        this.f_20902_ *= 0.98F;
        if (this.isImmobile()) {
            this.jumping = false;
            this.f_20900_ = 0.0F;
            this.f_20901_ = 0.0F;
            this.f_20902_ = 0.0F;
            return;
        }
        if (this.isEffectiveAi()) this.serverAiStep();
        if (this.jumping && this.m_20096_()) {
            // The jump speed is fixed at 0.42; Minecraft scales it by the block's jump factor and
            // adds jump boost and a sprint push.
            this.m_20334_(this.m_20184_().f_82479_, 0.42D, this.m_20184_().f_82481_);
            this.f_19812_ = true;
        }
        Vec3 input = new Vec3(this.f_20900_, this.f_20901_, this.f_20902_);
        if (this.m_6688_() instanceof Player player && this.m_6084_()) this.travelRidden(player, input);
        else this.m_7023_(input);
        this.pushEntities();
    }

    /** pushEntities (server side): this and each pushable entity its box overlaps are pushed apart, as the game's push does. */
    protected void pushEntities() {
        if (this.m_9236_().f_46443_ || this.noPhysics()) return;
        for (Entity other : this.m_9236_().m_6249_(this, this.m_20191_(), e -> e.m_6094_() && !e.noPhysics() && e.m_20201_() != this.m_20201_())) {
            double dx = other.m_20185_() - this.m_20185_(), dz = other.m_20189_() - this.m_20189_();
            double far = Math.max(Math.abs(dx), Math.abs(dz));
            if (far < 0.01D) continue;
            double scale = 0.05D / Math.max(Math.sqrt(far), far);
            if (!this.m_20160_() && this.m_6094_()) this.m_20256_(this.m_20184_().m_82520_(-dx * scale, 0.0D, -dz * scale));
            if (!other.m_20160_()) other.m_20256_(other.m_20184_().m_82520_(dx * scale, 0.0D, dz * scale));
        }
    }

    protected boolean isImmobile() { return this.isDeadOrDying(); }

    public boolean isEffectiveAi() { return !this.m_9236_().f_46443_; }

    protected void serverAiStep() {
    }

    private void travelRidden(Player rider, Vec3 input) {
        Vec3 ridden = this.m_274312_(rider, input);
        this.m_274498_(rider, ridden);
        if (this.m_6109_()) {
            this.setSpeed(this.m_245547_(rider));
            this.m_7023_(ridden);
        } else {
            this.m_20256_(Vec3.f_82478_);
        }
    }

    /** getRiddenInput */
    protected Vec3 m_274312_(Player rider, Vec3 input) { return input; }

    /** tickRidden */
    protected void m_274498_(Player rider, Vec3 input) {
    }

    /** getRiddenSpeed */
    protected float m_245547_(Player rider) { return this.getSpeed(); }

    /** travel: accelerate along the input, move, then gravity and friction. */
    public void m_7023_(Vec3 input) {
        if (!this.m_6109_()) return;
        boolean ground = this.m_20096_();
        // Ground friction is 0.6 for every block and there is no water, lava, elytra or levitation
        // handling; Minecraft takes friction from the block underfoot.
        float friction = ground ? 0.6F * 0.91F : 0.91F;
        float accel = ground ? this.getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
        if (this.m_20068_()) accel = Math.max(accel, this.getSpeed() * 0.4F);
        this.moveRelative(accel, input);
        this.m_6478_(MoverType.SELF, this.m_20184_());
        Vec3 motion = this.m_20184_();
        double dy = motion.f_82480_;
        if (!this.m_20068_()) dy -= 0.08D;
        else dy *= 0.6D;
        this.m_20334_(motion.f_82479_ * friction, dy * 0.98D, motion.f_82481_ * friction);
    }

    public void moveRelative(float amount, Vec3 input) {
        double length = input.m_82556_();
        if (length < 1.0E-7D) return;
        Vec3 v = (length > 1.0D ? input.m_82541_() : input).m_82490_(amount);
        double sin = Math.sin(Math.toRadians(this.m_146908_()));
        double cos = Math.cos(Math.toRadians(this.m_146908_()));
        this.m_20256_(this.m_20184_().m_82520_(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82481_ * cos + v.f_82479_ * sin));
    }

    // ---- saving ----
    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", this.m_21223_());
        tag.m_128350_("AbsorptionAmount", this.absorptionAmount);
        tag.m_128405_("HurtTime", this.f_20916_);
        tag.m_128405_("DeathTime", this.deathTime);
        tag.m_128379_("FallFlying", this.fallFlying);
        ListTag attributes = new ListTag();
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            AttributeInstance instance = this.m_21051_(attribute);
            if (instance == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Name", String.valueOf(BuiltInRegistries.ATTRIBUTE.m_7981_(attribute)));
            // Only base values are written; unlike Minecraft, attribute modifiers are not saved,
            // so they are lost on reload.
            entry.m_128347_("Base", instance.getBaseValue());
            attributes.add(entry);
        }
        tag.m_128365_("Attributes", attributes);
        if (!this.activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : this.activeEffects.values()) effects.add(effect.save(new CompoundTag()));
            tag.m_128365_("ActiveEffects", effects);
        }
        ListTag hands = new ListTag();
        for (ItemStack stack : this.handItems) hands.add(stack.m_41739_(new CompoundTag()));
        tag.m_128365_("HandItems", hands);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        ListTag attributes = tag.m_128437_("Attributes", Tag.TAG_COMPOUND);
        for (int i = 0; i < attributes.size(); i++) {
            CompoundTag entry = attributes.m_128728_(i);
            Attribute attribute = BuiltInRegistries.ATTRIBUTE.m_7745_(new ResourceLocation(entry.m_128461_("Name")));
            AttributeInstance instance = attribute == null ? null : this.m_21051_(attribute);
            if (instance != null) instance.m_22100_(entry.m_128459_("Base"));
        }
        if (tag.m_128425_("Health", 99)) this.m_21153_(tag.m_128457_("Health"));
        this.setAbsorptionAmount(tag.m_128457_("AbsorptionAmount"));
        this.f_20916_ = tag.m_128451_("HurtTime");
        this.deathTime = tag.m_128451_("DeathTime");
        this.fallFlying = tag.m_128471_("FallFlying");
        this.activeEffects.clear();
        ListTag effects = tag.m_128437_("ActiveEffects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.load(effects.m_128728_(i));
            if (effect != null) this.activeEffects.put(effect.getEffect(), effect);
        }
        ListTag hands = tag.m_128437_("HandItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < this.handItems.length && i < hands.size(); i++) {
            this.handItems[i] = ItemStack.m_41712_(hands.m_128728_(i));
        }
    }

    public List<ItemStack> getHandSlots() { return List.of(this.handItems); }
}
