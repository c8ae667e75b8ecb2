package com.evbeza.common.player;

/** Maps horizontal travel speed to a mount gait: 0 idle, 1 walk, 2 run. */
public final class PalWeaponMountGait {
    private PalWeaponMountGait() {
    }

    public static int fromTravel(double horizontalBlocksPerTick, boolean nativeSprint) {
        // Speeds below 0.0025 blocks per tick, and NaN or infinite values, count as idle.
        if (!Double.isFinite(horizontalBlocksPerTick) || horizontalBlocksPerTick < 0.0025) {
            return 0;
        }
        // Sprinting selects the run gait; any other movement walks.
        return nativeSprint ? 2 : 1;
    }
}
