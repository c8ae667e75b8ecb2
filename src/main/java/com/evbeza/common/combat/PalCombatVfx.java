/*
 * Sends visual-effect packets from the server to players near a position, and hands received
 * packets to whatever client handler was installed. The transport and the client receiver are set
 * from outside. Until install is called, every send is dropped, and until a receiver is installed,
 * deliverToClient does nothing. Flight ids tie a flightStart to its later flightMove and flightEnd
 * packets.
 */
package com.evbeza.common.combat;

import com.evbeza.common.runtime.PalRuntimeTransport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PalCombatVfx {
    private static final double RANGE = 64.0D;
    /**
     * Starts at 1, so every issued flight id is positive and 0 or less can mean no flight.
     */
    private static final AtomicInteger FLIGHTS = new AtomicInteger(1);
    /**
     * Volatile, so a transport installed on one thread is seen by senders on another.
     */
    private static volatile PalRuntimeTransport transport;
    private static volatile Consumer<PalVfxPacket> clientReceiver = packet -> { };

    private PalCombatVfx() {
    }

    public static void installClientReceiver(Consumer<PalVfxPacket> receiver) {
        clientReceiver = receiver;
    }

    public static void deliverToClient(PalVfxPacket packet) {
        clientReceiver.accept(packet);
    }

    public static void install(PalRuntimeTransport value) {
        transport = value;
    }

    public static boolean active() {
        return transport != null;
    }

    static void send(ServerLevel level, Vec3 origin, PalVfxPacket packet) {
        // Read once, so a concurrent install cannot swap the transport partway through the loop.
        PalRuntimeTransport out = transport;
        if (out == null || origin == null) return;
        for (ServerPlayer player : level.m_6907_()) {
            // Compares squared distances: a player exactly 64 blocks away is included, one at 64.1
            // is not.
            if (player.m_20238_(origin) <= RANGE * RANGE) out.vfx(player, packet);
        }
    }

    public static void effect(ServerLevel level, String effectId, Vec3 position) {
        if (effectId == null || effectId.isEmpty() || position == null) return;
        send(level, position, PalVfxPacket.effect(effectId, position, null));
    }

    public static void effect(ServerLevel level, String effectId, Vec3 position,
                              Map<String, Float> variables) {
        if (effectId == null || effectId.isEmpty() || position == null) return;
        send(level, position, PalVfxPacket.effect(effectId, position, variables));
    }

    public static void effects(ServerLevel level, List<String> effectIds, Vec3 position) {
        for (String effectId : effectIds) effect(level, effectId, position);
    }

    public static void anchored(ServerLevel level, String effectId, Vec3 position, int anchorEntity,
                                String attack, String locator, double tick) {
        if (effectId == null || effectId.isEmpty() || position == null) return;
        send(level, position, PalVfxPacket.anchored(effectId, position, anchorEntity,
                attack, locator, (float) tick));
    }

    public static int flightStart(ServerLevel level, String attack, Vec3 position, Vec3 direction,
                                  List<String> effectIds) {
        // The id is used up even when no transport is installed and nothing is sent.
        int id = FLIGHTS.getAndIncrement();
        send(level, position, PalVfxPacket.flightStart(id, attack, position, direction, effectIds));
        return id;
    }

    public static void flightMove(ServerLevel level, int flight, Vec3 position, Vec3 direction) {
        // Non-positive ids are ignored, which matches flightStart ids always being at least 1.
        if (flight > 0) send(level, position, PalVfxPacket.flightMove(flight, position, direction));
    }

    public static void flightEnd(ServerLevel level, int flight, Vec3 position) {
        if (flight > 0) send(level, position, PalVfxPacket.flightEnd(flight, position));
    }
}
