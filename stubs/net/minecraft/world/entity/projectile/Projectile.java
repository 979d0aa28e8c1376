// Stand-in for Minecraft 1.21.1 Projectile: only what the calsavan mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Flies along its motion each tick; the first living entity (other than its owner) on the way
// is hit, else the first block.
public abstract class Projectile extends Entity {
    private static final int MAX_LIFE = 1200;

    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public Entity getOwner() {
        return owner;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize();
        Vec3 motion = new Vec3(
                dir.x + random.nextGaussian() * 0.0075 * inaccuracy,
                dir.y + random.nextGaussian() * 0.0075 * inaccuracy,
                dir.z + random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (tickCount > MAX_LIFE) {
            discard();
            return;
        }
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        // Entities are checked first along the whole move, so one behind a wall can be hit;
        // Minecraft ends the entity search at the block hit.
        LivingEntity hitEntity = findHitEntity(from, motion);
        if (hitEntity != null) {
            onHitEntity(hitEntity);
            return;
        }
        BlockHitResult blockHit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            setPos(blockHit.getLocation());
            onHitBlock(blockHit);
            return;
        }
        setPos(to);
        setDeltaMovement(nextMotion(motion));
    }

    private LivingEntity findHitEntity(Vec3 from, Vec3 motion) {
        AABB sweep = new AABB(from, from.add(motion)).inflate(1.0);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, sweep,
                e -> e.isAlive() && e != owner && !e.isSpectator())) {
            AABB box = living.getBoundingBox().inflate(0.3);
            int steps = Math.max(1, (int) Math.ceil(motion.length() / 0.1));
            for (int i = 0; i <= steps; i++) {
                Vec3 at = from.add(motion.scale((double) i / steps));
                if (box.contains(at)) {
                    double d = at.distanceToSqr(from);
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = living;
                    }
                    break;
                }
            }
        }
        return best;
    }

    // The motion for the next tick (drag, gravity).
    protected abstract Vec3 nextMotion(Vec3 motion);

    protected abstract void onHitEntity(LivingEntity target);

    /**
     * A block hit removes the projectile in this stub; Minecraft arrows stick in the block
     * instead.
     */
    protected void onHitBlock(BlockHitResult hit) {
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
