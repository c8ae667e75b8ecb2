/*
 * Turns a rider's fire request into a spawned PartnerWeaponProjectile. It checks admission, spends
 * a charge through PartnerWeaponData, derives muzzle and aim geometry, and rejects shots blocked
 * by walls. Live flights sit in a static map keyed by entity UUID, and per-pal counters sit in a
 * map keyed by PalEntity. Both belong to the server held in activeServer: ensureServer wipes them
 * when a different server appears, and clear discards them on shutdown. The projectile side feeds
 * back through impact and forget, while wall, sweptWall, present and trail are shared geometry and
 * particle helpers.
 */
package com.evbeza.common.combat;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.player.PalWeaponMountRules;
import com.evbeza.common.player.PalWeaponMountService;
import com.evbeza.common.util.WeakIdentityMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Server authority for partner weapon ownership, charges, muzzle geometry and projectile flights. */
public final class PartnerWeaponController {
    private static final Logger LOGGER = LoggerFactory.getLogger(PartnerWeaponController.class);
    /**
     * Number of caught failures so far; only the first 16 are logged, and it is never reset.
     */
    private static int reports;
    private PartnerWeaponController() {
    }

    /**
     * Builds six ids, three phases for each of the two kinds, e.g.
     * palforge:combat.partner_grenade.trail. These match the ids that present and trail look up.
     */
    public static List<ResourceLocation> particleIds() {
        return Stream.of("grenade", "missile")
                .flatMap(kind -> Stream.of("muzzle", "trail", "impact")
                        .map(phase -> new ResourceLocation("palforge",
                                "combat.partner_" + kind + "." + phase)))
                .toList();
    }

    /**
     * Every condition must hold: the rider owns the ride, mount diagnostics admit it, neither
     * rider state check is true, the rider is not blocked, and the pal is not being captured.
     * tryFire and prepare call it again after spending, because state can change mid-request.
     */
    public static boolean admitted(PalEntity pal, ServerPlayer rider) {
        return PalWeaponMountService.ownsRide(pal, rider)
                && PalWeaponMountService.diagnostics(pal).admitted()
                && !rider.m_5803_() && !rider.m_5833_()
                && !PalWeaponMountService.blocked(rider)
                && !PalCaptureService.isCapturing(pal);
    }

    /**
     * Any RuntimeException from tryFire becomes a plain refusal. If the rider sits on a PalEntity,
     * that pal's live flights are also cancelled, so a half-finished release leaves no projectiles
     * behind.
     */
    public static boolean fire(ServerPlayer rider) {
        try {
            return tryFire(rider);
        } catch (RuntimeException exception) {
            if (rider.m_20202_() instanceof PalEntity pal) {
                cancelSource(pal);
            }
            if (reports++ < 16) {
                LOGGER.warn("Partner weapon request closed after native failure", exception);
            }
            return false;
        }
    }

