/*
 * A hostile pathfinding mob that chases one player only while that player is not looking at it,
 * and stops dead whenever it sits inside the player's view cone with clear line of sight. Each
 * server tick, aiStep finds the target from the synced UUID, or else the nearest player within 64
 * blocks. It then either calls freeze or stalkToward, and it hurts and slows the target once in
 * kill range. The frozen flag and repathTimer are shared between freeze and stalkToward. When
 * managed externally, aiStep skips its own logic and the entity is not saved, leaving the public
 * methods for outside code to drive.
 */
package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.ModSounds;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MazeStalkerEntity extends PathfinderMob {

    // =========================================================
    // Synced state
    // =========================================================
    private static final EntityDataAccessor<Optional<UUID>> TARGET_UUID =
            SynchedEntityData.defineId(MazeStalkerEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    // =========================================================
    // Lock-on config
    // =========================================================
    /** FOV half-angle (degrees) required to count as "looking at" the stalker. */
    private static final double FOV_HALF_ANGLE = 70.0;

    // =========================================================
    // Chase config
    // =========================================================
    private static double killRange()   { return Config.stalkerKillRange; }
    /**
     * Read from Config on every call and multiplied by speedMult in stalkToward, so a changed
     * value applies at the next repath.
     */
    private static double stalkSpeed()  { return Config.stalkerStalkSpeed; }

    /** Ticks between navigation re-paths. */
    private static final int REPATH_INTERVAL = 5;

    // =========================================================
    // State
    // =========================================================
    private boolean frozen = true;
    /**
     * Starts frozen, so freeze does nothing until stalkToward clears the flag. A zero timer makes
     * the first stalkToward repath at once, because it decrements to -1.
     */
    private int repathTimer = 0;

    // =========================================================
    // Ambient audio config
    // =========================================================
    private int walkSoundTimer = 0;
    /**
     * 120 ticks is 6 seconds at 20 ticks per second.
     */
    private static final int WALK_SOUND_INTERVAL = 120;

    // =========================================================
    // External management — when true, aiStep() becomes a no-op
    // so it doesn't compete with external control.
    // Also makes shouldBeSaved() return false.
    // =========================================================
    private boolean managedExternally = false;

    public void setManagedExternally(boolean managed) {
        this.managedExternally = managed;
    }

    // =========================================================
    // Constructor
    // =========================================================
    public MazeStalkerEntity(EntityType<? extends MazeStalkerEntity> type, Level level) {
        super(type, level);
        this.setNoAi(false);
        this.setSilent(true);
        this.setInvulnerable(true);
        this.setNoGravity(false);
        // Together with removeWhenFarAway returning false, this keeps the stalker from despawning.
        this.setPersistenceRequired();
    }

    // =========================================================
    // Invulnerability override
    // =========================================================
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Refuses every damage source, so health never drops whatever MAX_HEALTH is.
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    // =========================================================
    // Per-tick housekeeping
    // =========================================================
    @Override
    public void tick() {
        super.tick();

        // Force body and head rotation to match the stalker's facing direction.
        float yaw = this.getYRot();
        // The previous-tick fields are overwritten too, so client interpolation has no old angle
        // to blend from and body and head snap to the current yaw.
        this.yBodyRot  = yaw;
        this.yBodyRotO = yaw;
        this.yHeadRot  = yaw;
        this.yHeadRotO = yaw;

        if (!level().isClientSide) {
            // ── Ambient walking sound every 6 seconds ──
            Vec3 delta = this.getDeltaMovement();
            double horizontalSpeedSq = delta.x * delta.x + delta.z * delta.z;
            // The squared threshold of 0.0001 means a horizontal speed above 0.01 blocks per tick.
            boolean isMoving = horizontalSpeedSq > 0.0001;

            if (isMoving) {
                // Plays on the first moving tick after the timer hits zero, then waits out 120
                // decrements. While moving steadily, the sound therefore repeats every 121 ticks.
                if (walkSoundTimer <= 0) {
                    level().playSound(null, blockPosition(),
                            ModSounds.SPIDER_WALK.get(), SoundSource.HOSTILE,
                            0.45f, 0.85f + getRandom().nextFloat() * 0.25f);
                    walkSoundTimer = WALK_SOUND_INTERVAL;
                } else {
                    walkSoundTimer--;
                }
            } else {
                // Resetting on any still tick makes the sound play at once when movement resumes.
                walkSoundTimer = 0;
            }
        }
    }

    // =========================================================
    // Synced data
    // =========================================================
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_UUID, Optional.empty());
    }

    public void setTargetPlayerUUID(UUID uuid) {
        // A null argument stores an empty Optional, which clears the target.
        this.entityData.set(TARGET_UUID, Optional.ofNullable(uuid));
    }

    public UUID getTargetPlayerUUID() {
        return this.entityData.get(TARGET_UUID).orElse(null);
    }

    // =========================================================
    // Attributes
    // =========================================================
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.45)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        PathNavigation nav = super.createNavigation(level);
        // Raises the pathfinder's visited-node budget eightfold, so longer winding routes can
        // still resolve.
        nav.setMaxVisitedNodesMultiplier(8.0f);
        return nav;
    }

    // =========================================================
    // AI step — called every server tick.
    // =========================================================
    @Override
    public void aiStep() {
        // Called before the early return, so inherited mob logic and navigation still run when the
        // entity is managed externally or on the client.
        super.aiStep();

        // When managed externally, aiStep does nothing
        // so it doesn't compete with the external control.
        if (level().isClientSide || managedExternally) return;

        ServerLevel serverLevel = (ServerLevel) level();

        // ── Find target player ──
        ServerPlayer target = null;
        UUID targetId = getTargetPlayerUUID();
        if (targetId != null) {
            // Only finds players who are online; an offline target yields null and falls through
            // to the nearest-player search.
            target = serverLevel.getServer().getPlayerList().getPlayer(targetId);
        }
        if (target == null) {
            target = serverLevel.getNearestPlayer(this, 64.0) instanceof ServerPlayer sp ? sp : null;
        }

        if (target == null || !target.isAlive()) {
            freeze();
            return;
        }

        // Only stored when no UUID was set. If the stored target is offline, the nearest player is
        // chased for that tick but the original UUID is kept.
        if (targetId == null) {
            setTargetPlayerUUID(target.getUUID());
        }

        // ── Visual lock-on (FOV check) ──
        boolean watched = isBeingWatchedBy(target);

        if (watched) {
            freeze();
        } else {
            // ── Chase at normal speed ──
            stalkToward(target);

            // ── Kill check ──
            if (isInKillRange(target)) {
                // 8 damage is four hearts. The slowness lasts 100 ticks (5 seconds) at amplifier
                // 1, which is level II.
                target.hurt(this.damageSources().magic(), 8.0f);
                target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, 100, 1, false, true, true));
                freeze();
                // Set after freeze, because freeze clears the timer to 0 only when it was not
                // already frozen.
                repathTimer = 40;
            }
        }
    }

    // =========================================================
    // isBeingWatchedBy — true if the player is:
    //   1. Looking at us (dot product within FOV_HALF_ANGLE)
    //   2. Has clear line of sight to us (no solid blocks between)
    // =========================================================
    public boolean isBeingWatchedBy(ServerPlayer player) {
        Vec3 playerLook = player.getLookAngle();
        Vec3 toStalker = this.position().subtract(player.getEyePosition()).normalize();
        // Compares against cos 70°, about 0.342. A stalker exactly beside the player gives a dot
        // of 0, so it counts as unwatched. The vector points at the stalker's feet, not its eyes.
        double dot = playerLook.dot(toStalker);
        double threshold = Math.cos(Math.toRadians(FOV_HALF_ANGLE));
        if (dot < threshold) return false;

        return player.hasLineOfSight(this);
    }

    /** Stricter check: ~10-degree cone around the player's look direction. */
    public boolean isDirectlyStaredAt(ServerPlayer player) {
        Vec3 playerLook = player.getLookAngle();
        Vec3 toStalker = this.getEyePosition().subtract(player.getEyePosition()).normalize();
        double dot = playerLook.dot(toStalker);
        // cos 5° is about 0.996, so only a cone 10° wide counts. This version aims at the
        // stalker's eye position.
        if (dot < Math.cos(Math.toRadians(5.0))) return false;
        return player.hasLineOfSight(this);
    }

    // =========================================================
    // stalkToward — moves toward the player at normal speed.
    // =========================================================
    public void stalkToward(ServerPlayer target) {
        stalkToward(target, 1.0);
    }

    /**
     * Moves toward the target at {@code stalkSpeed() * speedMult}.
     */
    public void stalkToward(ServerPlayer target, double speedMult) {
        this.frozen = false;
        // Repaths when the countdown runs out or the current path is finished. With
        // REPATH_INTERVAL 5, a stalker following a live path recomputes it on every fifth call.
        this.repathTimer--;
        if (this.repathTimer <= 0 || this.getNavigation().isDone()) {
            this.getNavigation().moveTo(target, stalkSpeed() * speedMult);
            this.repathTimer = REPATH_INTERVAL;
        }
        // Facing is updated on every call, even between repaths, so the stalker keeps turning
        // toward a moving target.
        this.facePlayer(target);
    }

    // =========================================================
    // freeze — stops movement, will remain still until unobserved.
    // =========================================================
    public void freeze() {
        // The guard makes repeated calls cheap and leaves a timer set by the caller untouched
        // while already frozen.
        if (!this.frozen) {
            this.getNavigation().stop();
            this.setDeltaMovement(Vec3.ZERO);
            this.frozen = true;
            this.repathTimer = 0;
        }
    }

    // =========================================================
    // isInKillRange
    // =========================================================
    public boolean isInKillRange(ServerPlayer target) {
        return this.distanceTo(target) <= killRange();
    }

    // =========================================================
    // facePlayer — rotate to face the target player.
    // =========================================================
    private void facePlayer(ServerPlayer target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // atan2 measures from +X, and subtracting 90 converts to game yaw, where 0 faces +Z. For a
        // target straight along +Z (dx 0, dz 1), atan2 gives 90 and the yaw becomes 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
    }

    // =========================================================
    // Persistence
    // =========================================================
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID target = getTargetPlayerUUID();
        // Written only when a target exists. readAdditionalSaveData checks hasUUID, so a missing
        // key leaves the synced value empty.
        if (target != null) tag.putUUID("TargetUUID", target);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("TargetUUID")) {
            setTargetPlayerUUID(tag.getUUID("TargetUUID"));
        }
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    // =========================================================
    // Don't save externally-managed entities.
    // =========================================================
    @Override
    public boolean shouldBeSaved() {
        // Externally managed stalkers are dropped on chunk unload or save instead of being written
        // to disk.
        if (managedExternally) return false;
        return super.shouldBeSaved();
    }

    @Override
    public boolean removeWhenFarAway(double distToClosestPlayer) {
        // Never despawns by distance, whatever the closest player's distance is.
        return false;
    }
}
