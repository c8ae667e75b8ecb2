package com.evbeza.common.content.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fabric: an arena preview gives a code, confirming it builds the four template tiles tick by tick until complete. */
class PalArenaBuildTest {
    @TempDir
    Path world;

    @Test
    void aConfirmedArenaIsBuiltFromItsTemplates() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Output is kept so the confirm code can be read back from the preview.
        Session session = new Session(Loader.forName("fabric"), world, 4, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        session.start(false);
        ServerPlayer player = session.player();
        // The player stands at 0 64 0, so the box runs from -48 60 -48 to 48 108 48; its floor is sandstone.
        BlockPos first = new BlockPos(-48, 60, -48), last = new BlockPos(48, 60, 48);
        // This must not already be sandstone, or the wait loop below would stop at once.
        assertNotEquals("minecraft:sandstone", block(player, first));

        session.run("/evbeza arena preview original north");
        // The confirm code is eight lowercase hex digits taken from the preview text.
        Matcher code = Pattern.compile("/evbeza arena confirm ([0-9a-f]{8})").matcher(bytes.toString(StandardCharsets.UTF_8));
        assertTrue(code.find(), "no confirm code in the preview");
        session.run("/evbeza arena confirm " + code.group(1));
        // session.tick (not run) leaves the messages in player.received. The tile file loads off
        // the server thread, and the stand-in's ticks take no wall time, so tick until it arrived.
        long giveUp = System.nanoTime() + 10_000_000_000L;
        while (!"minecraft:sandstone".equals(block(player, first)) && System.nanoTime() < giveUp) session.tick(1);
        assertEquals("minecraft:sandstone", block(player, first));
        // Only the first tile is down; the far corner still lacks its floor, so the build is
        // incremental.
        assertNotEquals("minecraft:sandstone", block(player, last));

        // Up to 40,000 ticks in steps of 100, stopping early once completion is reported.
        for (int ticks = 0; ticks < 40_000 && !completed(player); ticks += 100) session.tick(100);
        assertTrue(completed(player), "the arena never completed");
        assertEquals("minecraft:sandstone", block(player, last));
        session.stop();
    }

    /**
     * Looks through every part of every received message for the completion key.
     */
    private static boolean completed(ServerPlayer player) {
        for (Component message : player.received) {
            for (Component part : message.m_7360_()) {
                if (part.m_214077_() instanceof TranslatableContents t && t.m_237508_().equals("evbeza.arena.complete")) return true;
            }
        }
        return false;
    }

    private static String block(ServerPlayer player, BlockPos pos) {
        return BuiltInRegistries.f_256975_.m_7981_(player.m_284548_().m_8055_(pos).m_60734_()).toString();
    }
}