    private static boolean tryFire(ServerPlayer rider) {
        if (!(rider.m_20202_() instanceof PalEntity pal) || !rider.m_21205_().m_41619_()
                || !admitted(pal, rider)) {
            return false;
        }
        // Bind to this server before touching FLIGHTS, so entries left by another server are
        // dropped first.
        ensureServer(rider.f_8924_);
        // Removed entities are pruned before the cap is applied, so the limit of 96 counts only
        // live flights across all riders.
        FLIGHTS.values().removeIf(Entity::m_213877_);
        if (FLIGHTS.size() >= 96) {
            return false;
        }
        PalWeaponMountRules.Rule rule = PalWeaponMountRules.get(pal.getSpeciesId().m_135815_());
        PartnerWeaponData data = PartnerWeaponData.get(rider.f_8924_);
        long now = System.currentTimeMillis();
        PartnerWeaponData.Charge charge = data.charge(rider.m_20148_(), pal.getPalId(),
                rule.species(), now);
        if (charge == null) {
            return false;
        }
        // The cooldown message shows whole seconds rounded up, with a minimum of 1. For example,
        // until - now = 1500 ms gives (1500 + 999) / 1000 = 2, and a deadline already past still
        // shows 1.
        if (charge.remaining() == 0) {
            rider.m_5661_(Component.m_237110_("evbeza.runtime.weapon.cooldown",
                    Math.max(1L, (charge.until() - now + 999L) / 1000L)), true);
            return false;
        }
        // A last-shot time in the future is refused outright. Otherwise at least intervalMs must
        // have passed since the previous shot.
        if (charge.last() > now || now - charge.last() < rule.intervalMs()) {
            return false;
        }
        // Geometry is checked before the charge is spent, so a blocked or misaimed shot costs
        // nothing. charge.shot() selects the muzzle index.
        Release plan = prepare(pal, rider, rule, charge.shot());
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(
                new ResourceLocation("palforge", "partner_" + rule.kind())).orElse(null);
        if (plan == null || type == null) {
            return false;
        }
        Entity entity = type.m_20615_(pal.m_9236_());
        if (!(entity instanceof PartnerWeaponProjectile flight)) {
            return false;
        }
        // If spend fails, the created entity has not been added to the level yet, so returning is
        // enough.
        if (!data.spend(rider.m_20148_(), pal.getPalId(), rule.species(), now)) {
            return false;
        }
        // Recompute from the current state after the charge was spent instead of committing
        // geometry derived before it.
        plan = prepare(pal, rider, rule, charge.shot());
        // Past this point the charge is already spent. The unspawned flight is discarded, but the
        // charge is not refunded.
        if (plan == null || !admitted(pal, rider)) {
            flight.m_146870_();
            return false;
        }
        flight.admit(pal, rider, rule, plan.origin, plan.direction, plan.target);
        if (!((ServerLevel) pal.m_9236_()).m_7967_(flight)) {
            flight.m_146870_();
            return false;
        }
        // Recoil set here makes later prepare calls pass a true recoil flag to the muzzle lookup
        // while it stays above zero.
        FLIGHTS.put(flight.m_20148_(), flight);
        COUNTS.computeIfAbsent(pal, ignored -> new Counts()).released++;
        pal.setWeaponRecoil(5);
        // remaining still holds the pre-shot value. A value of 1 means this shot emptied the
        // budget, and a full budget reports budget - 1, e.g. budget 4 shows 3.
        if (charge.remaining() == 1) {
            rider.m_5661_(Component.m_237115_("evbeza.runtime.weapon.empty"), true);
        } else if (charge.remaining() == rule.budget()) {
            // The first shot from a full budget reports the charges left.
            rider.m_5661_(Component.m_237110_("evbeza.runtime.weapon.charges",
                    charge.remaining() - 1), true);
        }
        present((ServerLevel) pal.m_9236_(), rule.kind(), "muzzle", plan.origin, plan.direction);
        pal.m_9236_().m_6263_(null, plan.origin.f_82479_, plan.origin.f_82480_, plan.origin.f_82481_,
                SoundEvents.f_11932_, SoundSource.NEUTRAL, 0.6f,
                rule.kind().equals("grenade") ? 0.7f : 1.3f);
        return true;
    }

