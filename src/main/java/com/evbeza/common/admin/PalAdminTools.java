/*
 * Builds the operator command verbs (kits, item grants, paged catalogs, base management, station
 * placement and combat orders) onto an existing Brigadier admin tree and holds the helpers those
 * verbs call. Every executes handler goes through perform, which checks permission level 2 and
 * turns IllegalArgumentException or IllegalStateException messages into command errors. Handlers
 * call available on each selected player before touching it. Grants flow from stacks, which
 * expands a catalog token into ready ItemStacks, into give, which checks every target before
 * inserting into any. Catalog and base verbs read or change shared server data through TrainerData
 * and PalBaseService.
 */
package com.evbeza.common.admin;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.evbeza.common.PalSpecies;
import com.evbeza.common.base.BaseProgressionException;
import com.evbeza.common.base.BaseStationKind;
import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.breeding.BreedingRegistry;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatMode;
import com.evbeza.common.combat.PalCombatOrders;
import com.evbeza.common.inventory.PalInventoryInsertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Kits, item grants and base placement for operators.
 *
 * <p>
 * This class is deliberately thin: it validates administrator input and then
 * calls the shared server services.
 */
public final class PalAdminTools {
    /**
     * Only static members, so instances are never needed.
     */
    private PalAdminTools() {
    }

