/*
 * Builds an admin command tree that reads and changes the server-wide breeding settings in
 * BreedingWorldData, and drives BreedingAdminService, BreedingNests and BreedingItems for
 * per-player actions such as giving babies, spawning nests and finishing incubation. Setting
 * commands share one pattern: the bare literal prints status, and a bounded value child writes
 * through a setter, flushes the world data, then echoes the change. Commands that take an owner
 * selector go through owners, which runs the action once for each matched player inside run, so
 * one player's failure does not stop the rest. Leaf handlers read their arguments by name from the
 * context, so each must sit below nodes that define those names.
 */
package com.evbeza.common.breeding;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.evbeza.common.admin.PalAdminIdentifiers;
import com.evbeza.common.entity.PalEntity;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the brigadier tree under "/evbeza breeding"; every branch reports failures through run,
 * so a rejected argument replies with an error message and yields 0 instead of throwing.
 */
public final class BreedingCommands {
private BreedingCommands() { }
/**
 * Several settings can be reached by more than one path. For example, "growthMinutes" here and
 * "growth minutes" below both write data.growthMinutes with the same 0.1 to 10080 bounds, so
 * changing a range means changing every copy.
 */
public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("breeding")
            .requires(source -> source.m_6761_(2))
            .executes(context -> status(context.getSource()));
    root.then(Commands.m_82127_("info").executes(context -> status(context.getSource())));
    root.then(Commands.m_82127_("help").executes(context -> {
        success(context.getSource(), "help");
        return 1;
    }));
    root.then(number("growthMinutes", "growthMinutes", .1, 10080D,
            (data, value) -> data.growthMinutes = value));
    root.then(number("incubationSpeed", "incubationSpeed", .1, 1000D,
            (data, value) -> data.incubationSpeed = value));
    root.then(number("pairSeconds", "pairSeconds", 1D, 86400D,
            (data, value) -> data.pairSeconds = value));
    // Radius settings are stored as int, but setNumber rejects fractional values first, so
    // intValue never truncates: 12.0 stores 12 and 12.5 is refused.
    root.then(number("nestRadius", "nestRadius", 0D, 128D,
            (data, value) -> data.nestRadius = value.intValue()));
    root.then(number("compassRadius", "compassRadius", 0D, 128D,
            (data, value) -> data.compassRadius = value.intValue()));
    root.then(toggle("pauseGrowth", "pauseGrowth",
            (data, value) -> data.growthPaused = value));
    root.then(toggle("spawnNests", "spawnNests",
            (data, value) -> data.spawnNests = value));
    root.then(toggle("fallback", "fallback",
            (data, value) -> data.fallback = value));
    root.then(toggle("requiresFarm", "requiresFarm",
            (data, value) -> data.requiresFarm = value));
    // The nest is placed at the calling player's own block position with that player as owner;
    // spawn reads the egg type from the "type" argument.
    root.then(Commands.m_82127_("nest").then(eggArgument()
            .executes(context -> {
        ServerPlayer player = context.getSource().m_81375_();
        return run(context.getSource(), () -> spawn(context, player, player.m_20183_()));
    })));
    // Without an owner the kit goes to the caller. With an owner selector each matched player gets
    // one, and the result is the sum of their kit counts.
    root.then(Commands.m_82127_("kit")
            .executes(context -> kit(context.getSource(),
                    context.getSource().m_81375_()))
            .then(Commands.m_82129_("owner", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                    .executes(context -> owners(context,
                            player -> kit(context.getSource(), player)))));
    root.then(babies());
    LiteralArgumentBuilder<CommandSourceStack> growth = Commands.m_82127_("growth")
            .executes(context -> status(context.getSource()));
    growth.then(Commands.m_82129_("percent", DoubleArgumentType.doubleArg(0D, 100D))
            .executes(context -> {
        ServerPlayer owner = context.getSource().m_81375_();
        return run(context.getSource(), () -> {
            // Searches a box grown by 16 around the player for the player's own pals that have a
            // pal id, then keeps the one the distance comparator ranks closest.
            Optional<PalEntity> nearest = owner.m_284548_().m_6443_(PalEntity.class,
                    owner.m_20191_().m_82400_(16D),
                    pal -> owner.m_20148_().equals(pal.getOwnerUUID()) && pal.getPalId() != null)
                    .stream().min(Comparator.comparingDouble(owner::m_20280_));
            // With no match the command fails through run instead of picking some other target.
            if (nearest.isEmpty()) throw BreedingAdminService.error("missing");
            // The chosen pal's id is passed as the reference string, and setGrowth then reads
            // "percent" from this same context.
            return setGrowth(context, owner, nearest.get().getPalId().toString());
        });
    }));
    growth.then(Commands.m_82127_("info").executes(context -> status(context.getSource())));
    growth.then(number("minutes", "growthMinutes", .1, 10080D,
            (data, value) -> data.growthMinutes = value));
    // Pause and resume both go through pause, which flushes before printing status.
    growth.then(Commands.m_82127_("pause").executes(context -> pause(context.getSource(), true)));
    growth.then(Commands.m_82127_("resume").executes(context -> pause(context.getSource(), false)));
    root.then(growth);
    // Uses a radius of 32 when none is given; an explicit radius is bounded from 0 to 1000 by the
    // argument type.
    root.then(Commands.m_82127_("finish")
            .executes(context -> finish(context.getSource(), context.getSource()
                    .m_81375_(), 32D))
            .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0D, 1000D))
                    .executes(context -> finish(context.getSource(), context.getSource()
                            .m_81375_(), DoubleArgumentType.getDouble(context, "radius")))));
    root.then(preview());
    root.then(eggs());
    root.then(incubators());
    // "breed" reuses the same helpers, so "breed time" writes pairSeconds and "breed farm" writes
    // requiresFarm, and the replies name them by their setting names.
    root.then(Commands.m_82127_("breed")
            .executes(context -> status(context.getSource()))
            .then(Commands.m_82127_("info").executes(context -> status(context.getSource())))
            .then(preview())
            .then(number("time", "pairSeconds", 1D, 86400D,
                    (data, value) -> data.pairSeconds = value))
            .then(toggle("fallback", "fallback",
                    (data, value) -> data.fallback = value))
            .then(toggle("farm", "requiresFarm",
                    (data, value) -> data.requiresFarm = value)));
    // The tree is hung beneath "evbeza", so every path starts with "/evbeza breeding".
    dispatcher.register(Commands.m_82127_("evbeza").then(root));
}
private static LiteralArgumentBuilder<CommandSourceStack> babies() {
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("baby");
    root.then(speciesArgument("species").executes(context -> {
        ServerPlayer owner = context.getSource().m_81375_();
        return run(context.getSource(), () -> {
            // The raw token is mapped by BreedingAdminService.species before the baby is built.
            String species = BreedingAdminService.species(
                    PalAdminIdentifiers.token(context, "species"));
            // Each use creates a fresh random UUID, so repeating the command yields distinct
            // babies with different ids.
            BreedingItems.give(owner, PalBreedingService.baby(
                    owner.f_8924_, UUID.randomUUID(), species));
            return 1;
        });
    }));
    // Without percent the baby is given at 0 growth; with percent, the value from 0 to 100 is
    // passed through to BreedingAdminService.give.
    root.then(Commands.m_82127_("give")
            .then(Commands.m_82129_("owner", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                    .then(speciesArgument("species").executes(context -> owners(context,
                            owner -> give(context, owner, 0D)))
                    .then(Commands.m_82129_("percent", DoubleArgumentType.doubleArg(0D, 100D))
                            .executes(context -> owners(context, owner -> give(context, owner,
                                    DoubleArgumentType.getDouble(context, "percent"))))))));
    // The pal word is free text. The suggestions party1 to party5 and active are only hints, and
    // whatever word is typed is handed to setGrowth as the reference.
    root.then(Commands.m_82127_("set")
            .then(Commands.m_82129_("owner", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                    .then(Commands.m_82129_("pal", StringArgumentType.word())
                            .suggests((context, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                    .m_82967_(new String[]{"party1", "party2", "party3", "party4", "party5", "active"}, builder))
                            .then(Commands.m_82129_("percent", DoubleArgumentType.doubleArg(0D, 100D))
                                    .executes(context -> owners(context, owner -> setGrowth(context, owner,
                                            StringArgumentType.getString(context, "pal"))))))));
    return root;
}
private static LiteralArgumentBuilder<CommandSourceStack> eggs() {
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("eggs")
            .executes(context -> status(context.getSource()));
    root.then(Commands.m_82127_("info")
            .then(Commands.m_82129_("owner", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                    .executes(context -> owners(context,
                            owner -> eggInfo(context.getSource(), owner)))));
    // Both forms clear every registered nest on the server; the owner form only requires the
    // selector to resolve before clearing.
    root.then(Commands.m_82127_("clear")
            .executes(context -> clear(context.getSource()))
            .then(Commands.m_82129_("owner", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                    .executes(context -> {
                        // Resolving the selector here makes an empty match fail the command, even
                        // though the matched players are not used.
                        net.minecraft.commands.arguments.EntityArgument.m_91477_(context, "owner");
                        return clear(context.getSource());
                    })));
    root.then(Commands.m_82127_("spawn")
            .then(Commands.m_82129_("owner", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                    .then(eggArgument().then(Commands.m_82129_("location",
                            net.minecraft.commands.arguments.coordinates.BlockPosArgument.m_118239_())
                            .executes(context -> {
                                // The position is read once, outside owners, so every matched
                                // owner gets a nest at the same block.
                                BlockPos at = net.minecraft.commands.arguments.coordinates
                                        .BlockPosArgument.m_264582_(context, "location");
                                return owners(context, owner -> spawn(context, owner, at));
                            })))));
    root.then(Commands.m_82127_("kit")
            .then(Commands.m_82129_("owner", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                    .executes(context -> owners(context,
                            owner -> kit(context.getSource(), owner)))));
    // The owner forms of radius and compass still write the single server-wide setting. Because
    // setNumber checks the setting name nestRadius, the whole-number rule applies here too.
    root.then(ownerNumber("radius", "nestRadius", 0D, 128D,
            (data, value) -> data.nestRadius = value.intValue()));
    root.then(ownerNumber("compass", "compassRadius", 0D, 128D,
            (data, value) -> data.compassRadius = value.intValue()));
    // Without a value this prints status; with a value it writes spawnNests, just like the
    // top-level spawnNests toggle.
    root.then(Commands.m_82127_("autospawn")
            .then(Commands.m_82129_("owner", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                    .executes(BreedingCommands::selectedStatus)
                    .then(Commands.m_82129_("value", BoolArgumentType.bool())
                            .executes(context -> {
                                net.minecraft.commands.arguments.EntityArgument.m_91477_(context, "owner");
                                return set(context, "spawnNests",
                                        (data, value) -> data.spawnNests = value);
                            }))));
    return root;
}
private static LiteralArgumentBuilder<CommandSourceStack> incubators() {
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("incubator");
    root.then(Commands.m_82127_("info")
            .then(Commands.m_82129_("owner", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                    .executes(BreedingCommands::selectedStatus)));
    root.then(ownerNumber("speed", "incubationSpeed", .1D, 1000D,
            (data, value) -> data.incubationSpeed = value));
    root.then(Commands.m_82127_("finish")
            .then(Commands.m_82129_("owner", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                    .executes(context -> owners(context, owner -> finish(context.getSource(), owner, 32D)))
                    .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0D, 1000D))
                            .executes(context -> owners(context, owner -> finish(context.getSource(), owner,
                                    DoubleArgumentType.getDouble(context, "radius")))))));
    return root;
}
/**
 * A fresh node is built on each call, so preview can hang under both the root and "breed".
 */
private static LiteralArgumentBuilder<CommandSourceStack> preview() {
    return Commands.m_82127_("preview")
            .then(speciesArgument("first").then(speciesArgument("second")
                    .executes(context -> run(context.getSource(), () -> {
                        BreedingWorldData data = BreedingWorldData.get(context.getSource().m_81377_());
                        BreedingCatalog.Child child = BreedingCatalog.INSTANCE.child(
                                BreedingAdminService.species(PalAdminIdentifiers.token(context, "first")),
                                BreedingAdminService.species(PalAdminIdentifiers.token(context, "second")),
                                data.fallback, () -> .25D);
                        if (child == null) throw BreedingAdminService.error("species");
                        // When child.species() is empty, the reply shows the intended text as a
                        // literal; otherwise it uses the species display name.
                        net.minecraft.network.chat.Component result = child.species().isEmpty()
                                ? net.minecraft.network.chat.Component.m_237113_(child.intended())
                                : BreedingItems.speciesName(child.species());
                        context.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                                .m_237110_("breeding.palforge.preview", result, child.intended()), false);
                        return 1;
                    }))));
}
/**
 * Suggestions come from the catalog's species list, while PalAdminIdentifiers.argument decides
 * which input is accepted.
 */
private static RequiredArgumentBuilder<CommandSourceStack, net.minecraft.resources.ResourceLocation>
        speciesArgument(String name) {
    return PalAdminIdentifiers.argument(name).suggests((context, builder) -> net.minecraft.commands.SharedSuggestionProvider
            .m_82970_(BreedingCatalog.INSTANCE.species(), builder));
}
/**
 * Suggests the registered egg keys, but as a word argument it accepts any single token, which
 * spawn passes on to BreedingAdminService.spawn.
 */
private static RequiredArgumentBuilder<CommandSourceStack, String> eggArgument() {
    return Commands.m_82129_("type", StringArgumentType.word()).suggests((context, builder) ->
            net.minecraft.commands.SharedSuggestionProvider.m_82970_(BreedingRegistry.EGG_KEYS, builder));
}
/**
 * Adds up each owner's result, and a failing owner adds 0 after run reports its error. For
 * example, two owners where one fails gives 1 for an action that returns 1. A selector that cannot
 * be resolved throws before any action runs.
 */
private static int owners(CommandContext<CommandSourceStack> context,
        java.util.function.ToIntFunction<ServerPlayer> action) throws CommandSyntaxException {
    int result = 0;
    for (ServerPlayer owner : net.minecraft.commands.arguments.EntityArgument.m_91477_(context, "owner"))
        result += run(context.getSource(), () -> action.applyAsInt(owner));
    return result;
}
/**
 * Requires a "species" argument in the context, which give reads as a raw token.
 */
private static int give(CommandContext<CommandSourceStack> context, ServerPlayer owner,
        double percent) {
    BreedingAdminService.Grant grant = BreedingAdminService.give(owner,
            PalAdminIdentifiers.token(context, "species"), percent);
    // Shows the growth fraction as a percent string: 0.375 becomes 37.5 and 0.5 becomes 50,
    // because stripTrailingZeros followed by toPlainString drops the zeros without using
    // scientific notation.
    success(context.getSource(), "given", owner.m_5446_(),
            BreedingItems.speciesName(grant.species()), grant.id().toString(),
            BigDecimal.valueOf(grant.growth()).movePointRight(2).stripTrailingZeros()
                    .toPlainString(), net.minecraft.network.chat.Component.m_237115_(
                            "breeding.palforge.destination." + (grant.party() ? "party" : "storage")));
    return 1;
}
/**
 * Reads "percent" from the context, so it only works below a node named "percent". The reply
 * echoes the UUID that the service resolved from the reference.
 */
private static int setGrowth(CommandContext<CommandSourceStack> context, ServerPlayer owner,
        String reference) {
    double percent = DoubleArgumentType.getDouble(context, "percent");
    UUID id = BreedingAdminService.setGrowth(owner, reference, percent);
    success(context.getSource(), "growth_set", owner.m_5446_(), id.toString(), percent);
    return 1;
}
/**
 * A false result from the service becomes a "placement" error. The reply names the owner's
 * dimension id and the position's short string form.
 */
private static int spawn(CommandContext<CommandSourceStack> context, ServerPlayer owner,
        BlockPos at) {
    if (!BreedingAdminService.spawn(owner, at, StringArgumentType.getString(context, "type")))
        throw BreedingAdminService.error("placement");
    success(context.getSource(), "spawned",
            owner.m_9236_().m_46472_().m_135782_().toString(), at.m_123344_());
    return 1;
}
/**
 * Returns kit's count, so a kit of zero gives a command result of 0 even though the reply is sent.
 */
private static int kit(CommandSourceStack source, ServerPlayer owner) {
    int count = BreedingAdminService.kit(owner);
    success(source, "kit", owner.m_5446_(), count);
    return count;
}
private static int finish(CommandSourceStack source, ServerPlayer owner, double radius) {
    return run(source, () -> {
        int count = BreedingAdminService.finish(owner, radius);
        success(source, "finished", owner.m_5446_(), count);
        return count;
    });
}
private static int clear(CommandSourceStack source) {
    return run(source, () -> {
        int count = BreedingNests.clearRegistered(source.m_81377_());
        success(source, "cleared", count);
        return count;
    });
}
/**
 * The flag is written, flushed, and only then reported, so the status reply shows the new paused
 * value.
 */
private static int pause(CommandSourceStack source, boolean paused) {
    return run(source, () -> {
        BreedingWorldData.get(source.m_81377_()).growthPaused = paused;
        BreedingWorldData.flush(source.m_81377_());
        return status(source);
    });
}
/**
 * Serves as the executes of owner nodes that have no value yet; it prints the global status, not
 * anything specific to that owner.
 */
private static int selectedStatus(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
    // Resolving the selector makes an unmatched owner fail the command.
    net.minecraft.commands.arguments.EntityArgument.m_91477_(context, "owner");
    return status(context.getSource());
}

/**
 * Counts nests in the owner's dimension whose block centre lies within a horizontal circle around
 * the player, ignoring Y.
 */
private static int eggInfo(CommandSourceStack source, ServerPlayer owner) {
    BreedingWorldData data = BreedingWorldData.get(owner.f_8924_);
    // A positive nestRadius is multiplied by 16, so 4 gives a 64-block radius; at 0 the value from
    // the server's player list is used instead.
    double radius = (data.nestRadius > 0 ? data.nestRadius
            : owner.f_8924_.m_6846_().m_11312_()) * 16D;
    // The 0.5 measures to the block centre. A nest at x 10, z 0 and a player at x 0.5, z 0.5 give
    // 10² + 0² = 100, which is within 64² = 4096, so it counts.
    long nearby = data.nests.values().stream().filter(n -> n.dimension()
            .equals(owner.m_9236_().m_46472_().m_135782_().toString())
            && Math.pow(n.pos().m_123341_() + .5D - owner.m_20185_(), 2D)
                    + Math.pow(n.pos().m_123343_() + .5D - owner.m_20189_(), 2D)
                    <= radius * radius).count();
    // Total nests and incubators are server-wide counts; only nearby is filtered for this owner.
    success(source, "eggs_info", owner.m_5446_(), data.nests.size(), nearby,
            data.incubators.size(), String.join(", ", BreedingRegistry.EGG_KEYS));
    return 1;
}
/**
 * name is the typed literal, while setting is the name shown in the reply and checked by
 * setNumber. They can differ, as "minutes" does from "growthMinutes".
 */
private static LiteralArgumentBuilder<CommandSourceStack> number(String name, String setting,
        double minimum, double maximum, BiConsumer<BreedingWorldData, Double> setter) {
    return Commands.m_82127_(name)
            .executes(context -> status(context.getSource()))
            .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(minimum, maximum))
                    .executes(context -> setNumber(context, setting, setter)));
}
private static LiteralArgumentBuilder<CommandSourceStack> ownerNumber(String name, String setting,
        double minimum, double maximum, BiConsumer<BreedingWorldData, Double> setter) {
    return Commands.m_82127_(name).then(Commands.m_82129_("owner",
            net.minecraft.commands.arguments.EntityArgument.m_91470_())
            .executes(BreedingCommands::selectedStatus)
            .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(minimum, maximum))
                    .executes(context -> {
                        net.minecraft.commands.arguments.EntityArgument.m_91477_(context, "owner");
                        return setNumber(context, setting, setter);
                    })));
}
private static int setNumber(CommandContext<CommandSourceStack> context, String name,
        BiConsumer<BreedingWorldData, Double> setter) {
    return run(context.getSource(), () -> {
        double value = DoubleArgumentType.getDouble(context, "value");
        // Only settings whose name ends in "Radius" must be whole numbers: 3.5 fails with the
        // radius error, and 4.0 passes because rint(4.0) equals 4.0.
        if (name.endsWith("Radius") && value != Math.rint(value))
            throw BreedingAdminService.error("radius");
        setter.accept(BreedingWorldData.get(context.getSource().m_81377_()), value);
        BreedingWorldData.flush(context.getSource().m_81377_());
        // Setting changes pass true here, while every informational reply in this class passes
        // false.
        context.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237110_(
                "breeding.palforge.setting", name, value), true);
        return 1;
    });
}
private static LiteralArgumentBuilder<CommandSourceStack> toggle(String name, String setting,
        BiConsumer<BreedingWorldData, Boolean> setter) {
    return Commands.m_82127_(name).executes(context -> status(context.getSource()))
            .then(Commands.m_82129_("value", BoolArgumentType.bool())
                    .executes(context -> set(context, setting, setter)));
}
private static int set(CommandContext<CommandSourceStack> context, String name,
        BiConsumer<BreedingWorldData, Boolean> setter) {
    return run(context.getSource(), () -> {
        boolean value = BoolArgumentType.getBool(context, "value");
        setter.accept(BreedingWorldData.get(context.getSource().m_81377_()), value);
        BreedingWorldData.flush(context.getSource().m_81377_());
        context.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237110_(
                "breeding.palforge.setting", name, value), true);
        // Enabling requiresFarm adds a second notice; disabling it, or setting any other toggle,
        // adds none.
        if (name.equals("requiresFarm") && value) context.getSource().m_288197_(() -> net.minecraft
                .network.chat.Component.m_237115_("breeding.palforge.farm_required"), false);
        return 1;
    });
}
/**
 * Only reads world data. It sends the counts and timing settings under one key and the radius and
 * flag settings under world_settings, and always returns 1.
 */
