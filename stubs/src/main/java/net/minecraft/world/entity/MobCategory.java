// Stand-in for Minecraft's MobCategory (spawn groups).
package net.minecraft.world.entity;

/**
 * Lacks Minecraft's AXOLOTLS, UNDERGROUND_WATER_CREATURE and WATER_AMBIENT categories and their
 * despawn distances.
 */
public enum MobCategory {
    MONSTER("monster", 70, false, false),
    CREATURE("creature", 10, true, true),
    AMBIENT("ambient", 15, true, false),
    WATER_CREATURE("water_creature", 5, true, false),
    MISC("misc", -1, true, true);

    private final String name;
    private final int max;
    private final boolean isFriendly;
    private final boolean isPersistent;

    MobCategory(String name, int max, boolean isFriendly, boolean isPersistent) {
        this.name = name;
        this.max = max;
        this.isFriendly = isFriendly;
        this.isPersistent = isPersistent;
    }

    public int getMaxInstancesPerChunk() {
        return this.max;
    }

    /** Persistent categories (creatures) are spawned naturally only every 400 ticks. */
    public boolean isPersistent() {
        return this.isPersistent;
    }
}
