/*
 * Runs a forge session from console lines, printing into a buffer that run resets per command, so
 * each check reads only that command's output. The player is given a statue item, fails to use it
 * outside creative, then in creative builds the seven-block statue. That build records the statue
 * in PalToolData with the player as author. The test then unlights every block by hand and clicks
 * an upper part with a world map. The click must relight all seven, mark the statue discovered for
 * the player and open the travel menu.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A statue placed through the item in a creative player's hand, then lit by a world-map click. */
class FastTravelStatueTest {
    // Offsets of parts 0..6 from the anchor, as PalToolTravel builds them.
    private static final int[][] MEMBERS = {{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {1, 2, 0}, {-1, 2, 0}, {1, 3, 0}, {-1, 3, 0}};

    @TempDir
    Path world;

    /**
     * Receives everything the session prints; run clears it before each command.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Test
    void theStatueItemPlacesSevenBlocksAndTheWorldMapLightsThem() throws Exception {
        Session session = new Session(Loader.forName("forge"), world,
                4, new PrintStream(printed, true, StandardCharsets.UTF_8));
        session.start(false);
        ServerPlayer player = session.player();
        ServerLevel level = session.server().m_129783_();
        BlockPos anchor = new BlockPos(0, 64, 3);

        // The given item must end up in the main hand, as the next check shows.
        run(session, "/pc give @s palforge:fast_travel_statue");
        assertEquals("palforge:fast_travel_statue", held(player));
        // Outside creative the item refuses and builds nothing.
        assertTrue(run(session, "useon 0 63 3").contains(Component.m_237115_("evbeza.travel.creative_only").getString()));
        // The anchor position is checked to show the refused use built nothing there.
        assertTrue(level.m_8055_(anchor).m_60795_());

        run(session, "gamemode creative");
        // Using the item on the block at y 63 puts the anchor one above it, at y 64, matching
        // anchor.
        assertTrue(run(session, "useon 0 63 3").contains("useon MAIN_HAND: CONSUME"));
        for (int part = 0; part < MEMBERS.length; part++) {
            BlockState state = level.m_8055_(member(anchor, part));
            // Part 0 is the anchor block. Parts 1 to 6 are part blocks whose PART value equals
            // their index into MEMBERS, and every one of the seven carries a
            // FastTravelBlockEntity.
            if (part == 0) {
                assertTrue(state.m_60713_(FastTravelBlockRegistry.anchor()), "anchor at " + anchor);
            } else {
                assertTrue(state.m_60713_(FastTravelBlockRegistry.part()), "part " + part);
                assertEquals(part, state.m_61143_(FastTravelPartBlock.PART));
            }
            assertTrue(level.m_7702_(member(anchor, part)) instanceof FastTravelBlockEntity, "block entity of part " + part);
        }
        // The statue is looked up by dimension and anchor position.
        PalToolData.Statue statue = PalToolData.get(session.server()).statueAt("minecraft:overworld", anchor);
        assertNotNull(statue);
        assertEquals(player.m_20148_(), statue.author());

        // Put the statue out, as a generated statue stands before anyone discovers it.
        for (int part = 0; part < MEMBERS.length; part++) {
            BlockPos pos = member(anchor, part);
            // ACTIVE from FastTravelAnchorBlock is cleared on part blocks as well, since assertLit
            // reads it from all seven members.
            level.m_7731_(pos, level.m_8055_(pos).m_61124_(FastTravelAnchorBlock.ACTIVE, false), 3);
        }
        assertLit(level, anchor, false);

        // A right click on an upper part with the world map goes through WorldMapItem.useOn.
        run(session, "/pc give @s palforge:world_map");
        // Switches the held slot so the world map, not the statue item, is in the main hand.
        run(session, "hold 1");
        assertEquals("palforge:world_map", held(player));
        // Block (1, 66, 3) is the anchor plus MEMBERS[3] = (1, 2, 0), an upper part rather than
        // the anchor.
        String click = run(session, "useon 1 66 3");
        assertTrue(click.contains("useon MAIN_HAND: CONSUME"), click);
        assertLit(level, anchor, true);
        assertTrue(PalToolData.get(session.server()).discoveredIds(player.m_20148_()).contains(statue.id()));
        // The plain click opens the travel menu from this statue.
        assertNotSame(player.f_36095_, player.f_36096_);
        assertEquals("travel", PalMenuTitles.kind(player.menuTitle));
        session.run("stop");
    }

    /**
     * Clearing the buffer first makes the returned text hold only this command's output.
     */
    private String run(Session session, String line) {
        printed.reset();
        session.run(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns the registry id of the main-hand item as text, such as "palforge:world_map".
     */
    private static String held(ServerPlayer player) {
        return BuiltInRegistries.f_257033_.m_7981_(player.m_21120_(InteractionHand.MAIN_HAND).m_41720_()).toString();
    }

    /**
     * For part 5 and anchor (0, 64, 3), the offset (1, 3, 0) gives (1, 67, 3).
     */
    private static BlockPos member(BlockPos anchor, int part) {
        return anchor.m_7918_(MEMBERS[part][0], MEMBERS[part][1], MEMBERS[part][2]);
    }

    /**
     * Fails on the first member whose ACTIVE value differs from lit, naming its part index.
     */
    private static void assertLit(ServerLevel level, BlockPos anchor, boolean lit) {
        for (int part = 0; part < MEMBERS.length; part++) {
            assertEquals(lit, level.m_8055_(member(anchor, part)).m_61143_(FastTravelAnchorBlock.ACTIVE), "part " + part);
        }
    }
}
