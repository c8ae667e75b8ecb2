// Stand-in for Minecraft's WorldCoordinate (one axis: a number, or ~offset relative to the source).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public class WorldCoordinate {
    public static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE =
            new SimpleCommandExceptionType(Component.m_237115_("argument.pos.missing.double"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT =
            new SimpleCommandExceptionType(Component.m_237115_("argument.pos.missing.int"));

    private final boolean relative;
    private final double value;

    public WorldCoordinate(boolean relative, double value) {
        this.relative = relative;
        this.value = value;
    }

    public double get(double sourceValue) {
        return relative ? value + sourceValue : value;
    }

    private static boolean atEnd(StringReader reader) {
        return !reader.canRead() || reader.peek() == ' ';
    }

    /** Reads "~", "~offset" or a number; a whole number gets +0.5 when centerCorrect (the middle of the block). */
    public static WorldCoordinate parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        if (!reader.canRead()) throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        if (relative && atEnd(reader)) return new WorldCoordinate(true, 0.0);
        int start = reader.getCursor();
        // A space here makes readDouble throw in this stub; Minecraft reads an absolute 0 instead
        // (0.5 when centerCorrect).
        double value = reader.readDouble();
        String text = reader.getString().substring(start, reader.getCursor());
        if (!relative && centerCorrect && !text.contains(".")) value += 0.5;
        return new WorldCoordinate(relative, value);
    }

    /** Reads "~", "~offset" or a whole number. */
    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        if (!reader.canRead()) throw ERROR_EXPECTED_INT.createWithContext(reader);
        if (reader.peek() == '~') {
            reader.skip();
            return new WorldCoordinate(true, atEnd(reader) ? 0.0 : reader.readDouble());
        }
        // A space here makes readInt throw in this stub; Minecraft gives an absolute 0.
        return new WorldCoordinate(false, reader.readInt());
    }
}
