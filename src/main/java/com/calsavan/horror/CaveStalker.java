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
import net.minecraft.world.level.Level;

/**
 * The Cave Stalker - a horror entity that haunts players underground.
 *
 * Phase 1 (Distant): Quiet footsteps far behind you, or a brief darkness flicker.
 * Phase 2 (Approaching): A drone plays; footsteps come closer, with smoke behind you.
 * Phase 3 (Close): The footsteps stop. Darkness flickers. If willpower is low
 * it strikes (blindness and a willpower drain), otherwise it eventually gives up.
 * Phase 4 (Touching): The entity is at your shoulder.
 *
 * The Stalker only appears when:
 * - The player is in the overworld underground (Y < 60, no sky access)
 * - The player's Willpower is below 40
 * - Its cooldown has expired
 *
 * It despawns instantly if the player returns to the surface. Running away
 * from the Stalker is possible - the player just needs to get to a safer space.
 */
public final class CaveStalker {

    private CaveStalker() {}

    /** Current stalker state per player UUID. */
    private static final Map<UUID, StalkerState> activeStalkers = new HashMap<>();

    /** Cooldown tracking (tick at which the stalker may return). */
    private static final Map<UUID, Long> cooldowns = new HashMap<>();

    private enum StalkerPhase {
        DISTANT,      // Footsteps far away
        APPROACHING,  // Getting closer
        CLOSE,        // Footsteps stopped
        TOUCHING      // At shoulder
    }

    /** State tracking for an active stalker on a specific player. */
    private record StalkerState(
            StalkerPhase phase,
            long phaseStartTick,
            long nextSoundTick
    ) {}

    // -- Configuration -------------------------------------------------------

    /** Willpower below this in close phase causes fear jump scare. */
    private static final float TOUCH_WP_THRESHOLD = 20.0f;

    /** Time the stalker stays in each phase (in ticks). */
    private static final int DISTANT_DURATION = 600; // 30s
    private static final int APPROACHING_DURATION = 500; // 25s
    private static final int CLOSE_DURATION = 400; // 20s
    /**
     * Counted from the start of the CLOSE phase, not from the spawn.
     */
    private static final int CLOSE_MAX_DURATION = 900; // 45s max before timeout

    /** Cooldown between stalker appearances (ticks). */
    private static final int RESPAWN_COOLDOWN = 3600; // 3 minutes

    /** Base sound interval per phase (ticks). */
    private static final int DISTANT_SOUND_INTERVAL = 120;
    private static final int APPROACHING_SOUND_INTERVAL = 60;
    private static final int CLOSE_SOUND_INTERVAL = 40;
    private static final int TOUCHING_SOUND_INTERVAL = 20;

    // -- Sound tables --------------------------------------------------------

    private static final SoundEvent[] DISTANT_SOUNDS = {
            SoundEvents.STONE_STEP
    };

    private static final SoundEvent[] APPROACH_SOUNDS = {
            SoundEvents.STONE_STEP
    };

    // -- Main tick -----------------------------------------------------------

