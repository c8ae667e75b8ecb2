/*
 * Registers the /evbeza player commands and turns each into reads of a trainer snapshot plus calls
 * into TrainerData or PalCollectionService. Handlers take a snapshot first and pass its revision
 * to the updates that accept one. Mutating calls run through action, which turns failures carrying
 * an evbeza. translation key into command errors. Output goes to the player as translated
 * components behind a coloured prefix, and each handler's return value becomes the command result.
 */
package com.evbeza.common.collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.evbeza.common.balance.CaptureBalance;
import com.evbeza.common.progression.PalProgression;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Server-authoritative collector controls. */
public final class PalCollectionCommands {
    private PalCollectionCommands() {}

    /**
     * Registers /evbeza subcommands; each resolves the player from the source, so console
     * callers fail before any action.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier enforces page at least 1 and slot between 1 and the party capacity; the pal
        // argument is a single word that move checks as a UUID later.
        dispatcher.register(Commands.m_82127_("evbeza")
                .then(Commands.m_82127_("team").executes(context -> team(
                        context.getSource().m_81375_())))
                .then(Commands.m_82127_("storage")
                        .executes(context -> storage(context.getSource().m_81375_(), 1))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                .executes(context -> storage(
                                        context.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(context, "page")))))
                .then(Commands.m_82127_("summon").then(Commands.m_82129_("slot",
                        IntegerArgumentType.integer(1, TrainerData.PARTY_CAPACITY)).executes(context -> summon(
                                context.getSource().m_81375_(), IntegerArgumentType
                                        .getInteger(context, "slot")))))
                .then(Commands.m_82127_("recall").executes(context -> recall(
                        context.getSource().m_81375_())))
                .then(Commands.m_82127_("rank").executes(context -> rank(
                        context.getSource().m_81375_())))
                .then(Commands.m_82127_("upgrade").executes(context -> upgrade(
                        context.getSource().m_81375_())))
                .then(Commands.m_82127_("party")
                        .then(Commands.m_82127_("add").then(Commands.m_82129_("pal",
                                StringArgumentType.word()).executes(context -> move(
                                        context.getSource().m_81375_(),
                                        StringArgumentType.getString(context, "pal"),
                                        true))))
                        .then(Commands.m_82127_("store").then(Commands.m_82129_("pal",
                                StringArgumentType.word()).executes(context -> move(
                                        context.getSource().m_81375_(),
                                        StringArgumentType.getString(context, "pal"),
                                        false))))));
    }

    private static int team(ServerPlayer player) {
        var trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
        send(player, text("team", trainer.level(), trainer.xp, trainer.party.size(), TrainerData.PARTY_CAPACITY));
        // Entries are numbered from 1 in party order, and the command result is the party size.
        for (int i = 0; i < trainer.party.size(); i++) {
            send(player, Component.m_237113_((i + 1) + ". ").m_7220_(
                    describe(trainer.pals.get(trainer.party.get(i)))));
        }
        return trainer.party.size();
    }

    private static int storage(ServerPlayer player, int page)
            throws CommandSyntaxException {
        var storageData = TrainerData.get(player.m_20194_());
        // Recovery is reconciled before the snapshot so the listing reflects its outcome; its
        // keyed failures become command errors.
        action(() -> storageData.reconcileRecovery(player.m_20148_(), System.currentTimeMillis()));
        var trainer = storageData.snapshot(player.m_20148_());
        var stored = new ArrayList<TrainerData.PalRecord>();
        for (var pal : trainer.pals.values()) {
            // Stored means owned but not in the party, not assigned to a base and not reserved by
            // the recovery journal.
            if (!trainer.party.contains(pal.id) && !pal.assignedToBase
                    && !PalRecoveryJournal.reserved(pal)) {
                stored.add(pal);
            }
        }
        // Eight per page, rounded up and at least one: 17 stored gives (17 + 7) / 8 = 3 pages, and
        // none gives page 1 showing only the header.
        int pages = Math.max(1, (stored.size() + 7) / 8);
        if (page > pages) {
            throw new SimpleCommandExceptionType(Component.m_237110_(
                    "evbeza.runtime.command.storage_pages", pages)).create();
        }
        send(player, Component.m_237110_("evbeza.runtime.command.storage_header",
                stored.size(), TrainerData.STORAGE_CAPACITY, page, pages));
        // Page 2 shows indices 8 to 15, clamped to the list size.
        for (int i = (page - 1) * 8; i < Math.min(stored.size(), page * 8); i++) {
            send(player, describe(stored.get(i)));
        }
        return stored.size();
    }

    private static int summon(ServerPlayer player, int slot)
            throws CommandSyntaxException {
        var trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
        // The argument range only caps slot at the capacity, so a slot past the current party size
        // is rejected here; slot 1 maps to index 0.
        if (slot > trainer.party.size()) {
            throw new SimpleCommandExceptionType(text("empty_slot")).create();
        }
        action(() -> PalCollectionService.summon(player, trainer.party.get(slot - 1)));
        return 1;
    }

    private static int recall(ServerPlayer player) throws CommandSyntaxException {
        var trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
        // Only the first ACTIVE pal found in the map's iteration order is recalled.
        for (var pal : trainer.pals.values()) {
            if (pal.state == TrainerData.State.ACTIVE) {
                action(() -> PalCollectionService.recall(player, pal.id));
                return 1;
            }
        }
        throw new SimpleCommandExceptionType(text("none_active")).create();
    }

    private static int rank(ServerPlayer player) {
        var trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
        // A null cost is shown as the max rank message instead of a next upgrade price.
        Integer cost = CaptureBalance.captureRankCost(trainer.capturePowerRank);
        send(player, text("rank", trainer.capturePowerRank,
                trainer.researchPoints, cost == null ? text("max_rank")
                        : text("next_upgrade", cost)));
        return trainer.capturePowerRank;
    }

    private static int upgrade(ServerPlayer player) throws CommandSyntaxException {
        var data = TrainerData.get(player.m_20194_());
        var trainer = data.snapshot(player.m_20148_());
        // A false result becomes the upgrade_unavailable error; on success the rank report is sent
        // and its rank is the result.
        if (!action(() -> data.upgradeCapture(player.m_20148_(), trainer.revision))) {
            throw new SimpleCommandExceptionType(text("upgrade_unavailable")).create();
        }
        return rank(player);
    }

    private static int move(ServerPlayer player, String rawId, boolean intoParty)
            throws CommandSyntaxException {
        UUID id;
        try {
            // Text that is not UUID syntax becomes the invalid_id command error.
            id = UUID.fromString(rawId);
        } catch (IllegalArgumentException invalid) {
            throw new SimpleCommandExceptionType(
                    text("invalid_id")).create();
        }
        var data = TrainerData.get(player.m_20194_());
        var trainer = data.snapshot(player.m_20148_());
        // A false result returns 0 with no message; failures with evbeza. keys are reported by
        // action.
        if (!action(() -> data.moveParty(player.m_20148_(), id, intoParty,
                trainer.revision))) {
            return 0;
        }
        send(player, text(intoParty ? "party_added" : "stored"));
        return 1;
    }

    private static Component describe(TrainerData.PalRecord pal) {
        // At level 80, next stays 0 and the XP suffix is left off; otherwise it shows current XP
        // against the amount for the next level.
        long next = pal.level() == 80 ? 0 : PalProgression.palXpForLevel(pal.level() + 1);
        var text = Component.m_237110_("evbeza.runtime.command.pal_status",
                PalDisplayNames.of(pal), pal.level(),
                Component.m_237115_("evbeza.paldeck.ui.state." +
                        pal.state.name().toLowerCase(Locale.ROOT)),
                Math.round(pal.healthRatio * 100F), pal.id.toString());
        if (next > 0) {
            text.m_7220_(Component.m_237110_("evbeza.runtime.command.pal_xp", pal.xp, next));
        }
        return text;
    }

    private static Component text(String key, Object... args) {
        // All keys share the evbeza.collection.command. prefix, so text("rank") resolves
        // evbeza.collection.command.rank.
        return Component.m_237110_("evbeza.collection.command." + key, args);
    }

    /**
     * Turns argument or state failures whose message is a evbeza. translation key into command
     * errors; others are rethrown unchanged.
     */
    private static <T> T action(Supplier<T> operation) throws CommandSyntaxException {
        try {
            return operation.get();
        } catch (IllegalArgumentException | IllegalStateException failure) {
            // Only the message is carried over; the original exception's type and cause are
            // dropped once it becomes a command error.
            String key = failure.getMessage();
            if (key != null && key.startsWith("evbeza.")) {
                throw new SimpleCommandExceptionType(Component.m_237115_(key)).create();
            }
            throw failure;
        }
    }

    private static void send(ServerPlayer player, Component text) {
        // §b and §r are formatting codes that colour the prefix and then reset the style before
        // the message.
        player.m_213846_(Component.m_237113_("§b[EvbeZa] §r").m_7220_(text));
    }
}
