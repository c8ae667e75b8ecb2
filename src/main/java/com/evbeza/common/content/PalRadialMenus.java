/*
 * Builds the owner's radial action menu for a pal and carries out its return, party, details,
 * maturation and ride buttons. open checks the click, captures a Context of owner, record id,
 * entity id, generation and dimension, and builds buttons from one trainer snapshot. Every button
 * callback calls live again with that captured context before it acts. A click made after the pal
 * moved away, changed generation, changed state or was reserved therefore fails with
 * evbeza.radial.stale instead of acting on another record. move shifts the record between party
 * and storage through the base, collection and trainer-data services.
 */
package com.evbeza.common.content;

import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.breeding.BreedingWorldData;
import com.evbeza.common.breeding.PalGrowth;
import com.evbeza.common.collection.PalCollectionService;
import com.evbeza.common.collection.PalDisplayNames;
import com.evbeza.common.collection.PalRecoveryJournal;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalDeerRules;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.merchant.MerchantTradeService;
import com.evbeza.common.player.PalDeerMountService;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalJetragonMountService;
import com.evbeza.common.player.PalWeaponMountService;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public final class PalRadialMenus {
    private PalRadialMenus() {}

    /**
     * owner and actor are the player and entity UUIDs, pal is the record id. Together with
     * generation and dimension they are fixed at open time, and every later live call compares
     * against them.
     */
    private record Context(UUID owner, UUID pal, UUID actor, int generation, String dimension) {}

    public static boolean open(ServerPlayer player, PalEntity pal, InteractionHand hand) {
        // The menu opens only for a main-hand click with an empty hand, by the owner, on a pal
        // that has a record id, by a non-spectator, and while neither the player nor the pal rides
        // or is ridden. Any failed check returns false rather than throwing.
        if (pal == null || hand != InteractionHand.MAIN_HAND || !player.m_21120_(hand).m_41619_()
                || !player.m_20148_().equals(pal.getOwnerUUID())
                || pal.getPalId() == null || player.m_5833_()
                || player.m_20159_() || pal.m_20159_() || pal.m_20160_()) {
            return false;
        }
        var context = new Context(player.m_20148_(), pal.getPalId(), pal.m_20148_(),
                pal.getPalGeneration(), player.m_9236_().m_46472_().m_135782_().toString());
        TrainerData.PalRecord target;
        // live throws IllegalStateException for every mismatch, so a stale pal at open time simply
        // yields no menu.
        try {
            target = live(player, context);
        } catch (IllegalStateException staleProjection) {
            return false;
        }
        // This snapshot is read once, so the party button's availability is fixed when the menu
        // opens. A later change is caught only by the checks inside move.
        var trainer = TrainerData.get(player.f_8924_).snapshot(player.m_20148_());
        var view = new PalFeatureMenus.View();
        view.button(4, "gui/menus/radial_icon_details", PalDisplayNames.of(target), null, PalGrowth.description(target));
        // The header stack in slot 4 carries the species path, the record name and the growth
        // fraction as NBT under EvbezaUi.
        CompoundTag header = view.slots.m_8020_(4).m_41698_("EvbezaUi");
        header.m_128359_("species", pal.getSpeciesId().m_135815_());
        header.m_128359_("name", target.name);
        header.m_128350_("growth", (float) PalGrowth.value(target));
        // Return calls move with party false and then closes the menu. If move throws, the close
        // call is skipped.
        view.button(20, "gui/menus/radial_icon_return", Component.m_237115_("evbeza.radial.return"), (owner, clicked) -> {
            move(owner, context, false); owner.m_6915_();
        });
        // For a pal already in the party the action is null, so that button gets no click action.
        view.button(22, "gui/menus/radial_icon_party", Component.m_237115_("evbeza.radial.party"),
                trainer.party.contains(target.id) ? null : (owner, clicked) -> {
                    move(owner, context, true); owner.m_6915_();
                });
        view.button(24, "gui/menus/radial_icon_details", Component.m_237115_("evbeza.radial.details"), (owner, clicked) -> {
            // The details screen opens with target.id captured at open time, after live confirms
            // the record still matches.
            live(owner, context); PalToolMenus.openPalDetails(owner, hand, target.id);
        });
        // Slot 26 holds a maturation button for babies and otherwise a ride button for the
        // mountable species. Any other pal gets nothing in that slot.
        if (PalGrowth.isBaby(target)) {
            view.button(26, "gui/menus/radial_icon_maturation",
                    Component.m_237110_("evbeza.radial.maturation", (int) (PalGrowth.value(target) * 100)), (owner, clicked) -> {
                var record = live(owner, context);
                var detail = new PalFeatureMenus.View();
                var breeding = BreedingWorldData.get(owner.f_8924_);
                // Remaining minutes are ceil((1 - growth) * growthMinutes). For example, growth
                // 0.25 with 60 minutes gives 45, and growth 0.99 gives ceil(0.6) = 1.
                detail.button(4, "gui/menus/radial_icon_maturation", PalDisplayNames.of(record), null,
                        PalGrowth.description(record), Component.m_237110_("evbeza.radial.growth_time",
                                (int) Math.ceil((1 - PalGrowth.value(record)) * breeding.growthMinutes)),
                        Component.m_237115_(breeding.growthPaused ? "evbeza.radial.growth_paused" : "evbeza.radial.growth_online"));
                detail.button(45, "gui/menus/arrow", Component.m_237115_("evbeza.menu.back"), (server, ignored) -> {
                    // Back reopens the radial menu on the entity found by its UUID, and open
                    // applies all of its own checks again.
                    live(server, context); open(server, (PalEntity) server.m_284548_().m_8791_(context.actor), hand);
                });
                detail.show(owner, hand, "generic", PalDisplayNames.of(record));
            });
        } else if (PalElphidranMountService.species(pal) || PalJetragonMountService.species(pal)
                || PalWeaponMountService.species(pal) || PalDeerRules.species(pal.getSpeciesId().m_135815_())) {
            view.button(26, "gui/menus/radial_icon_maturation", Component.m_237115_("evbeza.radial.ride"), (owner, clicked) -> {
                live(owner, context);
                var partner = (PalEntity) owner.m_284548_().m_8791_(context.actor);
                // The mount services are tried in order and stop at the first that mounts. The
                // menu closes only when one of them succeeds.
                if (PalElphidranMountService.mount(owner, partner, hand) || PalJetragonMountService.mount(owner, partner, hand)
                        || PalWeaponMountService.mount(owner, partner, hand) || PalDeerMountService.mount(owner, partner, hand)) {
                    owner.m_6915_();
                }
            });
        }
        view.show(player, hand, "radial", PalDisplayNames.of(target));
        return true;
    }

    /**
     * Returns the pal record only while it still matches the context and otherwise throws
     * evbeza.radial.stale. The player must be alive and in the same dimension. The pal entity
     * must be loaded and within 6 blocks (squared distance 36), in line of sight, and on neither
     * side of a ride. The record must carry the same generation and entity id, must not be
     * reserved, and must be in state ACTIVE or BASE.
     */
    private static TrainerData.PalRecord live(ServerPlayer player, Context context) {
        // The player's liveness, identity and dimension are checked before the entity is looked
        // up.
        if (!player.m_6084_() || !context.owner.equals(player.m_20148_())
                || !context.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            throw stale();
        }
        Entity entity = player.m_284548_().m_8791_(context.actor);
        if (!(entity instanceof PalEntity pal) || !pal.m_6084_() || pal.m_213877_()
                || !context.pal.equals(pal.getPalId()) || !context.owner.equals(pal.getOwnerUUID())
                || pal.getPalGeneration() != context.generation || player.m_20280_(pal) > 36
                || !player.m_142582_(pal) || pal.m_20159_() || pal.m_20160_()) {
            throw stale();
        }
        // The record comes from a fresh snapshot keyed by record id, so a reservation or state
        // change made since open is seen here.
        var target = TrainerData.get(player.f_8924_).snapshot(player.m_20148_()).pals.get(context.pal);
        if (target == null || PalRecoveryJournal.reserved(target) || target.generation != context.generation
                || !context.actor.equals(target.entityId)
                || (target.state != TrainerData.State.ACTIVE && target.state != TrainerData.State.BASE)) {
            throw stale();
        }
        return target;
    }

    /**
     * The steps run in a fixed order: the merchant idle check, then revalidation, then the
     * capacity checks, then detaching the pal from its base or the world, and finally the party
     * change.
     */
    private static void move(ServerPlayer player, Context context, boolean party) {
        MerchantTradeService.requireIdle(player);
        var target = live(player, context);
        var trainerData = TrainerData.get(player.f_8924_);
        var trainer = trainerData.snapshot(player.m_20148_());
        // Adding to the party fails when the party is at capacity, already holds the pal, or the
        // record has zero or lower health or is FAINTED.
        if (party && (trainer.party.size() >= TrainerData.PARTY_CAPACITY || trainer.party.contains(target.id)
                || target.healthRatio <= 0 || target.state == TrainerData.State.FAINTED)) {
            throw new IllegalStateException("evbeza.radial.party_unavailable");
        }
        // Returning the pal to storage fails once storage is at capacity, before anything is
        // detached.
        if (!party && trainer.storageCount() >= TrainerData.STORAGE_CAPACITY) {
            throw new IllegalStateException("evbeza.presets.error.storage_full");
        }
        // A base worker is retired and an ACTIVE pal is recalled. Any other record is left as it
        // is.
        if (target.assignedToBase) {
            PalBaseService.retireStoredWorker(player, target.id);
        } else if (target.state == TrainerData.State.ACTIVE) {
            PalCollectionService.recall(player, target.id);
        }
        // The snapshot is read again because retiring or recalling may have changed the record.
        // moveParty receives the revision of this fresh snapshot.
        var updated = trainerData.snapshot(player.m_20148_());
        // When returning a pal that is not in the party, there is nothing to move and moveParty is
        // skipped.
        if (party || updated.party.contains(target.id)) {
            trainerData.moveParty(player.m_20148_(), target.id, party, updated.revision);
        }
    }

    /**
     * The exception is returned rather than thrown, so callers write throw stale() and the
     * compiler sees the branch end.
     */
    private static IllegalStateException stale() {
        return new IllegalStateException("evbeza.radial.stale");
    }
}
