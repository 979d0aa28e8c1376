/*
 * Plays one random, short horror cue near a server player, using only sounds and particles sent
 * through the level. fireMinorEvent hands the level's shared random source to fireAmbient, which
 * rolls once to choose one of three cues: an ambient sound a few blocks away, a sound behind (and
 * sometimes above) the player, or a burst of particles. Both sound paths choose their sounds by
 * the player's block Y: below 0 is deep, 0 to 59 is cave, and 60 or higher is surface. The four
 * pools are built once, at class initialisation, by calling get() on ModSounds entries. After
 * that, no state is kept between calls.
 */
package com.calsavan.horror;

import com.calsavan.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Ambient horror cues for a player — sounds and particles only, no block changes.
 *
 *   → Surface ambience       : hauntings, scary creatures, rare wildlife sounds
 *   → Cave ambience          : stone, steps, undead, deep rumbles
 *   → Deep underground       : heartbeats, screams, droplets, dread
 *   → Directional cues       : sounds behind/above the player
 *   → Visual cues            : light particles only (smoke, ash, sculk soul)
 *
 * Public API:
 *   AmbientHorrorManager.fireMinorEvent(player, level)   — fires one random cue
 *   AmbientHorrorManager.clearAll()                      — no-op, nothing is kept
 */
public final class AmbientHorrorManager {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private AmbientHorrorManager() {}

    // =========================================================================
    //  Sound pools
    // =========================================================================

    private static final SoundEvent[] SURFACE_AMBIENCE = {
        ModSounds.HAUNTING_DRONE.get(),
        ModSounds.BRANCH.get(),
        ModSounds.EXHALE.get(),
        ModSounds.HUM.get(),
        SoundEvents.FOX_SCREECH,
        SoundEvents.WOLF_HOWL,
        SoundEvents.CAT_HISS,
    };

    /**
     * Pool for Y 0 to 59, with 16 entries picked uniformly. HAUNTING_DRONE appears in all four
     * pools, so it comes up more often overall than any single-pool sound.
     */
    private static final SoundEvent[] CAVE_AMBIENCE = {
        ModSounds.HAUNTING_DRONE.get(),
        ModSounds.GRUDGE_VOICE.get(),
        SoundEvents.STONE_BREAK,
        SoundEvents.GRAVEL_STEP,
        SoundEvents.SKELETON_STEP,
        SoundEvents.ZOMBIE_STEP,
        SoundEvents.SPIDER_STEP,
        SoundEvents.POINTED_DRIPSTONE_DRIP_LAVA_INTO_CAULDRON,
        SoundEvents.POINTED_DRIPSTONE_DRIP_LAVA,
        ModSounds.DEEP_RUMBLE.get(),
        ModSounds.CAVE_DROPLETS.get(),
        ModSounds.CREEPY_GHOST_WHISPER.get(),
        ModSounds.FOOTSTEPS_CONCRETE.get(),
        ModSounds.DEEP_BREATHING.get(),
        ModSounds.CAVE_AMBIENCE_SOUND.get(),
        ModSounds.RUNNING_DIRT.get(),
    };

    /**
     * Pool for Y below 0, with 14 entries.
     */
    private static final SoundEvent[] DEEP_AMBIENCE = {
        ModSounds.HEARTBEAT.get(),
        ModSounds.HAUNTING_DRONE.get(),
        ModSounds.TAPPING.get(),
        ModSounds.GRUDGE_VOICE.get(),
        ModSounds.DISTANT_SCREAM.get(),
        ModSounds.DEEP_RUMBLE.get(),
        ModSounds.CAVE_DROPLETS.get(),
        ModSounds.SCARY_MOAN.get(),
        ModSounds.GROWL.get(),
        ModSounds.DEMONIC_WHISPER.get(),
        ModSounds.I_SEE_YOU_WHISPER.get(),
        ModSounds.STOP_BREATHING.get(),
        ModSounds.WOMAN_SOB.get(),
        ModSounds.DISTURBING_LAUGH.get(),
    };

    /**
     * Override pool, used for 20% of ambient-sound cues at any height. That is 0.70 × 0.20 = 14%
     * of all fireMinorEvent calls.
     */
    private static final SoundEvent[] UNIVERSAL_CREEPY = {
        ModSounds.GRUDGE_VOICE.get(),
        ModSounds.TAPPING.get(),
        ModSounds.DISTANT_SCREAM.get(),
        ModSounds.HAUNTING_DRONE.get(),
        ModSounds.CREEPY_GIRL.get(),
        ModSounds.SCARY_MOAN.get(),
        ModSounds.CREEPY_GHOST_WHISPER.get(),
        ModSounds.I_SEE_YOU_WHISPER.get(),
        ModSounds.EXHALE.get(),
        ModSounds.HUM.get(),
    };

