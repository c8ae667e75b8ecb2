/*
 * Freezes the local player for a short window. accept records the end tick and the current facing;
 * tick, run each client tick, releases six key bindings, pins rotation to the saved yaw and pitch
 * and zeroes velocity until game time reaches the end.
 */
package com.evbeza.common.combat.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Client-only local control freezing. */
public final class PalFreezeClient {
    private static boolean frozen;
    private static long until;
    private static float yaw;
    private static float pitch;

    private PalFreezeClient() {}

    public static void accept(boolean active, int duration) {
        Minecraft client = Minecraft.m_91087_();
        frozen = active && client.f_91073_ != null && client.f_91074_ != null;
        if (!frozen) return;
        // Duration is clamped to 0–60 ticks, so 100 becomes 60 and a negative value ends the
        // freeze on the next tick.
        until = client.f_91073_.m_46467_() + Math.max(0, Math.min(60, duration));
        yaw = client.f_91074_.m_146908_();
        pitch = client.f_91074_.m_146909_();
    }

    public static boolean frozen() {
        return frozen;
    }

    public static void tick(Minecraft client) {
        if (client.f_91074_ == null || client.f_91073_ == null) {
            frozen = false;
            return;
        }
        if (!frozen) return;
        if (client.f_91073_.m_46467_() >= until) {
            frozen = false;
            return;
        }
        client.f_91066_.f_92085_.m_7249_(false);
        client.f_91066_.f_92087_.m_7249_(false);
        client.f_91066_.f_92086_.m_7249_(false);
        client.f_91066_.f_92088_.m_7249_(false);
        client.f_91066_.f_92089_.m_7249_(false);
        client.f_91066_.f_92090_.m_7249_(false);
        client.f_91074_.m_146922_(yaw);
        client.f_91074_.m_146926_(pitch);
        // Previous-tick rotation is pinned too, so rendering does not interpolate away from the
        // held view.
        client.f_91074_.f_19859_ = yaw;
        client.f_91074_.f_19860_ = pitch;
        client.f_91074_.m_20256_(Vec3.f_82478_);
    }
}
