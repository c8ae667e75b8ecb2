/*
 * Counts hits from freezing projectiles on each player and, once enough distinct projectiles land
 * within a short window, locks that player in place for a fixed number of server ticks. hit
 * gathers exposures and calls begin, which clears movement states, writes the lock to a world
 * saved-data journal, saves it, and only then adds the in-memory lock. tick holds each locked
 * player still and calls release when a lock ends; release removes the journal entry and grants a
 * spell of immunity. All state is static and belongs to one server instance, guarded by
 * ensureServer, and each freeze or release is queued for drainChanges.
 */
package com.evbeza.common.combat;

import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalJetragonMountService;
import com.evbeza.common.player.PalWeaponMountService;
import com.evbeza.common.player.climb.PalClimbService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-owned freeze state for players hit by repeated freezing projectiles.
 *
 * <p>The journal is committed before the hit response is returned, so a lock
 * left behind by a crash is found and released on the next hit.
 */
public final class PalFreezeService {
    /**
     * Distinct projectile ids needed inside HIT_WINDOW ticks to start a lock.
     */
    public static final int HITS = 3;
    /**
     * Measured in server ticks; a hit is pruned once now minus its tick is strictly greater than
     * this.
     */
    public static final int HIT_WINDOW = 100;
    /**
     * Lock length in ticks; the lock's end tick is the current tick plus this value.
     */
    public static final int DURATION = 60;
    /**
     * Ticks after any release during which hit ignores the player, counted from the release tick.
     */
    public static final int IMMUNITY = 100;
    private static final Map<UUID, Exposure> EXPOSURES = new HashMap<>();
    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();
    /**
     * Pending freeze and release notices; it grows until drainChanges empties it.
     */
    private static final List<Change> CHANGES = new ArrayList<>();
    /**
     * Compared by reference in ensureServer, so a new server object wipes the maps even if nothing
     * else changed.
     */
    private static MinecraftServer activeServer;
    /**
     * The no-op default lets deliverToClient run before any receiver is installed.
     */
    private static ClientReceiver clientReceiver = (id, active, ticks) -> {};

    /** Installs the receiver for updates shown on the local client. */
    public static void installClientReceiver(ClientReceiver receiver) { clientReceiver = receiver; }

    /** Delivers one update to the single local client receiver. */
    public static void deliverToClient(UUID playerId, boolean frozen, int remainingTicks) {
        clientReceiver.accept(playerId, frozen, remainingTicks);
    }

    /**
     * IGNORED means nothing was counted, STACK means a hit was recorded below the threshold, and
     * FROZEN means a lock began.
     */
    public enum Hit { IGNORED, STACK, FROZEN }
    /**
     * remainingTicks is DURATION when a lock starts and 0 on release.
     */
    public record Change(UUID playerId, boolean frozen, int remainingTicks) {}

    @FunctionalInterface
    public interface ClientReceiver { void accept(UUID playerId, boolean frozen, int remainingTicks); }

    /**
     * hits maps each projectile id to the tick it first hit; immuneUntil defaults to 0, so a new
     * exposure is not immune.
     */
    private static final class Exposure {
        private final Map<UUID, Long> hits = new HashMap<>();
        private long immuneUntil;
    }

