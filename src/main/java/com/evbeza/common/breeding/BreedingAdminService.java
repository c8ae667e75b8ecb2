/*
 * Backs the breeding admin commands by validating species tokens and growth percentages, creating
 * pal records, setting growth, handing out egg kits, placing nests and forcing incubation to
 * finish. Bad input is reported as an IllegalArgumentException whose message is a key built by
 * error, so the calling command can show it. give and setGrowth first require the owner to be idle
 * through PalAdminService. give writes the new pal through the TrainerData update callback, while
 * spawn and finish flush BreedingWorldData after changing it.
 */
package com.evbeza.common.breeding;

import com.evbeza.common.admin.PalAdminService;
import com.evbeza.common.collection.PalRecoveryJournal;
import com.evbeza.common.collection.TrainerData;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Administrator command operations for breeding. */
public final class BreedingAdminService {
    /** Result returned to the calling command. */
    public record Grant(UUID id, boolean party, String species, double growth) {}

    private BreedingAdminService() {}

    /**
     * A token without a colon gets the palforge namespace, so "cat" becomes "palforge:cat"; a
     * token containing a colon is used unchanged. Ids unknown to BreedingCatalog throw the species
     * error.
     */
    public static String species(String token) {
        String id = token.contains(":") ? token : "palforge:" + token;
        if (!BreedingCatalog.INSTANCE.known(id)) throw error("species");
        return id;
    }

    /**
     * Accepts 0 to 100 inclusive and rejects NaN and infinities, then converts to a fraction
     * before quantizing; for example 50 becomes 0.5 passed to BreedingRules.quantize.
     */
    public static double growth(double percent) {
        if (!Double.isFinite(percent) || percent < 0 || percent > 100) throw error("percent");
        return BreedingRules.quantize(percent / 100.0);
    }

    /** Creates one pal record for the owner, adding it to the party if there is room. */
    public static Grant give(ServerPlayer owner, String suppliedSpecies, double percent) {
        PalAdminService.requireIdle(owner);
        String species = species(suppliedSpecies);
        double growth = growth(percent);
        UUID id = UUID.randomUUID();
        TrainerData.PalRecord record = new TrainerData.PalRecord();
        record.id = id; record.species = species; record.name = ""; record.healthRatio = 1;
        record.hpIv = owner.m_217043_().m_188503_(101);
        record.attackIv = owner.m_217043_().m_188503_(101);
        record.defenseIv = owner.m_217043_().m_188503_(101);
        PalGrowth.write(record, growth);
        // Inside the callback the full error is thrown when the trainer cannot capture or the
        // random id is already taken. A copy of the record is stored in pals, and the id joins the
        // party only while the party is below PARTY_CAPACITY. The species count and research
        // points use addExact, so overflow throws ArithmeticException instead of wrapping.
        boolean party = TrainerData.get(owner.f_8924_).update(owner.m_20148_(), trainer -> {
            if (!trainer.canCapture() || trainer.pals.containsKey(id)) throw error("full");
            boolean inserted = trainer.party.size() < TrainerData.PARTY_CAPACITY;
            trainer.pals.put(id, record.copy());
            if (inserted) trainer.party.add(id);
            trainer.counts.merge(species, 1, Math::addExact);
            trainer.researchPoints = Math.addExact(trainer.researchPoints, 1L);
            return inserted;
        });
        return new Grant(id, party, species, growth);
    }

    /** Sets a pal's growth unless its record is missing or reserved. */
    public static UUID setGrowth(ServerPlayer owner, String reference, double percent) {
        PalAdminService.requireIdle(owner);
        double value = growth(percent);
        UUID id = PalAdminService.resolve(owner, reference);
        // The snapshot is only read to check that the record exists and is not reserved by the
        // recovery journal; the write itself goes through PalGrowth.set.
        TrainerData.PalRecord record = TrainerData.get(owner.f_8924_).snapshot(owner.m_20148_()).pals.get(id);
        if (record == null || PalRecoveryJournal.reserved(record)) throw error("reserved");
        PalGrowth.set(owner, id, value);
        return id;
    }

    /** Gives every egg and an incubator, returning the number of stacks given. */
    public static int kit(ServerPlayer owner) {
        for (String key : BreedingRegistry.EGG_KEYS) BreedingItems.give(owner, BreedingItems.egg(key, ""));
        BreedingItems.give(owner, new ItemStack(BreedingItems.item("incubator")));
        // The returned count is computed as the number of egg keys plus one incubator stack, not
        // taken from what give did.
        return BreedingRegistry.EGG_KEYS.size() + 1;
    }

    /** Places an egg nest at the position, saving the breeding data when it was placed. */
    public static boolean spawn(ServerPlayer owner, BlockPos pos, String egg) {
        boolean placed = BreedingNests.placeAt(owner.m_284548_(), pos, egg);
        // Breeding data is flushed only when a nest was actually placed.
        if (placed) BreedingWorldData.flush(owner.f_8924_);
        return placed;
    }

    /** Finishes incubation of nests within the radius in the owner's dimension; unloaded ones get a finish request. */
    public static int finish(ServerPlayer owner, double radius) {
        // Radius must be finite and within 0 to 1000, and it is compared squared with the squared
        // distance to the owner; radius 10 accepts nests at squared distance up to 100.
        if (!Double.isFinite(radius) || radius < 0 || radius > 1000) throw error("radius");
        int count = 0;
        BreedingWorldData data = BreedingWorldData.get(owner.f_8924_);
        String dimension = owner.m_9236_().m_46472_().m_135782_().toString();
        // Iterates over a copy of the incubators, so the loop does not depend on the map staying
        // unchanged while nests are finished.
        for (BreedingWorldData.Nest entry : new ArrayList<>(data.incubators.values())) {
            if (!entry.dimension().equals(dimension)
                    || entry.pos().m_203202_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_()) > radius * radius) continue;
            // Chunk coordinates come from shifting the block x and z right by 4, so block 35 lies
            // in chunk 2.
            if (!owner.m_284548_().m_7726_().m_5563_(entry.pos().m_123341_() >> 4,
                    entry.pos().m_123343_() >> 4)) {
                // Chunk not loaded: record a finish request for the current cycle.
                if (entry.cycle() != null && !entry.ready()
                        && !entry.cycle().equals(data.finishRequests.get(entry.key()))) {
                    // A request is stored and counted only when it is new: nests with no cycle,
                    // nests already ready, or nests already holding a request for this cycle are
                    // skipped, so repeated runs do not inflate the count.
                    data.finishRequests.put(entry.key(), entry.cycle());
                    count++;
                }
                continue;
            }
            // In a loaded chunk any pending request is dropped and the nest is finished directly,
            // but only when it holds an egg that is not ready yet.
            if (owner.m_284548_().m_7702_(entry.pos()) instanceof BreedingBlockEntity nest
                    && !nest.egg().isEmpty() && !nest.ready()) {
                data.finishRequests.remove(entry.key());
                nest.finish();
                count++;
            }
        }
        // Flushes only when at least one nest was finished or requested.
        if (count > 0) BreedingWorldData.flush(owner.f_8924_);
        return count;
    }

    /**
     * Returned rather than thrown, so callers write throw error(...) and the compiler treats that
     * branch as ending there.
     */
    static IllegalArgumentException error(String key) {
        return new IllegalArgumentException("breeding.palforge.admin.error." + key);
    }
}
