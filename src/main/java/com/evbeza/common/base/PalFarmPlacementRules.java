/*
 * Decides whether a farm tile may go at a position. The tile and the blocks below and above must
 * all pass m_46805_, the block below is judged as ground, and the block above must satisfy
 * m_60795_.
 */
package com.evbeza.common.base;

import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class PalFarmPlacementRules {
    /**
     * Matched against the whole block path and applied only to the minecraft namespace. Any block
     * in this list is refused as ground.
     */
    private static final Pattern PROTECTED_SUPPORT = Pattern.compile(
            "(?:.*_ore|bedrock|spawner|barrel|.*chest|.*furnace|smoker|crafting_table|cartography_table|"
                    + "fletching_table|smithing_table|loom|respawn_anchor|lodestone|.*_bed|.*_shulker_box)");

    private PalFarmPlacementRules() {
    }

    public static boolean supports(Level level, BlockPos tile) {
        if (!level.m_46805_(tile) || !level.m_46805_(tile.m_7495_()) || !level.m_46805_(tile.m_7494_())) return false;
        BlockPos below = tile.m_7495_();
        BlockState ground = level.m_8055_(below);
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(ground.m_60734_());
        // The ground must be in the minecraft namespace and not match PROTECTED_SUPPORT. It also
        // needs a null m_7702_, an m_76178_ fluid state and an m_60783_ upward face.
        return id.m_135827_().equals("minecraft")
                && !PROTECTED_SUPPORT.matcher(id.m_135815_()).matches()
                && level.m_7702_(below) == null
                && ground.m_60819_().m_76178_()
                && ground.m_60783_(level, below, Direction.UP)
                && level.m_8055_(tile.m_7494_()).m_60795_();
    }
}
