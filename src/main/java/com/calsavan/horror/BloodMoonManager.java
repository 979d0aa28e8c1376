package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.network.BloodMoonPayload;
import com.calsavan.story.ChoiceEventTriggers;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Manages the Blood Moon event ("the Dark") with a configurable foreshadowing window.
 * Shortly before night begins, there's a random chance the Blood Moon will occur.
 * If it does, players receive a warning and a countdown to find shelter
 * before the full horror kicks in. While it is active, the speed and
 * willpower drain multipliers are raised.
 */
public final class BloodMoonManager {

    private BloodMoonManager() {}

    /** Whether the Blood Moon is currently active. */
    private static boolean bloodMoonActive = false;

    /** The night we checked already (avoid multiple rolls per night). */
    private static boolean checkedTonight = false;

    /** Pending blood moon start (warning given, countdown running). */
    private static boolean pendingStart = false;

    /** Server tick at which the blood moon will fully start. */
    private static long startAtGameTick = -1;

    /** Ticks of darkness-warning before the Blood Moon begins. Configurable. */
    private static int warningTicks() { return Config.darkWarningSecs * 20; }
    /**
     * A position within the day, from 0 to 23999, compared with getDayTime() % 24000.
     */
    private static final int NIGHT_START = 13000;
    private static final int NIGHT_END = 23000;

    /** Returns whether the Blood Moon is active right now. */
    public static boolean isBloodMoonActive() {
        return bloodMoonActive;
    }

    /** Returns the mob speed multiplier for Blood Moon (3x). */
    public static float getSpeedMultiplier() {
        // Returns 1 when inactive, so callers can multiply by the result unconditionally.
        return bloodMoonActive ? 3.0f : 1.0f;
    }

    /**
     * Force a Blood Moon to start.
     * Bypasses the natural random roll.
     */
    public static void forceStart(ServerLevel world) {
        // Without this guard, a repeated call would restart the countdown and send a second
        // warning.
        if (bloodMoonActive || pendingStart) return; // already happening
        pendingStart = true;
        startAtGameTick = world.getServer().getTickCount() + warningTicks();
        sendWarning(world);
    }

    /**
     * Force the Blood Moon to end immediately.
     */
    public static void forceStop(ServerLevel world) {
        // Clearing the pending start first stops tick() from starting a Blood Moon right after the
        // stop. checkedTonight is left set, so the same night is not rolled again.
        pendingStart = false;
        startAtGameTick = -1;
        if (bloodMoonActive) {
            endBloodMoon(world);
        }
    }

    /**
     * Returns the current willpower drain multiplier during Blood Moon (doubled).
     */
    public static float getWillpowerDrainMultiplier() {
        // Returns 1 when inactive, so callers can multiply by the result unconditionally.
        return bloodMoonActive ? 2.0f : 1.0f;
    }

    /**
     * Called every server tick from the overworld.
     * Handles Blood Moon rolling at night, the warning countdown, and active effects.
     */
    public static void tick(ServerLevel overworld) {
        if (!Config.bloodMoonEnabled) return;

        // getDayTime keeps counting across days, so the remainder gives the position within the
        // current day, from 0 to 23999.
        long dayTime = overworld.getDayTime() % 24000;
        RandomSource random = overworld.getRandom();
        int warnTicks = warningTicks();
        // The roll is placed so the countdown ends at nightfall. For example, darkWarningSecs = 30
        // gives 600 ticks, so the roll happens at day time 12400 and the start falls 600 ticks
        // later.
        int warnDaytime = NIGHT_START - warnTicks;

        // Roll shortly before nightfall (once per night)
        if (dayTime >= warnDaytime && dayTime < warnDaytime + 20 && !checkedTonight && !bloodMoonActive) {
            checkedTonight = true;
            if (random.nextFloat() < Config.darkChance) {
                pendingStart = true;
                // The countdown runs on the server tick count, not on day time, so changing the
                // time of day does not shorten or stretch it.
                startAtGameTick = overworld.getServer().getTickCount() + warnTicks;
                sendWarning(overworld);
            }
        }

        // Check if pending blood moon should now START (dramatic moment)
        if (pendingStart && !bloodMoonActive) {
            long ticksRemaining = startAtGameTick - overworld.getServer().getTickCount();
            if (ticksRemaining <= 0) {
                pendingStart = false;
                startBloodMoon(overworld);
            } else if (ticksRemaining % 20 == 0) {
                // Show countdown in action bar every second
                int secsLeft = (int) (ticksRemaining / 20);
                for (var player : overworld.getServer().getPlayerList().getPlayers()) {
                    if (player.level().dimension() != Level.OVERWORLD) continue;
                    player.displayClientMessage(
                            Component.literal("☠ The Dark arrives in §c" + secsLeft + "s§r ☠")
                                    .withStyle(ChatFormatting.DARK_RED),
                            true // action bar
                    );
                }
            }
        }

        // End Blood Moon at dawn
        if (bloodMoonActive && overworld.isDay()) {
            endBloodMoon(overworld);
        }

        // Reset for next night
        if (dayTime >= 6000 && dayTime < 6020) {
            checkedTonight = false;
            pendingStart = false;
            startAtGameTick = -1;
        }

        // Apply effects if active
        if (bloodMoonActive) {
            tickBloodMoonEffects(overworld, random);
        }
    }

