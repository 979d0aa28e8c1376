package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;
import com.calsavan.story.UnsentLettersHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * The Willpower system.
 *
 * Each player has a willpower value (0-100). The world tries to drain it.
 * Staying safe and healthy slowly restores it.
 *
 * At 80+ (Calm): normal event speed, optional small bonuses.
 * At 50-79 (Uneasy): horror events run 1.5x faster.
 * At 25-49 (Paranoid): events run 2x faster, occasional confusion.
 * At 0-24 (Broken): events run 3x faster, constant slowness and darkness pulses.
 *
 * When an event successfully hits the player, willpower takes a configured hit.
 *
 * Willpower also drains passively in dangerous conditions:
 * - Underground / no light
 * - While hungry
 * - During blood moon
 * - In the Nether and The End
 *
 * And restores when:
 * - Standing in daylight
 * - Eating
 * - Sleeping
 * - Holding a flower
 */
public final class WillpowerManager {

    /**
     * Static-only holder; all state lives in the per-player maps below.
     */
    private WillpowerManager() {}

    /**
     * Willpower cache keyed by player UUID. An entry stays until cleanUp removes it, so NBT is
     * read at most once per entry.
     */
    private static final Map<UUID, Float> playerWillpower = new HashMap<>();

    // ── Tuning knobs ──────────────────────────────────

    // Thresholds
    public static final float MAX_WILLPOWER = 100f;
    public static final float THRESHOLD_CALM = 80f;
    public static final float THRESHOLD_UNEASY = 50f;
    public static final float THRESHOLD_PARANOID = 25f;

    // Passive drain (per second, these get applied via tick)
    private static final float DRAIN_UNDERGROUND = 0.04f;   // per second (~1/25s each)
    private static final float DRAIN_DEEP = 0.08f;          // per second below y=0 (~1/12s each)
    private static final float DRAIN_HUNGER = 0.03f;        // per second while starving

    // Restores above this threshold get cut in half
    private static final float DIMINISHING_THRESHOLD = 70f;

    // Passive restore (per second)
    private static final float RESTORE_LIGHT = 0.05f;       // bright light nearby
    private static final float RESTORE_SURFACE = 0.04f;     // open sky
    private static final float RESTORE_FLOWER = 0.03f;      // holding flower

    // Wither Rose drain + Golden armor restore (per second)
    private static final float DRAIN_WITHER_ROSE = 0.10f;              // per second while held
    private static final float RESTORE_GOLDEN_ARMOR = 0.06f;

    // Tick interval: we apply changes every N ticks
    private static final int UPDATE_INTERVAL = 20;       // once per second
    private static final int DISPLAY_INTERVAL = 400;    // update display every ~20s

    // ── Tiers ─────────────────────────────────────────

    public static final int TIER_CALM     = 0;
    public static final int TIER_UNEASY   = 1;
    public static final int TIER_PARANOID = 2;
    public static final int TIER_BROKEN   = 3;

    // ── Config-backed tuning values ───────────────────────────────────────────

    // These read from Config at call time so the server config values are always used.
    private static float drainDarknessMax()    { return Config.willpowerDrainDarkness; }
    private static float drainEvent()           { return Config.willpowerDrainEvent; }
    private static float drainNight()           { return Config.willpowerDrainNight; }
    private static float drainBloodMoon()       { return Config.willpowerDrainBloodMoon; }
    private static float restoreSunlight()      { return Config.willpowerRestoreSunlight; }
    private static float restoreEating()        { return Config.willpowerRestoreEat; }
    private static float restoreSleep()         { return Config.willpowerRestoreSleep; }

    // ── Access ────────────────────────────────────────

    /** Get current willpower for a player. Cached; falls back to persistent NBT or the configured default. */
    public static float getWillpower(ServerPlayer player) {
        // The first read fills the cache from NBT or the configured default. Later reads never go
        // back to NBT while the entry exists.
        Float cached = playerWillpower.get(player.getUUID());
        if (cached != null) return cached;

        CompoundTag nbt = player.getPersistentData().getCompound("PlayerPersisted");
        float loaded = nbt.contains("calsavan_willpower")
                ? nbt.getFloat("calsavan_willpower")
                : Config.willpowerDefault;

        playerWillpower.put(player.getUUID(), loaded);
        return loaded;
    }

    /** Add or remove willpower. Clamped to 0-100. */
    public static void addWillpower(ServerPlayer player, float amount) {
        float current = getWillpower(player);
        // Clamped here and again in setWillpower. Example: 98 + 5 stores 100, and 3 - 5 stores 0.
        float updated = Math.max(0f, Math.min(MAX_WILLPOWER, current + amount));
        setWillpower(player, updated);
    }

    /** Drain willpower by a specific amount (triggered by events). */
    public static void drainWillpower(ServerPlayer player, float amount) {
        // The resolved story stage stops any further drain
        if (StoryProgressManager.getStage(player) == StoryStage.RESOLVED) return;
        // Diminishing recovery handled in updateWillpower, not here
        float current = getWillpower(player);
        // May go negative before the call; setWillpower clamps it to 0.
        setWillpower(player, current - amount);
    }

    /**
     * Force-set willpower directly without passing through calculation rules.
     * Only updates the in-memory value; nothing is written to NBT.
     */
    public static void forceSetWillpower(ServerPlayer player, float value) {
        // Clamps like setWillpower, but only the cache changes. The stored NBT value stays as it
        // was until the next setWillpower call.
        playerWillpower.put(player.getUUID(), Math.max(0f, Math.min(MAX_WILLPOWER, value)));
    }

    /** Called when Calsavan successfully hits the player with an event. */
    public static void onHorrorEvent(ServerPlayer player) {
        float severity = drainEvent();
        drainWillpower(player, severity);
    }

    /** Called on eating. */
    public static void onEat(ServerPlayer player) {
        addWillpower(player, restoreEating());
    }

    /** Called on sleeping. */
    public static void onSleep(ServerPlayer player) {
        addWillpower(player, restoreSleep());

        String[] mornings = {
            "You slept. That matters more than you think.",
            "The morning is still here. So are you.",
            "I made it through another day.",
            "Rest is not weakness. You needed that.",
            "Something in you is lighter than yesterday.",
            "Maybe just a little longer",
            "I don't want to get up",
            "I wish I could stay in bed forever",
            "The world can wait. Just a little longer.",
            "I dreamed of a better place. Maybe it's still out there.",
            "Today is a new day. Maybe it will be better.",
            "Am I okay? I don't know. But maybe that's okay for now.",
        };
        String msg = mornings[player.getRandom().nextInt(mornings.length)];
        player.displayClientMessage(
            Component.literal("☀ " + msg + " ☀")
                .withStyle(net.minecraft.ChatFormatting.GREEN), false);
    }

