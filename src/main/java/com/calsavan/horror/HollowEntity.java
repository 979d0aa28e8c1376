package com.calsavan.horror;

import com.calsavan.Config;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The "Hollow" — a monster that periodically blinks a few blocks toward its
 * target player.
 *
 * <ul>
 *   <li>Tracks a specific player via UUID (saved with the entity).</li>
 *   <li>Falls back to the nearest player when no UUID is set.</li>
 *   <li>If within {@link #killRange()} blocks of the player it is in range for a kill.</li>
 * </ul>
 */
public class HollowEntity extends PathfinderMob {

    /**
     * Synced to clients as well as saved. Empty means no fixed target, so findTarget falls back to
     * the nearest player.
     */
    private static final EntityDataAccessor<Optional<UUID>> TARGET_UUID =
            SynchedEntityData.defineId(HollowEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * These read Config on every call, so runtime config changes apply at once. The exception is
     * blinkTimer's first value, which is taken in the constructor.
     */
    public static double killRange() { return Config.endMazeHollowKillRange; }
    private static int blinkInterval() { return Config.endMazeHollowBlinkInterval; }
    private static double blinkDistance() { return Config.endMazeHollowBlinkDistance; }
    private static int attackCooldownMax() { return Config.endMazeHollowCooldown; }

    private int blinkTimer;
    /**
     * Counted in ticks. It is not written to save data, so a reloaded Hollow can attack
     * immediately.
     */
    private int attackCooldown = 0;

    /** When true the entity is moved by external code — skip internal blink AI. */
    private boolean managedExternally = false;

    public void setManagedExternally(boolean managed) {
        this.managedExternally = managed;
    }

    public HollowEntity(EntityType<? extends HollowEntity> type, Level level) {
        super(type, level);
        // With NoAi set, vanilla mob AI and pathing do nothing. Every position change goes through
        // teleportTo in blinkToward and blinkAway.
        setNoAi(true);      // We control movement manually
        setSilent(true);    // Never makes sound
        setInvulnerable(true);
        setNoGravity(true);
        setPersistenceRequired();
        this.blinkTimer = blinkInterval();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void registerGoals() {
        // No AI goals — we handle movement manually
    }

    @Override
    public void tick() {
        super.tick();

        // Decremented before the client-side and managedExternally returns, so the cooldown still
        // runs out while external code moves the entity.
        if (attackCooldown > 0) attackCooldown--;

        if (level().isClientSide) return;
        ServerLevel sl = (ServerLevel) level();

        // Ambient particles every 3 ticks (always visible)
        if (tickCount % 3 == 0) {
            for (int i = 0; i < 3; i++) {
                double px = getX() + (getRandom().nextDouble() - 0.5) * 4.0;
                double py = getY() + getRandom().nextDouble() * 3.0;
                double pz = getZ() + (getRandom().nextDouble() - 0.5) * 4.0;
                sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        px, py, pz,
                        1, 0, 0, 0, 0);
            }
        }

        if (tickCount % 8 == 0) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                    getX(), getY() + 0.1, getZ(),
                    2, 0.3, 0.1, 0.3, 0.01);
        }

        // When managed externally, skip internal blink AI.
        if (managedExternally) return;

        // ── AI Logic (only when NOT managed externally) ──
        ServerPlayer target = findTarget(sl);
        // blinkTimer is not decremented while there is no target, so the countdown resumes where
        // it stopped.
        if (target == null) return; // no target → just hover still

        // Blink periodically
        blinkTimer--;
        // Using <= rather than == means an interval of 0 or less blinks on every tick instead of
        // never.
        if (blinkTimer <= 0) {
            blinkToward(target);
            blinkTimer = blinkInterval();
        }
    }

    // ── Target tracking ───────────────────────────────────────────────────

    private ServerPlayer findTarget(ServerLevel sl) {
        UUID targetId = getTargetPlayerUUID();
        if (targetId != null) {
            // A set UUID whose player is offline yields null. It does not fall back to the nearest
            // player.
            return sl.getServer().getPlayerList().getPlayer(targetId);
        }
        // No UUID set — find nearest player
        return sl.getNearestPlayer(this, 64.0) instanceof ServerPlayer sp ? sp : null;
    }

    // ── SynchedEntityData for target UUID ─────────────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_UUID, Optional.empty());
    }

    public void setTargetPlayerUUID(UUID uuid) {
        // Passing null clears the target and restores the nearest-player fallback.
        this.entityData.set(TARGET_UUID, Optional.ofNullable(uuid));
    }

    public UUID getTargetPlayerUUID() {
        return this.entityData.get(TARGET_UUID).orElse(null);
    }

    // ── Blink movement ────────────────────────────────────────────────────

    /**
     * Instantly moves the entity closer to the player.
     */
    public void blinkToward(ServerPlayer target) {
        Vec3 dir = target.position().subtract(this.position()).normalize();
        double dist = this.distanceTo(target);
        // The landing point stays at least 1.5 blocks short of the player. With a blink distance
        // of 4: dist 10 moves 4, dist 3 moves 1.5, and dist 1.5 or less returns. That return also
        // covers dist 0, where dir would be a zero vector.
        double move = Math.min(blinkDistance(), dist - 1.5); // don't land on top of player
        if (move <= 0) return;

        // dir is normalised in 3D, so when the player is above or below, the horizontal step is
        // shorter than move. Y then snaps to the player's height.
        double nx = this.getX() + dir.x * move;
        double ny = target.getY();
        double nz = this.getZ() + dir.z * move;

        // Spawn particles at old position
        if (level() instanceof ServerLevel sl) {
            // Emitted before teleportTo so the burst marks the spot being left.
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    this.getX(), this.getY() + 1.5, this.getZ(),
                    8, 0.3, 0.8, 0.3, 0.02);
        }

        this.teleportTo(nx, ny, nz);

        // Face the player
        facePlayer(target);
    }

    /**
     * Blinks to a random nearby position inside a maze, if a free spot is found.
     */
    public void blinkAway() {
        if (level() instanceof ServerLevel sl) {
            // Try random positions up to 12 blocks away on each horizontal axis
            for (int attempt = 0; attempt < 10; attempt++) {
                // Offsets fall in [-12, 12) blocks on each axis. Y is kept unchanged.
                double dx = (getRandom().nextDouble() - 0.5) * 24;
                double dz = (getRandom().nextDouble() - 0.5) * 24;
                double nx = this.getX() + dx;
                double nz = this.getZ() + dz;

                // Only land inside a maze, on two free air blocks
                BlockPos dest = BlockPos.containing(nx, this.getY(), nz);
                // Requires the destination block and the one above it to be air, giving room for a
                // two-block-tall body. If all 10 attempts fail, the Hollow stays put.
                if (EndMaze.isInsideAnyMaze(dest) && sl.getBlockState(dest).isAir() && sl.getBlockState(dest.above()).isAir()) {
                    sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                            this.getX(), this.getY() + 1.5, this.getZ(),
                            12, 0.3, 0.8, 0.3, 0.03);
                    this.teleportTo(nx, this.getY(), nz);
                    return;
                }
            }
        }
    }

    /**
     * Returns true if the player is close enough to the Hollow to trigger a kill.
     */
    public boolean isInRange(ServerPlayer player) {
        // Inclusive: exactly killRange blocks (3D distance) counts as in range.
        return this.distanceTo(player) <= killRange();
    }

    /**
     * Returns true if the Hollow is ready to attack (cooldown expired).
     */
    public boolean canAttack() {
        return attackCooldown <= 0;
    }

    /**
     * Called after a successful attack. Resets the cooldown timer.
     */
    public void onAttack() {
        attackCooldown = attackCooldownMax();
    }

    private void facePlayer(ServerPlayer target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Minecraft yaw 0 faces +Z, and atan2 measures from +X, hence the -90. For a player due
        // +Z, atan2(1, 0) = 90°, giving yaw 0.
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        // Setting the previous yaw too stops clients interpolating a turn from the old facing.
        this.yRotO = yaw;
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
    }

    // ── Persistence ───────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID target = getTargetPlayerUUID();
        if (target != null) {
            // Written only when set. A missing tag on load leaves the synced value empty.
            tag.putUUID("TargetUUID", target);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("TargetUUID")) {
            setTargetPlayerUUID(tag.getUUID("TargetUUID"));
        }
    }

    // ── Overrides ─────────────────────────────────────────────────────────

    @Override
    protected boolean shouldDropLoot() {
        return false; // No loot
    }

    @Override
    public boolean removeWhenFarAway(double distToPlayer) {
        return false; // Never despawn
    }

    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        return false; // Immune to fall damage
    }
}
