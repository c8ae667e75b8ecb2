// Stand-in for Minecraft's ClipContext (a segment and what a raycast may hit).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() {
        return this.from;
    }

    public Vec3 getTo() {
        return this.to;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter getter, BlockPos pos) {
        // Ignores the Block mode, by which the game picks the collision, outline or visual shape.
        return state.m_60812_(getter, pos);
    }

    public boolean isFluidHit(FluidState state) {
        if (state == null || state.m_76178_()) return false;
        // Fluid.WATER hits nothing here, unlike in the game.
        return this.fluid == Fluid.ANY || (this.fluid == Fluid.SOURCE_ONLY && state.isSource());
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
