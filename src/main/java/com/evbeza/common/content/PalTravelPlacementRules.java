/*
 * Holds the geometry rules for placing a travel statue: an aimed anchor position, a fixed set of
 * support and clearance probes checked against the level, and a check on the player and target
 * before placement.
 */
package com.evbeza.common.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Placement geometry for travel statues. */
public final class PalTravelPlacementRules {
    /** Offset from the anchor; support probes need a natural support block, the others need empty space. */
    public record Probe(BlockPos offset, boolean support) {}

    private static final List<Probe> PROBES = createProbes();

    private PalTravelPlacementRules() {}

    public static List<Probe> probes() { return PROBES; }

    /** The position above the non-air, fluid-free block aimed at within eight blocks, or null. */
    public static BlockPos aimed(Player player, float partialTick) {
        // The ray runs from m_20299_ along m_20252_ scaled to 8.0 and stops at collider shapes.
        Vec3 start = player.m_20299_(partialTick);
        Vec3 end = start.m_82549_(player.m_20252_(partialTick).m_82490_(8.0D));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK
                || player.m_9236_().m_8055_(hit.m_82425_()).m_60795_()) {
            return null;
        }
        // Any fluid at the hit block also rejects the aim.
        if (!player.m_9236_().m_6425_(hit.m_82425_()).m_76178_()) return null;
        return hit.m_82425_().m_7494_();
    }

    public static boolean fits(Level level, BlockPos anchor, Probe probe) {
        BlockPos position = anchor.m_121955_(probe.offset());
        // Fails when either level check on the probed position fails.
        if (!level.m_46805_(position) || !level.m_6857_().m_61937_(position)) return false;
        BlockState state = level.m_8055_(position);
        // Support probes defer to naturalSupport; clearance probes need air with an empty fluid
        // state.
        return probe.support() ? PalToolTravel.naturalSupport(state)
                : state.m_60795_() && state.m_60819_().m_76178_();
    }

    public static boolean localAdmission(Level level, Player player, BlockPos target) {
        // The target's height must be within -63 to 315 inclusive, the level must be
        // "minecraft:overworld", and m_20238_ to the target must be at most 64.0.
        return player.m_6084_() && player.m_7500_() && !player.m_5803_()
                && !player.m_20159_() && PalToolTravel.dimension(level).equals("minecraft:overworld")
                && target.m_123342_() >= -63 && target.m_123342_() <= 315
                && player.m_20238_(Vec3.m_82512_(target)) <= 64.0D;
    }

    private static List<Probe> createProbes() {
        List<Probe> probes = new ArrayList<>();
        // A 3 by 3 footprint: each column has a support probe at y -1 and four clearance probes
        // for y 0 to 3, which is 45 probes.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            probes.add(new Probe(new BlockPos(x, -1, z), true));
            for (int y = 0; y < 4; y++) probes.add(new Probe(new BlockPos(x, y, z), false));
        }
        // Three more probes at z -2 bring the total to 48; the list is returned unmodifiable.
        probes.add(new Probe(new BlockPos(0, -1, -2), true));
        probes.add(new Probe(new BlockPos(0, 0, -2), false));
        probes.add(new Probe(new BlockPos(0, 1, -2), false));
        return List.copyOf(probes);
    }
}
