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
 * Low willpower randomly pulls the player into the Nether Maze.
 * Chance of pull scales inversely with willpower level.
 * Only triggers if willpower is at or below the configured threshold.
 */
public final class NetherHunter {

    private NetherHunter() {}

    private static int mazeRollInterval() { return Config.netherMazeRollIntervalTicks; } // ticks between rolls at low WP

    private static final Map<UUID, Integer> rollTimers = new HashMap<>();
    /**
     * True while the player was in the maze on an earlier tick. Used to spot the first tick after
     * leaving.
     */
    private static final Map<UUID, Boolean> inMaze     = new HashMap<>();
    // Post-escape cooldown: no re-pull for 5 minutes after a successful escape
    private static final Map<UUID, Long> postEscapeCooldownTick = new HashMap<>();
    private static final long POST_ESCAPE_COOLDOWN = 6000L; // 5 minutes in ticks

    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();

        // Checked before the dimension, so the maze keeps ticking whatever dimension it is in.
        if (NetherMaze.isInMaze(player)) {
            inMaze.put(id, true);
            NetherMaze.tick(player, level);
            return;
        }

        // The first tick after leaving the maze starts the cooldown and does nothing else.
        if (inMaze.getOrDefault(id, false)) {
            // Just escaped — start post-escape cooldown before the next pull
            inMaze.remove(id);
            rollTimers.remove(id);
            postEscapeCooldownTick.put(id, (long) level.getServer().getTickCount());
            return;
        }

        if (level.dimension() != Level.NETHER) return;

        // No pulls once the story has reached the revelation stage
        if (StoryProgressManager.getStage(player).index
                >= StoryStage.REVELATION.index) return;

        // Post-escape cooldown — give the player breathing room before next pull
        long escapeAt = postEscapeCooldownTick.getOrDefault(id, 0L);
        // With no recorded escape the default of 0 applies, so no pull happens before server tick
        // 6000.
        if ((level.getServer().getTickCount() - escapeAt) < POST_ESCAPE_COOLDOWN) return;

        double wp = WillpowerManager.getWillpower(player);
        double threshold = Config.netherMazePullThreshold;

        // Rising above the threshold discards any partial roll countdown.
        if (wp > threshold) {
            rollTimers.remove(id);
            return;
        }

        // At 0 WP — guaranteed pull
        if (wp <= 0) {
            rollTimers.remove(id);
            pullIntoMaze(player, level);
            return;
        }

        // Counts ticks at or below the threshold. A roll happens on the interval-th tick, then the
        // count restarts at 0.
        int timer = rollTimers.getOrDefault(id, 0) + 1;
        if (timer < mazeRollInterval()) {
            rollTimers.put(id, timer);
            return;
        }
        rollTimers.put(id, 0);

        // Probability scales with the CUBE of how far below threshold the player is.
        double ratio = (threshold - wp) / threshold;
        double chance = ratio * ratio * ratio;
        if (level.getRandom().nextDouble() < chance) {
            pullIntoMaze(player, level);
        }
    }

    private static void pullIntoMaze(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();

        player.displayClientMessage(
            Component.literal("The Nether knows your fear...")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);

        level.playSound(null, player.blockPosition(),
            ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 1.0f, 0.2f);
        level.playSound(null, player.blockPosition(),
            ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.HOSTILE, 0.6f, 0.3f);

        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
            player.getX(), player.getY() + 1.0, player.getZ(), 40, 2.0, 2.0, 2.0, 0.1);

        NetherMaze.enterMaze(player, level);
        // This flag lets the next tick notice the exit and start the post-escape cooldown.
        inMaze.put(id, true);

        CalsavanMod.LOGGER.debug("[Calsavan] {} pulled into Nether Maze",
            player.getName().getString());
    }

    /**
     * Clears the flag without starting the cooldown, so leaving the maze afterwards does not
     * trigger the cooldown branch.
     */
    public static void forceEndHunt(UUID playerId) {
        rollTimers.remove(playerId);
        inMaze.remove(playerId);
    }

    public static boolean isBeingHunted(UUID playerId) {
        return inMaze.getOrDefault(playerId, false);
    }

    /**
     * Also drops the escape cooldown and the maze's own per-player state.
     */
    public static void cleanUp(UUID playerId) {
        rollTimers.remove(playerId);
        inMaze.remove(playerId);
        postEscapeCooldownTick.remove(playerId);
        NetherMaze.cleanUp(playerId);
    }
}
