package com.calsavan.horror;

import com.calsavan.ModSounds;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Witness — a silent observer that follows a single player.
 *
 * Variant 0 (Hollow): the slower, base variant.
 * Variant 1 (Twin): moves faster and drains more willpower.
 *
 * Behaviour:
 *   - Walks toward player when not watched
 *   - Stands completely still when player looks at it
 *   - Drains willpower while watched
 *   - After WANDER_THRESHOLD ticks of not being watched, stops approaching
 *   - Fires a dread pulse and vanishes when the player comes very close
 *   - Vanishes after MAX_LIFETIME ticks or when its target is gone or dead
 *   - Does NOT play any chase music or sound on spawn
 */
public class WitnessEntity extends PathfinderMob {

    public static final int VARIANT_HOLLOW = 0;
    public static final int VARIANT_TWIN    = 1;

    // Synced data
    private static final EntityDataAccessor<Optional<UUID>> TARGET_UUID =
        SynchedEntityData.defineId(WitnessEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> VARIANT =
        SynchedEntityData.defineId(WitnessEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> IS_WATCHED =
        SynchedEntityData.defineId(WitnessEntity.class, EntityDataSerializers.BOOLEAN);

    // How close the player must look at it to be "watched" (cos of max angle)
    private static final double STARE_FOV_COS = Math.cos(Math.toRadians(65));

    // Dread pulse — fires when player approaches very close
    private static final double DREAD_RANGE = 4.0;

    // If ignored this many consecutive ticks (not looked at), stop approaching
    private static final int WANDER_THRESHOLD = 300; // 15 seconds

    // After this many ticks it vanishes regardless
    private static final int MAX_LIFETIME = 800; // 40 seconds

    // Willpower drain while being watched (per second)
    private static final float WATCH_DRAIN_BASE = 0.5f;

    // Movement speeds
    private static final double SPEED_HOLLOW = 0.18;
    private static final double SPEED_TWIN   = 0.30;

    /**
     * Server logic reads this field. The synced TARGET_UUID is a copy for clients, so both must be
     * set together.
     */
    private UUID     targetUUID;
    private int      ignoredTicks   = 0;
    private boolean  wandering      = false;
    private int      lifetime       = MAX_LIFETIME;
    private boolean  dreadPulseFired = false;
    /**
     * Counts down every tick, watched or not. A look that starts after 20 or more unwatched ticks
     * drains at once.
     */
    private int      drainCooldown  = 0;

    public WitnessEntity(EntityType<? extends WitnessEntity> type, Level level) {
        super(type, level);
        // Persistence stops natural despawning, so vanish() is the only way this entity leaves.
        this.setSilent(true);
        this.setInvulnerable(true);
        this.setPersistenceRequired();
    }

    // --- Sync data ---

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_UUID, Optional.empty());
        builder.define(VARIANT, VARIANT_HOLLOW);
        builder.define(IS_WATCHED, false);
    }

    public void setTarget(ServerPlayer player) {
        this.targetUUID = player.getUUID();
        this.entityData.set(TARGET_UUID, Optional.of(player.getUUID()));
    }

    public UUID getTargetUUID() {
        return targetUUID;
    }

    public void setVariant(int variant) {
        this.entityData.set(VARIANT, variant);
    }

    public int getVariant() {
        return this.entityData.get(VARIANT);
    }

    public boolean isWatched() {
        return this.entityData.get(IS_WATCHED);
    }

    // --- Tick ---

