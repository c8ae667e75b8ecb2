/*
 * Adds operator "grove" subcommands that act on the grove site nearest the calling player, found
 * by nearest(). kit hands out one sapling per available wood plus one extra stack. info reports
 * the wood, percent and stock. grow advances growth by a number of seconds, and set changes the
 * wood. After grow and set, info runs again so the caller sees the result.
 */
package com.evbeza.common.admin;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.base.PalGroveMenu;
import com.evbeza.common.base.PalGroveService;
import com.evbeza.common.inventory.PalInventoryInsertion;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class PalAdminGrove {
    private PalAdminGrove() {
    }

    static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> grove = Commands.m_82127_("grove");
        grove.then(Commands.m_82127_("kit").executes(context -> PalAdminTools.perform(context, () -> {
            int count = giveKit(context.getSource().m_81375_());
            context.getSource().m_288197_(() -> Component.m_237110_("evbeza.grove.menu.kit", count), false);
            return count;
        })));
        grove.then(Commands.m_82127_("info").executes(
            context -> PalAdminTools.perform(context, () -> info(context.getSource()))));
        // With no argument, growth advances by the maximum of 1200 seconds. The argument accepts
        // any value from just above zero up to 1200.
        grove.then(Commands.m_82127_("grow").executes(
            context -> PalAdminTools.perform(context, () -> grow(context.getSource(), 1200.0)))
            .then(Commands.m_82129_("seconds", DoubleArgumentType.doubleArg(0.000001D, 1200.0))
            .executes(context -> PalAdminTools.perform(context, () -> grow(context.getSource(),
                DoubleArgumentType.getDouble(context, "seconds"))))));
        grove.then(Commands.m_82127_("set").then(Commands.m_82129_("wood", StringArgumentType.word())
            .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                PalGroveService.availableWoods().stream().map(PalGroveService.Wood::id), builder))
            .executes(context -> PalAdminTools.perform(context, () -> {
                ServerPlayer player = context.getSource().m_81375_();
                PalGroveService.debugSet(player, nearest(player), StringArgumentType.getString(context, "wood"));
                return info(context.getSource());
            }))));
        root.then(grove);
    }

    private static int info(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        PalGroveService.View view = PalGroveService.debugView(player, nearest(player));
        // Shows the grown wood once the site is mature and the pending wood before that.
        source.m_288197_(() -> Component.m_237110_("evbeza.grove.menu.info",
            PalGroveMenu.woodName(view.mature() ? view.wood() : view.pending()), view.percent(), view.stock()), false);
        return 1;
    }

    private static int grow(CommandSourceStack source, double seconds) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        PalGroveService.debugGrow(player, nearest(player), seconds);
        return info(source);
    }

    /**
     * Checks the player first, then throws "no_site" if nearestWithin16 finds no site.
     */
    private static String nearest(ServerPlayer player) {
        PalAdminTools.available(player);
        String result = PalGroveService.nearestWithin16(player);
        if (result == null) {
            throw new IllegalStateException("evbeza.grove.menu.no_site");
        }
        return result;
    }

    /**
     * Requires the player to have a base. The return value counts only the saplings, one per
     * available wood, and not the extra 64-item stack.
     */
    static int giveKit(ServerPlayer player) {
        PalAdminTools.available(player);
        if (PalBaseService.get(player) == null) {
            throw new IllegalStateException("evbeza.grove.menu.no_base");
        }
        List<PalGroveService.Wood> woods = PalGroveService.availableWoods();
        for (PalGroveService.Wood wood : woods) {
            give(player, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(wood.sapling())));
        }
        give(player, new ItemStack(Items.f_42499_, 64));
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        return woods.size();
    }

    /**
     * Whatever insert leaves in the stack is dropped as an item entity, and that entity is given
     * the player's UUID.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        PalInventoryInsertion.insert(player, stack);
        if (!stack.m_41619_()) {
            ItemEntity item = player.m_36176_(stack, false);
            if (item != null) {
                item.m_266426_(player.m_20148_());
            }
        }
    }
}
