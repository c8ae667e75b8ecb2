/*
 * Runs a Fabric session through summoning, recalling and reselecting party pals with the party
 * remote. It reads each pal's state back through TrainerData snapshots. The party order is copied
 * once, so the indices 0 and 1 name the same pals across every use.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evbeza.common.collection.TrainerData;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fabric: the party remote summons the selected party pal, recalls it, and a sneak-use selects the next one. */
class PartyRemoteItemTest {
    @TempDir
    Path world;

    @Test
    void theRemoteSummonsRecallsAndCyclesPartyPals() throws Exception {
        Session session = new Session(Loader.forName("fabric"), world, 4, new PrintStream(OutputStream.nullOutputStream()));
        session.start(false);
        ServerPlayer player = session.player();
        // Two pals are given, so the party has two entries to cycle between.
        session.run("/pc givepal @s palforge:lamball 5");
        session.run("/pc givepal @s palforge:chikipi 3");
        session.run("/pc give @s palforge:party_remote");
        // List.copyOf takes an unmodifiable copy, so later snapshots cannot change the order used
        // below.
        List<UUID> party = List.copyOf(trainer(session).party);
        assertEquals(2, party.size());

        // With nothing summoned yet, the first use summons the first party pal; its record turns
        // ACTIVE, and its entity id is found in the player's level.
        session.run("use");
        TrainerData.PalRecord first = trainer(session).pals.get(party.get(0));
        assertEquals(TrainerData.State.ACTIVE, first.state);
        assertNotNull(player.m_284548_().m_8791_(first.entityId), "summoned entity");

        session.run("tick 11"); // past the 10-tick cooldown
        // The second use, after the cooldown, recalls that pal: its record turns STORED and its
        // entity can no longer be found.
        session.run("use");
        assertEquals(TrainerData.State.STORED, trainer(session).pals.get(party.get(0)).state);
        assertNull(player.m_284548_().m_8791_(first.entityId), "recalled entity");

        session.run("tick 11");
        // A sneaking use only moves the selection; the plain use after it then summons the second
        // pal while the first stays STORED.
        session.run("sneak on");
        session.run("use");
        session.run("sneak off");
        session.run("tick 11");
        session.run("use");
        TrainerData.PalRecord second = trainer(session).pals.get(party.get(1));
        assertEquals(TrainerData.State.ACTIVE, second.state);
        assertNotNull(player.m_284548_().m_8791_(second.entityId));
        assertEquals(TrainerData.State.STORED, trainer(session).pals.get(party.get(0)).state);
        session.stop();
    }

    /**
     * Reads a fresh snapshot of the trainer record keyed by the session player's id, so each call
     * sees the current state.
     */
    private static TrainerData.Trainer trainer(Session session) {
        return TrainerData.get(session.server()).snapshot(session.player().m_20148_());
    }
}
