/*
 * Client-enabled Forge session that inserts an egg into an incubator, ticks 40 times and opens it.
 * It checks that the current screen is BreedingScreen and that its rendered text includes the
 * collect label and the progress percent computed from the menu header. Pressing button 1 on the
 * unfinished egg first shows a confirmation and leaves the egg in place; a second press returns it
 * to the inventory as the egg item.
 */
package com.evbeza.common.breeding.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.breeding.BreedingBlockEntity;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.ClientLaunch;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Forge with --client: an incubator with an egg shows BreedingScreen, and button 1 twice collects the egg. */
class BreedingScreenTest {
    @TempDir
    Path world;

    @Test
    void theIncubatorScreenShowsProgressAndCollectsTheEgg() throws Exception {
        Session session = new Session(Loader.forName("forge"), world, 4, new PrintStream(OutputStream.nullOutputStream()));
        // Passing true adds a client, which the ClientLaunch calls below read.
        session.start(true);
        ServerPlayer player = session.player();
        BlockPos incubator = new BlockPos(0, 64, 2);

        // The incubator first, so it lands in hotbar slot 0 and the kit's common egg in slot 1.
        session.run("/pc give @s palforge:incubator");
        session.run("/evbeza breeding kit");
        session.run("useon 0 63 2");
        session.run("hold 1");
        session.run("useon 0 64 2");
        BreedingBlockEntity entity = (BreedingBlockEntity) player.m_284548_().m_7702_(incubator);
        assertEquals("common", entity.egg());
        // The count is zero here, so the later count of 1 can come only from collecting.
        assertEquals(0, count(player, "palforge:common_egg"));
        session.run("tick 40");
        session.run("useon 0 64 2");

        // Rendering first catches the client up (packets, the tick that swaps in BreedingScreen).
        List<String> screen = ClientLaunch.screen();
        assertInstanceOf(BreedingScreen.class, ClientLaunch.minecraft().f_91080_);
        // Progress and need are read from a tag on the menu's slot 0 stack, the same data the
        // screen renders.
        CompoundTag header = player.f_36096_.m_38853_(0).m_7993_().m_41737_("EvbezaBreedingMenu");
        // The int cast truncates, so progress 45.6 of need 100 gives 45.
        int percent = (int) (100.0D * header.m_128459_("progress") / header.m_128459_("need"));
        // The percent must be strictly between 0 and 100, so the egg is still unfinished and
        // collecting needs confirming.
        assertTrue(percent > 0 && percent < 100, "progress " + percent);
        assertTrue(screen.contains(Component.m_237110_("breeding.palforge.percent", percent).getString()), screen.toString());
        assertTrue(screen.contains(Component.m_237115_("breeding.palforge.collect").getString()), screen.toString());

        // An unfinished egg: the first press only asks for confirmation, the second takes it out.
        session.run("button 1");
        List<String> confirm = ClientLaunch.screen();
        assertNotEquals(screen, confirm);
        assertTrue(confirm.contains(Component.m_237115_("evbeza.menu.confirm").getString()), confirm.toString());
        assertEquals("common", entity.egg());
        session.run("button 1");
        assertEquals("", entity.egg());
        // Unlike a ready egg, which comes out as a cradle, the unfinished egg returns as one
        // common egg item.
        assertEquals(1, count(player, "palforge:common_egg"));
        session.stop();
    }

    /**
     * Sums stack sizes across all inventory slots whose item id matches.
     */
    private static int count(ServerPlayer player, String item) {
        var inventory = player.m_150109_();
        int total = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            var stack = inventory.m_8020_(slot);
            if (!stack.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().equals(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }
}