    /**
     * Captured once when the lock begins; tick compares level by identity and treats until as an
     * absolute server tick.
     */
    private static final class Frozen {
        private final ServerLevel level;
        private final Vec3 anchor;
        private final float yaw;
        private final float pitch;
        private final long until;
        private Frozen(ServerLevel level, Vec3 anchor, float yaw, float pitch, long until) {
            this.level = level; this.anchor = anchor; this.yaw = yaw; this.pitch = pitch; this.until = until;
        }
        /**
         * Stores the dimension id as a string along with the anchor, view angles and end tick, so
         * the journal entry describes the lock.
         */
        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("dimension", level.m_46472_().m_135782_().toString());
            tag.m_128347_("x", anchor.f_82479_); tag.m_128347_("y", anchor.f_82480_); tag.m_128347_("z", anchor.f_82481_);
            tag.m_128350_("yaw", yaw); tag.m_128350_("pitch", pitch); tag.m_128356_("until", until);
            return tag;
        }
    }

    /**
     * Kept in the overworld's data storage under ID, keyed by player UUID, so a lock record
     * outlives the in-memory maps.
     */
    private static final class JournalData extends SavedData {
        private static final String ID = "palforge_freeze";
        private final Map<UUID, CompoundTag> entries = new HashMap<>();
        private static JournalData get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(JournalData::load, JournalData::new, ID);
        }
        /**
         * Rows without a UUID id or a compound lock are skipped, so damaged rows are dropped on
         * load.
         */
        private static JournalData load(CompoundTag tag) {
            JournalData data = new JournalData();
            // 10 is the compound tag type id
            for (Tag raw : tag.m_128437_("entries", 10)) {
                CompoundTag entry = (CompoundTag) raw;
                if (entry.m_128403_("id") && entry.m_128425_("lock", 10)) {
                    data.entries.put(entry.m_128342_("id"), entry.m_128469_("lock"));
                }
            }
            return data;
        }
        @Override public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Map.Entry<UUID, CompoundTag> entry : entries.entrySet()) {
                CompoundTag row = new CompoundTag();
                row.m_128362_("id", entry.getKey()); row.m_128365_("lock", entry.getValue()); list.add(row);
            }
            tag.m_128365_("entries", list);
            return tag;
        }
        /**
         * Marks the data dirty and saves the storage at once, so the entry reaches disk now and
         * not at the next autosave.
         */
        private void commit(MinecraftServer server) {
            m_77762_();
            server.m_129783_().m_8895_().m_78151_();
        }
    }

    private PalFreezeService() {}

    /** Records an independent projectile and returns whether this hit completed a lock. */
    public static Hit hit(ServerPlayer target, UUID projectileId) {
        if (target == null || projectileId == null || target.m_20194_() == null) return Hit.IGNORED;
        // Must run before the lock checks, because a new server instance wipes all static state
        // first.
        MinecraftServer server = target.m_20194_(); ensureServer(server);
        if (!eligible(target) || FROZEN.containsKey(target.m_20148_())) return Hit.IGNORED;
        JournalData journal = JournalData.get(server);
        // A journal entry with no in-memory lock can only be left over from an earlier run;
        // recover clears it and grants immunity, and this hit is not counted.
        if (journal.entries.containsKey(target.m_20148_())) { recover(target); return Hit.IGNORED; } // fail closed
        long now = server.m_129921_(); Exposure exposure = EXPOSURES.computeIfAbsent(target.m_20148_(), ignored -> new Exposure());
        if (now < exposure.immuneUntil) return Hit.IGNORED;
        // With HIT_WINDOW 100, a hit at tick 10 is still kept at tick 110 and dropped at tick 111.
        exposure.hits.entrySet().removeIf(entry -> now - entry.getValue() > HIT_WINDOW);
        // The same projectile counts only once, so one projectile touching the player repeatedly
        // cannot stack.
        if (exposure.hits.putIfAbsent(projectileId, now) != null) return Hit.IGNORED;
        // For example, three different projectiles at ticks 0, 40 and 90 reach size 3 on the third
        // hit; the stack is cleared before begin, so a failed begin also starts the count over.
        if (exposure.hits.size() < HITS) return Hit.STACK; exposure.hits.clear();
        return begin(target, now, journal) ? Hit.FROZEN : Hit.IGNORED;
    }

    private static boolean begin(ServerPlayer target, long now, JournalData journal) {
        interruptStates(target);
        // The anchor is taken after interruptStates, so any position change from dismounting is
        // already included.
        Vec3 anchor = target.m_20182_();
        // If the player's current box collides with anything, no lock is made and hit returns
        // IGNORED.
        if (!target.m_284548_().m_45756_(target, target.m_20191_())) return false;
        Frozen frozen = new Frozen(target.m_284548_(), anchor, target.m_146908_(), target.m_146909_(), now + DURATION);
        journal.entries.put(target.m_20148_(), frozen.toTag());
        journal.commit(target.m_20194_()); // best-effort journal durability precedes the network cue
        // Zeroing velocity and setting the hurt flag pushes the stop to the client, and clearing
        // fall distance stops fall damage from building up while locked.
        FROZEN.put(target.m_20148_(), frozen); target.m_20256_(Vec3.f_82478_); target.f_19864_ = true; target.f_19789_ = 0F;
        emit(target, false); CHANGES.add(new Change(target.m_20148_(), true, DURATION)); return true;
    }

    /** Holds every frozen player at its anchor and releases expired or invalid locks. */
    public static void tick(MinecraftServer server) {
        ensureServer(server); long now = server.m_129921_();
        Iterator<Map.Entry<UUID, Frozen>> iterator = FROZEN.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Frozen> entry = iterator.next(); UUID id = entry.getKey(); Frozen frozen = entry.getValue();
            ServerPlayer target = server.m_6846_().m_11259_(id);
            // A player who is offline, dead, in creative or spectator mode, or in another level is
            // released without the shatter effect. The shatter plays only when an online player's
            // lock runs out.
            if (target == null || !eligible(target) || target.m_284548_() != frozen.level || now >= frozen.until) {
                iterator.remove(); release(server, target, id, frozen, target != null && now >= frozen.until); continue;
            }
            // This is a squared distance, so the 9 limit on the next line means 3 blocks.
            double drift = target.m_20182_().m_82557_(frozen.anchor);
            // Moving more than 3 blocks away, or an anchor that is unloaded, blocked or outside
            // the world border, ends the lock with a shatter.
            if (drift > 9D || !canRestore(target, frozen)) { iterator.remove(); release(server, target, id, frozen, true); continue; }
            target.m_20256_(Vec3.f_82478_); target.f_19864_ = true; target.f_19789_ = 0F;
            // Teleports only when drift exceeds 0.01 blocks (the root of 0.0001), so a player who
            // has not moved does not get a teleport every tick.
            if (drift > 0.0001D) target.f_8906_.m_9774_(frozen.anchor.f_82479_, frozen.anchor.f_82480_, frozen.anchor.f_82481_, frozen.yaw, frozen.pitch);
            // The aura plays on every fourth tick.
            if ((now & 3L) == 0L) aura(target);
        }
        // Every 20 ticks, an exposure is dropped once its pruned hits are empty and its immunity
        // has passed.
        if (now % 20L == 0L) EXPOSURES.entrySet().removeIf(entry -> {
            Exposure exposure = entry.getValue(); exposure.hits.entrySet().removeIf(hit -> now - hit.getValue() > HIT_WINDOW);
            return exposure.hits.isEmpty() && now >= exposure.immuneUntil;
        });
    }

    private static boolean canRestore(ServerPlayer target, Frozen frozen) {
        if (!frozen.level.m_46805_(BlockPos.m_274446_(frozen.anchor))) return false;
        // Moves the player's box by the offset from its current position to the anchor, giving the
        // box it would have at the anchor.
        AABB displaced = target.m_20191_().m_82383_(frozen.anchor.m_82546_(target.m_20182_()));
        return frozen.level.m_6857_().m_61935_(displaced) && frozen.level.m_45756_(target, displaced);
    }

    private static void release(MinecraftServer server, ServerPlayer target, UUID id, Frozen frozen, boolean shatter) {
        // The journal is saved only if an entry was actually removed.
        JournalData journal = JournalData.get(server); if (journal.entries.remove(id) != null) journal.commit(server);
        Exposure exposure = EXPOSURES.computeIfAbsent(id, ignored -> new Exposure()); exposure.hits.clear();
        exposure.immuneUntil = server.m_129921_() + IMMUNITY;
        // A release change is queued even when only a journal entry existed, so clients also hear
        // about locks recovered from disk.
        if (target != null && shatter) emit(target, true); CHANGES.add(new Change(id, false, 0));
    }

    /**
     * Ends any in-memory lock and any journaled lock for the player without the shatter effect.
     */
    public static void recover(ServerPlayer target) {
        if (target == null || target.m_20194_() == null) return; ensureServer(target.m_20194_());
        Frozen frozen = FROZEN.remove(target.m_20148_()); JournalData journal = JournalData.get(target.m_20194_());
        if (frozen != null || journal.entries.containsKey(target.m_20148_())) {
            release(target.m_20194_(), target, target.m_20148_(), frozen, false);
        }
    }

    public static void leave(ServerPlayer target) {
        if (target == null || target.m_20194_() == null) return;
        Frozen frozen = FROZEN.remove(target.m_20148_()); if (frozen != null) release(target.m_20194_(), target, target.m_20148_(), frozen, false);
        // Removing the exposure after release also drops the immunity release just set, so a
        // returning player starts with no hits and no immunity.
        EXPOSURES.remove(target.m_20148_());
    }

    public static boolean isFrozen(ServerPlayer target) {
        // Returns false for players from any server other than the active one.
        return target != null && target.m_20194_() == activeServer && FROZEN.containsKey(target.m_20148_());
    }

    /**
     * Copies and then clears the queue, so each change is handed out once.
     */
    public static List<Change> drainChanges() { List<Change> result = List.copyOf(CHANGES); CHANGES.clear(); return result; }
    public static List<Change> snapshot() {
        List<Change> result = new ArrayList<>();
        for (Map.Entry<UUID, Frozen> entry : FROZEN.entrySet()) result.add(new Change(entry.getKey(), true,
            (int) Math.max(0L, entry.getValue().until - (activeServer == null ? 0L : activeServer.m_129921_()))));
        return result;
    }

    /**
     * True only for a live, non-removed player who is in neither creative nor spectator mode.
     */
    private static boolean eligible(ServerPlayer target) {
        return target.m_6084_() && !target.m_213877_() && !target.m_7500_() && !target.m_5833_();
    }

    /** Cancels active movement skills and mounts, then dismounts the player before the lock. */
    private static void interruptStates(ServerPlayer target) {
        if (PalClimbService.isActive(target)) PalClimbService.cancel(target);
        if (PalDodgeService.isActive(target)) PalDodgeService.cancel(target);
        PalJetragonMountService.cancel(target); PalElphidranMountService.cancel(target);
        PalWeaponMountService.cancel(target);
        // Dismounting comes after the mount services cancel their own states.
        if (target.m_20159_()) target.m_8127_();
    }

    private static void aura(ServerPlayer target) {
        ParticleOptions option = PalFreezeParticles.type("aura");
        // Falls back to a built-in particle when the custom aura type is not available.
        if (option == null) option = ParticleTypes.f_175821_;
        target.m_284548_().m_8767_(option, target.m_20185_(), target.m_20186_() + 1D, target.m_20189_(), 3, 0.4D, 0.8D, 0.4D, 0.01D);
    }

    private static void emit(ServerPlayer target, boolean shatter) {
        if (shatter) {
            ParticleOptions option = PalFreezeParticles.type("shatter");
            if (option == null) option = ParticleTypes.f_175821_;
            target.m_284548_().m_8767_(option, target.m_20185_(), target.m_20186_() + 1D, target.m_20189_(), 36, 0.35D, 0.75D, 0.35D, 0.06D);
        } else {
            ParticleOptions flash = PalFreezeParticles.type("flash"), mist = PalFreezeParticles.type("mist");
            if (flash == null) flash = ParticleTypes.f_175821_;
            if (mist == null) mist = ParticleTypes.f_175821_;
            target.m_284548_().m_8767_(flash, target.m_20185_(), target.m_20186_() + 1D, target.m_20189_(), 1, 0D, 0D, 0D, 0D);
            target.m_284548_().m_8767_(mist, target.m_20185_(), target.m_20186_() + 1D, target.m_20189_(), 12, 0.35D, 0.75D, 0.35D, 0.06D);
        }
        // One sound serves both cases: pitch 0.8 for a shatter and 1.25 for a freeze.
        target.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 0.75F, shatter ? 0.8F : 1.25F);
    }

    private static void ensureServer(MinecraftServer server) {
        // On a server switch, all locks, exposures and queued changes are dropped; journal entries
        // on disk remain and are cleared on the player's next hit.
        if (activeServer == server) return; activeServer = server; FROZEN.clear(); EXPOSURES.clear(); CHANGES.clear();
    }
}
