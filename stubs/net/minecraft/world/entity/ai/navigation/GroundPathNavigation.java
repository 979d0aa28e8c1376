// Stand-in for Minecraft 1.21.1 GroundPathNavigation: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

// Walking on the ground: one-block steps are climbed.
public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob) {
        super(mob);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
    }

    @Override
    protected boolean canStepUp() {
        return true;
    }
}
