/*
 * A map item tied to the mod's travel and atlas services. On the server, each inventory update
 * passes the holding player to the map data's m_77918_. Using it on a block does one of three
 * things: if PalToolTravel.sourceAt finds a statue, it calls discover and then cycles the
 * destination or opens the travel menu; otherwise, with m_6144_ set, it toggles a marker and
 * prepares the atlas; otherwise it just prepares the atlas. Plain use prepares the atlas and may
 * open the map menu. On the client, both entry points open PalMapScreen reflectively unless
 * m_6144_ is set.
 */
package com.evbeza.common.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class WorldMapItem extends MapItem {
   public WorldMapItem(Properties properties) {
      super(properties);
   }

   public boolean m_5812_(ItemStack stack) {
      return true;
   }

   public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
      if (!level.f_46443_ && entity instanceof Player player) {
         // When m_42853_ returns null for this stack, the update is skipped.
         MapItemSavedData data = m_42853_(stack, level);
         if (data != null) {
            data.m_77918_(player, stack);
         }
      }
   }

   public InteractionResult m_6225_(UseOnContext context) {
      // On the client this returns SUCCESS whether or not the screen opens. Only the server branch
      // does any travel or marker work.
      if (context.m_43725_().f_46443_) {
         if (context.m_43723_() != null && !context.m_43723_().m_6144_()) {
            openClient(context.m_43724_());
         }

         return InteractionResult.SUCCESS;
      } else if (context.m_43723_() instanceof ServerPlayer player) {
         try {
            BlockPos clicked = context.m_8083_();
            // A non-null source means the clicked position belongs to a statue. discover runs
            // before either branch, so the m_6144_ cycling path also calls it.
            PalToolData.Statue source = PalToolTravel.sourceAt(player, clicked);
            if (source != null) {
               PalToolTravel.discover(player, source);
               if (player.m_6144_()) {
                  PalToolTravel.cycleDestination(player, source);
               } else {
                  // Opens the travel menu for the statue's id, with 0 as the last argument.
                  PalToolMenus.openTravel(player, context.m_43724_(), source.id(), 0);
               }
            } else if (player.m_6144_()) {
               PalToolData data = PalToolData.get(player.m_20194_());
               // toggleMarker returns true when it added the marker at clicked and false when it
               // removed it. That result picks the message key, and the message includes
               // clicked.m_123344_().
               boolean added = data.toggleMarker(player.m_20148_(), PalToolTravel.dimension(player.m_284548_()), clicked);
               PalToolTravel.tell(
                  player,
                  Component.m_237110_(added ? "evbeza.runtime.marker_added" : "evbeza.runtime.marker_removed", new Object[]{clicked.m_123344_()})
               );
               // Both non-statue branches end with prepareAtlas on the used stack.
               PalMapService.get(player.m_20194_()).prepareAtlas(player, context.m_43722_());
            } else {
               PalMapService.get(player.m_20194_()).prepareAtlas(player, context.m_43722_());
            }

            // Only successful block uses call m_41524_. Unlike PartyRemoteItem, the catch block
            // here makes no such call.
            player.m_36335_().m_41524_(this, 10);
            return InteractionResult.CONSUME;
         } catch (RuntimeException failure) {
            // A RuntimeException with a null message is reported with the atlas_unavailable key.
            PalToolTravel.tell(player, failure.getMessage() == null ? "evbeza.runtime.error.atlas_unavailable" : failure.getMessage());
            return InteractionResult.FAIL;
         }
      } else {
         return InteractionResult.PASS;
      }
   }

   public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.m_21120_(hand);
      if (level.f_46443_) {
         if (!player.m_6144_()) {
            openClient(hand);
         }

         return InteractionResultHolder.m_19090_(stack);
      } else if (player instanceof ServerPlayer server) {
         try {
            // prepareAtlas always runs first. openMap only follows when m_6144_ is set.
            PalMapService.get(server.m_20194_()).prepareAtlas(server, stack);
            if (server.m_6144_()) {
               PalToolMenus.openMap(server, hand, 0);
            }

            server.m_36335_().m_41524_(this, 10);
            return InteractionResultHolder.m_19090_(stack);
         } catch (RuntimeException failure) {
            // Same fallback as the block-use path. This failure path also skips m_41524_.
            PalToolTravel.tell(server, failure.getMessage() == null ? "evbeza.runtime.error.atlas_unavailable" : failure.getMessage());
            return InteractionResultHolder.m_19100_(stack);
         }
      } else {
         return InteractionResultHolder.m_19098_(stack);
      }
   }

   // The map screen is looked up reflectively so this class does not link against client code.
   private static void openClient(InteractionHand hand) {
      // Any ReflectiveOperationException, including a missing class or method, becomes an
      // IllegalStateException keyed atlas_unavailable. The client branches that call this have no
      // catch around it.
      try {
         Class.forName("com.evbeza.common.content.client.PalMapScreen").getMethod("open", InteractionHand.class).invoke(null, hand);
      } catch (ReflectiveOperationException error) {
         throw new IllegalStateException("evbeza.runtime.error.atlas_unavailable", error);
      }
   }
}
