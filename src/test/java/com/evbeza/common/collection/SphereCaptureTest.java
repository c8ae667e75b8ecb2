package com.evbeza.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.entity.PalEntity;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A giga sphere thrown at a weakened wild lamball captures it into the thrower's party. */
class SphereCaptureTest {
    @TempDir
    Path world;

    @Test
    void aThrownSphereCapturesAWeakenedWildPalIntoTheParty() throws Exception {
        Session session = new Session(Loader.forName("forge"), world, 4,
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        session.start(false);
        ServerPlayer player = session.player();
        session.run("/pc give Player palforge:giga_sphere 8");
        session.run("/pc summon palforge:lamball 1 default 0 64 3");
        PalEntity pal = (PalEntity) session.server().m_129783_().m_6249_(null,
                new AABB(-1, 63, 2, 2, 66, 5), e -> e instanceof PalEntity).get(0);
        UUID palId = pal.getPalId();
        // Health drops to 10% of the maximum, to weaken the pal.
        pal.m_21153_(pal.m_21233_() * 0.1F);
        session.run("look 0 20");

        // Each attempt lasts at most 52 ticks plus the flight and the 10-tick close; a breakout
        // leaves the pal at its anchor, so the next throw aims at the same spot.
        int throwsUsed = 0;
        // Throwing stops once the party holds the pal, or after four throws.
        while (throwsUsed < 4 && !TrainerData.get(session.server()).snapshot(player.m_20148_()).party.contains(palId)) {
            session.run("use");
            throwsUsed++;
            // 80 ticks covers 52 + 10 = 62 ticks of attempt and close, leaving 18 for the flight.
            session.run("tick 80");
        }
        TrainerData.Trainer trainer = TrainerData.get(session.server()).snapshot(player.m_20148_());
        assertTrue(trainer.party.contains(palId), "captured within " + throwsUsed + " throws");
        assertEquals("palforge:lamball", trainer.pals.get(palId).species);
        assertTrue(pal.m_213877_(), "the wild body is gone");
        // One sphere of the eight is spent per throw.
        assertEquals(8 - throwsUsed, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        session.run("stop");
    }
}