    /**
     * Registers the operator verbs on the admin command tree.
     *
     * @param root the existing admin command tree
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Kit loadout for a single player.
        root.then(Commands.m_82127_("kit")
                .then(Commands.m_82129_("kit", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(PalAdminCatalog.KITS.keySet(), builder))
                        .then(Commands.m_82129_("owner", EntityArgument.m_91466_())
                                .executes(context -> perform(context, () -> give(context.getSource(),
                                        List.of(EntityArgument.m_91474_(context, "owner")), word(context, "kit"), null, true))))));
        // Player-by-player item, kit or "all" operator grant.
        var what = PalAdminIdentifiers.argument("what")
                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(supplies(), builder))
                .executes(context -> perform(context, () -> give(context.getSource(), EntityArgument.m_91477_(context, "players"),
                        PalAdminIdentifiers.token(context, "what"), null, false)))
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                        .executes(context -> perform(context, () -> give(context.getSource(),
                                EntityArgument.m_91477_(context, "players"), PalAdminIdentifiers.token(context, "what"),
                                IntegerArgumentType.getInteger(context, "amount"), false))));
        // The "what" node built above hangs under "give players", so the command is give <players>
        // <what> [amount]; kit names also work here, but with kit=false they are inserted like
        // ordinary items instead of by slot.
        root.then(Commands.m_82127_("give")
                .then(Commands.m_82129_("players", EntityArgument.m_91470_()).then(what)));
        // Paged operator-only catalogs; collection/owner stay live, others are static.
        var catalog = Commands
                .m_82129_("catalog", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                        List.of("species", "profiles", "items", "stations", "kits", "eggs", "collection"), builder))
                .executes(
                        context -> perform(context, () -> catalog(context.getSource(), word(context, "catalog"), 1, null)))
                .then(Commands
                        .m_82129_("page",
                                IntegerArgumentType.integer(1))
                        .executes(context -> perform(context,
                                () -> catalog(context.getSource(),
                                        word(context, "catalog"),
                                        IntegerArgumentType
                                                .getInteger(
                                                        context,
                                                        "page"),
                                        null)))
                        .then(Commands.m_82129_("owner", EntityArgument.m_91466_())
                                .executes(context -> perform(context, () -> catalog(context.getSource(),
                                        word(context, "catalog"), IntegerArgumentType.getInteger(context, "page"),
                                        EntityArgument.m_91474_(context, "owner"))))));
        // With no argument, "list" shows page 1 of the executor's own collection; otherwise the
        // catalog node handles the name, page and optional owner.
        root.then(Commands.m_82127_("list")
                .executes(context -> perform(context, () -> catalog(context.getSource(), "collection", 1, null)))
                .then(catalog));
        // Inspect/claim/assign/unassign/attach station for the selected owner's base.
        var base = Commands.m_82127_("base");
        // claim and status take only an owner, so both share one node shape; the enhanced-for
        // variable is effectively final, which lets each lambda capture its own action.
        for (var action : List.of("claim", "status"))
            base.then(Commands.m_82127_(action).then(Commands.m_82129_("owner", EntityArgument.m_91466_())
                    .executes(
                            context -> perform(context, () -> base(context.getSource(), action, EntityArgument.m_91474_(context, "owner"),
                                    null, null)))));
        // assign and unassign also need a pal reference, resolved later by PalAdminService.resolve
        // inside base.
        for (var action : List.of("assign", "unassign"))
            base.then(Commands.m_82127_(action).then(Commands.m_82129_("owner", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("pal", StringArgumentType.word())
                            .executes(context -> perform(context,
                                    () -> base(context.getSource(), action, EntityArgument.m_91474_(context, "owner"),
                                            word(context, "pal"), null))))));
        // assignstation is the only base action with a third argument, so it gets its own chain.
        base.then(Commands.m_82127_("assignstation").then(Commands.m_82129_("owner", EntityArgument.m_91466_())
                .then(Commands.m_82129_("pal", StringArgumentType.word()).then(
                        Commands.m_82129_("station", StringArgumentType.word())
                                .executes(context -> perform(context,
                                        () -> base(context.getSource(), "assignstation", EntityArgument.m_91474_(context, "owner"),
                                                word(context, "pal"), word(context, "station"))))))));
        root.then(base);
        // Places a station owned by the selected player.
        root.then(Commands.m_82127_("setblock").then(Commands.m_82129_("position", BlockPosArgument.m_118239_())
                .then(Commands.m_82129_("station", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(stations(), builder))
                        .then(Commands.m_82129_("owner", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("facing", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                List.of("north", "east", "south", "west"), builder))
                                        .executes(context -> perform(context, () -> {
                                            // The owner is read first so it can be checked before
                                            // any placement happens.
                                            var owner = EntityArgument.m_91474_(context,
                                                    "owner");
                                            available(owner);
                                            // The position argument is read against the executing
                                            // source's level, so the owner must be in that same
                                            // level; otherwise the station would be placed in the
                                            // wrong world.
                                            if (owner.m_9236_() != context.getSource().m_81372_())
                                                throw new IllegalArgumentException(
                                                        "evbeza.admin.dimension");
                                            // The station and facing words go to PalBaseService
                                            // unvalidated, so any bad id or facing is rejected
                                            // there.
                                            var station = PalBaseService
                                                    .placeStation(owner,
                                                            word(context, "station"),
                                                            BlockPosArgument
                                                                    .m_118242_(
                                                                            context,
                                                                            "position"),
                                                            word(context, "facing"));
                                            // Feedback names the new station's id.
                                            context.getSource()
                                                    .m_288197_(() -> Component
                                                            .m_237113_(station.id()),
                                                            true);
                                            return 1;
                                        })))))));
        // Owner-scoped combat shorthands.
        root.then(Commands.m_82127_("combat").then(Commands.m_82129_("owner", EntityArgument.m_91466_())
                .then(Commands.m_82129_("mode", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                List.of("defend", "aggressive", "passive"), builder))
                        .executes(context -> perform(context, () -> {
                            var mode = word(context, "mode");
                            // The mode is checked against the same three words the suggestions
                            // offer, so an unknown word gets the translated evbeza.admin.mode
                            // error.
                            if (!List.of("defend", "aggressive", "passive").contains(mode))
                                throw new IllegalArgumentException(
                                        "evbeza.admin.mode");
                            var owner = EntityArgument.m_91474_(context, "owner");
                            available(owner);
                            // Only runs after both the mode and the owner have passed their
                            // checks.
                            PalCombatOrders.setMode(owner,
                                    PalCombatMode.fromStored(mode));
                            return 1;
                        })))));
        root.then(Commands.m_82127_("attack").then(Commands.m_82129_("owner", EntityArgument.m_91466_())
                .then(Commands.m_82129_("target", EntityArgument.m_91449_()).executes(context -> perform(context, () -> {
                    var owner = EntityArgument.m_91474_(context,
                            "owner");
                    // The owner is checked, but the target is not passed to available because it
                    // can be any entity.
                    available(owner);
                    var target = EntityArgument.m_91452_(context, "target");
                    // The target is passed as its UUID plus its dimension id, not as a live
                    // entity, and the returned count becomes the command result.
                    return PalCombatOrders.command(owner,
                            new PalCombatOrders.TargetSnapshot(target.m_20148_(),
                                    target.m_9236_().m_46472_().m_135782_()));
                })))));
        // Group and grove verbs are registered by their own classes on the same root.
        PalAdminGroups.attach(root);
        PalAdminGrove.attach(root);
        // Sets up the test area for the executing source.
        root.then(Commands.m_82127_("testarea").executes(context -> perform(context,
                () -> PalAdminTestArea.begin(context.getSource()))));
    }

    /**
     * Returns published station identifiers accepted by admin placement commands.
     *
     * @return sorted ordinary station ids
     */
    public static List<String> stations() {
        // Sorted by id, not enum order, so suggestions and the stations catalog list ids
        // alphabetically.
        return Arrays.stream(BaseStationKind.values()).map(BaseStationKind::id).sorted().toList();
    }

