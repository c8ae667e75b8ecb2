/*
 * Adapts a natural spawn rule into a placement predicate checked for each candidate position:
 * ground block, underground requirement, light range and then the generic mob check. Each test
 * returns false at the first failure, so later checks run only if earlier ones pass.
 */
package com.evbeza.common.entity;

import com.evbeza.common.PalNaturalSpawns;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

/** Spawn placement predicates built from natural spawn rules. */
public final class PalSpawning {
    private PalSpawning() {}

    public static SpawnPlacements.SpawnPredicate<PalEntity> forRule(
            PalNaturalSpawns.Rule rule) {
        return (type, level, reason, pos, random) -> matches(
                rule, type, level, reason, pos, random);
    }

    private static boolean matches(PalNaturalSpawns.Rule rule,
            EntityType<PalEntity> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        int light = level.m_45524_(pos, 0);
        // Ground is the registry id string of the block read at pos.m_7495_(); an empty grounds
        // list accepts any block.
        String ground = BuiltInRegistries.f_256975_.m_7981_(level
                .m_8055_(pos.m_7495_()).m_60734_()).toString();
        if (!rule.grounds().isEmpty() && !rule.grounds().contains(ground))
            return false;
        // Underground rules reject a position where m_45527_ holds or whose height is within one
        // of the WORLD_SURFACE heightmap; with surface 64, y 63 and above fail.
        if (rule.underground()
                && (level.m_45527_(pos)
                        || pos.m_123342_() >= level.m_6924_(
                                Heightmap.Types.WORLD_SURFACE,
                                pos.m_123341_(), pos.m_123343_()) - 1)) return false;
        // Both light bounds are inclusive.
        return light >= rule.minLight() && light <= rule.maxLight()
                && Mob.m_217057_(type, level, reason, pos, random);
    }
}
