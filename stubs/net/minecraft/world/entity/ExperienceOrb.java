// Stand-in for Minecraft 1.21.1 ExperienceOrb: only what the calsavan mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// Experience dropped by a death: drifts toward the nearest player within 8 blocks; a touching
// player gets its value. Despawns after 6000 ticks.
public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int value = getExperienceValue(amount);
            amount -= value;
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, value));
        }
    }

    public static int getExperienceValue(int amount) {
        int[] sizes = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3};
        for (int size : sizes) {
            if (amount >= size) return size;
        }
        return 1;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        Player nearest = level().getNearestPlayer(this, 8.0);
        if (nearest != null && !nearest.isSpectator()) {
            Vec3 toPlayer = new Vec3(nearest.getX() - getX(), nearest.getEyeY() / 2.0 + nearest.getY() / 2.0 - getY(), nearest.getZ() - getZ());
            double closeness = 1.0 - toPlayer.length() / 8.0;
            if (closeness > 0) setDeltaMovement(getDeltaMovement().add(toPlayer.normalize().scale(closeness * closeness * 0.1)));
        }
        applyGravityAndMove();
        if (++age >= 6000) discard();
    }

    @Override
    public void playerTouch(Player player) {
        // Gives the whole value at once on any touch, unlike Minecraft, which waits out the
        // player's takeXpDelay between orbs and spends part of the value repairing mending gear.
        if (level().isClientSide || isRemoved() || value <= 0) return;
        player.giveExperiencePoints(value);
        value = 0;
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Value", value);
        tag.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        value = tag.getInt("Value");
        age = tag.getInt("Age");
    }
}
