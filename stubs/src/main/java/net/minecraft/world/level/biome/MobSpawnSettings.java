// Stand-in for Minecraft's MobSpawnSettings (a biome's natural spawn entries by mob category, as the loaders' biome
// modifiers add them).
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

    public List<SpawnerData> getMobs(MobCategory category) {
        return this.spawners.getOrDefault(category, List.of());
    }

    /**
     * Mutable here; Minecraft adds spawns only through its builder.
     */
    public void addSpawn(MobCategory category, SpawnerData data) {
        this.spawners.computeIfAbsent(category, c -> new ArrayList<>()).add(data);
    }

    public record SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
    }
}
