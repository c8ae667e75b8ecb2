// Stand-in for Minecraft's SetBlockCommand (/setblock <pos> <block>: the block's default state, replace mode).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class SetBlockCommand {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK =
            new DynamicCommandExceptionType(id -> Component.m_237110_("argument.block.id.invalid", id));
    public static final SimpleCommandExceptionType ERROR_FAILED =
            new SimpleCommandExceptionType(Component.m_237115_("commands.setblock.failed"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("setblock").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .then(Commands.m_82129_("block", ResourceLocationArgument.m_106984_())
                                .executes(context -> setBlock(context.getSource(), BlockPosArgument.m_118242_(context, "pos"),
                                        ResourceLocationArgument.m_107011_(context, "block"))))));
    }

    private static int setBlock(CommandSourceStack source, BlockPos pos, ResourceLocation id) throws CommandSyntaxException {
        Block block = BuiltInRegistries.f_256975_.m_6612_(id).orElseThrow(() -> ERROR_UNKNOWN_BLOCK.create(id));
        // The game also clears any container at pos first and calls blockUpdated afterwards so
        // neighbours are told; neither happens here.
        if (!source.m_81372_().m_7731_(pos, block.m_49966_(), 2)) throw ERROR_FAILED.create();
        source.m_288197_(() -> Component.m_237110_("commands.setblock.success", pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }
}
