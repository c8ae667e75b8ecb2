// Stand-in for Minecraft's EntityAnchorArgument (an entity's feet or eyes as the point to look from or at).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Gives no completions, unlike Minecraft's EntityAnchorArgument, which suggests feet and eyes.
 */
public class EntityAnchorArgument implements ArgumentType<EntityAnchorArgument.Anchor> {
    public static final DynamicCommandExceptionType ERROR_INVALID =
            new DynamicCommandExceptionType(name -> Component.m_237110_("argument.anchor.invalid", name));

    @Override
    public Anchor parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String name = reader.readUnquotedString();
        Anchor anchor = Anchor.getByName(name);
        if (anchor == null) {
            reader.setCursor(start);
            throw ERROR_INVALID.createWithContext(reader, name);
        }
        return anchor;
    }

    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        private final String name;

        Anchor(String name) {
            this.name = name;
        }

        public static Anchor getByName(String name) {
            for (Anchor anchor : values()) if (anchor.name.equals(name)) return anchor;
            return null;
        }

        /** The entity's position (feet) or that position raised to its eye height (eyes). */
        public Vec3 apply(Entity entity) {
            Vec3 feet = entity.m_20182_();
            return this == EYES ? new Vec3(feet.f_82479_, entity.m_20188_(), feet.f_82481_) : feet;
        }
    }
}
