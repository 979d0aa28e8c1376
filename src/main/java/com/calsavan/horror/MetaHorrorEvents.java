/*
 * Produces fake-out effects for one player: a phantom boss bar, a fake death line, an action-bar
 * warning, XP and hunger drains, and a fake whisper. trigger currently runs the boss-bar flicker.
 * bossBarFlicker creates a bar and stores it in activeBars together with the server tick count.
 * tick, called for the player on each server tick, animates the bar's fill, name and colour as it
 * ages and removes it once it passes BAR_LIFETIME. cleanUp and clearAll tear bars down for one
 * player or for all players.
 */
package com.calsavan.horror;

import com.calsavan.CalsavanMod;
import com.calsavan.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;

/**
 * Meta-horror: phantom boss bars, fake death messages, random chat whispers,
 * and other effects that make the player question reality itself.
 */
public final class MetaHorrorEvents {

    /**
     * Private constructor; the class holds only static members and state.
     */
    private MetaHorrorEvents() {}

    /** Tracks a spawned boss bar with its creation tick for timed removal. */
    private record BossBarEntry(ServerBossEvent bar, long spawnTick) {}

    /**
     * Holds at most one bar per player UUID. An entry that is replaced must first have its player
     * removed from the old bar, or that bar would stay on screen.
     */
    private static final Map<UUID, BossBarEntry> activeBars = new HashMap<>();
    /**
     * tick removes the bar on the first call where age exceeds 80, so a bar at age 80 is still
     * shown and animated.
     */
    private static final int BAR_LIFETIME = 80; // 4 seconds
    private static final int BAR_COOLDOWN = 600;
    private static final Map<UUID, Long> lastFlickerTick = new HashMap<>();

    // ── Fake death messages ──────────────────────────────────────────────────

    private static final String[] DEATH_FORMATS = {
        "%s was slain by ???",
        "%s fell from a high place",
        "%s tried to swim in lava",
        "%s suffocated in a wall",
        "%s was killed by [Intentional Game Design]",
        "%s didn't want to live in the same world as ???",
        "%s was pricked to death",
        "%s withered away",
        "%s was squished too much",
        "%s was impaled by a stalagmite",
    };

    // ── Action bar warnings ──────────────────────────────────────────────────

