package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Forge: near a page's edges the held atlas is still the page whose map holds the player. */
class PalMapPageTest {
    @TempDir
    Path world;

    @Test
    void theHeldAtlasMapHoldsThePlayerNearPageEdges() throws Exception {
        // Console output is discarded; only the held map is checked.
        Session session = new Session(Loader.forName("forge"), world, 4, new PrintStream(OutputStream.nullOutputStream()));
        session.start(false);
        ServerPlayer player = session.player();
        session.run("tick 41"); // the world map is handed out
        // Both points lie a few dozen blocks inside a page edge, at -64 and 448. Choosing the
        // neighbouring page there would put the player outside the map's 512-block span.
        for (int x : new int[] {480, -20}) {
            session.run("tp " + x + " 64 0");
            session.run("tick 20"); // held atlases are retagged every 20 ticks
            MapItemSavedData map = MapItem.m_42853_(player.m_21120_(InteractionHand.MAIN_HAND), player.m_284548_());
            // The map spans 256 blocks on either side of its centre; the lower bound is inclusive
            // and the upper exclusive.
            assertTrue(x >= map.f_256718_ - 256 && x < map.f_256718_ + 256, x + " is off the map centred at " + map.f_256718_);
        }
        session.stop();
    }
}
