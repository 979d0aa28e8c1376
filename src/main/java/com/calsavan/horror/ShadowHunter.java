package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModSounds;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

/**
 * The Shadow Hunter — pulls the player into a shadow maze (ShadowMaze)
 * when their willpower is at or below the configured pull threshold.
 *
 * The lower the willpower, the higher the chance of a pull; at zero
 * willpower the pull is guaranteed.
 */
public final class ShadowHunter {

    private ShadowHunter() {}

    // Pull threshold from the config
    private static float huntTrigger() { return Config.mazePullThreshold; }

    // Minimum ticks between maze pull rolls
    private static final int MAZE_ROLL_INTERVAL = 500;

    // Per-player state
    private static final Map<UUID, Boolean> activeMazeSessions = new HashMap<>();
    private static final Map<UUID, Long>    lastMazeRollTick   = new HashMap<>();
    // Game tick when the last maze session ended — drives the post-escape cooldown.
    private static final Map<UUID, Long>    postEscapeCooldownTick = new HashMap<>();
    private static final long POST_ESCAPE_COOLDOWN = 6000L; // 5 minutes at 20 TPS

    // ------------------------------------------------------------------
    // TICK
    // ------------------------------------------------------------------

    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        float wp = WillpowerManager.getWillpower(player);

        // Currently in maze: tick the maze, nothing else
        if (ShadowMaze.isInMaze(player)) {
            // This is re-marked every tick in the maze, so the first tick outside it is detected
            // as the escape below.
            activeMazeSessions.put(id, true);
            ShadowMaze.tick(player, level);
            return;
        }

        // Just escaped a maze session — set cooldown
        if (activeMazeSessions.containsKey(id)) {
            activeMazeSessions.remove(id);
            postEscapeCooldownTick.put(id, (long) level.getServer().getTickCount());
        }

        // This is checked after the escape bookkeeping, so an escape still starts the cooldown
        // while the hunter is disabled.
        if (!Config.shadowHunterEnabled) return; // the config switch for the Shadow Maze pull

        // Don't pull into maze in Nether/End
        if (level.dimension() == Level.NETHER || level.dimension() == Level.END) return;

        // Do NOT pull into mazes during the Doppelgänger fight.
        if (DoppelgangerHandler.isBossFightActive(player)) return;

        // Do NOT pull into mazes once REVELATION stage is reached.
        StoryStage currentStage = StoryProgressManager.getStage(player);
        // This relies on index rising with story progress.
        if (currentStage.index >= StoryStage.REVELATION.index) return;

        // Post-escape cooldown — no new maze pulls for POST_ESCAPE_COOLDOWN ticks after escaping
        long escapeAt = postEscapeCooldownTick.getOrDefault(id, 0L);
        // With no escape recorded, the default of 0 still blocks pulls until the server's tick
        // count passes 6000.
        if (level.getServer().getTickCount() - escapeAt < POST_ESCAPE_COOLDOWN) return;

        // Maze pull: roll only when WP is at or below the pull threshold.
        if (wp <= huntTrigger()) {
            boolean shouldEnter;
            // At 0 WP the roll interval is skipped, so the pull happens on the first eligible
            // tick.
            if (wp <= 0.0f) {
                shouldEnter = true; // guaranteed at 0 — no dice roll
            } else if (huntTrigger() <= 0.0f) {
                shouldEnter = false; // threshold 0 means never pull
            } else {
                // Roll once per MAZE_ROLL_INTERVAL ticks.
                long tick = level.getServer().getTickCount();
                long lastRoll = lastMazeRollTick.getOrDefault(id, 0L);
                // Only an actual roll records its tick, so calls skipped here do not push the next
                // roll back.
                if (tick - lastRoll < MAZE_ROLL_INTERVAL) {
                    shouldEnter = false;
                } else {
                    lastMazeRollTick.put(id, tick);
                    // Probability increases cubically as WP drops
                    float t = (huntTrigger() - wp) / huntTrigger();
                    float pullChance = t * t * t; // cubic: near-zero at threshold, strong near 0
                    // nextFloat is in [0,1), so a chance of 0 at the threshold itself never pulls.
                    shouldEnter = level.getRandom().nextFloat() < pullChance;
                }
            }
            if (shouldEnter) {
                pullIntoMaze(player, level);
            }
        }
    }

    /**
     * This is true from the pull until the first tick after leaving the maze.
     */
    public static boolean isBeingHunted(ServerPlayer player) {
        return activeMazeSessions.containsKey(player.getUUID());
    }

    /**
     * postEscapeCooldownTick is left in place, so a running cooldown or a forceEndHunt block
     * survives this.
     */
    public static void cleanUp(UUID playerId) {
        activeMazeSessions.remove(playerId);
        lastMazeRollTick.remove(playerId);
        ShadowMaze.cleanUp(playerId);
    }

    /**
     * Ends the current hunt and blocks any further shadow pulls for this player.
     */
    public static void forceEndHunt(java.util.UUID playerId) {
        activeMazeSessions.remove(playerId);
        // Large sentinel — guarantees the cooldown check
        // (currentTick - Long.MAX_VALUE/2 < POST_ESCAPE_COOLDOWN) is always true.
        postEscapeCooldownTick.put(playerId, Long.MAX_VALUE / 2);
    }

    // ------------------------------------------------------------------
    // HUNTING ACTIONS
    // ------------------------------------------------------------------

    private static void pullIntoMaze(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        player.displayClientMessage(
            Component.literal("The shadows close in. You can't escape.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
            false);

        level.playSound(null, player.blockPosition(), (SoundEvent) ModSounds.DEEP_RUMBLE.get(),
            SoundSource.HOSTILE, 0.8f, 0.3f);
        level.playSound(null, player.blockPosition(), (SoundEvent) ModSounds.JUMPSCARE_SCREAM.get(),
            SoundSource.HOSTILE, 0.5f, 0.4f);

        // Darkness effect as part of the pull animation
        player.addEffect(new MobEffectInstance(
            MobEffects.DARKNESS, 60, 0, false, false, false));

        // Particles of being yanked away
        level.sendParticles(ParticleTypes.SCULK_SOUL, player.getX(), player.getY() + 1.0,
            player.getZ(), 20, 1.0, 1.5, 1.0, 0.08);
        level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
            player.getX(), player.getY(), player.getZ(), 15, 0.8, 2.0, 0.8, 0.03);

        // This is marked before entering, so the next tick sees an active session even before
        // isInMaze reports true.
        activeMazeSessions.put(id, true);
        ShadowMaze.enterMaze(player, level);

        CalsavanMod.LOGGER.debug("[Calsavan] Shadow pulled {} into the maze at WP {}",
            player.getName().getString(), WillpowerManager.getWillpower(player));
    }

}
