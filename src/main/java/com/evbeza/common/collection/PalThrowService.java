/*
 * Tracks short-lived throw events per player. On the server, fire records the hand side and the
 * time from m_129921_, replacing any earlier throw by that player, and queues a Change.
 * drainChanges returns queued changes once, and snapshot lists each throw still active with its
 * age. When the player's level has f_46443_ set, fire skips server state and passes the throw to
 * the installed ClientReceiver. State is static and bound to one server instance; a different
 * instance clears it.
 */
package com.evbeza.common.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

public final class PalThrowService {
    /**
     * A throw expires once now - born reaches 10, so snapshot reports ages 0 to 9.
     */
    private static final int LENGTH = 10;

    public record Change(UUID playerId, boolean leftHand, int age) {}

    @FunctionalInterface
    public interface ClientReceiver {
        void accept(UUID playerId, boolean leftHand, int age);
    }

    private record Throw(boolean leftHand, long born) {}

    private static final Map<UUID, Throw> ACTIVE = new HashMap<>();
    private static final List<Change> CHANGES = new ArrayList<>();
    private static MinecraftServer activeServer;
    /**
     * Defaults to doing nothing until installClientReceiver replaces it.
     */
    private static ClientReceiver clientReceiver = (id, left, age) -> {};

    private PalThrowService() {
    }

    public static void installClientReceiver(ClientReceiver receiver) {
        clientReceiver = receiver;
    }

    public static void deliverToClient(UUID playerId, boolean leftHand, int age) {
        clientReceiver.accept(playerId, leftHand, age);
    }

    public static void fire(Player player, InteractionHand hand) {
        // True for the main hand when m_5737_ is LEFT, and for the off hand when it is RIGHT.
        boolean left = hand == InteractionHand.MAIN_HAND
                ? player.m_5737_() == HumanoidArm.LEFT
                : player.m_5737_() == HumanoidArm.RIGHT;
        if (player.m_9236_().f_46443_) {
            deliverToClient(player.m_20148_(), left, 0);
            return;
        }
        // Only a ServerPlayer with a server is tracked; a repeat throw restarts that player's age
        // at 0.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        var server = serverPlayer.m_20194_();
        if (server == null) return;
        ensureServer(server);
        ACTIVE.put(player.m_20148_(), new Throw(left, server.m_129921_()));
        CHANGES.add(new Change(player.m_20148_(), left, 0));
    }

    /**
     * Expires old throws first, then copies and empties the queue, so each Change is returned
     * once. Expiry does not remove queued changes.
     */
    public static List<Change> drainChanges() {
        if (activeServer != null) expire(activeServer.m_129921_());
        var result = List.copyOf(CHANGES);
        CHANGES.clear();
        return result;
    }

    /**
     * Returns an empty list before any server throw. Negative differences clamp to 0 before the
     * cast to int.
     */
    public static List<Change> snapshot() {
        if (activeServer == null) return List.of();
        long now = activeServer.m_129921_();
        expire(now);
        var result = new ArrayList<Change>();
        ACTIVE.forEach((id, value) -> result.add(new Change(id, value.leftHand, (int) Math.max(0L, now - value.born))));
        return result;
    }

    /**
     * Removes only the active throw; a queued Change for the player stays until drained.
     */
    public static void leave(ServerPlayer player) {
        ACTIVE.remove(player.m_20148_());
    }

    private static void expire(long now) {
        // For example, a throw born at 100 is removed once now is 110 or later.
        ACTIVE.entrySet().removeIf(entry -> now - entry.getValue().born >= LENGTH);
    }

    private static void ensureServer(MinecraftServer server) {
        // Compared by identity. A new instance clears both the active map and the queue, so
        // entries from the previous server are dropped.
        if (activeServer == server) return;
        activeServer = server;
        ACTIVE.clear();
        CHANGES.clear();
    }
}
