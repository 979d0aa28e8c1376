// Stand-in for Minecraft 1.21.1 SmallFireball: only what the calsavan mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SmallFireball extends AbstractHurtingProjectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity owner, Vec3 movement) {
        super(EntityType.SMALL_FIREBALL, owner, movement, level);
    }

    @Override
    protected void onHitEntity(LivingEntity target) {
        // Only the 5 damage is dealt; Minecraft's small fireball also sets the target alight.
        target.hurt(damageSources().fireball(getOwner()), 5.0F);
        discard();
    }
}
