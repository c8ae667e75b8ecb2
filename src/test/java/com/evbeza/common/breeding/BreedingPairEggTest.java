/*
 * End-to-end breeding run on a Fabric session: it claims a base, gives two lamballs, assigns the
 * second to the base, brings the first out and shortens pairing. Both parents are interacted with
 * while the player holds a two-item stack, then the session is ticked. The egg is searched for
 * first among world item entities and then in the inventory. Finally the test checks the egg's
 * item id, its species and the breeding world data: no pairs are left and both parents are
 * resting.
 */
package com.evbeza.common.breeding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.collection.TrainerData;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fabric: cake on an active party Lamball and a base Lamball pairs them, and the pair lays a Lamball egg. */
class BreedingPairEggTest {
    @TempDir
    Path world;

    @Test
    void twoLovedLamballsLayAnEgg() throws Exception {
        Session session = new Session(Loader.forName("fabric"), world, 4, new PrintStream(OutputStream.nullOutputStream()));
        session.start(false);
        ServerPlayer player = session.player();
        // Only one party pal is out at a time, so the second parent works at the player's base.
        session.run("look 0 60");
        session.run("/palbase claim");
        session.run("/pc givepal @s palforge:lamball 5");
        session.run("/pc givepal @s palforge:lamball 6");
        // This is an immutable copy, so later changes to the stored party cannot shift which id is
        // first or second.
        List<UUID> pals = List.copyOf(TrainerData.get(session.server()).snapshot(player.m_20148_()).party);
        session.run("/palbase assign " + pals.get(1));
        session.run("/evbeza summon 1");
        // Pairing time is cut to 1 so the later 60 ticks are enough for the pair to lay.
        session.run("/evbeza breeding pairSeconds 1");
        session.run("tick 20");
        // Two items go in slot 8, one per parent; the check after the loop expects both to be
        // gone.
        player.m_150109_().m_6836_(8, new ItemStack(Items.f_42502_, 2));
        session.run("hold 8");
        for (UUID pal : pals) {
            UUID entity = TrainerData.get(session.server()).snapshot(player.m_20148_()).pals.get(pal).entityId;
            assertNotNull(entity, "parent " + pal + " is not out");
            session.run("interact " + entity);
        }
        assertEquals(0, player.m_150109_().m_8020_(8).m_41613_(), "both cakes used");

        session.run("tick 60");
        // The egg drops between the parents; the player may already have picked it up.
        ItemStack egg = ItemStack.f_41583_;
        // The last item entity found wins; if there is none, egg stays the empty stack and the
        // inventory is searched.
        for (var entity : player.m_284548_().getAllEntities()) if (entity instanceof ItemEntity item) egg = item.m_32055_();
        // Only while no egg has been found, the first of the 36 slots whose stack has a nonempty
        // egg key is taken.
        for (int slot = 0; slot < 36 && egg.m_41619_(); slot++) if (!BreedingItems.eggKey(player.m_150109_().m_8020_(slot)).isEmpty()) egg = player.m_150109_().m_8020_(slot);
        assertEquals("palforge:common_egg", BuiltInRegistries.f_257033_.m_7981_(egg.m_41720_()).toString());
        assertEquals("palforge:lamball", BreedingItems.species(egg));
        BreedingWorldData data = BreedingWorldData.get(session.server());
        assertTrue(data.pairs.isEmpty() && data.rest.keySet().containsAll(pals), "parents rest after laying");
        session.stop();
    }
}
