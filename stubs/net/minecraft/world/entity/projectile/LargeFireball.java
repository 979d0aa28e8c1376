// Stand-in for Minecraft 1.21.1 LargeFireball: only what the calsavan mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LargeFireball extends AbstractHurtingProjectile {
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    /**
     * explosionPower is ignored; Minecraft's large fireball explodes with that power on impact.
     */
    public LargeFireball(Level level, LivingEntity owner, Vec3 movement, int explosionPower) {
        super(EntityType.LARGE_FIREBALL, owner, movement, level);
    }

    @Override
    protected void onHitEntity(LivingEntity target) {
        target.hurt(damageSources().fireball(getOwner()), 6.0F);
        discard();
    }
}