    /**
     * Suggestion order is kit names, then "all", then every item token; the list is rebuilt on
     * each suggestion request.
     */
    private static List<String> supplies() {
        var out = new ArrayList<>(PalAdminCatalog.KITS.keySet());
        out.add("all");
        out.addAll(PalAdminCatalog.ALL_ITEMS);
        return out;
    }

    /**
     * Shared with sibling admin classes in this package; throws if the named argument was not
     * given.
     */
    static String word(CommandContext<CommandSourceStack> context, String name) {
        return StringArgumentType.getString(context, name);
    }

    /**
     * Like a Supplier but allowed to throw CommandSyntaxException, which the EntityArgument
     * lookups inside handlers can raise.
     */
    @FunctionalInterface
    interface Action {
        int run() throws CommandSyntaxException;
    }

    /**
     * applies operator permissions and converts service validation failures to
     * stable command errors.
     *
     * @param context Brigadier command context
     * @param action  domain operation to execute
     * @return command success value
     * @throws CommandSyntaxException on permission or domain validation failure
     */
    static int perform(CommandContext<CommandSourceStack> context, Action action) throws CommandSyntaxException {
        // Permission is checked on each run, not at registration, so every verb sent through
        // perform needs level 2.
        if (!context.getSource().m_6761_(2))
            throw new SimpleCommandExceptionType(Component.m_237115_("commands.generic.permission")).create();
        try {
            return action.run();
        } catch (IllegalArgumentException | IllegalStateException failure) {
            // A failure without a message falls back to its class's simple name, so message is
            // never null below.
            var message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            // BaseProgressionException supplies its own component; messages starting with
            // "evbeza." become translation keys and others show as literal text, e.g.
            // "evbeza.admin.page" is translated but "Invalid operator item: x" is shown as
            // written.
            throw new SimpleCommandExceptionType(failure instanceof BaseProgressionException progression ? progression.component() : message.startsWith("evbeza.")
                    ? Component.m_237115_(message)
                    : Component.m_237113_(message)).create();
        }
    }

    /**
     * Rejects disconnected,
     * dead or stale player references.
     *
     * @param player selected online player entity
     */

    static void available(ServerPlayer player) {
        // The player must be alive, not removed, and still be the object the server's player list
        // returns for its UUID, which rejects a reference left over from before a reconnect.
        if (player.m_6084_() && !player.m_213877_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player)
            return;
        throw new IllegalStateException("evbeza.admin.player_unavailable");
    }

    /**
     * Splits requested quantities by each item's real maximum stack size.
     *
     * {@code what} may identify one row, a named kit, or {@code all}; unknown
     * published content fails before any stack is inserted.
     *
     * @param what   published item, kit or full-supply token
     * @param amount optional per-row override greater than zero
     * @return independent stacks ready for insertion or remainder inspection
     * @throws IllegalArgumentException for an invalid amount
     */