    // =========================================================================
    //  Public entry point
    // =========================================================================

    /** Fires a random ambient horror cue for the given player. */
    public static void fireMinorEvent(ServerPlayer player, ServerLevel level) {
        // The level's random source is used directly, so nothing is seeded or stored per player.
        fireAmbient(player, level, level.getRandom());
    }

    /** Nothing to clean up; kept as part of the public API. */
    public static void clearAll() {}

    // =========================================================================
    //  Ambient dispatch — weighted across all passive cue types
    // =========================================================================

    /**
     * Weight breakdown:
     *   70% ambient sound (surface / cave / deep pool)
     *   18% directional sound (behind/above the player)
     *   12% light visual particle
     */
    private static void fireAmbient(ServerPlayer player, ServerLevel level, RandomSource rng) {
        // Block Y is read once and passed down, so both sound paths use the same depth band.
        int playerY = player.getBlockY();
        // One roll is split into bands: [0, 0.70) gives an ambient sound, [0.70, 0.88) a
        // directional sound, and [0.88, 1) particles. For example, a roll of 0.75 gives a
        // directional sound.
        float roll = rng.nextFloat();
        if (roll < 0.70f) {
            playAmbientSound(player, level, rng, playerY);
        } else if (roll < 0.88f) {
            playDirectionalSound(player, level, rng, playerY);
        } else {
            visualCue(player, level, rng);
        }
    }

    // =========================================================================
    //  Ambient sounds
    // =========================================================================

    private static void playAmbientSound(ServerPlayer player, ServerLevel level,
                                          RandomSource rng, int playerY) {
        SoundEvent[] pool;
        // For example, a player at Y 45 gets the cave pool, and one at Y -10 the deep pool.
        if (playerY < 0) pool = DEEP_AMBIENCE;
        else if (playerY < 60) pool = CAVE_AMBIENCE;
        else pool = SURFACE_AMBIENCE;
        // This roll comes after the depth choice, so it can replace any of the three depth pools.
        if (rng.nextFloat() < 0.20f) pool = UNIVERSAL_CREEPY;
        // nextInt(length) returns 0 to length-1 and needs a positive bound, which every pool
        // provides.
        SoundEvent sound = pool[rng.nextInt(pool.length)];
        // The source is 5 to 15 blocks out horizontally and up to 2 blocks above or below.
        BlockPos pos  = randomNearby(player.blockPosition(), rng, 5, 15);
        // Volume falls in [0.15, 0.50) and pitch in [0.4, 1.0), so cues stay quiet and mostly low.
        float vol = 0.15f + rng.nextFloat() * 0.35f;
        float pit = 0.4f + rng.nextFloat() * 0.6f;
        // With a null player, no client is excluded, so the target player hears it too.
        level.playSound(null, pos, sound, SoundSource.AMBIENT, vol, pit);
    }

    private static void playDirectionalSound(ServerPlayer player, ServerLevel level,
                                              RandomSource rng, int playerY) {
        // Behind the player — horror happens where you aren't looking
        float yaw = (float) Math.toRadians(player.getYRot());
        // Distance behind the player is 2 to 5 blocks.
        int dist = 2 + rng.nextInt(4);
        // Minecraft's facing vector is (-sin yaw, cos yaw), so adding +sin and -cos points the
        // opposite way. At yaw 0 (facing +Z), bz ends up dist blocks toward -Z. The int cast
        // truncates, so at yaw 45° with dist 2 each axis moves only 1 block.
        int bx = player.getBlockX() + (int)(Math.sin(yaw) * dist);
        int bz = player.getBlockZ() - (int)(Math.cos(yaw) * dist);
        BlockPos behind = new BlockPos(bx, player.getBlockY(), bz);
        SoundEvent sound;
        if (playerY < 0) {
            // The cumulative thresholds give rumble 20%, moan 20%, tapping 30% and growl 30%.
            float r = rng.nextFloat();
            sound = r < 0.20f ? ModSounds.DEEP_RUMBLE.get()
                  : r < 0.40f ? ModSounds.SCARY_MOAN.get()
                  : r < 0.70f ? ModSounds.TAPPING.get()
                  : ModSounds.GROWL.get();
        } else if (playerY < 60) {
            // The array is rebuilt on each call, and each of the four steps has a 25% chance.
            SoundEvent[] options = {
                SoundEvents.SKELETON_STEP, SoundEvents.ZOMBIE_STEP,
                SoundEvents.SPIDER_STEP,   SoundEvents.STONE_BREAK
            };
            sound = options[rng.nextInt(options.length)];
        } else {
            // On the surface, grass and zombie steps are equally likely.
            sound = rng.nextFloat() < 0.5f
                ? SoundEvents.GRASS_STEP
                : SoundEvents.ZOMBIE_STEP;
        }
        // Volume falls in [0.3, 0.5) and pitch in [0.5, 0.8).
        level.playSound(null, behind, sound,
            SoundSource.AMBIENT, 0.3f + rng.nextFloat() * 0.2f, 0.5f + rng.nextFloat() * 0.3f);
        // Occasional above cue — something on the ceiling/cliff
        if (rng.nextFloat() < 0.30f) {
            // This independent 30% roll adds a gravel step 3 to 7 blocks straight above, at any
            // depth, with fixed volume and pitch.
            BlockPos above = player.blockPosition().above(3 + rng.nextInt(5));
            level.playSound(null, above, SoundEvents.GRAVEL_STEP,
                SoundSource.AMBIENT, 0.2f, 0.4f);
        }
    }

