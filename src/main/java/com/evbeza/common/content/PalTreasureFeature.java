/*
 * A world-generation feature that may spawn one treasure chest entity near the placement origin.
 * Each factory sets a mode, and the mode decides the biome filter, a chance threshold of 8, 2 or 1
 * against m_188503_(100), the CAVE depth rule and the chest type: medium for SURFACE, large
 * otherwise. Once height, biome and chance all pass, placeAt is tried at up to 17 vertical
 * offsets, and the first spawn decides the result.
 */
package com.evbeza.common.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class PalTreasureFeature extends Feature<NoneFeatureConfiguration> {

    private enum Mode {
        SURFACE,
        MOUNTAIN,
        CAVE
    }

    private final Mode mode;

    private PalTreasureFeature(Mode mode) {
        super(NoneFeatureConfiguration.f_67815_);
        this.mode = mode;
    }

    public static PalTreasureFeature surface() {
        return new PalTreasureFeature(Mode.SURFACE);
    }

    public static PalTreasureFeature mountain() {
        return new PalTreasureFeature(Mode.MOUNTAIN);
    }

    public static PalTreasureFeature cave() {
        return new PalTreasureFeature(Mode.CAVE);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel world = context.m_159774_();
        BlockPos origin = context.m_159777_();
        // The origin must be at least one block above m_141937_ and at least two blocks below
        // m_151558_.
        if (origin.m_123342_() < world.m_141937_() + 1 || origin.m_123342_() >= world.m_151558_() - 1) {
            return false;
        }

        Holder<Biome> biome = world.m_204166_(origin);
        // Because && binds tighter than ||, the MOUNTAIN terms form one group. Every mode requires
        // f_215817_ and excludes f_207603_ and f_207605_, and MOUNTAIN also needs f_207606_ or
        // f_207608_.
        if (!biome.m_203656_(BiomeTags.f_215817_) || biome.m_203656_(BiomeTags.f_207603_)
            || biome.m_203656_(BiomeTags.f_207605_)
            || this.mode == Mode.MOUNTAIN && !biome.m_203656_(BiomeTags.f_207606_)
            && !biome.m_203656_(BiomeTags.f_207608_)) {
            return false;
        }

        RandomSource random = context.m_225041_();
        int chance = switch (this.mode) {
            case SURFACE -> 8;
            case MOUNTAIN -> 2;
            case CAVE -> 1;
        };
        if (random.m_188503_(100) >= chance) {
            return false;
        }

        // Surface height is read once for the origin column, which every candidate shares, so the
        // CAVE rule measures all of them against it.
        int surface = world.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, origin.m_123341_(), origin.m_123343_());
        // Order: origin, then m_6625_(1), m_6630_(1), m_6625_(2), and so on up to 8, which is at
        // most 17 positions.
        for (int distance = 0; distance <= 8; distance++) {
            BlockPos below = origin.m_6625_(distance);
            if (this.placeAt(world, random, below, surface)) {
                return true;
            }
            if (distance > 0 && this.placeAt(world, random, origin.m_6630_(distance), surface)) {
                return true;
            }
        }
        return false;
    }

    private boolean placeAt(WorldGenLevel world, RandomSource random, BlockPos at, int surface) {
        // The spot and the block above it must both pass m_60795_ and the m_76178_ fluid check,
        // and the block below must be a support block. CAVE spots must also be at least 12 below
        // the surface height, for example at most 58 when the surface is 70.
        if (at.m_123342_() <= world.m_141937_() || at.m_123342_() + 1 >= world.m_151558_()
            || this.mode == Mode.CAVE && at.m_123342_() > surface - 12
            || !world.m_8055_(at).m_60795_()
            || !world.m_8055_(at.m_7494_()).m_60795_()
            || !world.m_6425_(at).m_76178_()
            || !world.m_6425_(at.m_7494_()).m_76178_()
            || !support(world.m_8055_(at.m_7495_()))) {
            return false;
        }

        ResourceLocation id = new ResourceLocation("palforge",
            this.mode == Mode.SURFACE ? "treasure_chest_medium" : "treasure_chest_large");
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        // Placement returns false when the id resolves to null or creates something other than a
        // PalTreasureEntity.
        if (type == null || !(type.m_20615_(world.m_6018_()) instanceof PalTreasureEntity chest)) {
            return false;
        }

        // The chest is centred on the block in x and z, and its yaw is a multiple of 90 degrees.
        chest.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
            random.m_188503_(4) * 90.0F, 0);
        return world.m_7967_(chest);
    }

    /**
     * Matches the block under a spot against twelve listed blocks.
     */
    private static boolean support(BlockState state) {
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50069_)
            || state.m_60713_(Blocks.f_152550_) || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_49992_)
            || state.m_60713_(Blocks.f_50062_) || state.m_60713_(Blocks.f_50125_)
            || state.m_60713_(Blocks.f_50599_) || state.m_60713_(Blocks.f_50195_)
            || state.m_60713_(Blocks.f_152496_) || state.m_60713_(Blocks.f_152497_);
    }
}
