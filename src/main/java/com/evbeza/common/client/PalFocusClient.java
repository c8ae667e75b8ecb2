/*
 * Finds the Pal under the local player's crosshair and caches the result. The search reruns when
 * the world changes, when the player's tick goes backwards, or when two ticks have passed. A
 * 24-block block raycast first shortens the reach, then an entity raycast picks only Pals that
 * pass the m_6084_, m_20145_ and capture-scale checks.
 */
package com.evbeza.common.client;

import com.evbeza.common.entity.PalEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Client-only stable targeting with a two-tick raycast cache keyed on world and player tick. */
public final class PalFocusClient {
    private static Object world;
    private static int sampled = Integer.MIN_VALUE;
    private static PalEntity focused;

    private PalFocusClient() {}

    /** Current alive, visible, full-size Pal in the crosshair. Results never cross worlds and are refreshed at most every two ticks. */
    public static PalEntity current() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null when there is no player or world, or while f_92062_ is set.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return null;
        // Example: sampled at tick 100, calls at ticks 100 and 101 reuse the cache, and tick 102
        // refreshes it.
        if (world != mc.f_91073_ || mc.f_91074_.f_19797_ < sampled || mc.f_91074_.f_19797_ - sampled >= 2) {
            world = mc.f_91073_; sampled = mc.f_91074_.f_19797_; focused = null;
            Vec3 from = mc.f_91074_.m_146892_(), direction = mc.f_91074_.m_20252_(1F), to = from.m_82549_(direction.m_82490_(24D));
            BlockHitResult blocked = mc.f_91073_.m_45547_(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            // A block hit pulls the end point in, so a Pal behind a block is not picked.
            if (blocked.m_6662_() != HitResult.Type.MISS) to = blocked.m_82450_();
            EntityHitResult hit = ProjectileUtil.m_37287_(mc.f_91074_, from, to,
                    mc.f_91074_.m_20191_().m_82369_(direction.m_82490_(24D)).m_82400_(1D),
                    candidate -> candidate instanceof PalEntity pal && pal.m_6084_()
                            && !pal.m_20145_() && pal.getCaptureScale() > 0.99F,
                    from.m_82557_(to));
            if (hit != null && hit.m_82443_() instanceof PalEntity pal) focused = pal;
        }
        // The cached Pal is checked again on every call, because it may have died, been removed or
        // changed world since sampling.
        return focused != null && focused.m_6084_() && !focused.m_213877_() && focused.m_9236_() == mc.f_91073_ ? focused : null;
    }
}
