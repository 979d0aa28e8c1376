package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.ModSounds;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An invulnerable, silent, persistent mob with no goals. It moves either through its own aiStep
 * or, when managed externally, only through stalkToward calls.
 */
public class SoulEaterEntity extends PathfinderMob {

    /**
     * The target is synced to clients. An empty Optional means no target.
     */
    private static final EntityDataAccessor<Optional<UUID>> TARGET_UUID =
        SynchedEntityData.defineId(SoulEaterEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * The cone is 140° wide in total. The dot-product threshold is cos(70°) ≈ 0.342.
     */
    private static final double FOV_HALF_ANGLE = 70.0;
    public static double killRange() { return Config.netherMazeSoulEaterKillRange; }
    private static double stalkSpeed() { return Config.netherMazeSoulEaterSpeed; }
    private static final int REPATH_INTERVAL = 10;
    private static int attackCooldownMax() { return Config.netherMazeSoulEaterCooldown; }

    private boolean frozen = false;
    private int repathTimer = 0;
    private int attackCooldown = 0;
    /**
     * The first glitch comes after 40–99 ticks. Later glitches reset to 30–79 ticks.
     */
    private int glitchTimer = 40 + (int)(Math.random() * 60);

    // Nether-specific: periodic stalling and speed-lurch
    private int stallTimer = 0;       // countdown to freeze-in-place
    private int nextStallIn = 80 + (int)(Math.random() * 120); // ticks until next stall
    private float lurchMultiplier = 1.0f; // current speed multiplier from lurch
    private int lurchTimer = 0;       // countdown until lurch ends

    // When true, glitch teleports and the AI step are skipped; movement is driven externally via stalkToward()
    private boolean managedExternally = false;
    public void setManagedExternally(boolean v) { managedExternally = v; }

    // Whisper sound whose volume and pitch scale with distance to the target
    private int whisperTimer = 60 + (int)(Math.random() * 80); // ticks until next whisper

    public SoulEaterEntity(EntityType<? extends SoulEaterEntity> type, Level level) {
        super(type, level);
        this.setNoAi(false);
        this.setSilent(true);
        this.setInvulnerable(true);
        this.setPersistenceRequired();
    }

    @Override
    public void tick() {
        super.tick();
        // Lock body and head rotation to movement direction (yRot)
        float yaw = this.getYRot();
        // Setting both the current and previous rotations leaves nothing for the renderer to
        // interpolate between.
        this.yBodyRot = yaw;
        this.yBodyRotO = yaw;
        this.yHeadRot = yaw;
        this.yHeadRotO = yaw;

        // The cooldown counts down on both sides, before the client returns.
        if (attackCooldown > 0) attackCooldown--;
        if (level().isClientSide) return;
        ServerLevel sl = (ServerLevel) level();

        // Brief teleport glitch — up to 1.5 blocks per horizontal axis, same Y level
        // Skipped when managed externally
        if (!managedExternally) {
            if (--glitchTimer <= 0) {
                // Each axis offset falls in [-1.5, 1.5). The destination needs two air blocks, at
                // feet and head. The timer resets whether or not the jump succeeds.
                double dx = (getRandom().nextDouble() - 0.5) * 3.0;
                double dz = (getRandom().nextDouble() - 0.5) * 3.0;
                BlockPos dest = BlockPos.containing(getX() + dx, getY(), getZ() + dz);
                if (sl.getBlockState(dest).isAir() && sl.getBlockState(dest.above()).isAir()) {
                    teleportTo(getX() + dx, getY(), getZ() + dz);
                    sl.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(), 5, 0.3, 0.5, 0.3, 0.02);
                }
                glitchTimer = 30 + getRandom().nextInt(50);
            }
        }

        // Periodic stall/lurch to vary movement (phases continue when managed)
        if (stallTimer > 0) {
            stallTimer--;
            // Lurch: at end of stall, spike speed briefly
            if (stallTimer == 0) {
                lurchMultiplier = 1.6f + getRandom().nextFloat() * 0.4f;
                lurchTimer = 20 + getRandom().nextInt(20);
            }
        } else if (lurchTimer > 0) {
            lurchTimer--;
            if (lurchTimer == 0) lurchMultiplier = 1.0f;
        } else {
            // Normal period — count down to next stall
            nextStallIn--;
            if (nextStallIn <= 0) {
                stallTimer = 40 + getRandom().nextInt(40); // 2-4 second stall
                nextStallIn = 100 + getRandom().nextInt(120); // next stall in 5-11 seconds
            }
        }

        // Nether whisper played at the target's position; volume and pitch scale with distance
        if (--whisperTimer <= 0) {
            // If the target player is offline, no whisper plays, but the timer still resets.
            ServerPlayer target = getTargetPlayerUUID() != null
                ? sl.getServer().getPlayerList().getPlayer(getTargetPlayerUUID()) : null;
            if (target != null) {
                double dist = this.distanceTo(target);
                // Example: at 20 blocks, volume = 0.1 + 0.35 = 0.45 and pitch = 0.3 + 0.25 = 0.55.
                // Volume stops rising at 0.8 from 40 blocks on, but pitch has no upper cap.
                float volume = (float) Math.min(0.8, 0.1 + (dist / 40.0) * 0.7);
                float pitch = (float) Math.max(0.2, 0.3 + (dist / 40.0) * 0.5);
                sl.playSound(null, target.blockPosition(), ModSounds.NETHER_WHISPER.get(),
                    SoundSource.HOSTILE, volume, pitch);
            }
            whisperTimer = 40 + getRandom().nextInt(80); // 2-6 seconds between whispers
        }
    }

