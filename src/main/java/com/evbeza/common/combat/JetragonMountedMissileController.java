/*
 * Fires and simulates server-side missile salvos from a player riding a pal, keeping every missile
 * as plain in-memory state rather than as an entity. fire checks the rider, capacity and a stored
 * cooldown, records a Salvo keyed by the pal's entity UUID, and releases shot 0 at once. tick,
 * meant to run once per server tick, releases later shots and moves each Flight one fixed step,
 * ending it at a block, a living entity, its range or its lifetime. Each salvo and flight is
 * checked again through valid before use, and the shared maps are emptied when a different server
 * instance appears or clear is called.
 */
package com.evbeza.common.combat;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.player.PalCarryService;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.PalJetragonMountRules;
import com.evbeza.common.player.PalJetragonMountService;
import com.evbeza.common.util.WeakIdentityMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JetragonMountedMissileController {
    private static final Logger LOGGER = LoggerFactory.getLogger(JetragonMountedMissileController.class);
    /**
     * Distance each flight moves per tick; it is also added to travel and checked against RANGE,
     * so a flight ends before the step that would pass its range.
     */
    private static final double SPEED = 1.2;
    /**
     * Number of failures passed to report; only the first 16 are logged, and the count is never
     * reset, even when the server changes.
     */
    private static int reports;
    private static final ResourceKey<DamageType> DAMAGE_TYPE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("palforge", "aerial_missile"));

    /**
     * Seven ray offsets for sweptWall: the center line plus a shift of RADIUS each way along x, y
     * and z, so a missile of that radius is tested with parallel rays rather than a true swept
     * volume.
     */
    private static final Vec3[] OFFSETS = {
            Vec3.f_82478_, new Vec3(PalJetragonMountRules.RADIUS, 0.0, 0.0), new Vec3(-PalJetragonMountRules.RADIUS, 0.0, 0.0),
            new Vec3(0.0, PalJetragonMountRules.RADIUS, 0.0), new Vec3(0.0, -PalJetragonMountRules.RADIUS, 0.0),
            new Vec3(0.0, 0.0, PalJetragonMountRules.RADIUS), new Vec3(0.0, 0.0, -PalJetragonMountRules.RADIUS)
    };

    /**
     * Pending salvos keyed by the firing pal's entity UUID, so each pal has at most one salvo
     * still releasing shots; flights are keyed by their own random id. Both are unsynchronized
     * HashMaps.
     */
    private static final Map<UUID, Salvo> SALVOS = new HashMap<>();
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    /**
     * Per-pal diagnostic counters, keyed by the pal instance rather than its UUID and replaced on
     * each successful fire; ensureServer and clear leave this map untouched.
     */
    private static final WeakIdentityMap<PalEntity, Counters> COUNTERS = new WeakIdentityMap<>();
    private static MinecraftServer activeServer;
    /**
     * Server tick count of the last processed tick, so repeated tick calls within one server tick
     * do nothing.
     */
    private static long lastTick = Long.MIN_VALUE;

    public static List<net.minecraft.resources.ResourceLocation> particleIds() {
        return List.of(particleId("core"), particleId("trail"), particleId("impact"));
    }

    private static net.minecraft.resources.ResourceLocation particleId(String phase) {
        return new net.minecraft.resources.ResourceLocation(
                "palforge", "combat.aerial_missile." + phase);
    }

    private static net.minecraft.core.particles.SimpleParticleType particle(String phase) {
        net.minecraft.core.particles.ParticleType<?> type = net.minecraft.core.registries.BuiltInRegistries
                .f_257034_.m_6612_(particleId(phase)).orElse(null);
        // Null when the id is unregistered or names a non-simple particle type; callers then skip
        // that effect instead of failing.
        return type instanceof net.minecraft.core.particles.SimpleParticleType simple ? simple : null;
    }

    /**
     * Snapshot of who fired and from which pal; valid compares the stored pal id and generation
     * with the live entity, so the salvo stops once the entity under the source UUID no longer
     * matches.
     */
    private static final class Salvo {
        final UUID owner;
        final UUID pal;
        final UUID source;
        final int generation;
        final ResourceKey<Level> dimension;
        final long born;
        /**
         * Index of the next shot to release. tryFire releases shot 0, so tick starts at 1, and
         * SHOTS minus next is the number still pending.
         */
        int next = 1;
        Salvo(ServerPlayer rider, PalEntity pal) {
            owner = rider.m_20148_();
            this.pal = pal.getPalId();
            source = pal.m_20148_();
            generation = pal.getPalGeneration();
            dimension = pal.m_9236_().m_46472_();
            born = pal.m_9236_().m_46467_();
        }
    }

    /**
     * One missile. last is the game time of its latest step and must advance by exactly one per
     * processed tick; travel is the total distance moved.
     */
    private static final class Flight {
        final UUID id = UUID.randomUUID();
        final Salvo salvo;
        final Vec3 direction;
        final long born;
        long last;
        Vec3 position;
        double travel;
        Flight(Salvo salvo, Vec3 position, Vec3 direction, long now) {
            this.salvo = salvo;
            this.position = position;
            this.direction = direction;
            last = now;
            born = now;
        }
    }

    /**
     * Totals since the pal's last successful fire: flights released, flights ended on a block or
     * entity, and hurt calls that returned true; firedAt is in wall-clock milliseconds.
     */
    private static final class Counters {
        int released, impacts, damaged;
        long firedAt;
    }

    private record Release(Vec3 origin, Vec3 direction) {}
    private record Wall(Vec3 at, double distance) {}

    /**
     * Empties the salvo and flight maps the first time a different server instance is seen, so
     * state from an earlier world does not carry into a new one.
     */
    private static void ensureServer(MinecraftServer server) {
        if (activeServer == server) return;
        SALVOS.clear();
        FLIGHTS.clear();
        activeServer = server;
        lastTick = Long.MIN_VALUE;
    }

    /**
     * Any RuntimeException from tryFire cancels whatever the ridden pal has queued, is logged, and
     * counts as a failed fire.
     */
    public static boolean fire(ServerPlayer rider) {
        try {
            return tryFire(rider);
        } catch (RuntimeException failure) {
            if (rider.m_20202_() instanceof PalEntity pal) cancelSource(pal);
            report("fire", failure);
            return false;
        }
    }

    private static boolean tryFire(ServerPlayer rider) {
        if (!(rider.m_20202_() instanceof PalEntity pal) || !rider.m_21205_().m_41619_()
                || !admitted(pal, rider)) return false;
        ensureServer(rider.f_8924_);
        // Refuses a second salvo from the same pal and caps the number of concurrent salvos.
        if (SALVOS.containsKey(pal.m_20148_()) || SALVOS.size() >= PalJetragonMountRules.MAX_SALVOS) return false;
        // Shots still owed by queued salvos count against MAX_FLIGHTS alongside live flights, so a
        // new full salvo is admitted only if every promised shot could fly at once; a salvo whose
        // next is 3 reserves SHOTS minus 3.
        int reserved = SALVOS.values().stream().mapToInt(s -> PalJetragonMountRules.SHOTS - s.next).sum();
        if (FLIGHTS.size() + reserved + PalJetragonMountRules.SHOTS > PalJetragonMountRules.MAX_FLIGHTS) return false;
        long now = System.currentTimeMillis();
        JetragonMissileCooldownData cooldowns = JetragonMissileCooldownData.get(rider.f_8924_);
        long remaining = cooldowns.remaining(rider.m_20148_(), pal.getPalId(), now);
        // Long.MAX_VALUE selects the unverified message; otherwise milliseconds round up to whole
        // seconds, so 1500 shows 2 and 1000 shows 1.
        if (remaining > 0L) {
            rider.m_5661_(remaining == Long.MAX_VALUE
                    ? net.minecraft.network.chat.Component.m_237115_("evbeza.runtime.missile.unverified")
                    : net.minecraft.network.chat.Component.m_237110_("evbeza.runtime.missile.cooldown",
                    (remaining - 1L) / 1000L + 1L), true);
            return false;
        }
        Salvo salvo = new Salvo(rider, pal);
        // Dry run of shot 0, made before the cooldown is reserved so that a blocked shot costs
        // nothing.
        var preview = prepare(salvo, 0);
        if (preview == null) {
            rider.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "evbeza.runtime.missile.blocked"), true);
            return false;
        }
        if (!cooldowns.reserve(salvo.owner, salvo.pal, now)) return false;
        // Counters are replaced rather than added to, so diagnostics describe only the latest
        // salvo.
        Counters counts = new Counters();
        counts.firedAt = now;
        COUNTERS.put(pal, counts);
        SALVOS.put(salvo.source, salvo);
        // release computes shot 0 again; if conditions changed since the preview, the salvo stays
        // registered but that shot is skipped.
        release(salvo, 0);
        return true;
    }

    /**
     * Gate for firing and for every later check in valid, so a rider who enters one of these
     * states mid-salvo stops further shots and ends that salvo's live flights.
     */
    private static boolean admitted(PalEntity pal, ServerPlayer rider) {
        return PalJetragonMountService.ownsRide(pal, rider) && !rider.m_5803_()
                && !rider.m_5833_() && !PalFreezeService.isFrozen(rider)
                && !PalDodgeService.isActive(rider) && !PalCarryService.isCarrying(rider)
                && !PalCaptureService.isCapturing(pal);
    }

    /**
     * Looks up the pal and rider from stored ids on every use instead of holding entity
     * references; null when the dimension, pal or rider is gone, the rider is in another level,
     * admitted fails, id or generation changed, or the pal's block is not loaded.
     */
    private static PalEntity valid(Salvo salvo) {
        if (activeServer == null) return null;
        ServerLevel level = activeServer.m_129880_(salvo.dimension);
        ServerPlayer rider = activeServer.m_6846_().m_11259_(salvo.owner);
        if (level == null || !(level.m_8791_(salvo.source) instanceof PalEntity pal)
                || rider == null || rider.m_9236_() != level
                || !admitted(pal, rider) || !salvo.pal.equals(pal.getPalId())
                || salvo.generation != pal.getPalGeneration()
                || !level.m_46805_(pal.m_20183_())) return null;
        return pal;
    }

    /**
     * Computes the start and direction of shot index, or null to skip it. The muzzle offset is
     * rotated by the pal's yaw and placed at its position; the aim point is where the rider's
     * 40-block look ray first meets a block, or the ray's end.
     */
    private static Release prepare(Salvo salvo, int index) {
        PalEntity pal = valid(salvo);
        if (pal == null || FLIGHTS.size() >= PalJetragonMountRules.MAX_FLIGHTS) return null;
        ServerPlayer rider = activeServer.m_6846_().m_11259_(salvo.owner);
        ServerLevel level = (ServerLevel) pal.m_9236_();
        Vec3 local = JetragonMountData.muzzle(pal.getJetragonMountGait(),
                pal.getJetragonMountAge(), (index % 2 == 0) ? 1 : 0);
        Vec3 muzzle = local.m_82524_(-pal.m_146908_() * (float) Math.PI / 180.0F)
                .m_82549_(pal.m_20182_());
        Vec3 view = rider.m_20252_(1.0F).m_82541_();
        // A normalized vector with squared length under 0.81 means normalization of a zero-length
        // vector failed.
        if (!finite(view) || view.m_82556_() < 0.81) return null;
        Vec3 eye = rider.m_146892_();
        Vec3 far = eye.m_82549_(view.m_82490_(40.0));
        Wall cameraWall = wall(level, pal, eye, far);
        Vec3 aim = cameraWall == null ? far : cameraWall.at;
        Vec3 direction = aim.m_82546_(muzzle).m_82541_();
        // A dot product with the look vector below 0.25, an angle above about 75.5 degrees, means
        // the aim point lies too far to the side of the muzzle, as with a wall right beside the
        // pal.
        if (!finite(direction) || direction.m_82556_() < 0.81
                || direction.m_82526_(view) < 0.25) return null;
        // Nudged 0.16 forward, then pushed out of the pal's inflated box so the missile starts
        // outside it.
        Vec3 origin = emerge(
                muzzle.m_82549_(direction.m_82490_(0.16)), direction, pal.m_20191_());
        // Drops the shot if a block lies between the pal's center at muzzle height and the muzzle,
        // or if the swept missile meets a block within 0.30 past its start.
        if (origin == null || wall(level, pal, pal.m_20182_().m_82520_(
                0.0, local.f_82480_, 0.0), muzzle) != null
                || sweptWall(level, pal, muzzle, origin.m_82549_(direction.m_82490_(0.30))) != null) return null;
        return new Release(origin, direction);
    }

    // Moves a point inside the (inflated) source box out along the direction; null if it cannot leave within one unit.
    private static Vec3 emerge(Vec3 point, Vec3 direction, AABB source) {
        // For each axis with a non-negligible component, the distance to the face being approached
        // is taken and the smallest wins. Example: box x from -0.17 to 1.17, point x 0.5,
        // direction (1,0,0) give exit 0.67, and the point moves to x 1.171, just past the face.
        AABB box = source.m_82400_(0.17);
        if (!box.m_82390_(point)) return point;
        double exit = Double.POSITIVE_INFINITY;
        double[] p = {point.f_82479_, point.f_82480_, point.f_82481_};
        double[] d = {direction.f_82479_, direction.f_82480_, direction.f_82481_};
        double[] low = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] high = {box.f_82291_, box.f_82292_, box.f_82293_};
        for (int axis = 0; axis < 3; axis++) {
            if (d[axis] > 1.0E-8) exit = Math.min(exit, (high[axis] - p[axis]) / d[axis]);
            else if (d[axis] < -1.0E-8) exit = Math.min(exit, (low[axis] - p[axis]) / d[axis]);
        }
        return Double.isFinite(exit) && exit >= 0.0 && exit <= 1.0
                ? point.m_82549_(direction.m_82490_(exit + 0.001)) : null;
    }

    /**
     * Turns a prepared shot into a live flight stamped with the current game time and draws its
     * first frame at once; a null plan drops the shot.
     */
    private static void release(Salvo salvo, int index) {
        Release plan = prepare(salvo, index);
        if (plan == null) return;
        PalEntity pal = valid(salvo);
        if (pal == null) return;
        Flight flight = new Flight(salvo, plan.origin, plan.direction, pal.m_9236_().m_46467_());
        FLIGHTS.put(flight.id, flight);
        Counters counts = COUNTERS.get(pal);
        if (counts != null) counts.released++;
        presentFlight((ServerLevel) pal.m_9236_(), flight);
    }

    /**
     * Releases due salvo shots, then steps flights, each loop over a copy so cancel and remove can
     * change the maps mid-loop; the containsKey checks skip entries an earlier iteration removed.
     */
    public static void tick(MinecraftServer server) {
        ensureServer(server);
        if (lastTick == server.m_129921_()) return;
        lastTick = server.m_129921_();
        for (Salvo salvo : List.copyOf(SALVOS.values())) {
            try {
                if (!SALVOS.containsKey(salvo.source)) continue;
                PalEntity pal = valid(salvo);
                if (pal == null) {
                    cancel(salvo.source);
                    continue;
                }
                long elapsed = pal.m_9236_().m_46467_() - salvo.born;
                // A negative elapsed time means the level clock went backwards, and the salvo is
                // dropped.
                if (elapsed < 0L) {
                    cancel(salvo.source);
                    continue;
                }
                // Shot n waits until 2n ticks have elapsed, and next advances even when due
                // declines, so such a shot is skipped, not retried. At elapsed 5 with next 1,
                // shots 1 and 2 are considered.
                while (salvo.next < PalJetragonMountRules.SHOTS && salvo.next * 2L <= elapsed) {
                    int index = salvo.next++;
                    if (elapsed <= Integer.MAX_VALUE
                            && PalJetragonMountRules.due((int) elapsed, index)) release(salvo, index);
                }
                // Removing the finished salvo lets the pal fire again, subject to its cooldown.
                if (salvo.next == PalJetragonMountRules.SHOTS) SALVOS.remove(salvo.source);
            } catch (RuntimeException failure) {
                cancel(salvo.source);
                report("salvo", failure);
            }
        }
        for (Flight flight : List.copyOf(FLIGHTS.values())) {
            try {
                if (!FLIGHTS.containsKey(flight.id)) continue;
                PalEntity pal = valid(flight.salvo);
                if (pal == null) {
                    FLIGHTS.remove(flight.id);
                    continue;
                }
                ServerLevel level = (ServerLevel) pal.m_9236_();
                long now = level.m_46467_();
                // Skips a flight already stepped at this game time, including any released moments
                // earlier in this same call.
                if (now <= flight.last) continue;
                // The flight ends without impact at its lifetime, when game time jumped by more
                // than one tick since its last step, or when the next step would pass RANGE.
                if (now - flight.born >= PalJetragonMountRules.LIFE || now - flight.last != 1L
                        || flight.travel + SPEED > PalJetragonMountRules.RANGE) {
                    FLIGHTS.remove(flight.id);
                    continue;
                }
                Vec3 from = flight.position;
                Vec3 to = from.m_82549_(flight.direction.m_82490_(SPEED));
                Wall obstruction = sweptWall(level, pal, from, to);
                // A block hit sets the starting nearest distance, so an entity wins only if its
                // box is entered strictly closer.
                double nearest = obstruction == null ? Double.POSITIVE_INFINITY : obstruction.distance;
                LivingEntity contact = null;
                Vec3 at = obstruction == null ? to : obstruction.at;
                List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                        new AABB(from, to).m_82400_(PalJetragonMountRules.RADIUS),
                        entity -> entity.m_6084_() && entity != pal
                                && !entity.m_20148_().equals(flight.salvo.owner)
                                && entity.m_20202_() != pal);
                // With 32 or more candidates the flight is dropped without impact, bounding the
                // work per step.
                if (candidates.size() >= 32) {
                    FLIGHTS.remove(flight.id);
                    continue;
                }
                for (LivingEntity candidate : candidates) {
                    AABB box = candidate.m_20191_().m_82400_(PalJetragonMountRules.RADIUS);
                    // Boxes are inflated by RADIUS so the missile can be tested as a point; a
                    // start already inside counts as a hit at distance 0.
                    Optional<Vec3> hit = box.m_82390_(from) ? Optional.of(from) : box.m_82371_(from, to);
                    if (hit.isEmpty()) continue;
                    double distance = from.m_82554_(hit.get());
                    if (distance < nearest) {
                        nearest = distance;
                        contact = candidate;
                        at = hit.get();
                    }
                }
                if (contact == null && obstruction == null) {
                    flight.position = to;
                    flight.last = now;
                    flight.travel += SPEED;
                    presentFlight(level, flight);
                    continue;
                }
                // Any contact ends the flight; impacts counts block and entity endings alike,
                // while damage goes only to targets damageable accepts, credited to the pal as
                // both direct and causing entity.
                FLIGHTS.remove(flight.id);
                if (valid(flight.salvo) == null) continue;
                Counters counts = COUNTERS.get(pal);
                if (counts != null) counts.impacts++;
                if (contact != null && damageable(pal, contact)) {
                    Holder.Reference<DamageType> holder = level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE_TYPE);
                    DamageSource source = new DamageSource(holder, pal, pal);
                    // 4.2 times attack divided by 3, with the ratio floored at 0.1: attack 6 deals
                    // 8.4, attack 0 deals 0.42.
                    float damage = (float) (4.199999999999999
                            * Math.max(0.1, pal.m_21133_(Attributes.f_22281_) / 3.0));
                    if (contact.m_6469_(source, damage) && counts != null) counts.damaged++;
                }
                presentImpact(level, at);
            } catch (RuntimeException failure) {
                FLIGHTS.remove(flight.id);
                report("flight", failure);
            }
        }
    }

    /**
     * Excludes dead or other-level entities, players, armor stands and the pal's allies; other
     * pals are hit only if wild, not base workers and not being captured; other entities are
     * spared if tamed or of a palforge-namespace type.
     */
    private static boolean damageable(PalEntity pal, LivingEntity victim) {
        if (!victim.m_6084_() || victim.m_9236_() != pal.m_9236_()
                || victim instanceof Player || victim instanceof ArmorStand || pal.m_7307_(victim)) return false;
        if (victim instanceof PalEntity other)
            return !other.isTame() && !other.isBaseWorker() && !PalCaptureService.isCapturing(other);
        return !(victim instanceof TamableAnimal tame && tame.m_21824_())
                && !(victim instanceof AbstractHorse horse && horse.m_30614_())
                && !"palforge".equals(net.minecraft.core.registries.BuiltInRegistries
                .f_256780_.m_7981_(victim.m_6095_()).m_135827_());
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_)
                && Double.isFinite(point.f_82481_);
    }

    /**
     * Returns a Wall at from with distance 0 when an end is non-finite or any sample is outside
     * build height, unloaded or past the world border, so such space counts as solid. Samples are
     * at most 4 blocks apart: 40 blocks give 11 points. Otherwise a collider ray cast that also
     * stops on any fluid decides.
     */
    private static Wall wall(ServerLevel level, PalEntity pal, Vec3 from, Vec3 to) {
        if (!finite(from) || !finite(to)) return new Wall(from, 0.0);
        double length = from.m_82554_(to);
        int samples = Math.max(1, (int) Math.ceil(length / 4.0));
        for (int i = 0; i <= samples; i++) {
            Vec3 sample = from.m_165921_(to, i / (double) samples);
            if (sample.f_82480_ < level.m_141937_() || sample.f_82480_ >= level.m_151558_()
                    || !level.m_46805_(BlockPos.m_274446_(sample))
                    || !level.m_6857_().m_61937_(BlockPos.m_274446_(sample)))
                return new Wall(from, 0.0);
        }
        if (length < 1.0E-5) return null;
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, pal));
        return hit.m_6662_() == HitResult.Type.MISS ? null : new Wall(hit.m_82450_(), from.m_82554_(hit.m_82450_()));
    }

    /**
     * Casts the segment once per offset, shifts each hit back onto the center line, and keeps the
     * hit closest to from; null means every ray was clear.
     */
    private static Wall sweptWall(ServerLevel level, PalEntity pal, Vec3 from, Vec3 to) {
        Wall nearest = null;
        for (Vec3 offset : OFFSETS) {
            Wall hit = wall(level, pal, from.m_82549_(offset), to.m_82549_(offset));
            if (hit == null) continue;
            Vec3 center = hit.at.m_82546_(offset);
            double distance = from.m_82554_(center);
            if (nearest == null || distance < nearest.distance) nearest = new Wall(center, distance);
        }
        return nearest;
    }

    /**
     * Sends a core particle moving along the direction, with count 0 so the offsets act as
     * velocity, plus one trail particle behind the missile; failures are logged without ending the
     * flight.
     */
    private static void presentFlight(ServerLevel level, Flight flight) {
        try {
            SimpleParticleType core = particle("core");
            if (core != null) level.m_8767_(core, flight.position.f_82479_, flight.position.f_82480_,
                    flight.position.f_82481_, 0, flight.direction.f_82479_, flight.direction.f_82480_,
                    flight.direction.f_82481_, 1.0);
            SimpleParticleType trail = particle("trail");
            Vec3 rear = flight.position.m_82546_(flight.direction.m_82490_(JetragonMountData.trailOffset()));
            if (trail != null) level.m_8767_(trail, rear.f_82479_, rear.f_82480_,
                    rear.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        } catch (RuntimeException failure) {
            report("flight presentation", failure);
        }
    }

    /**
     * Uses the shared combat effect when PalCombatVfx is active, otherwise the impact particle
     * burst, then plays the impact sound; a missing particle or sound is skipped.
     */
    private static void presentImpact(ServerLevel level, Vec3 at) {
        try {
            if (PalCombatVfx.active()) PalCombatVfx.effect(
                    level, "palforge:beam_comet_impact", at);
            else {
                SimpleParticleType effect = particle("impact");
                if (effect != null) level.m_8767_(effect, at.f_82479_, at.f_82480_, at.f_82481_,
                        JetragonMountData.impactBurst(), 0.0, 0.0, 0.0, 0.0);
            }
            net.minecraft.sounds.SoundEvent sound = PalCombatSounds.event("beam_comet", 2);
            if (sound != null) level.m_6263_(null, at.f_82479_, at.f_82480_,
                    at.f_82481_, sound, net.minecraft.sounds.SoundSource.NEUTRAL, 0.45F, 1.25F);
        } catch (RuntimeException failure) {
            report("impact presentation", failure);
        }
    }

    private static void report(String scope, RuntimeException failure) {
        if (reports++ < 16) LOGGER.warn("Jetragon mounted missile {} failed; affected flight closed", scope, failure);
    }

    /**
     * Drops the pal's salvo and every flight it spawned.
     */
    private static void cancel(UUID source) {
        SALVOS.remove(source);
        FLIGHTS.values().removeIf(flight -> flight.salvo.source.equals(source));
    }

    /**
     * Acts only for a pal in a server level of activeServer, since the maps belong to that server
     * alone.
     */
    public static void cancelSource(PalEntity pal) {
        if (pal.m_9236_() instanceof ServerLevel level && level.m_7654_() == activeServer) {
            cancel(pal.m_20148_());
        }
    }

    /**
     * Removes every salvo and flight the player owns across all pals, again only for the active
     * server.
     */
    public static void cancel(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel level) || level.m_7654_() != activeServer) return;
        SALVOS.values().removeIf(salvo -> salvo.owner.equals(player.m_20148_()));
        FLIGHTS.values().removeIf(flight -> flight.salvo.owner.equals(player.m_20148_()));
    }

    /**
     * Ignores any server but the active one; otherwise forgets all salvo and flight state and the
     * server reference so the next ensureServer starts empty.
     */
    public static void clear(MinecraftServer server) {
        if (activeServer != server) return;
        SALVOS.clear();
        FLIGHTS.clear();
        activeServer = null;
        lastTick = Long.MIN_VALUE;
    }

    public record Diagnostics(int released, int impacts, int damaged, int activeFlights,
                              int pendingShots, long firedAt, long cooldownRemaining) {}

    /**
     * Pending shots is SHOTS minus next while a salvo is queued; the cooldown is looked up for the
     * pal's owner rather than its rider, and is 0 outside a server level or when owner or pal id
     * is null.
     */
    public static Diagnostics diagnostics(PalEntity pal) {
        Counters counts = COUNTERS.get(pal);
        Salvo salvo = SALVOS.get(pal.m_20148_());
        int flights = (int) FLIGHTS.values().stream()
                .filter(flight -> flight.salvo.source.equals(pal.m_20148_())).count();
        long remaining = pal.m_9236_() instanceof ServerLevel level
                && pal.getOwnerUUID() != null && pal.getPalId() != null
                ? JetragonMissileCooldownData.get(level.m_7654_())
                .remaining(pal.getOwnerUUID(), pal.getPalId(), System.currentTimeMillis())
                : 0L;
        return new Diagnostics(counts == null ? 0 : counts.released,
                counts == null ? 0 : counts.impacts, counts == null ? 0 : counts.damaged,
                flights, salvo == null ? 0 : PalJetragonMountRules.SHOTS - salvo.next,
                counts == null ? 0L : counts.firedAt, remaining);
    }
}