    /**
     * Main tick function.
     * Manages the Cave Stalker lifecycle.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        if (!Config.stalkerMobsEnabled) return;

        var id = player.getUUID();
        long currentTick = level.getServer().getTickCount();
        RandomSource random = level.getRandom();
        float wp = WillpowerManager.getWillpower(player);
        int y = player.getBlockY();
        // All three must hold: overworld, block Y below 60, and no sky visible at the player's
        // block.
        boolean inCave = level.dimension() == Level.OVERWORLD && y < 60 && !level.canSeeSky(player.blockPosition());

        StalkerState state = activeStalkers.get(id);

        // If player left the cave, despawn
        if (state != null && !inCave) {
            // Leaving the cave is a full despawn, which also starts the respawn cooldown.
            despawn(player, id, currentTick);
            return;
        }

        if (state == null) {
            // Check spawning conditions
            if (inCave && wp < 40.0f) {
                Long cd = cooldowns.get(id);
                // A null entry means this player has never had a stalker despawn. The cooldown is
                // only set on despawn, so it counts from when the last stalker left.
                if (cd == null || currentTick >= cd) {
                    // The first sound comes DISTANT_SOUND_INTERVAL (120) ticks after spawning.
                    activeStalkers.put(id, new StalkerState(StalkerPhase.DISTANT, currentTick, currentTick + DISTANT_SOUND_INTERVAL));
                    CalsavanMod.LOGGER.debug("[Calsavan] Cave Stalker spawned for {}", player.getName().getString());
                }
            }
            return;
        }

        // Update phase progression
        long phaseAge = currentTick - state.phaseStartTick;
        StalkerPhase nextPhase = state.phase;

        switch (state.phase) {
            case DISTANT -> {
                if (phaseAge >= DISTANT_DURATION) {
                    nextPhase = StalkerPhase.APPROACHING;
                }
            }
            case APPROACHING -> {
                if (phaseAge >= APPROACHING_DURATION) {
                    nextPhase = StalkerPhase.CLOSE;
                }
            }
            case CLOSE -> {
                // Checked every tick after 400 ticks in CLOSE. Willpower that falls below 20 at
                // any point before the 900-tick limit still triggers the strike.
                if (phaseAge >= CLOSE_DURATION && wp < TOUCH_WP_THRESHOLD) {
                    // Jump scare - sudden touch
                    player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 120, 0, false, false, false));
                    player.displayClientMessage(
                            Component.literal("It's here.")
                                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                            true);
                    WillpowerManager.drainWillpower(player, 3.0f);
                    despawn(player, id, currentTick);
                    return;
                } else if (phaseAge >= CLOSE_MAX_DURATION) {
                    // Stalker gave up
                    despawn(player, id, currentTick);
                    return;
                }
            }
            default -> {}
        }

        // Phase transition
        if (nextPhase != state.phase) {
            // The new phase keeps the pending sound time, so a transition does not reset the sound
            // timer.
            state = new StalkerState(nextPhase, currentTick, state.nextSoundTick);
            activeStalkers.put(id, state);
            onPhaseChange(player, level, nextPhase);
        }

        // Play sounds at the phase's interval
        if (currentTick >= state.nextSoundTick) {
            // state already holds the new phase after a transition, so effects use the current
            // phase.
            playPhaseEffects(player, level, random, state.phase);
            int interval = getSoundInterval(state.phase);
            // Adds jitter of 0 to interval/2. For example, 120 gives 120 to 180 ticks, and 40
            // gives 40 to 60. The +1 keeps the bound positive.
            interval += random.nextInt(interval / 2 + 1);
            // A record is immutable, so the updated sound time needs a new state object.
            activeStalkers.put(id, new StalkerState(state.phase, state.phaseStartTick, currentTick + interval));
        }
    }

    // -- Phase effects -------------------------------------------------------

    private static void playPhaseEffects(ServerPlayer player, ServerLevel level, RandomSource random, StalkerPhase phase) {
        var pos = player.blockPosition();
        // The facing vector for this yaw is (-sin, cos), so adding sin and subtracting cos below
        // places a point behind the player.
        double yaw = Math.toRadians(player.getYRot());

        switch (phase) {
            case DISTANT -> {
                // Very quiet footsteps from far behind
                if (random.nextFloat() < 0.3f) {
                    // Occasional darkness flicker
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 10, 0, false, false, false));
                } else {
                    // 15 to 25 blocks behind. The int cast truncates toward zero.
                    int dist = 15 + random.nextInt(11);
                    int bx = pos.getX() + (int) (Math.sin(yaw) * dist);
                    int bz = pos.getZ() - (int) (Math.cos(yaw) * dist);
                    var behind = new BlockPos(bx, pos.getY(), bz);
                    SoundEvent s = DISTANT_SOUNDS[random.nextInt(DISTANT_SOUNDS.length)];
                    level.playSound(null, behind, s, SoundSource.AMBIENT, 0.15f, 0.4f + random.nextFloat() * 0.2f);
                }
            }
            case APPROACHING -> {
                // Footsteps getting closer
                int dist = 6 + random.nextInt(7);
                int bx = pos.getX() + (int) (Math.sin(yaw) * dist);
                int bz = pos.getZ() - (int) (Math.cos(yaw) * dist);
                var behind = new BlockPos(bx, pos.getY(), bz);
                SoundEvent s = APPROACH_SOUNDS[random.nextInt(APPROACH_SOUNDS.length)];
                level.playSound(null, behind, s, SoundSource.AMBIENT, 0.35f, 0.5f + random.nextFloat() * 0.2f);

                // Particle trail
                if (random.nextFloat() < 0.4f) {
                    // About 4 blocks behind, offset up to 1 block either way on X and Z.
                    double px = pos.getX() + Math.sin(yaw) * 4.0 + random.nextFloat() * 2.0f - 1.0;
                    double pz = pos.getZ() - Math.cos(yaw) * 4.0 + random.nextFloat() * 2.0f - 1.0;
                    level.sendParticles(ParticleTypes.SMOKE, px, pos.getY() + 1.5, pz,
                            3, 0.2, 0.3, 0.2, 0.01);
                }
            }
            case CLOSE -> {
                // Darkness flicker
                if (random.nextFloat() < 0.25f) {
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 15, 0, false, false, false));
                }
            }
            case TOUCHING -> {
                // At shoulder
                if (random.nextFloat() < 0.15f) {
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20, 0, false, false, false));
                }
            }
        }
    }

    private static void onPhaseChange(ServerPlayer player, ServerLevel level, StalkerPhase newPhase) {
        switch (newPhase) {
            case APPROACHING -> {
                // Play something ambient when approaching
                level.playSound(null, player.blockPosition(),
                        ModSounds.HAUNTING_DRONE.get(), SoundSource.AMBIENT, 0.3f, 0.3f);
            }
            case CLOSE -> {
                player.displayClientMessage(
                        Component.literal("The footsteps stopped.")
                                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC),
                        true);
            }
            case TOUCHING -> {
                player.displayClientMessage(
                        Component.literal("It's here.")
                                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                        true);
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
            }
            default -> {}
        }
        CalsavanMod.LOGGER.debug("[Calsavan] Cave Stalker escalated to {} for {}",
                newPhase, player.getName().getString());
    }

    private static int getSoundInterval(StalkerPhase phase) {
        return switch (phase) {
            case DISTANT -> DISTANT_SOUND_INTERVAL;
            case APPROACHING -> APPROACHING_SOUND_INTERVAL;
            case CLOSE -> CLOSE_SOUND_INTERVAL;
            case TOUCHING -> TOUCHING_SOUND_INTERVAL;
        };
    }

    // -- Despawn -------------------------------------------------------------

    private static void despawn(ServerPlayer player, UUID id, long currentTick) {
        var state = activeStalkers.remove(id);
        // With no active stalker, nothing happens and no cooldown is set, so repeated calls are
        // harmless.
        if (state == null) return;

        // Every despawn path, whether leaving the cave, the strike or the timeout, starts the
        // 3600-tick (3 min) cooldown.
        cooldowns.put(id, currentTick + RESPAWN_COOLDOWN);

        // Parting sound
        if (state.phase == StalkerPhase.CLOSE || state.phase == StalkerPhase.TOUCHING) {
            var level = player.serverLevel();
            float yawRad = (float) Math.toRadians(player.getYRot());
            int bx = player.getBlockX() + (int) (Math.sin(yawRad) * 12.0);
            int bz = player.getBlockZ() - (int) (Math.cos(yawRad) * 12.0);
            var behind = new BlockPos(bx, player.getBlockY(), bz);
            level.playSound(null, behind, SoundEvents.STONE_STEP,
                    SoundSource.AMBIENT, 0.12f, 0.45f);
        }

        CalsavanMod.LOGGER.debug("[Calsavan] Cave Stalker despawned for {}", player.getName().getString());
    }

    // -- Cleanup -------------------------------------------------------------

    public static void cleanUp(UUID playerId) {
        // Also drops the cooldown, so the next stalker for this UUID can spawn without waiting.
        activeStalkers.remove(playerId);
        cooldowns.remove(playerId);
    }

    public static boolean isBeingStalked(UUID playerId) {
        return activeStalkers.containsKey(playerId);
    }
}
