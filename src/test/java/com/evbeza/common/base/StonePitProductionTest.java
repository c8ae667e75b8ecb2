/*
 * Runs a Forge session on a temporary world and drives it by command: claim a base, place a stone
 * pit, summon a tamed pal, assign it, let 400 ticks pass, then collect. The test passes when the
 * counted item in the player's inventory rises from zero after collecting.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.collection.TrainerData;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A cattiva assigned to a claimed base works its stone pit; collecting hands over cobblestone. */
class StonePitProductionTest {
    @TempDir
    Path world;

    @Test
    void anAssignedWorkerFillsTheStonePitAndCollectGivesCobblestone() throws Exception {
        // Console output goes to an in-memory buffer that the test never reads.
        Session session = new Session(Loader.forName("forge"), world, 4,
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        session.start(false);
        ServerPlayer player = session.player();
        session.run("look 0 60");
        session.run("/palbase claim");
        session.run("look 90 50");
        session.run("/palbase place stone_pit");
        session.run("/pc summon palforge:cattiva 10 tamed");
        // The summoned pal is taken as the party's first entry, which assumes the party was empty
        // before the summon.
        UUID worker = TrainerData.get(session.server()).snapshot(player.m_20148_()).party.get(0);
        session.run("/palbase assign " + worker);
        assertTrue(TrainerData.get(session.server()).snapshot(player.m_20148_()).pals.get(worker).assignedToBase);
        // The count is zero before ticking, so any later count comes from production and
        // collection.
        assertEquals(0, cobblestone(player.m_150109_()));

        session.run("tick 400");
        session.run("/palbase collect s1");
        assertTrue(cobblestone(player.m_150109_()) > 0, "cobblestone after collecting");
        session.run("stop");
    }

    /**
     * Sums stack sizes over every inventory slot whose stack is the item counted here.
     */
    private static int cobblestone(Inventory inventory) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (inventory.m_8020_(slot).m_150930_(Items.f_42594_)) count += inventory.m_8020_(slot).m_41613_();
        }
        return count;
    }
}
