/*
 * Decides whether an attack visual effect may start, rationing effects per world and per tick.
 * Each accepted request becomes a lease that lives for its phase's tick count. acquire clears all
 * leases when the level object changes or time runs backwards, and drops expired leases on the
 * first call of each new tick. It then rejects on detail, distance, total leases, the per-tick
 * count and near-duplicates before recording the new lease.
 */
package com.evbeza.common.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Admission control for attack VFX, kept free of Minecraft types. */
final class PalCombatVfxBudget {
    private record Lease(String attack, PalCombatVfxStyle.Phase phase, long born, long expires, double x, double y, double z) {}

    private final List<Lease> active = new ArrayList<>();
    private WeakReference<Object> world = new WeakReference<>(null);
    private long tick = Long.MIN_VALUE;
    private int admitted;

    boolean acquire(Object level, long now, int detail, double distanceSquared,
            String attack, PalCombatVfxStyle.Phase phase, double x, double y, double z) {
        // Levels are compared by identity. Resetting tick to Long.MIN_VALUE makes the next block
        // run on this call as well.
        if (world.get() != level || now < tick) {
            active.clear();
            world = new WeakReference<>(level);
            tick = Long.MIN_VALUE;
        }
        if (tick != now) {
            tick = now;
            admitted = 0;
            active.removeIf(lease -> lease.expires <= now);
        }

        // Detail 1 admits up to distance 16 (256 squared), higher details up to 40 (1600).
        // Non-finite input is refused.
        if (detail <= 0 || phase == null
                || !Double.isFinite(distanceSquared) || !Double.isFinite(x)
                || !Double.isFinite(y) || !Double.isFinite(z)
                || distanceSquared > (detail == 1 ? 256 : 1600)) return false;

        final int limit = detail == 1 ? 8 : 24;
        final boolean continuous = phase == PalCombatVfxStyle.Phase.TRAIL || phase == PalCombatVfxStyle.Phase.COLUMN;
        // Detail 1 allows 8 leases and 3 admissions per tick, higher detail 24 and 8. Trail and
        // column effects stop at half the cap, for example 4 of 8.
        if (active.size() >= limit
                || admitted >= (detail == 1 ? 3 : 8)
                || (continuous && active.size() >= limit / 2)) return false;

        final int cooldown = continuous ? 2 : 3;
        // An effect is refused when the same attack and phase started fewer than cooldown ticks
        // ago within distance 0.8 (0.64 squared).
        for (Lease lease : active) {
            if (lease.attack.equals(attack) && lease.phase == phase
                    && now - lease.born < cooldown) {
                double dx = lease.x - x;
                double dy = lease.y - y;
                double dz = lease.z - z;
                if (dx * dx + dy * dy + dz * dz < 0.64) return false;
            }
        }
        // The lease is purged on the first tick where now reaches now + phase.ticks.
        active.add(new Lease(attack, phase, now, now + phase.ticks, x, y, z));
        admitted++;
        return true;
    }

    int activeCount() { return active.size(); }
}