    private static final String[] WARNING_LINES = {
        "Get to shelter... the Dark approaches.",
        "Something is coming. Find the light.",
        "The darkness stirs at the edge of the world.",
        "You feel it before you see it... run.",
        "The sky is wrong tonight. Hide."
    };

    /**
     * Sends the warning message to all overworld players.
     * This is the dramatic foreshadow — a moment of weight.
     */
    private static void sendWarning(ServerLevel level) {
        RandomSource random = level.getRandom();
        String line = WARNING_LINES[random.nextInt(WARNING_LINES.length)];
        for (var player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level().dimension() != Level.OVERWORLD) continue;
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(
                    Component.literal("☠ " + line + " ☠")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
            player.sendSystemMessage(Component.empty());
            level.playSound(null, player.blockPosition(),
                    SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.AMBIENT, 0.4f, 0.4f);
        }
    }

    private static void startBloodMoon(ServerLevel level) {
        bloodMoonActive = true;
        // The payload goes to every player, including those in other dimensions, while the
        // messages and effects below reach only overworld players.
        PacketDistributor.sendToAllPlayers(new BloodMoonPayload(true));
        for (var player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level().dimension() != Level.OVERWORLD) continue; // overworld only
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(
                    Component.literal("☽ The Dark descends... ☽")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            player.sendSystemMessage(
                    Component.literal("Something terrible stirs tonight.")
                            .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
            player.sendSystemMessage(Component.empty());
            level.playSound(null, player.blockPosition(),
                    SoundEvents.WITHER_SPAWN, SoundSource.AMBIENT, 0.6f, 0.3f);
            level.playSound(null, player.blockPosition(),
                    SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.AMBIENT, 0.5f, 0.5f);
            // An existing Darkness effect is left untouched. A new one lasts 100 ticks (5s).
            if (!player.hasEffect(MobEffects.DARKNESS)) {
                player.addEffect(new MobEffectInstance(
                        MobEffects.DARKNESS, 100, 0, false, false, false));
            }
            // Big willpower drain at Blood Moon start
            WillpowerManager.drainWillpower(player, 10.0f);
            // Story: The Dark has started
            ChoiceEventTriggers.triggerDarkEvent(player);
        }
        CalsavanMod.LOGGER.info("[Calsavan] ☽ THE DARK HAS STARTED");
    }

    private static void endBloodMoon(ServerLevel level) {
        bloodMoonActive = false;
        PacketDistributor.sendToAllPlayers(new BloodMoonPayload(false));
        for (var player : level.getServer().getPlayerList().getPlayers()) {
            // This runs before the dimension filter, so players who left the overworld during the
            // Blood Moon also lose their Dark state.
            StalkerAmbientSpawner.clearDarkState(player.getUUID());
            if (player.level().dimension() != Level.OVERWORLD) continue; // overworld only
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(
                    Component.literal("☀ The Dark recedes... dawn breaks. ☀")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            player.sendSystemMessage(
                    Component.literal("You survived the night.")
                            .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC));
            player.sendSystemMessage(Component.empty());
            WillpowerManager.addWillpower(player, 15.0f); // Dawn willpower replenish
            // Complete blood moon survivor advancement
            AdvancementHolder adv = level.getServer().getAdvancements()
                    .get(ResourceLocation.fromNamespaceAndPath("calsavan", "blood_moon_survivor"));
            // get returns null when no advancement with this id is loaded, and then nothing is
            // awarded.
            if (adv != null) {
                AdvancementProgress progress = player.getAdvancements().getOrStartProgress(adv);
                // Awarding every remaining criterion completes the advancement whatever criteria
                // its definition lists.
                for (String criterion : progress.getRemainingCriteria()) {
                    player.getAdvancements().award(adv, criterion);
                }
            }
        }
        CalsavanMod.LOGGER.info("[Calsavan] ☀ The Dark has ended");
    }

    private static void tickBloodMoonEffects(ServerLevel level, RandomSource random) {
        long gameTick = level.getServer().getTickCount();
        for (var player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level().dimension() != Level.OVERWORLD) continue; // overworld only
            // Darkness flare every 30s
            if (gameTick % 600 == 0 && !player.hasEffect(MobEffects.DARKNESS)) {
                player.addEffect(new MobEffectInstance(
                        MobEffects.DARKNESS, 60, 0, false, false, false));
            }
            // Action bar reminder
            if (gameTick % 200 == 0) {
                player.displayClientMessage(
                        Component.literal("☽ The Dark ☽")
                                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                        true // action bar
                );
            }
            // Dark Stalkers
            StalkerAmbientSpawner.tickDarkStalker(player, (ServerLevel) player.level());
        }
    }

    /**
     * Clears all blood moon state.
     */
    public static void clearAll() {
        // Only the flags are reset here. No payload is sent and no end messages or rewards are
        // given, unlike endBloodMoon.
        bloodMoonActive = false;
        checkedTonight = false;
        pendingStart = false;
        startAtGameTick = -1;
    }
}
