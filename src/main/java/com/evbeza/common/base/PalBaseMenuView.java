/*
 * Builds a 54-slot display menu in which each button puts an item stack in a slot. When an action
 * is supplied, the button also stores it by slot number so that a click handler can look it up;
 * buttons with a null action stay inert. The remaining methods write extra keys into the EvbezaUi
 * tag of a stack that is already in a slot: pal details, icon path, collection type, selection and
 * close intent. A slot must be filled by a button call before palIdentity, icon or selected
 * decorate it.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.content.PalMenuItems;
import com.evbeza.common.progression.PalProgression;
import com.evbeza.common.progression.PalStats;
import com.evbeza.common.progression.PalTrainerAttributeRules;
import com.evbeza.common.progression.PalTrainerAttributes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Chest-sized menu display with click actions per slot. */
final class PalBaseMenuView {
    /**
     * 54 slots are six rows of nine.
     */
    final SimpleContainer display = new SimpleContainer(54);
    /**
     * Placing an action on a slot already in the map replaces the earlier one.
     */
    final Map<Integer, BiConsumer<ServerPlayer, Integer>> actions = new HashMap<>();

    /**
     * The flag passed to PalMenuItems tells whether the slot is clickable, that is, whether an
     * action was given.
     */
    void button(int slot, Item item, String name, BiConsumer<ServerPlayer, Integer> action, String... lore) {
        display.m_6836_(slot, PalMenuItems.button(item, name, action != null, lore));
        if (action != null) actions.put(slot, action);
    }
    /**
     * A null pal leaves the slot's stack untouched.
     */
    void palIdentity(int slot, TrainerData.PalRecord pal) {
        if (pal == null) return;
        var ui = display.m_8020_(slot).m_41698_("EvbezaUi");
        ui.m_128362_("palId", pal.id);
        // The species is stored with the length of "palforge:" cut from its front, and attack and
        // defense are looked up by that shortened id.
        ui.m_128359_("species", pal.species.substring("palforge:".length()));
        ui.m_128359_("name", pal.name);
        ui.m_128359_("state", pal.state.name());
        ui.m_128405_("level", pal.level());
        ui.m_128405_("effectiveLevel", pal.level());
        // Health is stored as a whole percentage of healthRatio; hunger, energy and sanity are
        // rounded to ints.
        ui.m_128405_("health", Math.round(pal.healthRatio * 100f));
        ui.m_128405_("hunger", (int) Math.round(pal.hunger));
        ui.m_128405_("energy", (int) Math.round(pal.energy));
        ui.m_128405_("sanity", (int) Math.round(pal.sanity));
        // Level 80 is the cap: at or above it, no next-level threshold is computed.
        ui.m_128379_("maxLevel", pal.level() >= 80);
        // XP percent is progress from this level's threshold to the next, clamped to 0..100. With
        // current 1000, next 1500 and xp 1250, it gives 250*100/500 = 50; at the cap, next equals
        // current and 100 is stored.
        long current = PalProgression.palXpForLevel(pal.level());
        long next = pal.level() < 80 ? PalProgression.palXpForLevel(pal.level() + 1) : current;
        ui.m_128405_("xpPercent", next <= current ? 100
                : (int) Math.max(0, Math.min(100, ((pal.xp - current) * 100) / (next - current))));
        String species = ui.m_128461_("species");
        // Stat multipliers including the bond modifiers.
        int bond = PalTrainerAttributes.affection(pal);
        // Each multiplier is the species stat at this level and IV times the bond factor from
        // affection, shown as "×" with two decimals. Locale.ROOT keeps a dot, as in ×1.25.
        ui.m_128359_("attack", String.format(Locale.ROOT, "×%.2f",
                PalStats.attack(species, pal.level(), pal.attackIv) * PalTrainerAttributeRules.bondAttack(bond)));
        ui.m_128359_("defense", String.format(Locale.ROOT, "×%.2f",
                PalStats.defense(species, pal.level(), pal.defenseIv) * PalTrainerAttributeRules.bondDefense(bond)));
    }

