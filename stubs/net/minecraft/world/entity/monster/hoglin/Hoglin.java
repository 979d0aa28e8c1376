// Stand-in for Minecraft 1.21.1 Hoglin: only what the calsavan mod calls.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Hoglin extends Animal {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }
}
