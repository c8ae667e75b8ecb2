/*
 * Boots the Fabric loader with start(true) on a temporary world, discards the session's text
 * output and drives the game only through session commands. After the claim and useon steps it
 * reads the client's screen lines and the open screen object; after close, a tamed summon and
 * "tick 20" it reads the HUD lines. Both checks read from ClientLaunch, so they see what the
 * client holds, not command replies.
 */
package com.evbeza.fabric;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.content.client.EvbezaMenuScreen;
import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.ClientLaunch;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fabric with --client: the Palbox opens the mod's menu screen, and the HUD shows a summoned pal (sent on the mod's channel). */
class FabricClientTest {
    @TempDir
    Path world;

    @Test
    void palboxScreenAndPalHud() throws Exception {
        Session session = new Session(Loader.forName("fabric"), world, 4, new PrintStream(OutputStream.nullOutputStream()));
        session.start(true);

        session.run("look 0 60");
        session.run("/palbase claim");
        session.run("useon 0 64 1");
        List<String> screen = ClientLaunch.screen();
        assertInstanceOf(EvbezaMenuScreen.class, ClientLaunch.minecraft().f_91080_);
        // List.contains needs a line exactly equal to the title, not one that only includes it;
        // the same holds for the pal name in the HUD check.
        assertTrue(screen.contains("EVBEZA / BASE"), screen.toString());

        session.run("close");
        session.run("/pc summon palforge:lamball 5 tamed");
        session.run("tick 20");
        List<String> hud = ClientLaunch.hud();
        assertTrue(hud.contains("Lamball"), hud.toString());
        session.stop();
    }
}
