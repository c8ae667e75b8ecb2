/*
 * Registers the arena command tree: a preview branch with one leaf per variant and facing pair, a
 * confirm branch taking a one-word code, and status and cancel. Every leaf goes through perform,
 * which gets the calling player from the source, runs the matching PalArenaService call, and turns
 * a RuntimeException into an error message and a zero result.
 */
package com.evbeza.common.content.arena;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class PalArenaCommands {
    private PalArenaCommands() {}

    /**
     * The nested loops build eight preview leaves (2 variants × 4 facings). Each lambda captures
     * its own variant and facing strings, so no argument parsing is needed and only these names
     * can reach the service.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> preview = Commands.m_82127_("preview");
        for(String variant : new String[]{"original", "ornate"}) {
            LiteralArgumentBuilder<CommandSourceStack> choice = Commands.m_82127_(variant);
            for(String facing : new String[]{"north", "east", "south", "west"}) {
                choice.then(Commands.m_82127_(facing).executes(context -> perform(context, player -> PalArenaService.preview(player, variant, facing))));
            }
            preview.then(choice);
        }
        dispatcher.register(Commands.m_82127_("evbeza").then(Commands.m_82127_("arena")
            .requires(source -> source.m_6761_(2))
            .then(preview)
            .then(Commands.m_82127_("confirm").then(Commands.m_82129_("code", StringArgumentType.word())
                .executes(context -> perform(context, player -> PalArenaService.confirm(player, StringArgumentType.getString(context, "code"))))))
            .then(Commands.m_82127_("status").executes(context -> perform(context, PalArenaService::status)))
            .then(Commands.m_82127_("cancel").executes(context -> perform(context, PalArenaService::cancel)))));
    }

    /**
     * The player is resolved before the try block, so anything thrown while resolving it escapes
     * to the dispatcher; only failures inside the action are caught and reported.
     */
    private static int perform(CommandContext<CommandSourceStack> context, Consumer<ServerPlayer> action) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        try {
            action.accept(player);
            return Command.SINGLE_SUCCESS;
        } catch(RuntimeException problem) {
            context.getSource().m_81352_(PalArenaService.failureMessage(problem));
            return 0;
        }
    }
}
