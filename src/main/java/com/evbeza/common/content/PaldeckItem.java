package com.evbeza.common.content;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Paldeck: using it opens the deck menu on the server. */
public final class PaldeckItem extends Item {
   public PaldeckItem(Properties properties) {
      super(properties);
   }

   /**
    * On the client this returns success at once; on the server it opens the deck for the hand used
    * and then starts the cooldown.
    */
   public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.m_21120_(hand);
      // The client only reports success so the swing plays; the menu is built on the server.
      if (level.f_46443_) {
         return InteractionResultHolder.m_19090_(stack);
      } else if (player instanceof ServerPlayer server) {
         try {
            PalToolMenus.openDeck(server, hand);
            // The same 10-tick cooldown as the map and remote; it is skipped on failure, so the
            // player may retry at once.
            server.m_36335_().m_41524_(this, 10);
            return InteractionResultHolder.m_19090_(stack);
         } catch (RuntimeException failure) {
            // A failure with no message is reported with the generic unavailable key; otherwise
            // its message is passed to tell as it stands.
            PalToolTravel.tell(server, failure.getMessage() == null ? "evbeza.collection.ui.action_unavailable" : failure.getMessage());
            return InteractionResultHolder.m_19100_(stack);
         }
      } else {
         // A player on the server that is not a ServerPlayer gets neither a menu nor a cooldown.
         return InteractionResultHolder.m_19098_(stack);
      }
   }
}
