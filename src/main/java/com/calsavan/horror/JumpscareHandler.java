package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class JumpscareHandler {
    private JumpscareHandler() {}

    // =========================================================
    // Cooldown per player
    // =========================================================
    private static int cooldownTicks() { return Config.jumpscareCooldownTicks; }
    private static final Map<UUID, Long> lastJumpscare = new HashMap<>();

    // =========================================================
    // Scare entity tracking
    // Each scare spawns an ArmorStand that gets discarded after
    // ENTITY_LIFETIME ticks (~0.75 seconds).
    // =========================================================
    private static final int ENTITY_LIFETIME = 15;

    /** Active scare ArmorStands keyed by target player UUID. */
    private static final Map<UUID, ArmorStand> activeScareEntities = new HashMap<>();
    /** Spawn tick for each active scare entity, keyed by target player UUID. */
    private static final Map<UUID, Long> scareEntitySpawnTick = new HashMap<>();

    // =========================================================
    // Delayed jumpscare system (buildup before scare)
    // =========================================================

    /** Remaining ticks before the scare fires, keyed by target player UUID. */
    private static final Map<UUID, Integer> pendingScareTimers = new HashMap<>();

    /** Whether the pending scare is a "false alarm" (anticipation prank). */
    private static final Map<UUID, Boolean> pendingScareFalseAlarm = new HashMap<>();

    /** How many ticks the buildup phase lasts (2-3 seconds). */
    private static final int SCARE_BUILDUP_MIN = 40;
    private static final int SCARE_BUILDUP_MAX = 60;

    /** Chance that a "scare" is actually just a false alarm prank. */
    private static final float SCARE_FALSE_ALARM = 0.35f;

    // =========================================================
    // Trigger
    // =========================================================
    public static boolean tryJumpscare(ServerPlayer player, ServerLevel level) {
        if (!Config.jumpscareEnabled) return false;
        UUID id = player.getUUID();
        long now = level.getServer().getTickCount();
        long last = lastJumpscare.getOrDefault(id, 0L);
        // A player with no entry counts as last scared at tick 0. The cooldown runs from when the
        // buildup starts, so a false alarm also uses up the cooldown.
        if (now - last < cooldownTicks()) return false;

        // Don't stack — if a buildup is already pending, report success
        // without starting another one.
        if (pendingScareTimers.containsKey(id)) return true;

        RandomSource random = level.getRandom();
        // nextInt(21) gives 0..20, so the buildup is 40..60 ticks inclusive (2 to 3 seconds).
        int buildup = SCARE_BUILDUP_MIN + random.nextInt(SCARE_BUILDUP_MAX - SCARE_BUILDUP_MIN + 1);
        boolean falseAlarm = random.nextFloat() < SCARE_FALSE_ALARM;

        // The timer and false-alarm maps are always written and removed together, so an entry in
        // pendingScareTimers always has a matching flag.
        pendingScareTimers.put(id, buildup);
        pendingScareFalseAlarm.put(id, falseAlarm);

        // Immediate anticipation cue: faint heartbeat as "something is near".
        level.playSound(null, player.blockPosition(), ModSounds.HEARTBEAT.get(),
                SoundSource.AMBIENT, 0.30f, 0.35f);

        lastJumpscare.put(id, now);
        CalsavanMod.LOGGER.debug("[Calsavan] Jumpscare buildup started (falseAlarm={}) for {}",
                falseAlarm, player.getName().getString());
        return true;
    }

    // =========================================================
    // Per-tick: clean up scare entities + fire delayed scares
    // =========================================================
    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();

        // --- Pending delayed scare timer ---
        if (pendingScareTimers.containsKey(id)) {
            // The count drops before the check, so a 40-tick buildup fires on the 40th tick() call
            // for this player.
            int remaining = pendingScareTimers.get(id) - 1;

            if (remaining <= 0) {
                // Timer expired -- fire the scare or play a false alarm
                boolean falseAlarm = pendingScareFalseAlarm.getOrDefault(id, false);
                // Both entries are dropped before fire() runs, so a tryJumpscare during the scare
                // starts a fresh buildup instead of seeing this one.
                pendingScareTimers.remove(id);
                pendingScareFalseAlarm.remove(id);

                // A false alarm skips fire(), so it drains no willpower and spawns no stand.
                if (falseAlarm) {
                    // False alarm: a distant noise, then nothing
                    level.playSound(null, player.blockPosition(),
                            ModSounds.HAUNTING_DRONE.get(), SoundSource.AMBIENT, 0.15f, 0.2f);
                    // No scare effects at all
                } else {
                    // Real scare!
                    fire(player, level, level.getRandom());
                }
            } else {
                pendingScareTimers.put(id, remaining);

                // Ramp-up: escalating heartbeat sounds during buildup
                int totalBuildup = 50; // midpoint approximation
                // This is measured against a fixed 50, not the rolled buildup. Remaining 60 gives
                // progress -0.2 and remaining 10 gives 0.8, so the full range is -0.2 to 0.98.
                float progress = 1.0f - (float) remaining / totalBuildup;

                // Play faint low-frequency tension sounds periodically
                int beatInterval = progress < 0.5f ? 20 : 10; // faster as tension builds
                // Beats fall where remaining is a multiple of 20 in the first half and of 10 in
                // the second. At remaining 10 the volume is 0.2 + 0.8 * 0.3 = 0.44.
                if (remaining % beatInterval == 0) {
                    // Randomized low pitch, volume rises as the scare approaches
                    float pitch = 0.35f + level.getRandom().nextFloat() * 0.15f;
                    float volume = 0.2f + progress * 0.3f;
                    // About 15% of beat ticks stay silent, so the rhythm is not perfectly regular.
                    if (level.getRandom().nextFloat() > 0.15f) {
                        level.playSound(null, player.blockPosition(),
                                ModSounds.HEARTBEAT.get(), SoundSource.AMBIENT, volume, pitch);
                    }
                    // Occasional subtle darkness pulse
                    if (level.getRandom().nextFloat() < 0.10f) {
                        // 5 ticks is a quarter second of Darkness, and a 10% roll on each beat
                        // tick.
                        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 5, 0, false, false, false));
                    }
                }
            }
        }

        // --- Scare entity cleanup ---
        ArmorStand stand = activeScareEntities.get(id);
        // Cleanup runs only from this per-player tick, so a stand lives only as long as tick()
        // keeps being called for its target or cleanUp() runs.
        if (stand == null) return;

        // A missing spawn tick defaults to 0, which counts as expired, so an untracked stand is
        // discarded at once.
        long spawnTick = scareEntitySpawnTick.getOrDefault(id, 0L);
        long now = level.getServer().getTickCount();

        // 15 ticks is about 0.75 s at 20 ticks per second. A stand already removed elsewhere just
        // has its map entries dropped, with no smoke.
        if (stand.isRemoved() || (now - spawnTick) >= ENTITY_LIFETIME) {
            if (!stand.isRemoved()) {
                // Smoke + discard
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        stand.getX(), stand.getY() + 1.0, stand.getZ(),
                        12, 0.3, 0.5, 0.3, 0.05);
                stand.discard();
            }
            activeScareEntities.remove(id);
            scareEntitySpawnTick.remove(id);
        }
    }

    /** Clears all per-player scare state and discards any active scare entity. */
    public static void cleanUp(UUID playerId) {
        // Removing the map entry first means a later tick() finds nothing to clean up for this
        // player.
        ArmorStand stand = activeScareEntities.remove(playerId);
        if (stand != null && !stand.isRemoved()) {
            stand.discard();
        }
        scareEntitySpawnTick.remove(playerId);
        // Dropping the cooldown entry means the player's next attempt is checked as if never
        // scared.
        lastJumpscare.remove(playerId);
        pendingScareTimers.remove(playerId);
        pendingScareFalseAlarm.remove(playerId);
    }

    // =========================================================
    // Jumpscare type fires
    // =========================================================

    /** Randomly pick between jumpscare and jumpscare_scream for typical scares. */
    private static SoundEvent pickScareSound(RandomSource random) {
        return random.nextBoolean() ? ModSounds.JUMPSCARE_SCREAM.get() : ModSounds.JUMPSCARE.get();
    }

    private static void fire(ServerPlayer player, ServerLevel level, RandomSource random) {
        // nextInt(5) yields 0..4, so every value maps to a case.
        int type = random.nextInt(5);
        switch (type) {
            case 0 -> faceEntity(player, level, random);
            case 1 -> behindYouEntity(player, level, random);
            case 2 -> screenFlashSoundBlast(player, level, random);
            case 3 -> creepingHand(player, level, random);
            case 4 -> shadowFlicker(player, level, random);
        }
        // Drain small amount of willpower
        WillpowerManager.drainWillpower(player, 3.0f);
        CalsavanMod.LOGGER.debug("[Calsavan] JUMPSCARE type {} on {}", type, player.getName().getString());
    }

    // Type 0: a shadowy figure in FRONT of the player, full scare package + timed blindness
    private static void faceEntity(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Spawn an ArmorStand ~1.5 blocks in front of the player's look direction
        float yawRad = (float) Math.toRadians(player.getYRot());
        // Yaw 0 faces +Z. (-sin yaw * cos pitch, -sin pitch, cos yaw * cos pitch) is the player's
        // look vector, scaled here to 1.5 blocks.
        float pitchRad = (float) Math.toRadians(player.getXRot());
        double dist = 1.5;
        double fx = player.getX() - Math.sin(yawRad) * Math.cos(pitchRad) * dist;
        // The stand is lowered a block from the look point because its position is its feet and
        // the head item sits well above that.
        double fy = player.getEyeY() - Math.sin(pitchRad) * dist - 1.0;
        double fz = player.getZ() + Math.cos(yawRad) * Math.cos(pitchRad) * dist;

        ArmorStand stand = createScareStand(level, fx, fy, fz, player);
        // Equip face-filling head so the player sees something in their view
        stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.WITHER_SKELETON_SKULL));
        // The stand is added to the world before tracking, so the lifetime count starts on the
        // tick it appears.
        level.addFreshEntity(stand);
        trackScareEntity(player, stand, level);

        BlockPos pos = player.blockPosition();
        // Full scare sound package
        level.playSound(null, pos, pickScareSound(random), SoundSource.HOSTILE, 1.0f, 1.0f);
        level.playSound(null, pos, ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 0.7f, 0.2f);
        level.playSound(null, pos, ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.3f, 0.5f);

        // Timed blindness (4 ticks = 0.2s) + darkness
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 4, 0, false, false, false));
        // Blindness clears after 4 ticks while Darkness holds for 20 (1 s).
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20, 0, false, false, false));

        // Particles start 1.5 above the stand's base, near where the head item shows.
        level.sendParticles(ParticleTypes.SCULK_SOUL,
                fx, fy + 1.5, fz, 10, 0.3, 0.3, 0.3, 0.05);
    }

    private static void behindYouEntity(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Spawn an ArmorStand 2 blocks behind the player
        float yawRad = (float) Math.toRadians(player.getYRot());
        // These are the negated horizontal look components, placing the stand 2 blocks directly
        // behind the player's facing, at foot height and ignoring pitch.
        double bx = player.getX() + Math.sin(yawRad) * 2.0;
        double bz = player.getZ() - Math.cos(yawRad) * 2.0;
        double by = player.getY();

        ArmorStand stand = createScareStand(level, bx, by, bz, player);
        // Dragon head is scarier — it's big and unnatural
        stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DRAGON_HEAD));
        level.addFreshEntity(stand);
        trackScareEntity(player, stand, level);

        // The sounds come from the stand's spot rather than the player, so they are heard from
        // behind.
        BlockPos behindPos = BlockPos.containing(bx, by, bz);
        level.playSound(null, behindPos, pickScareSound(random), SoundSource.HOSTILE, 1.0f, 0.9f);
        level.playSound(null, behindPos, ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.8f, 0.3f);
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 25, 0, false, false, false));
        player.displayClientMessage(
                Component.literal("BEHIND YOU").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
    }

    // Type 2: screen flash + sound blast — no entities
    private static void screenFlashSoundBlast(ServerPlayer player, ServerLevel level, RandomSource random) {
        BlockPos pos = player.blockPosition();
        // Brief instant blindness for screen flash
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 3, 0, false, false, false));
        // Amplifier 1 is Darkness II, and it outlasts the 3-tick blindness flash.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 15, 1, false, false, false));
        // Multiple simultaneous loud scare sounds
        level.playSound(null, pos, pickScareSound(random), SoundSource.HOSTILE, 1.0f, 1.1f);
        level.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.4f, 0.3f);
        level.playSound(null, pos, ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.3f, 0.4f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                player.getX(), player.getY() + 1.0, player.getZ(), 30, 1.5, 1.0, 1.5, 0.1);
        level.sendParticles(ParticleTypes.SCULK_SOUL,
                player.getX(), player.getY() + 1.0, player.getZ(), 15, 1.0, 0.8, 1.0, 0.05);
        player.displayClientMessage(
                Component.literal("Something just screamed.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    // Type 3: creeping hand — ArmorStand at the player's feet level with a skeleton skull
    private static void creepingHand(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Spawn creeping from the side / below
        double side = random.nextBoolean() ? 0.7 : -0.7;
        float yawRad = (float) Math.toRadians(player.getYRot());
        // (cos yaw, sin yaw) is perpendicular to the facing direction, so the sign of side puts
        // the stand 0.7 blocks to the player's left or right.
        double hx = player.getX() + Math.cos(yawRad) * side;
        double hz = player.getZ() + Math.sin(yawRad) * side;
        // Half a block below the feet, so the head item shows low near the ankles.
        double hy = player.getY() - 0.5; // near the ground

        ArmorStand stand = createScareStand(level, hx, hy, hz, player);
        stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.SKELETON_SKULL));
        stand.setInvisible(true);
        level.addFreshEntity(stand);
        trackScareEntity(player, stand, level);

        level.playSound(null, player.blockPosition(), pickScareSound(random), SoundSource.HOSTILE, 0.8f, 0.7f);
        level.playSound(null, player.blockPosition(), SoundEvents.PHANTOM_BITE, SoundSource.HOSTILE, 0.6f, 0.3f);
        // Brief darkness so they can't get a good look
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 15, 0, false, false, false));
        player.displayClientMessage(
                Component.literal("Something grabbed your ankle.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    // Type 4: shadow flicker — brief "It saw you." no entity
    private static void shadowFlicker(ServerPlayer player, ServerLevel level, RandomSource random) {
        BlockPos pos = player.blockPosition();
        // Instant full blindness for a tight sensory punch (3 ticks)
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 3, 0, false, false, false));
        // Heartbeat plus a scare sound, no heavy rumble
        level.playSound(null, pos, ModSounds.HEARTBEAT.get(), SoundSource.HOSTILE, 1.2f, 0.3f);
        // This draws from the level's random rather than the passed-in one. fire() passes
        // level.getRandom() as well, so both come from the same source.
        level.playSound(null, pos, pickScareSound(level.getRandom()), SoundSource.HOSTILE, 0.9f, 0.8f);
        // Extended darkness after blindness fades (1.5s)
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0, false, false, false));
        // Particles around the player to ground them in the world
        level.sendParticles(ParticleTypes.SCULK_SOUL,
                player.getX(), player.getY() + 1.0, player.getZ(), 20, 1.0, 1.0, 1.0, 0.08);
        player.displayClientMessage(
                Component.literal("It saw you.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.OBFUSCATED), true);
    }

    // =========================================================
    // Entity helpers
    // =========================================================

    /**
     * Creates an invisible ArmorStand facing the player to hold a face-filling head item.
     */
    private static ArmorStand createScareStand(ServerLevel level, double x, double y, double z, ServerPlayer player) {
        ArmorStand stand = new ArmorStand(level, x, y, z);
        // Face the player so the head faces them
        double dx = player.getX() - x;
        double dz = player.getZ() - z;
        // atan2(-dx, dz) turns the offset into yaw with 0 = +Z. With the player due +Z of the
        // stand (dx 0, dz > 0), yaw is 0 and the head faces them.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        stand.setYRot(yaw);
        stand.setYHeadRot(yaw);

        // Cosmetic properties
        stand.setSilent(true);
        // Invulnerable with no gravity, the stand stays put for its short lifetime instead of
        // falling or breaking.
        stand.setInvulnerable(true);
        stand.setInvisible(true); // body invisible — only the head item shows
        stand.setNoGravity(true);
        return stand;
    }

    /**
     * Registers a scare ArmorStand for automatic cleanup and discards any previous
     * scare stand for the same player.
     */
    private static void trackScareEntity(ServerPlayer player, ArmorStand stand, ServerLevel level) {
        UUID id = player.getUUID();
        // Discard any prior scare stand for this player (prevents leak on rapid fire)
        ArmorStand old = activeScareEntities.get(id);
        // Each player has at most one tracked stand. A new one replaces the old, and the old is
        // discarded here because tick() would no longer reach it.
        if (old != null && !old.isRemoved()) {
            old.discard();
        }
        activeScareEntities.put(id, stand);
        // Recording the spawn tick again restarts the 15-tick lifetime for the new stand.
        scareEntitySpawnTick.put(id, (long) level.getServer().getTickCount());
    }
}
