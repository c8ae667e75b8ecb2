// Stand-in for Minecraft's DimensionArgument (a dimension id, resolved to the server's level when run).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Offers no completions, since it has no listSuggestions; Minecraft's DimensionArgument suggests
 * the ids of the server's levels.
 */
public class DimensionArgument implements ArgumentType<ResourceLocation> {
    public static final DynamicCommandExceptionType ERROR_INVALID_VALUE =
            new DynamicCommandExceptionType(id -> Component.m_237110_("argument.dimension.invalid", id));

    /** dimension */
    public static DimensionArgument m_88805_() {
        return new DimensionArgument();
    }

    /** getDimension: the loaded level whose dimension id was typed. */
    public static ServerLevel m_88808_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument(name, ResourceLocation.class);
        for (ServerLevel level : context.getSource().m_81377_().m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(id.toString())) return level;
        }
        throw ERROR_INVALID_VALUE.create(id);
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        return ResourceLocationArgument.read(reader);
    }
}