    private static final Component[] ACTION_BAR_MESSAGES = {
        Component.literal("You are not alone.").withStyle(ChatFormatting.DARK_RED),
        Component.literal("Something is watching you.").withStyle(ChatFormatting.DARK_RED),
        Component.literal("Did you hear that?").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
        Component.literal("Turn around.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
        Component.literal("It knows you're here.").withStyle(ChatFormatting.DARK_RED),
        Component.literal("Run.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
        Component.literal("Don't move.").withStyle(ChatFormatting.DARK_RED),
        Component.literal("It's closer now.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
        Component.literal("Behind you.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
        Component.literal("Stop reading this.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.OBFUSCATED),
        Component.literal("I can hear you breathing.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
        Component.literal("It's inside the walls.").withStyle(ChatFormatting.DARK_RED),
    };

    // ── Fake whisper senders and messages ────────────────────────────────────

    private static final String[] FAKE_JOIN_NAMES = {
        "Player", "Steve", "Alex", "Herobrine", "????", "Observer", "Watcher", "Nobody",
    };

    /**
     * Picked independently of the sender name, so any of the 8 names can pair with any of these 8
     * messages.
     */
    private static final String[] FAKE_WHISPER_MESSAGES = {
        "are you there?", "behind you", "I found it", "don't go down there",
        "I'm stuck", "help", "where are you", "I can see your torch",
    };

    /**
     * Trigger a meta-horror event for a player (currently the boss bar flicker).
     */
    public static void trigger(ServerPlayer player, ServerLevel level) {
        // Uses the level's random source rather than a separate generator.
        RandomSource random = level.getRandom();
        bossBarFlicker(player, level, random);
    }

    // ── Individual meta-horror methods ───────────────────────────────────────

    /**
     * Sends a fake death message in gray text.
     */
    private static void fakeDeathMessage(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Uniform pick over the 10 formats. %s takes the player's name, giving for example "Steve
        // was pricked to death". The line is sent only to that player, not broadcast.
        String format = DEATH_FORMATS[random.nextInt(DEATH_FORMATS.length)];
        String message = String.format(format, player.getName().getString());

        player.sendSystemMessage(
            Component.literal(message).withStyle(ChatFormatting.GRAY)
        );

        CalsavanMod.LOGGER.debug("[Calsavan] Fake death message to {}: {}",
            player.getName().getString(), message);
    }

    /**
     * Displays a fleeting warning on the action bar.
     */
    private static void actionBarWarning(ServerPlayer player, ServerLevel level, RandomSource random) {
        // The styled components are shared static instances, reused on every call.
        Component message = ACTION_BAR_MESSAGES[random.nextInt(ACTION_BAR_MESSAGES.length)];
        player.displayClientMessage(message, true); // true = action bar

        level.playSound(null, player.blockPosition(),
            SoundEvents.NOTE_BLOCK_BASS.value(),
            SoundSource.AMBIENT,
            0.2f, 0.1f);

        CalsavanMod.LOGGER.debug("[Calsavan] Action bar warning to {}",
            player.getName().getString());
    }

    /**
     * Drains 1-3 XP levels from the player.
     */
    private static void xpDrain(ServerPlayer player, ServerLevel level, RandomSource random) {
        int currentLevels = player.experienceLevel;
        if (currentLevels <= 0) return;

        // Capped at the current level. With 2 levels and a roll of 3, the drain is 2 and the
        // player ends at level 0. The earlier return means nothing happens at 0 levels.
        int drain = Math.min(currentLevels, 1 + random.nextInt(3)); // 1-3 levels
        player.giveExperienceLevels(-drain);

        level.playSound(null, player.blockPosition(),
            SoundEvents.EXPERIENCE_ORB_PICKUP,
            SoundSource.PLAYERS,
            0.2f, 0.1f);

        CalsavanMod.LOGGER.debug("[Calsavan] Drained {} XP levels from {}",
            drain, player.getName().getString());
    }

    /**
     * Drains 2-5 hunger points from the player, never below 1.
     */
    private static void hungerDrain(ServerPlayer player, ServerLevel level, RandomSource random) {
        int currentFood = player.getFoodData().getFoodLevel();
        // At food 1 or below nothing happens, which keeps the floor of 1 set on the next lines.
        if (currentFood <= 1) return;

        int drain = 2 + random.nextInt(4); // 2-5 points
        // With food 4 and a roll of 5, food becomes max(1, -1) = 1. The logged drain is the rolled
        // 5, not the actual change of 3.
        int newLevel = Math.max(1, currentFood - drain);
        player.getFoodData().setFoodLevel(newLevel);

        level.playSound(null, player.blockPosition(),
            SoundEvents.PLAYER_BURP,
            SoundSource.PLAYERS,
            0.15f, 0.3f);

        CalsavanMod.LOGGER.debug("[Calsavan] Drained {} hunger from {} (now {})",
            drain, player.getName().getString(), newLevel);
    }

    /**
     * Sends a fake chat whisper from a non-existent entity.
     */
    private static void fakeWhisper(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Name and message are drawn independently from their two arrays.
        String name = FAKE_JOIN_NAMES[random.nextInt(FAKE_JOIN_NAMES.length)];
        String msg = FAKE_WHISPER_MESSAGES[random.nextInt(FAKE_WHISPER_MESSAGES.length)];

        player.sendSystemMessage(
            Component.literal(name + " whispers to you: " + msg)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)
        );

        level.playSound(null, player.blockPosition(),
            ModSounds.CREEPY_GIRL.get(),
            SoundSource.AMBIENT,
            0.15f, 0.8f);

        CalsavanMod.LOGGER.debug("[Calsavan] Fake whisper from {} to {}",
            name, player.getName().getString());
    }

    /**
     * Shows a phantom boss bar with corrupted text that lasts ~4 seconds.
     * Any bar already shown to the player is replaced.
     */
    private static void bossBarFlicker(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Remove any existing bar for this player immediately
        BossBarEntry existing = activeBars.remove(player.getUUID());
        if (existing != null) {
            // The old bar is detached from the player before the new one is created, so two
            // phantom bars never overlap.
            existing.bar.removePlayer(player);
        }

        ServerBossEvent bar = new ServerBossEvent(
            Component.literal("???").withStyle(ChatFormatting.DARK_RED, ChatFormatting.OBFUSCATED),
            BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS
        );
        bar.setProgress(1.0f);
        // Also darkens the player's view for as long as the bar is shown.
        bar.setDarkenScreen(true);
        bar.addPlayer(player);
        // The creation time comes from the server tick counter, and tick measures age against the
        // same counter.
        activeBars.put(player.getUUID(), new BossBarEntry(bar, level.getServer().getTickCount()));

        level.playSound(null, player.blockPosition(),
            SoundEvents.NOTE_BLOCK_BASS.value(),
            SoundSource.AMBIENT,
            0.3f, 0.1f);

        CalsavanMod.LOGGER.debug("[Calsavan] Boss bar flicker for {}",
            player.getName().getString());
    }

    /**
     * Called each server tick to glitch active boss bars — flicker fill, randomise name text.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        BossBarEntry entry = activeBars.get(id);
        if (entry == null) return;

        // Age in server ticks since the bar was created.
        long age = level.getServer().getTickCount() - entry.spawnTick;
        RandomSource random = level.getRandom();

        // Bar has expired — remove it immediately instead of waiting for cleanUp()
        if (age > BAR_LIFETIME) {
            // Removing the entry drops the last reference kept here. cleanUp and clearAll then
            // have nothing left to do for this player.
            entry.bar.removePlayer(player);
            activeBars.remove(id);
            return;
        }

        // Flicker the fill progress
        float baseProgress = 1f - (float) age / BAR_LIFETIME;
        // On about a quarter of ticks the fill jumps to a random value. Otherwise it drains in a
        // line, for example 1 - 20/80 = 0.75 at age 20. The 0.01 floor means age 80 shows 0.01
        // rather than an empty bar.
        if (random.nextFloat() < 0.25f) {
            entry.bar.setProgress(Math.max(0.01f, random.nextFloat()));
        } else {
            entry.bar.setProgress(Math.max(0.01f, baseProgress));
        }

        // Randomly corrupt the boss bar name
        if (age % 15 == 0 && random.nextFloat() < 0.3f) {
            String[] reveals = {"???", "...", "BEHIND YOU", "RUN", "IT SEES YOU", "HELP", "TOO LATE"};
            String text = reveals[random.nextInt(reveals.length)];
            entry.bar.setName(Component.literal(text).withStyle(ChatFormatting.DARK_RED));
        } else if (age % 15 == 3) {
            entry.bar.setName(
                Component.literal("???").withStyle(ChatFormatting.DARK_RED, ChatFormatting.OBFUSCATED));
        }

        // Occasionally change bar colour
        if (random.nextFloat() < 0.1f) {
            // Rolled every tick at 10%. RED is among the choices, so a roll can leave the colour
            // unchanged.
            BossEvent.BossBarColor[] colors = {BossEvent.BossBarColor.RED, BossEvent.BossBarColor.PURPLE, BossEvent.BossBarColor.WHITE};
            entry.bar.setColor(colors[random.nextInt(colors.length)]);
        }
    }

    /**
     * removeAllPlayers needs no ServerPlayer, so this works after the player has already left.
     */
    public static void cleanUp(UUID playerId) {
        BossBarEntry entry = activeBars.remove(playerId);
        if (entry != null) entry.bar.removeAllPlayers();
    }

    /**
     * Detaches every player from every stored bar before clearing the map, so no client keeps a
     * bar that the server no longer tracks.
     */
    public static void clearAll() {
        activeBars.values().forEach(e -> e.bar.removeAllPlayers());
        activeBars.clear();
    }
}
