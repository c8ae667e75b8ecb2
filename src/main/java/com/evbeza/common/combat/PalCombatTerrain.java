/*
 * Keeps short-lived wet patches on block tops for each server level and lets fire be placed on
 * suitable ground. depositWet traces down from a surface point and records or refreshes a patch.
 * tick, driven either per server or per level, expires patches, shows particles and slows grounded
 * entities standing on them. ignite finds a support block the same way and places a block above
 * it. A patch lasts only while wetSurface accepts its block, and a level's state is dropped once
 * it has no patches.
 */
package com.evbeza.common.combat;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.entity.PalEntity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Bounded combat ground state. Wetness is sparse, never sampled as a many-block field. */
public final class PalCombatTerrain {
    /**
     * At most 64 patches per level; the oldest inserted one is evicted to make room.
     */
    private static final int WET_CAPACITY = 64;
    /**
     * Patch lifetime in game ticks, counted from the latest deposit.
     */
    private static final int WET_LIFETIME = 160;
    /**
     * Weak keys let an unloaded level's state be collected.
     */
    private static final Map<ServerLevel, WetState> WET = new WeakHashMap<>();

    private PalCombatTerrain() {
    }

    public static void tick(MinecraftServer server) {
        // Only levels that hold wet state are ticked.
        for (ServerLevel level : server.m_129785_()) if (WET.containsKey(level)) tick(level, null);
    }

    public static void depositWet(ServerLevel level, PalEntity source, Vec3 surfacePoint) {
        // Traces 1.25 blocks straight down and stops on fluids as well, so the patch lands on the
        // block actually below the point.
        BlockHitResult hit = level.m_45547_(new ClipContext(surfacePoint, surfacePoint.m_82520_(0, -1.25, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, source));
        // Only a hit on a top face counts.
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) return;
        BlockPos pos = hit.m_82425_();
        if (!wetSurface(level, pos)) return;
        WetState state = WET.computeIfAbsent(level, ignored -> new WetState());
        long expires = level.m_46467_() + WET_LIFETIME;
        WetPatch existing = state.patches.get(pos);
        if (existing != null) {
            // Refreshing keeps the patch's insertion position, so eviction follows the first
            // deposit, not the last refresh.
            existing.expires = expires;
            return;
        }
        if (state.patches.size() >= WET_CAPACITY) {
            Iterator<BlockPos> oldest = state.patches.keySet().iterator();
            if (oldest.hasNext()) {
                oldest.next();
                oldest.remove();
            }
        }
        state.patches.put(pos.m_7949_(), new WetPatch(expires));
    }

