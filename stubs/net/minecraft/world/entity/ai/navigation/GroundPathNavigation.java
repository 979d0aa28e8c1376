// Stand-in for Minecraft 1.21.1 GroundPathNavigation: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

// Walking on the ground: one-block steps are climbed.
public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    @Override
    protected boolean canStepUp() {
        return true;
    }
}
