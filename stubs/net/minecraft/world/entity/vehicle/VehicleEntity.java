// Stand-in for Minecraft 1.21.1 VehicleEntity: only what the calsavan mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

// Boats and minecarts (none of which the stand-in makes).
public abstract class VehicleEntity extends Entity {
    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
