// Stand-in for Minecraft's FluidState (which fluid fills a block; empty for most blocks).
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    /** isEmpty */
    public boolean m_76178_() { return fluid.isEmpty(); }
    public boolean isSource() { return !fluid.isEmpty(); }

    @Override public String toString() { return "FluidState{" + fluid + "}"; }
}