    @Override
    public void tick() {
        super.tick();

        // Decremented on both sides, before the client early return.
        if (touchSoundCooldown > 0) touchSoundCooldown--;

        if (this.level().isClientSide) return;
        ServerLevel serverLevel = (ServerLevel) this.level();

        // A witness with no target, for example one loaded from data without TargetUUID, removes
        // itself on its first server tick.
        if (targetUUID == null) { vanish(serverLevel); return; }
        // The lookup covers only this level, so the witness vanishes once its target changes
        // dimension.
        Player target = serverLevel.getPlayerByUUID(targetUUID);
        if (target == null || target.isDeadOrDying()) {
            vanish(serverLevel);
            return;
        }
        ServerPlayer player = (ServerPlayer) target;

        // Decremented before the check. A fresh witness lasts 800 ticks, and a reloaded one
        // continues from its saved count.
        lifetime--;
        if (lifetime <= 0) {
            vanish(serverLevel);
            return;
        }

        // Check if being watched
        boolean watched = isPlayerLooking(player);
        this.entityData.set(IS_WATCHED, watched);

        // Measured before this tick's movement, and used for the drain, the pulse and the
        // breathing checks.
        double dist = this.distanceTo(player);

        if (watched) {
            ignoredTicks = 0;
            wandering = false;

            // Drain willpower with proximity scaling
            if (drainCooldown <= 0) {
                // The multiplier is 2.0 at distance 0, 1.0 at 20 and floors at 0.5 from 30 on. At
                // 10 blocks a Hollow drains 0.5 × 1.5 = 0.75 and a Twin 1.125.
                float proximityMult = (float) Math.max(0.5, 2.0 - dist / 20.0);
                float drain = WATCH_DRAIN_BASE * proximityMult;
                if (getVariant() == VARIANT_TWIN) drain *= 1.5f; // Twin drains faster
                WillpowerManager.drainWillpower(player, drain);
                // With the decrement below on this same tick, the next drain lands exactly 20
                // ticks later.
                drainCooldown = 20; // apply every second
            }
        } else {
            // Not watched — track ignored time
            if (!wandering) {
                // Counts only consecutive unwatched ticks, since any look resets it to 0. Once
                // wandering, the witness stays put until looked at again.
                ignoredTicks++;
                if (ignoredTicks >= WANDER_THRESHOLD) {
                    wandering = true;
                }
            }

            // Move toward player unless it has given up
            if (!wandering) {
                double speed = getVariant() == VARIANT_TWIN ? SPEED_TWIN : SPEED_HOLLOW;
                moveTowardPlayer(player, speed);
            }
        }

        if (drainCooldown > 0) drainCooldown--;

        // Dread pulse on close approach
        if (!dreadPulseFired && dist < DREAD_RANGE) {
            fireDreadPulse(player, serverLevel);
        }

        // Play faint breathing sound when very close
        if (dist < 1.5 && touchSoundCooldown <= 0) {
            HorrorSoundUtil.playForPlayer(player, ModSounds.FAST_BREATHING.get(),
                    SoundSource.PLAYERS, 1.2F, 0.85F + serverLevel.random.nextFloat() * 0.3F);
            touchSoundCooldown = 60;
        }
    }

    private boolean isPlayerLooking(ServerPlayer player) {
        Vec3 eyePos = player.getEyePosition(1.0f);
        Vec3 lookDir = player.getLookAngle();
        // If both eye positions coincide, normalize gives a zero vector, dot is 0 and the witness
        // counts as unwatched.
        Vec3 toEntity = this.getEyePosition(1.0f).subtract(eyePos).normalize();
        double dot = lookDir.dot(toEntity);
        return dot >= STARE_FOV_COS;
    }

    /**
     * Moves by setting the position directly, not through pathfinding. The speed is in blocks per
     * tick: Hollow 0.18 (3.6 blocks/s at 20 ticks/s) and Twin 0.30 (6 blocks/s).
     */
    private void moveTowardPlayer(ServerPlayer player, double speed) {
        double dx = player.getX() - this.getX();
        double dz = player.getZ() - this.getZ();
        double hDist = Math.sqrt(dx * dx + dz * dz);
        // Stops within half a block horizontally, which also keeps the division below away from
        // zero.
        if (hDist < 0.5) return;

        double nx = dx / hDist;
        double nz = dz / hDist;
        double newX = this.getX() + nx * speed;
        double newZ = this.getZ() + nz * speed;
        double newY = this.getY();

        // Basic terrain snap — step up onto a block, or drop onto ground up to 4 blocks below
        BlockPos feet = BlockPos.containing(newX, newY, newZ);
        // A solid block at the new feet position with air above means a one-block step up.
        if (!this.level().getBlockState(feet).isAir()
                && this.level().getBlockState(feet.above()).isAir()) {
            newY = feet.getY() + 1;
        } else if (this.level().getBlockState(feet).isAir()) {
            // Try to find ground below
            for (int drop = 1; drop <= 4; drop++) {
                BlockPos groundCheck = BlockPos.containing(newX, newY - drop, newZ);
                if (!this.level().getBlockState(groundCheck).isAir()) {
                    newY = groundCheck.getY() + 1.0;
                    break;
                }
            }
        }

        this.setPos(newX, newY, newZ);

        // Face the player
        double fdx = player.getX() - this.getX();
        double fdz = player.getZ() - this.getZ();
        // Converts atan2 to the game's yaw, where 0 faces +Z. A player due +Z gives atan2 = 90°
        // and yaw 0.
        float yaw = (float) Math.toDegrees(Math.atan2(fdz, fdx)) - 90.0f;
        this.setYRot(yaw);
        this.yBodyRot = yaw;
    }

