package com.calsavan.horror;

import com.calsavan.ModSounds;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Sends disorienting audio cues gated by willpower.
 * At high willpower: rare, barely audible sounds.
 * At low willpower: frequent, louder ambient sounds play near
 * the player. These are external — they come from nowhere.
 *
 * This is about disorientation, not putting a name to the
 * source. The player knows something changed. That's enough.
 *
 * Intervals use a continuous 0-1 intensity curve so intensity
 * scales smoothly with willpower.
 */
public final class ChoirHandler {

    private ChoirHandler() {}

    /**
     * Countdown in ticks per player until the next timed note. An entry is removed when the stage
     * falls below Revelation, on cleanUp and on clearAll, and the next eligible tick starts a
     * fresh countdown at the current interval.
     */
    private static final Map<UUID, Integer> nextChoir = new HashMap<>();

    // Interval range in ticks (shorter = more frequent)
    private static final int INTERVAL_MAX = 160;  // ~8s -- at full willpower
    private static final int INTERVAL_MIN = 40;   // ~2s -- at zero willpower

    // Volume range of the sounds
    private static final float VOLUME_MIN = 0.04f;  // barely audible at full willpower
    private static final float VOLUME_MAX = 0.35f;  // unsettling at zero willpower

    public static void tick(ServerPlayer player, ServerLevel level) {
        // Other dimensions return before touching the map, so the countdown pauses there and
        // resumes on return.
        if (level.dimension() != Level.OVERWORLD) return;

        // Only active from Revelation onwards
        StoryStage stage = StoryProgressManager.getStage(player);
        if (!stage.isAtLeast(StoryStage.REVELATION)) {
            nextChoir.remove(player.getUUID());
            return;
        }

        UUID id = player.getUUID();
        // Willpower is clamped to 0..100 before inverting. For example, wp 25 gives t 0.75 and an
        // interval of 160 - 0.75 * 120 = 70 ticks.
        float wp = WillpowerManager.getWillpower(player);
        // intensity: 0.0 at full willpower -> 1.0 at 0 willpower
        float t = 1.0f - Math.max(0, Math.min(1, wp / 100.0f));

        // Interval scales down continuously -- no hard thresholds
        int interval = (int)(INTERVAL_MAX - t * (INTERVAL_MAX - INTERVAL_MIN));

        // Count down to next sound
        int remaining = nextChoir.computeIfAbsent(id, k -> interval);
        // The tick that creates the entry already counts down once.
        remaining--;

        if (remaining <= 0) {
            playChoirNote(player, level, t);
            // The next delay is the interval plus 0..interval/2-1 ticks of jitter. At t = 1 that
            // is 40 to 59 ticks. Math.max keeps the nextInt bound positive.
            nextChoir.put(id, interval + level.getRandom().nextInt(Math.max(1, interval / 2)));
        } else {
            nextChoir.put(id, remaining);
        }
    }

    private static void playChoirNote(ServerPlayer player,
                                       ServerLevel level,
                                       float intensity) {
        RandomSource random = level.getRandom();

        // Volume scales with intensity
        float volume = VOLUME_MIN + intensity * (VOLUME_MAX - VOLUME_MIN);

        // Pitch chosen randomly each play so it doesn't feel mechanical
        float pitch = 0.65f + random.nextFloat() * 0.45f;

        // Pick a random sound from the pool -- each play is unique
        SoundEvent sound = switch (random.nextInt(5)) {
            case 0 -> ModSounds.HUM.get();
            case 1 -> ModSounds.WOMAN_SOB.get();
            case 2 -> ModSounds.CREEPY_GHOST_WHISPER.get();
            case 3 -> ModSounds.GRUDGE_VOICE.get();
            default -> ModSounds.DEMONIC_WHISPER.get();
        };

        // Play at the player's position
        level.playSound(
            null,
            player.blockPosition(),
            sound,
            SoundSource.AMBIENT,
            volume,
            pitch
        );
    }

    /**
     * Also triggered on block break intentionally --
     * destroying the world feels like something is listening.
     * Once intensity is at least 0.2: 40% chance per block break.
     */
    public static void onBlockBreak(ServerPlayer player,
                                     ServerLevel level) {
        StoryStage stage = StoryProgressManager.getStage(player);
        if (!stage.isAtLeast(StoryStage.REVELATION)) return;

        float wp = WillpowerManager.getWillpower(player);
        float t = 1.0f - Math.max(0, Math.min(1, wp / 100.0f));

        // Apply a floor so breaks at high willpower don't trigger the choir
        if (t < 0.2f) return;

        // Flat 40% chance
        if (level.getRandom().nextFloat() > 0.4f) return;

        // This does not reset the countdown, so block-break notes come on top of the timed ones.
        playChoirNote(player, level, t);
    }

    public static void cleanUp(UUID playerId) {
        nextChoir.remove(playerId);
    }

    public static void clearAll() {
        nextChoir.clear();
    }
}
