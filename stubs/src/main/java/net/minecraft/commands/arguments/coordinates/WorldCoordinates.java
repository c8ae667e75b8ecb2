// Stand-in for Minecraft's WorldCoordinates (x y z, each absolute or ~relative to the source position).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class WorldCoordinates implements Coordinates {
    private final WorldCoordinate x;
    private final WorldCoordinate y;
    private final WorldCoordinate z;

    public WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.m_81371_();
        return new Vec3(x.get(at.f_82479_), y.get(at.f_82480_), z.get(at.f_82481_));
    }

    private static void separator(StringReader reader, int start, boolean ints) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw (ints ? BlockPosArgument.ERROR_NOT_COMPLETE : Vec3Argument.ERROR_NOT_COMPLETE).createWithContext(reader);
        }
        reader.skip();
    }

    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        separator(reader, start, true);
        WorldCoordinate y = WorldCoordinate.parseInt(reader);
        separator(reader, start, true);
        WorldCoordinate z = WorldCoordinate.parseInt(reader);
        return new WorldCoordinates(x, y, z);
    }

    public static WorldCoordinates parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseDouble(reader, centerCorrect);
        separator(reader, start, false);
        WorldCoordinate y = WorldCoordinate.parseDouble(reader, false);
        separator(reader, start, false);
        WorldCoordinate z = WorldCoordinate.parseDouble(reader, centerCorrect);
        return new WorldCoordinates(x, y, z);
    }
}
