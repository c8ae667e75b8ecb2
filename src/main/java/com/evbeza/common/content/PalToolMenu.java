/*
 * Uses a six-row chest menu as a click interface whose slots run server-side actions instead of
 * moving items. The constructor records the opener's UUID, dimension, hand, selected hotbar slot
 * and held item. The validity check keeps the menu usable only while all of these still match.
 * Left or right pickup clicks on chest slots run the action keyed by slot, and menu buttons run
 * the action keyed by button id. An exception's message is sent to the player as a key, and after
 * each click the full menu contents are sent again.
 */
package com.evbeza.common.content;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PalToolMenu extends ChestMenu {
    private final UUID owner;
    private final String dimension;
    private final InteractionHand hand;
    private final int hotbarSlot;
    private final Item openingItem;
    private final boolean openingEmpty;
    /**
     * Both maps are copied with Map.copyOf, so later changes to the caller's maps have no effect,
     * and null keys or values are rejected.
     */
    private final Map<Integer, BiConsumer<ServerPlayer, Integer>> actions;
    private final Map<Integer, BiConsumer<ServerPlayer, Integer>> buttonActions;

    public PalToolMenu(int id, Inventory inventory, SimpleContainer container,
            Map<Integer, BiConsumer<ServerPlayer, Integer>> actions,
            Map<Integer, BiConsumer<ServerPlayer, Integer>> buttonActions,
            ServerPlayer opener, InteractionHand hand) {
        super(MenuType.f_39962_, id, inventory, container, 6);
        this.owner = opener.m_20148_();
        this.dimension = PalToolTravel.dimension(opener.m_284548_());
        this.hand = hand;
        this.hotbarSlot = opener.m_150109_().f_35977_;
        this.openingItem = opener.m_21120_(hand).m_41720_();
        this.openingEmpty = opener.m_21120_(hand).m_41619_();
        this.actions = Map.copyOf(actions);
        this.buttonActions = Map.copyOf(buttonActions);
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_6084_() && player.m_20148_().equals(owner)
                && PalToolTravel.dimension(player.m_9236_()).equals(dimension)
                && (hand != InteractionHand.MAIN_HAND || player.m_150109_().f_35977_ == hotbarSlot)
                && (openingEmpty ? player.m_21120_(hand).m_41619_()
                : player.m_21120_(hand).m_150930_(openingItem));
    }

    @Override
    public ItemStack m_7648_(Player ignored, int ignoredIndex) {
        // Shift-click transfer moves nothing.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (!(player instanceof ServerPlayer server) || !m_6875_(player)) return false;
        var action = buttonActions.get(id);
        if (action == null) return false;
        try {
            // Button actions always receive 0 as their second argument.
            action.accept(server, 0);
        } catch (RuntimeException failure) {
            PalToolTravel.tell(server,
                    failure.getMessage() == null ? "evbeza.collection.ui.action_unavailable" : failure.getMessage());
        }
        resync(player);
        return true;
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        // These click types are refused and answered with a resync, which undoes any change the
        // client made ahead of the server.
        if (type == ClickType.QUICK_CRAFT || type == ClickType.PICKUP_ALL || type == ClickType.QUICK_MOVE
                || type == ClickType.SWAP || type == ClickType.CLONE || type == ClickType.THROW) {
            resync(player);
            return;
        }
        // Ids outside the 54 chest slots, such as the player's own inventory rows, get normal
        // handling only while the menu is still valid.
        if (slot < 0 || slot >= 6 * 9) {
            if (m_6875_(player)) super.m_150399_(slot, button, type, player);
            return;
        }
        // Only a left or right pickup by a server player on a still-valid menu runs an action, and
        // the mouse button is passed along. All other clicks only resync.
        if (type == ClickType.PICKUP && (button == 0 || button == 1)
                && player instanceof ServerPlayer server && m_6875_(player)) {
            var action = actions.get(slot);
            if (action != null) {
                try { action.accept(server, button); }
                catch (RuntimeException failure) {
                    PalToolTravel.tell(server, failure.getMessage() == null
                            ? "evbeza.collection.ui.action_unavailable" : failure.getMessage());
                }
            }
        }
        resync(player);
    }

    private void resync(Player player) {
        // The full menu contents are sent only while this menu is the player's open container.
        if (player instanceof ServerPlayer server && server.f_36096_ == this) {
            m_150429_();
        }
    }
}