private static int status(CommandSourceStack source) {
    BreedingWorldData data = BreedingWorldData.get(source.m_81377_());
    source.m_288197_(() -> net.minecraft.network.chat.Component.m_237110_("breeding.palforge.settings",
            data.nests.size(), data.incubators.size(), data.pairs.size(), data.growthMinutes,
            data.growthPaused, data.incubationSpeed, data.pairSeconds), false);
    success(source, "world_settings", data.nestRadius, data.compassRadius, data.spawnNests,
            data.fallback, data.requiresFarm, data.finishRequests.size());
    return 1;
}
/**
 * Prefixes the key with breeding.palforge.admin., so "given" becomes
 * breeding.palforge.admin.given.
 */
private static void success(CommandSourceStack source, String key, Object... args) {
    source.m_288197_(() -> net.minecraft.network.chat.Component.m_237110_(
            "breeding.palforge.admin." + key, args), false);
}
/**
 * Turns IllegalArgumentException and IllegalStateException into an error reply with result 0; any
 * other exception passes through.
 */
private static int run(CommandSourceStack source, Supplier<Integer> action) {
    try {
        return action.get();
    } catch (IllegalArgumentException | IllegalStateException failure) {
        String message = failure.getMessage();
        // Messages that already start with evbeza. or breeding.palforge. are shown as translation
        // keys. Any other message, such as "bad pal", is wrapped in the failed key, and a null
        // message shows the exception's simple class name.
        source.m_81352_(message != null && (message.startsWith("evbeza.")
                || message.startsWith("breeding.palforge."))
                        ? net.minecraft.network.chat.Component.m_237115_(message)
                        : net.minecraft.network.chat.Component.m_237110_(
                                "breeding.palforge.admin.error.failed",
                                message == null ? failure.getClass().getSimpleName() : message));
        return 0;
    }
}
}