    /** Called on death. Willpower is fully reset. */
    public static void onDeath(ServerPlayer player) {
        // Read before the reset so the log line can show the pre-death value.
        float current = getWillpower(player);
        forceSetWillpower(player, MAX_WILLPOWER);  // always full reset on death, no exceptions

        // Reset tracking state
        pendingRelapse.remove(player.getUUID());

        // Death resets compassion streak
        CompassionStreakHandler.onDeath(player);

        com.calsavan.CalsavanMod.LOGGER.debug(
            "[Calsavan] {} died — willpower {} → {} (full reset)",
            player.getName().getString(), current, MAX_WILLPOWER);
    }

    // ── Query ─────────────────────────────────────────

    /** Returns horror event speed multiplier based on willpower. */
    public static float getSpeedMultiplier(ServerPlayer player) {
        // Lower bounds are inclusive: 80 is Calm, 79.99 is Uneasy, 25 is Paranoid. getTierName,
        // getTier and displayWillpower use the same cut-offs and must stay in step with this.
        float wp = getWillpower(player);
        if (wp >= THRESHOLD_CALM)     return 1.0f;
        if (wp >= THRESHOLD_UNEASY)   return 1.5f;
        if (wp >= THRESHOLD_PARANOID) return 2.0f;
        return 3.0f;
    }

    /** Returns the current tier name for display. */
    public static String getTierName(ServerPlayer player) {
        float wp = getWillpower(player);
        if (wp >= THRESHOLD_CALM)     return "Calm";
        if (wp >= THRESHOLD_UNEASY)   return "Uneasy";
        if (wp >= THRESHOLD_PARANOID) return "Paranoid";
        return "Broken";
    }

    /** Returns a tier int (0=Calm, 1=Uneasy, 2=Paranoid, 3=Broken). */
    public static int getTier(ServerPlayer player) {
        float wp = getWillpower(player);
        if (wp >= THRESHOLD_CALM)     return TIER_CALM;
        if (wp >= THRESHOLD_UNEASY)   return TIER_UNEASY;
        if (wp >= THRESHOLD_PARANOID) return TIER_PARANOID;
        return TIER_BROKEN;
    }

    /**
     * Returns a 0-1 scale for how strong Calsavan's control is over this player.
     * 1.0 = Broken (Calsavan has full control), 0.0 = Calm (Calsavan has no control).
     */
    public static float getIntensityScale(ServerPlayer player) {
        // Linear in willpower. Example: 30 gives 0.7, 100 gives 0.0, 0 gives 1.0.
        return 1.0f - getWillpower(player) / MAX_WILLPOWER;
    }

    // ── Cleanup ───────────────────────────────────────

    public static void cleanUp(UUID playerId) {
        // Clears only the willpower cache. The tick maps are cleared separately by cleanUpTick.
        playerWillpower.remove(playerId);
    }

    // ── Per-player tick state ──────────────────────────────────────────────────

    /** Tick counter per player, independent of the world's game time. */
    private static final Map<UUID, Integer> tickCounters = new HashMap<>();

    /** Last known tier for each player — used to detect tier transitions. */
    private static final Map<UUID, Integer> lastKnownTier = new HashMap<>();

    /** Cooldown timestamp for the tier transition messages (prevents spamming). */
    private static final Map<UUID, Long> lastBrokenMsg = new HashMap<>();

    /** Pending relapse after recovering from Broken — involuntary regression mechanic.
     *  Entry stores (UUID → trigger tick). Not saved to NBT. */
    private static final Map<UUID, Long> pendingRelapse = new HashMap<>();

    /** Minimum game ticks between successive tier messages (~5 min). */
    private static final long BROKEN_MSG_COOLDOWN = 6000L;

    /** Game ticks a player has been in Nether this session — used for drain acceleration. */
    private static final Map<UUID, Integer> netherAccumulatedTicks = new HashMap<>();

    /** Game ticks a player has been in The End this session — used for drain acceleration. */
    private static final Map<UUID, Integer> endAccumulatedTicks = new HashMap<>();

    /** Exposure ticks at which the drain acceleration reaches its cap (2×). */
    private static final int DRAIN_ACCEL_CAP_TICKS = 6000; // 5 min

    // ── Peaceful mode constants ────────────────────────────────────────────────

    /** Peaceful-mode willpower floor. */
    private static final float PEACEFUL_WP_FLOOR = 50f;

    private static final String NBT_WP_PEAK_REACHED = "calsavan_wp_peak_reached";

    // ── Main tick ─────────────────────────────────────────────────────────────

