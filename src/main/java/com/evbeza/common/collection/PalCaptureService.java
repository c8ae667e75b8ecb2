/*
 * Runs pal captures on the server as a timed sequence of steps, backed by a saved journal. begin
 * checks a throw, rolls the outcome up front, writes a lock record keyed by the target's UUID to
 * the Journal and freezes the target. tick then plays the absorb, close and shake steps and calls
 * finish, which either commits the pal to TrainerData and discards the body or restores the target
 * from the record. Journal entries outlive the animation: reconcileTarget and reconcileLoaded
 * settle locks on loaded entities, and flushCommitted drops them only after the world has saved
 * and the body is gone. administrativeAdopt uses the same lock and receipt path to grant a pal
 * without an animation, and ensureServer resets all static maps when a different server instance
 * appears.
 */
package com.evbeza.common.collection;

import com.evbeza.common.balance.CaptureBalance;
import com.evbeza.common.balance.CaptureMath;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.entity.PalSphereProjectile;
import com.evbeza.common.item.PalSphereItem;
import com.evbeza.common.progression.PalProgression;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PalCaptureService {
  private static final Logger LOGGER = LoggerFactory.getLogger(PalCaptureService.class);

  /**
   * Caps simultaneous animated captures across all players. begin refuses once 16 jobs are in
   * JOBS, and finished jobs still in their end animation count toward this.
   */
  private static final int MAX_JOBS = 16;
  /**
   * Upper bound on saved locks. begin and administrativeAdopt first try flushCommitted and refuse
   * only if the journal is still full afterwards.
   */
  private static final int MAX_JOURNAL = 1024;
  /**
   * Ticks between the periodic flushCommitted calls made by tick: 30 × 20 = 600.
   */
  private static final int FLUSH_INTERVAL = 30 * 20;
  /**
   * Keyed by the sphere projectile's UUID, not the target's. Finished jobs stay here until their
   * 10-tick end animation is over.
   */
  private static final Map<UUID, Job> JOBS = new HashMap<>();
  /**
   * Maps a target UUID to the tick until which a back attack on it is not credited. Expired
   * entries are pruned every 20 ticks.
   */
  private static final Map<UUID, Long> ALERTED_UNTIL = new HashMap<>();
  /**
   * Targets whose body was discarded after a committed capture. flushCommitted only drops journal
   * entries whose target is listed here.
   */
  private static final Set<UUID> RETIRED_BODIES = new HashSet<>();
  /**
   * Maps a target UUID to the tick before which no new administrativeWarning is logged for it.
   */
  private static final Map<UUID, Long> ADMIN_WARNINGS = new HashMap<>();
  /**
   * The server instance that all static state belongs to; see ensureServer.
   */
  private static MinecraftServer activeServer;
  private static long lastFlushTick;

  private PalCaptureService() {}

  /**
   * Returns true only when a job was started. Invalid input fails without a message; other
   * refusals tell the player why. The journal entry is committed before the target is touched, so
   * a crash during the animation still leaves a record from which the target's original flags can
   * be restored.
   */
  public static boolean begin(ServerPlayer player, PalEntity target, String sphereId,
      PalSphereProjectile sphere, Vec3 impact) {
    if (player == null || target == null || sphere == null || impact == null
        || player.m_20194_() == null || player.m_284548_() != target.m_9236_()
        || !target.m_6084_() || target.m_213877_() || target.isTame()
        || target.m_20159_() || target.m_20160_() || target.getPalId() == null) return false;
    MinecraftServer server = player.m_20194_();
    ensureServer(server);
    if (JOBS.size() >= MAX_JOBS) return false;
    Journal journal = Journal.get(server);
    // A full journal is first thinned by flushCommitted. The second check refuses only if nothing
    // could be released.
    if (journal.entries.size() >= MAX_JOURNAL) flushCommitted(server, journal);
    if (journal.entries.size() >= MAX_JOURNAL) {
      tell(player, Component.m_237115_("evbeza.runtime.capture.saving")); return false;
    }
    // Allows one lock per target and one unfinished job per owner.
    if (journal.entries.containsKey(target.m_20148_()) || isOwnerBusy(player.m_20148_())) {
      tell(player, Component.m_237115_("evbeza.runtime.capture.busy")); return false;
    }
    TrainerData trainers = TrainerData.get(server);
    TrainerData.Trainer trainer = trainers.snapshot(player.m_20148_());
    if (!trainer.canCapture()) {
      tell(player, Component.m_237115_("evbeza.runtime.capture.full")); return false;
    }
    // A throw counts as critical when the impact is less than 0.25 blocks from the target's eye
    // position.
    CaptureMath.CaptureSnapshot snapshot = snapshot(player, target, sphereId,
        impact.m_82554_(target.m_146892_()) < 0.25);
    CaptureMath.CaptureResult result = CaptureMath.captureProbability(snapshot);
    if (result.blocked()) {
      tell(player, Component.m_237115_("evbeza.runtime.capture.weak"));
      visual((ServerLevel) target.m_9236_(), impact, "fail"); return false;
    }
    // The whole outcome is rolled here, not during the animation. rolls[3] against the final
    // probability decides success, and rolls[0] and rolls[1] decide how many shakes a failed
    // capture survives.
    double[] rolls = new double[4];
    boolean[] checks = new boolean[3];
    for (int i = 0; i < rolls.length; i++) rolls[i] = target.m_217043_().m_188500_();
    boolean success = result.probability() > rolls[3];
    // && binds tighter than ||, so a success makes every check true. On a failure, checks 0 and 1
    // compare the raw probability raised to their judge exponent against their own roll, and check
    // 2 is always false. Example: a failure with checks {true, false, false} breaks out at age 39,
    // after the second shake.
    for (int i = 0; i < checks.length; i++)
      checks[i] = success || i < 2
          && Math.pow(result.rawProbability(), CaptureBalance.JUDGE_EXPONENTS.get(i)) >= rolls[i];
    // The record is built before the lines below overwrite the AI, gravity and invulnerability
    // flags, so it holds the values that restore later puts back.
    PalCaptureRecord record = new PalCaptureRecord(UUID.randomUUID(), player.m_20148_(),
        target.m_20148_(), target.getPalId(), target.m_20182_(),
        target.m_9236_().m_46472_().m_135782_().toString(), target.m_146908_(), target.m_146909_(),
        target.m_21525_(), target.m_20068_(), target.m_20147_(), target.m_20145_(),
        success, checks, rolls, snapshot.critical(), false, "", 0);
    journal.entries.put(target.m_20148_(), record);
    journal.commit(server);
    // born and phaseAt both start at this tick; tick derives the animation age from born.
    Job job = new Job(player, target, sphere, record, result.probability(),
        server.m_129921_());
    JOBS.put(sphere.m_20148_(), job);
    // Freezes the target in place: combat state and target are cleared, navigation is stopped, and
    // the flags saved in the record are then forced on.
    PalCombatController.clear(target);
    target.m_6710_(null);
    target.m_21573_().m_26573_();
    target.m_21557_(true);
    target.m_20242_(true);
    target.m_20331_(true);
    target.setCaptureScale(1F);
    target.m_20256_(Vec3.f_82478_);
    sphere.setCapturePhase("open");
    sphere.m_20242_(true);
    sphere.m_20256_(Vec3.f_82478_);
    // The sphere hovers one block above the anchor for the whole animation.
    sphere.m_6034_(record.anchor.f_82479_, record.anchor.f_82480_ + 1D, record.anchor.f_82481_);
    visual((ServerLevel) target.m_9236_(), sphere.m_20182_(), "open");
    // The probability is shown as a percentage with one decimal, so 0.4567 becomes 45.7. The
    // back-attack note is added only when the snapshot credited one.
    tell(player, Component.m_237110_("evbeza.runtime.capture.chance",
        target.m_5446_(), target.getPalLevel(),
        String.format(Locale.ROOT, "%.1f", result.probability() * 100D),
        snapshot.back() ? Component.m_237115_("evbeza.runtime.capture.back")
            : Component.m_237119_()));
    return true;
  }

  /**
   * Advances every job once per server tick, then runs the periodic housekeeping. Jobs whose
   * sphere has died are aborted. Finished jobs only count their end animation and are removed 10
   * ticks after their last phase. Removal waits for the completed list, so JOBS is not changed
   * while its values are being walked.
   */
  public static void tick(MinecraftServer server) {
    ensureServer(server);
    Journal journal = Journal.get(server);
    long now = server.m_129921_();
    List<UUID> completed = new ArrayList<>();
    for (Job job : List.copyOf(JOBS.values())) {
      if (!job.sphere.m_6084_()) { abort(server, journal, job); completed.add(job.sphere.m_20148_()); continue; }
      if (job.finished) {
        job.sphere.setCaptureAge((int) (now - job.phaseAt));
        if (now - job.phaseAt >= 10L) { job.sphere.m_146870_(); completed.add(job.sphere.m_20148_()); }
        continue;
      }
      PalCaptureRecord record = job.record;
      ServerPlayer player = server.m_6846_().m_11259_(record.owner);
      // The capture fails if the owner or target is lost, if they are no longer in the same level
      // and the recorded dimension, if the owner is more than 64 blocks (4096 squared) from the
      // anchor, or if the job is older than 160 ticks.
      if (player == null || !player.m_6084_() || !job.target.m_6084_() || job.target.m_213877_()
          || player.m_284548_() != job.target.m_9236_()
          || !player.m_284548_().m_46472_().m_135782_().toString().equals(record.dimension)
          || player.m_20182_().m_82557_(record.anchor) > 4096D || now - job.born > 160L) {
        finish(server, journal, job, false, now); continue;
      }
      int age = (int) (now - job.born);
      // The target is pinned to the anchor every tick. If it has drifted more than 3 blocks (9
      // squared), something else moved it, and the capture fails.
      if (job.target.m_20182_().m_82557_(record.anchor) > 9D) {
        finish(server, journal, job, false, now); continue;
      }
      job.target.m_20256_(Vec3.f_82478_);
      job.target.m_6034_(record.anchor.f_82479_, record.anchor.f_82480_, record.anchor.f_82481_);
      job.target.m_146922_(record.yaw); job.target.m_146926_(record.pitch);
      // The scale shrinks linearly from 1 at age 5 to 0 at age 13. At age 9 it is 1 - 4/8 = 0.5.
      float scale = (float) (1D - Math.max(0D, Math.min(1D, (age - 5D) / 8D)));
      job.target.setCaptureScale(scale);
      job.sphere.m_20256_(Vec3.f_82478_);
      job.sphere.m_6034_(record.anchor.f_82479_, record.anchor.f_82480_ + 1D, record.anchor.f_82481_);
      job.sphere.setCaptureAge((int) (now - job.phaseAt));
      // From age 13 the shrunken target is also made invisible; restore resets this flag from the
      // record.
      if (age >= 13) job.target.m_6842_(true);
      if (age == 5) visual((ServerLevel) job.target.m_9236_(), job.sphere.m_20182_(), "absorb");
      if (age == 13) { phase(job, "close", now); visual((ServerLevel) job.target.m_9236_(), job.sphere.m_20182_(), "close"); }
      // Timeline: absorb at age 5, close at 13, and shakes at 17, 29 and 41. Each shake is judged
      // 10 ticks later, at 27, 39 and 51.
      if (age == 17 || age == 29 || age == 41) {
        phase(job, "shake", now); visual((ServerLevel) job.target.m_9236_(), job.sphere.m_20182_(), "shake");
      }
      // Maps a judging age to its check index; -1 means nothing is judged this tick.
      int shake = age == 27 ? 0 : age == 39 ? 1 : age == 51 ? 2 : -1;
      // A failed check ends the capture early as a breakout. The last judgment always ends it, and
      // it succeeds only if the success rolled in begin holds.
      if (shake >= 0 && (!record.checks[shake] || shake == 2)) {
        finish(server, journal, job, shake == 2 && record.success, now);
      }
    }
    for (UUID id : completed) JOBS.remove(id);
    // Every 20 ticks, loaded entities with journal entries are settled. Every 600 ticks, committed
    // locks are offered to flushCommitted.
    if (now % 20L == 0L) reconcileLoaded(server, journal);
    if (now - lastFlushTick >= FLUSH_INTERVAL) {
      lastFlushTick = now;
      flushCommitted(server, journal);
    }
    // Expired alert windows are pruned every 20 ticks, and reticle hints are refreshed every 5
    // ticks.
    if (now % 20L == 0L) ALERTED_UNTIL.entrySet().removeIf(entry -> now >= entry.getValue());
    if (now % 5L == 0L) reticles(server);
  }

  /**
   * Ends a job once; a repeat call does nothing. A true success argument only attempts the commit.
   * The pal counts as granted if TrainerData.capture reports it, or if committed later finds the
   * receipt or ownership, which also covers a commit that threw after writing. A commit that did
   * not happen falls through to restore and breakout.
   */
  private static void finish(MinecraftServer server, Journal journal, Job job,
      boolean success, long now) {
    if (job.finished) return;
    ServerPlayer player = server.m_6846_().m_11259_(job.record.owner);
    if (success && player != null && job.target.m_6084_() && !job.target.m_213877_()) {
      TrainerData.PalRecord pal = job.target.snapshotRecord();
      boolean committed;
      try {
        committed = TrainerData.get(server).capture(job.record.owner, pal, job.record.attempt,
            job.record.target);
      } catch (RuntimeException error) {
        LOGGER.error("Evbeza capture commit failed for attempt {}",
            job.record.attempt, error);
        committed = committed(server, job.record);
      }
      // A false return is checked again against the trainer's current state before the capture is
      // treated as lost.
      if (!committed) committed = committed(server, job.record);
      if (committed) {
        // The body is discarded only after ownership is saved and verified. If verification fails,
        // the journal entry stays, the target stays frozen and hidden, the sphere shows its closed
        // phase, and reconcileTarget retries later.
        try { TrainerData.flushVerified(server); } catch (IllegalStateException error) {
          administrativeWarning(server, job.record.target, error);
          phase(job, "close", now); job.finished = true;
          tell(player, Component.m_237115_("evbeza.runtime.capture.saving"));
          return;
        }
        // Discarding the body and listing it in RETIRED_BODIES lets flushCommitted drop its
        // journal entry later.
        job.target.m_146870_();
        RETIRED_BODIES.add(job.record.target);
        phase(job, "success", now);
        visual((ServerLevel) job.sphere.m_9236_(), job.sphere.m_20182_(), "success");
        int xp = PalProgression.captureXpReward(pal.level());
        // The message names the party or storage, depending on where the trainer record placed the
        // new pal id.
        boolean inParty = TrainerData.get(server).snapshot(job.record.owner).party.contains(pal.id);
        tell(player, Component.m_237110_("evbeza.runtime.capture.success",
            PalDisplayNames.of(pal), pal.level(), xp, inParty
                ? Component.m_237115_("evbeza.runtime.capture.party")
                : Component.m_237115_("evbeza.runtime.capture.storage")));
        job.finished = true;
        return;
      }
    }
    // The journal entry is removed only if the body could be restored. A removed body keeps its
    // lock until it is reconciled.
    if (restore(job.target, job.record)) {
      journal.entries.remove(job.record.target);
      journal.commit(server);
    }
    phase(job, "breakout", now);
    visual((ServerLevel) job.sphere.m_9236_(), job.sphere.m_20182_(), "breakout");
    if (player != null) tell(player, Component.m_237110_("evbeza.runtime.capture.escaped",
        job.target.m_5446_()));
    job.finished = true;
  }

  /**
   * Used when the sphere is gone. It restores the target and releases its lock without any visual
   * or message; tick removes the job rather than marking it finished.
   */
  private static void abort(MinecraftServer server, Journal journal, Job job) {
    if (job.finished) return;
    if (restore(job.target, job.record)) {
      journal.entries.remove(job.record.target);
      journal.commit(server);
    }
  }

  /**
   * Setting phaseAt restarts the sphere's capture age for each phase, which also times the 10-tick
   * end animation.
   */
  private static void phase(Job job, String phase, long now) {
    job.sphere.setCapturePhase(phase); job.phaseAt = now;
  }

  /**
   * Settles a journal lock for a loaded target. Returns false only when the target is not in a
   * server level or has no lock, and true when the lock was handled or deliberately kept. A lock
   * under an unfinished job is left to tick. Otherwise a committed capture is flushed and its body
   * retired, and an uncommitted one is restored and released.
   */
  public static boolean reconcileTarget(PalEntity target) {
    if (!(target.m_9236_() instanceof ServerLevel level)) return false;
    MinecraftServer server = level.m_7654_(); ensureServer(server);
    PalCaptureRecord record = Journal.get(server).entries.get(target.m_20148_());
    if (record == null) return false;
    // An administrative lock is kept, with a rate-limited warning, if the entity no longer matches
    // the pal id, species or generation recorded at adoption, or has become tame.
    if (record.administrative && (!record.palId.equals(target.getPalId())
        || !record.species.equals(target.getSpeciesId().toString())
        || record.generation != target.getPalGeneration() || target.isTame())) {
      administrativeWarning(server, record.target,
          new IllegalStateException("Administrative capture projection identity changed"));
      return true;
    }
    for (Job job : JOBS.values()) if (job.target == target && !job.finished) return true;
    boolean committed = committed(server, record);
    if (committed) {
      try { TrainerData.flushVerified(server); } catch (IllegalStateException error) {
        administrativeWarning(server, record.target, error); return true;
      }
      target.m_146870_(); RETIRED_BODIES.add(record.target);
    }
    else if (restore(target, record)) {
      Journal journal = Journal.get(server);
      journal.entries.remove(target.m_20148_()); journal.commit(server);
    }
    return true;
  }

  /**
   * Grants the target to the player through the grant callback and returns the new pal's id.
   * Throws IllegalStateException with a translation key when the target or the journal cannot be
   * locked. The lock is written and read back from disk before the entity is frozen. The receipt
   * is added in the same TrainerData update as the grant, so committed can later tell whether the
   * grant landed.
   */
  public static UUID administrativeAdopt(ServerPlayer player, PalEntity target,
      BiConsumer<TrainerData.Trainer, TrainerData.PalRecord> grant) {
    MinecraftServer server = player.f_8924_;
    if (!server.m_18695_() || target.m_20194_() != server || !target.m_6084_()
        || target.m_213877_() || target.isTame() || target.m_20159_()
        || target.m_20160_() || target.getPalId() == null || isCapturing(target)
        || isOwnerBusy(player.m_20148_())) {
      throw new IllegalStateException("evbeza.admin.pal.error.capture");
    }
    ensureServer(server);
    Journal journal = Journal.get(server);
    if (journal.entries.size() >= MAX_JOURNAL) flushCommitted(server, journal);
    if (journal.entries.size() >= MAX_JOURNAL) {
      throw new IllegalStateException("evbeza.admin.pal.error.journal");
    }
    TrainerData.PalRecord incoming = target.snapshotRecord();
    // The lock is pre-marked as a success with all checks true and zero rolls. It carries species
    // and generation for the identity check in reconcileTarget.
    PalCaptureRecord lock = new PalCaptureRecord(UUID.randomUUID(), player.m_20148_(),
        target.m_20148_(), incoming.id, target.m_20182_(),
        target.m_9236_().m_46472_().m_135782_().toString(), target.m_146908_(), target.m_146909_(),
        target.m_21525_(), target.m_20068_(), target.m_20147_(), target.m_20145_(),
        true, new boolean[] {true, true, true}, new double[4], false, true,
        incoming.species, target.getPalGeneration());
    journal.entries.put(lock.target, lock); journal.commitVerified(server);
    PalCombatController.clear(target); target.m_6710_(null);
    target.m_21573_().m_26573_(); target.m_21557_(true);
    target.m_20242_(true); target.m_20331_(true);
    target.m_20256_(Vec3.f_82478_);
    try {
      TrainerData.get(server).update(player.m_20148_(), trainer -> {
        grant.accept(trainer, incoming);
        PalCaptureReceipts.add(trainer, lock.target, lock.palId);
        return null;
      });
      target.m_146870_(); RETIRED_BODIES.add(lock.target); return incoming.id;
    } catch (RuntimeException error) {
      if (!committed(server, lock) && restore(target, lock)) {
        journal.entries.remove(lock.target); journal.commitVerified(server);
      }
      throw error;
    }
  }

  private static boolean committed(MinecraftServer server, PalCaptureRecord record) {
    TrainerData.Trainer trainer = TrainerData.get(server).snapshot(record.owner);
    // Administrative locks count as committed only through their receipt; ordinary captures
    // also count once the pal itself is owned.
    return PalCaptureReceipts.contains(trainer, record.target, record.palId)
        || !record.administrative && trainer.pals.containsKey(record.palId);
  }
  /**
   * Logs at most once per 200 ticks for each target: a warning at tick 1000 suppresses further
   * ones until tick 1200.
   */
  private static void administrativeWarning(MinecraftServer server, UUID target,
      RuntimeException error) {
    long tick = server.m_129921_();
    if (tick < ADMIN_WARNINGS.getOrDefault(target, 0L)) return;
    ADMIN_WARNINGS.put(target, tick + 200L);
    LOGGER.warn("Evbeza capture lock retained for {} until its exact projection and durable ownership can be verified", target, error);
  }
  /**
   * Skips locks whose target is held by an unfinished job. For the rest, every level is searched
   * for a loaded entity with the target UUID, and a pal found there is passed to reconcileTarget.
   * Targets that are not loaded are left for a later pass.
   */
  private static void reconcileLoaded(MinecraftServer server, Journal journal) {
    for (PalCaptureRecord record : List.copyOf(journal.entries.values())) {
      boolean verifying = false;
      for (Job job : JOBS.values()) if (job.record.target.equals(record.target) && !job.finished) {
        verifying = true; break;
      }
      if (verifying) continue;
      for (ServerLevel level : server.m_129785_()) {
        Entity entity = level.m_8791_(record.target);
        if (entity instanceof PalEntity pal) { reconcileTarget(pal); break; }
      }
    }
  }

  /**
   * True for any journal lock, not only during the animation. This includes locks kept after a
   * committed capture and locks from an adoption.
   */
  public static boolean isCapturing(PalEntity target) {
    return target.m_9236_() instanceof ServerLevel level
        && Journal.get(level.m_7654_()).entries.containsKey(target.m_20148_());
  }

  /**
   * Also true during the 10-tick end animation of a finished job.
   */
  public static boolean ownsSphere(UUID sphere) { return JOBS.containsKey(sphere); }

  /**
   * Opens a 200-tick window in which snapshot gives no back-attack credit for this target. Tame
   * pals are ignored.
   */
  public static void alerted(PalEntity target) {
    if (!(target.m_9236_() instanceof ServerLevel level) || target.isTame()) return;
    ensureServer(level.m_7654_());
    ALERTED_UNTIL.put(target.m_20148_(), level.m_7654_().m_129921_() + 200L);
  }

  /**
   * Settles loaded locks immediately instead of waiting for the next 20-tick pass.
   */
  public static void reconcilePlayer(ServerPlayer player) {
    if (player == null || player.m_20194_() == null) return;
    ensureServer(player.m_20194_());
    reconcileLoaded(player.m_20194_(), Journal.get(player.m_20194_()));
  }

  /**
   * Puts back the four flags and full scale from the record, and returns false only if the body
   * was removed. Position and rotation are reset only when the target is within 3 blocks of the
   * anchor, so a pal moved farther away stays where it is.
   */
  private static boolean restore(PalEntity target, PalCaptureRecord record) {
    if (target.m_213877_()) return false;
    target.m_21557_(record.noAi); target.m_20242_(record.noGravity);
    target.m_20331_(record.invulnerable); target.m_6842_(record.invisible);
    target.setCaptureScale(1F); target.m_20256_(Vec3.f_82478_);
    if (target.m_20182_().m_82557_(record.anchor) <= 9D)
      target.m_7678_(record.anchor.f_82479_, record.anchor.f_82480_, record.anchor.f_82481_, record.yaw, record.pitch);
    return true;
  }

  /**
   * Finished jobs no longer count, so the owner may throw again during the end animation.
   */
  public static boolean isOwnerBusy(UUID owner) {
    for (Job job : JOBS.values()) if (!job.finished && job.record.owner.equals(owner)) return true;
    return false;
  }
  public static void flushCleanup(MinecraftServer server) {
    ensureServer(server); flushCommitted(server, Journal.get(server));
  }

  /**
   * Clears all static state. The journal on disk keeps its locks.
   */
  public static void stop() {
    JOBS.clear(); ALERTED_UNTIL.clear(); RETIRED_BODIES.clear();
    ADMIN_WARNINGS.clear(); activeServer = null; lastFlushTick = 0L;
  }

  /** Drops journal entries whose bodies are retired, unloaded and committed, once the world has saved. */
  private static void flushCommitted(MinecraftServer server, Journal journal) {
    // A record is a candidate only if no unfinished job holds it, no level has its entity loaded,
    // its body is in RETIRED_BODIES and the capture is committed.
    List<PalCaptureRecord> candidates = new ArrayList<>();
    for (PalCaptureRecord record : journal.entries.values()) {
      boolean busy = false;
      for (Job job : JOBS.values()) if (!job.finished && job.record.target.equals(record.target)) {
        busy = true; break;
      }
      boolean loaded = false;
      for (ServerLevel level : server.m_129785_())
        if (level.m_8791_(record.target) != null) { loaded = true; break; }
      if (!busy && !loaded && RETIRED_BODIES.contains(record.target) && committed(server, record))
        candidates.add(record);
    }
    if (candidates.isEmpty()) return;
    try {
      // The world save must succeed before any lock is dropped. A false return leaves everything
      // for the next attempt.
      if (!server.m_129885_(true, true, true)) return;
      boolean changed = false;
      for (PalCaptureRecord record : candidates) {
        // Loading is checked again after the save, and only candidates that are still unloaded are
        // removed.
        boolean loaded = false;
        for (ServerLevel level : server.m_129785_())
          if (level.m_8791_(record.target) != null) { loaded = true; break; }
        if (!loaded && journal.entries.remove(record.target) != null) changed = true;
      }
      if (changed) {
        // Receipts are retired only after the smaller journal has been written and verified. An
        // exception here skips that step and is logged by the catch below.
        journal.commitVerified(server);
        // Only records actually removed from the journal release their bookkeeping.
        for (PalCaptureRecord record : candidates) {
          if (!journal.entries.containsKey(record.target)) {
            RETIRED_BODIES.remove(record.target);
            ADMIN_WARNINGS.remove(record.target);
          }
        }
        for (PalCaptureRecord record : candidates) {
          if (journal.entries.containsKey(record.target)) continue;
          TrainerData.get(server).update(record.owner, trainer -> {
            PalCaptureReceipts.retire(trainer, record.target, record.palId);
            return null;
          });
        }
      }
    } catch (RuntimeException error) {
      LOGGER.warn("Evbeza capture tombstones retained until a successful world flush", error);
    }
  }

  /**
   * A different server instance clears the in-memory jobs, windows and warnings. lastFlushTick
   * starts at the current tick, so the first periodic flush comes 600 ticks later.
   */
  private static void ensureServer(MinecraftServer server) {
    if (activeServer == server) return;
    activeServer = server; JOBS.clear(); ALERTED_UNTIL.clear(); RETIRED_BODIES.clear();
    ADMIN_WARNINGS.clear();
    lastFlushTick = server.m_129921_();
  }

  /**
   * Collects the inputs for CaptureMath: poison, freeze and burn conditions, the owner's capture
   * power rank, and a back-attack flag.
   */
  private static CaptureMath.CaptureSnapshot snapshot(ServerPlayer player, PalEntity target, String sphereId,
      boolean critical) {
    List<String> conditions = new ArrayList<>();
    if (target.m_21023_(MobEffects.f_19614_)) conditions.add("poison");
    if (target.m_21023_(MobEffects.f_19597_)) conditions.add("freeze");
    if (target.m_6060_()) conditions.add("burn");
    Vec3 toPlayer = player.m_20182_().m_82546_(target.m_20182_());
    Vec3 look = target.m_20154_();
    double horizontal = Math.hypot(toPlayer.f_82479_, toPlayer.f_82481_);
    long now = player.m_20194_().m_129921_();
    // A back attack means the horizontal dot product of the target's look and the direction to the
    // player is below -0.5 times the horizontal distance. For a unit horizontal look, that puts
    // the player more than 120 degrees off the facing. Example: facing +x with the player 2 blocks
    // toward -x gives -2 < -1. It is not credited while the target's alert window is open.
    boolean back = horizontal > .01D && look.f_82479_ * toPlayer.f_82479_ + look.f_82481_ * toPlayer.f_82481_ < -.5D * horizontal
        && now >= ALERTED_UNTIL.getOrDefault(target.m_20148_(), 0L);
    int capturePowerRank =
        TrainerData.get(player.m_20194_()).snapshot(player.m_20148_()).capturePowerRank;
    return new CaptureMath.CaptureSnapshot(target.getSpeciesId().toString(), target.getPalLevel(),
        target.m_21223_(), target.m_21233_(), sphereId, capturePowerRank, conditions, back,
        critical, target.isAlpha(), 1D);
  }

  /**
   * For each player holding a sphere in the main hand, casts 24 blocks along the look, shortened
   * at the first solid block. It picks an untamed, unlocked, living pal within one block of the
   * ray and shows its reticle probability as an overlay message. The snapshot here is always built
   * with critical false.
   */
  private static void reticles(MinecraftServer server) {
    for (ServerPlayer player : server.m_6846_().m_11314_()) {
      if (!(player.m_21120_(InteractionHand.MAIN_HAND).m_41720_() instanceof PalSphereItem sphere)) continue;
      Vec3 eye = player.m_146892_();
      Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(24D));
      BlockHitResult block = player.m_284548_().m_45547_(new ClipContext(eye, end,
          ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
      if (block.m_6662_() == HitResult.Type.BLOCK) end = block.m_82450_();
      AABB box = new AABB(eye, end).m_82400_(1D);
      EntityHitResult hit = ProjectileUtil.m_37304_(player.m_284548_(), player, eye,
          end, box, entity -> entity instanceof PalEntity pal && pal.m_6084_() && !pal.isTame()
              && !isCapturing(pal));
      if (hit != null && hit.m_82443_() instanceof PalEntity target) {
        CaptureMath.CaptureResult result = CaptureMath.captureProbability(snapshot(player, target,
            sphere.sphereId(), false));
        player.m_5661_(Component.m_237110_("evbeza.runtime.capture.reticle",
            target.m_5446_(),
            String.format(Locale.ROOT, "%.1f", result.reticleProbability() * 100D)), true);
      }
    }
  }

  private static void visual(ServerLevel level, Vec3 position, String phase) {
    // A custom particle from PalCaptureParticles is preferred, with breakout using the fail entry;
    // when none exists, a vanilla particle is chosen. Counts run from 24 for absorb and success
    // down to 3 for unknown phases, and the shake sound is pitched up to 1.45.
    ParticleOptions options = PalCaptureParticles.type(phase.equals("breakout")
        ? "fail" : phase);
    if (options == null) options = switch (phase) {
      case "open", "absorb" -> ParticleTypes.f_123810_;
      case "shake" -> ParticleTypes.f_123797_;
      case "success" -> ParticleTypes.f_123767_;
      default -> ParticleTypes.f_123759_;
    };
    int count = switch (phase) {
      case "open", "breakout" -> 18;
      case "absorb", "success" -> 24;
      case "close" -> 10;
      case "shake" -> 5;
      default -> 3;
    };
    level.m_8767_(options, position.f_82479_, position.f_82480_, position.f_82481_, count, .25, .30, .25, .035D);
    SoundEvent sound = switch (phase) {
      case "open" -> SoundEvents.f_144243_;
      case "shake" -> SoundEvents.f_144243_;
      case "success" -> SoundEvents.f_11871_;
      default -> SoundEvents.f_11983_;
    };
    level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, sound, SoundSource.PLAYERS,
        .65F, phase.equals("shake") ? 1.45F : 1F);
  }

  private static void tell(ServerPlayer player, Component message) {
    // Prefixes every player message with the coloured mod tag.
    player.m_213846_(Component.m_237113_("§b[EvbeZa] §r").m_7220_(message));
  }

  /**
   * Live state of one animated capture, held only in memory; the saved part is record.
   */
  private static final class Job {
    private final ServerPlayer player;
    private final PalEntity target;
    private final PalSphereProjectile sphere;
    private final PalCaptureRecord record;
    private final double probability;
    private final long born;
    /**
     * Tick of the latest phase change.
     */
    private long phaseAt;
    /**
     * Set once finish has run. The job then only plays its end animation until tick removes it.
     */
    private boolean finished;

    private Job(ServerPlayer player, PalEntity target, PalSphereProjectile sphere,
        PalCaptureRecord record, double probability, long born) {
      this.player = player; this.target = target; this.sphere = sphere; this.record = record;
      this.probability = probability; this.born = born; this.phaseAt = born;
    }
  }

  /**
   * Saved capture lock, one per target UUID. Non-administrative records carry an empty species and
   * generation 0, which toTag does not write.
   */
  private record PalCaptureRecord(UUID attempt, UUID owner, UUID target, UUID palId, Vec3 anchor,
      String dimension, float yaw, float pitch, boolean noAi, boolean noGravity,
      boolean invulnerable, boolean invisible, boolean success, boolean[] checks, double[] rolls,
      boolean critical, boolean administrative, String species, int generation) {
    private CompoundTag toTag() {
      CompoundTag result = new CompoundTag();
      result.m_128362_("attempt", attempt); result.m_128362_("owner", owner);
      result.m_128362_("target", target); result.m_128362_("palId", palId);
      result.m_128347_("x", anchor.f_82479_); result.m_128347_("y", anchor.f_82480_); result.m_128347_("z", anchor.f_82481_);
      result.m_128359_("dimension", dimension); result.m_128350_("yaw", yaw); result.m_128350_("pitch", pitch);
      result.m_128379_("noAi", noAi); result.m_128379_("noGravity", noGravity);
      result.m_128379_("invulnerable", invulnerable); result.m_128379_("invisible", invisible);
      result.m_128379_("success", success); result.m_128379_("critical", critical);
      if (administrative) {
        result.m_128379_("administrative", true); result.m_128359_("species", species);
        result.m_128405_("generation", generation);
      }
      // checks and rolls must hold at least 3 and 4 entries; both begin and administrativeAdopt
      // create exactly those lengths.
      for (int i = 0; i < 3; i++) result.m_128379_("check" + i, checks[i]);
      for (int i = 0; i < 4; i++) result.m_128347_("roll" + i, rolls[i]);
      return result;
    }

    /**
     * Only the four UUIDs are required. Any other missing key reads back as false, zero or empty,
     * so non-administrative entries load with administrative false.
     */
    private static PalCaptureRecord fromTag(CompoundTag tag) {
      if (!tag.m_128403_("attempt") || !tag.m_128403_("owner") || !tag.m_128403_("target")
          || !tag.m_128403_("palId")) throw new IllegalStateException("Invalid capture journal identity");
      return new PalCaptureRecord(tag.m_128342_("attempt"), tag.m_128342_("owner"), tag.m_128342_("target"),
          tag.m_128342_("palId"), new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z")),
          tag.m_128461_("dimension"), tag.m_128457_("yaw"), tag.m_128457_("pitch"),
          tag.m_128471_("noAi"), tag.m_128471_("noGravity"), tag.m_128471_("invulnerable"),
          tag.m_128471_("invisible"), tag.m_128471_("success"),
          new boolean[] {tag.m_128471_("check0"), tag.m_128471_("check1"), tag.m_128471_("check2")},
          new double[] {tag.m_128459_("roll0"), tag.m_128459_("roll1"), tag.m_128459_("roll2"),
              tag.m_128459_("roll3")}, tag.m_128471_("critical"), tag.m_128471_("administrative"),
          tag.m_128461_("species"), tag.m_128451_("generation"));
    }
  }

  /**
   * SavedData kept in the server's data storage under ID and keyed by target UUID, so there is at
   * most one lock per target.
   */
  private static final class Journal extends SavedData {
    private static final String ID = "palforge_capture_jobs";
    private final Map<UUID, PalCaptureRecord> entries = new HashMap<>();
    private static Journal get(MinecraftServer server) {
      return server.m_129783_().m_8895_().m_164861_(
          Journal::load, Journal::new, ID);
    }
    private static Journal load(CompoundTag tag) {
      Journal result = new Journal();
      // 10 is the compound tag type
      for (Tag raw : tag.m_128437_("jobs", 10)) {
        PalCaptureRecord record = PalCaptureRecord.fromTag((CompoundTag) raw);
        // A duplicate target in the saved list stops loading, rather than letting one lock
        // overwrite another.
        if (result.entries.putIfAbsent(record.target, record) != null)
          throw new IllegalStateException("Duplicate capture lock");
      }
      return result;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
      ListTag jobs = new ListTag();
      for (PalCaptureRecord record : entries.values()) jobs.add(record.toTag());
      tag.m_128365_("jobs", jobs); return tag;
    }
    /**
     * Marks the data dirty and saves the data storage at once, so locks reach disk before the
     * entity is changed.
     */
    private void commit(MinecraftServer server) {
      m_77762_(); server.m_129783_().m_8895_().m_78151_();
    }

    /**
     * Serializes the expected state before saving, then reads the saved file back and compares its
     * data compound. On a mismatch or read failure, the data is marked dirty again and
     * IllegalStateException is thrown, which callers treat as an unverified commit.
     */
    private void commitVerified(MinecraftServer server) {
      CompoundTag expected = m_7176_(new CompoundTag()); commit(server);
      Path file = server.m_129843_(LevelResource.f_78182_).resolve("data")
          .resolve(ID + ".dat");
      try {
        CompoundTag durable = NbtIo.m_128937_(file.toFile()).m_128469_("data");
        if (!expected.equals(durable)) throw new IOException("Capture journal differs from durable state");
      } catch (IOException error) {
        m_77762_();
        throw new IllegalStateException("Administrative capture journal could not be verified", error);
      }
    }
  }
}
