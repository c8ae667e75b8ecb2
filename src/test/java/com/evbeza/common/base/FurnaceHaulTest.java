/*
 * Runs a headless Forge session in a temporary world, scripts a claimed base with a linked barrel
 * and furnace and a queued order for two iron, and assigns a tamed pal as worker. It then plants a
 * pending insert record on the worker and checks that the furnace ends up with exactly the two ore
 * and that the record is cleared.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evbeza.common.collection.TrainerData;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A worker hauls the ordered ore from the base's barrel into its linked furnace. */
class FurnaceHaulTest {
    @TempDir
    Path world;

    @Test
    void theOreGoesInEvenWhenTheServerStoppedBetweenSavingTheInsertAndTheInsert() throws Exception {
        Session session = new Session(Loader.forName("forge"), world, 4, new PrintStream(OutputStream.nullOutputStream()));
        session.start(false);
        for (String line : new String[] {"look 0 60", "/palbase claim", "/setblock 2 64 2 minecraft:barrel",
                "/setblock -2 64 2 minecraft:furnace", "/give @s minecraft:raw_iron 8", "look -45 25",
                "/palbase link_storage", "useon 2 64 2", "click 54", "click 0", "close", "look 45 25",
                "/palbase link_workshop", "/palbase workshop queue w1 iron 2", "/pc summon palforge:cattiva 10 tamed"}) {
            session.run(line);
        }
        // The summoned pal is the first in the player's party, so its UUID is what the assign
        // command needs.
        UUID pal = TrainerData.get(session.server()).snapshot(session.player().m_20148_()).party.get(0);
        session.run("/palbase assign " + pal);
        session.run("tick 10");
        PalBaseSavedData.Worker worker = PalBaseSavedData.get(session.server()).bases.values().iterator().next().workers.get(pal);
        // Ten ticks are enough for the worker to pick up the two queued ore from the eight in the
        // barrel.
        assertEquals(2, worker.cargoCount);
        // What a stop leaves when it comes after the insert's token was saved and before the stack went in.
        worker.nativeToken = UUID.randomUUID();
        // Pointing the pending insert at the haul's own workshop makes it target the linked
        // furnace.
        worker.nativeWorkshopId = worker.haulWorkshopId;
        worker.nativeItem = worker.cargoItem;
        worker.nativeCount = 2;

        session.run("tick 40");
        ItemStack input = ((Container) session.server().m_129783_().m_7702_(new BlockPos(-2, 64, 2))).m_8020_(0);
        // Two, not four, shows the pending insert and the carried cargo it describes land only
        // once.
        assertEquals(2, input.m_41613_());
        assertEquals("minecraft:raw_iron", BuiltInRegistries.f_257033_.m_7981_(input.m_41720_()).toString());
        assertFalse(input.m_41782_());
        // A null token shows the pending record was resolved rather than left behind.
        assertNull(worker.nativeToken);
        session.stop();
    }
}
