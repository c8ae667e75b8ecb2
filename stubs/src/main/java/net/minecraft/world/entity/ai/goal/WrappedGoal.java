// Stand-in for Minecraft's WrappedGoal (a goal with its priority and running state in a selector).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean isRunning;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    /** A running goal gives way to a goal of smaller priority number if it is interruptable. */
    public boolean canBeReplacedBy(WrappedGoal other) {
        return isInterruptable() && other.getPriority() < getPriority();
    }

    @Override public boolean m_8036_() { return goal.m_8036_(); }
    @Override public boolean m_8045_() { return goal.m_8045_(); }
    @Override public boolean isInterruptable() { return goal.isInterruptable(); }
    @Override public boolean m_183429_() { return goal.m_183429_(); }
    @Override public void m_8037_() { goal.m_8037_(); }
    @Override public void m_7021_(EnumSet<Flag> flags) { goal.m_7021_(flags); }
    @Override public EnumSet<Flag> getFlags() { return goal.getFlags(); }

    @Override
    public void m_8056_() {
        if (isRunning) return;
        isRunning = true;
        goal.m_8056_();
    }

    @Override
    public void m_8041_() {
        if (!isRunning) return;
        isRunning = false;
        goal.m_8041_();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof WrappedGoal wrapped && goal.equals(wrapped.goal);
    }

    @Override
    public int hashCode() {
        return goal.hashCode();
    }
}
