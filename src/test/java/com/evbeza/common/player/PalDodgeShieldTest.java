package com.evbeza.common.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evbeza.common.entity.PalEntity;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A wild pal's melee hits on the player through Forge's damage events: a dodge roll, then the offhand shield. */
class PalDodgeShieldTest {
    @TempDir
    Path world;

    @Test
    void aRollTakesNoHitAndAChargedShieldTakesItUpToItsChargeAcrossALogout() throws Exception {
        Session session = start(Loader.forName("forge"), world);
        ServerPlayer player = session.player();
        PalEntity lamball = assertRollCovers(session);

        // Slot 40 is the offhand; a giga shield with no state yet starts at its full charge of 14.
        player.m_150109_().m_6836_(40, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("palforge", "giga_shield"))));
        // Later health checks start from 15, which is left from the second hit in
        // assertRollCovers.
        session.run("tick 25");
        player.m_6469_(player.m_269291_().m_269333_(lamball), 10.0F);
        // The 10 damage fits under the charge of 14, so health stays 15 and 4 charge remains.
        assertEquals(15.0F, player.m_21223_(), "a hit under the charge is cancelled");
        // The 4 left outlast a logout.
        session.run("logout");
        session.run("login");
        session.run("tick 25");
        // A login gives a new ServerPlayer, so the old reference is replaced.
        player = session.player();
        player.m_6469_(player.m_269291_().m_269333_(lamball), 10.0F);
        // 15 - 6 = 9: the shield absorbs 4 of the 10 damage.
        assertEquals(9.0F, player.m_21223_(), "10 damage on the 4 left passes 6");
        session.run("stop");
    }

    static Session start(Loader loader, Path world) throws Exception {
        Session session = new Session(loader, world, 4,
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        session.start(false);
        // The lamball lands at 0 64 6, inside the box that assertRollCovers searches.
        session.run("/pc summon palforge:lamball 1 default 0 64 6");
        return session;
    }

    /** Two short sneak taps start a roll: a 5 damage melee hit inside it does nothing, after it hurts. */
    static PalEntity assertRollCovers(Session session) {
        ServerPlayer player = session.player();
        PalEntity lamball = (PalEntity) session.server().m_129783_().m_6249_(null,
                new AABB(-1, 63, 5, 2, 66, 8), e -> e instanceof PalEntity).get(0);
        // Each press and release lasts 2 ticks. Two presses in quick succession count as a double
        // tap.
        for (String line : new String[] {"sneak on", "tick 2", "sneak off", "tick 2", "sneak on", "tick 2", "sneak off", "tick 2"}) {
            session.run(line);
        }
        player.m_6469_(player.m_269291_().m_269333_(lamball), 5.0F);
        // Health stays at its full 20.
        assertEquals(20.0F, player.m_21223_(), "the hit inside the roll");
        // 20 ticks outlast the roll.
        session.run("tick 20");
        player.m_6469_(player.m_269291_().m_269333_(lamball), 5.0F);
        // 20 - 5 = 15.
        assertEquals(15.0F, player.m_21223_(), "the same hit after the roll");
        return lamball;
    }
}
