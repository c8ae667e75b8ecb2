/*
 * Starts a Fabric session in a temporary world, gives the player the Paldeck, uses it and checks
 * the menu that opens.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Paldeck in hand and a use open the deck menu, in a world started through the Fabric loader. */
class PaldeckItemTest {
    @TempDir
    Path world;

    @Test
    void usingThePaldeckOpensTheDeckMenu() throws Exception {
        // Server output goes to a null stream, so the run prints nothing.
        Session session = new Session(Loader.forName("fabric"), world, 4, new PrintStream(OutputStream.nullOutputStream()));
        session.start(false);
        ServerPlayer player = session.player();
        session.run("/pc give @s palforge:paldeck");
        session.run("use");
        // The use must leave f_36095_ and f_36096_ holding different objects, and the open title's
        // kind must read "deck".
        assertNotSame(player.f_36095_, player.f_36096_);
        assertEquals("deck", PalMenuTitles.kind(player.menuTitle));
        session.stop();
    }
}
