/*
 * Reads and writes trainer attribute points and Pal affection in features tags, and serves
 * per-owner projections of build and bonds from a cache keyed by server. A projection comes from a
 * TrainerData snapshot and is reused until m_129921_() is 20 past its stamp. Writes go through
 * TrainerData.update and then invalidate the owner's entry so the next read rebuilds it.
 * Entity-facing methods return neutral values when m_20194_(), the owner or the Pal id is null.
 */
package com.evbeza.common.progression;

import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/// Server-thread cache over the authoritative trainer/Pal NBT owned by this mod.
public final class PalTrainerAttributes {
    public static final String ATTRIBUTES = "trainerAttributes";
    public static final String AFFECTION = "affection";

    /**
     * One owner's attribute build and the affection of each Pal not held by death recovery,
     * stamped with the tick it was taken at.
     */
    private record Projection(PalTrainerAttributeRules.Build build,
                              Map<UUID, Integer> bonds, int at) {
    }

    /**
     * Keys are held weakly, so a server's inner map can be discarded once nothing else references
     * that server.
     */
    private static final Map<MinecraftServer, Map<UUID, Projection>> CACHE = new WeakHashMap<>();

    private PalTrainerAttributes() {
    }

    public static PalTrainerAttributeRules.Build build(TrainerData.Trainer trainer) {
        // With no attribute tag, no points have been spent and the build is empty.
        if (!trainer.features.m_128441_(ATTRIBUTES)) {
            return new PalTrainerAttributeRules.Build(0, 0, 0, 0);
        }
        if (!trainer.features.m_128425_(ATTRIBUTES, 10)) {
            throw new IllegalArgumentException("Invalid trainer attributes; preserved");
        }
        CompoundTag tag = trainer.features.m_128469_(ATTRIBUTES);
        Map<String, Integer> values = new HashMap<>();
        for (String key : tag.m_128431_()) {
            // Entries must pass this type check before parse rejects unknown names and
            // out-of-range values.
            if (!tag.m_128425_(key, 3)) {
                throw new IllegalArgumentException("Invalid attribute type; preserved");
            }
            values.put(key, tag.m_128451_(key));
        }
        return PalTrainerAttributeRules.parse(values);
    }

    public static PalTrainerAttributeRules.Build allocate(ServerPlayer player,
                                                          PalTrainerAttributeRules.Stat stat, int expectedSpent) {
        PalTrainerAttributeRules.Build result = TrainerData.get(player.f_8924_)
                .update(player.m_20148_(), trainer -> {
                    PalTrainerAttributeRules.Build next = build(trainer)
                            .allocate(stat, trainer.level(), expectedSpent);
                    CompoundTag tag = new CompoundTag();
                    // All four keys are written each time, so the stored tag mirrors the whole
                    // build.
                    for (PalTrainerAttributeRules.Stat key : PalTrainerAttributeRules.Stat.values()) {
                        tag.m_128405_(key.key(), next.points(key));
                    }
                    trainer.features.m_128365_(ATTRIBUTES, tag);
                    return next;
                });
        // Invalidating after the update lets the next multiplier call see the new point instead of
        // a projection up to 20 ticks old.
        invalidate(player.f_8924_, player.m_20148_());
        return result;
    }

    public static int affection(TrainerData.PalRecord pal) {
        if (!pal.features.m_128441_(AFFECTION)) {
            return 0;
        }
        if (!pal.features.m_128425_(AFFECTION, 3)) {
            throw new IllegalArgumentException("Invalid affection type; preserved");
        }
        return PalTrainerAttributeRules.affection(pal.features.m_128451_(AFFECTION), 0);
    }

    public static int addAffection(TrainerData.PalRecord pal, int amount) {
        // A negative amount throws inside affection, and zero leaves the tag untouched so a Pal
        // without the key still has none.
        int next = PalTrainerAttributeRules.affection(affection(pal), amount);
        if (amount > 0) {
            pal.features.m_128405_(AFFECTION, next);
        }
        return next;
    }

    public static void invalidate(MinecraftServer server, UUID owner) {
        Map<UUID, Projection> cache = CACHE.get(server);
        if (cache != null) {
            cache.remove(owner);
        }
    }

    private static Projection projection(MinecraftServer server, UUID owner) {
        Map<UUID, Projection> cache = CACHE.computeIfAbsent(server, ignored -> new HashMap<>());
        int tick = server.m_129921_();
        Projection current = cache.get(owner);
        // A tick lower than the stamp counts as stale, so a counter that went backwards forces a
        // rebuild.
        if (current != null && tick >= current.at && tick - current.at < 20) {
            return current;
        }
        TrainerData.Trainer trainer = TrainerData.get(server).snapshot(owner);
        Map<UUID, Integer> bonds = new HashMap<>();
        for (TrainerData.PalRecord pal : trainer.pals.values()) {
            // Pals held by death recovery are left out, so lookups for them fall back to 0
            // affection.
            if (!PalDeathRecovery.reserved(pal)) {
                bonds.put(pal.id, affection(pal));
            }
        }
        current = new Projection(build(trainer), Map.copyOf(bonds), tick);
        cache.put(owner, current);
        // Once more than 256 owners are cached, entries older than 200 ticks are dropped; the
        // entry just added is 0 ticks old and stays.
        if (cache.size() > 256) {
            cache.entrySet().removeIf(entry -> tick - entry.getValue().at > 200);
        }
        return current;
    }

    public static double multiplier(ServerPlayer player, PalTrainerAttributeRules.Stat stat) {
        return projection(player.f_8924_, player.m_20148_()).build.multiplier(stat);
    }

    public static int affection(PalEntity pal) {
        if (pal.m_20194_() == null || pal.getOwnerUUID() == null || pal.getPalId() == null) {
            return 0;
        }
        return projection(pal.m_20194_(), pal.getOwnerUUID()).bonds.getOrDefault(pal.getPalId(), 0);
    }

    public static double workSpeed(PalEntity pal) {
        if (pal.m_20194_() == null || pal.getOwnerUUID() == null || pal.getPalId() == null) {
            return 1.0D;
        }
        Projection projection = projection(pal.m_20194_(), pal.getOwnerUUID());
        // For example, 10 workSpeed points give 1.5 and bond 100 gives 1.15, for a combined 1.725.
        return projection.build.multiplier(PalTrainerAttributeRules.Stat.WORK_SPEED)
                * PalTrainerAttributeRules.bondWorkSpeed(
                projection.bonds.getOrDefault(pal.getPalId(), 0));
    }

    /// Each affection point raises Pal combat strength by 0.1%.
    public static double attack(PalEntity pal) {
        return PalTrainerAttributeRules.bondAttack(affection(pal));
    }

    public static double defense(PalEntity pal) {
        // Shares the cached affection lookup with attack, so a Pal lacking server, owner or id
        // gets 1.0.
        return PalTrainerAttributeRules.bondDefense(affection(pal));
    }
}
