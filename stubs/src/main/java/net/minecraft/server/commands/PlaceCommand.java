// Stand-in for Minecraft's PlaceCommand (/place feature <feature> [pos]: the registered feature's own place, once).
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.feature.Feature;

public class PlaceCommand {
    public static final DynamicCommandExceptionType ERROR_INVALID_FEATURE =
            new DynamicCommandExceptionType(id -> Component.m_237110_("commands.place.feature.invalid", id));
    public static final SimpleCommandExceptionType ERROR_FEATURE_FAILED =
            new SimpleCommandExceptionType(Component.m_237115_("commands.place.feature.failed"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the feature subcommand exists here; the game's /place also has jigsaw, structure
        // and template.
        dispatcher.register(Commands.m_82127_("place").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("feature").then(Commands.m_82129_("feature", ResourceLocationArgument.m_106984_())
                        .executes(context -> placeFeature(context.getSource(), ResourceLocationArgument.m_107011_(context, "feature"),
                                BlockPos.m_274446_(context.getSource().m_81371_())))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(context -> placeFeature(context.getSource(), ResourceLocationArgument.m_107011_(context, "feature"),
                                        BlockPosArgument.m_118242_(context, "pos")))))));
    }

    private static int placeFeature(CommandSourceStack source, ResourceLocation id, BlockPos pos) throws CommandSyntaxException {
        // Looks the id up as a Feature and calls place(level, random, pos) with no config or chunk
        // generator, where the game places a configured feature.
        Feature<?> feature = BuiltInRegistries.f_256810_.m_6612_(id).orElseThrow(() -> ERROR_INVALID_FEATURE.create(id));
        ServerLevel level = source.m_81372_();
        if (!feature.place(level, level.getRandom(), pos)) throw ERROR_FEATURE_FAILED.create();
        source.m_288197_(() -> Component.m_237110_("commands.place.feature.success", id.toString(), pos.m_123341_(),
                pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }
}
