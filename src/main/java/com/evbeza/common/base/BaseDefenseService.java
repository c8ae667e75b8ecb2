/*
 * Tracks one current threat per base owner and pulls eligible base-worker pals into fighting it.
 * Threats come from two paths. hurt and observeThreat record the attacker when the owner or a
 * valid worker is damaged inside the base, and scan periodically picks the nearest mob already
 * targeting such a victim. work is called per worker to start or end a defense session, while
 * isDefending, acceptsTarget, contains and anchor let combat code keep defenders on the threat and
 * inside the base. finish tears a session down.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.entity.PalEntity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BaseDefenseService {
    /**
     * Stores the attacker's UUID and the tick value at which the threat stops counting.
     */
    private record Threat(UUID target, int expires) {
    }

    /**
     * Remembers which owner, base, pal id and generation a session was opened for, so isDefending
     * can reject a pal whose base or identity has since changed.
     */
    private record Session(UUID owner, UUID base, UUID pal, int generation) {
    }

    /**
     * Weak keys let threat tables and sessions be reclaimed once their server or pal object is no
     * longer referenced elsewhere.
     */
    private static final Map<MinecraftServer, Map<UUID, Threat>> THREATS = new WeakHashMap<>();
    private static final Map<PalEntity, Session> SESSIONS = new WeakHashMap<>();

    private BaseDefenseService() {
    }

    private static PalBaseSavedData.Base base(PalEntity pal) {
        return pal.m_20194_() == null || pal.getOwnerUUID() == null
                ? null
                : PalBaseSavedData.get(pal.m_20194_()).bases.get(pal.getOwnerUUID());
    }

    /**
     * An enemy must be in the base's dimension, must not be a player, an armor stand or a
     * TamableAnimal for which m_21824_ holds, and must lie in the threat zone. Offsets are taken
     * from the horizontal centre and the bottom of the origin block, and the zone reaches
     * THREAT_MARGIN past RADIUS.
     */
    private static boolean enemy(PalBaseSavedData.Base base, LivingEntity entity) {
        return entity != null
                && entity.m_6084_()
                && !entity.m_213877_()
                && entity.m_9236_().m_46472_().m_135782_().equals(base.dimension)
                && !(entity instanceof Player)
                && !(entity instanceof ArmorStand)
                && !(entity instanceof TamableAnimal tame && tame.m_21824_())
                && BaseDefenseRules.target(
                        entity.m_20185_() - (base.origin.m_123341_() + 0.5),
                        entity.m_20186_() - base.origin.m_123342_(),
                        entity.m_20189_() - (base.origin.m_123343_() + 0.5),
                        PalBaseSavedData.RADIUS);
    }

    /**
     * Considers only damage from a living attacker in a server level. The victim must be a player
     * or a base-worker pal, and the owner is the player's own UUID or the pal's owner.
     */
    public static void hurt(LivingEntity victim, DamageSource source) {
        if (!(victim.m_9236_() instanceof ServerLevel level) || !(source.m_7639_() instanceof LivingEntity attacker)) {
            return;
        }
        UUID owner;
        if (victim instanceof ServerPlayer player) {
            owner = player.m_20148_();
        } else if (victim instanceof PalEntity pal && pal.isBaseWorker()) {
            owner = pal.getOwnerUUID();
        } else {
            return;
        }
        if (owner == null || victim.m_7307_(attacker)) {
            return;
        }
        PalBaseSavedData.Base base = PalBaseSavedData.get(level.m_7654_()).bases.get(owner);
        if (base == null || !base.dimension.equals(level.m_46472_().m_135782_()) || !base.contains(victim.m_20183_())) {
            return;
        }
        // A pal victim must also match its base worker record, so a stale or duplicate pal entity
        // cannot raise a threat.
        if (victim instanceof PalEntity pal && !validWorker(base, pal)) {
            return;
        }
        observeThreat(level.m_7654_(), owner, victim.m_20182_(), level.m_46472_().m_135782_(),
                attacker.m_20148_());
    }

    /**
     * Returns true only when the victim position lies within the working square with no margin and
     * the attacker, looked up in the matching dimension, qualifies as an enemy. The stored threat
     * then expires 300 after server.m_129921_().
     */
    public static boolean observeThreat(
            MinecraftServer server, UUID owner, Vec3 victim, ResourceLocation dimension, UUID attackerId) {
        PalBaseSavedData.Base base = PalBaseSavedData.get(server).bases.get(owner);
        if (base == null || !base.dimension.equals(dimension) || !BaseDefenseRules.inside(
                victim.f_82479_ - (base.origin.m_123341_() + 0.5),
                victim.f_82480_ - base.origin.m_123342_(),
                victim.f_82481_ - (base.origin.m_123343_() + 0.5),
                PalBaseSavedData.RADIUS, 0.0)) {
            return false;
        }
        // Only the first level whose dimension matches is consulted, and a missing or non-enemy
        // attacker there ends the call with false.
        for (ServerLevel level : server.m_129785_()) {
            if (!level.m_46472_().m_135782_().equals(dimension)) continue;
            Entity entity = level.m_8791_(attackerId);
            if (!(entity instanceof LivingEntity attacker) || !enemy(base, attacker)) return false;
            THREATS.computeIfAbsent(server, ignored -> new HashMap<>())
                    .put(owner, new Threat(attackerId, server.m_129921_() + 300));
            return true;
        }
        return false;
    }

    /**
     * Besides the life and dimension checks, the pal's entity UUID and generation must equal the
     * worker record stored under its pal id, and TrainerData must confirm that record as this
     * base's projection.
     */
    private static boolean validWorker(PalBaseSavedData.Base base, PalEntity pal) {
        PalBaseSavedData.Worker worker = base.workers.get(pal.getPalId());
        return pal.m_6084_()
                && !pal.m_213877_()
                && base.owner.equals(pal.getOwnerUUID())
                && base.dimension.equals(pal.m_9236_().m_46472_().m_135782_())
                && worker != null
                && pal.m_20148_().equals(worker.entityId)
                && pal.getPalGeneration() == worker.generation
                && TrainerData.get(pal.m_20194_()).isBaseProjection(
                        base.owner, worker.palId, worker.generation, worker.entityId);
    }

    /**
     * Runs only when tick is a multiple of 20. Expired threats for every owner on this server are
     * purged first, and a previous threat whose target is still an enemy is kept, so the base
     * sticks with one attacker instead of switching each scan.
     */
    static void scan(PalBaseSavedData.Base base, ServerLevel level, int tick) {
        if (tick % 20 != 0) return;
        Map<UUID, Threat> threats = THREATS.computeIfAbsent(level.m_7654_(), ignored -> new HashMap<>());
        threats.entrySet().removeIf(entry -> entry.getValue().expires <= tick);
        Threat previous = threats.get(base.owner);
        if (previous != null && level.m_8791_(previous.target) instanceof LivingEntity target && enemy(base, target)) {
            return;
        }
        threats.remove(base.owner);
        // Searches a box extending 32 horizontally and 12 vertically around the origin block for
        // mobs that have a non-null m_5448_() and qualify as enemies.
        List<Mob> attackers = level.m_6443_(Mob.class,
                new AABB(base.origin).m_82377_(32.0, 12.0, 32.0),
                attacker -> attacker.m_5448_() != null && enemy(base, attacker));
        // Sorted ascending by m_20238_ to the origin point and capped at 24 checks. The first mob
        // whose victim is the owner or a valid worker inside the base becomes the threat for 100
        // ticks.
        attackers.sort(Comparator.comparingDouble(attacker -> attacker.m_20238_(Vec3.m_82512_(base.origin))));
        for (int index = 0; index < Math.min(24, attackers.size()); index++) {
            Mob attacker = attackers.get(index);
            LivingEntity victim = attacker.m_5448_();
            if (victim == null || !base.contains(victim.m_20183_()) || victim.m_7307_(attacker)) continue;
            boolean owned = (victim instanceof ServerPlayer player && base.owner.equals(player.m_20148_()))
                    || (victim instanceof PalEntity pal && validWorker(base, pal));
            if (!owned) continue;
            threats.put(base.owner, new Threat(attacker.m_20148_(), tick + 100));
            return;
        }
    }

    /**
     * Returns true while the pal should fight. Unfinished pickup or delivery state, a missing or
     * expired threat, an invalid pal, a pal outside the base or a target that no longer qualifies
     * calls finish and returns false, so normal work resumes.
     */
    static boolean work(PalBaseSavedData.Base base, ServerLevel level, PalBaseSavedData.Worker worker,
                        PalEntity pal, int tick) {
        Map<UUID, Threat> threats = THREATS.get(level.m_7654_());
        Threat threat = threats == null ? null : threats.get(base.owner);
        Entity candidate = threat == null ? null : level.m_8791_(threat.target);
        // Workers with unfinished pickup or delivery state are not pulled into defense.
        boolean journal = worker.pickupToken != null
                || worker.nativeToken != null
                || worker.deliveryAttempted && !worker.deliveryCommitted;
        if (journal
                || threat == null || threat.expires <= tick
                || !(candidate instanceof LivingEntity target)
                || !validWorker(base, pal)
                || !contains(pal, pal.m_20182_())
                || !enemy(base, target)
                || pal.m_7307_(target)) {
            finish(pal);
            return false;
        }
        Session session = SESSIONS.get(pal);
        // Runs only on first entry: navigation, station contact, farm job and work pose are
        // cleared before the session is stored, so later calls only refresh the target.
        if (session == null) {
            BaseWorkerNavigation.stopNavigation(pal);
            BaseStationWork.clearWorkContact(worker);
            PalFarmService.clearJob(worker);
            pal.setBaseWorkPose(PalEntity.BASE_POSE_NONE);
            SESSIONS.put(pal, new Session(base.owner, base.id, worker.palId, worker.generation));
        }
        pal.m_6710_(target);
        return true;
    }

    /**
     * Rechecks everything on each call. The session must match the pal's current base and
     * identity, its owner must have an unexpired threat, the palbox state must be active, and the
     * pal must still be a valid worker inside the base.
     */
    public static boolean isDefending(PalEntity pal) {
        Session session = SESSIONS.get(pal);
        PalBaseSavedData.Base base = session == null ? null : base(pal);
        Map<UUID, Threat> threats = pal.m_20194_() == null ? null : THREATS.get(pal.m_20194_());
        Threat threat = threats == null || session == null ? null : threats.get(session.owner);
        return base != null && session.base.equals(base.id) && session.owner.equals(base.owner)
                && threat != null && threat.expires > pal.m_20194_().m_129921_()
                && "active".equals(base.palboxState)
                && pal.m_9236_().m_46805_(base.origin)
                && session.pal.equals(pal.getPalId())
                && session.generation == pal.getPalGeneration()
                && validWorker(base, pal)
                && contains(pal, pal.m_20182_());
    }

    public static boolean acceptsTarget(PalEntity pal, LivingEntity target) {
        PalBaseSavedData.Base base = base(pal);
        return isDefending(pal) && base != null && enemy(base, target) && !pal.m_7307_(target);
    }

    /**
     * Passes half of m_20205_() as the body half-width, so the whole body must fit in the working
     * square, not just its centre point.
     */
    public static boolean contains(PalEntity pal, Vec3 point) {
        PalBaseSavedData.Base base = base(pal);
        return base != null
                && base.dimension.equals(pal.m_9236_().m_46472_().m_135782_())
                && BaseDefenseRules.inside(
                        point.f_82479_ - (base.origin.m_123341_() + 0.5),
                        point.f_82480_ - base.origin.m_123342_(),
                        point.f_82481_ - (base.origin.m_123343_() + 0.5),
                        PalBaseSavedData.RADIUS, pal.m_20205_() / 2.0F);
    }

    /**
     * Falls back to the pal's own position when it has no base.
     */
    public static Vec3 anchor(PalEntity pal) {
        PalBaseSavedData.Base base = base(pal);
        return base == null ? pal.m_20182_() : Vec3.m_82539_(base.origin);
    }

    public static void finish(PalEntity pal) {
        // Returns early when no session exists, so calling this every tick for idle workers leaves
        // their target and navigation untouched.
        if (SESSIONS.remove(pal) == null) return;
        PalCombatController.clear(pal);
        pal.m_6710_(null);
        BaseWorkerNavigation.stopNavigation(pal);
        pal.setBaseWorkPose(PalEntity.BASE_POSE_NONE);
    }
}
