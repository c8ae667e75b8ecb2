/*
 * Registers the collection commands on a bare dispatcher and runs them as a fresh player on a
 * temp-world server, checking the chat reply to evbeza team and that summoning from slot 1 fails.
 */
package com.evbeza.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PalCollectionCommandsTest {
    @TempDir
    Path world;

    @Test
    void teamAnswersWithThePartyLineAndSummonRefusesAnEmptySlot() throws CommandSyntaxException {
        MinecraftServer server = new MinecraftServer(world);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), UUID.randomUUID(), "Tester");
        server.m_6846_().addPlayer(player);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        PalCollectionCommands.register(dispatcher);

        // The team command returns 0 and answers through a chat message rather than its result.
        assertEquals(0, dispatcher.execute("evbeza team", player.m_20203_()));
        // The line is the literal chat prefix with the translated party line as its sibling.
        TranslatableContents line = (TranslatableContents) player.received.get(0).m_7360_().get(0).m_214077_();
        assertEquals("evbeza.collection.command.team", line.m_237508_());
        // For a player with no pals the fourth argument of the translated line is 5.
        assertEquals(5, line.getArgs()[3]);
        // A new player's party is empty, so slot 1 has nothing to summon and the command throws.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("evbeza summon 1", player.m_20203_()));
    }
}