    /**
     * This overload names the stack with a component, not a string, and writes each lore component
     * as serialized JSON text into the display Lore list.
     */
    void button(int slot, Item item, Component name, BiConsumer<ServerPlayer, Integer> action, Component... lore) {
        ItemStack stack = PalMenuItems.button(item, "", action != null);
        stack.m_41714_(name);
        ListTag tag = new ListTag();
        for (Component line : lore) tag.add(StringTag.m_129297_(
                Component.Serializer.m_130703_(line)));
        stack.m_41698_("display").m_128365_("Lore", tag);
        display.m_6836_(slot, stack);
        // Only translatable names get an icon. The key picks a route under gui/menus/, and keys
        // not listed get none.
        if (name.m_214077_() instanceof TranslatableContents contents) {
            String route = switch (contents.m_237508_()) {
                case "evbeza.base.menu.back", "evbeza.base.menu.previous",
                        "evbeza.base.menu.next", "evbeza.base.menu.close" -> "arrow";
                case "evbeza.base.menu.terrain",
                        "evbeza.base.menu.hide_boundary",
                        "evbeza.base.menu.show_boundary" -> "base_home";
                case "evbeza.base.menu.supply", "evbeza.base.menu.assign_worker",
                        "evbeza.base.menu.assign_pal", "evbeza.base.menu.assign_workplace",
                        "evbeza.base.menu.link_workplace",
                        "evbeza.base.menu.batches", "evbeza.base.menu.add_order",
                        "evbeza.base.menu.confirm", "evbeza.base.menu.confirm_cancel",
                        "evbeza.base.menu.confirm_retire", "evbeza.base.menu.confirm_terrain" ->
                        "assign";
                case "evbeza.base.menu.release_worker", "evbeza.base.menu.retire_worker",
                        "evbeza.base.menu.release_assignments",
                        "evbeza.base.menu.release_workplace",
                        "evbeza.base.menu.retire_storage" -> "release";
                case "evbeza.base.menu.repair",
                        "evbeza.base.menu.resume_terrain" -> "repair";
                case "evbeza.base.menu.analyze_level",
                        "evbeza.base.menu.analyze_clear" -> "base_work";
                case "evbeza.base.menu.dismantle", "evbeza.base.menu.confirm_dismantle",
                        "evbeza.base.menu.dismantle_now", "evbeza.base.menu.cancel",
                        "evbeza.base.menu.cancel_order", "evbeza.base.menu.unlink_workplace",
                        "evbeza.base.menu.unlink_title",
                        "evbeza.base.menu.cancel_terrain" -> "remove";
                default -> "";
            };
            if (!route.isEmpty()) {
                stack.m_41698_("EvbezaUi").m_128359_("icon", "gui/menus/" + route);
            }
            // The close key also marks the stack with a close intent, besides its arrow icon.
            if (contents.m_237508_().equals("evbeza.base.menu.close")) {
                stack.m_41698_("EvbezaUi").m_128359_("intent", "close");
            }
        }
        if (action != null) actions.put(slot, action);
    }
    /**
     * Slot 4 gets a non-clickable placeholder if empty, so there is a stack to carry
     * collectionType; an existing stack there keeps its item and action.
     */
    void collection(String type) {
        if (display.m_8020_(4).m_41619_()) {
            display.m_6836_(4, PalMenuItems.button(Items.f_42516_, "", false));
        }
        display.m_8020_(4).m_41698_("EvbezaUi").m_128359_("collectionType", type);
    }
    /**
     * Overwrites any icon path a button set from its translation key.
     */
    void icon(int slot, String path) {
        display.m_8020_(slot).m_41698_("EvbezaUi").m_128359_("icon", path);
    }
    void selected(int slot, boolean selected) {
        display.m_8020_(slot).m_41698_("EvbezaUi").m_128379_("selected", selected);
    }
}
