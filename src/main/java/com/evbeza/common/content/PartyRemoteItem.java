/*
 * Drives a party remote. On the server it reads the trainer snapshot's party, picks a member
 * through PalToolData, and then either announces that selection or switches the pal between ACTIVE
 * and STORED through PalCollectionService. Every refusal is thrown as an IllegalStateException
 * whose message is a translation key. One catch block relays that key through PalToolTravel.tell.
 * Both the success path and the failure path call m_41524_(this, 10).
 */
package com.evbeza.common.content;

import com.evbeza.common.collection.PalCollectionService;
import com.evbeza.common.collection.PalDisplayNames;
import com.evbeza.common.collection.TrainerData;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class PartyRemoteItem extends Item {
   public PartyRemoteItem(Properties properties) {
      super(properties);
   }

   /**
    * Returns true for every stack, regardless of its contents.
    */
   public boolean m_5812_(ItemStack stack) {
      return true;
   }

   public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.m_21120_(hand);
      if (level.f_46443_) {
         return InteractionResultHolder.m_19090_(stack);
      } else if (player instanceof ServerPlayer server) {
         // A player failing m_6084_ or passing m_5833_ gets m_19100_, with no message and no
         // m_41524_ call.
         if (!server.m_6084_() || server.m_5833_()) {
            return InteractionResultHolder.m_19100_(stack);
         }

         try {
            TrainerData.Trainer trainer = TrainerData.get(server.m_20194_()).snapshot(server.m_20148_());
            int partySize = trainer.party.size();
            // An empty party stops here, before PalToolData is consulted, and is reported with the
            // no_party key.
            if (partySize == 0) {
               throw new IllegalStateException("evbeza.remote.no_party");
            }

            PalToolData tools = PalToolData.get(server.m_20194_());
            // Sneaking cycles to the next party member; otherwise the current selection is used.
            UUID palId = server.m_6144_() ? tools.cycleRemotePal(server.m_20148_(), trainer.party) : tools.selectedRemotePal(server.m_20148_(), trainer.party);
            // indexOf gives a zero-based position, shown to the player as selected + 1 of
            // partySize. For example, the third member of a five-pal party reads 3 of 5.
            int selected = trainer.party.indexOf(palId);
            TrainerData.PalRecord pal = trainer.pals.get(palId);
            // A palId with no entry in trainer.pals is reported with the party_changed key instead
            // of being acted on.
            if (pal == null) {
               throw new IllegalStateException("evbeza.remote.party_changed");
            }

            // With m_6144_ set, this use only announces the new selection; it never summons or
            // recalls in the same call.
            if (server.m_6144_()) {
               server.m_213846_(
                  Component.m_237113_("\u00a7b[EvbeZa] \u00a7r")
                     .m_7220_(
                        Component.m_237110_(
                           "evbeza.collection.ui.remote_selected",
                           new Object[]{selected + 1, partySize, PalDisplayNames.of(pal), pal.level()}
                        )
                     )
               );
            } else if (pal.state == TrainerData.State.ACTIVE) {
               // ACTIVE pals are recalled and STORED pals summoned, so repeated use switches the
               // selected pal back and forth. FAINTED and any other state are refused with their
               // own keys.
               PalCollectionService.recall(server, palId);
            } else if (pal.state == TrainerData.State.STORED) {
               PalCollectionService.summon(server, palId);
            } else if (pal.state == TrainerData.State.FAINTED) {
               throw new IllegalStateException("evbeza.remote.recover");
            } else {
               throw new IllegalStateException("evbeza.remote.retire_worker");
            }

            // Reached only after a successful branch. The catch block makes the same
            // m_41524_(this, 10) call, so failures are throttled the same way.
            server.m_36335_().m_41524_(this, 10);
            return InteractionResultHolder.m_19090_(stack);
         } catch (RuntimeException failure) {
            // Each key thrown above travels as the exception message. A RuntimeException with a
            // null message falls back to the unavailable key.
            PalToolTravel.tell(server, failure.getMessage() == null ? "evbeza.remote.unavailable" : failure.getMessage());
            server.m_36335_().m_41524_(this, 10);
            return InteractionResultHolder.m_19100_(stack);
         }
      } else {
         return InteractionResultHolder.m_19098_(stack);
      }
   }
}
