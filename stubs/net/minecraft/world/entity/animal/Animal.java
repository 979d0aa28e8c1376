// Stand-in for Minecraft 1.21.1 Animal: only what the calsavan mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class Animal extends PathfinderMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    protected int getBaseExperienceReward() {
        return 1 + random.nextInt(3);
    }
}
