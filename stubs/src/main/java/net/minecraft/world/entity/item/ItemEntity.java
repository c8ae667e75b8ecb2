// Stand-in for Minecraft's ItemEntity (an item stack lying in the world; players pick it up when it may be).
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2D - 0.1D, 0.2D, level.f_46441_.m_188500_() * 0.2D - 0.1D);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        this.m_6034_(x, y, z);
        this.m_20334_(dx, dy, dz);
        this.setItem(stack);
    }

    @Override
    protected void m_8097_() {
    }

    /** getItem */
    public ItemStack m_32055_() { return this.item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    /** setDefaultPickUpDelay */
    public void m_32060_() { this.pickupDelay = 10; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    public void setThrower(UUID thrower) { this.thrower = thrower; }

    /** setTarget: only this player may pick the item up (null: anyone). */
    public void m_266426_(UUID target) { this.target = target; }

    @Override
    public void m_8119_() {
        if (this.item.m_41619_()) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        if (this.pickupDelay > 0 && this.pickupDelay != INFINITE_PICKUP_DELAY) this.pickupDelay--;
        // No water or lava buoyancy here, unlike Minecraft.
        if (!this.m_20068_()) this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        this.m_6478_(MoverType.SELF, this.m_20184_());
        // Minecraft multiplies 0.98 by the friction of the block under the item; this stub takes
        // 0.6, the usual block friction, for every floor, so ice acts like stone.
        double friction = this.m_20096_() ? 0.6D * 0.98D : 0.98D;
        Vec3 motion = this.m_20184_();
        this.m_20334_(motion.f_82479_ * friction, motion.f_82480_ * 0.98D, motion.f_82481_ * friction);
        if (this.age != -32768) this.age++;
        if (this.m_9236_().f_46443_) return;
        if (this.age >= LIFETIME) {
            this.m_146870_();
            return;
        }
        // In Minecraft the player's own tick touches nearby items; this stub instead scans for
        // players from the item's tick.
        if (this.pickupDelay == 0) {
            for (Player player : this.m_9236_().m_6443_(Player.class, this.m_20191_().m_82377_(1.0D, 0.5D, 1.0D), p -> p.m_6084_() && !p.m_5833_())) {
                this.playerTouch(player);
                if (this.m_213877_()) break;
            }
        }
    }

    /** A player touches the item: it goes into their inventory when they may take it. */
    public void playerTouch(Player player) {
        if (this.m_9236_().f_46443_ || this.pickupDelay != 0) return;
        if (this.target != null && !this.target.equals(player.m_20148_())) return;
        ItemStack stack = this.item;
        player.m_150109_().m_36054_(stack);
        if (stack.m_41619_()) this.m_146870_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Minecraft returns true on the client and also refuses damage the item is immune to, such
        // as an explosion hitting a nether star.
        if (this.isInvulnerableTo(source) || this.m_9236_().f_46443_) return false;
        this.markHurt();
        this.health = (int) (this.health - amount);
        if (this.health <= 0) this.m_146870_();
        return true;
    }

    @Override
    public Component m_7755_() {
        Component custom = this.m_7770_();
        return custom != null ? custom : this.item.m_41786_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Health", this.health);
        tag.m_128405_("Age", this.age);
        tag.m_128405_("PickupDelay", this.pickupDelay);
        if (this.thrower != null) tag.m_128362_("Thrower", this.thrower);
        if (this.target != null) tag.m_128362_("Owner", this.target);
        if (!this.item.m_41619_()) tag.m_128365_("Item", this.item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.health = tag.m_128451_("Health");
        this.age = tag.m_128451_("Age");
        if (tag.m_128441_("PickupDelay")) this.pickupDelay = tag.m_128451_("PickupDelay");
        this.thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        this.target = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.setItem(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (this.item.m_41619_()) this.m_146870_();
    }
}
