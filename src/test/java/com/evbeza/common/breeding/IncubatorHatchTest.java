/*
 * Fabric session: places an incubator, puts a common egg in it and sets incubation speed high.
 * After 40 ticks it collects the ready egg through the menu as a cradle item. Using the cradle
 * from the hotbar must remove it and leave a single baby pal in the party, whose species is listed
 * for the common egg.
 */
package com.evbeza.common.breeding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.collection.TrainerData;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fabric: an egg in a fast incubator becomes ready, collecting it gives a Pal cradle, and using that hatches a baby into the party. */
class IncubatorHatchTest {
    @TempDir
    Path world;

    @Test
    void aReadyEggHatchesIntoABabyPal() throws Exception {
        Session session = new Session(Loader.forName("fabric"), world, 4, new PrintStream(OutputStream.nullOutputStream()));
        session.start(false);
        ServerPlayer player = session.player();
        session.run("/pc give @s palforge:incubator");
        session.run("/pc give @s palforge:common_egg");
        // Speed 1000 lets 40 ticks finish the egg.
        session.run("/evbeza breeding incubationSpeed 1000");
        // The first use places the incubator from slot 0 on the block below, which is why the
        // block entity is read at y 64.
        session.run("useon 0 63 2");
        // Slot 1 holds the egg, which was given second.
        session.run("hold 1");
        session.run("useon 0 64 2");
        BreedingBlockEntity incubator = (BreedingBlockEntity) player.m_284548_().m_7702_(new BlockPos(0, 64, 2));
        assertEquals("common", incubator.egg());

        session.run("tick 40");
        session.run("useon 0 64 2"); // opens the incubator menu
        assertTrue(player.f_36096_ instanceof BreedingMenu);
        session.run("button 1"); // collects the ready egg as a cradle
        assertEquals("", incubator.egg());
        int cradle = slotOf(player, "palforge:pal_cria");
        assertTrue(cradle >= 0 && cradle < 9, "cradle in the hotbar: " + cradle);

        session.run("hold " + cradle);
        session.run("use");
        // -1 means no slot still holds a cradle.
        assertEquals(-1, slotOf(player, "palforge:pal_cria"));
        TrainerData.Trainer trainer = TrainerData.get(session.server()).snapshot(player.m_20148_());
        assertEquals(1, trainer.party.size());
        TrainerData.PalRecord baby = trainer.pals.get(trainer.party.get(0));
        assertTrue(PalGrowth.isBaby(baby), "hatched pal is a baby");
        assertTrue(BreedingCatalog.INSTANCE.eggs.get("common").species().contains(baby.species), baby.species);
        session.stop();
    }

    /**
     * Returns the first of slots 0 to 35 whose item id matches, or -1.
     */
    private static int slotOf(ServerPlayer player, String item) {
        for (int slot = 0; slot < 36; slot++) {
            var stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().equals(item)) return slot;
        }
        return -1;
    }
}
