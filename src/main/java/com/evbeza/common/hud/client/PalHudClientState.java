/*
 * Stores the latest HUD snapshot together with the level, player id, level tick and millisecond
 * clock reading at the moment it arrived, and decides whether it may still be shown. accept
 * records these values, and fresh compares them with the client's current player and level. On the
 * same level it uses the tick age, and on another level it allows a 1000 ms window instead.
 * observePlayer resets the shared health trail whenever the player instance changes.
 */
package com.evbeza.common.hud.client;

import com.evbeza.common.hud.PalHudSnapshot;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** Tracks HUD snapshot freshness by game ticks and, across level changes, by wall-clock time. */
final class PalHudClientState {
    /**
     * On the same level, a snapshot received at tick 1000 stays fresh through tick 1080, and it is
     * stale at 1081 or whenever the tick reads lower than 1000.
     */
    private static final long SNAPSHOT_TICKS = 80L;
    /** Wall-clock window used while the client is on a different level than the snapshot. */
    private static final long TRANSITION_MILLIS = 1000L;

    private PalHudSnapshot snapshot;
    private ClientLevel receivedLevel;
    private LocalPlayer observedPlayer;
    private UUID playerId;
    private long receivedTick;
    private long receivedMillis;
    private final PalHealthTrail healthTrail = new PalHealthTrail();

    void accept(Minecraft client, PalHudSnapshot value) {
        if (client.f_91074_ == null || client.f_91073_ == null) return;
        observePlayer(client.f_91074_);
        snapshot = value;
        playerId = client.f_91074_.m_20148_();
        receivedLevel = client.f_91073_;
        receivedTick = client.f_91073_.m_46467_();
        receivedMillis = Util.m_137550_();
    }

    boolean fresh(Minecraft client) {
        // When m_91403_ returns null, everything is cleared, so a later accept starts from empty
        // state.
        if (client.m_91403_() == null) clear();
        if (client.f_91074_ == null || client.f_91073_ == null || snapshot == null
                || client.f_91066_.f_92062_ || !client.f_91074_.m_20148_().equals(playerId)) return false;
        observePlayer(client.f_91074_);
        boolean sameLevel = receivedLevel == client.f_91073_;
        // Level ticks are not compared across two different levels, so the millisecond clock
        // decides here instead.
        if (!sameLevel) return Util.m_137550_() - receivedMillis <= TRANSITION_MILLIS;
        long age = client.f_91073_.m_46467_() - receivedTick;
        return age >= 0L && age <= SNAPSHOT_TICKS;
    }

    boolean locationCurrent(Minecraft client) {
        return receivedLevel == client.f_91073_;
    }

    PalHudSnapshot snapshot() {
        return snapshot;
    }

    PalHealthTrail healthTrail() {
        return healthTrail;
    }

    /**
     * The player is compared by identity, so a new player object, even one with the same id,
     * restarts the health trail from its next sample.
     */
    private void observePlayer(LocalPlayer player) {
        if (observedPlayer != player) {
            observedPlayer = player;
            healthTrail.reset();
        }
    }

    void clear() {
        snapshot = null;
        receivedLevel = null;
        observedPlayer = null;
        playerId = null;
        healthTrail.reset();
    }
}
