/*
 * Registers the /palbase command tree and turns each subcommand into a call on PalBaseService,
 * PalBaseTerrain or BaseIndustryRecipes. Every handler runs through perform, which sends the
 * returned message on success and turns any thrown exception into an error message, giving
 * Brigadier 1 or 0. Commands that act on a block use the player's look ray: claim and place target
 * the block beside the face hit, while the link commands target the hit block itself. All reply
 * keys are built by text under one prefix.
 */
package com.evbeza.common.base;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class PalBaseCommands {
    private PalBaseCommands() {}

    /**
     * Lets each handler be a lambda that may throw checked exceptions, such as the one player()
     * declares; perform catches them all.
     */
    @FunctionalInterface private interface Operation { Component run() throws Exception; }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires test hides the whole tree from any source whose entity is not a
        // ServerPlayer, such as the server console. Brigadier bounds the workshop queue count to
        // 1..64 before its handler runs, and each terrain subcommand replies with the message
        // PalBaseTerrain builds.
        dispatcher.register(Commands.m_82127_("palbase").requires(source -> source.m_81373_() instanceof ServerPlayer)
                .then(Commands.m_82127_("status").executes(ctx -> perform(ctx, () -> {
                    // A player without a base gets the no_palbox text as a normal reply, not as an
                    // error.
                    PalBaseService.BaseView base = PalBaseService.get(player(ctx));
                    if (base == null) return text("no_palbox");
                    // The header takes the origin's toString, the worker count, two fixed numbers,
                    // the station count and a nested visible or hidden text as translation
                    // arguments.
                    MutableComponent message = text("status", base.origin().toString(), base.workers(),
                            5, base.stations().size(), 24,
                            text(base.boundaryVisible() ? "visible" : "hidden"));
                    // Each station adds its own line; a pending receipt is appended to the end of
                    // that line.
                    for (PalBaseService.StationView station : base.stations()) {
                        message.m_130946_("\n").m_7220_(text("station_status", station.id(), station.kind(),
                                station.stock(), station.capacity()));
                        if (station.pending()) message.m_7220_(text("pending_receipt"));
                    }
                    // Workshop lines show the number of queued orders and the output's toString.
                    for (PalBaseService.WorkshopView workshop : base.workshops())
                        message.m_130946_("\n").m_7220_(text("workshop_status", workshop.id(), workshop.kind(),
                                workshop.orders().size(), workshop.output().toString()));
                    // Each worker line appends its station id after a literal separator only when
                    // non-empty, and bed, cargo and pending flags only when set; the needs always
                    // close the line.
                    for (PalBaseService.WorkerView worker : base.workerDetails()) {
                        message.m_130946_("\n").m_7220_(text("worker_status", worker.palId().toString(), worker.role()));
                        if (!worker.stationId().isEmpty()) message.m_130946_(" · ").m_130946_(worker.stationId());
                        if (!worker.bedId().isEmpty()) message.m_7220_(text("worker_bed", worker.bedId()));
                        // Cargo shows only for a positive count; String.valueOf prints a null item
                        // as null instead of throwing.
                        if (worker.cargoCount() > 0)
                            message.m_7220_(text("worker_cargo", worker.cargoCount(),
                                    String.valueOf(worker.cargoItem())));
                        if (worker.pickupPending()) message.m_7220_(text("pending_food"));
                        if (worker.deliveryPending()) message.m_7220_(text("pending_delivery"));
                        if (worker.nativePending()) message.m_7220_(text("pending_furnace"));
                        // Needs are rounded to whole numbers, e.g. 72.5 shows as 73 and 72.4 as
                        // 72.
                        message.m_7220_(text("worker_needs", Math.round(worker.hunger()),
                                Math.round(worker.energy()), Math.round(worker.sanity())));
                    }
                    return message;
                })))
                .then(Commands.m_82127_("claim").executes(ctx -> perform(ctx, () -> {
                    // placementTarget throws look_ground when no block is in reach, so no claim is
                    // attempted.
                    PalBaseService.claim(player(ctx), placementTarget(player(ctx))); return text("claimed");
                })))
                .then(Commands.m_82127_("place").then(Commands.m_82129_("kind", StringArgumentType.word())
                        .executes(ctx -> perform(ctx, () -> {
                            // The station kind is a single word passed as typed; placeStation
                            // decides whether it is known.
                            PalBaseService.StationView station = PalBaseService.placeStation(player(ctx),
                                    StringArgumentType.getString(ctx, "kind"), placementTarget(player(ctx)));
                            return text("station_created", station.id());
                        }))))
                .then(Commands.m_82127_("link_storage").executes(ctx -> perform(ctx, () -> {
                    // The ray reaches 8 blocks and excludes fluids. A miss (type MISS) becomes a
                    // translated error.
                    HitResult hit = player(ctx).m_19907_(8D, 0F, false);
                    if (!(hit instanceof BlockHitResult block) || hit.m_6662_() != HitResult.Type.BLOCK) throw new BaseProgressionException("evbeza.base.command.error.look_storage");
                    // Uses the hit block's own position, not its neighbour, so the player must
                    // look straight at the storage block.
                    PalBaseService.linkStorage(player(ctx), block.m_82425_()); return text("storage_linked");
                }))).then(Commands.m_82127_("link_workshop").executes(ctx -> perform(ctx, () -> {
                    // Same look test as link_storage, with its own error key.
                    HitResult hit = player(ctx).m_19907_(8D, 0F, false);
                    if (!(hit instanceof BlockHitResult block) || hit.m_6662_() != HitResult.Type.BLOCK) throw new BaseProgressionException("evbeza.base.command.error.look_workshop");
                    // The reply names the id and kind from the returned workshop view.
                    PalBaseService.WorkshopView workshop = PalBaseService.linkWorkshop(player(ctx), block.m_82425_());
                    return text("workshop_linked", workshop.id(), workshop.kind());
                }))).then(Commands.m_82127_("workshop")
                        .then(Commands.m_82127_("recipes").executes(ctx -> perform(ctx, () ->
                                text("recipes", String.join(", ", BaseIndustryRecipes.keys())))))
                        .then(Commands.m_82127_("queue").then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("recipe", StringArgumentType.word()).then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                        .executes(ctx -> perform(ctx, () -> text("order_created",
                                                PalBaseService.enqueueWorkshop(player(ctx), StringArgumentType.getString(ctx, "id"),
                                                        StringArgumentType.getString(ctx, "recipe"), IntegerArgumentType.getInteger(ctx, "count")))))))))
                        .then(Commands.m_82127_("cancel").then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("order", StringArgumentType.word()).executes(ctx -> perform(ctx, () -> {
                                    // Workshop and order ids are single words; rejecting an
                                    // unknown one is left to cancelWorkshopOrder.
                                    PalBaseService.cancelWorkshopOrder(player(ctx), StringArgumentType.getString(ctx, "id"),
                                            StringArgumentType.getString(ctx, "order")); return text("order_cancelled");
                                })))))
                        .then(Commands.m_82127_("supply").then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> perform(ctx, () -> text("workshop_supplied",
                                        PalBaseService.supplyWorkshop(player(ctx), StringArgumentType.getString(ctx, "id")))))))
                        .then(Commands.m_82127_("collect").then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> perform(ctx, () -> text("workshop_collected",
                                        PalBaseService.collectWorkshop(player(ctx), StringArgumentType.getString(ctx, "id")))))))
                        .then(Commands.m_82127_("unlink").then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> perform(ctx, () -> {
                                    // The workshop id is passed through and the reply is fixed
                                    // once unlinkWorkshop returns without throwing.
                                    PalBaseService.unlinkWorkshop(player(ctx), StringArgumentType.getString(ctx, "id"));
                                    return text("workshop_unlinked");
                                })))))
                .then(Commands.m_82127_("assign")
                        .then(Commands.m_82129_("pal_id", StringArgumentType.word())
                                .executes(ctx -> assign(ctx, "auto"))
                                .then(Commands.m_82129_("role", StringArgumentType.word())
                                        .executes(ctx -> assign(ctx, StringArgumentType.getString(ctx, "role"))))))
                .then(Commands.m_82127_("station").then(Commands.m_82129_("id", StringArgumentType.word())
                        .then(Commands.m_82129_("pal_id", StringArgumentType.word()).executes(ctx -> perform(ctx, () -> {
                            // Argument order is station id then pal id; palId rejects a malformed
                            // pal id before the service is called.
                            PalBaseService.assignStation(player(ctx), palId(ctx), StringArgumentType.getString(ctx, "id"));
                            return text("station_assigned");
                        })))))
                .then(Commands.m_82127_("bed").then(Commands.m_82129_("id", StringArgumentType.word())
                        .then(Commands.m_82129_("pal_id", StringArgumentType.word()).executes(ctx -> perform(ctx, () -> {
                            // Same argument order as station: bed id first, then pal id.
                            PalBaseService.assignBed(player(ctx), palId(ctx), StringArgumentType.getString(ctx, "id"));
                            return text("bed_assigned");
                        })))))
                .then(Commands.m_82127_("clear_bed").then(Commands.m_82129_("pal_id", StringArgumentType.word())
                        .executes(ctx -> perform(ctx, () -> {
                            // Takes only the pal id, since the bed is found from the worker.
                            PalBaseService.clearBed(player(ctx), palId(ctx));
                            return text("bed_cleared");
                        }))))
                .then(Commands.m_82127_("unassign").then(Commands.m_82129_("pal_id", StringArgumentType.word())
                        .executes(ctx -> perform(ctx, () -> {
                            // unassign retires a stored worker through retireStoredWorker.
                            PalBaseService.retireStoredWorker(player(ctx), palId(ctx));
                            return text("worker_retired");
                        }))))
                .then(Commands.m_82127_("collect").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> perform(ctx, () ->
                                text("collected", PalBaseService.collect(player(ctx), StringArgumentType.getString(ctx, "id")))))))
                .then(Commands.m_82127_("supply").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> perform(ctx, () ->
                                text("supplied", PalBaseService.supply(player(ctx), StringArgumentType.getString(ctx, "id")))))))
                .then(Commands.m_82127_("dismantle").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> perform(ctx, () -> {
                            // The station id is passed through and the reply is fixed once
                            // dismantleStation returns.
                            PalBaseService.dismantleStation(player(ctx), StringArgumentType.getString(ctx, "id"));
                            return text("station_removed");
                        }))))
                .then(Commands.m_82127_("repair_palbox").executes(ctx -> perform(ctx, () ->
                        text("repaired", PalBaseService.repairPalbox(player(ctx))))))
                .then(Commands.m_82127_("repair").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> perform(ctx, () ->
                                text("repaired", PalBaseService.repairStation(player(ctx), StringArgumentType.getString(ctx, "id")))))))
                .then(Commands.m_82127_("terrain")
                        .then(Commands.m_82127_("status").executes(ctx -> perform(ctx,
                                () -> PalBaseTerrain.statusMessage(player(ctx)))))
                        .then(Commands.m_82127_("analyze").then(Commands.m_82127_("clear")
                                .executes(ctx -> perform(ctx, () -> PalBaseTerrain.analyzeMessage(player(ctx), "clear"))))
                                .then(Commands.m_82127_("level")
                                        .executes(ctx -> perform(ctx, () -> PalBaseTerrain.analyzeMessage(player(ctx), "level")))))
                        .then(Commands.m_82127_("confirm").executes(ctx -> perform(ctx,
                                () -> PalBaseTerrain.confirmMessage(player(ctx)))))
                        .then(Commands.m_82127_("cancel").executes(ctx -> perform(ctx,
                                () -> PalBaseTerrain.cancelMessage(player(ctx)))))
                        .then(Commands.m_82127_("resume").executes(ctx -> perform(ctx,
                                () -> PalBaseTerrain.resumeMessage(player(ctx))))))
                .then(Commands.m_82127_("boundary")
                        .then(Commands.m_82127_("show").executes(ctx -> perform(ctx, () -> {
                            // show and hide differ only in the flag passed to setBoundaryVisible
                            // and the reply key.
                            PalBaseService.setBoundaryVisible(player(ctx), true); return text("boundary_shown");
                        })))
                        .then(Commands.m_82127_("hide").executes(ctx -> perform(ctx, () -> {
                            PalBaseService.setBoundaryVisible(player(ctx), false); return text("boundary_hidden");
                        }))))
                .then(Commands.m_82127_("disband").executes(ctx -> perform(ctx, () -> {
                    // Takes no argument, so it acts on the caller's own base.
                    PalBaseService.disband(player(ctx)); return text("disbanded");
                }))));
    }

    /**
     * Shared by both assign forms; without a role argument the role is the word auto.
     */
    private static int assign(CommandContext<CommandSourceStack> context, String role) {
        return perform(context, () -> {
            PalBaseService.assignStoredWorker(player(context), palId(context), role); return text("worker_assigned");
        });
    }

    /**
     * A malformed id makes UUID.fromString throw IllegalArgumentException. perform catches it and
     * shows its message, because it does not start with "evbeza.".
     */
    private static UUID palId(CommandContext<CommandSourceStack> context) {
        // StringArgumentType.word allows hyphens, so a hyphenated UUID arrives as one token.
        return UUID.fromString(StringArgumentType.getString(context, "pal_id"));
    }

    /**
     * Returns the block beside the face that was hit, e.g. looking at the top of a block at (10,
     * 64, 10) gives (10, 65, 10); claim and place both use it.
     */
    private static BlockPos placementTarget(ServerPlayer player) {
        HitResult hit = player.m_19907_(8D, 0F, false);
        if (hit instanceof BlockHitResult block && hit.m_6662_() == HitResult.Type.BLOCK) return block.m_82425_().m_121945_(block.m_82434_());
        throw new BaseProgressionException("evbeza.base.command.error.look_ground");
    }

    /**
     * The call may throw when the source holds no player, which is why the method declares
     * Exception; perform catches that like any other failure.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> context) throws Exception {
        return context.getSource().m_81375_();
    }

    /**
     * Returns 1 for success and 0 for any failure, so Brigadier reports a failed command without
     * an exception leaving the handler.
     */
    private static int perform(CommandContext<CommandSourceStack> context, Operation operation) {
        try {
            Component result = operation.run();
            // The result goes back only to the invoking source, with the broadcast flag off.
            context.getSource().m_288197_(() -> result, false);
            return 1;
        } catch (BaseProgressionException error) {
            context.getSource().m_81352_(error.component());
            return 0;
        } catch (Exception error) {
            String message = error.getMessage();
            // Messages starting with "evbeza." are treated as translation keys, matching the
            // keys PalBaseAdmin throws. Any other message is shown literally, and a null message
            // shows the generic unavailable text.
            context.getSource().m_81352_(message == null ? text("unavailable")
                    : message.startsWith("evbeza.") ? Component.m_237115_(message)
                    : Component.m_237113_(message));
            // Any other failure, including a malformed pal id, also ends here with 0.
            return 0;
        }
    }

    /**
     * All command messages live under the "evbeza.base.command." translation prefix.
     */
    private static MutableComponent text(String key, Object... args) {
        // Arguments become translation arguments, so nested components such as the status visible
        // text are embedded in the message as they are.
        return Component.m_237110_("evbeza.base.command." + key, args);
    }
}
