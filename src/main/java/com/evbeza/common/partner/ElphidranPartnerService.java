/*
 * Applies two party-partner effects on the server side. fireDamage reduces damage from four
 * specific damage types when the victim acts for a player whose party holds an elphidran_aqua.
 * deathBonus drops extra scaled items when a wild pal is killed by, or by a pal of, a player whose
 * party holds an elphidran. Both resolve the acting player through trainer and gate on inParty.
 * deathBonus also claims the victim's UUID in PalPartnerLootData, so each death pays out at most
 * once.
 */
package com.evbeza.common.partner;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ElphidranPartnerService {
    private ElphidranPartnerService() {
    }

    public static boolean inParty(ServerPlayer player, String species) {
        // The species is compared against the "palforge:"-prefixed id. Base-assigned pals and any
        // state other than STORED, ACTIVE or FAINTED don't count, so a fainted party member still
        // grants the effect.
        TrainerData.Trainer trainer = TrainerData.get(player.f_8924_).snapshot(player.m_20148_());
        return trainer.party.stream().anyMatch(id -> {
            TrainerData.PalRecord pal = trainer.pals.get(id);
            return pal != null && ("palforge:" + species).equals(pal.species) && !pal.assignedToBase
                    && (pal.state == TrainerData.State.STORED || pal.state == TrainerData.State.ACTIVE
                    || pal.state == TrainerData.State.FAINTED);
        });
    }

    // Resolves the player a living entity acts for: the player itself, or the owner of an active party pal.
    private static ServerPlayer trainer(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return player.m_6084_() && !player.m_5833_() ? player : null;
        if (!(entity instanceof PalEntity pal)) return null;
        // A pal stands for its owner only if it is owned, not a base worker, in carry mode 0, not
        // being captured, and attached to a server.
        if (pal.getOwnerUUID() == null || !pal.m_6084_() || pal.m_213877_() || pal.isBaseWorker()
                || pal.getCarryMode() != 0 || PalCaptureService.isCapturing(pal) || pal.m_20194_() == null) {
            return null;
        }
        ServerPlayer player = pal.m_20194_().m_6846_().m_11259_(pal.getOwnerUUID());
        // The owner must be online, in the pal's level, and TrainerData must confirm that this
        // entity's id, generation and UUID are the active projection of that party pal; otherwise
        // the result is null.
        return player != null && player.m_6084_() && !player.m_5833_()
                && player.m_9236_() == pal.m_9236_()
                && TrainerData.get(player.f_8924_).isPartyActiveProjection(
                player.m_20148_(), pal.getPalId(), pal.getPalGeneration(), pal.m_20148_()) ? player : null;
    }

    public static float fireDamage(LivingEntity victim, DamageSource source, float amount) {
        boolean fire = source.m_276093_(DamageTypes.f_268631_)
                || source.m_276093_(DamageTypes.f_268468_)
                || source.m_276093_(DamageTypes.f_268546_)
                || source.m_276093_(DamageTypes.f_268434_);
        // Client-side calls, non-finite amounts, zero or negative amounts, and sources outside the
        // four types all pass through unchanged.
        if (victim.m_9236_().f_46443_ || !Float.isFinite(amount) || amount <= 0 || !fire) return amount;
        ServerPlayer owner = trainer(victim);
        // The self check applies only when the victim is a ServerPlayer; a player for whom m_7500_
        // is true keeps the full amount.
        if (owner == null || victim instanceof ServerPlayer self && self.m_7500_()
                || !inParty(owner, "elphidran_aqua")) return amount;
        if (ElphidranData.extinguishes()) victim.m_20095_();
        // Example: 10 damage with fireReduction 0.25 gives 10 × 0.75 = 7.5.
        return (float) (amount * (1.0 - ElphidranData.fireReduction()));
    }

    public static void deathBonus(PalEntity victim, DamageSource source) {
        // Only an untamed, ownerless pal that is not being captured and for which m_6084_ is false
        // qualifies.
        if (victim.m_9236_().f_46443_ || victim.m_6084_() || victim.isTame() || victim.getOwnerUUID() != null
                || PalCaptureService.isCapturing(victim) || victim.m_20194_() == null) return;
        List<ElphidranData.Drop> drops = ElphidranData.drops(victim.getSpeciesId().toString());
        if (drops.isEmpty() || !(source.m_7639_() instanceof LivingEntity attacker)) return;
        ServerPlayer owner = trainer(attacker);
        double range = ElphidranData.range();
        // Distances are compared squared, so a range of 32 means 1024. claim runs last, so the
        // UUID is recorded only after every other check passes; a false claim stops all drops for
        // this death.
        if (owner == null || owner.m_9236_() != victim.m_9236_() || attacker.m_9236_() != victim.m_9236_()
                || owner.m_20280_(victim) > range * range || attacker.m_20280_(victim) > range * range
                || !inParty(owner, "elphidran")
                || !PalPartnerLootData.claim(owner.f_8924_, victim.m_20148_())) return;
        for (ElphidranData.Drop drop : drops) {
            // A chance of 1 or more always drops. Otherwise a roll at or above the chance skips
            // the row, so 0.4 drops on rolls below 0.4.
            if (drop.chance() < 1.0 && victim.m_217043_().m_188500_() >= drop.chance()) continue;
            // base is uniform over min..max inclusive: min 1 and max 3 gives 1 + nextInt(3), which
            // is 1 to 3.
            int base = drop.minimum() + (drop.maximum() > drop.minimum()
                    ? victim.m_217043_().m_188503_(drop.maximum() - drop.minimum() + 1) : 0);
            double expected = base * ElphidranData.darkBonus();
            // The fractional part of the scaled count is rolled as a chance for one extra item.
            int count = (int) Math.floor(expected);
            // Example: base 3 with a bonus of 1.5 gives expected 4.5, so count is 4, plus one more
            // on a roll below 0.5.
            if (expected > count && victim.m_217043_().m_188500_() < expected - count) count++;
            ResourceLocation item = new ResourceLocation(drop.item());
            // Item ids missing from the registry, and counts of zero, are skipped without error.
            if (count > 0 && BuiltInRegistries.f_257033_.m_7804_(item)) {
                victim.m_5552_(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(item), count), 0.15F);
            }
        }
    }
}
