/*
 * Keeps active party pals near their owners by teleporting them to checked spots, and gives
 * distant pals a short grace period before maintain recalls them. A per-server State maps entity
 * UUIDs to Entry objects holding a CompanionFollowRules track and the tick a pal was first found
 * far away. tick gathers the pals that may move, prunes entries for the rest, and walks the
 * candidates round-robin from a stored cursor so each pass plans at most PLANS_PER_PASS
 * relocations. safeSpot tests rule-supplied positions for loaded chunks, height limits, the world
 * border, a sturdy floor, a free body space and a clear line of sight from the owner's eyes.
 */
package com.evbeza.common.collection;

import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.wild.PalWildController;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.partner.RosterPartnerService;
import com.evbeza.common.player.PalCarryService;
import com.evbeza.common.player.PalDeerMountService;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalJetragonMountService;
import com.evbeza.common.player.PalWeaponMountService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PalCompanionFollow {
    /**
     * Grace length, counted on the same server tick counter that deferFarRecall reads.
     */
    private static final int FAR_GRACE = 80;
    /**
     * Keyed weakly by server so state does not hold a server alive; stop also removes it
     * explicitly.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private PalCompanionFollow() {
    }

    public static boolean canNavigate(PalEntity pal) {
        return pal.getOwnerPlayer() instanceof ServerPlayer owner && eligible(pal, owner);
    }

    /**
     * True only when the pal is on the owner's level, alive, and confirmed by TrainerData as the
     * owner's active party entity for this id, generation, entity UUID and species. Every capture,
     * combat, flee, carry, partner, mount and base-work check must also report it as idle.
     */
    private static boolean eligible(PalEntity pal, ServerPlayer owner) {
        return pal.m_9236_() == owner.m_9236_()
                && pal.m_6084_()
                && !pal.m_213877_()
                && !pal.m_21525_()
                && owner.m_6084_()
                && !owner.m_5833_()
                && !pal.isBaseWorker()
                && pal.getPalId() != null
                && owner.m_20148_().equals(pal.getOwnerUUID())
                && TrainerData.get(owner.f_8924_).isPartyActiveProjection(owner.m_20148_(),
                        pal.getPalId(), pal.getPalGeneration(), pal.m_20148_(), pal.getSpeciesId().toString())
                && !pal.m_20160_()
                && !pal.m_20159_()
                && pal.getCaptureScale() == 1.0f
                && pal.getBaseWorkPose() == 0
                && pal.getCombatPose().isEmpty()
                && !PalCaptureService.isCapturing(pal)
                && !PalCombatController.isEngaged(pal)
                && !PalWildController.isFleeing(pal)
                && !PalCarryService.isCarriedOrFlying(pal)
                && !RosterPartnerService.active(pal)
                && !PalDeerMountService.isMounted(pal)
                && !PalJetragonMountService.isMounted(pal)
                && !PalElphidranMountService.isMounted(pal)
                && !PalWeaponMountService.isMounted(pal);
    }

    /**
     * Adds owner-side conditions to eligibility: two owner states must be off, and the owner must
     * satisfy m_20096_ unless the pal's species flies.
     */
    private static boolean relocationAllowed(PalEntity pal, ServerPlayer owner) {
        return eligible(pal, owner)
                && !owner.m_150110_().f_35935_
                && !owner.m_21255_()
                && (owner.m_20096_() || flying(pal));
    }

    // Gives a far-away companion a short grace period to be relocated before it gets recalled.
    public static boolean deferFarRecall(PalEntity pal, ServerPlayer owner) {
        // Example: the first far check at tick 1000 sets farSince to 1000, calls through tick 1079
        // return true, and at tick 1080 it returns false so maintain recalls. farSince is cleared
        // only by tick, when the pal is within 64 blocks or has been relocated.
        if (!relocationAllowed(pal, owner)) {
            return false;
        }
        Entry entry = entry(owner.f_8924_, pal);
        long now = owner.f_8924_.m_129921_();
        if (entry.farSince < 0L) {
            entry.farSince = now;
        }
        // The now >= farSince test makes a counter that is lower than the stored tick count as
        // expired instead of granting grace.
        return now >= entry.farSince && now - entry.farSince < FAR_GRACE;
    }

    private static Entry entry(MinecraftServer server, PalEntity pal) {
        State state = STATES.computeIfAbsent(server, ignored -> new State());
        Entry existing = state.tracks.get(pal.m_20148_());
        // An entity UUID that now carries a different pal id or generation gets a fresh Entry, so
        // an old track or farSince is not inherited.
        if (existing == null || !existing.pal.equals(pal.getPalId())
                || existing.generation != pal.getPalGeneration()) {
            existing = new Entry(pal);
            state.tracks.put(pal.m_20148_(), existing);
        }
        return existing;
    }

    public static void tick(MinecraftServer server) {
        // Does nothing except on ticks that are a multiple of PERIOD.
        if (server.m_129921_() % CompanionFollowRules.PERIOD != 0) {
            return;
        }
        State state = STATES.computeIfAbsent(server, ignored -> new State());
        ArrayList<Candidate> all = new ArrayList<>();
        HashSet<UUID> keep = new HashSet<>();
        TrainerData data = TrainerData.get(server);
        for (ServerPlayer owner : server.m_6846_().m_11314_()) {
            for (UUID entityId : data.activePartyEntityIds(owner.m_20148_())) {
                if (owner.m_284548_().m_8791_(entityId) instanceof PalEntity pal
                        && relocationAllowed(pal, owner)) {
                    all.add(new Candidate(owner, pal));
                    keep.add(entityId);
                }
            }
        }
        // Entries for pals that were not candidates in this pass are dropped, which also resets
        // their far timer.
        state.tracks.keySet().retainAll(keep);
        if (all.isEmpty()) {
            state.cursor = 0;
            return;
        }
        int ticketed = 0;
        // floorMod keeps the saved cursor in range when the candidate list has shrunk since the
        // last pass.
        int origin = Math.floorMod(state.cursor, all.size());
        for (int step = 0; step < all.size(); step++) {
            int index = (origin + step) % all.size();
            Candidate candidate = all.get(index);
            PalEntity pal = candidate.actor;
            ServerPlayer owner = candidate.owner;
            try {
                Entry entry = entry(server, pal);
                if (owner.m_20280_(pal) <= 64.0 * 64.0) {
                    entry.farSince = -1L;
                }
                // Every candidate's track is advanced even after the pass's relocation quota is
                // spent; only the teleport itself is limited.
                CompanionFollowRules.Step decision = CompanionFollowRules.step(entry.track,
                        server.m_129921_(), point(pal.m_20182_()), point(owner.m_20182_()), flying(pal));
                entry.track = decision.track();
                if (!decision.relocate() || ticketed >= CompanionFollowRules.PLANS_PER_PASS) {
                    continue;
                }
                ticketed++;
                // The next pass starts just after the last pal that got a plan. For example, with
                // five candidates and a plan at index 4, the cursor becomes 0.
                state.cursor = (index + 1) % all.size();
                Vec3 target = safeSpot(owner, pal);
                // The attempt is recorded even when no spot was found, with a null target, so the
                // rules see failed attempts too.
                entry.track = CompanionFollowRules.attempted(entry.track, server.m_129921_(),
                        target == null ? null : point(target), point(owner.m_20182_()));
                if (target == null || !relocationAllowed(pal, owner)) {
                    continue;
                }
                pal.m_21573_().m_26573_();
                pal.m_20256_(Vec3.f_82478_);
                pal.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
                // atan2 of the owner's offset from the target, minus 90 degrees, turns the pal to
                // face the owner. An owner straight toward +Z gives atan2(1, 0) = 90, so the yaw
                // is 0, which faces +Z.
                float yaw = (float) Math.toDegrees(Math.atan2(owner.m_20189_() - target.f_82481_,
                        owner.m_20185_() - target.f_82479_)) - 90.0f;
                pal.m_146922_(yaw);
                pal.f_20883_ = pal.f_20885_ = yaw;
                pal.f_19789_ = 0.0f;
                entry.farSince = -1L;
            } catch (RuntimeException failure) {
                // Failures are reported and contained per candidate, so one bad pal does not stop
                // the others from being processed.
                PalRecoveryErrors.report(server, owner.m_20148_(), "companion follow", failure);
            }
        }
    }

    public static Vec3 safeSpot(ServerPlayer owner, PalEntity pal) {
        return safeSpot(owner, pal, owner.m_20182_());
    }

    /**
     * Returns the first rule-supplied candidate that passes every check, or null if none do.
     * origin sets where the candidates are generated and where the sight line starts.
     */
    static Vec3 safeSpot(ServerPlayer owner, PalEntity pal, Vec3 origin) {
        ServerLevel level = owner.m_284548_();
        Vec3 eye = origin.m_82520_(0.0, owner.m_20192_(), 0.0);
        for (CompanionFollowRules.Point candidate : CompanionFollowRules.candidates(point(origin),
                owner.m_146908_(), pal.m_20205_(), flying(pal))) {
            Vec3 position = new Vec3(candidate.x(), candidate.y(), candidate.z());
            // The half-width is shrunk slightly and held at no less than 0.3, so a pal 1.0 wide
            // gets radius 0.499.
            double radius = Math.max(0.3, pal.m_20205_() / 2.0 - 0.001);
            AABB box = new AABB(position.f_82479_ - radius, position.f_82480_, position.f_82481_ - radius,
                    position.f_82479_ + radius, position.f_82480_ + pal.m_20206_(), position.f_82481_ + radius);
            if (box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()
                    || !level.m_6857_().m_61935_(box) || !loaded(level, box)) {
                continue;
            }
            boolean solid = true;
            // Each block column under the box must have a sturdy, non-hazardous, fluid-free floor,
            // a check that flying pals skip. Every block the body occupies must be free of hazards
            // and fluid, whatever the species.
            for (int x = Mth.m_14107_(box.f_82288_); x <= Mth.m_14107_(box.f_82291_) && solid; x++) {
                for (int z = Mth.m_14107_(box.f_82290_); z <= Mth.m_14107_(box.f_82293_) && solid; z++) {
                    BlockPos floor = new BlockPos(x, Mth.m_14107_(position.f_82480_) - 1, z);
                    if (!flying(pal)
                            && (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                            || hazardous(level, floor) || !level.m_6425_(floor).m_76178_())) {
                        solid = false;
                        break;
                    }
                    for (int y = Mth.m_14107_(box.f_82289_); y < Math.ceil(box.f_82292_); y++) {
                        BlockPos body = new BlockPos(x, y, z);
                        if (hazardous(level, body) || !level.m_6425_(body).m_76178_()) {
                            solid = false;
                            break;
                        }
                    }
                }
            }
            if (!solid || !level.m_45756_(pal, box)) {
                continue;
            }
            // The sight line runs from the owner's eye height to half a block above the spot, and
            // its whole span must lie in loaded chunks before the ray is cast.
            Vec3 palEye = position.m_82520_(0.0, 0.5, 0.0);
            if (!loaded(level, new AABB(eye, palEye))) {
                continue;
            }
            // Only a ray that hits no block collider, with fluids ignored, accepts the spot.
            if (level.m_45547_(new ClipContext(eye, palEye, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner)).m_6662_() == HitResult.Type.MISS) {
                return position;
            }
        }
        return null;
    }

    private static boolean loaded(ServerLevel level, AABB box) {
        // Block coordinates are shifted right by 4 to get chunk coordinates. A box from x -1.5 to
        // 0.5 floors to -2 and 0, which gives chunks -1 and 0, and each such chunk must be loaded.
        for (int x = Mth.m_14107_(box.f_82288_) >> 4; x <= Mth.m_14107_(box.f_82291_) >> 4; x++) {
            for (int z = Mth.m_14107_(box.f_82290_) >> 4; z <= Mth.m_14107_(box.f_82293_) >> 4; z++) {
                if (!level.m_46805_(new BlockPos(x << 4, 0, z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean hazardous(ServerLevel level, BlockPos position) {
        BlockState state = level.m_8055_(position);
        // Covers nine blocks, including the four that findSummonPosition rejects as floors.
        return state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_) || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_) || state.m_60713_(Blocks.f_152499_)
                || state.m_60713_(Blocks.f_50070_) || state.m_60713_(Blocks.f_50685_);
    }

    private static boolean flying(PalEntity pal) {
        // Only the species whose path is "jetragon" counts as flying; this skips floor checks and
        // eases the owner-on-ground rule.
        return pal.getSpeciesId().m_135815_().equals("jetragon");
    }

    private static CompanionFollowRules.Point point(Vec3 value) {
        return new CompanionFollowRules.Point(value.f_82479_, value.f_82480_, value.f_82481_);
    }

    public static void stop(MinecraftServer server) {
        STATES.remove(server);
    }

    /**
     * Per-server follow state: tracks is keyed by entity UUID, and cursor is where the next
     * round-robin pass begins.
     */
    private static final class State {
        final Map<UUID, Entry> tracks = new HashMap<>();
        int cursor;
    }

    private static final class Entry {
        final UUID pal;
        final int generation;
        CompanionFollowRules.Track track;
        /**
         * -1 means the pal is not currently being timed as far away.
         */
        long farSince = -1L;

        Entry(PalEntity pal) {
            this.pal = pal.getPalId();
            this.generation = pal.getPalGeneration();
        }
    }

    private record Candidate(ServerPlayer owner, PalEntity actor) {
    }
}
