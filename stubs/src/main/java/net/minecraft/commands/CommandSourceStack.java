// Stand-in for Minecraft's CommandSourceStack (who runs a command: feedback target, position, level, permission).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.player"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final float yRot;
    private final float xRot;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    /** Rotation is given as yaw (yRot) and pitch (xRot) in degrees; entity is null for the console. */
    public CommandSourceStack(CommandSource source, Vec3 worldPosition, float yRot, float xRot, ServerLevel level,
                              int permissionLevel, String textName, Component displayName, MinecraftServer server,
                              Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.yRot = yRot;
        this.xRot = xRot;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getPosition */
    public Vec3 m_81371_() {
        return worldPosition;
    }

    /** Yaw in degrees (the y component of the real rotation). */
    public float getYRot() {
        return yRot;
    }

    /** Pitch in degrees (the x component of the real rotation). */
    public float getXRot() {
        return xRot;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getEntity: null for the console. */
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayer: the entity if it is a player, else null. */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /** sendSuccess: the message is built only when someone receives it; logging also writes it to the server log. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        boolean toSource = source.acceptsSuccess();
        boolean toLog = allowLogging && source.shouldInformAdmins();
        if (!toSource && !toLog) return;
        Component text = message.get();
        if (toSource) source.m_213846_(text);
        // Only logged here; the game also sends it to other operators online.
        if (toLog) LOGGER.info("[{}: {}]", textName, text.getString());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        // Sent unstyled; the game colours failures red.
        if (source.acceptsFailure()) source.m_213846_(message);
    }
}
