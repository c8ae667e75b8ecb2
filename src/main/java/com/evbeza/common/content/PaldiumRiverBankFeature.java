/*
 * A world-generation feature that places at most one paldium boulder block beside water. It scans
 * downward from 24 above the origin to 4 below, looking for an m_60795_ spot that rests on one of
 * three wet blocks. Around that probe it then searches a 9x9 area, up to 4 blocks higher, for a
 * spot on a bank block with no boulder beside it. The first such spot receives the boulder, and
 * the result of that one write is returned.
 */
package com.evbeza.common.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class PaldiumRiverBankFeature extends Feature<NoneFeatureConfiguration> {

    private static final ResourceLocation BOULDER_ID =
        new ResourceLocation("palforge", "paldium_boulder");

    public PaldiumRiverBankFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel world = context.m_159774_();
        RandomSource random = context.m_225041_();
        Block boulder = BuiltInRegistries.f_256975_.m_7745_(BOULDER_ID);
        if (boulder == Blocks.f_50016_) {
            return false;
        }

        BlockPos origin = context.m_159777_();
        // The range is clamped to the world limits. With origin y 64 in a tall enough world it
        // covers 88 down to 60, which is 29 levels.
        for (int y = Math.min(world.m_151558_() - 1, origin.m_123342_() + 24);
             y >= Math.max(world.m_141937_() + 1, origin.m_123342_() - 4); y--) {
            BlockPos waterProbe = new BlockPos(origin.m_123341_(), y, origin.m_123343_());
            // A failed probe moves on to the next lower y, and so does a probe whose area has no
            // valid spot.
            if (!world.m_8055_(waterProbe).m_60795_() || !isWet(world.m_8055_(waterProbe.m_7495_()))) {
                continue;
            }

            // Scan a 9x9 area around the probe, starting at a random offset.
            int firstX = random.m_188503_(9);
            int firstZ = random.m_188503_(9);
            for (int xi = 0; xi < 9; xi++) {
                // The modulo wraps the random start, so each offset from -4 to 4 is still visited
                // once. With firstX 6 the order is 2, 3, 4, -4, -3 and so on to 1.
                int dx = (firstX + xi) % 9 - 4;
                for (int zi = 0; zi < 9; zi++) {
                    int dz = (firstZ + zi) % 9 - 4;
                    for (int dy = 0; dy <= 4; dy++) {
                        BlockPos candidate = waterProbe.m_7918_(dx, dy, dz);
                        // A candidate must be below the height limit, pass m_60795_ and the
                        // m_76178_ fluid check, and rest on a bank block.
                        if (candidate.m_123342_() >= world.m_151558_()
                            || !world.m_8055_(candidate).m_60795_()
                            || !world.m_6425_(candidate).m_76178_()
                            || !isBank(world.m_8055_(candidate.m_7495_()))) {
                            continue;
                        }
                        boolean adjacentBoulder = false;
                        // A boulder on any of the four horizontal sides rejects the spot, so
                        // placed boulders never touch side by side.
                        for (Direction side : Direction.Plane.HORIZONTAL) {
                            if (world.m_8055_(candidate.m_121945_(side)).m_60713_(boulder)) {
                                adjacentBoulder = true;
                                break;
                            }
                        }
                        if (adjacentBoulder) {
                            continue;
                        }
                        BlockState placed = boulder.m_49966_();
                        // The facing is randomised only when the boulder's default state has the
                        // f_61374_ property.
                        if (placed.m_61138_(BlockStateProperties.f_61374_)) {
                            placed = placed.m_61124_(BlockStateProperties.f_61374_,
                                Direction.m_122407_(random.m_188503_(4)));
                        }
                        // The first accepted spot ends the whole search, whether or not m_7731_
                        // reports success.
                        return world.m_7731_(candidate, placed, 2);
                    }
                }
            }
        }
        return false;
    }

    private static boolean isWet(BlockState state) {
        return state.m_60713_(Blocks.f_49990_) || state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50354_);
    }

    /**
     * Fourteen listed blocks count as bank, and isWet accepts three.
     */
    private static boolean isBank(BlockState state) {
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50546_)
            || state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49993_) || state.m_60713_(Blocks.f_49994_)
            || state.m_60713_(Blocks.f_50129_) || state.m_60713_(Blocks.f_50069_) || state.m_60713_(Blocks.f_50599_)
            || state.m_60713_(Blocks.f_50195_) || state.m_60713_(Blocks.f_220864_)
            || state.m_60713_(Blocks.f_220843_) || state.m_60713_(Blocks.f_50125_)
            || state.m_60713_(Blocks.f_50127_);
    }
}
