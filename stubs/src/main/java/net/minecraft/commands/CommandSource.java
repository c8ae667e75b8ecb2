// Stand-in for Minecraft's CommandSource (who receives the feedback of a command: a player, the console...).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** Receives nothing; used for sources whose feedback goes nowhere. */
    CommandSource NULL = new CommandSource() {
        @Override public void m_213846_(Component message) { }
        @Override public boolean acceptsSuccess() { return false; }
        @Override public boolean acceptsFailure() { return false; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    /** sendSystemMessage: the same member that ServerPlayer carries as m_213846_. */
    void m_213846_(Component message);

    default boolean acceptsSuccess() { return true; }

    default boolean acceptsFailure() { return true; }

    default boolean shouldInformAdmins() { return true; }
}
