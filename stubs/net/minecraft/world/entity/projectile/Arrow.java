// Stand-in for Minecraft 1.21.1 Arrow: only what the calsavan mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// Falls under gravity; hurts what it hits by 2 x its speed.
public class Arrow extends Projectile {
    private static final double BASE_DAMAGE = 2.0;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /**
     * Both stacks are ignored in this stub, while Minecraft keeps the pickup stack as what a
     * player collects.
     */
    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(EntityType.ARROW, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    @Override
    protected Vec3 nextMotion(Vec3 motion) {
        return motion.scale(0.99).add(0.0, -0.05, 0.0);
    }

    @Override
    protected void onHitEntity(LivingEntity target) {
        int damage = (int) Math.ceil(Math.max(0.0, getDeltaMovement().length() * BASE_DAMAGE));
        target.hurt(damageSources().arrow(getOwner()), damage);
        discard();
    }
}
