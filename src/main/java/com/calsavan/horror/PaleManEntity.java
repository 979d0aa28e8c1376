package com.calsavan.horror;

import com.calsavan.ModSounds;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreakDoorGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The Pale Man — a persistent, short-lived stalker bound to one target player.
 * It either stands and stares at the player, or hunts them with a creep/burst gait,
 * breaking doors, fragile blocks and vehicles. Its hits drain the player's willpower.
 */
public class PaleManEntity extends PathfinderMob {

    /** Absolute limit the pale man exists before evaporating regardless of target (1 minute in ticks). */
    private static final int LIFETIME = 20 * 60;

    /** Short limit for staring entities. */
    private static final int STARE_LIFETIME = 20 * 30;

    /** Distance squared at which a staring pale man vanishes if the player approaches. */
    private static final double STARE_CLOSE_DIST_SQ = 25.0; // 5 blocks

    /** Long ominous scream interval — not per-step, just occasionally for atmosphere. */
    private static final int SCREAM_INTERVAL_MIN = 40;
    /**
     * nextInt's upper bound is exclusive, so scream intervals come out between 40 and 89 ticks.
     */
    private static final int SCREAM_INTERVAL_MAX  = 90;

    /** Creep/burst cycle: slow crawl then sprint, forming a predatory gait pattern. */
    private static final int CREEP_TICKS  = 80;
    /**
     * One full chase cycle is 80 creep ticks plus 25 burst ticks, 105 ticks in all.
     */
    private static final int BURST_TICKS  = 25;
    /** Movement speed attribute values for creep and burst phases. */
    private static final double CREEP_SPEED = 0.18;
    private static final double BURST_SPEED = 0.70;
    private static final double BASE_SPEED  = 0.38; // used when not actively chasing

    /** Snap window: how long before a staring entity snaps and crosses to the active phase. */
    private static final int SNAP_MIN_TICKS = 20 * 10; // 10 s
    /**
     * Rolled as 200 + nextInt(300), so the snap lands 200 to 499 ticks in. That is always inside
     * STARE_LIFETIME (600) while the player stays online and alive. The snap countdown pauses when
     * they aren't, but the lifetime keeps running.
     */
    private static final int SNAP_MAX_TICKS = 20 * 25; // 25 s

    /**
     * Each "\n" becomes a separate chat line when the message is sent.
     */
    private static final String[] SNAP_MSGS = {
        "it changed its mind.",
        "watching was not\nenough.",
        "you have been\njudged.",
        "it decided\nyou should not leave.",
        "the patience\nran out.",
        "it was never just watching.",
    };

    /**
     * Counts down every server tick in every mode. At zero the entity is discarded without dying.
     */
    private int lifetime = LIFETIME;
    private int screamTimer = 10;
    /**
     * Resolved to an online player every tick. While this is null or the player is offline,
     * nothing is targeted, tracked or snapped at.
     */
    private UUID targetUUID = null;
    /** True while the entity is in staring mode (no movement, purely observing). */
    private boolean staringMode = false;
    /**
     * burstTimer, isBursting and screamTimer are not saved, so they restart from these values
     * after a reload.
     */
    private int burstTimer = CREEP_TICKS;
    private boolean isBursting = false;
    /** Ticks remaining until a staring entity snaps and crosses to the active phase. -1 = not yet scheduled. */
    private int snapTimer = -1;

    public PaleManEntity(EntityType<? extends PaleManEntity> type, Level level) {
        super(type, level);
        // Vanilla despawning is switched off, so lifetime is the only timed removal. The cast
        // below relies on PathfinderMob's default ground navigation.
        this.setPersistenceRequired();
        ((GroundPathNavigation) this.getNavigation()).setCanOpenDoors(true);
    }

    // --- Attributes ---

