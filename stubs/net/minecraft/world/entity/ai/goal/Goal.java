// Stand-in for Minecraft 1.21.1 Goal: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

// One behaviour of a mob, run by a GoalSelector while canUse/canContinueToUse allow.
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public boolean isInterruptable() {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> newFlags) {
        flags.clear();
        flags.addAll(newFlags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }
}
