// Stand-in for Minecraft's Player (plain: inventory, abilities, menus, experience, cooldowns, dropping items).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    /** containerMenu: the open menu (the inventory menu when none is open). */
    public AbstractContainerMenu f_36096_;
    /** experienceLevel */
    public int f_36078_;
    /** totalExperience */
    public int f_36079_;
    /** experienceProgress */
    public float f_36080_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.m_20084_(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventory = new Inventory(this);
        this.f_36095_ = new InventoryMenu(this.inventory, level == null || !level.f_46443_, this);
        this.f_36096_ = this.f_36095_;
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder createAttributes() {
        // Attack speed and luck, which the game's Player also adds, are left out here.
        return LivingEntity.createLivingAttributes()
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.1D);
    }

    public GameProfile m_36316_() { return this.gameProfile; }

    public Inventory m_150109_() { return this.inventory; }

    public Abilities m_150110_() { return this.abilities; }

    public ItemCooldowns m_36335_() { return this.cooldowns; }

    /** getFoodData */
    public FoodData m_36324_() { return this.foodData; }

    /** getXpNeededForNextLevel: the experience points from the current level to the next. */
    public int m_36323_() {
        if (this.f_36078_ >= 30) return 112 + (this.f_36078_ - 30) * 9;
        if (this.f_36078_ >= 15) return 37 + (this.f_36078_ - 15) * 5;
        return 7 + this.f_36078_ * 2;
    }

    /** isCreative */
    public abstract boolean m_7500_();

    /** isSpectator */
    @Override
    public abstract boolean m_5833_();

    @Override
    public Component m_7755_() { return Component.m_237113_(this.gameProfile.getName()); }

    @Override
    public Component m_5446_() { return this.m_8077_() ? this.m_7770_() : this.m_7755_(); }

    @Override
    public String m_6302_() { return this.gameProfile.getName(); }

    @Override
    public HumanoidArm m_5737_() { return this.mainArm; }

    /** hasCorrectToolForDrops: the block needs no tool, or the selected item is the right one. */
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return !state.requiresCorrectToolForDrops() || this.inventory.getSelected().isCorrectToolForDrops(state);
    }

    // ---- hands come from the inventory ----
    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? this.inventory.getSelected() : this.inventory.m_8020_(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        this.inventory.m_6836_(hand == InteractionHand.MAIN_HAND ? this.inventory.f_35977_ : Inventory.SLOT_OFFHAND, stack);
    }

    /** drop(stack, traceItem): throws the stack from the eyes into the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20188_() - 0.3D, this.m_20189_(), stack);
        item.setPickUpDelay(40);
        if (traceItem) item.setThrower(this.m_20148_());
        // No random spread is added here, unlike the game's throw.
        item.m_20256_(this.m_20154_().m_82490_(0.3D).m_82520_(0.0D, 0.1D, 0.0D));
        if (!this.m_9236_().f_46443_) this.m_9236_().m_7967_(item);
        return item;
    }

    /** mayUseItemAt */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        // Position, face and stack are ignored here, unlike the game, which also checks the
        // stack's adventure-mode place tag.
        return this.abilities.mayBuild;
    }

    /** A player uses a hand on an entity (interactOn). */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (this.m_5833_()) return InteractionResult.PASS;
        return entity.interact(this, hand);
    }

    /** attack: hits the target with the player's attack damage. */
    public void attack(Entity target) {
        if (!target.m_6087_() || target == this) return;
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        // Only the raw attribute damage is dealt here; the game also scales it by attack strength
        // and adds criticals, sweeps, knockback and enchantments.
        target.m_6469_(this.m_269291_().playerAttack(this), damage);
    }

    /** displayClientMessage(message, actionBar) */
    public void m_5661_(Component message, boolean actionBar) {
    }

    /** closeContainer */
    /** closeContainer */
    public void m_6915_() { this.f_36096_ = this.f_36095_; }

    @Override
    public void removeVehicle() { super.removeVehicle(); }

    @Override
    public double m_6048_() { return -0.35D; }

    @Override
    protected float getEyeHeight(Pose pose, EntityDimensions dimensions) { return this.getStandingEyeHeight(pose, dimensions); }

    public float getStandingEyeHeight(Pose pose, EntityDimensions dimensions) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case CROUCHING -> 1.27F;
            default -> 1.62F;
        };
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.m_20395_(0.6F, 0.6F);
            case CROUCHING -> EntityDimensions.m_20395_(0.6F, 1.5F);
            case SLEEPING, DYING -> EntityDimensions.fixed(0.2F, 0.2F);
            default -> EntityDimensions.m_20395_(0.6F, 1.8F);
        };
    }

    @Override
    public boolean m_6087_() { return !this.m_5833_() && super.m_6087_(); }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Unlike the game, the game rules that turn off drowning, fall, fire and freeze damage are
        // not checked here.
        return super.isInvulnerableTo(source) || (this.abilities.invulnerable && !source.isCreativeOrKill());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Food is not ticked here, unlike the game's server-side player tick.
        this.cooldowns.tick();
    }

    /** Players are not taken out of the level when dead; the respawn replaces them. */
    @Override
    protected void tickDeath() { this.deathTime++; }

    @Override
    protected void dropEquipment() {
        if (this.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;
        // Unlike the game, items with the vanishing curse are not destroyed before dropping.
        for (int i = 0; i < this.inventory.m_6643_(); i++) {
            ItemStack stack = this.inventory.m_8016_(i);
            if (!stack.m_41619_()) this.m_36176_(stack, true);
        }
    }

    // ---- saving ----
    @Override
    public void m_7380_(CompoundTag tag) {
        // Ender chest contents and score, which the game also saves, are not written here.
        super.m_7380_(tag);
        tag.m_128365_("Inventory", this.inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", this.inventory.f_35977_);
        tag.m_128350_("XpP", this.f_36080_);
        tag.m_128405_("XpLevel", this.f_36078_);
        tag.m_128405_("XpTotal", this.f_36079_);
        this.foodData.addAdditionalSaveData(tag);
        this.abilities.addSaveData(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.m_20084_(this.gameProfile.getId());
        this.inventory.load(tag.m_128437_("Inventory", Tag.TAG_COMPOUND));
        this.inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        this.f_36080_ = tag.m_128457_("XpP");
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.f_36079_ = tag.m_128451_("XpTotal");
        this.foodData.readAdditionalSaveData(tag);
        this.abilities.loadSaveData(tag);
    }
}
