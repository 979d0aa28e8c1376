// Stand-in for Minecraft 1.21.1 AbstractHurtingProjectile: only what the calsavan mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// Flies straight without gravity, speeding up along its direction (fireballs).
public abstract class AbstractHurtingProjectile extends Projectile {
    protected double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner,
                                        Vec3 movement, Level level) {
        this(type, level);
        setOwner(owner);
        moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        setDeltaMovement(movement.normalize().scale(accelerationPower));
    }

    @Override
    protected Vec3 nextMotion(Vec3 motion) {
        // Always 0.95 here; the game damps by 0.8 instead while in water.
        return motion.add(motion.normalize().scale(accelerationPower)).scale(0.95);
    }
}
