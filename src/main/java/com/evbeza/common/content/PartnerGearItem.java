/*
 * Handles using a gear item identified by its id string. On the server, the lifmunk_recoil id goes
 * to its own lifmunk path, and every other id looks up the PalWeaponMountRules rule whose gear
 * equals "palforge:" plus the id. For a matched rule, the item checks PartnerWeaponData, the
 * trainer snapshot's pals and the trainer level, in that order, and calls data.unlock and
 * stack.m_41774_(1) only when all three checks pass. The lifmunk path uses RosterPartnerJournal
 * instead. Once the journal is unlocked, it asks for a roster partner from a matching PalEntity.
 * Before that, it unlocks the journal when the trainer meets the rule level and owns a lifmunk.
 */
package com.evbeza.common.content;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatOrders;
import com.evbeza.common.combat.PartnerWeaponData;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.partner.RosterPartnerData;
import com.evbeza.common.partner.RosterPartnerJournal;
import com.evbeza.common.partner.RosterPartnerService;
import com.evbeza.common.player.PalWeaponMountRules;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class PartnerGearItem extends Item {
   /**
    * Item id without its namespace. Prefixed with "palforge:", it must match the held stack's
    * registry key, and it is also used to find this item's mount rule.
    */
   private final String id;

   public PartnerGearItem(String id, Properties properties) {
      super(properties);
      this.id = id;
   }

   public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.m_21120_(hand);
      // Only the main hand is accepted, and the stack's registry key must equal "palforge:" + id.
      // Anything else returns m_19098_.
      if (hand == InteractionHand.MAIN_HAND && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().equals("palforge:" + this.id)) {
         // When level.f_46443_ is set, the method returns m_19090_ without any checks. All unlock
         // logic runs on the ServerPlayer branch.
         if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
         } else if (player instanceof ServerPlayer server && player.m_6084_() && !player.m_5833_() && !player.m_20159_()) {
            // The lifmunk_recoil id bypasses PalWeaponMountRules entirely and is handled by
            // lifmunk.
            if ("lifmunk_recoil".equals(this.id)) {
               return this.lifmunk(server, stack);
            } else {
               // Takes the first rule whose gear matches. If several rules match, which one wins
               // depends on the iteration order of PalWeaponMountRules.all().values().
               PalWeaponMountRules.Rule rule = PalWeaponMountRules.all()
                  .values()
                  .stream()
                  .filter(candidate -> candidate.gear().equals("palforge:" + this.id))
                  .findFirst()
                  .orElse(null);
               if (rule == null) {
                  return InteractionResultHolder.m_19100_(stack);
               } else {
                  TrainerData.Trainer trainer = TrainerData.get(server.f_8924_).snapshot(player.m_20148_());
                  PartnerWeaponData data = PartnerWeaponData.get(server.f_8924_);
                  Component message;
                  // The checks run in a fixed order, so only the first failing reason is shown:
                  // already unlocked, then no captured pal of "palforge:" + rule.species(), then
                  // trainer level below rule.level(). For example, a trainer at level 9 against a
                  // rule level of 10 gets the level message with 10 as its argument.
                  if (data.unlocked(player.m_20148_(), rule.species())) {
                     message = Component.m_237115_("evbeza.runtime.gear.already");
                  } else if (trainer.pals.values().stream().noneMatch(pal -> pal.species.equals("palforge:" + rule.species()))) {
                     message = Component.m_237115_("evbeza.runtime.gear.capture");
                  } else if (trainer.level() < rule.level()) {
                     message = Component.m_237110_("evbeza.runtime.gear.level", new Object[]{rule.level()});
                  } else {
                     // Requires m_21205_() to be this very stack instance (identity, not equality)
                     // and data.unlock to return true. Only then is one item taken and m_19096_
                     // returned; otherwise the save message is sent.
                     if (player.m_21205_() == stack && data.unlock(player.m_20148_(), rule.species())) {
                        stack.m_41774_(1);
                        player.m_5661_(Component.m_237115_("evbeza.runtime.gear.unlocked"), false);
                        return InteractionResultHolder.m_19096_(stack);
                     }

                     message = Component.m_237115_("evbeza.runtime.gear.save");
                  }

                  // Every outcome that does not unlock sends its message with the flag true and
                  // returns m_19100_, without touching the stack.
                  player.m_5661_(message, true);
                  return InteractionResultHolder.m_19100_(stack);
               }
            }
         } else {
            return InteractionResultHolder.m_19100_(stack);
         }
      } else {
         return InteractionResultHolder.m_19098_(stack);
      }
   }

   /**
    * Runs only on the server, and only for the lifmunk_recoil id. The journal's unlocked state
    * decides between activating an existing lifmunk and unlocking the journal with this item.
    */
   private InteractionResultHolder<ItemStack> lifmunk(ServerPlayer player, ItemStack stack) {
      TrainerData.Trainer trainer = TrainerData.get(player.f_8924_).snapshot(player.m_20148_());
      RosterPartnerData.Rule rule = RosterPartnerData.rule("lifmunk");
      RosterPartnerJournal journal = RosterPartnerJournal.get(player.f_8924_);
      if (journal.unlocked(player.m_20148_())) {
         // Prefer a lifmunk riding the player, then fall back to any companion lifmunk.
         PalEntity lifmunk = player.m_20197_()
            .stream()
            .filter(PalEntity.class::isInstance)
            .map(PalEntity.class::cast)
            .filter(pal -> "lifmunk".equals(pal.getSpeciesId().m_135815_()))
            .filter(pal -> player.m_20148_().equals(pal.getOwnerUUID()))
            .filter(
               pal -> TrainerData.get(player.f_8924_)
                     .isPartyActiveProjection(player.m_20148_(), pal.getPalId(), pal.getPalGeneration(), pal.m_20148_())
            )
            .findFirst()
            .orElseGet(() -> PalCombatOrders.companions(player).stream().filter(pal -> "lifmunk".equals(pal.getSpeciesId().m_135815_())).findFirst().orElse(null));
         // Activation needs a lifmunk to have been found and requestRosterPartner to return true.
         // Otherwise the method returns m_19100_ and keeps the stack.
         boolean activated = lifmunk != null && RosterPartnerService.requestRosterPartner(player, lifmunk.getPalId());
         return activated ? InteractionResultHolder.m_19090_(stack) : InteractionResultHolder.m_19100_(stack);
      } else if (trainer.level() >= rule.level() && !trainer.pals.values().stream().noneMatch(pal -> pal.species.equals("palforge:lifmunk"))) {
         // If unlock returns false, the method returns m_19100_ and the stack is left intact.
         if (!journal.unlock(player.m_20148_())) {
            return InteractionResultHolder.m_19100_(stack);
         } else {
            stack.m_41774_(1);
            player.m_5661_(Component.m_237115_("evbeza.runtime.gear.lifmunk_unlocked"), false);
            return InteractionResultHolder.m_19096_(stack);
         }
      } else {
         // Reached when either gate fails. The message carries rule.level() no matter which gate
         // failed.
         player.m_5661_(Component.m_237110_("evbeza.runtime.gear.lifmunk_gate", new Object[]{rule.level()}), true);
         return InteractionResultHolder.m_19100_(stack);
      }
   }
}