    /**
     * Called every server tick for each online player.
     * Handles all per-tick willpower logic: regen, drain, effects, broken messages.
     */
    public static void tick(ServerPlayer player, ServerLevel level, long gameTick) {
        UUID id = player.getUUID();
        // Per-player counter that starts at 1 on the first tick seen. The first update therefore
        // runs 20 ticks after the player is first ticked, not on a world-time boundary.
        int counter = tickCounters.getOrDefault(id, 0) + 1;
        tickCounters.put(id, counter);

        // Every 20 ticks (~1 second): update willpower state and sync to client
        if (counter % UPDATE_INTERVAL == 0) {
            // Passive drain and restore run before the amulet restore, so both land in the same
            // second.
            updateWillpower(player, level);
            // Amulet tick effects — fire every second for smooth icon display
            var offhandItem = player.getOffhandItem().getItem();
            // This offhand check only decides whether any amulet effect runs. The tier itself
            // comes from getAmuletTier, which looks at the Curios necklace slot first.
            boolean amuletInOffhand =
                offhandItem == com.calsavan.CalsavanMod.IRON_WARD.get() ||
                offhandItem == com.calsavan.CalsavanMod.AMULET_OF_THE_WAKING.get() ||
                offhandItem == com.calsavan.CalsavanMod.SOUL_BOUND_AMULET.get();
            if (amuletInOffhand) {
                int tier = getAmuletTier(player);
                if (tier == 1) {
                    addWillpower(player, Config.ironWardWpRestore);
                } else if (tier == 2) {
                    addWillpower(player, Config.wakingAmuletWpRestore);
                    // Duration 65t outlasts the 20t refresh so the buff icon never flickers
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.LUCK, 65, 0, true, false, true));
                } else if (tier == 3) {
                    addWillpower(player, Config.soulBoundWpRestore);
                    // Duration 65t ensures no icon flicker
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED, 65, 0, true, false, true));
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE, 65, 0, true, false, true));
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 65, 1, true, false, true));
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.JUMP, 65, 3, true, false, true));
                    // Cure Wither
                    if (player.hasEffect(net.minecraft.world.effect.MobEffects.WITHER)) {
                        player.removeEffect(net.minecraft.world.effect.MobEffects.WITHER);
                    }
                    // The modifier is only added when missing, so calling this every second does
                    // not stack the bonus.
                    applyOrRemoveSoulBoundHealth(player, true);
                }
                // Tiers 1 and 2 take the Soul Bound bonus away again, so it stays only while tier
                // 3 is active.
                if (tier != 3) applyOrRemoveSoulBoundHealth(player, false);
            } else {
                // With no amulet in the offhand, the bonus is removed every second.
                applyOrRemoveSoulBoundHealth(player, false);
            }
            // Sync willpower to client every second
            float syncedWp = getWillpower(player);
            // The payload carries an int, so the value is truncated. Example: 79.9 is sent as 79.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.calsavan.network.WillpowerSyncPayload((int) syncedWp));
            // WP peak detection — full willpower after having been Broken
            if (syncedWp >= 100f) checkWpPeakReached(player);
            // 80 matches THRESHOLD_CALM. The 100-tick effects are renewed every 20 ticks while the
            // condition holds.
            if (Config.willpowerHighBuffs && getWillpower(player) >= 80f) {
                player.addEffect(new MobEffectInstance(MobEffects.LUCK, 100, 0, true, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 0, true, false, true));
            }

            // Tier and willpower are read after this second's drain, restore and amulet changes.
            int tier = getTier(player);
            float wp = getWillpower(player);

            // ── Tier transition messages (cooldown-limited) ────────────
            int prevTier = lastKnownTier.getOrDefault(id, TIER_CALM);
            if (prevTier != tier) {
                // The new tier is stored even when the cooldown blocks the message, so a
                // suppressed transition is never replayed later.
                lastKnownTier.put(id, tier);
                long now = player.level().getGameTime();
                // The negative default lets the first message through once game time is above
                // zero.
                long lastMsg = lastBrokenMsg.getOrDefault(id, -BROKEN_MSG_COOLDOWN);

                // Uneasy — first hint that willpower is slipping
                if (tier == TIER_UNEASY && (now - lastMsg) > BROKEN_MSG_COOLDOWN) {
                    lastBrokenMsg.put(id, now);
                    String[] uneasyMsgs = {
                        "something feels off.\ni can't place it.",
                        "i keep looking over my shoulder.\nthere's nothing there.",
                        "i feel it.\nthe edges of things.\nlike the world is watching.",
                        "i don't feel safe right now.\ni don't know why.",
                        "something changed.\ni don't know when.",
                        "i thought i saw something.\nit was just a shadow.",
                        "am i alone?",
                        "why do i feel this way?",
                        "i need help",
                        "just talk to someone. anyone.",
                        "is it okay to not be okay?",
                        "the air feels thicker today.",
                        "i keep forgetting what i was doing.",
                        "everything feels slightly wrong.",
                        "i don't remember walking here.",
                        "i heard something.\ni think.",
                        "is someone there?",
                        "my hands don't feel like mine.",
                        "i'm tired.\nnot the kind sleep fixes.",
                        "i feel like i'm being watched.\nbut when i look, nothing.",
                        "it's louder in my head today.",
                        "i keep checking.\njust in case.",
                        "something is wrong with me.",
                        "i can't focus.\ni don't know why.",
                        "the silence is too loud.",
                        "i feel hollow.",
                        "i'm not scared.\nbut my body thinks i am.",
                        "did i imagine that?",
                        "i just need a minute.",
                        "i don't want to be here right now.",
                        "it's fine.\nit's probably fine.",
                        "why can't i just be normal?",
                        "i feel like i'm at the edge of something.",
                        "my chest is tight.\nit won't stop.",
                        "nothing happened.\nbut it felt like something did.",
                        "i don't want to think about it.",
                        "everything feels far away.",
                        "i don't feel like myself today.",
                        "i keep hearing my name.\nbut no one called it.",
                        "i should go home.\nbut i don't know where that is anymore.",
                        "the dark doesn't usually bother me.",
                        "i think i need to rest.",
                        "something is following my thoughts.",
                        "i just want it to be quiet.",
                        "i'm okay.\ni think i'm okay.",
                        "please let me be okay.",
                        "i don't remember the last time i felt safe.",
                        "it's like waiting for something bad to happen.\nall the time.",
                        "does anyone else feel this?",
                        "i'm so tired of being scared.",
                        "i can do this.\ncan't i?",
                        "i wish someone would check on me.",
                        "i don't know how to explain it.",
                        "something is there.\nat the corner of my vision.",
                        "i should say something.",
                        "my mind keeps going to dark places.",
                        "i think i'm unravelling.",
                        "breathe.\njust breathe.",
                        "i've felt like this before.\ni got through it.",
                        "reaching out is hard.\nbut it's worth it."
                    };
                    // Uniform pick over the whole array.
                    String m = uneasyMsgs[player.getRandom().nextInt(uneasyMsgs.length)];
                    // Multi-line — display each segment on its own chat line
                    player.sendSystemMessage(Component.empty());
                    // Each newline-separated segment becomes its own chat line, framed by blank
                    // lines.
                    for (String line : m.split("\\n")) {
                        player.sendSystemMessage(
                            Component.literal(line).withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC));
                    }
                    player.sendSystemMessage(Component.empty());
                    // Uneasy letter unlock
                    UnsentLettersHandler.tryUnlockLetter(player, 0);
                    // Night-time uneasy letter
                    long dayTime = player.level().getDayTime() % 24000L;
                    if (dayTime >= 18000L && dayTime <= 22000L) {
                        UnsentLettersHandler.tryUnlockLetter(player, 8);
                    }
                }
                // Broken — willpower at critical level
                else if (tier == TIER_BROKEN && (now - lastMsg) > BROKEN_MSG_COOLDOWN) {
                    lastBrokenMsg.put(id, now);
                    String[] brokenMsgs = {
                        "you are not okay.\nyou are alone.\nyou don't have to keep pretending.",
                        "something has to give.\nyou've been holding this too long.",
                        "i am alone.\nthere is no one.",
                        "the weight of it is crushing.\nbut you don't have to carry it.",
                        "please make it stop.",
                        "i can't do this anymore.",
                        "helpmehelpmehelpmehelpmehelpmehelpme",
                        "i don't want to feel this way.",
                        "it won't stop.",
                        "i'm breaking.",
                        "i can't breathe.",
                        "why won't it stop?",
                        "i don't know how much more i can take.",
                        "i'm so tired.",
                        "everything hurts and nothing is wrong.\nthat's the worst part.",
                        "i keep falling apart.\nand putting myself back together.\nand falling apart.",
                        "i am so tired of this.",
                        "there's nothing left.",
                        "i don't know who i am without this pain.",
                        "nobody sees it.\nthey never see it.",
                        "i'm drowning and i look fine.",
                        "i am not fine.",
                        "something broke inside me.\ni don't know when.",
                        "i don't know how to ask for help.",
                        "i'm scared of myself.",
                        "i want to disappear.",
                        "i wish i could disappear.",
                        "where am i.\nwhere am i.\nwhere am i.",
                        "what is real.",
                        "i don't recognise myself.",
                        "is this me?",
                        "i keep losing time.",
                        "the thoughts are too loud.",
                        "my head won't stop.",
                        "i can't find myself.",
                        "i hate myself.",
                        "nothing feels real anymore.",
                        "why cant i be better.",
                        "i don't have to be strong right now.",
                        "i'm falling apart.",
                        "i wish it werent so heavy.",
                        "i dont know what im doing",
                        "the worst never passes",
                        "maybe i should call them... \nno, they dont understand.",
                        "this is not me. THIS IS NOT ME.",
                        "when will i feel better? will i ever feel better?",
                        "one breath.\njust one.",
                        "i am more than my worst moments.",
                        "please hold on."
                    };
                    // Uniform pick over the whole array.
                    String m = brokenMsgs[player.getRandom().nextInt(brokenMsgs.length)];
                    // Split on newlines and show as title + subtitle
                    String[] lines = m.split("\\n");
                    // Title timing in ticks: 10 fade in, 40 stay, 20 fade out. It is sent before
                    // the text so it applies to this title.
                    player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 40, 20));
                    player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                        Component.literal(lines[0]).withStyle(net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.BOLD)));
                    if (lines.length > 1) {
                        String sub = String.join("  ", java.util.Arrays.copyOfRange(lines, 1, lines.length));
                        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                            Component.literal(sub).withStyle(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.ITALIC)));
                    }
                    // First Broken unlocks one letter; later ones unlock another
                    int brokenCount = UnsentLettersHandler.incrementBrokenCount(player);
                    if (brokenCount == 1) {
                        UnsentLettersHandler.tryUnlockLetter(player, 4);
                    } else {
                        UnsentLettersHandler.tryUnlockLetter(player, 6);
                    }
                }
                // Recovering from Broken — surface an encouraging message
                else if (prevTier == TIER_BROKEN && tier <= TIER_PARANOID
                    && (now - lastMsg) > 3000L) {
                    lastBrokenMsg.put(id, now);
                    player.sendSystemMessage(Component.empty());
                    player.sendSystemMessage(Component.literal("something is shifting.")
                        .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
                    player.sendSystemMessage(Component.literal("hold onto it.")
                        .withStyle(net.minecraft.ChatFormatting.GREEN, net.minecraft.ChatFormatting.ITALIC));
                    player.sendSystemMessage(Component.empty());
                    // Recovery letter
                    UnsentLettersHandler.tryUnlockLetter(player, 9);
                    // Record the recovery as a compassion act
                    CompassionStreakHandler.recordAct(player, CompassionStreakHandler.Act.RECOVERED_FROM_BROKEN);
                    // 25% chance of an involuntary regression within 1-3 min (relapse hook)
                    if (player.getRandom().nextFloat() < 0.25f) {
                        // 60 + 0..119 gives 60 to 179 seconds, which is 1200 to 3580 game ticks.
                        int delaySecs = 60 + player.getRandom().nextInt(120); // 60-179 seconds
                        // Stored as absolute game time. A second recovery before it fires replaces
                        // the earlier schedule.
                        pendingRelapse.put(id, now + delaySecs * 20L);
                    }
                }
            }

            // RELAPSE MECHANIC — involuntary willpower drop after recovering from Broken.
            // Fires 1-3 minutes after recovering from Broken. No player choice causes this.
            Long relapseAt = pendingRelapse.get(id);
            // Checked every second whether or not a transition happened this second.
            if (relapseAt != null) {
                long now2 = player.level().getGameTime();
                if (now2 >= relapseAt) {
                    // The entry is consumed when due even if no drain follows, so a player at
                    // Paranoid or Broken at that moment simply loses the relapse.
                    pendingRelapse.remove(id);
                    // Only while Calm or Uneasy: drop back with a message.
                    if (tier <= TIER_UNEASY) {
                        // 6 + 0..6 gives a drop of 6 to 12. drainWillpower does nothing at the
                        // resolved stage.
                        drainWillpower(player, 6f + player.getRandom().nextInt(7));
                        String[] relapseMsgs = {
                            "healing isn't linear.",
                            "one step back.\nit doesn't erase the steps forward.",
                            "there it is again.\nyou already know you can survive it.",
                            "it came back.\nyou already know what to do.",
                        };
                        String rm = relapseMsgs[player.getRandom().nextInt(relapseMsgs.length)];
                        player.sendSystemMessage(Component.empty());
                        for (String rl : rm.split("\\n")) {
                            player.sendSystemMessage(Component.literal(rl).withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC));
                        }
                        player.sendSystemMessage(Component.empty());
                    }
                }
            }

            // Paranoid tier: occasional confusion
            if (tier == TIER_PARANOID && level.getRandom().nextFloat() < 0.05f) {
                // Slight confusion flash — quick, not disruptive enough to punish
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 60, 0, false, false, false));
            }

            // Broken tier: stronger constant effects
            if (tier == TIER_BROKEN) {
                // Broken players feel heavy, movement sluggish.
                // Applied as a 5-second slowness so it renews continuously while broken.
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 0, true, false, false));
                // Occasional micro darkness pulse (not a full blindness) — background oppression
                if (level.getRandom().nextFloat() < 0.08f) {
                    // 8% per second, about one pulse every 12.5 seconds.
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false, false));
                }
                // Tear particles near the player — quiet, consistent visual weight
                if (level.getRandom().nextFloat() < 0.15f) {
                    net.minecraft.core.BlockPos pp = player.blockPosition();
                    for (int i = 0; i < 3; i++) {
                        // Horizontal offsets run -3..3 and vertical 0..2 from the player's block.
                        // Particles are sent only to this player, with the distance limit
                        // overridden.
                        double px = pp.getX() + level.getRandom().nextInt(7) - 3;
                        double py = pp.getY() + level.getRandom().nextInt(3);
                        double pz = pp.getZ() + level.getRandom().nextInt(7) - 3;
                        level.sendParticles(player,
                            net.minecraft.core.particles.ParticleTypes.DRIPPING_OBSIDIAN_TEAR,
                            true, px, py, pz, 4, 0.3, 0.5, 0.3, 0.01);
                    }
                }
            }
        }

        // Every 400 ticks (~20s): update action bar display
        if (counter % DISPLAY_INTERVAL == 0) {
            // 400 is a multiple of 20, so the display always updates on an update tick, after that
            // second's changes.
            displayWillpower(player);
        }
    }

    /**
     * Fires once when willpower reaches 100% (max) for a player who previously
     * reached Broken tier. Plays a chime, sends an AQUA (cyan) message.
     * Uses the 'wp_peak_reached' NBT flag to guarantee it fires exactly once.
     */
    private static void checkWpPeakReached(ServerPlayer player) {
        // If the PlayerPersisted tag is absent, getCompound returns a new empty tag. That is why
        // the tag is put back after writing.
        var nbt = player.getPersistentData().getCompound("PlayerPersisted");
        // Only counts if the player has experienced Broken tier
        if (nbt.getInt("calsavan_broken_count") == 0) return;
        if (nbt.getBoolean("calsavan_wp_peak_reached")) return;

        // The flag is set before the sound and message, so a later check returns early even if
        // sending fails.
        nbt.putBoolean("calsavan_wp_peak_reached", true);
        player.getPersistentData().put("PlayerPersisted", nbt);

        player.serverLevel().playSound(null, player.blockPosition(),
            net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
            net.minecraft.sounds.SoundSource.AMBIENT, 0.5f, 1.3f);
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal("you came back to yourself.")
            .withStyle(net.minecraft.ChatFormatting.AQUA, net.minecraft.ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.literal("that's harder than it sounds.")
            .withStyle(net.minecraft.ChatFormatting.AQUA, net.minecraft.ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());
    }

    /**
     * Leaves the willpower cache alone; cleanUp removes that.
     */
    public static void cleanUpTick(UUID playerId) {
        tickCounters.remove(playerId);
        netherAccumulatedTicks.remove(playerId);
        endAccumulatedTicks.remove(playerId);
        pendingRelapse.remove(playerId);
        lastKnownTier.remove(playerId);
        lastBrokenMsg.remove(playerId);
    }

    // ── Internals ─────────────────────────────────────

    private static void setWillpower(ServerPlayer player, float value) {
        // Every persisted or cached value passes through this clamp, so stored willpower is always
        // within 0..100.
        float clamped = Math.max(0f, Math.min(MAX_WILLPOWER, value));
        playerWillpower.put(player.getUUID(), clamped);

        // Persist via NBT
        CompoundTag nbt = player.getPersistentData().getCompound("PlayerPersisted");
        // Written back into the parent tag for the same reason as in checkWpPeakReached.
        nbt.putFloat("calsavan_willpower", clamped);
        player.getPersistentData().put("PlayerPersisted", nbt);
    }

    /** Called once per second for active players. Applies passive drains/restores. */
    private static void updateWillpower(ServerPlayer player, ServerLevel level) {
        // Willpower freezes once the story reaches its resolved stage
        if (com.calsavan.story.StoryProgressManager.getStage(player) ==
                com.calsavan.story.StoryStage.RESOLVED) return;
        // All deltas below are per second, since this runs every 20 ticks.
        var pos = player.blockPosition();
        int lightLevel = level.getMaxLocalRawBrightness(pos);
        int y = player.getBlockY();
        int food = player.getFoodData().getFoodLevel();
        boolean canSeeSky = level.canSeeSky(pos);
        var dimension = level.dimension();
        boolean isOverworld = dimension == net.minecraft.world.level.Level.OVERWORLD;
        boolean isNether    = dimension == net.minecraft.world.level.Level.NETHER;
        boolean isEnd       = dimension == net.minecraft.world.level.Level.END;

        // Nearby lights form a sanctuary: soul lights in the Nether, any torch, lantern
        // or campfire below y=40 elsewhere. A sanctuary suppresses the darkness and
        // depth drains, the Nether drain and the passive restores.
        boolean torchSanctuary;
        if (isNether) {
            torchSanctuary = isNearSoulTorch(level, pos);
        } else {
            // Outside the Nether the sanctuary needs both y below 40 and a nearby light. Soul
            // lights count here too.
            torchSanctuary = y < 40 && isNearTorch(level, pos);
        }

        float drainDelta = 0f;
        float restoreDelta = 0f;

        // Passive drains — suppressed when the willpower drain gamerule is off
        boolean doPassiveDrain = level.getGameRules().getBoolean(com.calsavan.ModGameRules.DO_WILLPOWER_DRAIN);

        // Darkness drain — suppressed inside a torch sanctuary
        if (doPassiveDrain && !torchSanctuary) {
            // Applies in every dimension. Example: light 6 gives a factor of 0.5, so half the
            // configured maximum is drained. Light 0 drains the full amount; light 12 or more
            // drains nothing.
            if (lightLevel < 12) {
                float darknessFactor = 1.0f - (lightLevel / 12.0f);
                drainDelta -= drainDarknessMax() * darknessFactor;
            }

            // Underground drain (below y=40) — suppressed near torches
            if (isOverworld && y < 40) {
                drainDelta -= DRAIN_UNDERGROUND;
            }
            // Below y=0 this stacks with the underground drain: 0.04 + 0.08 = 0.12 per second.
            if (isOverworld && y < 0) {
                drainDelta -= DRAIN_DEEP;
            }
        }

        // Nether exposure drain — escalates over time; soul torches/lanterns prevent the drain
        if (doPassiveDrain && isNether && !torchSanctuary) {
            // The counter grows only while this drain applies. Sanctuary time and a disabled
            // gamerule pause it without resetting it.
            int ticks = netherAccumulatedTicks.getOrDefault(player.getUUID(), 0) + UPDATE_INTERVAL;
            netherAccumulatedTicks.put(player.getUUID(), ticks);
            // Accelerated over time — toward 2× at cap
            float accel = 1.0f + (Math.min(ticks, DRAIN_ACCEL_CAP_TICKS) / (float) DRAIN_ACCEL_CAP_TICKS);
            drainDelta -= Config.willpowerDrainNether * accel;
        }

        // End exposure drain — also accelerating over time
        if (doPassiveDrain && isEnd) {
            int ticks = endAccumulatedTicks.getOrDefault(player.getUUID(), 0) + UPDATE_INTERVAL;
            endAccumulatedTicks.put(player.getUUID(), ticks);
            float accel = 1.0f + (Math.min(ticks, DRAIN_ACCEL_CAP_TICKS) / (float) DRAIN_ACCEL_CAP_TICKS);
            drainDelta -= Config.willpowerDrainEnd * accel;
        }

        // Reset dimension accumulators when returning to Overworld
        if (isOverworld) {
            // Only the Overworld resets the counters. Going from the Nether to the End directly
            // keeps both.
            netherAccumulatedTicks.remove(player.getUUID());
            endAccumulatedTicks.remove(player.getUUID());
        }

        // Night on surface drain — suppressed when doPassiveDrain is off
        if (doPassiveDrain && isOverworld && y >= 60 && canSeeSky && !level.isDay()) {
            // Needs y of at least 60, open sky and night, all in the Overworld.
            drainDelta -= drainNight();
        }

        // Blood moon drain — suppressed when doPassiveDrain is off or near flowers
        boolean flowerSanctuary = isNearFlowers(level, pos);
        if (doPassiveDrain && isOverworld && BloodMoonManager.isBloodMoonActive() && !flowerSanctuary) {
            drainDelta -= drainBloodMoon();
        }

        // Hunger — tiered drain so severe starvation stops the player regening willpower
        if (food <= 3) {
            drainDelta -= 0.20f; // starving — breakdown territory
        } else if (food <= 7) {
            drainDelta -= 0.12f; // deeply hungry
        } else if (food <= 10) {
            drainDelta -= 0.07f; // peckish
        } else if (food <= 14) {
            drainDelta -= 0.02f; // slightly hungry
        }
        // 15+ = no hunger drain, full appetite

        // Passive restores (suppressed inside torch soft-zone)
        if (!torchSanctuary) {
            // Outdoors in Overworld daylight at y of at least 60, all three restores stack. Only
            // the light restore works in other dimensions.
            if (isOverworld && canSeeSky && level.isDay() && lightLevel >= 13) {
                restoreDelta += restoreSunlight();
            }
            if (lightLevel >= 12) {
                restoreDelta += RESTORE_LIGHT;
            }
            if (isOverworld && y >= 60 && level.isDay() && canSeeSky) {
                restoreDelta += RESTORE_SURFACE;
            }
        }

        // Holding flower
        if (isHoldingFlower(player)) {
            restoreDelta += RESTORE_FLOWER;
        }

        // Wither Rose: passive drain while held (the flower kills)
        if (isHoldingWitherRose(player)) {
            drainDelta -= DRAIN_WITHER_ROSE;
        }

        // Golden Shield Armor: passive willpower regen per piece.
        // Stacks: full vanilla gold set = 4 × rate per second.
        int goldenPieces = countArmorPiecesByTier(player, 0);
        int goldiminPieces = countArmorPiecesByTier(player, 1);
        int goldimitePieces = countArmorPiecesByTier(player, 2);
        // Each worn piece counts separately. Example: four vanilla gold pieces give four times the
        // per-piece rate.
        if (goldenPieces > 0) {
            restoreDelta += Config.goldenArmorRegenPerPiece * goldenPieces;
        }
        if (goldiminPieces > 0) {
            restoreDelta += Config.goldiminioArmorRegenPerPiece * goldiminPieces;
        }
        if (goldimitePieces > 0) {
            restoreDelta += Config.goldimiteArmorRegenPerPiece * goldimitePieces;
        }

        // Amulets reduce the drain by a configured fraction per tier
        int amuletTier = getAmuletTier(player);
        // Only drains are reduced, never restores. Example: a reduction of 0.25 turns -0.2 into
        // -0.15.
        if (amuletTier > 0 && drainDelta < 0f) {
            float reduction = switch (amuletTier) {
                case 1 -> Config.ironWardDrainReduction;
                case 2 -> Config.wakingAmuletDrainReduction;
                case 3 -> Config.soulBoundDrainReduction;
                default -> 0f;
            };
            drainDelta *= (1.0f - reduction);
        }

        // Diminishing recovery above 70 — regen is halved when WP is high.
        float currentWp = getWillpower(player);
        if (currentWp > DIMINISHING_THRESHOLD && restoreDelta > 0f) {
            // Example: at 75 willpower, a restore of 0.1 becomes 0.05.
            restoreDelta *= 0.5f;
        }

        // Paranoia vulnerability — below 25 willpower the player is significantly more fragile.
        // Drains land harder. This creates a natural downward spiral: the worse you feel,
        // the faster things go wrong.
        if (currentWp < 25f && drainDelta < 0f) {
            // Applied after the amulet reduction. Example: -0.2 with a 0.25 reduction becomes
            // -0.15, then -0.225.
            drainDelta *= 1.5f;
        }

        // In bright, enclosed Overworld spaces at or below 50 willpower, only hunger
        // drains; every other drain is dropped for this update.
        if (isOverworld && currentWp <= 50f && lightLevel >= 12 && !canSeeSky) {
            float hungerDrain = 0f;
            if (food <= 3) hungerDrain = -0.20f;
            else if (food <= 7) hungerDrain = -0.12f;
            else if (food <= 10) hungerDrain = -0.07f;
            else if (food <= 14) hungerDrain = -0.02f;
            drainDelta = hungerDrain; // single source — no double-counting
        }

        float delta = drainDelta + restoreDelta;
        if (delta != 0f) {
            // addWillpower clamps the result to 0..100.
            addWillpower(player, delta);
        }

        // Waking and Soul Bound amulets hold willpower at a configured floor.
        int amuletTierFloor = getAmuletTier(player);
        // The floors apply after the delta, so they also override a drain that landed this second.
        // Tier 1 has no floor.
        if (amuletTierFloor == 2 && getWillpower(player) < Config.wakingAmuletWpFloor) {
            setWillpower(player, Math.max(getWillpower(player), Config.wakingAmuletWpFloor));
        } else if (amuletTierFloor == 3 && getWillpower(player) < Config.soulBoundWpFloor) {
            setWillpower(player, Math.max(getWillpower(player), Config.soulBoundWpFloor));
        }
    }

    /** Flower items that restore willpower while held. */
    private static final java.util.Set<net.minecraft.world.item.Item> FLOWERS = java.util.Set.of(
        net.minecraft.world.item.Items.DANDELION,
        net.minecraft.world.item.Items.POPPY,
        net.minecraft.world.item.Items.BLUE_ORCHID,
        net.minecraft.world.item.Items.ALLIUM,
        net.minecraft.world.item.Items.AZURE_BLUET,
        net.minecraft.world.item.Items.RED_TULIP,
        net.minecraft.world.item.Items.ORANGE_TULIP,
        net.minecraft.world.item.Items.WHITE_TULIP,
        net.minecraft.world.item.Items.PINK_TULIP,
        net.minecraft.world.item.Items.OXEYE_DAISY,
        net.minecraft.world.item.Items.CORNFLOWER,
        net.minecraft.world.item.Items.LILY_OF_THE_VALLEY,
        net.minecraft.world.item.Items.SUNFLOWER,
        net.minecraft.world.item.Items.LILAC,
        net.minecraft.world.item.Items.ROSE_BUSH,
        net.minecraft.world.item.Items.PEONY,
        net.minecraft.world.item.Items.TORCHFLOWER,
        net.minecraft.world.item.Items.PITCHER_PLANT
    );

    /** Checks if the player is holding any kind of flower. */
    private static boolean isHoldingFlower(ServerPlayer player) {
        return FLOWERS.contains(player.getMainHandItem().getItem()) ||
               FLOWERS.contains(player.getOffhandItem().getItem());
    }

    /** Checks if the player is holding a Wither Rose. */
    private static boolean isHoldingWitherRose(ServerPlayer player) {
        return player.getMainHandItem().is(net.minecraft.world.item.Items.WITHER_ROSE)
            || player.getOffhandItem().is(net.minecraft.world.item.Items.WITHER_ROSE);
    }

    /**
     * Counts how many Golden Shield Armor pieces of a given tier are currently worn.
     * Tier: 0=Golden (VanillaGold), 1=Goldiminio, 2=Goldimite.
     * Each piece contributes separately — full set at tier 0 = 4 × Golden Armor Regen Per Piece.
     */
    private static int countArmorPiecesByTier(ServerPlayer player, int tier) {
        int count = 0;
        for (net.minecraft.world.item.ItemStack stack : player.getArmorSlots()) {
            net.minecraft.world.item.Item item = stack.getItem();
            boolean match = switch (tier) {
                case 0 -> GoldenArmorHandler.isVanillaGold(item);
                case 1 -> GoldenArmorHandler.isGoldiminion(item);
                case 2 -> GoldenArmorHandler.isGoldimite(item);
                default -> false;
            };
            if (match) count++;
        }
        return count;
    }

    /**
     * Scans the Curios necklace slot and the vanilla offhand slot for Horror Shields.
     * The necklace slot is checked first; the offhand is only checked if nothing is found there.
     * Returns 0=none, 1=Iron Ward, 2=Waking Amulet, 3=Soul Bound Amulet.
     */
    public static int getAmuletTier(ServerPlayer player) {
        // Check Curios necklace slot first
        if (net.neoforged.fml.ModList.get().isLoaded("curios")) {
            var cuiOpt = top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player);
            if (cuiOpt.isPresent()) {
                var cui = cuiOpt.get();
                var necklace = cui.getStacksHandler("necklace");
                if (necklace.isPresent()) {
                    var stacks = necklace.get().getStacks();
                    for (int i = 0; i < stacks.getSlots(); i++) {
                        var item = stacks.getStackInSlot(i).getItem();
                        if (item == com.calsavan.CalsavanMod.SOUL_BOUND_AMULET.get()) return 3;
                        if (item == com.calsavan.CalsavanMod.AMULET_OF_THE_WAKING.get()) return 2;
                        if (item == com.calsavan.CalsavanMod.IRON_WARD.get()) return 1;
                    }
                }
            }
        }
        // Fallback: check offhand slot (non-Curios path or no amulet in the necklace slot)
        var offhand = player.getOffhandItem().getItem();
        if (offhand == com.calsavan.CalsavanMod.SOUL_BOUND_AMULET.get()) return 3;
        if (offhand == com.calsavan.CalsavanMod.AMULET_OF_THE_WAKING.get()) return 2;
        if (offhand == com.calsavan.CalsavanMod.IRON_WARD.get()) return 1;
        return 0;
    }

    // Modifier IDs used to grant/revoke Soul Bound offhand bonuses (+10 hearts, +0.5 jump strength)
    private static final net.minecraft.resources.ResourceLocation OFFHAND_HEALTH_ID =
        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("calsavan", "soul_bound_offhand_health");
    private static final net.minecraft.resources.ResourceLocation OFFHAND_JUMP_ID =
        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("calsavan", "soul_bound_offhand_jump");

    /**
     * Grants or revokes the Soul Bound Horror Shield passive: +10 max hearts and +0.5 jump strength.
     * Called from the amulet tick loop.
     */
    private static void applyOrRemoveSoulBoundHealth(net.minecraft.server.level.ServerPlayer player, boolean apply) {
        // Either attribute may be missing, so each one is null-checked on its own.
        net.minecraft.world.entity.ai.attributes.AttributeInstance healthAttr =
            player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        net.minecraft.world.entity.ai.attributes.AttributeInstance jumpAttr =
            player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH);
        if (apply) {
            // Adding a modifier whose id is already present throws, so the id is checked first.
            if (healthAttr != null && healthAttr.getModifier(OFFHAND_HEALTH_ID) == null) {
                // 20 health points, which is 10 hearts.
                healthAttr.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    OFFHAND_HEALTH_ID, 20.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }
            if (jumpAttr != null && jumpAttr.getModifier(OFFHAND_JUMP_ID) == null) {
                jumpAttr.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    OFFHAND_JUMP_ID, 0.5, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            // Permanent modifiers persist with the player. That is why removal runs every second
            // whenever tier 3 is not active.
            if (healthAttr != null) healthAttr.removeModifier(OFFHAND_HEALTH_ID);
            if (jumpAttr != null) jumpAttr.removeModifier(OFFHAND_JUMP_ID);
            // Clamp health to new effective max when removing the modifier
            if (player.getHealth() > player.getMaxHealth()) {
                player.setHealth(player.getMaxHealth());
            }
        }
    }

    /** Checks for flowers in a 9x4x9 block area around player. */
    private static boolean isNearFlowers(ServerLevel level, net.minecraft.core.BlockPos center) {
        // The box is 9 wide, 4 tall and 9 deep: 324 block reads every second.
        for (int dx = -4; dx <= 4; dx++)
            for (int dy = -1; dy <= 2; dy++)
                for (int dz = -4; dz <= 4; dz++)
                    if (level.getBlockState(center.offset(dx, dy, dz))
                            .is(net.minecraft.tags.BlockTags.FLOWERS))
                        return true;
        return false;
    }

    private static boolean isNearTorch(ServerLevel level, net.minecraft.core.BlockPos center) {
        // The box is 7 wide, 4 tall and 7 deep: 196 block reads every second.
        for (int dx = -3; dx <= 3; dx++)
            for (int dy = -1; dy <= 2; dy++)
                for (int dz = -3; dz <= 3; dz++) {
                    var block = level.getBlockState(center.offset(dx, dy, dz)).getBlock();
                    if (block == net.minecraft.world.level.block.Blocks.TORCH ||
                        block == net.minecraft.world.level.block.Blocks.WALL_TORCH ||
                        block == net.minecraft.world.level.block.Blocks.SOUL_TORCH ||
                        block == net.minecraft.world.level.block.Blocks.SOUL_WALL_TORCH ||
                        block == net.minecraft.world.level.block.Blocks.LANTERN ||
                        block == net.minecraft.world.level.block.Blocks.SOUL_LANTERN ||
                        block == net.minecraft.world.level.block.Blocks.CAMPFIRE ||
                        block == net.minecraft.world.level.block.Blocks.SOUL_CAMPFIRE)
                        return true;
                }
        return false;
    }

    /**
     * Detects soul torches, soul lanterns, and soul campfires — the only light sources
     * that form a sanctuary in the Nether.
     */
    private static boolean isNearSoulTorch(ServerLevel level, net.minecraft.core.BlockPos center) {
        for (int dx = -3; dx <= 3; dx++)
            for (int dy = -1; dy <= 2; dy++)
                for (int dz = -3; dz <= 3; dz++) {
                    var block = level.getBlockState(center.offset(dx, dy, dz)).getBlock();
                    if (block == net.minecraft.world.level.block.Blocks.SOUL_TORCH ||
                        block == net.minecraft.world.level.block.Blocks.SOUL_WALL_TORCH ||
                        block == net.minecraft.world.level.block.Blocks.SOUL_LANTERN ||
                        block == net.minecraft.world.level.block.Blocks.SOUL_CAMPFIRE)
                        return true;
                }
        return false;
    }

    /**
     * The bar shows the cached value, which is at most one update old.
     */
    private static void displayWillpower(ServerPlayer player) {
        float wp = getWillpower(player);
        String tier = getTierName(player);
        StoryStage stage = StoryProgressManager.getStage(player);

        // Stage modifies bar aesthetics subtly — the interface reflects the psychological state
        String filledChar; String emptyChar; net.minecraft.ChatFormatting wrapColor; String stageLabel;
        // Stages not listed here, such as the resolved stage, use the default green look.
        switch (stage) {
            case DENIAL -> {
                filledChar = "▒"; emptyChar = "░";
                wrapColor  = net.minecraft.ChatFormatting.GRAY;
                stageLabel = "";
            }
            case INTRUSION -> {
                filledChar = "█"; emptyChar = "░";
                wrapColor  = net.minecraft.ChatFormatting.DARK_GRAY;
                stageLabel = " · intruding";
            }
            case DESCENT -> {
                filledChar = "█"; emptyChar = "░";
                wrapColor  = net.minecraft.ChatFormatting.GRAY;
                stageLabel = " · descending";
            }
            case DEFIANCE -> {
                filledChar = "▓"; emptyChar = "░";
                wrapColor  = net.minecraft.ChatFormatting.RED;
                stageLabel = " · defiant";
            }
            case UNRAVELING -> {
                filledChar = "▓"; emptyChar = "░";
                wrapColor  = net.minecraft.ChatFormatting.DARK_RED;
                stageLabel = " · unraveling";
            }
            case DESPAIR -> {
                filledChar = "▓"; emptyChar = "▒";
                wrapColor  = net.minecraft.ChatFormatting.DARK_RED;
                stageLabel = " · in despair";
            }
            case REVELATION -> {
                filledChar = "▒"; emptyChar = "░";
                wrapColor  = net.minecraft.ChatFormatting.AQUA;
                stageLabel = " · revealed";
            }
            default -> {
                filledChar = "█"; emptyChar = "░";
                wrapColor  = net.minecraft.ChatFormatting.GREEN;
                stageLabel = "";
            }
        }

        // Truncated to whole tenths. Example: 79 willpower gives 7 filled and 3 empty; only 100
        // fills all 10.
        int filled = (int) ((wp / MAX_WILLPOWER) * 10);
        int empty  = 10 - filled;
        String bar = filledChar.repeat(filled) + emptyChar.repeat(empty);

        net.minecraft.ChatFormatting barColor;
        net.minecraft.ChatFormatting tierColor;

        if (wp >= THRESHOLD_CALM) {
            barColor  = net.minecraft.ChatFormatting.GREEN;
            tierColor = net.minecraft.ChatFormatting.GREEN;
        } else if (wp >= THRESHOLD_UNEASY) {
            barColor  = net.minecraft.ChatFormatting.YELLOW;
            tierColor = net.minecraft.ChatFormatting.YELLOW;
        } else if (wp >= THRESHOLD_PARANOID) {
            barColor  = net.minecraft.ChatFormatting.RED;
            tierColor = net.minecraft.ChatFormatting.RED;
        } else {
            barColor  = net.minecraft.ChatFormatting.DARK_RED;
            tierColor = net.minecraft.ChatFormatting.DARK_RED;
        }

        // wrapColor styles only the stage label. The bar and tier colours come from the willpower
        // tier.
        Component display = Component.literal("Willpower ").withStyle(net.minecraft.ChatFormatting.GRAY)
            .append(Component.literal(bar).withStyle(barColor))
            .append(Component.literal(" " + (int) wp + " ").withStyle(net.minecraft.ChatFormatting.WHITE))
            .append(Component.literal("[" + tier + "]").withStyle(tierColor))
            .append(Component.literal(stageLabel).withStyle(wrapColor));

        player.displayClientMessage(display, true);  // true = action bar, no chat clutter
    }

    // ── Amulet fall-damage cancellation ──────────────────────────────────────

    /**
     * Cancels fall damage for players wearing a Soul Bound Horror Shield
     * in the Curios necklace slot or the offhand.
     */
    public static void onLivingFall(net.neoforged.neoforge.event.entity.living.LivingFallEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        if (getAmuletTier(player) == 3) {
            // Zeroing the distance before damage is worked out cancels the fall damage.
            event.setDistance(0f);
        }
    }
}
