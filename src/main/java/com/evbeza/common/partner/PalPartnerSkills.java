/*
 * Loads the Katress partner data once from a bundled JSON file and uses it to apply partner
 * effects on the server. The data must have schema 1 and runtimeRank 1, and the readers below
 * always take index 0 of their arrays. hasKatress checks whether the player's party has a usable
 * Katress, and both the sphere-recovery roll and the neutral drop bonus depend on it. For the drop
 * bonus, deathBonus asks trainer() which player earned the kill, then makes a one-time claim
 * through PalPartnerLootData, then rolls the boosted drops. anubisOwnerDamage is separate: it
 * scales the owner's damage when a qualifying Anubis is nearby.
 */
package com.evbeza.common.partner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class PalPartnerSkills {
    /**
     * If load() throws, class initialization fails and every later use of this class fails as
     * well.
     */
    private static final JsonObject DATA = load();

    private PalPartnerSkills() {
    }

    private static JsonObject load() {
        try (var input = PalPartnerSkills.class.getResourceAsStream("/assets/palforge/partner/katress.json")) {
            if (input == null) throw new IllegalStateException("Missing Katress partner contract");
            var data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (data.get("schema").getAsInt() != 1 || data.get("runtimeRank").getAsInt() != 1) {
                throw new IllegalStateException("Unsupported Katress partner schema/rank");
            }
            return data;
        } catch (Exception failure) {
            throw new IllegalStateException("Could not load Katress partner sources", failure);
        }
    }

    /**
     * Party ids with no matching record are skipped, and the species must match "palforge:katress"
     * exactly.
     */
    public static boolean hasKatress(ServerPlayer player) {
        var trainer = TrainerData.get(player.f_8924_).snapshot(player.m_20148_());
        return trainer.party.stream().anyMatch(id -> {
            TrainerData.PalRecord pal = trainer.pals.get(id);
            return pal != null && "palforge:katress".equals(pal.species) && !pal.assignedToBase
                    && pal.state != TrainerData.State.BASE;
        });
    }

    public static float anubisOwnerDamage(ServerPlayer player, float amount) {
        // The test !(amount > 0.0f) also rejects NaN, so zero, negative, NaN and infinite amounts
        // are all returned unchanged.
        if (!(amount > 0.0f) || !Float.isFinite(amount) || player.m_5833_()) return amount;
        var data = TrainerData.get(player.f_8924_);
        for (UUID id : data.activePartyEntityIds(player.m_20148_())) {
            Entity actor = player.m_284548_().m_8791_(id);
            // Skip stale entity IDs and any pal that is not a nearby, active
            // party projection of this owner.
            if (!(actor instanceof PalEntity pal) || !"anubis".equals(pal.getSpeciesId().m_135815_())
                    || !pal.m_6084_() || pal.m_213877_() || pal.isBaseWorker() || pal.m_20159_()
                    || pal.getCarryMode() != 0 || PalCaptureService.isCapturing(pal)
                    || player.m_20280_(pal) > 24.0 * 24.0
                    || !player.m_20148_().equals(pal.getOwnerUUID())
                    || !data.isPartyActiveProjection(player.m_20148_(), pal.getPalId(),
                    pal.getPalGeneration(), pal.m_20148_())) continue;
            // The first qualifying Anubis returns at once, so several Anubis in the party do not
            // stack. For example, 10 damage with an owner bonus of 0.25 becomes 12.5.
            return (float) (amount * (1.0 + RosterPartnerData.anubisOwnerBonus()));
        }
        return amount;
    }

    public static boolean recoverConsumedSphere(ServerPlayer player) {
        // The conditions short-circuit from left to right, so a random draw is made only when the
        // player checks pass and a Katress is present.
        return !player.m_5833_() && !player.m_150110_().f_35937_ && hasKatress(player)
                && player.m_217043_().m_188500_() < DATA.getAsJsonArray("sphereRecovery").get(0).getAsDouble();
    }

    /**
     * Picks the player to credit for a kill, or returns null. A player attacker counts directly if
     * m_6084_ is true. A pal attacker counts only if it is owned, has a pal id, is not being
     * captured or working at a base, and its owner is online, passes m_6084_, and holds it as the
     * current record in the party.
     */
    private static ServerPlayer trainer(DamageSource source, PalEntity victim) {
        if (source.m_7639_() instanceof ServerPlayer player) {
            return player.m_6084_() ? player : null;
        }
        if (!(source.m_7639_() instanceof PalEntity attacker) || attacker.getOwnerUUID() == null
                || !attacker.m_6084_() || attacker.m_213877_()
                || PalCaptureService.isCapturing(attacker) || attacker.isBaseWorker()
                || attacker.getPalId() == null) {
            return null;
        }
        ServerPlayer player = victim.m_20194_().m_6846_().m_11259_(attacker.getOwnerUUID());
        if (player == null || !player.m_6084_()) return null;
        var trainer = TrainerData.get(player.f_8924_).snapshot(player.m_20148_());
        TrainerData.PalRecord record = trainer.pals.get(attacker.getPalId());
        // The attacker must be the owner's current, active party projection of this record.
        if (record == null || !trainer.party.contains(record.id)
                || record.state != TrainerData.State.ACTIVE || record.assignedToBase
                || record.generation != attacker.getPalGeneration()
                || !attacker.m_20148_().equals(record.entityId)
                || victim.m_20280_(attacker) > 32.0 * 32.0) return null;
        return player;
    }

    public static void deathBonus(PalEntity victim, DamageSource source) {
        if (victim.m_9236_().f_46443_ || victim.isTame() || victim.getOwnerUUID() != null
                || PalCaptureService.isCapturing(victim) || victim.m_20194_() == null) return;
        // Drop rows are keyed by the full species id string, so any species not listed gets no
        // bonus.
        JsonObject row = DATA.getAsJsonObject("neutralDrops").getAsJsonObject(victim.getSpeciesId().toString());
        if (row == null) return;
        ServerPlayer player = trainer(source, victim);
        if (player == null || player.m_5833_() || player.m_9236_() != victim.m_9236_()
                || player.m_20280_(victim) > 32.0 * 32.0 || !hasKatress(player)
                || !PalPartnerLootData.claim(player.f_8924_, victim.m_20148_())) return;
        double bonus = DATA.getAsJsonArray("dropBonus").get(0).getAsDouble();
        for (JsonElement value : row.getAsJsonArray("drops")) {
            JsonObject drop = value.getAsJsonObject();
            // Each drop entry rolls on its own, and the entry is skipped when the draw is at or
            // above its chance.
            if (victim.m_217043_().m_188500_() >= drop.get("chance").getAsDouble()) continue;
            int min = drop.get("min").getAsInt();
            int max = drop.get("max").getAsInt();
            double rolled = min + victim.m_217043_().m_188503_(max - min + 1);
            // Example: rolled 3 with a bonus of 1.5 gives expected 4.5, so count starts at 4 and
            // becomes 5 when the next draw is below 0.5. A bonus below 1 can drop the count to 0,
            // and that entry is then skipped.
            double expected = rolled * bonus;
            // The fractional part of the scaled count becomes the chance of one extra item.
            int count = (int) Math.floor(expected);
            if (victim.m_217043_().m_188500_() < expected - count) count++;
            if (count <= 0) continue;
            var item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(drop.get("itemId").getAsString()));
            // Each drop entry that passes spawns one stack of the computed count at the victim.
            victim.m_19983_(new ItemStack(item, count));
        }
    }
}
