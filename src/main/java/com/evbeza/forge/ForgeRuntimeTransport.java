/*
 * Sends server-side runtime state changes to a single observing player by turning each change into
 * a packet on EvbezaForge.CONTROL_CHANNEL. Climb, dodge, throw and freeze changes are copied field
 * by field into EvbezaForge records, while HUD snapshots and VFX packets are sent unchanged. One
 * shared instance is exposed through INSTANCE, and the constructor is private.
 */
package com.evbeza.forge;

import com.evbeza.common.collection.PalThrowService;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.combat.PalVfxPacket;
import com.evbeza.common.hud.PalHudSnapshot;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.climb.PalClimbService;
import com.evbeza.common.runtime.PalRuntimeTransport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

final class ForgeRuntimeTransport implements PalRuntimeTransport {
    static final ForgeRuntimeTransport INSTANCE = new ForgeRuntimeTransport();
    private ForgeRuntimeTransport() {}

    /**
     * PacketDistributor.PLAYER addresses only the given observer, so each call reaches one client.
     */
    private static void send(ServerPlayer observer, Object packet) {
        EvbezaForge.CONTROL_CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), packet);
    }

    @Override public void climb(ServerPlayer observer, ServerPlayer target, boolean active) {
        // The climb visual is read from the target at send time instead of coming from a change
        // record, so the observer gets the target's current phase, heading and mantle progress.
        var visual = PalClimbService.visual(target);
        send(observer, new EvbezaForge.ClimbState(target.m_20148_(), active, visual.phase(), visual.heading(), visual.mantleProgress()));
    }

    @Override public void dodge(ServerPlayer observer, PalDodgeService.Change change) {
        send(observer, new EvbezaForge.DodgeState(change.playerId(), change.active(), change.age(), change.heading()));
    }

    @Override public void throwing(ServerPlayer observer, PalThrowService.Change change) {
        send(observer, new EvbezaForge.ThrowState(change.playerId(), change.leftHand(), change.age()));
    }

    @Override public void freeze(ServerPlayer observer, PalFreezeService.Change change) {
        send(observer, new EvbezaForge.FreezeState(change.playerId(), change.frozen(), change.remainingTicks()));
    }

    @Override public void hud(ServerPlayer observer, PalHudSnapshot snapshot) { send(observer, snapshot); }

    @Override public void vfx(ServerPlayer observer, PalVfxPacket packet) { send(observer, packet); }
}
