// Stand-in for Minecraft's NaturalSpawner (plain: each category's packs at one random spot per chunk around the players,
// from the biome's spawn entries, under the registered spawn placements, up to the category's mob cap).
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    /** One tick's spawning: persistent categories (creatures) every 400 ticks, the others every tick. */
    public static void tick(ServerLevel level) {
        RandomSource random = level.f_46441_;
        for (MobCategory category : MobCategory.values()) {
            if (category == MobCategory.MISC || category.isPersistent() && level.m_46467_() % 400L != 0L) continue;
            int count = 0;
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob mob && (mob.isPersistenceRequired() || mob.m_21531_())) continue;
                if (entity.m_6095_().getCategory() == category) count++;
            }
            // The chunks a player keeps spawning in (17 x 17 around it), each tried at one random column and height.
            for (ServerPlayer player : level.m_6907_()) {
                int chunkX = player.m_20183_().m_123341_() >> 4, chunkZ = player.m_20183_().m_123343_() >> 4;
                for (int cx = chunkX - 8; cx <= chunkX + 8; cx++) {
                    // The whole level's count is held to the per-chunk maximum itself, unlike
                    // Minecraft, which scales it by spawnable chunks over 289.
                    for (int cz = chunkZ - 8; cz <= chunkZ + 8 && count < category.getMaxInstancesPerChunk(); cz++) {
                        int x = (cx << 4) + random.m_188503_(16), z = (cz << 4) + random.m_188503_(16);
                        int y = level.m_141937_() + random.m_188503_(level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - level.m_141937_() + 1);
                        count += spawnCategoryForPosition(category, level, new BlockPos(x, y, z));
                    }
                }
            }
        }
    }

    /** Up to 3 packs from the spot, each of one entry picked by weight, its group size tried at spots wandering from it. */
    private static int spawnCategoryForPosition(MobCategory category, ServerLevel level, BlockPos start) {
        RandomSource random = level.f_46441_;
        int spawned = 0;
        for (int pack = 0; pack < 3; pack++) {
            int x = start.m_123341_(), y = start.m_123342_(), z = start.m_123343_();
            MobSpawnSettings.SpawnerData data = null;
            SpawnGroupData groupData = null;
            int size = (int) Math.ceil(random.m_188501_() * 4.0F);
            for (int i = 0; i < size; i++) {
                x += random.m_188503_(6) - random.m_188503_(6);
                z += random.m_188503_(6) - random.m_188503_(6);
                BlockPos pos = new BlockPos(x, y, z);
                // Not within 24 blocks of a player or of the world spawn, nor farther than 128 from the nearest player.
                double distance = Double.MAX_VALUE;
                for (ServerPlayer player : level.m_6907_()) distance = Math.min(distance, player.m_20275_(x + 0.5, y, z + 0.5));
                if (distance <= 576.0D || distance > 16384.0D || level.m_220360_().m_123331_(pos) < 576.0D) continue;
                if (data == null) {
                    data = pick(level.m_204166_(pos).m_203334_().getMobSettings().getMobs(category), random);
                    if (data == null) break;
                    size = data.minCount() + random.m_188503_(1 + data.maxCount() - data.minCount());
                }
                EntityType<?> type = data.type();
                if (!isSpawnPositionOk(SpawnPlacements.getPlacementType(type), level, pos)
                        || !SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, pos, random)
                        || !level.m_45756_(null, type.m_20680_().m_20393_(x + 0.5, y, z + 0.5))) continue;
                if (!(type.m_20615_(level) instanceof Mob mob)) return spawned;
                // Unlike Minecraft, the mob's own checkSpawnRules and checkSpawnObstruction are
                // not asked before it is added.
                mob.m_7678_(x + 0.5, y, z + 0.5, random.m_188501_() * 360.0F, 0.0F);
                groupData = mob.m_6518_(level, new DifficultyInstance(), MobSpawnType.NATURAL, groupData, null);
                level.m_7967_(mob);
                // A spot yields at most 4 mobs (the game's default cluster size).
                if (++spawned >= 4) return spawned;
            }
        }
        return spawned;
    }

    /** An entry picked by weight, or null when there is none. */
    private static MobSpawnSettings.SpawnerData pick(List<MobSpawnSettings.SpawnerData> entries, RandomSource random) {
        int total = 0;
        for (MobSpawnSettings.SpawnerData entry : entries) total += entry.weight();
        if (total == 0) return null;
        int roll = random.m_188503_(total);
        for (MobSpawnSettings.SpawnerData entry : entries) {
            roll -= entry.weight();
            if (roll < 0) return entry;
        }
        return null;
    }

    /** On the ground: a block with a sturdy top below, and nothing solid or fluid at the feet and above them. */
    private static boolean isSpawnPositionOk(SpawnPlacements.Type placement, ServerLevel level, BlockPos pos) {
        if (placement != SpawnPlacements.Type.ON_GROUND) return placement == SpawnPlacements.Type.NO_RESTRICTIONS;
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP) && isValidEmptySpawnBlock(level, pos)
                && isValidEmptySpawnBlock(level, pos.m_7494_());
    }

    private static boolean isValidEmptySpawnBlock(ServerLevel level, BlockPos pos) {
        // Stricter than Minecraft: any collision shape fails, where Minecraft rejects only
        // full-block shapes, signal sources and tagged blocks.
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_() && level.m_6425_(pos).m_76178_();
    }
}
