/*
 * Declares the outbound channel the server runtime uses to push climb, dodge, throw and freeze
 * poses, HUD snapshots and visual effects to one receiving player per call. Implementations decide
 * how each update reaches that player's client.
 */
package com.evbeza.common.runtime;

import com.evbeza.common.collection.PalThrowService;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.combat.PalVfxPacket;
import com.evbeza.common.hud.PalHudSnapshot;
import com.evbeza.common.player.PalDodgeService;

import net.minecraft.server.level.ServerPlayer;

public interface PalRuntimeTransport {
    /**
     * Sends the climb state of target to observer; the runtime passes false to clear it, as on
     * logout.
     */
    void climb(ServerPlayer observer, ServerPlayer target, boolean active);

    void dodge(ServerPlayer observer, PalDodgeService.Change change);

    void throwing(ServerPlayer observer, PalThrowService.Change change);

    void freeze(ServerPlayer observer, PalFreezeService.Change change);

    void hud(ServerPlayer player, PalHudSnapshot snapshot);

    /**
     * Defaults to doing nothing, so implementations only need to override it if they carry effect
     * packets.
     */
    default void vfx(ServerPlayer observer, PalVfxPacket packet) {
    }
}
