/*
 * Tests pal growth without a launcher session: a bare server and player are built directly, and
 * each loop step ticks the server and then PalBreedingService by hand. A second test checks how
 * growth is stored in a pal record's features.
 */
package com.evbeza.common.breeding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.collection.TrainerData;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PalGrowthTest {
    @TempDir
    Path world;

    @Test
    void aBabyGrowsToAdultInTheStoredRecordWhileItsOwnerIsOnline() {
        MinecraftServer server = new MinecraftServer(world);
        ServerPlayer owner = new ServerPlayer(server, server.m_129783_(), UUID.randomUUID(), "Tester");
        server.m_6846_().addPlayer(owner);
        // 0.1 minutes is 6 seconds of growth, which the 400 loop steps below are expected to
        // cover.
        BreedingWorldData.get(server).growthMinutes = 0.1;
        // No breeding blocks are registered without a loader, so wild nests stay off here.
        BreedingWorldData.get(server).spawnNests = false;
        // The record is read back from stored trainer data each time rather than kept from the
        // give call.
        UUID pal = BreedingAdminService.give(owner, "palforge:lamball", 10).id();
        assertTrue(PalGrowth.isBaby(stored(server, owner, pal)));

        for (int tick = 0; tick < 400; tick++) {
            server.tick();
            PalBreedingService.tick(server);
        }
        assertEquals(1.0, PalGrowth.value(stored(server, owner, pal)));
        assertFalse(PalGrowth.isBaby(stored(server, owner, pal)));
    }

    @Test
    void growthIsAbsentForAdultsAndRefusedOutsideZeroToOne() {
        TrainerData.PalRecord record = new TrainerData.PalRecord();
        assertEquals(1.0, PalGrowth.value(record));
        PalGrowth.write(record, 0.25);
        assertEquals(0.25, PalGrowth.value(record));
        PalGrowth.write(record, 1.0);
        // Writing full growth removes the key instead of storing 1.0.
        assertFalse(record.features.m_128441_("growth"));
        // This value is written straight to the tag, bypassing write, so validate sees an
        // out-of-range value.
        record.features.m_128347_("growth", 1.5);
        assertThrows(RuntimeException.class, () -> PalGrowth.validate(record));
    }

    private static TrainerData.PalRecord stored(MinecraftServer server, ServerPlayer owner, UUID pal) {
        return TrainerData.get(server).snapshot(owner.m_20148_()).pals.get(pal);
    }
}
