/*
 * Boots the Forge loader the same way the Fabric test does and makes the same three checks:
 * registered content, the team command's captured reply, and the trainers file written by stop.
 * The registry checks sit in a public static method so the Fabric test can call them after its own
 * start. They read the static registries directly rather than the session, so they only pass once
 * a loader has registered the content.
 */
package com.evbeza.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.PalSpecies;
import com.evbeza.common.content.PalContentItems;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the Forge entry through the launcher, checks the registries and runs /evbeza team. */
public class ForgeStartTest {
    @TempDir
    Path world;

    @Test
    void forgeEntryRegistersContentAndAnswersTeam() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Using UTF-8 both on this stream and in toString keeps the § colour codes of the expected
        // reply intact.
        Session session = new Session(Loader.forName("forge"), world, 4, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        session.start(false);

        assertRegistered();
        session.run("/evbeza team");
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("[command result 0]") && out.contains("> §b[EvbeZa] §r"), out);

        session.stop();
        assertTrue(Files.isRegularFile(world.resolve("data/palforge_trainers.dat")));
    }

    /** The 28 pals with their spawn eggs, the three spheres, the content items and the base and ore blocks. */
    public static void assertRegistered() {
        // Adding or removing a species must come with a change to this count, or the check fails
        // before any registry lookup.
        assertTrue(PalSpecies.ALL.size() == 28);
        for (PalSpecies species : PalSpecies.ALL) {
            assertTrue(BuiltInRegistries.f_256780_.m_7804_(id(species.id())), species.id());
            // Each check passes the id as the failure message; for a species id such as "lamball",
            // the item checked is "palforge:lamball_spawn_egg".
            assertTrue(BuiltInRegistries.f_257033_.m_7804_(id(species.id() + "_spawn_egg")), species.id() + "_spawn_egg");
        }
        for (String sphere : new String[] {"pal_sphere", "mega_sphere", "giga_sphere"}) {
            assertTrue(BuiltInRegistries.f_257033_.m_7804_(id(sphere)), sphere);
        }
        for (PalContentItems.Spec spec : PalContentItems.ALL) {
            assertTrue(BuiltInRegistries.f_257033_.m_7804_(id(spec.id())), spec.id());
        }
        for (String block : new String[] {"base_anchor", "paldium_ore", "fast_travel_anchor"}) {
            assertTrue(BuiltInRegistries.f_256975_.m_7804_(id(block)), block);
        }
    }

    private static ResourceLocation id(String path) {
        // Every id checked is in the palforge namespace, not evbeza.
        return new ResourceLocation("palforge", path);
    }
}
