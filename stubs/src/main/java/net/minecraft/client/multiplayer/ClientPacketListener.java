// Stand-in for Minecraft's ClientPacketListener (the client's connection; present while connected).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final RandomSource random = RandomSource.create();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * handleParticleEvent: the particles of a server's sendParticles, added to the client level (count 0: one, moving
     * by speed times the spread; else count spread around the point). A failing one is logged and ends the packet.
     */
    public void handleParticleEvent(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
        ClientLevel level = this.minecraft.f_91073_;
        if (level == null) return;
        // Minecraft's catches any Throwable and logs it; this catches only RuntimeException.
        try {
            if (count == 0) level.m_7106_(particle, x, y, z, speed * dx, speed * dy, speed * dz);
            for (int i = 0; i < count; i++) {
                level.m_7106_(particle, x + this.random.nextGaussian() * dx, y + this.random.nextGaussian() * dy,
                        z + this.random.nextGaussian() * dz, this.random.nextGaussian() * speed,
                        this.random.nextGaussian() * speed, this.random.nextGaussian() * speed);
            }
        } catch (RuntimeException e) {
            System.out.println("[client] Could not spawn particle effect " + particle);
            if (Boolean.getBoolean("palforge.trace")) e.printStackTrace(System.out);
        }
    }
}
