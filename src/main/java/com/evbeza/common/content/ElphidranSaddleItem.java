package com.evbeza.common.content;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.partner.ElphidranData;
import com.evbeza.common.partner.ElphidranSaddleData;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Elphidran saddle: unlocks riding of the Elphidran species whose gear this item is, the way
 * PartnerGearItem unlocks weapon mounts, and is used up by the unlock.
 */
public final class ElphidranSaddleItem extends Item {
   /**
    * This is the path without a namespace; every lookup below prepends "palforge:" itself.
    */
   private final String id;

   public ElphidranSaddleItem(String id, Properties properties) {
      super(properties);
      this.id = id;
   }

   /**
    * Runs on both sides; only the server branch checks anything, unlocks or consumes.
    */
   public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.m_21120_(hand);
      // Only the main-hand stack whose registry id matches "palforge:" plus this item's id is
      // handled; anything else passes so other handlers can run.
      if (hand == InteractionHand.MAIN_HAND && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().equals("palforge:" + this.id)) {
         // The client always reports success so the swing plays; every check and unlock happens on
         // the server.
         if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
         } else if (player instanceof ServerPlayer server && player.m_6084_() && !player.m_5833_() && !player.m_20159_()) {
            // The gear whose item is this saddle decides the species and level gate; with no match
            // the use fails and nothing is consumed.
            ElphidranData.Gear gear = ElphidranData.forItem("palforge:" + this.id);
            if (gear == null) {
               return InteractionResultHolder.m_19100_(stack);
            } else {
               // The trainer and the unlock store are both looked up by the player's UUID.
               TrainerData.Trainer trainer = TrainerData.get(server.f_8924_).snapshot(player.m_20148_());
               ElphidranSaddleData data = ElphidranSaddleData.get(server.f_8924_);
               Component message;
               // Checks run in a fixed order, and only the first failing one is reported: already
               // unlocked, species never captured, then trainer level too low.
               if (data.unlocked(player.m_20148_(), gear.species())) {
                  message = Component.m_237115_("evbeza.runtime.gear.already");
               } else if (trainer.pals.values().stream().noneMatch(pal -> pal.species.equals("palforge:" + gear.species()))) {
                  message = Component.m_237115_("evbeza.runtime.gear.capture");
               } else if (trainer.level() < gear.level()) {
                  // The required level is passed as the argument of the translation, so the
                  // message can show it.
                  message = Component.m_237110_("evbeza.runtime.gear.level", new Object[]{gear.level()});
               } else {
                  // One item is consumed only when the stack is still the main-hand item and the
                  // unlock reports success; otherwise the save message is shown and the stack
                  // stays whole.
                  if (player.m_21205_() == stack && data.unlock(player.m_20148_(), gear.species())) {
                     stack.m_41774_(1);
                     player.m_5661_(Component.m_237115_("evbeza.runtime.gear.unlocked"), false);
                     return InteractionResultHolder.m_19096_(stack);
                  }

                  message = Component.m_237115_("evbeza.runtime.gear.save");
               }

               // Failure messages go to the action bar, while a successful unlock is sent as a
               // chat line.
               player.m_5661_(message, true);
               return InteractionResultHolder.m_19100_(stack);
            }
         } else {
            // A dead, spectating or riding player, or one that is not a ServerPlayer, fails
            // without any message.
            return InteractionResultHolder.m_19100_(stack);
         }
      } else {
         return InteractionResultHolder.m_19098_(stack);
      }
   }
}
