/*
 * Runs a Fabric session that places a field of treasure chests and a wild lamball beyond it,
 * summons a tamed chillet, sets it to aggressive through the Paldeck's orders page, then waits for
 * the lamball to lose health.
 */
package com.evbeza.common.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.entity.PalEntity;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A companion in aggressive mode goes for a wild pal on sight, even among many treasure chests. */
class PalAggressiveModeTest {
    @TempDir
    Path world;

    @Test
    void anAggressiveCompanionAttacksAWildPalBehindTwentyFiveChests() throws Exception {
        Session session = new Session(Loader.forName("fabric"), world, 4,
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        session.start(false);
        session.run("/give @s palforge:treasure_chest_medium_placer 25");
        // x and z each take the six values -6, -4, ..., 4; skipping every spot on x = 0 or z = 0
        // leaves 5 × 5 = 25 spots, one per chest given.
        for (int x = -6; x <= 4; x += 2) {
            for (int z = -6; z <= 4; z += 2) {
                if (x != 0 && z != 0) session.run("useon " + x + " 63 " + z + " up");
            }
        }
        session.run("/pc summon palforge:lamball 1 default 3 64 8");
        PalEntity lamball = (PalEntity) session.server().m_129783_().m_6249_(null,
                new AABB(2, 63, 7, 5, 66, 10), e -> e instanceof PalEntity).get(0);
        // The Paldeck's orders page: button 0, then Aggressive in slot 22.
        for (String line : new String[] {"/pc summon palforge:chillet 20 tamed", "/evbeza summon 1",
                "/give @s palforge:paldeck 1", "use", "click 0", "click 22", "close"}) {
            session.run(line);
        }
        // Ticks in steps of 10 for at most 400 ticks, stopping as soon as the lamball is below
        // full health.
        for (int ticks = 0; ticks < 400 && lamball.m_21223_() >= lamball.m_21233_(); ticks += 10) session.run("tick 10");
        assertTrue(lamball.m_21223_() < lamball.m_21233_(), "the wild lamball was never attacked");
        session.run("stop");
    }
}
