// Stand-in for Minecraft's FluidState (which fluid fills a block; empty for most blocks).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    /** isEmpty */
    public boolean m_76178_() { return fluid.isEmpty(); }
    public boolean isSource() { return !fluid.isEmpty(); }
    public boolean is(Fluid other) { return fluid == other; }

    /** The block that holds this fluid on its own: water, lava, or air for no fluid. */
    public BlockState createLegacyBlock() {
        if (fluid == Fluids.WATER) return Blocks.f_49990_.m_49966_();
        if (fluid == Fluids.LAVA) return Blocks.LAVA.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    @Override public String toString() { return "FluidState{" + fluid + "}"; }
}
