/*
 * Remembers each player's latest throw on the client, tied to the current client level, and
 * reports its age and hand for 10 ticks. Both update and visual clear all entries when the level
 * object changes.
 */
package com.evbeza.common.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Client-side record of recent throw poses per player. */
public final class PalThrowPose {
    private record Throw(long born, boolean leftHand) {}
    private static final Map<UUID, Throw> THROWS = new HashMap<>();
    private static ClientLevel world;

    private PalThrowPose() {}

    public record Visual(int age, boolean leftHand) {}

    public static void update(UUID playerId, boolean leftHand, int age) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (world != current) {
            // Throws recorded in another world do not survive a world change.
            world = current;
            THROWS.clear();
        }
        if (current == null || playerId == null) return;
        Throw previous = THROWS.get(playerId);
        // A repeated report for the same hand within 4 ticks of the stored birth is ignored so the
        // pose does not restart; a change of hand always replaces it.
        if (previous != null && previous.leftHand == leftHand
                && current.m_46467_() - previous.born < 4) return;
        // The birth tick is moved back by the reported age, and a negative age counts as 0.
        THROWS.put(playerId, new Throw(current.m_46467_() - Math.max(0, age), leftHand));
    }

    public static Visual visual(UUID playerId) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (world != current) {
            // Throws recorded in another world do not survive a world change.
            world = current;
            THROWS.clear();
        }
        if (current == null) return null;
        Throw value = THROWS.get(playerId);
        if (value == null) return null;
        long age = current.m_46467_() - value.born;
        // Entries older than 9 ticks, or born after the current tick, are removed.
        if (age < 0 || age >= 10) {
            THROWS.remove(playerId);
            return null;
        }
        return new Visual((int) age, value.leftHand);
    }
}
