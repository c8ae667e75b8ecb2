// Stand-in for Minecraft's GoalSelector (runs a mob's goals by priority and control flags each tick).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean m_8036_() { return false; }
    });
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    /**
     * Nothing here adds flags, so this set stays empty, while Minecraft's disableControlFlag and
     * setControlFlag fill it.
     */
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    /** Stops goals that may not go on, starts the goals that may start, then ticks the running ones. */
    public void tick() {
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (wrapped.isRunning() && (usesDisabledFlag(wrapped) || !wrapped.m_8045_())) wrapped.m_8041_();
        }
        lockedFlags.entrySet().removeIf(entry -> !entry.getValue().isRunning());
        List<WrappedGoal> ordered = new ArrayList<>(availableGoals);
        // Goals start in priority order here, while Minecraft tries them in the order added and
        // uses priority only through replacement.
        ordered.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal wrapped : ordered) {
            if (wrapped.isRunning() || usesDisabledFlag(wrapped) || !flagsFree(wrapped) || !wrapped.m_8036_()) continue;
            for (Goal.Flag flag : wrapped.getFlags()) {
                WrappedGoal holder = lockedFlags.getOrDefault(flag, NO_GOAL);
                holder.m_8041_();
                lockedFlags.put(flag, wrapped);
            }
            wrapped.m_8056_();
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean tickAllRunning) {
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (wrapped.isRunning() && (tickAllRunning || wrapped.m_183429_())) wrapped.m_8037_();
        }
    }

    private boolean usesDisabledFlag(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.getFlags()) {
            if (disabledFlags.contains(flag)) return true;
        }
        return false;
    }

    private boolean flagsFree(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.getFlags()) {
            if (!lockedFlags.getOrDefault(flag, NO_GOAL).canBeReplacedBy(wrapped)) return false;
        }
        return true;
    }
}
