/*
 * Hands each online player one world-map item, checking every 40 ticks. A player is skipped once
 * PalToolData records that they have one. Players who already carry the item are only marked.
 * Players with no empty slot get a single warning that is kept in WARNED_FULL until they receive
 * the map or leave. Items are inserted first, and receipt is marked and announced after one
 * player-list call.
 */
package com.evbeza.common.content;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PalMapDelivery {
    /**
     * Holds players already told their inventory is full, so the warning is not repeated every
     * check while they stay full.
     */
    private static final Set<UUID> WARNED_FULL = new HashSet<>();

    private PalMapDelivery() {
    }

    public static void tick(MinecraftServer server) {
        if (server.m_129921_() % 40 != 0) {
            return;
        }
        Item atlas = BuiltInRegistries.f_257033_.m_7745_(
                new ResourceLocation("palforge", "world_map"));
        // Returns early when the id does not resolve to a WorldMapItem, so nothing is handed out
        // or marked.
        if (!(atlas instanceof WorldMapItem)) {
            return;
        }
        Set<UUID> online = new HashSet<>();
        List<ServerPlayer> received = new ArrayList<>();
        PalToolData data = PalToolData.get(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerId = player.m_20148_();
            online.add(playerId);
            if (!player.m_6084_() || data.worldMapReceived(playerId)) {
                continue;
            }
            // Scans every slot, noting whether any stack is the map and which empty slot comes
            // first. For example, a map in slot 30 wins even if slot 1 is empty, and with slots
            // [stone, empty, empty] freeSlot becomes 1.
            int freeSlot = -1;
            boolean alreadyHasMap = player.m_21206_().m_150930_(atlas);
            for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_150930_(atlas)) {
                    alreadyHasMap = true;
                } else if (stack.m_41619_() && freeSlot < 0) {
                    freeSlot = i;
                }
            }
            if (alreadyHasMap) {
                data.markWorldMapReceived(playerId);
                WARNED_FULL.remove(playerId);
                continue;
            }
            if (freeSlot < 0) {
                if (WARNED_FULL.add(playerId)) {
                    player.m_213846_(Component.m_237113_("\u00a7b[EvbeZa] \u00a7r")
                            .m_7220_(Component.m_237115_("evbeza.map.delivery.inventory_full")));
                }
                continue;
            }
            player.m_150109_().m_6836_(freeSlot, new ItemStack(atlas));
            player.m_150109_().m_6596_();
            received.add(player);
            WARNED_FULL.remove(playerId);
        }
        if (!received.isEmpty()) {
            server.m_6846_().m_11302_();
        }
        for (ServerPlayer player : received) {
            data.markWorldMapReceived(player.m_20148_());
            player.m_213846_(Component.m_237113_("\u00a7b[EvbeZa] \u00a7r")
                    .m_7220_(Component.m_237115_("evbeza.map.delivery.received")));
        }
        // Drops players who are offline, so a full-inventory player who rejoins is warned again.
        WARNED_FULL.retainAll(online);
    }
}
