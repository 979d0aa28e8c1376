// Stand-in for Minecraft 1.21.1 GoalSelector: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

// Runs a mob's goals by priority (lower number first): each tick running goals that may not go on
// stop, goals whose flags are free (or held by a lower-priority goal) and that can be used start,
// and the running goals tick.
public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
        availableGoals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void tick() {
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.isRunning() && !wrapped.canContinueToUse()) {
                wrapped.stop();
            }
        }
        lockedFlags.values().removeIf(w -> !w.isRunning());
        for (WrappedGoal wrapped : availableGoals) {
            if (!wrapped.isRunning() && canReplaceAll(wrapped) && wrapped.canUse()) {
                for (Goal.Flag flag : wrapped.getFlags()) {
                    WrappedGoal holder = lockedFlags.get(flag);
                    if (holder != null) holder.stop();
                    lockedFlags.put(flag, wrapped);
                }
                wrapped.start();
            }
        }
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.isRunning()) wrapped.tick();
        }
    }

    private boolean canReplaceAll(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && !holder.canBeReplacedBy(goal)) return false;
        }
        return true;
    }

}
