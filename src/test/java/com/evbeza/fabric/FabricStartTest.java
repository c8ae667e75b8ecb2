/*
 * Boots the Fabric loader with start(false) and captures the session's output as UTF-8 in memory.
 * It then reuses the Forge test's registry checks, so both loaders must register the same content.
 * It runs the team command and checks the captured text for the "[command result 0]" line and the
 * coloured EvbeZa prefix. After stop, it requires the trainers data file in the world.
 */
package com.evbeza.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.forge.ForgeStartTest;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the Fabric entry through the launcher, checks the registries and runs /evbeza team. */
class FabricStartTest {
    @TempDir
    Path world;

    @Test
    void fabricEntryRegistersContentAndAnswersTeam() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Session session = new Session(Loader.forName("fabric"), world, 4, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        session.start(false);

        ForgeStartTest.assertRegistered();
        session.run("/evbeza team");
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("[command result 0]") && out.contains("> §b[EvbeZa] §r"), out);

        session.stop();
        assertTrue(Files.isRegularFile(world.resolve("data/palforge_trainers.dat")));
    }
}
