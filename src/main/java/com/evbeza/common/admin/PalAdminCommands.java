/*
 * Registers an operator command tree for creating, adopting, inspecting and editing pals, turning
 * each command's arguments into calls on PalAdminService, PalAdminGroups and the trainer records
 * in TrainerData. The same tree is built twice: once as the admin child of the evbeza root and
 * once as the top-level pc command. Each handler wraps its work in run, which turns
 * IllegalArgumentException and IllegalStateException into a failure message and a result of 0.
 * Argument lookups that can throw CommandSyntaxException are done before run, so those exceptions
 * propagate to the dispatcher. Commands that act on several pals report each failure, carry on
 * with the rest, and then report how many changed.
 */
package com.evbeza.common.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.evbeza.common.balance.CaptureBalance;
import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.PalDisplayNames;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class PalAdminCommands {
    private PalAdminCommands() {}

    /**
     * Calls tree once per registration, so the admin branch and pc each get their own node objects
     * holding the same branches.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("evbeza").then(tree("admin")));
        dispatcher.register(tree("pc"));
    }

    /**
     * Builds one command tree, registered both as /evbeza admin and as /pc. Every branch
     * requires permission level 2.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> tree(String name) {
        // A bare root prints the help text, the same as the help literal.
        var root = Commands.m_82127_(name).requires(source -> source.m_6761_(2)).executes(context -> help(context.getSource()));
        root.then(Commands.m_82127_("help").executes(context -> help(context.getSource())));

        // The summon branch reads species [tamed] | level [tamed] | profile [tamed | group <g> |
        // position [dimension [group <g>]]]. Stopping at species passes level 0 and the natural
        // profile, and summon turns that 0 into a level rolled for the species.
        var species = PalAdminIdentifiers.argument("species")
                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(CaptureBalance.SPECIES.keySet(), builder))
                .executes(context -> summon(context, 0, "natural", false, null, null, null));
        species.then(Commands.m_82127_("tamed").executes(context -> summon(context, 0, "natural", true, null, null, null)));
        // Levels outside 1 to 80 are rejected while parsing, so a level of 0 can only reach summon
        // from the species-only paths.
        var level = Commands.m_82129_("level", IntegerArgumentType.integer(1, 80))
                .executes(context -> summon(context, integer(context, "level"), "natural", false, null, null, null));
        level.then(Commands.m_82127_("tamed").executes(context -> summon(context, integer(context, "level"), "natural", true, null, null, null)));
        var profile = word("profile").suggests((context, builder) -> SharedSuggestionProvider.m_82970_(PalAdminRules.PROFILES, builder))
                .executes(context -> summon(context, integer(context, "level"), string(context, "profile"), false, null, null, null));
        profile.then(Commands.m_82127_("tamed").executes(context -> summon(context, integer(context, "level"), string(context, "profile"), true, null, null, null)));
        profile.then(Commands.m_82127_("group").then(word("group").executes(context -> summon(context, integer(context, "level"), string(context, "profile"), false, null, null, string(context, "group")))));
        // A position without a dimension summons in the source's own level. The tamed paths pass
        // no position because they hand the pal to the player instead of spawning it.
        var position = Commands.m_82129_("position", Vec3Argument.m_120841_())
                .executes(context -> summon(context, integer(context, "level"), string(context, "profile"), false, Vec3Argument.m_120844_(context, "position"), null, null));
        var dimension = Commands.m_82129_("dimension", DimensionArgument.m_88805_())
                .executes(context -> summon(context, integer(context, "level"), string(context, "profile"), false, Vec3Argument.m_120844_(context, "position"), DimensionArgument.m_88808_(context, "dimension"), null));
        dimension.then(Commands.m_82127_("group").then(word("group").executes(context -> summon(context, integer(context, "level"), string(context, "profile"), false, Vec3Argument.m_120844_(context, "position"), DimensionArgument.m_88808_(context, "dimension"), string(context, "group")))));
        // Children are attached innermost first because then() builds the child node at the moment
        // it is attached, so each node must be complete before it joins its parent.
        position.then(dimension);
        profile.then(position);
        level.then(profile);
        species.then(level);
        root.then(Commands.m_82127_("summon").then(species));

        // givepal reads owner species level [destination [profile [group <g>]]]. Stopping at the
        // level sends the pal to the party with the default profile.
        var giveLevel = Commands.m_82129_("level", IntegerArgumentType.integer(1, 80)).executes(context -> give(context, "party", "default", null));
        var destination = destination().executes(context -> give(context, string(context, "destination"), "default", null));
        var giveProfile = word("profile").suggests((context, builder) -> SharedSuggestionProvider.m_82970_(PalAdminRules.PROFILES, builder))
                .executes(context -> give(context, string(context, "destination"), string(context, "profile"), null));
        giveProfile.then(Commands.m_82127_("group").then(word("group").executes(context -> give(context, string(context, "destination"), string(context, "profile"), string(context, "group")))));
        destination.then(giveProfile);
        giveLevel.then(destination);
        // Species suggestions list the CaptureBalance.SPECIES keys, but whatever is typed is read
        // back by the handler through PalAdminIdentifiers.token.
        root.then(Commands.m_82127_("givepal").then(owner().then(PalAdminIdentifiers.argument("species").suggests((context, builder) -> SharedSuggestionProvider.m_82970_(CaptureBalance.SPECIES.keySet(), builder)).then(giveLevel))));

        // With no target, tame adopts nearby wild pals for the executing player: one pal, or every
        // one with all. With a target entity it adopts that entity for the named owner, into the
        // party unless a destination is given.
        root.then(Commands.m_82127_("tame").executes(context -> tameNearby(context.getSource(), false))
                .then(Commands.m_82127_("all").executes(context -> tameNearby(context.getSource(), true)))
                .then(Commands.m_82129_("target", EntityArgument.m_91449_()).then(owner().executes(context -> tame(context, "party"))
                        .then(destination().executes(context -> tame(context, string(context, "destination"))))))
        );

        // One branch is built per action in this loop. Each lambda captures its own action value,
        // because the enhanced-for variable is a fresh, effectively final variable on every pass.
        var experience = Commands.m_82127_("experience");
        for (String action : List.of("set", "add", "query")) {
            var pal = word("pal");
            // query stops at the pal name and passes an amount of 0 in points.
            if (action.equals("query")) {
                pal.executes(context -> experience(context, action, 0, "points"));
            } else {
                // Amounts run from 0 to PalAdminRules.MAX_SAFE_INTEGER. Without a unit, the amount
                // counts as points.
                pal.then(Commands.m_82129_("amount", LongArgumentType.longArg(0, PalAdminRules.MAX_SAFE_INTEGER))
                        .executes(context -> experience(context, action, LongArgumentType.getLong(context, "amount"), "points"))
                        .then(word("unit").suggests((context, builder) -> SharedSuggestionProvider.m_82970_(List.of("points", "levels"), builder))
                                .executes(context -> experience(context, action, LongArgumentType.getLong(context, "amount"), string(context, "unit")))));
            }
            experience.then(Commands.m_82127_(action).then(owner().then(pal)));
        }
        root.then(experience);
        // data get prints the whole record, or one field when a field name follows. data set needs
        // a field and a value, where the value may be a single word or a quoted string.
        root.then(Commands.m_82127_("data")
                .then(Commands.m_82127_("get").then(owner().then(word("pal").executes(context -> dataGet(context, null))
                        .then(word("field").executes(context -> dataGet(context, string(context, "field")))))))
                .then(Commands.m_82127_("set").then(owner().then(word("pal").then(word("field")
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(PalAdminRules.FIELDS, builder))
                        .then(Commands.m_82129_("value", StringArgumentType.string()).executes(PalAdminCommands::dataSet)))))));

        // inspect without a target looks at a nearby pal of the executing player. With a target it
        // inspects that single entity.
        root.then(Commands.m_82127_("inspect").executes(context -> inspectNearby(context.getSource()))
                .then(Commands.m_82129_("target", EntityArgument.m_91449_()).executes(context -> inspect(context.getSource(), EntityArgument.m_91452_(context, "target")))));
        // A bare party, or party list, lists the executing player's party. party list <owner>
        // lists another player's party.
        var party = Commands.m_82127_("party").executes(context -> partyList(context.getSource(), context.getSource().m_81375_()));
        party.then(Commands.m_82127_("list").executes(context -> partyList(context.getSource(), context.getSource().m_81375_()))
                .then(owner().executes(context -> partyList(context.getSource(), EntityArgument.m_91474_(context, "owner")))));
        // Every party action takes an owner and a pal. Only add also takes an optional slot from 1
        // to the party capacity, and passes a null slot when it is left out.
        for (String action : List.of("add", "remove", "select", "summon", "recall")) {
            var pal = word("pal").executes(context -> party(context, action, null));
            if (action.equals("add")) pal.then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, TrainerData.PARTY_CAPACITY)).executes(context -> party(context, action, integer(context, "slot"))));
            party.then(Commands.m_82127_(action).then(owner().then(pal)));
        }
        root.then(party);
        // heal and release act on one nearby pal, on all nearby pals, or on the listed targets.
        // The 0 and points arguments fill the amount and unit parameters that targets expects.
        for (String action : List.of("heal", "release")) {
            root.then(Commands.m_82127_(action)
                    .executes(context -> nearby(context, action, 0, "points", false))
                    .then(Commands.m_82127_("all").executes(context -> nearby(context, action, 0, "points", true)))
                    .then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(context -> targets(context.getSource(), EntityArgument.m_91461_(context, "targets"), action, 0, "points"))));
        }
        // level <n> is the set action with levels as its unit, applied in the same three ways as
        // heal.
        root.then(Commands.m_82127_("level").then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 80))
                .executes(context -> nearby(context, "set", integer(context, "level"), "levels", false))
                .then(Commands.m_82127_("all").executes(context -> nearby(context, "set", integer(context, "level"), "levels", true)))
                .then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(context -> targets(context.getSource(), EntityArgument.m_91461_(context, "targets"), "set", integer(context, "level"), "levels")))));

        // The xp amount is read as a word so that a trailing l or L can mark levels. xp then
        // parses and checks it.
        var amount = word("amount").executes(context -> xp(context, null, false));
        amount.then(Commands.m_82127_("all").executes(context -> xp(context, null, true)));
        amount.then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(context -> xp(context, EntityArgument.m_91461_(context, "targets"), false)));
        root.then(Commands.m_82127_("xp").then(amount));
        // PalAdminTools.attach adds further branches to root before root is returned for
        // registration.
        PalAdminTools.attach(root);
        return root;
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> word(String name) {
        return Commands.m_82129_(name, StringArgumentType.word());
    }

    /**
     * Handlers read this argument back as a single ServerPlayer under the name owner.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, EntitySelector> owner() {
        return Commands.m_82129_("owner", EntityArgument.m_91466_());
    }

    /**
     * Destination suggestions offer party and storage, but any word parses and is passed on
     * exactly as typed.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> destination() {
        return word("destination").suggests((context, builder) -> SharedSuggestionProvider.m_82970_(List.of("party", "storage"), builder));
    }

    private static int integer(CommandContext<CommandSourceStack> context, String name) {
        return IntegerArgumentType.getInteger(context, name);
    }

    private static String string(CommandContext<CommandSourceStack> context, String name) {
        return StringArgumentType.getString(context, name);
    }

    /**
     * Resolves the species and settles the level, position and dimension. It then delegates to
     * PalAdminGroups, registers a tamed pal with the executing player, or spawns a wild one, and
     * reports the new id.
     */
    private static int summon(CommandContext<CommandSourceStack> context, int requestedLevel, String profile, boolean tame, Vec3 requestedPosition, ServerLevel requestedDimension, String group) {
        return run(context.getSource(), () -> {
            // A null dimension means the source's own level, whose random source also rolls the
            // natural level and prepares the pal.
            var level = requestedDimension == null ? context.getSource().m_81372_() : requestedDimension;
            String species = PalAdminService.species(PalAdminIdentifiers.token(context, "species"));
            // A requestedLevel of 0 means a level rolled by naturalLevel. Parsed levels are always
            // 1 to 80, so they are used exactly as given.
            var prepared = PalAdminService.prepare(species, requestedLevel == 0 ? PalAdminService.naturalLevel(species, level.f_46441_) : requestedLevel, profile, level.f_46441_);
            var position = requestedPosition == null ? ahead(context.getSource()) : requestedPosition;
            // A group gets no owner and the party destination, and the result of
            // PalAdminGroups.create replaces this method's own report.
            if (group != null) return PalAdminGroups.create(context.getSource(), group, level, position, null, prepared, "party");

            UUID id;
            if (tame) {
                var player = context.getSource().m_230896_();
                // A source with no player behind it cannot own a tamed pal, so it fails with the
                // owner error.
                if (player == null) throw PalAdminRules.error("owner");
                // The tamed pal goes to the party while it has room and to storage otherwise.
                // Position and dimension play no part on this path.
                id = PalAdminService.givePrepared(player, prepared, friendlyDestination(player), true);
            } else {
                id = PalAdminService.spawnPrepared(level, position, prepared).getPalId();
            }
            context.getSource().m_288197_(() -> Component.m_237110_(tame ? "evbeza.admin.pal.registered" : "evbeza.admin.pal.created", new Object[]{id.toString()}), false);
            return 1;
        });
    }

    /**
     * Returns a point three blocks ahead along the horizontal part of the look direction. For a
     * look of (0.6, -0.8, 0), the horizontal length is 0.6 and the offset is (3, 0, 0). When that
     * length is under 0.3, as when looking nearly straight up or down, the source position is
     * returned instead, which avoids dividing by a tiny length. The same check applies to the
     * fallback vector used when there is no entity.
     */
    private static Vec3 ahead(CommandSourceStack source) {
        var entity = source.m_81373_();
        var look = entity == null ? Vec3.f_82478_ : entity.m_20154_();
        double horizontal = Math.hypot(look.f_82479_, look.f_82481_);
        if (horizontal < 0.3) return source.m_81371_();
        return source.m_81371_().m_82520_(look.f_82479_ / horizontal * 3.0, 0.0, look.f_82481_ / horizontal * 3.0);
    }

    /**
     * The owner is resolved before run because its lookup can throw CommandSyntaxException, which
     * the Supplier passed to run cannot throw.
     */
    private static int give(CommandContext<CommandSourceStack> context, String destination, String profile, String group) throws CommandSyntaxException {
        var player = EntityArgument.m_91474_(context, "owner");
        return run(context.getSource(), () -> {
            // preflight runs for one pal and the chosen destination before anything is prepared,
            // so a failure there leaves nothing half-created.
            PalAdminService.preflight(player, destination, 1);
            var prepared = PalAdminService.prepare(PalAdminIdentifiers.token(context, "species"), integer(context, "level"), profile, player.m_217043_());
            // Group creation uses the owner's level and current position and sends the members to
            // the given destination.
            if (group != null) return PalAdminGroups.create(context.getSource(), group, player.m_284548_(), player.m_20182_(), player, prepared, destination);
            UUID id = PalAdminService.givePrepared(player, prepared, destination);
            context.getSource().m_288197_(() -> Component.m_237110_("evbeza.admin.pal.created", new Object[]{id.toString()}), false);
            return 1;
        });
    }

    /**
     * Adopts the selected entity for the owner. Any entity that is not a PalEntity fails through
     * the wild error key.
     */
    private static int tame(CommandContext<CommandSourceStack> context, String destination) throws CommandSyntaxException {
        var player = EntityArgument.m_91474_(context, "owner");
        var target = EntityArgument.m_91452_(context, "target");
        return run(context.getSource(), () -> {
            if (!(target instanceof PalEntity pal)) throw PalAdminRules.error("wild");
            UUID id = PalAdminService.adopt(player, pal, destination, false);
            context.getSource().m_288197_(() -> Component.m_237110_("evbeza.admin.pal.adopted", new Object[]{id.toString()}), false);
            return 1;
        });
    }

    /**
     * Looks up nearby pals that are neither tame nor being captured. It adopts each one into the
     * party while there is room and into storage after that.
     */
    private static int tameNearby(CommandSourceStack source, boolean all) throws CommandSyntaxException {
        var player = source.m_81375_();
        return run(source, () -> {
            List<PalEntity> targets = PalAdminService.nearby(player, all, pal -> !pal.isTame() && !PalCaptureService.isCapturing(pal));
            // requireIdle runs after the lookup but before any adoption, so if it fails the whole
            // command stops with nothing changed.
            PalAdminService.requireIdle(player);
            int count = 0;
            for (PalEntity pal : targets) {
                try {
                    // friendlyDestination is recomputed for every pal. If the party has one free
                    // slot, the first adopted pal fills it and the rest go to storage.
                    PalAdminService.adopt(player, pal, friendlyDestination(player), true);
                    count++;
                } catch (IllegalArgumentException | IllegalStateException failure) {
                    failure(source, failure);
                }
            }
            // count is copied because the message lambda needs an effectively final value.
            int total = count;
            source.m_288197_(() -> Component.m_237110_("evbeza.admin.pal.changed", new Object[]{total}), false);
            return count;
        });
    }

    private static String friendlyDestination(ServerPlayer player) {
        // Reads the party size from a snapshot of the owner's trainer data. It picks party while
        // the size is below TrainerData.PARTY_CAPACITY and storage once the party is full.
        return TrainerData.get(player.f_8924_).snapshot(player.m_20148_()).party.size() < TrainerData.PARTY_CAPACITY ? "party" : "storage";
    }

    /**
     * Applies set, add or query to the owner's pal named by the pal word, then reports the level
     * and xp that the service returns.
     */
    private static int experience(CommandContext<CommandSourceStack> context, String action, long amount, String unit) throws CommandSyntaxException {
        var player = EntityArgument.m_91474_(context, "owner");
        return run(context.getSource(), () -> {
            var result = PalAdminService.experience(player, string(context, "pal"), action, amount, unit);
            context.getSource().m_288197_(() -> Component.m_237110_("evbeza.admin.pal.experience", new Object[]{result.level(), result.xp()}), false);
            return 1;
        });
    }

    private static int dataSet(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = EntityArgument.m_91474_(context, "owner");
        return run(context.getSource(), () -> {
            // resolve turns the pal word into this owner's record key, setData applies the change,
            // and the record it returns is printed in full.
            var pal = PalAdminService.setData(player, PalAdminService.resolve(player, string(context, "pal")), string(context, "field"), string(context, "value"));
            describe(context.getSource(), pal, player.m_20148_().toString());
            return 1;
        });
    }

    private static int dataGet(CommandContext<CommandSourceStack> context, String field) throws CommandSyntaxException {
        var player = EntityArgument.m_91474_(context, "owner");
        return run(context.getSource(), () -> {
            // The record is read from a fresh snapshot of the owner's trainer data, keyed by the
            // resolved id.
            var pal = TrainerData.get(player.f_8924_).snapshot(player.m_20148_()).pals.get(PalAdminService.resolve(player, string(context, "pal")));
            if (field == null) {
                describe(context.getSource(), pal, player.m_20148_().toString());
            } else {
                // Field names are matched exactly. health is shown as a percentage, so a ratio of
                // 0.5 prints 50.0, and any name not listed fails with the field error.
                Object value = switch (field) {
                    case "id" -> pal.id;
                    case "species" -> pal.species;
                    case "level" -> pal.level();
                    case "xp" -> pal.xp;
                    case "name" -> pal.name;
                    case "alpha" -> pal.alpha;
                    case "health" -> pal.healthRatio * 100.0F;
                    case "iv.hp" -> pal.hpIv;
                    case "iv.attack" -> pal.attackIv;
                    case "iv.defense" -> pal.defenseIv;
                    case "food" -> pal.hunger;
                    case "energy" -> pal.energy;
                    case "sanity" -> pal.sanity;
                    case "state" -> pal.state;
                    case "generation" -> pal.generation;
                    default -> throw PalAdminRules.error("field");
                };
                context.getSource().m_288197_(() -> Component.m_237110_("evbeza.admin.pal.field", new Object[]{field, value.toString()}), false);
            }
            return 1;
        });
    }

    /**
     * Works on a loaded entity: non-pals fail, the record comes from PalAdminService.inspect, and
     * the owner shows as wild when the pal has no owner UUID.
     */
    private static int inspect(CommandSourceStack source, Entity entity) {
        return run(source, () -> {
            if (!(entity instanceof PalEntity pal)) throw PalAdminRules.error("wild");
            describe(source, PalAdminService.inspect(pal), pal.getOwnerUUID() == null ? "wild" : pal.getOwnerUUID().toString());
            return 1;
        });
    }

    private static int inspectNearby(CommandSourceStack source) throws CommandSyntaxException {
        var player = source.m_81375_();
        // Inspects the first pal in the nearby list for the executing player, through the same
        // path as a targeted inspect.
        return run(source, () -> inspect(source, PalAdminService.nearby(player, false).get(0)));
    }

    /**
     * Prints one line through the inspect key with the display name, id, species, level, xp, IVs,
     * alpha flag, health rounded to a whole percent (0.756 gives 76), state, generation, owner and
     * the developer entry read from features.
     */
    public static void describe(CommandSourceStack source, TrainerData.PalRecord pal, String owner) {
        source.m_288197_(() -> Component.m_237110_("evbeza.admin.pal.inspect", new Object[]{PalDisplayNames.of(pal), pal.id.toString(), pal.species, pal.level(), pal.xp, pal.hpIv, pal.attackIv, pal.defenseIv, pal.alpha, Math.round(pal.healthRatio * 100F), pal.state.name(), pal.generation, owner, pal.features.m_128461_("developer")}), false);
    }

    /**
     * Lists each party pal in party order from a single snapshot. It returns the party size as the
     * command result, so an empty party yields 0 and only the count line.
     */
    private static int partyList(CommandSourceStack source, ServerPlayer player) {
        return run(source, () -> {
            PalAdminService.requireIdle(player);
            var trainer = TrainerData.get(player.f_8924_).snapshot(player.m_20148_());
            for (UUID id : trainer.party) describe(source, trainer.pals.get(id), player.m_20148_().toString());
            source.m_288197_(() -> Component.m_237110_("evbeza.admin.pal.party", new Object[]{trainer.party.size()}), false);
            return trainer.party.size();
        });
    }

    /**
     * Resolves the pal word for the owner and passes the action and slot to PalAdminService.party.
     * A null slot means no slot was given.
     */
    private static int party(CommandContext<CommandSourceStack> context, String action, Integer slot) throws CommandSyntaxException {
        var player = EntityArgument.m_91474_(context, "owner");
        return run(context.getSource(), () -> {
            PalAdminService.party(player, action, PalAdminService.resolve(player, string(context, "pal")), slot);
            context.getSource().m_288197_(() -> Component.m_237110_("evbeza.admin.pal.changed", new Object[]{1}), false);
            return 1;
        });
    }

    /**
     * Parses the amount word as 1 to 18 digits with an optional l or L meaning levels. Eighteen
     * digits stay below the long limit, so parseLong cannot overflow, and signs or other text fail
     * the pattern. For example, 25L adds 25 levels and 300 adds 300 points, either to nearby pals
     * or to the given targets.
     */
    private static int xp(CommandContext<CommandSourceStack> context, Collection<? extends Entity> targets, boolean everyone) throws CommandSyntaxException {
        String value = string(context, "amount");
        // The bad-amount error is raised inside run, so it is reported like any other failure and
        // yields 0.
        if (!value.matches("[0-9]{1,18}[lL]?")) return run(context.getSource(), () -> { throw PalAdminRules.error("experience"); });
        boolean levels = value.endsWith("l") || value.endsWith("L");
        long amount = Long.parseLong(levels ? value.substring(0, value.length() - 1) : value);
        return targets == null ? nearby(context, "add", amount, levels ? "levels" : "points", everyone) : targets(context.getSource(), targets, "add", amount, levels ? "levels" : "points");
    }

    /**
     * Selects one or all nearby pals that are not being captured. For release it also keeps only
     * tame pals, so wild pals are never released this way.
     */
    private static int nearby(CommandContext<CommandSourceStack> context, String action, long amount, String unit, boolean all) throws CommandSyntaxException {
        var player = context.getSource().m_81375_();
        return run(context.getSource(), () -> {
            var targets = PalAdminService.nearby(player, all, pal -> !PalCaptureService.isCapturing(pal) && (!action.equals("release") || pal.isTame()));
            // Calling targets inside run nests a second run, so errors from the edits are caught
            // in the inner one.
            return targets(context.getSource(), targets, action, amount, unit);
        });
    }

    private static int targets(CommandSourceStack source, Collection<? extends Entity> targets, String action, long amount, String unit) {
        return run(source, () -> {
            // The size limit is checked on the whole collection, non-pals included, before
            // anything is edited.
            if (targets.size() > PalAdminRules.MAX_TARGETS) throw PalAdminRules.error("targets");
            int count = 0;
            for (Entity target : targets) {
                // Entities that are not pals are skipped without a message and are not counted.
                if (!(target instanceof PalEntity pal)) continue;
                try {
                    PalAdminService.editEntity(pal, action, amount, unit);
                    count++;
                } catch (IllegalArgumentException | IllegalStateException failure) {
                    failure(source, failure);
                }
            }
            // count is copied because the message lambda needs an effectively final value.
            int total = count;
            source.m_288197_(() -> Component.m_237110_("evbeza.admin.pal.changed", new Object[]{total}), false);
            return count;
        });
    }

    private static int help(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237115_("evbeza.admin.pal.help"), false);
        return 1;
    }

    /**
     * Only these two runtime exceptions become a reported failure and a result of 0. Any other
     * exception passes through to the caller.
     */
    private static int run(CommandSourceStack source, Supplier<Integer> task) {
        try {
            return task.get();
        } catch (IllegalArgumentException | IllegalStateException failure) {
            failure(source, failure);
            return 0;
        }
    }

    /**
     * Messages starting with "evbeza." are used as translation keys as they stand; any other
     * message, or the exception class name when the message is null, is shown inside the generic
     * failed key.
     */
    private static void failure(CommandSourceStack source, RuntimeException failure) {
        String message = failure.getMessage();
        source.m_81352_(message != null && message.startsWith("evbeza.") ? Component.m_237115_(message) : Component.m_237110_("evbeza.admin.pal.error.failed", new Object[]{message == null ? failure.getClass().getSimpleName() : message}));
    }
}
