/*
 * Builds the Paldium ore and boulder blocks. Both start from the same copied properties and the
 * same strength values and differ only in sound type, and the boulder also uses
 * PaldiumBoulderBlock for facing and shape.
 */
package com.evbeza.common.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Factories for the in-world Paldium blocks. */
public final class PalWorldBlocks {
    private PalWorldBlocks() {
    }

    /**
     * Each call returns a new Block instance, so call it once per registration.
     */
    public static Block paldiumOre() {
        return new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_)
                .m_60913_(3.0F, 6.0F)
                .m_60999_()
                .m_60918_(SoundType.f_56742_));
    }

    public static Block paldiumBoulder() {
        return new PaldiumBoulderBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_)
                .m_60913_(3.0F, 6.0F)
                .m_60999_()
                .m_60918_(SoundType.f_154654_));
    }
}
