/*
 * Runs a per-player partner session in which a lifmunk pal is attached to its owner through
 * m_7998_ and fires rounds along the player's aim, while every other species with a rule is passed
 * to PalCombatController.requestPartner with a target. Sessions live in a static map keyed by
 * player UUID, which is emptied whenever a different server instance appears. tick must run every
 * server tick: it ends any session that fails validation, outlives the rule's window, misses ticks
 * or whose player jumps away, and otherwise fires shots queued by fire. finish is the one teardown
 * path, used by toggling, cancel and tick.
 */
package com.evbeza.common.partner;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PalCombatOrders;
import com.evbeza.common.combat.PalCombatParticles;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.player.PalCarryService;
import com.evbeza.common.player.PalDodgeService;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RosterPartnerService {

    /**
     * Holds at most one session per player, so a second request from the same player ends the
     * first instead of stacking.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Compared by reference in ensureServer, so sessions holding entities from an earlier server
     * instance are dropped before use.
     */
    private static MinecraftServer activeServer;

    /**
     * Longest distance a round travels from the muzzle, also used for how far ahead of the eye the
     * aim point is placed.
     */
    private static final int RANGE = 24;

    private RosterPartnerService() {}

    /**
     * Scans every session and compares by reference, so a different entity object for the same pal
     * is not reported as active.
     */
    public static boolean active(PalEntity pal) {
        return pal != null && SESSIONS.values().stream().anyMatch(session -> session.pal == pal);
    }

    /**
     * Does nothing for the client side, other species or a carried pal; a lifmunk still attached
     * to a player with no session behind it is detached and has its pose and velocity reset.
     */
    public static void recover(PalEntity pal) {
        if (pal.m_9236_().f_46443_
                || !"lifmunk".equals(pal.getSpeciesId().m_135815_())
                || pal.getCarryMode() != 0) {
            return;
        }
        if (pal.m_20202_() instanceof ServerPlayer && !active(pal)) {
            pal.m_8127_();
            pal.setCombatPose("", 0);
            pal.m_20256_(Vec3.f_82478_);
        }
    }

    /**
     * age is in server ticks, while readyAt is in wall-clock milliseconds because it is compared
     * with System.currentTimeMillis.
     */
    public record Observation(boolean active, int age, int remainingRounds, int pendingRounds, long readyAt) {}

    public static Observation observe(ServerPlayer player, PalEntity pal) {
        Session session = SESSIONS.get(player.m_20148_());
        // The cooldown is looked up even without a session, so an inactive observation (age -1,
        // zero rounds) still reports readyAt.
        long ready = RosterPartnerJournal.get(player.f_8924_)
                .readyAt(player.m_20148_(), pal.getPalId(), pal.getSpeciesId().m_135815_());
        return session != null && session.pal == pal
                ? new Observation(true, player.f_8924_.m_129921_() - session.born,
                        session.rounds, session.pending.size(), ready)
                : new Observation(false, -1, 0, 0, ready);
    }

    private static void ensureServer(MinecraftServer server) {
        if (server == activeServer) {
            return;
        }
        SESSIONS.clear();
        activeServer = server;
    }

    /**
     * Works as a toggle: an existing session is ended and counts as success; otherwise the first
     * companion, in companions order, whose species has a rule is used.
     */
    public static boolean requestRosterPartner(ServerPlayer player) {
        ensureServer(player.f_8924_);
        Session existing = SESSIONS.get(player.m_20148_());
        if (existing != null) {
            finish(existing);
            return true;
        }
        for (PalEntity pal : PalCombatOrders.companions(player)) {
            if (RosterPartnerData.rule(pal.getSpeciesId().m_135815_()) != null) {
                return requestRosterPartner(player, pal.getPalId());
            }
        }
        player.m_5661_(Component.m_237115_("evbeza.runtime.partner.summon"), true);
        return false;
    }

    public static boolean requestRosterPartner(ServerPlayer player, UUID palId) {
        ensureServer(player.f_8924_);
        Session existing = SESSIONS.get(player.m_20148_());
        if (existing != null) {
            // A session for a different pal is refused here rather than replaced; the same pal
            // toggles it off.
            if (!existing.palId.equals(palId)) {
                return false;
            }
            finish(existing);
            return true;
        }
        PalEntity pal = PalCombatOrders.companions(player).stream()
                .filter(p -> palId.equals(p.getPalId()))
                .findFirst().orElse(null);
        if (!identity(player, pal, false) || player.m_20280_(pal) > 36.0D) {
            return false;
        }
        String species = pal.getSpeciesId().m_135815_();
        RosterPartnerData.Rule rule = RosterPartnerData.rule(species);
        if (rule == null) {
            return false;
        }
        RosterPartnerJournal journal = RosterPartnerJournal.get(player.f_8924_);
        long now = System.currentTimeMillis();
        long ready = journal.readyAt(player.m_20148_(), palId, species);
        // Seconds left are rounded up, e.g. 1500 ms remaining gives (1500 + 999) / 1000 = 2.
        if (now < ready) {
            player.m_5661_(Component.m_237110_("evbeza.runtime.partner.cooldown",
                    rule.name(), (ready - now + 999L) / 1000L), true);
            return false;
        }
        // Other species are delegated: the aimed entity is used if it is living, else the pal's
        // m_5448_, and no session is created here.
        if (!species.equals("lifmunk")) {
            PalCombatOrders.TargetSnapshot selected = PalCombatOrders.aimed(player);
            Entity actor = selected == null ? null
                    : player.m_284548_().m_8791_(selected.id());
            LivingEntity target = actor instanceof LivingEntity living ? living : pal.m_5448_();
            return target != null && PalCombatController.requestPartner(
                    player, pal, target, rule.key());
        }
        if (!journal.unlocked(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("evbeza.runtime.partner.unlock"), true);
            return false;
        }
        // No more than 8 lifmunk sessions run at once across the server, and the space above the
        // player's head must be free.
        if (SESSIONS.size() >= 8 || !clearHead(player, pal) || !player.m_20197_().isEmpty()) {
            return false;
        }
        // Combat state, target and navigation are cleared before attaching; the pose is set first
        // and reset if m_7998_ fails.
        PalCombatController.clear(pal);
        pal.m_6710_(null);
        pal.m_21573_().m_26573_();
        pal.setCombatPose("lifmunk_recoil_aim", 0);
        if (!pal.m_7998_(player, true)) {
            pal.setCombatPose("", 0);
            return false;
        }
        // The cooldown is committed only after attaching succeeds, and a failed commit undoes the
        // attach, so the session is stored only when both steps held.
        if (!journal.commitCooldown(player.m_20148_(), palId, species, now)) {
            pal.m_8127_();
            pal.setCombatPose("", 0);
            return false;
        }
        SESSIONS.put(player.m_20148_(), new Session(player, pal));
        player.m_5661_(Component.m_237115_(
                "evbeza.runtime.partner.lifmunk_controls"), true);
        return true;
    }

    /**
     * riding selects the pal's state: attached to this player during a session, attached to
     * nothing before one starts. The pal must also be owned by the player and be the party's
     * active projection for its current generation.
     */
    private static boolean identity(ServerPlayer player, PalEntity pal, boolean riding) {
        return pal != null
                && player.m_6084_() && !player.m_213877_()
                && !player.m_5833_() && !player.m_5803_()
                && !player.m_20159_() && !player.m_20072_()
                && !PalFreezeService.isFrozen(player)
                && !PalDodgeService.isActive(player)
                && !PalCarryService.isCarrying(player)
                && pal.m_6084_() && !pal.m_213877_()
                && !pal.m_20160_()
                && (riding ? pal.m_20202_() == player : !pal.m_20159_())
                && !pal.isBaseWorker()
                && pal.getCarryMode() == 0
                && !pal.m_20072_() && !pal.m_146890_()
                && !PalCaptureService.isCapturing(pal)
                && pal.m_9236_() == player.m_9236_()
                && player.m_20148_().equals(pal.getOwnerUUID())
                && TrainerData.get(player.f_8924_).isPartyActiveProjection(
                        player.m_20148_(), pal.getPalId(),
                        pal.getPalGeneration(), pal.m_20148_());
    }

    /**
     * A session stays valid only while it is still the mapped one and the pal keeps the same id
     * and generation it had at creation.
     */
    private static boolean valid(Session session) {
        return SESSIONS.get(session.player.m_20148_()) == session
                && session.palId.equals(session.pal.getPalId())
                && session.generation == session.pal.getPalGeneration()
                && identity(session.player, session.pal, true);
    }

    /**
     * The box sits just above the player's eye, as wide and tall as the pal; only its two opposite
     * corners are checked for being loaded, then any collision inside fails.
     */
    private static boolean clearHead(ServerPlayer player, PalEntity pal) {
        Vec3 at = player.m_146892_().m_82520_(0.0D, 0.025D, 0.0D);
        double half = pal.m_20205_() / 2.0D;
        AABB box = new AABB(at.f_82479_ - half, at.f_82480_ + 0.01D, at.f_82481_ - half,
                at.f_82479_ + half, at.f_82480_ + pal.m_20206_(), at.f_82481_ + half);
        return player.m_284548_().m_46805_(BlockPos.m_274561_(
                        box.f_82288_, box.f_82289_, box.f_82290_))
                && player.m_284548_().m_46805_(BlockPos.m_274561_(
                        box.f_82291_, box.f_82292_, box.f_82293_))
                && !player.m_284548_().m_186434_(pal, box).iterator().hasNext();
    }

    /**
     * Queues a burst of up to 3 rounds, 3 ticks apart. It is refused while a burst is pending,
     * when rounds are gone, or within 10 ticks of the last trigger. E.g. at tick 200 with 2 rounds
     * left, pending becomes 200 and 203.
     */
    public static boolean fire(ServerPlayer player) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || !valid(session) || !session.pending.isEmpty() || session.rounds <= 0
                || player.f_8924_.m_129921_() - session.lastTrigger < 10) {
            return false;
        }
        session.lastTrigger = player.f_8924_.m_129921_();
        for (int i = 0; i < Math.min(3, session.rounds); ++i) {
            session.pending.add(session.lastTrigger + i * 3);
        }
        return true;
    }

    public static void tick(MinecraftServer server) {
        ensureServer(server);
        // Iterates a copy because finish removes entries from SESSIONS during the loop.
        for (Session session : List.copyOf(SESSIONS.values())) {
            int now = server.m_129921_();
            // A gap above 3 ticks since the last update or a large jump in player position between
            // ticks ends the session, as do the rule's window and running out of rounds.
            if (!valid(session) || now - session.born >= RosterPartnerData.rule("lifmunk").windowTicks()
                    || now - session.last > 3
                    || session.player.m_20182_().m_82557_(session.previousPlayer) > 9.0D
                    || session.rounds <= 0 || !clearHead(session.player, session.pal)) {
                finish(session);
                continue;
            }
            // Each tick keeps the pal still and turned to the player's yaw, so the muzzle offset
            // in round follows the player's facing.
            session.pal.m_21573_().m_26573_();
            session.pal.m_6710_(null);
            session.pal.m_20256_(Vec3.f_82478_);
            session.pal.m_146922_(session.player.m_146908_());
            session.pal.f_20883_ = session.player.m_146908_();
            // At most one queued round fires per tick, and one more than 1 tick late is consumed
            // without firing; e.g. due 100 at now 102 is dropped, so a stall does not release a
            // backlog.
            if (!session.pending.isEmpty() && now >= session.pending.peek()) {
                int due = session.pending.remove();
                if (now - due <= 1) {
                    round(session);
                }
            }
            int elapsed = now - session.shot;
            // shoot lasts 6 ticks after the last shot, aim covers the first 3 ticks of the
            // session, otherwise idle; idle is reset on any pose change so the idle frame counts
            // from entering it.
            String pose = elapsed < 6 ? "shoot" : now - session.born < 3 ? "aim" : "idle";
            if (!session.pal.getCombatPose().equals("lifmunk_recoil_" + pose)) {
                session.idle = now;
            }
            session.pal.setCombatPose("lifmunk_recoil_" + pose,
                    pose.equals("shoot") ? elapsed
                            : pose.equals("aim") ? now - session.born : now - session.idle);
            session.last = now;
            session.previousPlayer = session.player.m_20182_();
        }
    }

    /**
     * The round is spent before the muzzle and wall checks, so a blocked or aborted shot still
     * uses up a round.
     */
    private static void round(Session session) {
        if (!valid(session) || session.rounds <= 0) {
            return;
        }
        --session.rounds;
        session.shot = session.player.f_8924_.m_129921_();
        double yaw = Math.toRadians(session.pal.m_146908_());
        // The local muzzle offset is rotated about the vertical axis by the pal's yaw in radians
        // before being added to its position.
        Vec3 local = RosterPartnerData.muzzle();
        Vec3 from = session.pal.m_20182_().m_82520_(
                local.f_82479_ * Math.cos(yaw) - local.f_82481_ * Math.sin(yaw),
                local.f_82480_,
                local.f_82479_ * Math.sin(yaw) + local.f_82481_ * Math.cos(yaw));
        Vec3 eye = session.player.m_146892_();
        ServerLevel level = session.player.m_284548_();
        // The muzzle must be loaded, close to the eye by m_82557_ (above 4.0 aborts) and reachable
        // from the eye with no block in between.
        if (!level.m_46805_(BlockPos.m_274446_(from))
                || from.m_82557_(eye) > 4.0D
                || level.m_45547_(new ClipContext(eye, from,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, session.pal))
                .m_6662_() != HitResult.Type.MISS) {
            return;
        }
        // The aim point is RANGE ahead of the eye along the look vector, pulled back to the first
        // block hit, so the shot goes where the player sees.
        Vec3 aimed = eye.m_82549_(session.player.m_20154_().m_82490_(RANGE));
        BlockHitResult eyeWall = level.m_45547_(new ClipContext(eye, aimed,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, session.pal));
        if (eyeWall.m_6662_() != HitResult.Type.MISS) aimed = eyeWall.m_82450_();
        // The muzzle ray points at the aim point but is capped at RANGE, then clipped again at the
        // first block from the muzzle.
        Vec3 to = from.m_82549_(aimed.m_82546_(from).m_82541_()
                .m_82490_(Math.min((double) RANGE, aimed.m_82554_(from))));
        BlockHitResult wall = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, session.pal));
        if (wall.m_6662_() != HitResult.Type.MISS) to = wall.m_82450_();
        if (!level.m_46805_(BlockPos.m_274446_(to))) {
            return;
        }
        LivingEntity victim = null;
        double nearest = from.m_82557_(to);
        Vec3 hit = to;
        // Candidates are live living entities in the segment's box grown by 0.2, excluding the pal
        // and player; more than 16 aborts the shot after the round was spent.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                new AABB(from, to).m_82400_(0.2D),
                e -> e != session.pal && e != session.player && e.m_6084_());
        if (candidates.size() > 16) {
            return;
        }
        // nearest starts at the full segment length, so only a box the segment enters before its
        // end can win, and the closest entry point becomes the hit.
        for (LivingEntity candidate : candidates) {
            Optional<Vec3> contact = candidate.m_20191_().m_82371_(from, to);
            if (contact.isPresent() && from.m_82557_(contact.get()) < nearest) {
                nearest = from.m_82557_(contact.get());
                victim = candidate;
                hit = contact.get();
            }
        }
        SimpleParticleType muzzle = PalCombatParticles.type("lifmunk_recoil", "muzzle");
        if (muzzle != null) {
            level.m_8767_(muzzle, from.f_82479_, from.f_82480_, from.f_82481_, 1,
                    0.0D, 0.0D, 0.0D, 0.0D);
        }
        SimpleParticleType tracer = PalCombatParticles.type("lifmunk_recoil", "tracer");
        if (tracer != null) {
            // Tracers are placed at four points between muzzle and hit, never at either end.
            for (double fraction : new double[] { 0.2D, 0.4D, 0.6D, 0.8D }) {
                Vec3 sample = from.m_165921_(hit, fraction);
                level.m_8767_(tracer, sample.f_82479_, sample.f_82480_, sample.f_82481_, 1,
                        0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
        // Particles show even when nothing is hit; damage needs a victim, a session still valid
        // and permission from PalCombatOrders.
        if (victim == null || !valid(session) || !PalCombatOrders.permitsPartner(session.player, session.pal, victim)) {
            return;
        }
        // Damage is power / 80 times the shot ratio times the m_21133_ attribute over 3, floored
        // at 0.1; e.g. an attribute of 3 gives factor 1, and 0 gives 0.1.
        double amount = RosterPartnerData.rule("lifmunk").power() / 80.0D
                * RosterPartnerData.lifmunkShotRatio()
                * Math.max(0.1D, session.pal.m_21133_(Attributes.f_22281_) / 3.0D);
        // The impact particle appears only when m_6469_ reports the damage was applied.
        if (victim.m_6469_(session.pal.m_269291_().m_269333_(session.pal), (float) amount)) {
            SimpleParticleType impact = PalCombatParticles.type("lifmunk_recoil", "impact");
            if (impact != null) {
                level.m_8767_(impact, hit.f_82479_, hit.f_82480_, hit.f_82481_, 1,
                        0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    public static void cancel(ServerPlayer player) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session != null) {
            finish(session);
        }
    }

    private static void finish(Session session) {
        // The two-argument remove drops the entry only if it still maps to this session, and
        // pending is cleared so no queued round fires after.
        SESSIONS.remove(session.player.m_20148_(), session);
        session.pending.clear();
        // A pal that is gone or now carries another id or generation is left untouched rather than
        // detached.
        if (session.pal.m_213877_() || !session.palId.equals(session.pal.getPalId())
                || session.generation != session.pal.getPalGeneration()) {
            return;
        }
        // Detaches only if the pal is still attached to this player, then resets pose and
        // velocity.
        if (session.pal.m_20202_() == session.player) {
            session.pal.m_8127_();
        }
        session.pal.setCombatPose("", 0);
        session.pal.m_20256_(Vec3.f_82478_);
    }

    /**
     * Tick fields come from m_129921_ on the player's server; born is fixed, while last and
     * previousPlayer are refreshed by tick for the gap and jump checks.
     */
    private static final class Session {
        final ServerPlayer player;
        final PalEntity pal;
        final UUID palId;
        final int generation;
        final int born;
        final ArrayDeque<Integer> pending = new ArrayDeque<>();
        int last;
        /**
         * Starting at -100 lets the first fire pass the 10-tick gap and keeps the shoot pose off
         * at session start.
         */
        int lastTrigger = -100;
        int shot = -100;
        int idle;
        /**
         * Budget for the whole session; each round attempt costs one, and reaching zero ends the
         * session on the next tick.
         */
        int rounds = 60;
        Vec3 previousPlayer;

        Session(ServerPlayer player, PalEntity pal) {
            this.player = player;
            this.pal = pal;
            this.palId = pal.getPalId();
            this.generation = pal.getPalGeneration();
            this.born = player.f_8924_.m_129921_();
            this.last = born;
            this.idle = born;
            this.previousPlayer = player.m_20182_();
        }
    }
}
