/*
 * Stores dodge-roll poses per player on the client, timed by the ClientLevel's m_46467_ value and
 * cleared whenever that level instance changes. update backdates each roll's start by its age, and
 * visual reports the current age and heading.
 */
package com.evbeza.common.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class PalDodgePose {
    public record Visual(int age, float heading) {}
    private record Timed(long born, float heading) {}
    private static final Map<UUID, Timed> ROLLS = new HashMap<>(); private static ClientLevel world;
    private PalDodgePose() {}
    public static void update(UUID playerId, boolean active, int age, float heading) { ClientLevel current = Minecraft.m_91087_().f_91073_; if (world != current) { world = current; ROLLS.clear(); } if (playerId == null) return; if (active && current != null) ROLLS.put(playerId, new Timed(current.m_46467_() - Math.max(0, age), heading)); else ROLLS.remove(playerId); }
    /**
     * Example: born at 1000, at time 1010 the age is 10; at 1015 (age 15) or below age -1 the
     * entry is removed.
     */
    public static Visual visual(UUID playerId) { ClientLevel current = Minecraft.m_91087_().f_91073_; if (world != current) { world = current; ROLLS.clear(); } if (current == null) return null; Timed roll = ROLLS.get(playerId); if (roll == null) return null; long age = current.m_46467_() - roll.born; if (age >= 15 || age < -1) { ROLLS.remove(playerId); return null; } return new Visual((int) age, roll.heading); }
}