    private void fireDreadPulse(ServerPlayer player, ServerLevel level) {
        // Set first so the pulse can fire only once per witness.
        dreadPulseFired = true;

        // Large willpower hit
        WillpowerManager.drainWillpower(player, getVariant() == VARIANT_TWIN ? 18f : 12f);

        // Visual: blindness + confusion for a few seconds
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.BLINDNESS, 60, 1, false, false));
        // Durations in ticks: blindness 60 at amplifier 1, nausea 80, darkness 60, all with no
        // particles shown.
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.CONFUSION, 80, 0, false, false));

        // One-shot heavy heartbeat
        level.playSound(null, player.blockPosition(),
                ModSounds.HEARTBEAT.get(), SoundSource.AMBIENT,
                1.2F, 0.6F + level.random.nextFloat() * 0.2F);

        // Deep rumble
        level.playSound(null, player.blockPosition(),
                ModSounds.DEEP_RUMBLE.get(), SoundSource.AMBIENT,
                0.8F, 0.4F);

        // Darkness for a moment — the light goes out
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.DARKNESS, 60, 0, false, false));

        vanish(level);
    }

    private void vanish(ServerLevel level) {
        // Flicker effect: just discard immediately — the entity "blinks" away
        this.discard();
    }

    // --- State for "touch" trigger ---
    private int touchSoundCooldown = 0;

    public void playerTouch(Player player) {
        if (this.level().isClientSide) return;
        if (!(player instanceof ServerPlayer sp)) return;

        // Only the witness's own target triggers the sound. This shares its cooldown with the
        // proximity breathing in tick().
        if (targetUUID == null || !targetUUID.equals(sp.getUUID())) return;

        // Breathing sound on physical contact
        if (touchSoundCooldown <= 0) {
            HorrorSoundUtil.playForPlayer(sp, ModSounds.FAST_BREATHING.get(),
                    SoundSource.PLAYERS, 1.2F, 0.85F + this.level().getRandom().nextFloat() * 0.3F);
            touchSoundCooldown = 60;
        }
    }

    // --- Attributes ---

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        // Movement in tick() uses the SPEED_* constants, not this attribute.
        return PathfinderMob.createMobAttributes()
            .add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 100.0)
            .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, SPEED_HOLLOW)
            .add(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE, 64.0)
            .add(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    // --- NBT ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (targetUUID != null) tag.putUUID("TargetUUID", targetUUID);
        tag.putInt("Variant", getVariant());
        // dreadPulseFired, drainCooldown and touchSoundCooldown are not saved, so they restart at
        // 0 after a reload.
        tag.putInt("Lifetime", lifetime);
        tag.putBoolean("Wandering", wandering);
        tag.putInt("IgnoredTicks", ignoredTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("TargetUUID")) {
            targetUUID = tag.getUUID("TargetUUID");
            this.entityData.set(TARGET_UUID, Optional.of(targetUUID));
        }
        // Any value other than 1 behaves as Hollow, because speed and drain only test for
        // VARIANT_TWIN.
        if (tag.contains("Variant")) setVariant(tag.getInt("Variant"));
        if (tag.contains("Lifetime")) lifetime = tag.getInt("Lifetime");
        if (tag.contains("Wandering")) wandering = tag.getBoolean("Wandering");
        if (tag.contains("IgnoredTicks")) ignoredTicks = tag.getInt("IgnoredTicks");
    }
}