    // =========================================================================
    //  Visual cues — particles only, no state changes
    // =========================================================================

    private static void visualCue(ServerPlayer player, ServerLevel level, RandomSource rng) {
        BlockPos pos = player.blockPosition();
        // Each of the three particle variants is equally likely.
        int variant = rng.nextInt(3);
        switch (variant) {
            // Campfire smoke drifting near player
            case 0 -> {
                // The bound is redrawn on every check, so the loop always runs between 5 and 12
                // times rather than a count fixed up front.
                for (int i = 0; i < 5 + rng.nextInt(8); i++) {
                    // x and z fall in [-3, 3) around the block corner, and y in [0, 2).
                    double x = pos.getX() + rng.nextFloat() * 6 - 3;
                    double y = pos.getY() + rng.nextFloat() * 2;
                    double z = pos.getZ() + rng.nextFloat() * 6 - 3;
                    // Each call sends one particle at the sampled point, so the loop count is the
                    // particle count.
                    level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                        x, y, z, 1, 0, 0.05, 0, 0.01);
                }
            }
            // Sculk soul drift near player
            case 1 -> {
                // The bound is redrawn each check, which gives 3 to 7 particles.
                for (int i = 0; i < 3 + rng.nextInt(5); i++) {
                    // This variant uses a wider spread: x and z in [-4, 4), and y up to 3 above.
                    double x = pos.getX() + rng.nextFloat() * 8 - 4;
                    double y = pos.getY() + rng.nextFloat() * 3;
                    double z = pos.getZ() + rng.nextFloat() * 8 - 4;
                    level.sendParticles(ParticleTypes.SCULK_SOUL,
                        x, y, z, 1, 0, 0.02, 0, 0.01);
                }
            }
            // Ash snowing downward near player — like a quiet dead zone
            case 2 -> {
                // The bound is redrawn each check, which gives 8 to 19 particles.
                for (int i = 0; i < 8 + rng.nextInt(12); i++) {
                    double x = pos.getX() + rng.nextFloat() * 10 - 5;
                    // Ash starts 2 to 6 blocks above the player's feet, so it falls through their
                    // view.
                    double y = pos.getY() + 2 + rng.nextFloat() * 4;
                    double z = pos.getZ() + rng.nextFloat() * 10 - 5;
                    level.sendParticles(ParticleTypes.ASH,
                        x, y, z, 1, 0, -0.02, 0, 0.0);
                }
            }
        }
    }

    // =========================================================================
    //  Utility
    // =========================================================================

    private static BlockPos randomNearby(BlockPos centre, RandomSource rng,
                                          int minDist, int maxDist) {
        // The distance is uniform from minDist to maxDist inclusive: for 5 and 15, nextInt(11)
        // gives 5 to 15. This requires maxDist ≥ minDist.
        int dist = minDist + rng.nextInt(maxDist - minDist + 1);
        double angle = rng.nextFloat() * Math.PI * 2;
        // Truncation pulls diagonal points inward. With dist 5 at 45°, 3.54 becomes 3 on each
        // axis, an actual radius of about 4.24.
        int dx = (int)(Math.cos(angle) * dist);
        int dz = (int)(Math.sin(angle) * dist);
        // The vertical offset is -2 to 2.
        int dy = rng.nextInt(5) - 2;
        return centre.offset(dx, dy, dz);
    }
}
