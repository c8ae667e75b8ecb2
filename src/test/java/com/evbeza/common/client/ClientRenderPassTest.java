package com.evbeza.common.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.client.vfx.PalVfxEngine;
import com.evbeza.common.combat.PalCombatVfx;
import com.evbeza.common.content.client.PalMapScreen;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.ClientLaunch;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Forge with --client: the renderers run over a claimed base, a farm plot, an incubator and a wild pal under the
 * crosshair (its overhead bar draws), the HUD shows the party pal, and the world map opens with the base marker.
 */
class ClientRenderPassTest {
    @TempDir
    Path world;

    @Test
    void renderersHudAndMap() throws Exception {
        Session session = new Session(Loader.forName("forge"), world, 4, new PrintStream(OutputStream.nullOutputStream()));
        session.start(true);
        session.run("look 0 60");
        session.run("/palbase claim");
        session.run("/pc give Player palforge:lettuce_crop");
        session.run("/pc give Player palforge:incubator");
        session.run("hold 0");
        session.run("useon 6 63 0 UP");
        session.run("hold 1");
        session.run("useon -4 63 4 UP");
        session.run("/pc givepal Player palforge:lamball 5");
        session.run("tick 20");
        // The wild pal stands right in front, under the crosshair, when the pass runs.
        session.run("/pc summon palforge:chikipi 5 default 0.5 64 4.5");
        session.run("tick 1");
        session.run("look 0 20");

        List<String> render = ClientLaunch.render();
        assertFalse(render.stream().anyMatch(line -> line.contains("error")), render.toString());
        assertTrue(render.stream().anyMatch(line -> line.startsWith("entity palforge:chikipi") && line.contains("PalRenderer")
                && !line.endsWith(", 0 vertices")), render.toString());
        assertTrue(render.stream().anyMatch(line -> line.contains("BreedingRenderer") && !line.endsWith(", 0 vertices")), render.toString());
        assertTrue(render.stream().filter(line -> line.startsWith("block entity palforge:base_structure")
                && !line.endsWith(", 0 vertices")).count() >= 2, render.toString());

        List<String> hud = ClientLaunch.hud();
        assertTrue(hud.contains("Lamball"), hud.toString());

        session.run("/pc give Player palforge:world_map");
        session.run("hold 1");
        session.run("use");
        session.run("tick 10");
        assertInstanceOf(PalMapScreen.class, ClientLaunch.minecraft().f_91080_);
        List<String> map = ClientLaunch.screen();
        assertTrue(map.contains("EVBEZA / ATLAS"), map.toString());
        assertTrue(map.contains("Palbox"), map.toString());

        // An effect id that is no valid resource path is a missing effect, looked up once, not a crash.
        PalCombatVfx.effect(session.server().m_129783_(), "palforge:Hit_Spark", session.player().m_20182_());
        session.run("tick 1");
        assertFalse(PalVfxEngine.has("palforge:Hit_Spark"));
        session.stop();
    }
}
