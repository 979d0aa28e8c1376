/*
 * Sends short, italic, story-stage-dependent chat lines, each with a quiet chime, at a few calm
 * moments: login, a block-building milestone, sunrise and gazing at a clear night sky. Event
 * handlers cover login, logout and block placement, while the caller drives the dawn and sky
 * checks through tick for each player. One-time moments are remembered in the player's
 * "PlayerPersisted" compound, so they survive relogging, and the dawn and sky flags carry the
 * stage name so each stage can fire them again. Short-lived per-player state lives in static
 * UUID-keyed collections, which logout clears.
 */
package com.calsavan.horror;

import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Handles quiet, stage-dependent story messages for these moments:
 *
 *   1. Dawn       — first sunrise per stage
 *   2. Night sky  — first time looking up at the stars per stage
 *   3. Login      — one message per session on world join
 *   4. Built      — player places 50+ blocks for the first time
 *
 * Dawn, night sky and built moments are remembered in PersistentData keys.
 */
public final class QuietMomentsHandler {

    /**
     * Holds only static state and static handlers, so it is never instantiated.
     */
    private QuietMomentsHandler() {}

    /**
     * Each prefix is joined with StoryStage.name(), giving one flag per stage, for example
     * "calsavan_dawn_DESCENT".
     */
    private static final String NBT_DAWN_PREFIX      = "calsavan_dawn_";
    private static final String NBT_NIGHTSKY_PREFIX  = "calsavan_nightsky_";
    private static final String NBT_BUILT_SOMETHING  = "calsavan_built_something";
    private static final String NBT_BLOCK_COUNT      = "calsavan_block_count";
    private static final String NBT_WP_PEAK          = "calsavan_wp_peak_reached";

    /**
     * Placements counted toward the one-time built message, which fires on the placement that
     * brings the stored count to this value.
     */
    private static final int BLOCK_THRESHOLD = 50;

    // Track which players have received their login message this session
    private static final Set<UUID> loginMessageSent = new HashSet<>();

    // Track last day time per player to detect sunrise
    private static final Map<UUID, Long> lastDayTime = new HashMap<>();

    // Count of consecutive checks the player has spent looking up at the night sky
    private static final Map<UUID, Integer> skygazeTicks = new HashMap<>();

    // =====================================================================
    // LOGIN MESSAGE
    // =====================================================================

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled, since the messages and persisted data live on the
        // server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UUID id = player.getUUID();
        // The set is cleared only on logout, so a second login event in the same session without a
        // logout between them gets no message.
        if (loginMessageSent.contains(id)) return;
        loginMessageSent.add(id);

        StoryStage stage = StoryProgressManager.getStage(player);
        // A switch expression over the enum must cover every constant to compile, so a new
        // StoryStage needs a case here and in each switch below.
        String msg = switch (stage) {
            case DENIAL     -> "you got here. that's something.";
            case INTRUSION  -> "you came back.";
            case DESCENT    -> "still here.";
            case DEFIANCE   -> "you're still in it.";
            case UNRAVELING -> "you came back to this.";
            case DESPAIR    -> "you came back.";
            case REVELATION -> "something is different now.";
            case RESOLVED   -> "welcome back. you made it.";
        };