    public static AttributeSupplier.Builder createAttributes() {
        // This speed matches BASE_SPEED. tick() overwrites the base value, so the two should stay
        // equal.
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 60.0)
            .add(Attributes.ATTACK_DAMAGE, 2.0)
            .add(Attributes.MOVEMENT_SPEED, 0.38)
            .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    /**
     * The always-true predicate lets doors be broken on every difficulty.
     */
    @Override
    protected void registerGoals() {
        // Break doors first, then melee attack the target
        goalSelector.addGoal(0, new BreakDoorGoal(this, difficulty -> true));
        // A modifier of 1.0 makes the chase speed exactly the creep, burst or base value. true
        // keeps the pursuit going when the target is out of sight.
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0, true));
    }

    // --- Targeting ---

    public void setTargetPlayer(UUID uuid) {
        // Only the id is kept. The player is looked up again on every tick.
        this.targetUUID = uuid;
    }

    /**
     * Put this entity into staring mode. It will not move, only rotate to track the
     * player. It vanishes if the player comes within {@link #STARE_CLOSE_DIST_SQ}
     * (squared distance), and after a random delay it snaps into the hunting phase.
     */
    public void setStaringMode(boolean staring) {
        this.staringMode = staring;
        // Turning staring off leaves the lifetime as it is. Turning it on cuts whatever remains to
        // 30 seconds.
        if (staring) this.lifetime = STARE_LIFETIME;
    }

    public UUID getTargetUUID() { return targetUUID; }

    // --- Tick ---

    @Override
    public void tick() {
        super.tick();
        // Clients only run the vanilla tick; every timer below is server-side.
        if (level().isClientSide) return;

        ServerLevel sl = (ServerLevel) level();

        // Pre-decrement, so a fresh entity is removed on its 1200th tick.
        if (--lifetime <= 0) {
            discard();
            return;
        }

        ServerPlayer player = null;
        if (targetUUID != null) {
            // Looked up server-wide by UUID. This gives null while the player is offline.
            player = sl.getServer().getPlayerList().getPlayer(targetUUID);
        }

        // --- Staring mode: stand still and face the player ---
        if (staringMode) {
            // Clear any target and path so it never moves
            this.setTarget(null);
            this.getNavigation().stop();

            if (player != null && player.isAlive()) {
                // Rotate to track the player's position
                double dx = player.getX() - this.getX();
                double dz = player.getZ() - this.getZ();
                // atan2 measures from +X, and subtracting 90 converts to yaw, where 0 faces +Z.
                // Example: a player straight along +Z gives atan2 = 90°, so yaw is 0.
                float yaw = (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
                this.setYRot(yaw);
                this.yBodyRot = yaw;
                this.yHeadRot = yaw;

                // Vanish immediately if the player walks close — silent
                if (this.distanceToSqr(player) <= STARE_CLOSE_DIST_SQ) {
                    discard();
                    return;
                }

                // Count down to a snap — after this expires the entity activates and
                // hunts the same player.
                if (snapTimer < 0) {
                    // Scheduled once and saved, so a reload resumes the same countdown.
                    snapTimer = SNAP_MIN_TICKS + getRandom().nextInt(SNAP_MAX_TICKS - SNAP_MIN_TICKS);
                }
                // Only counted while the target is alive and resolvable. The pre-decrement reaches
                // zero exactly once.
                if (--snapTimer == 0) {
                    // Cross to active phase — a scream at the player and a red italic chat message.
                    staringMode = false;
                    // A snapped entity gets a fresh full minute instead of the staring remainder.
                    lifetime = LIFETIME;
                    setTarget(player);

                    // Played at the player's position, so it is heard there however far away the
                    // entity stands.
                    sl.playSound(null, player.blockPosition(), ModSounds.JUMPSCARE_SCREAM.get(),
                        SoundSource.HOSTILE, 1.2f, 0.55f + getRandom().nextFloat() * 0.10f);

                    String snapMsg = SNAP_MSGS[getRandom().nextInt(SNAP_MSGS.length)];
                    // Blank lines before and after set the message apart in chat.
                    player.sendSystemMessage(Component.empty());
                    for (String line : snapMsg.split("\\n")) {
                        player.sendSystemMessage(Component.literal(line)
                            .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
                    }
                    player.sendSystemMessage(Component.empty());
                } // end if (--snapTimer == 0)
            } // end if (player != null && player.isAlive())
            // A staring entity skips the chase, speed cycle, block smashing and screams.
            return;
        } // end if (staringMode)

        // Re-acquire target if lost
        if (player != null && player.isAlive()) {
            LivingEntity cur = this.getTarget();
            // Another live target is kept. The player is only reapplied when the current target is
            // missing or dead.
            if (cur == null || !cur.isAlive()) {
                this.setTarget(player);
            }
        }

        // Creep → burst speed cycle
        AttributeInstance speedAttr = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            // Speed changes only at a phase flip. The first 80 ticks after a target appears
            // therefore stay at BASE_SPEED, then a burst follows.
            if (getTarget() != null && getTarget().isAlive()) {
                burstTimer--;
                if (burstTimer <= 0) {
                    isBursting = !isBursting;
                    burstTimer = isBursting ? BURST_TICKS : CREEP_TICKS;
                    speedAttr.setBaseValue(isBursting ? BURST_SPEED : CREEP_SPEED);
                }
            } else {
                // Reset on every tick without a live target, so each new chase starts from a full
                // countdown.
                isBursting = false;
                burstTimer = CREEP_TICKS;
                speedAttr.setBaseValue(BASE_SPEED);
            }
        }

        // Every 4 ticks smash fragile blocks and nearby vehicles
        if (this.tickCount % 4 == 0) {
            smashFragileBlocks(sl);
            smashVehicles();
        }

        // Ominous — not creepy, just wrong
        screamTimer--;
        if (screamTimer <= 0) {
            // The timer rerolls even without a target, so screams never queue up.
            if (getTarget() != null && getTarget().isAlive()) {
                sl.playSound(null, this.blockPosition(),
                    ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.HOSTILE,
                    0.85f, 0.65f + getRandom().nextFloat() * 0.20f);
                sl.playSound(null, this.blockPosition(),
                    ModSounds.GRUDGE_VOICE.get(), SoundSource.HOSTILE,
                    0.55f, 0.35f + getRandom().nextFloat() * 0.15f);
            }
            // 40 + nextInt(50): the next scream comes 40 to 89 ticks later.
            screamTimer = SCREAM_INTERVAL_MIN + getRandom().nextInt(SCREAM_INTERVAL_MAX - SCREAM_INTERVAL_MIN);
        }
    }

    /**
     * Destroy any vehicle entity (boat, minecart, etc.) within 2 blocks of the pale man.
     * Passengers are ejected first, then the entity is killed.
     */
    private void smashVehicles() {
        // The box grows by 2 blocks on every side of the entity's own bounding box.
        AABB aabb = this.getBoundingBox().inflate(2.0);
        this.level().getEntitiesOfClass(Entity.class, aabb,
            e -> e instanceof VehicleEntity).forEach(e -> {
                // Riders are dismounted before the vehicle is removed.
                e.ejectPassengers();
                e.kill();
            });
    }

    /**
     * Destroy fragile blocks (trapdoors and anything with "glass" in its id) in the
     * column next to the entity, from feet to head height. Runs every 4 ticks.
     */
    private void smashFragileBlocks(ServerLevel sl) {
        // Probe a one-block offset derived from the body yaw
        double rad = Math.toRadians(this.yBodyRot + 180);
        // yaw + 180 fed into (sin, -cos) equals the forward vector (-sin yaw, cos yaw), so this
        // probes the block ahead. Rounding snaps to one of eight neighbours: yaw 0 gives (0, 1),
        // yaw 45 gives (-1, 1).
        int dx = (int) Math.round(Math.sin(rad));
        int dz = (int) Math.round(-Math.cos(rad));

        BlockPos feet = this.blockPosition();
        // Three blocks: feet level and the two above it.
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos check = feet.offset(dx, dy, dz);
            BlockState state = sl.getBlockState(check);
            if (isFragile(state)) {
                // false means the broken block drops nothing.
                sl.destroyBlock(check, false);
            }
        }
    }

    private static boolean isFragile(BlockState state) {
        if (state.is(BlockTags.TRAPDOORS)) return true;
        // Only the path is checked and the namespace is ignored. Any block whose path contains
        // "glass", including panes, counts.
        String id = state.getBlock().builtInRegistryHolder().key().location().getPath();
        return id.contains("glass");
    }

    // --- Combat ---

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        // Willpower drains only on landed hits against server players. Other entities take plain
        // melee damage.
        if (hit && target instanceof ServerPlayer sp) {
            WillpowerManager.drainWillpower(sp, 5.0f);
        }
        return hit;
    }

    /** Silent apart from the death scream and the screams played in tick(). */
    @Override protected SoundEvent getHurtSound(DamageSource s) { return null; }
    @Override protected SoundEvent getDeathSound() { return ModSounds.JUMPSCARE_SCREAM.get(); }
    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected void playStepSound(BlockPos pos, BlockState state) {}

    // --- Persistence ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("pale_lifetime", lifetime);
        tag.putBoolean("pale_staring", staringMode);
        tag.putInt("pale_snap_timer", snapTimer);
        if (targetUUID != null) tag.putUUID("pale_target", targetUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Every key is optional; a missing key leaves the field default in place.
        if (tag.contains("pale_lifetime")) lifetime = tag.getInt("pale_lifetime");
        if (tag.contains("pale_staring"))  staringMode = tag.getBoolean("pale_staring");
        if (tag.contains("pale_snap_timer")) snapTimer = tag.getInt("pale_snap_timer");
        if (tag.hasUUID("pale_target")) targetUUID = tag.getUUID("pale_target");
    }

    /**
     * Killing it never drops loot.
     */
    @Override
    protected boolean shouldDropLoot() { return false; }
}
