// Stand-in for Minecraft's BlockPosArgument (x y z as whole block coordinates, with ~ and ^ forms).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType(Component.m_237115_("argument.pos3d.incomplete"));
    public static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD =
            new SimpleCommandExceptionType(Component.m_237115_("argument.pos.outofworld"));
    /** Build height of the stand-in overworld, bottom inclusive, top exclusive. */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    private static final int MAX_HORIZONTAL = 30_000_000;

    /** blockPos */
    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    /** getLoadedBlockPos: the resolved position, refused when outside the world. */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = m_264582_(context, name);
        // Checks only fixed bounds; Minecraft also refuses a position in an unloaded chunk and
        // takes the vertical limits from the level rather than a fixed -64 to 320.
        if (pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y || Math.abs(pos.m_123341_()) >= MAX_HORIZONTAL
                || Math.abs(pos.m_123343_()) >= MAX_HORIZONTAL) {
            throw ERROR_OUT_OF_WORLD.create();
        }
        return pos;
    }

    /** getBlockPos: the resolved position without checks. */
    public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') return LocalCoordinates.parse(reader);
        return WorldCoordinates.parseInt(reader);
    }
}
