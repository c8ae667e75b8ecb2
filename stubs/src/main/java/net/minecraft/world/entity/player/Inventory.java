// Stand-in for Minecraft's player Inventory (36 main slots, 4 armor, 1 offhand = 41; slot 40 is the offhand).
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> armor = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> offhand = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, armor, offhand);
    public int f_35977_;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(f_35977_) ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.m_41619_()) return false;
            }
        }
        return true;
    }

    private NonNullList<ItemStack> listFor(int slot) {
        // A negative slot reads as empty and writes to it are ignored here; Minecraft gives an
        // index error.
        if (slot < 0) return null;
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list;
            slot -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return slot;
            slot -= list.size();
        }
        return -1;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(indexIn(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = listFor(slot);
        // A null stack is stored as empty here; Minecraft's NonNullList throws on null.
        if (list != null) list.set(indexIn(slot), stack == null ? ItemStack.f_41583_ : stack);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list == null) return ItemStack.f_41583_;
        int index = indexIn(slot);
        ItemStack stack = list.get(index);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.split(count);
        if (stack.m_41619_()) list.set(index, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list == null) return ItemStack.f_41583_;
        int index = indexIn(slot);
        ItemStack stack = list.get(index);
        list.set(index, ItemStack.f_41583_);
        return stack;
    }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    private boolean hasRoom(ItemStack present, ItemStack stack) {
        return !present.m_41619_() && ItemStack.m_150942_(present, stack) && present.isStackable()
                && present.m_41613_() < Math.min(present.m_41741_(), m_6893_());
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRoom(m_8020_(f_35977_), stack)) return f_35977_;
        if (hasRoom(m_8020_(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < f_35974_.size(); i++) {
            if (hasRoom(f_35974_.get(i), stack)) return i;
        }
        return -1;
    }

    /** Adds as much of the stack as fits (the stack shrinks); true when all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        while (!stack.m_41619_()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot < 0) break;
            ItemStack present = m_8020_(slot);
            int moved = Math.min(stack.m_41613_(), Math.min(present.m_41741_(), m_6893_()) - present.m_41613_());
            if (moved <= 0) break;
            present.m_41769_(moved);
            stack.m_41774_(moved);
        }
        while (!stack.m_41619_()) {
            int slot = m_36062_();
            if (slot < 0) break;
            int moved = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
            f_35974_.set(slot, stack.split(moved));
        }
        m_6596_();
        // Minecraft deletes the leftover and returns true for a player with instabuild; here the
        // leftover stays in the stack and the result is false.
        return stack.m_41619_();
    }

    /** Saves main items as slots 0-35, armor as 100-103 and the offhand as 150. */
    public ListTag m_36026_(ListTag out) {
        saveList(out, f_35974_, 0);
        saveList(out, armor, 100);
        saveList(out, offhand, 150);
        return out;
    }

    private static void saveList(ListTag out, NonNullList<ItemStack> list, int base) {
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128365_("Slot", ByteTag.valueOf((byte) (base + i)));
                list.get(i).m_41739_(entry);
                out.add(entry);
            }
        }
    }

    public void load(ListTag in) {
        f_35974_.clear();
        armor.clear();
        offhand.clear();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag entry = in.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(entry);
            if (stack.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 100 + armor.size()) armor.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + offhand.size()) offhand.set(slot - 150, stack);
        }
    }

    @Override
    public void m_6596_() {
        timesChanged++;
    }

    @Override
    public boolean m_6542_(Player player) {
        // Minecraft checks only that the owner is not removed and that the asking player is within
        // 8 blocks of it (distance squared 64), so other players nearby pass; this stub accepts
        // only the owner, and only while it is alive.
        return this.player.m_6084_() && player == this.player;
    }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, other.m_8020_(i));
        f_35977_ = other.f_35977_;
    }
}
