/*
 * Creates and inspects the breeding items. create maps an id to a single-stack baby item or an egg
 * block item. egg and baby build stacks whose custom data sits under the TAG compound, and eggKey
 * and species read kind and offspring back with catalog checks. EggBlockItem adds tooltip lines
 * for a fixed offspring, egg hints and an incubator's retained egg. BabyItem hands a main-hand use
 * to PalBreedingService.hatch behind a short cooldown, and give puts stacks into a player's
 * inventory and drops whatever does not fit.
 */
package com.evbeza.common.breeding;

import com.evbeza.common.inventory.PalInventoryInsertion;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class BreedingItems {
    public static final String TAG = "EvbezaBreeding";
    /**
     * One nest item id per egg key, formed by appending "_egg_nest".
     */
    public static final List<String> EXTRA_ITEM_IDS = BreedingRegistry.EGG_KEYS.stream().map(key -> key + "_egg_nest").toList();

    private BreedingItems() {}
    public static Item create(String id, Item.Properties properties) {
        // Ids that are neither the baby nor a registered breeding block yield null.
        if (id.equals("pal_cria")) return new BabyItem(properties.m_41487_(1));
        if (BreedingRegistry.BLOCK_IDS.contains(id)) return new EggBlockItem(id, properties);
        return null;
    }
    public static ItemStack egg(String key, String species) {
        // Unknown egg kinds are rejected before the registry lookup; the item id is the key plus
        // "_egg".
        if (!BreedingCatalog.INSTANCE.eggs.containsKey(key)) throw new IllegalArgumentException("Unknown egg kind");
        ItemStack stack = new ItemStack(item(key + "_egg"));
        // A null or empty species leaves the stack untagged, so the egg has no fixed offspring; a
        // non-empty species must be known to the catalog or the call throws.
        if (species != null && !species.isEmpty()) {
            if (!BreedingCatalog.INSTANCE.known(species)) throw new IllegalArgumentException("Unknown egg offspring");
            stack.m_41698_(TAG).m_128359_("species", species);
        }
        return stack;
    }
    static ItemStack baby(UUID ticket, String species) {
        ItemStack stack = new ItemStack(item("pal_cria"));
        // The baby stack stores the ticket UUID and the species inside the TAG compound; the
        // species is not checked here.
        CompoundTag tag = stack.m_41698_(TAG);
        tag.m_128362_("ticket", ticket);
        tag.m_128359_("species", species);
        return stack;
    }
    public static String eggKey(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // Only palforge items whose path ends in "_egg" qualify; cutting the last four characters
        // gives the key, e.g. path foo_egg gives foo, which must still be in the catalog or the
        // result is empty.
        if (!id.m_135827_().equals("palforge") || !id.m_135815_().endsWith("_egg")) return "";
        String key = id.m_135815_().substring(0, id.m_135815_().length() - 4);
        return BreedingCatalog.INSTANCE.eggs.containsKey(key) ? key : "";
    }
    static String species(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A missing tag reads as an empty species, and a species the catalog does not know also
        // comes back empty, so callers only need to test isEmpty.
        String species = tag == null ? "" : tag.m_128461_("species");
        return BreedingCatalog.INSTANCE.known(species) ? species : "";
    }
    public static Item item(String id) {
        // Throws if the id is not registered under the palforge namespace.
        return BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation("palforge", id)).orElseThrow(() -> new IllegalStateException("Missing breeding item " + id));
    }
    public static Component speciesName(String species) {
        // Drops the first nine characters, the length of "palforge:", and uses the rest as the
        // entity translation key; a string shorter than that throws
        // StringIndexOutOfBoundsException.
        return Component.m_237115_("entity.palforge." + species.substring("palforge:".length()));
    }
    static void give(ServerPlayer player, ItemStack stack) {
        // Insertion can use up part or all of the stack in place; whatever remains is dropped at
        // the player.
        PalInventoryInsertion.insert(player, stack);
        if (!stack.m_41619_()) player.m_36176_(stack, false);
        player.m_150109_().m_6596_();
        player.f_8924_.m_6846_().m_11302_();
    }
    private static final class EggBlockItem extends BlockItem {
        EggBlockItem(String id, Item.Properties properties) { super(BreedingRegistry.block(id), properties); }
        @Override public void m_7373_(ItemStack stack, net.minecraft.world.level.Level level, List<Component> tooltip, TooltipFlag flag) {
            super.m_7373_(stack, level, tooltip, flag);
            String species = species(stack);
            if (!species.isEmpty()) tooltip.add(Component.m_237110_("breeding.palforge.fixed_child", speciesName(species)));
            String egg = eggKey(stack);
            if (!egg.isEmpty()) { tooltip.add(Component.m_237115_("breeding.palforge.egg_hint")); }
            CompoundTag retained = BlockItem.m_186336_(stack);
            // Only the incubator item shows retained contents, read from the block-entity data
            // saved on the stack, and only when its egg string is non-empty; that egg key then
            // names the egg item's translation.
            if (stack.m_150930_(item("incubator")) && retained != null && !retained.m_128461_("egg").isEmpty()) {
                tooltip.add(Component.m_237115_("breeding.palforge.retained_incubator"));
                tooltip.add(Component.m_237115_("item.palforge." + retained.m_128461_("egg") + "_egg"));
            }
        }
    }
    private static final class BabyItem extends Item {
        BabyItem(Properties properties) { super(properties); }
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            // Off-hand use passes, and the client returns early so that hatching runs only on the
            // server.
            if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.m_19100_(stack);
            if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
            ServerPlayer serverPlayer = (ServerPlayer) player;
            // While the cooldown is active the use is consumed without hatching; otherwise a
            // six-tick cooldown starts first, and hatch's result chooses between consume and pass.
            if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19096_(stack);
            player.m_36335_().m_41524_(this, 6);
            return PalBreedingService.hatch(serverPlayer, stack) ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
        }
        @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
            String species = species(stack);
            if (!species.isEmpty()) tooltip.add(speciesName(species));
            tooltip.add(Component.m_237115_("breeding.palforge.baby_hint"));
        }
    }
}