        final String finalMsg = msg;
        // Blank lines before and after set the line apart from surrounding chat, as every message
        // in this class does.
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal(finalMsg)
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops this session's login mark so the next login greets again, and clears the dawn and
        // gaze state held in memory.
        UUID id = event.getEntity().getUUID();
        loginMessageSent.remove(id);
        cleanUp(id);
        // Also clean up void whisper state on logout
        VoidWhisperHandler.onPlayerLeave(id);
    }

    // =====================================================================
    // BUILT SOMETHING — triggered via BlockEvent.EntityPlaceEvent
    // =====================================================================

    @SubscribeEvent
    public static void onBlockPlace(PlayerEvent.HarvestCheck event) {
        // Not used — see onBlockPlaced below
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Placements by non-players or client-side entities are not counted.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        StoryStage stage = StoryProgressManager.getStage(player);
        if (stage == StoryStage.RESOLVED) return; // no longer counts once resolved

        // getCompound returns a fresh, unattached empty tag when the key is absent, so the
        // write-back below is what makes the first count persist.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        if (persisted.getBoolean(NBT_BUILT_SOMETHING)) return; // already fired

        // getInt yields 0 for a missing key, so the first counted placement stores 1. The count
        // keeps growing across stages and stops only when the flag is set.
        int count = persisted.getInt(NBT_BLOCK_COUNT) + 1;
        persisted.putInt(NBT_BLOCK_COUNT, count);
        player.getPersistentData().put("PlayerPersisted", persisted);

        // With 49 stored, the next placement makes the count 50 and fires once, because the flag
        // then short-circuits every later call.
        if (count >= BLOCK_THRESHOLD) {
            persisted.putBoolean(NBT_BUILT_SOMETHING, true);
            player.getPersistentData().put("PlayerPersisted", persisted);
            triggerBuiltSomething(player);
        }
    }

    /**
     * The stage is read again here and picks a pool of alternative line sets, one of which is sent
     * whole.
     */
    private static void triggerBuiltSomething(ServerPlayer player) {
        StoryStage stage = StoryProgressManager.getStage(player);

        String[][] lineOptions = switch (stage) {
            case DENIAL, INTRUSION -> new String[][]{
                {"you built something.", "that's how it starts."},
                {"piece by piece.", "you're making something."}
            };

            case DESCENT, DEFIANCE -> new String[][]{
                {"you built something.", "even when everything felt like this.", "that counts."},
                {"something exists now that didn't before.", "you made it."}
            };

            case UNRAVELING, DESPAIR -> new String[][]{
                {"you built something.", "even when everything felt like this.", "that counts."},
                {"in the middle of all of this,", "you made something.", "hold onto that."},
                {"you kept building.", "i don't know if you noticed.", "but it matters."}
            };

            case REVELATION, RESOLVED -> new String[][]{
                {"you built something.", "the way you always did.", "even when it was hard."}
            };
        };

        // nextInt(length) picks one set uniformly, so a one-entry pool such as the
        // REVELATION/RESOLVED one always gives the same lines.
        String[] lines = lineOptions[player.getRandom().nextInt(lineOptions.length)];

        ServerLevel level = player.serverLevel();
        // The pitch lands in [0.8, 1.0), lower than the dawn chime, at a quiet ambient volume.
        level.playSound(null, player.blockPosition(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT,
            0.25f, 0.8f + level.getRandom().nextFloat() * 0.2f);

        player.sendSystemMessage(Component.empty());
        for (String line : lines) {
            player.sendSystemMessage(Component.literal(line)
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        player.sendSystemMessage(Component.empty());
    }

    // =====================================================================
    // DAWN
    // =====================================================================

    /**
     * Runs the dawn and night sky checks; only active in the overworld.
     */
    public static void tick(ServerPlayer player, ServerLevel level, long gameTick) {
        // Leaving the overworld resets the gaze streak so it cannot span dimensions. lastDayTime
        // is kept, so dawn detection resumes from the last overworld sample.
        if (level.dimension() != Level.OVERWORLD) {
            skygazeTicks.remove(player.getUUID());
            return;
        }
        tickDawn(player, level, gameTick);
        tickNightSky(player, level, gameTick);
    }

    /**
     * Detects sunrise by comparing this sample with the one stored for the player on the previous
     * call.
     */
    private static void tickDawn(ServerPlayer player, ServerLevel level, long gameTick) {
        UUID id = player.getUUID();
        // Day time keeps counting past 24000, so the modulo reduces it to a position within the
        // current day.
        long dayTime = level.getDayTime() % 24000L;
        // put returns the earlier sample, which is null on a player's first call, so a player who
        // has just joined never triggers dawn.
        Long prev = lastDayTime.put(id, dayTime);

        // Sunrise crossed: dayTime wrapped from high (~23000) to low (~100)
        if (prev != null && prev >= 20000L && dayTime <= 500L) {
            StoryStage stage = StoryProgressManager.getStage(player);
            // Keyed by stage, so each stage fires its dawn message at most once per player.
            String nbtKey = NBT_DAWN_PREFIX + stage.name();
            CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
            if (persisted.getBoolean(nbtKey)) return; // already fired this stage

            // The flag is stored before the message is sent, so even repeated crossings within a
            // stage cannot fire it twice.
            persisted.putBoolean(nbtKey, true);
            player.getPersistentData().put("PlayerPersisted", persisted);
            triggerDawnMessage(player, level, stage);
        }
    }

    /**
     * Picks a stage-specific pool of line sets and colours the later stages differently.
     */
    private static void triggerDawnMessage(ServerPlayer player, ServerLevel level, StoryStage stage) {
        String[][] lineOptions = switch (stage) {
            case DENIAL     -> new String[][]{
                {"the first morning.", "you made it through."},
                {"dawn.", "you're still here."}
            };
            case INTRUSION  -> new String[][]{
                {"dawn came.", "even after a night like that."},
                {"you survived the night.", "that's not nothing."},
                {"the dark ended.", "it does that."}
            };
            case DESCENT    -> new String[][]{
                {"you surfaced.", "the light is still there."},
                {"morning.", "you came back up."},
                {"dawn.", "deeper than yesterday but still here."}
            };
            case DEFIANCE   -> new String[][]{
                {"morning.", "you're still fighting."},
                {"another day.", "you kept going."},
                {"dawn came.", "and you're still in it."}
            };
            case UNRAVELING -> new String[][]{
                {"dawn came.", "you couldn't have been sure it would."},
                {"the night ended.", "it always does.", "it's hard to remember that in the dark."},
                {"morning.", "the things that felt certain last night are less certain now."}
            };
            case DESPAIR    -> new String[][]{
                {"the sun came up.", "you're still here.", "those two things are related."},
                {"dawn.", "you made it through another one.", "don't underestimate that."},
                {"morning light.", "you're in it.", "that took something."}
            };
            case REVELATION -> new String[][]{
                {"the light looks different now.", "it always did.", "you just couldn't see it."},
                {"dawn.", "you know what you did to get here."}
            };
            case RESOLVED   -> new String[][]{
                {"another day.", "you know what that means now."},
                {"morning.", "and you're okay.", "really okay."}
            };
        };

        // Uniform choice among the stage's alternative line sets.
        String[] chosen = lineOptions[level.getRandom().nextInt(lineOptions.length)];

        // The pitch is in [1.1, 1.25), the brightest of the three chimes.
        level.playSound(null, player.blockPosition(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT,
            0.3f, 1.1f + level.getRandom().nextFloat() * 0.15f);

        // REVELATION and RESOLVED lines show in aqua, and every earlier stage in gray.
        ChatFormatting col = (stage == StoryStage.RESOLVED || stage == StoryStage.REVELATION)
            ? ChatFormatting.AQUA : ChatFormatting.GRAY;

        player.sendSystemMessage(Component.empty());
        for (String line : chosen) {
            player.sendSystemMessage(Component.literal(line)
                .withStyle(col, ChatFormatting.ITALIC));
        }
        player.sendSystemMessage(Component.empty());
    }

    // =====================================================================
    // NIGHT SKY — checks if player is looking up on a clear night
    // =====================================================================

    private static void tickNightSky(ServerPlayer player, ServerLevel level, long gameTick) {
        UUID id = player.getUUID();
        long dayTime = level.getDayTime() % 24000L;
        // Night here is strictly between 12500 and 23500. That range overlaps the dawn window's
        // lower bound of 20000 but not its wrap to 0..500.
        boolean isNight = dayTime > 12500L && dayTime < 23500L;

        // Day, rain or thunder breaks any gaze streak, so the three looks must all happen on a
        // clear night.
        if (!isNight || level.isRaining() || level.isThundering()) {
            skygazeTicks.remove(id);
            return;
        }

        StoryStage stage = StoryProgressManager.getStage(player);
        String nbtKey = NBT_NIGHTSKY_PREFIX + stage.name();
        // Once this stage's sky flag is set, the streak is dropped and nothing more is checked
        // until the stage changes.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        if (persisted.getBoolean(nbtKey)) {
            skygazeTicks.remove(id);
            return;
        }

        // Check if player is looking up (pitch < -70 degrees)
        if (player.getXRot() < -70.0f) {
            // For example, three calls in a row with pitch below -70 store 1, then 2, and the
            // third reaches 3 and fires. Any call with the head lower resets the count to nothing.
            int ticks = skygazeTicks.getOrDefault(id, 0) + 1;
            if (ticks >= 3) { // 3 consecutive checks of looking up = intentional gaze
                skygazeTicks.remove(id);
                // The flag is saved before the message so the moment fires only once per stage.
                persisted.putBoolean(nbtKey, true);
                player.getPersistentData().put("PlayerPersisted", persisted);
                triggerNightSkyMessage(player, level, stage);
            } else {
                skygazeTicks.put(id, ticks);
            }
        } else {
            skygazeTicks.remove(id);
        }
    }

    /**
     * Same pattern as the dawn message, but with its own pools and a three-way colour choice.
     */
    private static void triggerNightSkyMessage(ServerPlayer player, ServerLevel level, StoryStage stage) {
        String[][] lineOptions = switch (stage) {
            case DENIAL     -> new String[][]{
                {"it's bigger than you thought."},
                {"the sky goes a long way.", "you are very small.", "in a nice way."}
            };
            case INTRUSION  -> new String[][]{
                {"it's very quiet up there.", "nothing watches you from there."},
                {"there's a lot of space.", "whatever is following you", "can't reach that far."}
            };
            case DESCENT    -> new String[][]{
                {"there's a lot of space between those.", "you can breathe in all that space."},
                {"the stars don't know about the caves.", "the dark down here and the dark up there",
                 "are different kinds of dark."}
            };
            case DEFIANCE   -> new String[][]{
                {"it's still there.", "even when everything else isn't."},
                {"the stars keep showing up.", "every night,", "without being asked."}
            };
            case UNRAVELING -> new String[][]{
                {"it doesn't know about any of this.", "and that is, somehow, a relief."},
                {"you are very small.", "the things that feel infinite aren't.", "only this is."}
            };
            case DESPAIR    -> new String[][]{
                {"those lights have been there a very long time.",
                 "longer than whatever is hurting you now.", "not to diminish it.",
                 "just — you're still here."},
                {"the universe doesn't know you're suffering.", "it just keeps going.", "so can you."}
            };
            case REVELATION -> new String[][]{
                {"you can see more now.", "you always could.", "you just had to get through first."},
                {"the sky looks the same as it always did.", "but you're different.", "notice that."}
            };
            case RESOLVED   -> new String[][]{
                {"you made it to a night you could just look up.",
                 "remember when that wasn't possible."},
                {"it's just beautiful.", "you're allowed to think that again."}
            };
        };

        String[] chosen = lineOptions[level.getRandom().nextInt(lineOptions.length)];

        // The pitch is in [0.6, 0.8), the lowest chime of the three moments.
        level.playSound(null, player.blockPosition(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT,
            0.2f, 0.6f + level.getRandom().nextFloat() * 0.2f);

        // The darkest stages get dark gray, REVELATION and RESOLVED get aqua, and DENIAL through
        // DEFIANCE fall to gray.
        ChatFormatting col = switch (stage) {
            case DESPAIR, UNRAVELING -> ChatFormatting.DARK_GRAY;
            case REVELATION, RESOLVED -> ChatFormatting.AQUA;
            default -> ChatFormatting.GRAY;
        };

        player.sendSystemMessage(Component.empty());
        for (String line : chosen) {
            player.sendSystemMessage(Component.literal(line)
                .withStyle(col, ChatFormatting.ITALIC));
        }
        player.sendSystemMessage(Component.empty());
    }

    /**
     * Clears only the dawn and gaze state kept in memory. Persisted flags, the block count and the
     * login set are untouched.
     */
    public static void cleanUp(UUID id) {
        lastDayTime.remove(id);
        skygazeTicks.remove(id);
    }
}
