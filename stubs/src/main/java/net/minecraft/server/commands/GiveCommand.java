// Stand-in for Minecraft's GiveCommand (/give <targets> <item> [count]; the item by id, without NBT).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> Component.m_237110_("argument.item.id.invalid", id));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The count has no upper limit here, while the game refuses counts above a hundred stacks
        // of the item.
        dispatcher.register(Commands.m_82127_("give").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                .executes(context -> give(context.getSource(), ResourceLocationArgument.m_107011_(context, "item"),
                                        EntityArgument.m_91477_(context, "targets"), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(context -> give(context.getSource(), ResourceLocationArgument.m_107011_(context, "item"),
                                                EntityArgument.m_91477_(context, "targets"), IntegerArgumentType.getInteger(context, "count")))))));
    }

    /** Fills each player's inventory in stacks of the item's size and drops what does not fit at the player. */
    private static int give(CommandSourceStack source, ResourceLocation id, Collection<ServerPlayer> targets, int count)
            throws CommandSyntaxException {
        Item item = BuiltInRegistries.f_257033_.m_6612_(id).orElseThrow(() -> ERROR_UNKNOWN_ITEM.create(id));
        for (ServerPlayer player : targets) {
            for (int left = count; left > 0; left -= item.m_41459_()) {
                ItemStack stack = new ItemStack(item, Math.min(left, item.m_41459_()));
                // The game also plays the pickup sound when a stack fits, and gives a dropped
                // stack no pickup delay and the player as its owner; none of that happens here.
                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            }
        }
        ItemStack shown = new ItemStack(item, count);
        if (targets.size() == 1) {
            source.m_288197_(() -> Component.m_237110_("commands.give.success.single", count, shown.m_41786_(),
                    targets.iterator().next().m_5446_()), true);
        } else {
            source.m_288197_(() -> Component.m_237110_("commands.give.success.multiple", count, shown.m_41786_(), targets.size()), true);
        }
        return targets.size();
    }
}
