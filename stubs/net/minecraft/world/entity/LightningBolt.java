// Stand-in for Minecraft 1.21.1 LightningBolt: only what the calsavan mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

// A strike that lasts two ticks; unless visual only, it hurts living entities within 3 blocks once.
public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    private boolean struck;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!struck && !visualOnly && !level().isClientSide) {
            struck = true;
            AABB area = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 9.0, getZ() + 3.0);
            // Only deals 5 damage to living entities, unlike Minecraft, which calls thunderHit on
            // every entity in this box and so also sets it alight.
            for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
                living.hurt(damageSources().lightningBolt(), 5.0F);
            }
        }
        if (--life < 0) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
