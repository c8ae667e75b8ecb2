/*
 * Keeps a capped map from entity UUID text to pal UUID in a trainer's features tag. Every public
 * method first reads and checks the entries under both the current and the legacy key, merging
 * them into one set. Each write goes through store, which drops the legacy key, so older data
 * moves under KEY on the first change.
 */
package com.evbeza.common.collection;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Durable trainer-local proof that a live entity already transferred once. */
public final class PalCaptureReceipts {
    public static final String KEY = "captureRetirements";
    public static final int CAPACITY = 1024;
    private static final String LEGACY = "adminAdoptions";

    private PalCaptureReceipts() {}

    private static CompoundTag read(TrainerData.Trainer trainer) {
        var entries = new CompoundTag();
        // Both keys are read so entries under the older name still count; the same entity under
        // both is allowed only when it names the same pal.
        for (String domain : new String[] {KEY, LEGACY}) {
            // 10 is the compound tag type
            if (trainer.features.m_128441_(domain)
                    && !trainer.features.m_128425_(domain, 10)) {
                throw new IllegalStateException("Invalid capture retirement receipts");
            }
            CompoundTag raw = trainer.features.m_128469_(domain);
            for (String entity : raw.m_128431_()) {
                // Keys must be canonical lower-case UUID text: a malformed key makes
                // UUID.fromString throw IllegalArgumentException, and one that parses but reads
                // differently, such as upper-case, fails the comparison.
                if (!UUID.fromString(entity).toString().equals(entity)
                        || !raw.m_128403_(entity)) {
                    throw new IllegalStateException("Invalid capture retirement identity");
                }
                UUID pal = raw.m_128342_(entity);
                if (entries.m_128403_(entity)
                        && !entries.m_128342_(entity).equals(pal)) {
                    throw new IllegalStateException("Conflicting capture retirement receipts");
                }
                entries.m_128362_(entity, pal);
            }
        }
        // The cap applies to the merged set, so entries split across both keys are counted
        // together.
        if (entries.m_128440_() > CAPACITY) {
            throw new IllegalStateException("Capture retirement receipts exceed capacity");
        }
        return entries;
    }

    /** Reject invalid or ambiguous ledgers before any caller can mutate the world. */
    public static void validate(TrainerData.Trainer trainer) {
        read(trainer);
    }

    public static boolean contains(TrainerData.Trainer trainer, UUID entity, UUID pal) {
        CompoundTag entries = read(trainer);
        return entries.m_128403_(entity.toString())
                && pal.equals(entries.m_128342_(entity.toString()));
    }

    public static void add(TrainerData.Trainer trainer, UUID entity, UUID pal) {
        CompoundTag entries = read(trainer);
        String key = entity.toString();
        if (entries.m_128441_(key) && !pal.equals(entries.m_128342_(key))) {
            throw new IllegalStateException("Capture retirement identity changed");
        }
        // Re-adding an entity with the same pal is allowed even at capacity; only a new entity is
        // refused once 1024 exist.
        if (!entries.m_128441_(key) && entries.m_128440_() >= CAPACITY) {
            // This message starts with "evbeza." so command callers show it as a translated
            // error.
            throw new IllegalStateException("evbeza.admin.pal.error.journal");
        }
        entries.m_128362_(key, pal);
        store(trainer, entries);
    }

    /** Remove a revoked proof only when it still names the same incarnation. */
    public static void retire(TrainerData.Trainer trainer, UUID entity, UUID pal) {
        CompoundTag entries = read(trainer);
        String key = entity.toString();
        if (entries.m_128441_(key) && !pal.equals(entries.m_128342_(key))) {
            throw new IllegalStateException("Capture retirement identity changed");
        }
        // An absent entity is not an error; the write still happens and migrates any legacy
        // entries.
        entries.m_128473_(key);
        store(trainer, entries);
    }

    private static void store(TrainerData.Trainer trainer, CompoundTag entries) {
        trainer.features.m_128473_(LEGACY);
        // An empty set removes the key rather than storing an empty tag.
        if (entries.m_128456_()) {
            trainer.features.m_128473_(KEY);
        } else {
            trainer.features.m_128365_(KEY, entries);
        }
    }
}