    public static List<ItemStack> stacks(String what, Integer amount) {
        var out = new ArrayList<ItemStack>();
        // Checked before any row is read, so a bad amount fails even for an unknown token.
        if (amount != null && amount < 1)
            throw new IllegalArgumentException("evbeza.admin.amount");
        // PalAdminCatalog.rows decides what a token such as a kit name or "all" expands to.
        for (var row : PalAdminCatalog.rows(what)) {
            // A registry miss throws IllegalStateException, which perform reports as literal text.
            var item = BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation(row.item()))
                    .orElseThrow(() -> new IllegalStateException("Missing published operator item: " + row.item()));
            // An item that resolves to the empty air item is rejected too, since a stack of it
            // would be empty.
            if (item == Items.f_41852_)
                throw new IllegalStateException("Invalid operator item: " + row.item());
            // Without an override the row's count is used and may exceed one stack; with an
            // override the count is clamped to one stack, e.g. amount 200 for a 64-stack item
            // gives 64.
            var remaining = amount == null ? row.count() : Math.min(amount, item.m_41459_());
            // Splits into full stacks, e.g. a row count of 100 with a maximum of 64 gives stacks
            // of 64 and 36.
            while (remaining > 0) {
                var next = Math.min(remaining, item.m_41459_());
                out.add(new ItemStack(item, next));
                remaining -= next;
            }
        }
        // Each grant builds fresh stacks; give copies them again per player.
        return out;
    }

    /**
     * Delivers prepared stacks to every selected online target under the supplied
     * policy.
     *
     * Kits are transactional against complete target capacity: if any target lacks
     * enough empty
     * room the whole operation fails rather than giving a partial loadout.
     *
     * @param source  feedback sink and executing authority
     * @param players one to 32 fresh selector players
     * @param what    kit or published item/block token
     * @param amount  optional override for non-kit rows
     * @param kit     whether all-or-nothing slot reservation is required
     * @return number of targets receiving the prepared items
     * @throws IllegalArgumentException on invalid players or kit
     */

    public static int give(CommandSourceStack source, Collection<ServerPlayer> players, String what, Integer amount,
                           boolean kit) {
        // Between 1 and 32 targets; the same key covers both bounds.
        if (players.isEmpty() || players.size() > 32)
            throw new IllegalArgumentException("evbeza.admin.targets");
        // Kit mode rejects any token that is not a kit name, including "all".
        if (kit && !PalAdminCatalog.KITS.containsKey(what))
            throw new IllegalArgumentException("evbeza.admin.unknown_kit");
        // Built once before any player is touched, so unknown content fails with no inventory
        // changed.
        var prepared = stacks(what, amount);
        // First pass only validates: every player must be available and, for kits, have room,
        // before anyone receives anything.
        for (var player : players) {
            available(player);
            if (kit) {
                var open = 0;
                // Counts empty slots among the first 36 inventory slots; each prepared stack needs
                // one empty slot, e.g. 5 stacks need 5 free slots.
                for (var slot = 0; slot < 36; slot++)
                    if (player.m_150109_().m_8020_(slot).m_41619_())
                        open++;
                if (open < prepared.size())
                    throw new IllegalStateException("evbeza.admin.kit_space");
            }
        }
        // Second pass delivers; each player gets fresh copies so no ItemStack is shared between
        // inventories.
        for (var player : players) {
            for (var prototype : prepared) {
                var stack = prototype.m_41777_();
                if (kit) {
                    // A kit stack goes into the first empty slot; the first pass has already
                    // guaranteed that one exists for every stack.
                    for (var slot = 0; slot < 36; slot++) {
                        if (player.m_150109_().m_8020_(slot).m_41619_()) {
                            player.m_150109_().m_6836_(slot, stack);
                            break;
                        }
                    }
                    // Kit stacks skip the insertion and drop path.
                    continue;
                }
                // Insertion shrinks the stack by what fit, so anything left over is the remainder.
                PalInventoryInsertion.insert(player, stack);
                if (!stack.m_41619_()) {
                    // The remainder is dropped as an item entity; when one is created it is tagged
                    // with the player's UUID.
                    var drop = player.m_36176_(stack, false);
                    if (drop != null)
                        drop.m_266426_(player.m_20148_());
                }
            }
            // Marks the inventory changed and pushes the open container's state so the client sees
            // the new items.
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
        }
        // Feedback reports the token, the stack count per player and the number of targets.
        source.m_288197_(() -> Component.m_237110_("evbeza.admin.given", what, prepared.size(), players.size()),
                true);
        // The result is the number of targets, not the number of stacks.
        return players.size();
    }

    private static int catalog(CommandSourceStack source, String catalog, int page, ServerPlayer owner)
            throws CommandSyntaxException {
        List<String> values;
        if ("collection".equals(catalog)) {
            // With no owner given, the executing source must itself be a player, or the lookup
            // throws.
            var player = owner == null ? source.m_81375_() : owner;
            available(player);
            var trainer = TrainerData.get(player.f_8924_).snapshot(player.m_20148_());
            // Each pal line shows its id, species, level and state name separated by a middle dot.
            values = trainer.pals.values().stream().map(
                            p -> p.id + " \u00b7 " + p.species + " \u00b7 " + p.level() + " \u00b7 " + p.state.name())
                    .toList();
        } else {
            // Only the collection catalog is per player, so an owner on any other catalog is an
            // error.
            if (owner != null)
                throw new IllegalArgumentException("evbeza.admin.collection_owner");
            values = switch (catalog) {
                // Species and egg entries get the palforge namespace prefix added here.
                case "species" -> PalSpecies.ALL.stream().map(p -> "palforge:" + p.id()).toList();
                // A fixed list written out here.
                case "profiles" -> List.of("default", "perfect", "alpha_perfect", "natural", "alpha_natural");
                case "items" -> PalAdminCatalog.ITEMS;
                case "stations" -> stations();
                case "kits" -> List.copyOf(PalAdminCatalog.KITS.keySet());
                case "eggs" -> BreedingRegistry.EGG_KEYS.stream().map(k -> "palforge:" + k + "_egg").toList();
                // Unknown catalog names fail before paging.
                default -> throw new IllegalArgumentException("evbeza.admin.catalog");
            };
        }
        // Ten entries per page, rounded up and never below one, e.g. 23 entries give (23+9)/10 = 3
        // pages and an empty list still gives 1.
        var pages = Math.max(1, (values.size() + 9) / 10);
        // Page 1 of an empty list is allowed and shows only the header.
        if (page < 1 || page > pages)
            throw new IllegalArgumentException("evbeza.admin.page");
        source.m_288197_(() -> Component.m_237110_("evbeza.admin.catalog_page", catalog, page, pages),
                false);
        // Page 3 of 23 entries shows indices 20 to 22; the min keeps the last page inside the
        // list.
        for (var value : values.subList((page - 1) * 10, Math.min(page * 10, values.size())))
            source.m_288197_(() -> Component.m_237113_(value), false);
        // The result is the total entry count, not the number shown.
        return values.size();
    }


    private static int base(CommandSourceStack source, String action, ServerPlayer player, String reference,
                            String station) {
        // Checked before any action, including status.
        available(player);
        if ("status".equals(action)) {
            var base = PalBaseService.get(player);
            // Status prints the base's toString or the word null, and its result is 1 or 0
            // depending on whether a base exists.
            source.m_288197_(() -> Component.m_237113_(base == null ? "null" : base.toString()), false);
            return base == null ? 0 : 1;
        }
        if ("claim".equals(action)) {
            // The claim centre is three blocks from the player's position in the direction the
            // player faces.
            PalBaseService.claim(player, player.m_20183_().m_5484_(player.m_6350_(), 3));
        } else {
            // Every remaining action needs a pal id, so the reference is resolved before the
            // switch.
            var id = PalAdminService.resolve(player, reference);
            switch (action) {
                // Assign always uses the "auto" mode here.
                case "assign" -> PalBaseService.assignStoredWorker(player, id, "auto");
                case "unassign" -> PalBaseService.retireStoredWorker(player, id);
                case "assignstation" -> PalBaseService.assignStation(player, id, station);
                // Reached only if the command tree passes an action not handled here.
                default -> throw new IllegalArgumentException("evbeza.admin.base_action");
            }
        }
        // Success feedback only follows claim, assign, unassign and assignstation; status returns
        // earlier.
        source.m_288197_(() -> Component.m_237110_("evbeza.admin.base_done", action), true);
        return 1;
    }


}
