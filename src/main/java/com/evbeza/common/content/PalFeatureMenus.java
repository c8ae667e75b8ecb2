/*
 * Builds the party-preset and trainer-attribute chest menus by filling a 54-slot View with buttons
 * and opening it. Each button's handler reads from values captured when the menu was built, such
 * as the preset book's revision, the current party and the points already spent. After handling a
 * click, the handler hands work to reopen, which rebuilds the menu on a later server task.
 * confirmPreset sits between the presets menu and the save or clear write, so each preset change
 * takes two clicks.
 */
package com.evbeza.common.content;

import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.collection.PalDisplayNames;
import com.evbeza.common.collection.PalPartyPresets;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.merchant.MerchantTradeService;
import com.evbeza.common.progression.PalTrainerAttributeRules;
import com.evbeza.common.progression.PalTrainerAttributes;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PalFeatureMenus {
    private PalFeatureMenus() {
    }

    /**
     * Prefixes every key with "evbeza." so callers pass only the part after the namespace, for
     * example "presets.slot" with argument 2.
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("evbeza." + key, args);
    }

    /**
     * Collects buttons before a menu is opened: slots holds the item shown in each of the 54
     * positions, and actions maps a slot number to its click handler. The handler gets the
     * clicking player and an integer click value.
     */
    static final class View {
        final SimpleContainer slots = new SimpleContainer(54);
        final Map<Integer, BiConsumer<ServerPlayer, Integer>> actions = new HashMap<>();
        final Map<Integer, BiConsumer<ServerPlayer, Integer>> buttonActions = new HashMap<>();

        /**
         * Places a display stack in the slot and records its handler. A second call for the same
         * slot replaces both the stack and any handler stored for it.
         */
        void button(
                int slot,
                String icon,
                Component title,
                BiConsumer<ServerPlayer, Integer> action,
                Component... lore
        ) {
            ItemStack stack = new ItemStack(Items.f_42516_);
            stack.m_41714_(title);
            var visual = stack.m_41698_("EvbezaUi");
            visual.m_128359_("icon", icon);
            // The "action" flag is true exactly when a handler is registered below, so the stack's
            // tag and the actions map agree on which slots react to clicks.
            visual.m_128379_("action", action != null);
            var loreLines = new ListTag();
            for (Component line : lore) {
                // Each lore component is serialized to a JSON string and stored as one entry of
                // the display Lore list, in the order passed.
                loreLines.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
            }
            stack.m_41698_("display").m_128365_("Lore", loreLines);
            slots.m_6836_(slot, stack);
            // A null action leaves the slot as a label with no handler, which the menus use to
            // disable buttons whose precondition fails.
            if (action != null) {
                actions.put(slot, action);
            }
        }

        /**
         * Passes the view's own maps to PalToolMenu when it is created, so buttons added after
         * this call would not be part of the open menu.
         */
        void show(ServerPlayer player, InteractionHand hand, String kind, Component title) {
            player.m_5893_(new SimpleMenuProvider(
                    (id, inventory, ignored) -> new PalToolMenu(id, inventory, slots, actions, buttonActions, player, hand),
                    PalMenuTitles.title(kind, title)
            ));
        }
    }

    /**
     * Lays out three preset columns: apply in slots 19 to 21, save in 28 to 30, and clear in 37 to
     * 39, with slot 4 as the header and 45 as back. Access is checked both when the menu opens and
     * again inside the apply handler.
     */
    public static void presets(ServerPlayer player, InteractionHand hand) {
        PalBaseService.requirePalboxAccess(player);
        var data = TrainerData.get(player.f_8924_);
        var trainer = data.snapshot(player.m_20148_());
        PalPartyPresets.Book book = PalPartyPresets.read(trainer);
        // Copied once at open, so a later save stores the party the player saw in this menu, not
        // whatever the party holds at click time.
        List<UUID> currentParty = List.copyOf(trainer.party);
        View view = new View();
        view.button(4, "item/party_remote", tr("presets.title"), null, tr("presets.description"));
        for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
            // Copies the loop counter into an effectively final variable so each lambda captures
            // its own slot number 0, 1 or 2.
            int slot = slotIndex;
            List<UUID> preset = book.teams().get(slot);
            // Shows one lore line per stored member, with a placeholder for an id no longer in the
            // trainer's pals. An empty preset shows a single "empty" line instead.
            Component[] lore = preset.isEmpty()
                    ? new Component[]{tr("presets.empty")}
                    : preset.stream()
                    .map(id -> trainer.pals.containsKey(id)
                    ? PalDisplayNames.of(trainer.pals.get(id))
                    : tr("presets.missing_member"))
                    .toArray(Component[]::new);
            view.button(19 + slot, "item/party_remote", tr("presets.slot", slot + 1),
                    preset.isEmpty() ? null : (actor, clicked) -> {
                        PalBaseService.requirePalboxAccess(actor);
                        MerchantTradeService.requireIdle(actor);
                        TrainerData.get(actor.f_8924_).update(actor.m_20148_(), live -> {
                            // Passes the revision and party captured when this menu was built, not
                            // values read again inside the update.
                            PalPartyPresets.apply(live, slot, book.revision(), currentParty);
                            return null;
                        });
                        reopen(actor, () -> presets(actor, hand));
                    }, lore);
            view.button(28 + slot, "gui/menus/assign", tr("presets.save", slot + 1),
                    currentParty.isEmpty() ? null : (actor, clicked) -> reopen(actor,
                    () -> confirmPreset(actor, hand, slot, book.revision(), currentParty, false)), tr("presets.save_hint"));
            view.button(37 + slot, "gui/menus/release", tr("presets.clear", slot + 1),
                    preset.isEmpty() ? null : (actor, clicked) -> reopen(actor,
                    () -> confirmPreset(actor, hand, slot, book.revision(), currentParty, true)));
        }
        view.button(45, "item/paldeck", tr("menu.back"), (actor, clicked) ->
                reopen(actor, () -> PalToolMenus.openTeam(actor, hand)));
        view.show(player, hand, "generic", tr("presets.title"));
    }

    /**
     * Shows a confirm button in slot 20 and a cancel button in slot 24, and both return to the
     * presets menu. The clear flag chooses between clearing the slot and saving currentParty into
     * it, using the revision handed over from presets.
     */
    private static void confirmPreset(
            ServerPlayer player,
            InteractionHand hand,
            int slot,
            long revision,
            List<UUID> currentParty,
            boolean clear
    ) {
        PalBaseService.requirePalboxAccess(player);
        View view = new View();
        view.button(4, "item/party_remote", tr(clear ? "presets.confirm_clear" : "presets.confirm_save", slot + 1),
                null, tr(clear ? "presets.clear_hint" : "presets.save_hint"));
        view.button(20, "item/party_remote", tr("menu.confirm"), (actor, clicked) -> {
            PalBaseService.requirePalboxAccess(actor);
            TrainerData.get(actor.f_8924_).update(actor.m_20148_(), live -> {
                if (clear) {
                    PalPartyPresets.clear(live, slot, revision);
                } else {
                    PalPartyPresets.save(live, slot, revision, currentParty);
                }
                return null;
            });
            reopen(actor, () -> presets(actor, hand));
        });
        view.button(24, "item/paldeck", tr("menu.cancel"), (actor, clicked) ->
                reopen(actor, () -> presets(actor, hand)));
        view.show(player, hand, "decision", tr("presets.title"));
    }

    /**
     * Lists one allocation button per Stat in slots 19, 21, 23 and 25, each with lore showing its
     * allocated points and multiplier. Available points are level minus 1 minus spent, clamped at
     * 0. For example, level 5 with 2 spent shows 2, and level 1 with 0 spent shows 0.
     */
    public static void attributes(ServerPlayer player, InteractionHand hand) {
        var data = TrainerData.get(player.f_8924_);
        var trainer = data.snapshot(player.m_20148_());
        PalTrainerAttributeRules.Build build = PalTrainerAttributes.build(trainer);
        View view = new View();
        view.button(4, "item/paldeck", tr("trainer.title"), null,
                tr("trainer.points", Math.max(0, trainer.level() - 1 - build.spent())));
        int offset = 0;
        for (PalTrainerAttributeRules.Stat stat : PalTrainerAttributeRules.Stat.values()) {
            // The switch expression over the enum must cover every constant, so adding a Stat
            // without an icon here fails to compile.
            String icon = switch (stat) {
                case HEALTH -> "item/mega_shield";
                case STAMINA -> "item/party_remote";
                case ATTACK -> "gui/menus/pal_attack";
                case WORK_SPEED -> "gui/menus/handiwork";
            };
            view.button(19 + offset++ * 2, icon, tr("trainer.stat." + stat.key()),
                    trainer.level() - 1 <= build.spent() ? null : (actor, clicked) -> {
                        // Passes the spent count captured when the menu was built, not a value
                        // read again at click time.
                        PalTrainerAttributes.allocate(actor, stat, build.spent());
                        reopen(actor, () -> attributes(actor, hand));
                    }, tr("trainer.allocated", build.points(stat)),
                    tr("trainer.multiplier", String.format(Locale.ROOT, "%.2f", build.multiplier(stat))));
        }
        view.button(45, "item/paldeck", tr("menu.back"), (actor, clicked) ->
                reopen(actor, () -> PalToolMenus.openDeck(actor, hand)));
        view.show(player, hand, "generic", tr("trainer.title"));
    }

    /**
     * Defers the action to a later server task instead of running it inside the click handler. It
     * runs only if the player still passes the first check, the same menu object is still open,
     * and that menu's own check on the player succeeds. If the player has closed or changed menus
     * in between, nothing reopens.
     */
    private static void reopen(ServerPlayer player, Runnable action) {
        var expected = player.f_36096_;
        player.f_8924_.execute(() -> {
            if (player.m_6084_() && player.f_36096_ == expected && expected.m_6875_(player)) {
                action.run();
            }
        });
    }
}
