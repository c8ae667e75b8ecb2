/*
 * Runs pal courtship, pairing, egg laying, baby receipts and hatching for a server. A player's
 * interaction with a held item puts an owned pal into a timed love state and, if a loved pal of
 * the same owner is close enough, starts a pair at once. The tick, whose main work runs every 20
 * ticks, counts down love and rest, matches leftover lovers, advances pairs and drops an egg once
 * a pair's progress reaches its need. Baby items carry a ticket UUID kept in BreedingWorldData.
 * baby creates or checks that ticket, queueDelivery and deliverPending hand the item over, and
 * hatch redeems it through BreedingHatchPlan, which calls back into a Store to reserve, commit and
 * retire the ticket.
 */
package com.evbeza.common.breeding;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.merchant.MerchantData;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PalBreedingService {
    /**
     * Key of the compound inside a trainer's features that maps hatched receipt ids to whether the
     * new pal went to the party; commit writes an entry and redeem removes it after the egg is
     * used up.
     */
    private static final String CLAIMS = "breedingClaims";
    private static final Logger LOGGER = LoggerFactory.getLogger(PalBreedingService.class);
    /**
     * Game time of the last logged tick failure, with MIN_VALUE meaning nothing has been logged
     * yet; being static, it lasts as long as the class stays loaded.
     */
    private static long lastReportedTick = Long.MIN_VALUE;
    private PalBreedingService() {
    }

    public static boolean reserved(TrainerData.PalRecord pal) { return PalDeathRecovery.reserved(pal); }
    /**
     * A pal counts as trade reserved only when its owner has an open merchant journal whose palId
     * is this pal; no journal means not reserved.
     */
    public static boolean tradeReserved(MinecraftServer server, UUID owner, UUID pal) {
        MerchantData.Journal journal = MerchantData.get(server).journal(owner);
        return journal != null && pal.equals(journal.palId);
    }
    /**
     * The owner is busy while any merchant journal is open or a capture is running; redeem refuses
     * to hatch in that state.
     */
    public static boolean ownerBusy(MinecraftServer server, UUID owner) {
        return MerchantData.get(server).journal(owner) != null || PalCaptureService.isOwnerBusy(owner);
    }

    /**
     * Any RuntimeException from courtship is logged, the player sees "save_pending", and FAIL is
     * returned so the use is not handed on to other handlers.
     */
    public static InteractionResult interact(ServerPlayer player, PalEntity pal, InteractionHand hand) {
        try {
            return court(player, pal, hand);
        } catch (RuntimeException error) {
            failure(player, "courtship", error);
            return InteractionResult.FAIL;
        }
    }

    private static InteractionResult court(ServerPlayer player, PalEntity pal, InteractionHand hand) {
        // PASS lets other handlers act when the held item is not the courtship item; off-hand use
        // of that item fails outright.
        if (!player.m_21120_(hand).m_150930_(Items.f_42502_)) return InteractionResult.PASS;
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.FAIL;
        BreedingWorldData data = BreedingWorldData.get(player.f_8924_);
        TrainerData.PalRecord self = eligible(player, pal);
        // Each refusal below sends its own message key and returns before the item is consumed or
        // any state changes.
        if (self == null) { tell(player, "ineligible"); return InteractionResult.FAIL; }
        UUID id = self.id;
        if (paired(data, id)) { tell(player, "paired"); return InteractionResult.FAIL; }
        // Rest is kept in seconds and shown rounded up, so 12.3 seconds left is reported as 13.
        if (data.rest.getOrDefault(id, 0d) > 0d) { tell(player, "resting", (int) Math.ceil(data.rest.get(id))); return InteractionResult.FAIL; }
        if (data.love.containsKey(id)) { tell(player, "already_love"); return InteractionResult.FAIL; }
        if (data.love.size() >= BreedingRules.MAX_LOVE) { tell(player, "full"); return InteractionResult.FAIL; }
        // While requiresFarm is set no new love can start, and the tick also cancels running
        // pairs.
        if (data.requiresFarm) { tell(player, "farm_required"); return InteractionResult.FAIL; }
        // Pick the nearest eligible pal of the same owner that is already in love.
        PalEntity partner = null; BreedingCatalog.Child child = null; double best = Double.POSITIVE_INFINITY;
        // The clicked pal is not in love yet, since that was checked above, so it can never match
        // itself; each candidate must share the owner and level, be within 64 by m_20280_, still
        // be eligible, and the smallest distance wins.
        for (var lover : data.love.entrySet()) {
            if (!lover.getValue().owner.equals(player.m_20148_())) continue;
            PalEntity found = actor(player.f_8924_, player.m_20148_(), lover.getKey());
            if (found == null || found.m_9236_() != pal.m_9236_() || found.m_20280_(pal) > 64d || eligible(player, found) == null) continue;
            if (found.m_20280_(pal) < best) { partner = found; best = found.m_20280_(pal); }
        }
        // The child is resolved from this pal's species and the partner's species, with the
        // player's random source used for any fallback choice.
        if (partner != null) child = BreedingCatalog.INSTANCE.child(self.species, partner.getSpeciesId().toString(), data.fallback, player.m_217043_()::m_188500_);
        if (partner != null && (child == null || child.species().isEmpty())) { tell(player, "missing_child", child == null ? "" : child.intended()); return InteractionResult.FAIL; }
        // Each finished pair adds two rest entries, so rest size plus twice the pairs may not
        // exceed 254; with 250 resting pals, 2 pairs give 254 and pass, while 3 pairs give 256 and
        // are refused.
        if (partner != null && (data.pairs.size() >= BreedingRules.MAX_PAIRS || data.rest.size() + data.pairs.size() * 2 > 254)) { tell(player, "full"); return InteractionResult.FAIL; }
        // The love entry is stored even when a partner was found, because begin then removes both
        // ids from love as it forms the pair.
        data.love.put(id, new BreedingWorldData.Love(player.m_20148_(), BreedingRules.LOVE_SECONDS));
        // The item is kept when the player's abilities flag f_35937_ is set; otherwise one is
        // taken from the hand stack.
        if (!player.m_150110_().f_35937_) player.m_21120_(hand).m_41774_(1);
        player.m_150109_().m_6596_();
        if (partner != null) begin(data, player.m_20148_(), pal, partner, child);
        BreedingWorldData.flush(player.f_8924_); player.f_8924_.m_6846_().m_11302_();
        hearts(pal); tell(player, partner == null ? "love" : "pair_started");
        return InteractionResult.CONSUME;
    }

    /**
     * Builds a Pair and records the dimension as a string so the tick can cancel it if the first
     * pal leaves that dimension; the required time comes from data.pairSeconds, and both ids leave
     * love so no later pass can match them again.
     */
    private static void begin(BreedingWorldData data, UUID owner, PalEntity first, PalEntity second, BreedingCatalog.Child child) {
        BreedingWorldData.Pair pair = new BreedingWorldData.Pair();
        pair.id = UUID.randomUUID(); pair.owner = owner; pair.first = first.getPalId(); pair.second = second.getPalId();
        pair.dimension = first.m_9236_().m_46472_().m_135782_().toString();
        pair.child = child.species(); pair.egg = child.egg(); pair.intended = child.intended(); pair.need = data.pairSeconds;
        data.love.remove(pair.first); data.love.remove(pair.second); data.pairs.put(pair.id, pair); data.m_77762_();
    }

    /**
     * The server tick entry point never throws: failures are caught, so one bad pass cannot stop
     * later ticks.
     */
    public static void tick(MinecraftServer server) {
        try {
            tickInternal(server);
        } catch (RuntimeException error) {
            // Throttle repeated failures to one log entry per 100 ticks.
            var clock = server.m_129783_().m_46467_();
            // Logs when nothing was logged yet, when game time went backwards, or when at least
            // 100 ticks have passed; failures at 1000, 1050 and 1100 log at 1000 and 1100 only.
            if (lastReportedTick == Long.MIN_VALUE || clock < lastReportedTick || clock - lastReportedTick >= 100L) {
                LOGGER.error("Evbeza breeding tick failed; durable receipts retained", error);
                lastReportedTick = clock;
            }
        }
    }

    /**
     * Growth and nests tick every call, while the breeding work below runs only on multiples of 20
     * ticks, so each pass counts as one second of love, rest and pair progress.
     */
    private static void tickInternal(MinecraftServer server) {
        PalGrowth.tick(server);
        BreedingNests.tick(server);
        long clock = server.m_129783_().m_46467_();
        if (clock % 20L != 0L) return;
        BreedingWorldData data = BreedingWorldData.get(server);
        // Pending baby deliveries are retried every pass for receivers who are online, iterating
        // over a copy of the ticket values.
        for (BreedingWorldData.Ticket ticket : new ArrayList<>(data.tickets.values())) {
            if (ticket.deliveryOwner == null || ticket.delivered) continue;
            ServerPlayer receiver = server.m_6846_().m_11259_(ticket.deliveryOwner);
            if (receiver != null) deliverPending(receiver, ticket.id);
        }
        // Worked out before the countdowns run, so a pass that empties the maps still marks the
        // data as changed.
        boolean changed = !data.rest.isEmpty() || !data.love.isEmpty() || !data.pairs.isEmpty();
        // Rest drops by one per pass and the entry is removed at zero or below; 1.5 becomes 0.5,
        // then -0.5 and is removed on the second pass.
        data.rest.replaceAll((id, time) -> time - 1d); data.rest.values().removeIf(time -> time <= 0d);
        for (var row : new ArrayList<>(data.love.entrySet())) {
            PalEntity pal = actor(server, row.getValue().owner, row.getKey());
            // Thanks to short-circuiting, seconds is reduced only for pals that are still present
            // and eligible, and the entry is removed when that reaches zero; survivors show hearts
            // every 40 ticks, which is every other pass.
            if (pal == null || eligible(server, row.getValue().owner, pal) == null || (row.getValue().seconds -= 1d) <= 0d) {
                data.love.remove(row.getKey());
            } else if (clock % 40L == 0L) hearts(pal);
        }
        // Matches lovers left over from courtship: a row removed earlier in this loop returns null
        // from get and is skipped, and the same capacity limits as in court apply.
        for (UUID rowId : new ArrayList<>(data.love.keySet())) {
            BreedingWorldData.Love row = data.love.get(rowId);
            if (row == null || data.requiresFarm || data.pairs.size() >= BreedingRules.MAX_PAIRS || data.rest.size() + data.pairs.size() * 2 > 254) continue;
            ServerPlayer player = server.m_6846_().m_11259_(row.owner);
            PalEntity first = actor(server, row.owner, rowId);
            if (first == null) continue;
            // Only the first same-owner lover in the same level and within 64 is tried; the loop
            // breaks after it whether a pair forms or both lose love, since the loop above already
            // dropped ineligible lovers.
            for (var other : new ArrayList<>(data.love.entrySet())) {
                if (other.getKey().equals(rowId) || !other.getValue().owner.equals(row.owner)) continue;
                PalEntity second = actor(server, row.owner, other.getKey());
                if (second == null || first.m_9236_() != second.m_9236_() || first.m_20280_(second) > 64d) continue;
                BreedingCatalog.Child child = BreedingCatalog.INSTANCE.child(first.getSpeciesId().toString(), second.getSpeciesId().toString(), data.fallback, first.m_217043_()::m_188500_);
                if (child == null || child.species().isEmpty()) {
                    data.love.remove(rowId); data.love.remove(other.getKey());
                    if (player != null) tell(player, "missing_child", child == null ? "" : child.intended());
                } else {
                    begin(data, row.owner, first, second, child);
                    if (player != null) tell(player, "pair_started");
                }
                break;
            }
        }
        // A pair is cancelled if either pal is gone or ineligible, they are in different levels,
        // the first has left the recorded dimension, they are more than 256 apart, or a farm is
        // required; that limit is looser than the 64 needed to start.
        for (BreedingWorldData.Pair pair : new ArrayList<>(data.pairs.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(pair.owner);
            PalEntity first = actor(server, pair.owner, pair.first), second = actor(server, pair.owner, pair.second);
            if (first == null || second == null || eligible(server, pair.owner, first) == null || eligible(server, pair.owner, second) == null || first.m_9236_() != second.m_9236_()
                    || !first.m_9236_().m_46472_().m_135782_().toString().equals(pair.dimension) || first.m_20280_(second) > 256d
                    || data.requiresFarm) {
                data.pairs.remove(pair.id); if (player != null) tell(player, "cancelled"); continue;
            }
            // Progress moves forward through BreedingRules.advance with both rate arguments at 1
            // for this one-second pass.
            pair.progress = BreedingRules.advance(pair.progress, pair.need, 1d, 1d).progress();
            if (clock % 40L == 0L) { hearts(first); hearts(second); }
            if (pair.progress < pair.need) continue;
            ServerLevel level = (ServerLevel) first.m_9236_();
            // The egg entity reuses the pair id, so an egg that is already in the world is not dropped twice.
            if (level.m_8791_(pair.id) == null) {
                // The egg appears midway between the two pals on x and z, 0.4 above the higher of
                // the two.
                ItemEntity egg = new ItemEntity(level, (first.m_20185_() + second.m_20185_()) / 2d, Math.max(first.m_20186_(), second.m_20186_()) + 0.4d, (first.m_20189_() + second.m_20189_()) / 2d, BreedingItems.egg(pair.egg, pair.child));
                egg.m_20084_(pair.id); egg.m_32060_();
                // If the level will not accept the egg, the pair stays at full progress and
                // spawning is tried again next pass.
                if (!level.m_7967_(egg)) continue;
            }
            // Both parents rest for REST_SECONDS and the pair is dropped, and the data is flushed
            // for each egg so a laid egg is not lost.
            data.rest.put(pair.first, BreedingRules.REST_SECONDS); data.rest.put(pair.second, BreedingRules.REST_SECONDS); data.pairs.remove(pair.id);
            level.m_5594_(null, first.m_20183_(), SoundEvents.f_11752_, SoundSource.NEUTRAL, 0.8f, 1.1f);
            // A non-empty intended species means the catalog gave a fallback child, so the
            // fallback message names both species.
            if (player != null) tell(player, pair.intended.isEmpty() ? "egg_laid" : "egg_fallback", BreedingItems.speciesName(pair.child), pair.intended);
            BreedingWorldData.flush(server);
        }
        if (changed) data.m_77762_();
        // Every 100 ticks, if m_77764_ reports the data as changed, the storage of the level
        // returned by m_129783_ is written out.
        if (clock % 100L == 0L && data.m_77764_()) server.m_129783_().m_8895_().m_78151_();
    }

    static TrainerData.PalRecord eligible(ServerPlayer player, PalEntity pal) { return eligible(player.f_8924_, player.m_20148_(), pal); }
    /**
     * Returns the trainer record only if the entity passes the live, owner, pal id, capture and
     * trade checks, and the record exists, is not a baby, is not reserved, has health above zero
     * and matches the party or base projection for this entity's generation.
     */
    private static TrainerData.PalRecord eligible(MinecraftServer server, UUID owner, PalEntity pal) {
        if (!pal.m_6084_() || !owner.equals(pal.getOwnerUUID()) || pal.getPalId() == null
                || pal.m_20159_() || pal.m_20160_() || PalCaptureService.isCapturing(pal)
                || tradeReserved(server, owner, pal.getPalId())) return null;
        TrainerData trainers = TrainerData.get(server);
        TrainerData.PalRecord record = trainers.snapshot(owner).pals.get(pal.getPalId());
        return record == null || PalGrowth.isBaby(record) || reserved(record) || record.healthRatio <= 0f
                || !trainers.isPartyActiveProjection(owner, record.id, pal.getPalGeneration(), pal.m_20148_())
                && !trainers.isBaseProjection(owner, record.id, pal.getPalGeneration(), pal.m_20148_()) ? null : record;
    }
    /**
     * Searches every level for the record's entityId and accepts only an entity whose owner, pal
     * id and generation all match, so an outdated copy from an earlier generation is ignored.
     */
    static PalEntity actor(MinecraftServer server, UUID owner, UUID pal) {
        TrainerData.PalRecord record = TrainerData.get(server).snapshot(owner).pals.get(pal);
        if (record == null || record.entityId == null) return null;
        for (ServerLevel level : server.m_129785_())
            if (level.m_8791_(record.entityId) instanceof PalEntity candidate && owner.equals(candidate.getOwnerUUID())
                    && pal.equals(candidate.getPalId()) && record.generation == candidate.getPalGeneration()) {
                return candidate;
            }
        return null;
    }
    /**
     * Linear scan of all pairs, checking both sides.
     */
    private static boolean paired(BreedingWorldData data, UUID pal) {
        return data.pairs.values().stream().anyMatch(row -> row.first.equals(pal) || row.second.equals(pal));
    }
    /**
     * Spawns three particles at the top of the entity's height.
     */
    private static void hearts(PalEntity pal) {
        ((ServerLevel) pal.m_9236_()).m_8767_(ParticleTypes.f_123750_, pal.m_20185_(), pal.m_20186_() + pal.m_20206_(), pal.m_20189_(), 3, 0.3d, 0.2d, 0.3d, 0.01d);
    }

    /**
     * Unknown species throws; a spent ticket yields an empty stack; a new ticket is created within
     * capacity, and a known ticket must keep its species. Calling again with the same arguments
     * returns a fresh item for the same ticket.
     */
    static ItemStack baby(MinecraftServer server, UUID ticket, String species) {
        if (!BreedingCatalog.INSTANCE.known(species)) throw new IllegalArgumentException("Unknown hatch species");
        BreedingWorldData data = BreedingWorldData.get(server);
        if (data.spent.contains(ticket)) return ItemStack.f_41583_;
        BreedingWorldData.Ticket row = data.tickets.get(ticket);
        if (row == null) {
            // Refused when tickets reach MAX_TICKETS or spent plus tickets would reach MAX_SPENT.
            if (data.tickets.size() >= BreedingWorldData.MAX_TICKETS
                    || data.spent.size() + data.tickets.size() >= BreedingWorldData.MAX_SPENT) {
                throw new IllegalStateException("Unclaimed baby capacity reached");
            }
            data.tickets.put(ticket, new BreedingWorldData.Ticket(ticket, species));
        } else if (!row.species.equals(species)) {
            throw new IllegalStateException("Baby receipt species changed");
        }
        BreedingWorldData.flush(server);
        return BreedingItems.baby(ticket, species);
    }

    /**
     * A delivery owner can be set only once, so a second call for the same ticket returns false;
     * the row exists here because baby succeeded.
     */
    static boolean queueDelivery(ServerPlayer player, UUID ticket, String species) {
        if (baby(player.f_8924_, ticket, species).m_41619_()) return false;
        BreedingWorldData.Ticket row = BreedingWorldData.get(player.f_8924_).tickets.get(ticket);
        if (row.deliveryOwner != null) return false;
        row.deliveryOwner = player.m_20148_();
        BreedingWorldData.flush(player.f_8924_);
        return true;
    }

    /**
     * Marks the ticket delivered only once the player holds a pal_cria item with this ticket; if
     * the inventory is full or adding fails, it stays pending and the tick tries again.
     */
    static void deliverPending(ServerPlayer player, UUID ticket) {
        BreedingWorldData.Ticket row = BreedingWorldData.get(player.f_8924_).tickets.get(ticket);
        if (row == null || row.delivered || !player.m_20148_().equals(row.deliveryOwner)) return;
        // Only give a new item when the player does not already hold one for this ticket.
        boolean present = false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack candidate = player.m_150109_().m_8020_(i);
            CompoundTag tag = candidate.m_41737_("EvbezaBreeding");
            if (!candidate.m_150930_(BreedingItems.item("pal_cria")) || tag == null
                    || !tag.m_128403_("ticket") || !tag.m_128342_("ticket").equals(ticket)) continue;
            present = true;
            break;
        }
        if (!present) {
            // A negative free-slot result means there is no room.
            if (player.m_150109_().m_36062_() < 0) return;
            if (!player.m_150109_().m_36054_(BreedingItems.baby(ticket, row.species))) return;
        }
        player.m_150109_().m_6596_();
        player.f_8924_.m_6846_().m_11302_();
        row.delivered = true;
        BreedingWorldData.flush(player.f_8924_);
    }

    /**
     * Committed means the ticket is already spent or has been given a delivery owner.
     */
    static boolean deliveryCommitted(MinecraftServer server, UUID ticket) {
        BreedingWorldData data = BreedingWorldData.get(server);
        BreedingWorldData.Ticket row = data.tickets.get(ticket);
        return data.spent.contains(ticket) || row != null && row.deliveryOwner != null;
    }

    /**
     * Any RuntimeException is logged, the player sees "save_pending", and false is returned with
     * the receipt left in place.
     */
    public static boolean hatch(ServerPlayer player, ItemStack egg) {
        try {
            return redeem(player, egg);
        } catch (RuntimeException error) {
            failure(player, "hatching", error);
            return false;
        }
    }

    private static boolean redeem(ServerPlayer player, ItemStack egg) {
        CompoundTag tag = egg.m_41737_("EvbezaBreeding");
        if (tag == null || !tag.m_128403_("ticket")) { tell(player, "invalid_baby"); return false; }
        UUID ticket = tag.m_128342_("ticket");
        BreedingWorldData data = BreedingWorldData.get(player.f_8924_);
        BreedingWorldData.Ticket row = data.tickets.get(ticket);
        // An unowned ticket may be redeemed by anyone; once reserve sets an owner, only that
        // player passes, and the egg's species tag must match the ticket.
        if (data.spent.contains(ticket) || row == null || row.owner != null && !row.owner.equals(player.m_20148_())
            || !row.species.equals(tag.m_128461_("species"))) { tell(player, "invalid_baby"); return false; }
        if (ownerBusy(player.f_8924_, player.m_20148_())) { tell(player, "busy"); return false; }
        TrainerData trainers = TrainerData.get(player.f_8924_);
        BreedingHatchPlan.Result result = BreedingHatchPlan.execute(player.m_20148_(), ticket, row.species,
                new BreedingHatchPlan.Store() {
                    // Spent or unknown tickets have no receipt.
                    @Override public BreedingHatchPlan.Receipt receipt(UUID id) {
                        BreedingWorldData.Ticket found = data.tickets.get(id);
                        return found == null || data.spent.contains(id) ? null
                                : new BreedingHatchPlan.Receipt(found.owner, found.species);
                    }
                    @Override public boolean hasClaim(UUID owner, UUID id) {
                        CompoundTag claims = trainers.snapshot(owner).features.m_128469_(CLAIMS);
                        return claims.m_128441_(id.toString());
                    }
                    @Override public boolean hasRoom(UUID owner) { return trainers.snapshot(owner).canCapture(); }
                    @Override public void reserve(UUID owner, UUID id) {
                        // Binds the ticket to the redeeming player so that check above rejects
                        // anyone else afterwards.
                        data.tickets.get(id).owner = owner; BreedingWorldData.flush(player.f_8924_);
                    }
                    @Override public boolean commit(UUID owner, UUID id, String species) {
                        // Runs inside the trainer update, so the claim, record, party slot, counts
                        // and research point are written together.
                        return trainers.update(owner, trainer -> {
                            // A stored claim means this receipt was already committed; repeat its placement.
                            CompoundTag claims = trainer.features.m_128469_(CLAIMS);
                            // A stored claim means this receipt was already committed, so its
                            // party flag is returned again instead of creating a second pal.
                            if (claims.m_128441_(id.toString())) return claims.m_128471_(id.toString());
                            if (!trainer.canCapture() || trainer.pals.containsKey(id))
                                throw new IllegalStateException("Collection changed during hatch");
                            TrainerData.PalRecord record = new TrainerData.PalRecord();
                            record.id = id; record.species = species; record.name = ""; record.healthRatio = 1f;
                            // Each IV is drawn separately with m_188503_(101).
                            record.hpIv = player.m_217043_().m_188503_(101);
                            record.attackIv = player.m_217043_().m_188503_(101);
                            record.defenseIv = player.m_217043_().m_188503_(101);
                            PalGrowth.write(record, 0d);
                            // The newborn joins the party only if it is below PARTY_CAPACITY, and
                            // otherwise stays in the collection alone.
                            boolean party = trainer.party.size() < TrainerData.PARTY_CAPACITY;
                            trainer.pals.put(id, record); if (party) trainer.party.add(id);
                            trainer.counts.merge(record.species, 1, Integer::sum); trainer.researchPoints += 1L;
                            claims.m_128379_(id.toString(), party); trainer.features.m_128365_(CLAIMS, claims);
                            return party;
                        });
                    }
                    // Moving the id from tickets to spent makes any copy of the egg invalid for
                    // later redemption.
                    @Override public void retire(UUID id) {
                        data.spent.add(id); data.tickets.remove(id); BreedingWorldData.flush(player.f_8924_);
                    }
                });
        if (result.outcome() != BreedingHatchPlan.Outcome.HATCHED) {
            tell(player, result.outcome() == BreedingHatchPlan.Outcome.FULL ? "collection_full" : "invalid_baby");
            return false;
        }
        // The egg is used up only after a HATCHED outcome.
        egg.m_41774_(1); player.m_150109_().m_6596_(); player.f_8924_.m_6846_().m_11302_();
        // The claim stays until the egg is consumed, so a failure before this point replays the
        // stored placement; the features key is dropped once no claims remain.
        trainers.update(player.m_20148_(), trainer -> {
            CompoundTag claims = trainer.features.m_128469_(CLAIMS);
            claims.m_128473_(ticket.toString());
            if (claims.m_128456_()) trainer.features.m_128473_(CLAIMS); else trainer.features.m_128365_(CLAIMS, claims);
            return null;
        });
        tell(player, "hatched", BreedingItems.speciesName(row.species),
                Component.m_237115_("breeding.palforge.destination." + (result.party() ? "party" : "storage")));
        return true;
    }

    /**
     * Stops growth and then flushes breeding data one last time.
     */
    public static void stop(MinecraftServer server) { PalGrowth.stop(server); BreedingWorldData.flush(server); }
    static void failure(ServerPlayer player, String operation, RuntimeException error) {
        LOGGER.error("Evbeza breeding {} failed; receipt retained for reconciliation", operation, error);
        tell(player, "save_pending");
    }
    /**
     * Sends a translated message under the breeding.palforge prefix, passing the given arguments.
     */
    public static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("breeding.palforge." + key, args), true);
    }
}