    public static void tick(ServerLevel level, PalEntity source) {
        WetState state = WET.get(level);
        if (state == null) return;
        long now = level.m_46467_();
        // Several callers may tick the same level in one game tick; the stamp makes only the first
        // one do the work.
        if (state.lastTick == now) return;
        state.lastTick = now;
        // Patches are processed every fifth tick.
        if (now % 5L != 0L) return;
        Iterator<Map.Entry<BlockPos, WetPatch>> iterator = state.patches.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, WetPatch> entry = iterator.next();
            BlockPos pos = entry.getKey();
            WetPatch patch = entry.getValue();
            // A patch is also dropped as soon as its block stops qualifying, for example after it
            // is broken.
            if (now >= patch.expires || !wetSurface(level, pos)) {
                iterator.remove();
                continue;
            }
            Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.025D,
                    pos.m_123343_() + 0.5D);
            // nextVisual starts at 0, so a new patch shows particles at once and then every 10
            // ticks.
            if (now >= patch.nextVisual) {
                patch.nextVisual = now + 10L;
                ParticleOptions surface = PalCombatParticles.type("aqua_gun", 3);
                // Falls back to a vanilla particle when the custom aqua_gun type is not available.
                if (surface == null) surface = ParticleTypes.f_123769_;
                level.m_8767_(surface, center.f_82479_, center.f_82480_, center.f_82481_,
                        1, 0.17D, 0.01D, 0.17D, 0.0D);
            }
            // The query box reaches 1.1 around the center. The checks below narrow it to entities
            // within 0.5 horizontally whose feet are within 0.2 of the block top, since center y
            // minus 0.025 is that top.
            for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                    new AABB(center, center).m_82400_(1.1D),
                    value -> value.m_6084_() && value.m_20096_())) {
                // Pals being captured are skipped, as are entities or players that match any of
                // the listed state and mode checks.
                if (victim instanceof PalEntity pal && PalCaptureService.isCapturing(pal)
                        || victim.m_20072_() || victim.m_6069_() || victim.m_21255_()
                        || victim instanceof Player player
                        && (player.m_7500_() || player.m_5833_()
                        || player.m_150110_().f_35935_)
                        || Math.abs(victim.m_20185_() - center.f_82479_) > 0.5D
                        || Math.abs(victim.m_20189_() - center.f_82481_) > 0.5D
                        || Math.abs(victim.m_20186_() - (center.f_82480_ - 0.025D)) > 0.2D) {
                    continue;
                }
                MobEffectInstance slowness = victim.m_21124_(MobEffects.f_19597_);
                // An existing effect is kept if its amplifier is above 1 or it has 12 or more
                // ticks left. Otherwise it is replaced by 12 ticks at amplifier 1, so standing on
                // the patch keeps it topped up.
                if (slowness == null || slowness.m_19564_() <= 1
                        && slowness.m_19557_() < 12) {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 1, false, false));
                }
            }
        }
        // Dropping the empty state lets tick(server) skip this level.
        if (state.patches.isEmpty()) WET.remove(level);
    }

    public static void ignite(ServerLevel level, PalEntity source, Vec3 fallback, BlockHitResult blockHit,
            LivingEntity struck) {
        // Nothing happens when the game rule is off or when the hit was on a block's underside.
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)
                || blockHit != null && blockHit.m_82434_() == Direction.DOWN) return;
        BlockPos supportPos = blockHit != null && blockHit.m_82434_() == Direction.UP
                ? blockHit.m_82425_() : null;
        if (supportPos == null) {
            // Without a top-face hit, the search starts from the struck entity, or from fallback,
            // nudged 0.05 out of a side face so the trace does not begin inside that block.
            Vec3 horizontal = struck != null ? struck.m_20182_() : fallback;
            if (blockHit != null && blockHit.m_82434_().m_122434_().m_122479_()) {
                Direction side = blockHit.m_82434_();
                horizontal = horizontal.m_82520_(side.m_122429_() * 0.05D, 0,
                        side.m_122431_() * 0.05D);
            }
            Vec3 start = horizontal.m_82520_(0, 0.25D, 0);
            // Traces from 0.25 above, down 1.25 blocks for an entity and 2.25 blocks for a bare
            // point.
            BlockHitResult support = level.m_45547_(new ClipContext(start,
                    start.m_82520_(0, struck != null ? -1.25D : -2.25D, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, source));
            if (support.m_6662_() != HitResult.Type.BLOCK || support.m_82434_() != Direction.UP) return;
            supportPos = support.m_82425_();
        }
        // Uses the same surface test as wet patches, so fire goes only on full-height tops with no
        // fluid and an open block above.
        if (!wetSurface(level, supportPos)) return;
        // Overwrites the block above, which open() has already limited to air-like or the three
        // listed blocks.
        level.m_46597_(supportPos.m_7494_(), Blocks.f_50083_.m_49966_());
    }

    private static boolean wetSurface(ServerLevel level, BlockPos supportPos) {
        BlockPos abovePos = supportPos.m_7494_();
        if (!level.m_46805_(supportPos) || !level.m_46805_(abovePos)) return false;
        BlockState support = level.m_8055_(supportPos);
        BlockState above = level.m_8055_(abovePos);
        // Rejects air-like supports, fluid in either block, and a space above that is not open.
        if (support.m_60795_() || !support.m_60819_().m_76178_()
                || !above.m_60819_().m_76178_() || !open(above)) return false;
        Vec3 origin = new Vec3(supportPos.m_123341_() + 0.5D, supportPos.m_123342_() + 1.1D,
                supportPos.m_123343_() + 0.5D);
        // Casts 0.2 down from 0.1 above the block's top against its collision shape. The hit must
        // be the top face at exactly y + 1, so a half slab, whose top is at y + 0.5, fails.
        BlockHitResult top = support.m_60742_(level, supportPos, CollisionContext.m_82749_())
                .m_83220_(origin, origin.m_82520_(0, -0.2D, 0), supportPos);
        return top != null && top.m_6662_() == HitResult.Type.BLOCK
                && top.m_82434_() == Direction.UP && top.m_82425_().equals(supportPos)
                && Math.abs(top.m_82450_().f_82480_ - (supportPos.m_123342_() + 1)) < 0.001D;
    }

    private static boolean open(BlockState state) {
        // The space above counts as open when it is air-like or one of three specific blocks.
        return state.m_60795_() || state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50035_) || state.m_60713_(Blocks.f_50036_);
    }

    private static final class WetState {
        /**
         * Insertion order is also the eviction order.
         */
        private final LinkedHashMap<BlockPos, WetPatch> patches = new LinkedHashMap<>();
        /**
         * MIN_VALUE never equals a game time, so the first tick always runs.
         */
        private long lastTick = Long.MIN_VALUE;
    }

    private static final class WetPatch {
        private long expires;
        private long nextVisual;

        private WetPatch(long expires) {
            this.expires = expires;
        }
    }
}
