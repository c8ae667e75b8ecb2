// Stand-in for Minecraft's LocalCoordinates (^left ^up ^forwards, along the source's facing).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class LocalCoordinates implements Coordinates {
    private final double left;
    private final double up;
    private final double forwards;

    public LocalCoordinates(double left, double up, double forwards) {
        this.left = left;
        this.up = up;
        this.forwards = forwards;
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        // Uses double Math trigonometry where Minecraft uses float Mth sine and cosine, so results
        // can differ slightly.
        double yaw = Math.toRadians(source.getYRot() + 90.0F);
        double pitch = Math.toRadians(-source.getXRot());
        double pitchUp = Math.toRadians(-source.getXRot() + 90.0F);
        // forward and up unit vectors of the facing; left is up x forward
        double fx = Math.cos(yaw) * Math.cos(pitch), fy = Math.sin(pitch), fz = Math.sin(yaw) * Math.cos(pitch);
        double ux = Math.cos(yaw) * Math.cos(pitchUp), uy = Math.sin(pitchUp), uz = Math.sin(yaw) * Math.cos(pitchUp);
        double lx = -(fy * uz - fz * uy), ly = -(fz * ux - fx * uz), lz = -(fx * uy - fy * ux);
        // Offsets start from the source position; Minecraft starts from the source's anchor, which
        // execute anchored eyes moves to eye height.
        Vec3 at = source.m_81371_();
        return new Vec3(at.f_82479_ + fx * forwards + ux * up + lx * left,
                at.f_82480_ + fy * forwards + uy * up + ly * left,
                at.f_82481_ + fz * forwards + uz * up + lz * left);
    }

    private static double readLocal(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead()) throw WorldCoordinate.ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        if (reader.peek() != '^') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        }
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
    }

    public static LocalCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double left = readLocal(reader, start);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        double up = readLocal(reader, start);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        double forwards = readLocal(reader, start);
        return new LocalCoordinates(left, up, forwards);
    }
}
