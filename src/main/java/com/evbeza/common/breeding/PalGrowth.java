package com.evbeza.common.breeding;

import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.PalRecoveryErrors;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Growth of bred pals from baby (0) to adult (1). The value lives in the record's features under
 * "growth" and is present only below 1, so a record without it is an adult.
 */
public final class PalGrowth {
    private static final String KEY = "growth";
    /**
     * Online seconds each owner's babies have earned since their last commit. Growth accrues here
     * every STEP_TICKS and reaches TrainerData only every COMMIT_TICKS, on logout and on stop,
     * because each changed update saves the file and bumps the trainer revision.
     */
    private static final Map<MinecraftServer, Map<UUID, Double>> OWED = new WeakHashMap<>();

    private PalGrowth() {}

    /** Growth from 0 to 1; a missing entry is an adult, and a corrupt number counts as grown. */
    public static double value(TrainerData.PalRecord pal) {
        // Type 99 accepts any numeric tag, the way PalEntity reads its saved growth.
        return pal.features.m_128425_(KEY, 99) ? BreedingRules.growth(pal.features.m_128459_(KEY)) : 1.0;
    }

    public static boolean isBaby(TrainerData.PalRecord pal) {
        // A missing entry reads as 1, so only a stored value below 1 makes a baby.
        return value(pal) < 1.0;
    }

    public static Component description(TrainerData.PalRecord pal) {
        return Component.m_237115_("breeding.palforge.stage." + BreedingRules.stage(value(pal)));
    }

    /** Stores growth on a record; reaching 1 removes the entry, which makes the pal an adult. */
    public static void write(TrainerData.PalRecord pal, double growth) {
        // BreedingRules.growth is applied first, so the removal test sees the same value that
        // would be stored.
        double value = BreedingRules.growth(growth);
        if (value >= 1.0) pal.features.m_128473_(KEY);
        else pal.features.m_128347_(KEY, value);
    }

    /** A record without growth is valid; a present entry must be a finite number in 0..1. */
    public static void validate(TrainerData.PalRecord pal) {
        if (!pal.features.m_128441_(KEY)) return;
        // A present entry of a non-numeric type, such as a string, is rejected.
        if (!pal.features.m_128425_(KEY, 99)) throw new IllegalStateException("Invalid pal growth");
        double value = pal.features.m_128459_(KEY);
        // NaN and infinities fail the finite test; 0 and 1 are both allowed.
        if (!Double.isFinite(value) || value < 0.0 || value > 1.0) throw new IllegalStateException("Invalid pal growth");
    }

    /**
     * Sets one stored pal's growth and moves its live body with it. A missing or death-reserved
     * record is refused with the admin error key.
     */
    public static void set(ServerPlayer owner, UUID palId, double growth) {
        MinecraftServer server = owner.f_8924_;
        TrainerData.get(server).update(owner.m_20148_(), trainer -> {
            TrainerData.PalRecord pal = trainer.pals.get(palId);
            // Thrown before write, so a refused record is never changed.
            if (pal == null || PalDeathRecovery.reserved(pal)) throw BreedingAdminService.error("reserved");
            write(pal, growth);
            return null;
        });
        // Runs only after the update returns normally; a refusal never touches the live body.
        PalEntity body = PalBreedingService.actor(server, owner.m_20148_(), palId);
        // The body gets the same normalised value the record holds.
        if (body != null) body.setGrowth((float) BreedingRules.growth(growth));
    }

    /** Called every server tick; failures are reported per owner and never thrown. */
    public static void tick(MinecraftServer server) {
        int clock = server.m_129921_();
        // While growth is paused nothing accrues, but seconds earned before the pause are still
        // committed.
        if (clock % BreedingRules.STEP_TICKS == 0 && !BreedingWorldData.get(server).growthPaused) {
            Map<UUID, Double> owed = OWED.computeIfAbsent(server, ignored -> new HashMap<>());
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                // Converts ticks to seconds at 20 per second, e.g. a STEP_TICKS of 100 credits 5.0
                // seconds. Every online player accrues; owners without babies are filtered at
                // commit.
                owed.merge(player.m_20148_(), BreedingRules.STEP_TICKS / 20.0, Double::sum);
            }
        }
        // Commits run on their own schedule even while growth is paused.
        if (clock % BreedingRules.COMMIT_TICKS != 0) return;
        Map<UUID, Double> owed = OWED.get(server);
        if (owed == null) return;
        // Iterates over a copy because commit removes entries from owed.
        for (UUID owner : new ArrayList<>(owed.keySet())) commit(server, owner, false);
    }

    /** Commits the leaving owner's earned growth and drops their state. */
    public static void leave(ServerPlayer player) {
        // last is true, so a busy owner does not defer the commit and the seconds are not left
        // behind.
        commit(player.f_8924_, player.m_20148_(), true);
    }

    /** Commits every owner's earned growth and clears the server's state; a second call does nothing. */
    public static void stop(MinecraftServer server) {
        Map<UUID, Double> owed = OWED.get(server);
        if (owed != null) {
            for (UUID owner : new ArrayList<>(owed.keySet())) commit(server, owner, true);
        }
        // The server's entry is removed, so a second stop finds nothing to commit.
        OWED.remove(server);
    }

    private static void commit(MinecraftServer server, UUID owner, boolean last) {
        Map<UUID, Double> owed = OWED.get(server);
        Double seconds = owed == null ? null : owed.get(owner);
        if (seconds == null) return;
        // A merchant trade or capture in progress compares the trainer revision, so a routine
        // commit waits and keeps the seconds; the last commit of a session goes through.
        if (!last && PalBreedingService.ownerBusy(server, owner)) return;
        // Removed before the try, so a failed commit drops these seconds instead of retrying them
        // each COMMIT_TICKS.
        owed.remove(owner);
        try {
            TrainerData trainers = TrainerData.get(server);
            // Every update ends in a verified flush even when nothing changes, so owners without
            // babies are skipped on a snapshot first.
            if (trainers.snapshot(owner).pals.values().stream().noneMatch(PalGrowth::isBaby)) return;
            double minutes = BreedingWorldData.get(server).growthMinutes;
            Map<UUID, Double> grown = trainers.update(owner, trainer -> {
                Map<UUID, Double> bodies = new LinkedHashMap<>();
                for (TrainerData.PalRecord pal : trainer.pals.values()) {
                    // Death-reserved pals are left as stored, so their growth waits for the
                    // recovery.
                    if (!isBaby(pal) || PalDeathRecovery.reserved(pal)) continue;
                    write(pal, BreedingRules.advanceGrowth(value(pal), seconds, minutes));
                    // Only pals with an entity id are collected; the value is read back after
                    // write, so a pal that grew up reports 1.0.
                    if (pal.entityId != null) bodies.put(pal.id, value(pal));
                }
                return bodies;
            });
            // Live bodies follow the stored value; PalEntity resizes only when the bucket changes.
            for (Map.Entry<UUID, Double> entry : grown.entrySet()) {
                // Bodies are updated after the update returns, outside it.
                PalEntity body = PalBreedingService.actor(server, owner, entry.getKey());
                if (body != null) body.setGrowth(entry.getValue().floatValue());
            }
        } catch (RuntimeException failure) {
            PalRecoveryErrors.report(server, owner, "pal growth", failure);
        }
    }
}
