/*
 * Runs the /pc testarea command in a launched server session and checks both the printed log and
 * the base it leaves behind. Everything the session prints goes into one byte buffer, which is
 * decoded once after the tick wait. Each step's failure text is built from the same translation
 * key the command uses and then searched for in that log.
 */
package com.evbeza.common.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.base.PalBaseService;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.network.chat.Component;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /pc testarea run through the launcher with the player standing still: the base, pals and stations are set up. */
class PalAdminTestAreaTest {
    /**
     * JUnit gives each test a new temporary directory, and the session uses it as the world
     * folder.
     */
    @TempDir
    Path world;

    @Test
    void testAreaSetsUpTheBaseAndItsSixStations() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The print stream flushes on every write, so the buffer holds all output by the time it
        // is read.
        Session session = new Session(Loader.forName("forge"), world, 4,
                new PrintStream(printed, true, StandardCharsets.UTF_8));
        session.start(false);
        // Creative mode is set first, so the command runs for a creative player.
        session.run("gamemode creative");
        session.run("/pc testarea");
        // Forty ticks run before the buffer is read, so the assertions see whatever the command
        // printed during them.
        session.run("tick 40");
        String out = printed.toString(StandardCharsets.UTF_8);
        // The whole log is passed as the failure message, so a failing run shows what was printed.
        assertTrue(out.contains("Test area done:"), out);
        // Steps 1-11 (base claim, pals, six stations, grove kit, supplies) pass.
        for (int step = 1; step <= 11; step++)
            assertFalse(out.contains(Component.m_237110_("evbeza.admin.area_step", step, "").getString()), out);
        PalBaseService.BaseView base = PalBaseService.get(session.player());
        assertNotNull(base);
        // Six matches the six stations named in the test.
        assertEquals(6, base.stations().size());
        // Stops the session at the end of the test.
        session.run("stop");
    }
}