    /**
     * Returns null whenever the shot should not happen. The muzzle comes from the mount rules for
     * gait, animation tick, shot index and recoil. It is rotated by the negated m_146908_ angle in
     * radians and moved to the pal's m_20182_ position. The aim point is where the rider's view
     * ray, up to 48 blocks, first meets a wall.
     */
    private static Release prepare(PalEntity pal, ServerPlayer rider, PalWeaponMountRules.Rule rule,
                                   int index) {
        if (!admitted(pal, rider)) return null;
        ServerLevel level = (ServerLevel) pal.m_9236_();
        Vec3 local = PalWeaponMountRules.muzzle(rule.species(), pal.getWeaponMountGait(),
                PalWeaponMountService.animationTick(pal, 1.0f), index, pal.getWeaponRecoil() > 0);
        Vec3 muzzle = local.m_82524_(-pal.m_146908_() * 3.1415927F / 180.0F)
                .m_82549_(pal.m_20182_());
        Vec3 view = rider.m_20252_(1.0f).m_82541_();
        Vec3 eye = rider.m_146892_();
        // The 0.81 threshold (0.9 squared) on m_82556_ rejects a normalized view that came out
        // short, such as one from a zero vector.
        if (!finite(view) || view.m_82556_() < 0.81d) {
            return null;
        }
        Vec3 limit = eye.m_82549_(view.m_82490_(48.0d));
        Wall cameraWall = wall(level, pal, eye, limit);
        Vec3 aim = cameraWall == null ? limit : cameraWall.at;
        // The target is the nearest living entity, other than pal and rider, whose box inflated by
        // 0.1 the eye-to-aim segment crosses before the aim point. It is kept only if damageable.
        LivingEntity target = null;
        double nearest = eye.m_82554_(aim);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class,
                new AABB(eye, aim).m_82400_(0.3d),
                victim -> victim.m_6084_() && victim != pal && victim != rider)) {
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.1d).m_82371_(eye, aim);
            if (hit.isPresent() && eye.m_82554_(hit.get()) < nearest) {
                nearest = eye.m_82554_(hit.get());
                target = candidate;
            }
        }
        Vec3 direction = aim.m_82546_(muzzle).m_82541_();
        // A dot product below 0.25 means the muzzle-to-aim direction deviates more than about 75.5
        // degrees from the view, so the shot is refused.
        if (!finite(direction) || direction.m_82556_() < 0.81d || direction.m_82526_(view) < 0.25d) {
            return null;
        }
        // The origin is pushed 0.18 ahead of the muzzle, then out of the pal's box widened by the
        // projectile radius. The shot is refused if the muzzle is walled off from the pal at
        // muzzle height, or if a 0.16-wide sweep from muzzle to 0.3 past the origin hits a block.
        Vec3 origin = emerge(muzzle.m_82549_(direction.m_82490_(0.18d)), direction, pal.m_20191_(), rule.radius());
        if (origin == null || wall(level, pal, pal.m_20182_().m_82520_(0.0d, local.f_82480_, 0.0d), muzzle) != null
                || sweptWall(level, pal, muzzle, origin.m_82549_(direction.m_82490_(0.3d)),
                        0.16d) != null) {
            return null;
        }
        return new Release(origin, direction,
                target != null && damageable(pal, target) ? target.m_20148_() : null);
    }

    /**
     * Leaves a point outside the widened box unchanged. Otherwise it takes the smallest forward
     * exit distance over the axes the direction moves along, and accepts it only within 0 to 1,
     * stepping 0.001 beyond. Example: x 0.5, box high x 1.0, direction (1,0,0) gives exit 0.5 and
     * x 1.001. A direction with no axis component above 1e-8 leaves exit infinite and returns
     * null.
     */
    private static Vec3 emerge(Vec3 point, Vec3 direction, AABB source, double radius) {
        AABB box = source.m_82400_(radius + 0.010d);
        if (!box.m_82390_(point)) {
            return point;
        }
        double exit = Double.POSITIVE_INFINITY;
        double[] p = {point.f_82479_, point.f_82480_, point.f_82481_};
        double[] d = {direction.f_82479_, direction.f_82480_, direction.f_82481_};
        double[] low = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] high = {box.f_82291_, box.f_82292_, box.f_82293_};
        for (int axis = 0; axis < 3; axis++) {
            if (d[axis] > 1.0e-8d) {
                exit = Math.min(exit, (high[axis] - p[axis]) / d[axis]);
            } else if (d[axis] < -1.0e-8d) {
                exit = Math.min(exit, (low[axis] - p[axis]) / d[axis]);
            }
        }
        return Double.isFinite(exit) && exit >= 0.0d && exit <= 1.0d
                ? point.m_82549_(direction.m_82490_(exit + 0.001d)) : null;
    }

    /**
     * Excluded victims are players, armor stands, dead entities, other levels, the pal itself and
     * its allies. Tame, worker or capturing pals are excluded, as are tamed animals, tamed horses
     * and any other entity whose type namespace is palforge.
     */
    public static boolean damageable(PalEntity pal, LivingEntity victim) {
        if (!victim.m_6084_() || victim.m_9236_() != pal.m_9236_() || victim == pal
                || victim instanceof Player || victim instanceof ArmorStand || pal.m_7307_(victim)) {
            return false;
        }
        if (victim instanceof PalEntity other) {
            return !other.isTame() && !other.isBaseWorker() && !PalCaptureService.isCapturing(other);
        }
        return !(victim instanceof TamableAnimal tamable && tamable.m_21824_())
                && !(victim instanceof AbstractHorse horse && horse.m_30614_())
                && !"palforge".equals(BuiltInRegistries.f_256780_.m_7981_(
                        victim.m_6095_()).m_135827_());
    }

    public static boolean finite(Vec3 point) {
        return Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_)
                && Double.isFinite(point.f_82481_);
    }

    /**
     * Per-pal totals: released grows in tryFire, while impacts and damaged grow through impact.
     */
    private static final class Counts {
        int released;
        int impacts;
        int damaged;
    }

    /**
     * flights counts live FLIGHTS entries whose sourceUuid equals the pal's UUID.
     */
    public record Diagnostics(int released, int impacts, int damaged, int flights) {
    }

    /**
     * target is null when no damageable entity was found along the aim.
     */
    private record Release(Vec3 origin, Vec3 direction, UUID target) {
    }

    public record Wall(Vec3 at, double distance) {
    }

    /**
     * Samples the segment at least every 4 blocks, both ends included; length 10 gives 3 steps at
     * 0, 1/3, 2/3 and 1. Any sample that is out of height, unloaded or outside the border returns
     * a zero-distance Wall at from. Only then are tiny segments passed, and the rest ray-cast
     * against block colliders and any fluid.
     */
    public static Wall wall(ServerLevel level, PalEntity source, Vec3 from, Vec3 to) {
        if (!finite(from) || !finite(to)) {
            // A non-finite segment counts as a wall at its start, so every spawn check fails closed.
            return new Wall(from, 0.0d);
        }
        double length = from.m_82554_(to);
        int samples = Math.max(1, (int) Math.ceil(length / 4.0d));
        for (int index = 0; index <= samples; index++) {
            BlockPos position = BlockPos.m_274446_(from.m_165921_(to, index / (double) samples));
            if (position.m_123342_() < level.m_141937_() || position.m_123342_() >= level.m_151558_()
                    // Out-of-height, unloaded or out-of-border samples block the segment.
                    || !level.m_46805_(position) || !level.m_6857_().m_61937_(position)) {
                return new Wall(from, 0.0d);
            }
        }
        if (length < 1.0e-5d) {
            return null;
        }
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, source));
        return hit.m_6662_() == HitResult.Type.MISS ? null
                : new Wall(hit.m_82450_(), from.m_82554_(hit.m_82450_()));
    }

    /** Check the center line plus six axis-offset lines at the given radius; returns the nearest hit. */
    public static Wall sweptWall(ServerLevel level, PalEntity source, Vec3 from, Vec3 to, double radius) {
        // Each offset hit is shifted back onto the centre line before its distance from from is
        // measured, so the result is comparable to a plain wall call.
        Wall nearest = null;
        for (Vec3 offset : new Vec3[]{Vec3.f_82478_, new Vec3(radius, 0, 0), new Vec3(-radius, 0, 0),
                new Vec3(0, radius, 0), new Vec3(0, -radius, 0),
                new Vec3(0, 0, radius), new Vec3(0, 0, -radius)}) {
            Wall hit = wall(level, source, from.m_82549_(offset), to.m_82549_(offset));
            if (hit != null) {
                Vec3 center = hit.at.m_82546_(offset);
                double distance = from.m_82554_(center);
                if (nearest == null || distance < nearest.distance) nearest = new Wall(center, distance);
            }
        }
        return nearest;
    }

    /**
     * Emits only when both the particle type and an emitter entry for the id exist. The burst
     * value from the emitter sets the count, and a count of 0 emits nothing.
     */
    public static void present(ServerLevel level, String kind, String phase, Vec3 at, Vec3 direction) {
        String id = "combat.partner_" + kind + "." + phase;
        var particle = BuiltInRegistries.f_257034_.m_6612_(
                new ResourceLocation("palforge", id)).orElse(null);
        var emitter = PalWeaponMountRules.emitter(id);
        if (particle instanceof SimpleParticleType type && emitter != null) {
            int count = emitter.get("burst").getAsInt();
            if (count > 0) level.m_8767_(type, at.f_82479_, at.f_82480_, at.f_82481_, count, 0, 0, 0, 0);
        }
    }

    /**
     * Unlike present, the caller supplies the count and no emitter entry is consulted.
     */
    public static void trail(ServerLevel level, String kind, Vec3 at, int count) {
        var particle = BuiltInRegistries.f_257034_.m_6612_(
                new ResourceLocation("palforge", "combat.partner_" + kind + ".trail")).orElse(null);
        if (count > 0 && particle instanceof SimpleParticleType type) {
            level.m_8767_(type, at.f_82479_, at.f_82480_, at.f_82481_, count, 0, 0, 0, 0);
        }
    }

    public static void impact(PalEntity source, int damaged) {
        Counts counts = COUNTS.computeIfAbsent(source, ignored -> new Counts());
        counts.impacts++;
        counts.damaged += damaged;
    }

    /**
     * Acts only when the level's f_46443_ flag is false. The identity check keeps a different
     * entity registered under the same UUID in place.
     */
    public static void forget(PartnerWeaponProjectile entity) {
        if (!entity.m_9236_().f_46443_ && FLIGHTS.get(entity.m_20148_()) == entity) {
            FLIGHTS.remove(entity.m_20148_());
        }
    }

    /**
     * Does nothing for a pal outside the active server. It iterates a snapshot because the map can
     * change while flights are removed, e.g. through forget.
     */
    public static void cancelSource(PalEntity source) {
        if (!(source.m_9236_() instanceof ServerLevel level)
                || activeServer != level.m_7654_()) return;
        for (PartnerWeaponProjectile flight : List.copyOf(FLIGHTS.values())) {
            if (source.m_20148_().equals(flight.sourceUuid())) flight.m_146870_();
        }
    }

    /**
     * Also binds the active server, so the first tick from a new server resets state even before
     * any shot.
     */
    public static void tick(MinecraftServer server) {
        ensureServer(server);
        // Drop flights whose entities were removed without deregistering themselves.
        FLIGHTS.values().removeIf(Entity::m_213877_);
    }

    /**
     * Only the server that owns the state may clear it; its flights are discarded as entities, not
     * just dropped from the map.
     */
    public static void clear(MinecraftServer server) {
        if (activeServer == server) {
            for (PartnerWeaponProjectile flight : List.copyOf(FLIGHTS.values())) flight.m_146870_();
            FLIGHTS.clear();
            clearCounters();
            activeServer = null;
        }
    }

    /**
     * Switching servers forgets old entries without discarding their entities, unlike clear.
     */
    private static void ensureServer(MinecraftServer server) {
        if (activeServer != server) {
            FLIGHTS.clear();
            clearCounters();
            activeServer = server;
        }
    }

    private static void clearCounters() {
        for (PalEntity source : COUNTS.keys()) COUNTS.remove(source);
    }

    /**
     * A pal with no recorded counters reports zeros, but still counts its live flights.
     */
    public static Diagnostics diagnostics(PalEntity source) {
        Counts counts = COUNTS.get(source);
        return new Diagnostics(counts == null ? 0 : counts.released,
                counts == null ? 0 : counts.impacts, counts == null ? 0 : counts.damaged,
                (int) FLIGHTS.values().stream().filter(f -> source.m_20148_().equals(f.sourceUuid())).count());
    }

    /**
     * Flights keyed by projectile UUID, valid only for activeServer.
     */
    private static final Map<UUID, PartnerWeaponProjectile> FLIGHTS = new HashMap<>();
    private static MinecraftServer activeServer;
    /**
     * Counters keyed per PalEntity object rather than by UUID.
     */
    private static final WeakIdentityMap<PalEntity, Counts> COUNTS = new WeakIdentityMap<>();
}
