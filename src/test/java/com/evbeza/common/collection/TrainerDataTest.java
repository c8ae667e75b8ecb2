/*
 * Checks that a capture is stored once per attempt id, saved under the world folder, and read back
 * by a second server opened on the same folder.
 */
package com.evbeza.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrainerDataTest {
    @TempDir
    Path world;

    /**
     * A minimal full-health record; each call gets a new random id.
     */
    private static TrainerData.PalRecord lamball() {
        TrainerData.PalRecord pal = new TrainerData.PalRecord();
        pal.id = UUID.randomUUID();
        pal.species = "palforge:lamball";
        pal.name = "Lamball";
        pal.healthRatio = 1.0F;
        return pal;
    }

    @Test
    void captureIsWrittenToTheWorldFolderAndReadBack() {
        MinecraftServer server = new MinecraftServer(world);
        UUID owner = UUID.randomUUID();
        TrainerData.PalRecord pal = lamball();
        UUID attempt = UUID.randomUUID();
        assertTrue(TrainerData.get(server).capture(owner, pal, attempt, UUID.randomUUID()));
        // Reusing the attempt id, here through the three-argument form, is what makes this second
        // call return false.
        assertFalse(TrainerData.get(server).capture(owner, pal, attempt), "a retried capture is a no-op");
        assertTrue(Files.isRegularFile(world.resolve("data/palforge_trainers.dat")));

        // A fresh server on the same folder sees the saved party, the species and a species count
        // of one.
        TrainerData.Trainer reread = TrainerData.get(new MinecraftServer(world)).snapshot(owner);
        assertEquals(List.of(pal.id), reread.party);
        assertEquals("palforge:lamball", reread.pals.get(pal.id).species);
        assertEquals(1, reread.counts.get("palforge:lamball"));
    }
}