    /** Returns the effective speed multiplier — 0.0 during stalls (frozen in place). */
    public float getSpeedMultiplier() {
        // A stall overrides any lurch value.
        if (stallTimer > 0) return 0.0f;
        return lurchMultiplier;
    }


    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_UUID, Optional.empty());
    }

    public void setTargetPlayerUUID(UUID uuid) {
        // Passing null clears the target.
        this.entityData.set(TARGET_UUID, Optional.ofNullable(uuid));
    }

    public UUID getTargetPlayerUUID() {
        return this.entityData.get(TARGET_UUID).orElse(null);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 80.0)
            .add(Attributes.MOVEMENT_SPEED, 0.4)
            .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    // No vanilla AI goals — we use custom stalking behavior
    @Override
    protected void registerGoals() {
    }

    /**
     * Give the Soul Eater a more capable pathfinder so it can navigate
     * around obstacles rather than walking directly into walls and cliffs.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        PathNavigation nav = super.createNavigation(level);
        // Four times the default node budget allows longer detours, at the cost of more search
        // work per repath.
        nav.setMaxVisitedNodesMultiplier(4.0f);
        return nav;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) return;
        // super.aiStep() still runs first, so vanilla movement and physics apply even when managed
        // externally.
        if (this.managedExternally) return; // movement is driven externally via stalkToward()

        ServerLevel serverLevel = (ServerLevel) level();
        ServerPlayer target = null;

        // Find target by stored UUID, or nearest player within follow range
        UUID targetId = getTargetPlayerUUID();
        if (targetId != null) {
            target = serverLevel.getServer().getPlayerList().getPlayer(targetId);
        }
        // If the stored target is offline, this falls back to the nearest player within 64 blocks,
        // which matches FOLLOW_RANGE. The stored UUID is not replaced.
        if (target == null) {
            target = serverLevel.getNearestPlayer(this, 64.0) instanceof ServerPlayer sp ? sp : null;
        }
        if (target == null || !target.isAlive()) {
            freeze();
            return;
        }

        // Normal state: slowly lurch toward the player
        stalkToward(target);
        // The cooldown is spent on any in-range contact, even outside the Nether or when the
        // target is already in the maze.
        if (isInRange(target) && canAttack()) {
            attackCooldown = attackCooldownMax();
            // In Nether: drag the player into the maze
            if (serverLevel.dimension() == Level.NETHER && !NetherMaze.isInMaze(target)) {
                serverLevel.playSound(null, target.blockPosition(),
                    ModSounds.NETHER_SCREAM.get(), SoundSource.HOSTILE, 1.0f, 0.3f);
                target.displayClientMessage(
                    Component.literal("The Soul Eater drags you into the abyss...")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    false);
                NetherMaze.enterMaze(target, serverLevel);
                // Once the player is moved into the maze, this mob is removed.
                this.discard();
                return;
            }
        }
    }

    /** Returns true if the player is looking at this mob within the FOV cone. */
    public boolean isBeingWatchedBy(ServerPlayer player) {
        Vec3 playerLook = player.getLookAngle();
        Vec3 toSelf = this.position().subtract(player.getEyePosition()).normalize();
        double dot = playerLook.dot(toSelf);
        double threshold = Math.cos(Math.toRadians(FOV_HALF_ANGLE));
        if (dot < threshold) return false;
        // Line-of-sight check to avoid being seen through walls
        return player.hasLineOfSight(this);
    }

    /** Move toward the player with throttled repath. */
    public void stalkToward(ServerPlayer target) {
        stalkToward(target, 1.0);
    }

    public void stalkToward(ServerPlayer target, double speedMultiplier) {
        frozen = false;
        // Example: configured speed 0.5 × 1.0 × a lurch of 1.8 gives 0.9. During a stall the
        // result is 0.
        double finalSpeed = stalkSpeed() * speedMultiplier * getSpeedMultiplier();
        // Values at or below 0.001 count as stopped. Velocity is cleared so no leftover motion
        // carries the mob.
        if (finalSpeed <= 0.001) {
            // Speed is zero (e.g. during a stall) — stop without getting stuck
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            facePlayer(target); // still rotate to watch the player
            return;
        }
        // Throttle pathfinding — only repath every N ticks or when path is done (done at destination OR abandoned)
        repathTimer--;
        // repathTimer only counts down per call, so with one call per tick a new path is requested
        // at most every 10 ticks unless the navigation finishes.
        if (repathTimer <= 0 || getNavigation().isDone()) {
            getNavigation().moveTo(target, finalSpeed);
            repathTimer = REPATH_INTERVAL;
        }
        // Always face the player
        facePlayer(target);
    }

    /** Freeze in place. */
    public void freeze() {
        if (!frozen) {
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            frozen = true;
            // Resetting the timer to 0 makes the next stalkToward request a path immediately.
            // While frozen, repeat calls do nothing.
            repathTimer = 0; // repath immediately on un-freeze
        }
    }

    public boolean isInRange(ServerPlayer target) {
        return this.distanceTo(target) <= killRange();
    }

    public boolean canAttack() {
        return attackCooldown <= 0;
    }

    /** Scream and teleport away without dealing damage — the scare mechanic, survivable. */
    public void stealOrAttack(ServerPlayer target) {
        // This shares the cooldown with the aiStep attack. The scream plays even if teleportAway
        // finds no spot.
        if (attackCooldown > 0) return;
        attackCooldown = attackCooldownMax();
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, target.blockPosition(), ModSounds.NETHER_SCREAM.get(), SoundSource.HOSTILE, 0.8f, 0.5f);
        }
        teleportAway();
    }

    /** Teleport to a random valid position far from current pos. */
    private void teleportAway() {
        if (!(level() instanceof ServerLevel sl)) return;
        // It makes up to 10 tries, each within ±10 blocks per axis at the same Y. If all of them
        // fail, the mob stays where it is.
        for (int i = 0; i < 10; i++) {
            double dx = (getRandom().nextDouble() - 0.5) * 20.0;
            double dz = (getRandom().nextDouble() - 0.5) * 20.0;
            double nx = getX() + dx, nz = getZ() + dz;
            double ny = getY(); // keep same Y level — only move horizontally
            BlockPos dest = BlockPos.containing(nx, ny, nz);
            if (sl.getBlockState(dest).isAir() && sl.getBlockState(dest.above()).isAir()) {
                this.teleportTo(nx, ny, nz);
                return;
            }
        }
    }

    /** Make the mob face the player. */
    private void facePlayer(ServerPlayer target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // The -90 converts from math angles to Minecraft yaw. A target at +z gives 90 - 90 = 0,
        // and a target at +x gives -90.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        this.yRotO = yaw;
        // Lock head & body to same yaw — prevents jitter between movement and attack
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID target = getTargetPlayerUUID();
        // The tag is written only when a target is set. When it is absent on load, the target
        // stays empty.
        if (target != null) tag.putUUID("TargetUUID", target);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("TargetUUID")) setTargetPlayerUUID(tag.getUUID("TargetUUID"));
    }

    @Override
    protected boolean shouldDropLoot() { return false; }

    /**
     * Never despawns for distance.
     */
    @Override
    public boolean removeWhenFarAway(double dist) { return false; }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) { return false; }
}
