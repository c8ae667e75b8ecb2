/*
 * Applies a received PalVfxPacket on the client according to its kind. Kind 0 spawns an effect
 * through PalVfxEngine; 1 and 2 start and move a flight in PalVfxFlights, and any other value ends
 * one.
 */
package com.evbeza.common.client.vfx;

import com.evbeza.common.combat.PalVfxPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class PalVfxClient {
    private PalVfxClient() {
    }

    public static void handle(PalVfxPacket packet) {
        switch (packet.kind()) {
            case 0 -> {
                Map<String, Double> vars = new HashMap<>();
                packet.vars().forEach((name, value) -> vars.put(name, value.doubleValue()));
                // A non-negative entity id asks PalVfxFlights for a locator anchor. When there is
                // none, or it gives null, the effect spawns at the packet's own position.
                var anchor = packet.entity() >= 0
                        ? PalVfxFlights.locator(packet.entity(), packet.attack(), packet.locator(), packet.tick())
                        : null;
                Vec3 at = anchor != null ? anchor.get() : null;
                PalVfxEngine.spawn(packet.effect(), at != null ? at : packet.at(), vars, null);
            }
            case 1 -> PalVfxFlights.start(packet.flight(), packet.attack(), packet.at(),
                    packet.direction(), packet.attached());
            case 2 -> PalVfxFlights.move(packet.flight(), packet.at(), packet.direction());
            default -> PalVfxFlights.end(packet.flight(), packet.at());
        }
    }
}
