/*
 * Runs the two endings a player can pick with the Crystal of Resolve, entirely on the server and
 * keyed by player UUID. chooseFight and chooseRest both pass validate and then consumeCrystal; the
 * fight path spawns the boss at once, while the rest path starts a six-phase timeline that tick()
 * advances by comparing the server tick count against the tick each phase began. onBossDefeated
 * restores and rewards the player, then starts a second tick-driven timeline, the fight epilogue,
 * whose last step teleports the player and schedules a music restart two ticks later. Both
 * timelines keep their progress in static in-memory maps (phase, start tick, step counter), and
 * clearAll empties all of them.
 */
package com.calsavan.story;

import com.calsavan.CalsavanMod;
import com.calsavan.ModSounds;
import com.calsavan.horror.DoppelgangerHandler;
import com.calsavan.horror.HorrorSoundUtil;
import com.calsavan.horror.WillpowerManager;
import com.calsavan.network.OpenEndingScreenPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Manages the two ending choices:
 *
 * FIGHT (chooseFight): consumes the Crystal and spawns the final boss.
 *   When the boss is defeated (onBossDefeated) the player is restored, gets the
 *   fight memoir and keepsake, the ending_fight advancement and the ending screen,
 *   followed by a timed epilogue and a teleport to spawn.
 *
 * REST (chooseRest): consumes the Crystal and plays a 6-phase rest sequence.
 *   A comfort doppelganger appears, speaks, and holds out its hand. The player
 *   crouches to accept. The two merge, the player is restored and gets the rest
 *   memoir and keepsake, the ending_rest advancement and the ending screen.
 */
public final class FinalChoiceHandler {

    /**
     * Every member is static and all state lives in static maps, so the class is never
     * instantiated.
     */
    private FinalChoiceHandler() {}

    // =========================================================================
    // FIGHT — spawn the boss immediately
    // =========================================================================

    public static void chooseFight(ServerPlayer player) {
        // Validation runs first so a rejected choice sends its message and leaves the Crystal in
        // the inventory.
        if (!validate(player)) return;
        // One Crystal is taken before any effect happens; validate has just confirmed at least one
        // exists, so the scan in consumeCrystal finds a stack.
        consumeCrystal(player);

        // A ServerPlayer's level is the server-side level, so the cast holds; it is needed for
        // playSound with a null source player.
        ServerLevel level = (ServerLevel) player.level();

        // Opening dramatic message
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal("— You raise the Crystal. —")
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        player.sendSystemMessage(
            Component.literal("Something steps out of you. It has your face.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(
            Component.literal("It knows your name. Your fears. Your worst moments.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(
            Component.literal("Of course it does. It is you.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());

        // Passing null as the player makes the server send the sound to every nearby client, the
        // chooser included.
        level.playSound(null, player.blockPosition(),
            SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1f, 0.7f);
        level.playSound(null, player.blockPosition(),
            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.5f, 0.4f);

        // Spawn the boss
        DoppelgangerHandler.spawnFinalBoss(player);

        // Brief damage resistance at the start of the fight
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
            100, 1, false, false, true));

        // The restore runs after the boss spawns, so the player starts the fight at full health,
        // food 20 and saturation 20 regardless of their prior state.
        player.heal(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20f);
    }

    // =========================================================================
    // REST — 6-phase cinematic sequence
    //
    // Each phase counts its own elapsed ticks from when it starts:
    //
    //   Phase 1 BREAK    (0–170)   Collapse. Darkness. Low sounds.
    //   Phase 2 QUIET    (0–180)   Sparse white ash. Comfort doppelganger spawns at the end.
    //   Phase 3 ARRIVAL  (0–300)   Footsteps; moves on when the player faces it or at 300.
    //   Phase 4 CONVO    (0–350)   Timed lines. The hand is extended at the end.
    //   Phase 5 CROUCH   (open)    "Take its hand" action bar until the player crouches.
    //   Phase 6 RESOLVE  (0–110)   Merge. Willpower restored. Completion.
    // =========================================================================

    private static final int RP_BREAK        = 1;
    /**
     * Phase ids run 1 to 6 in the order the sequence advances; each phase only hands off to the
     * next one through startRestPhase, and RESOLVE ends by removing the player from the maps
     * instead of starting another phase.
     */
    private static final int RP_QUIET        = 2;
    private static final int RP_ARRIVAL      = 3;
    private static final int RP_CONVO        = 4;
    private static final int RP_CROUCH       = 5;  // used in tickRestSequence for the hand-taking window
    private static final int RP_RESOLVE      = 6;

    /**
     * Current rest phase per player; a missing entry means the player is not in the rest sequence
     * and tickRestSequence returns at once.
     */
    private static final java.util.Map<java.util.UUID, Integer> restPhaseMap  = new java.util.HashMap<>();
    /**
     * Server tick at which the current phase began; elapsed ticks inside a phase are measured from
     * this value, so every phase counts from 0.
     */
    private static final java.util.Map<java.util.UUID, Long>    restPhaseBase  = new java.util.HashMap<>();
    /**
     * How many timed cues of the current phase have already fired; reset to 0 on every phase
     * change so each cue fires exactly once per phase.
     */
    private static final java.util.Map<java.util.UUID, Integer> restPhaseStep  = new java.util.HashMap<>();

    public static void chooseRest(ServerPlayer player) {
        // Same gate as the fight path: stage, not already resolved, Crystal present.
        if (!validate(player)) return;
        consumeCrystal(player);

        // Opening tone — understated, not dramatic
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(
            Component.literal("You lower the Crystal.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(
            Component.literal("Something inside you finally gives way.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());

        // Only the first phase is started here; everything after it is driven by later tick()
        // calls, so nothing visible beyond the two messages happens in this call.
        startRestPhase(player, RP_BREAK);
    }

    /** Per-player tick: drives the fight epilogue, the delayed music restart and the rest sequence. */
    public static void tick(ServerPlayer player) {
        // Runs before the music check; the restart it schedules at the teleport is two ticks
        // ahead, so it fires on a later call, e.g. teleport at tick 5000 sets 5002 and the music
        // starts on the first call where the count is at least 5002.
        tickFightEpilogue(player); // drives the post-boss epilogue dialogue
        // Drive the delayed music restart (HEART_OF_THE_HIGHLANDS) for the fight ending.
        // Runs independently of the rest sequence — fight players do not enter restPhaseMap.
        Long musicTick = pendingMusicRestartTick.get(player.getUUID());
        // The comparison is >=, so a call that arrives later than the scheduled tick still starts
        // the music once instead of missing it.
        if (musicTick != null && player.getServer().getTickCount() >= musicTick) {
            // The entry is removed before the removal check, so a player who is no longer in the
            // world loses the pending restart instead of retrying every tick.
            pendingMusicRestartTick.remove(player.getUUID());
            if (!player.isRemoved()) {
                com.calsavan.horror.HorrorSoundUtil.playForPlayer(player,
                    com.calsavan.ModSounds.HEART_OF_THE_HIGHLANDS,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 1.0f);
            }
        }
        // The rest sequence is ticked last and independently; a player with no rest entry returns
        // from it immediately.
        tickRestSequence(player);
    }

    /**
     * Every phase change goes through here, which keeps the three rest maps in step: new phase,
     * fresh base tick, step counter back to 0.
     */
    private static void startRestPhase(ServerPlayer player, int phase) {
        restPhaseMap.put(player.getUUID(), phase);
        // Stored as a long so the subtraction in tickRestSequence yields a long elapsed count; the
        // first call after this sees elapsed 0 if it happens in the same server tick.
        restPhaseBase.put(player.getUUID(), (long) player.getServer().getTickCount());
        restPhaseStep.put(player.getUUID(), 0);
    }

    /**
     * Looks up the player's phase, derives elapsed ticks from the stored base and hands both, plus
     * the step counter where the phase uses one, to that phase's handler.
     */
    private static void tickRestSequence(ServerPlayer player) {
        Integer phase = restPhaseMap.get(player.getUUID());
        // Players outside the rest sequence stop here, which is what makes calling tick() for
        // every player cheap.
        if (phase == null) return;
        Long base = restPhaseBase.get(player.getUUID());
        if (base == null) return;
        // Example: base 12000 and a current tick count of 12055 give elapsed 55, which in BREAK
        // fires the thunder cue if it has not fired yet.
        long elapsed = player.getServer().getTickCount() - base;
        // getOrDefault returns 0 if no step was ever written, matching the value startRestPhase
        // stores.
        int step = restPhaseStep.getOrDefault(player.getUUID(), 0);
        ServerLevel level = (ServerLevel) player.level();

        switch (phase) {
            case RP_BREAK       -> tickPhaseBreak(player, level, elapsed, step);
            case RP_QUIET       -> tickPhaseQuiet(player, level, elapsed);
            case RP_ARRIVAL     -> tickPhaseArrival(player, level, elapsed);
            case RP_CONVO       -> tickPhaseConvo(player, level, elapsed, step);
            case RP_CROUCH      -> tickPhaseCrouch(player, level, elapsed);
            case RP_RESOLVE     -> tickPhaseResolve(player, level, elapsed, step);
            // An unknown phase id leaves the player stuck with no handler; only the constants
            // above are ever stored.
            default             -> { }
        }
    }

    // ── Phase 1: Breaking (0–170 ticks = ~8.5s) ─────────────────────────────

    private static final java.util.Map<java.util.UUID, Vec3> restLastPos = new java.util.HashMap<>();

    /**
     * Plays the collapse as a chain of cues at 0, 25, 55, 90, 130 and 170 ticks, each gated by the
     * step counter so it fires once even though this runs every tick.
     */
    private static void tickPhaseBreak(ServerPlayer player, ServerLevel level, long elapsed, int step) {
        // The first cue ignores elapsed and fires on the first call of the phase.
        if (step < 1) {
            // Instant collapse
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 1, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false, false));
            // Willpower is forced to 0 here and only climbs back during RESOLVE, from 25 up to
            // 100.
            WillpowerManager.forceSetWillpower(player, 0f);
            level.playSound(null, player.blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 1.5f, 0.5f);
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_NEARBY_CLOSEST, SoundSource.HOSTILE, 1f, 0.8f);
            step = 1;
            restPhaseStep.put(player.getUUID(), step);
        }
        // Each cue writes its step back and the next check reads the updated local value, so a
        // late call still fires missed cues in order: a first arrival at elapsed 100 would fire
        // the 25, 55 and 90 cues together in one call.
        if (step < 2 && elapsed >= 25) { // ~1.25s: low growl
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_AMBIENT, SoundSource.HOSTILE, 1.2f, 0.6f);
            level.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY(), player.getZ(), 3, 1.0, 0.5, 1.0, 0.0);
            step = 2;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 3 && elapsed >= 55) { // ~2.75s: deep distant thunder
            level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.AMBIENT, 0.6f, 0.5f);
            step = 3;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 4 && elapsed >= 90) { // ~4.5s: heartbeat thud
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.2f, 0.5f);
            step = 4;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 5 && elapsed >= 130) { // ~6.5s: a brief message and a fainter heartbeat
            player.sendSystemMessage(
                Component.literal("...").withStyle(ChatFormatting.WHITE));
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 0.9f, 0.45f);
            step = 5;
            restPhaseStep.put(player.getUUID(), step);
        }
        // No step is written because startRestPhase resets the counter and switches to QUIET; the
        // next call is routed to tickPhaseQuiet.
        if (step < 6 && elapsed >= 170) { // ~8.5s: transition to QUIET
            startRestPhase(player, RP_QUIET);
        }
    }

    // ── Phase 2: Quiet (0–180 ticks) ─────────────────────────────────────────

    private static void tickPhaseQuiet(ServerPlayer player, ServerLevel level, long elapsed) {
        // Sparse white ash particles above the player
        if (level.getRandom().nextInt(6) == 0) {
            // Offsets are uniform in ±3 blocks on x and z, and the ash starts 3.5 blocks above the
            // player's feet; nextInt(6) == 0 spawns one particle on about one call in six.
            double ox = (level.getRandom().nextDouble() - 0.5) * 6.0;
            double oz = (level.getRandom().nextDouble() - 0.5) * 6.0;
            level.sendParticles(
                ParticleTypes.WHITE_ASH,
                player.getX() + ox, player.getY() + 3.5, player.getZ() + oz,
                1, 0.0, -0.05, 0.0, 0.01
            );
        }

        // Amethyst hit whenever the player moves
        Vec3 lastPos = restLastPos.get(player.getUUID());
        // The position is compared with the one saved on the previous call, so the movement test
        // works per tick, not from the start of the phase.
        Vec3 cur = player.position();
        // A squared distance above 0.09 means the player moved more than 0.3 blocks since the last
        // call; on the first call of the phase there is no saved position, so no sound plays.
        if (lastPos != null && lastPos.distanceToSqr(cur) > 0.09) {
            level.playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.PLAYERS, 0.4f, 0.5f);
        }
        // Saved every call, so the next comparison is always against the immediately preceding
        // position.
        restLastPos.put(player.getUUID(), cur);

        // QUIET lasts 180 ticks, counted from the BREAK hand-off.
        if (elapsed >= 180) {
            // The saved position is dropped when QUIET ends so it cannot be compared against in a
            // later phase; only clearAll clears this map otherwise.
            restLastPos.remove(player.getUUID());
            startRestPhase(player, RP_ARRIVAL);

            // ARRIVAL: a footstep and the comfort doppelganger appears.
            level.playSound(null, player.blockPosition(),
                SoundEvents.STONE_STEP, SoundSource.PLAYERS, 0.7f, 0.85f);
            // Spawned after the phase switch, so ARRIVAL's 300-tick fallback counts from the tick
            // the doppelganger appears.
            DoppelgangerHandler.spawnComfortDoppelganger(player);
        }
    }

    // ── Phase 3: Arrival (0–300 ticks) ───────────────────────────────────────
    /**
     * Footstep sounds every 35 ticks while the comfort doppelganger approaches.
     * The conversation starts when the player faces it (onComfortFacing),
     * or after 300 ticks at the latest.
     */
    private static void tickPhaseArrival(ServerPlayer player, ServerLevel level, long elapsed) {
        // With exact multiples of 35 and the 0 < elapsed < 220 window, footsteps fall at 35, 70,
        // 105, 140, 175 and 210: six steps. Because the test is equality, a tick that skips one of
        // those elapsed values skips that footstep.
        if (elapsed > 0 && elapsed % 35 == 0 && elapsed < 220) {
            level.playSound(null, player.blockPosition(),
                SoundEvents.STONE_STEP, SoundSource.PLAYERS, 0.55f, 0.9f);
        }
        // The fallback goes through onComfortFacing, whose phase guard passes here because the
        // player is still in ARRIVAL, so both routes into the conversation behave the same.
        if (elapsed >= 300) { // fallback if the player never faces it
            onComfortFacing(player);
        }
    }

    /**
     * Called when the player faces the comfort doppelganger during the arrival phase.
     * Starts the conversation phase.
     */
    public static void onComfortFacing(ServerPlayer player) {
        // The guard makes this a no-op outside ARRIVAL, so repeated facing events, or one that
        // arrives after the fallback already fired, cannot restart the conversation.
        Integer phase = restPhaseMap.get(player.getUUID());
        if (phase == null || phase != RP_ARRIVAL) return;
        // The phase switch happens before the chime, so CONVO's line timings count from this tick.
        startRestPhase(player, RP_CONVO);
        ServerLevel level = (ServerLevel) player.level();
        level.playSound(null, player.blockPosition(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    /**
     * Sends the full set of comforting lines at once. Not called; the conversation
     * lines are sent by tickPhaseConvo.
     */
    @SuppressWarnings("unused")
    private static void sendComfortingWords(ServerPlayer player) {
        ChatFormatting c = ChatFormatting.AQUA;
        ChatFormatting i = ChatFormatting.ITALIC;
        player.sendSystemMessage(Component.literal("\"Hey.\"").withStyle(c, i));
        player.sendSystemMessage(Component.literal("\"I know how long you\u2019ve been holding this.\"").withStyle(c, i));
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal("\"You don\u2019t have to do this today.\"").withStyle(c, i));
        player.sendSystemMessage(Component.literal("\"You can rest. You are allowed to rest.\"").withStyle(c, i));
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal("\"You were never the problem.\"").withStyle(c, i));
        player.sendSystemMessage(Component.literal("\"The weight was real. But it was never who you are.\"").withStyle(c, i));
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal("\"There is no shame in asking for help.\"").withStyle(c, i));
        player.sendSystemMessage(Component.literal("\"There has never been any shame in this.\"").withStyle(c, i));
        player.sendSystemMessage(Component.empty());
    }

    // ── Phase 4: Conversation ────────────────────────────────────────────────

    private static void tickPhaseConvo(ServerPlayer player, ServerLevel level, long elapsed, int step) {
        // Timed lines at ticks 15 (step 1), 75 (step 2), 145 (step 3), 215 (step 4), 280 (step 5);
        // the hand is extended at tick 350 (step 6).
        if (step < 1 && elapsed >= 15) {
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(
                Component.literal("\"I've been waiting for you to stop running.\"")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
            step = 1;
            restPhaseStep.put(player.getUUID(), step);
        }
        // Lines are spaced 60 to 70 ticks apart; some are preceded by an empty chat line, which
        // separates them visually from earlier output.
        if (step < 2 && elapsed >= 75) {
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(
                Component.literal("\"You thought if you kept moving, you wouldn't have to feel it.\"")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
            step = 2;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 3 && elapsed >= 145) {
            player.sendSystemMessage(
                Component.literal("\"But I was always right here. Carrying the same weight.\"")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
            step = 3;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 4 && elapsed >= 215) {
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(
                Component.literal("\"You don't have to carry it alone anymore.\"")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
            step = 4;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 5 && elapsed >= 280) {
            player.sendSystemMessage(
                Component.literal("\"You never did.\"")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
            step = 5;
            restPhaseStep.put(player.getUUID(), step);
        }
        // The hand is extended before the phase changes. The step written here is immediately
        // reset to 0 by startRestPhase, so CROUCH begins with a fresh counter.
        if (step < 6 && elapsed >= 350) {
            // Hand extends
            DoppelgangerHandler.extendComfortHand(player);
            player.sendSystemMessage(Component.empty());
            step = 6;
            restPhaseStep.put(player.getUUID(), step);
            startRestPhase(player, RP_CROUCH);
        }
    }

    // ── Phase 5: Crouch — taking the hand ────────────────────────────────────

    /**
     * Waits for the player to crouch, reminding them on the action bar.
     * Crouching starts the resolve phase and merges the comfort doppelganger into the player.
     */
    private static void tickPhaseCrouch(ServerPlayer player, ServerLevel level, long elapsed) {
        // Remind the player on the action bar every 2s
        if (elapsed % 40 == 0) {
            // The true flag puts the text on the action bar instead of chat. elapsed % 40 is 0 on
            // the first call, so the prompt appears at once and then every 40 ticks (0, 40, 80,
            // …).
            player.displayClientMessage(
                Component.literal("[Sneak]  —  Take its hand")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC), true);
        }

        // Player crouched — merge into resolve phase
        if (player.isCrouching()) {
            // The phase switches before the merge call, so a player who keeps sneaking on later
            // ticks is already in RESOLVE and does not trigger the merge again.
            startRestPhase(player, RP_RESOLVE);
            // Play the merge animation: comfort doppelganger fades into player body
            DoppelgangerHandler.mergeComfortIntoPlayer(player);
        }
    }

    // ── Phase 6: Resolution ──────────────────────────────────────────────────

    private static void tickPhaseResolve(ServerPlayer player, ServerLevel level, long elapsed, int step) {
        // Willpower climbs in four steps, 25, 55, 80 and 100 at elapsed 10, 25, 40 and 65, undoing
        // the drop to 0 from BREAK.
        if (step < 1 && elapsed >= 10) {
            WillpowerManager.forceSetWillpower(player, 25f);
            step = 1;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 2 && elapsed >= 25) {
            WillpowerManager.forceSetWillpower(player, 55f);
            // White particles burst around player
            for (int i = 0; i < 8; i++) {
                level.sendParticles(ParticleTypes.END_ROD,
                    player.getX() + (level.getRandom().nextDouble() - 0.5) * 2.0,
                    player.getY() + 0.3,
                    player.getZ() + (level.getRandom().nextDouble() - 0.5) * 2.0,
                    1, 0.0, 0.08, 0.0, 0.01);
            }
            step = 2;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 3 && elapsed >= 40) {
            WillpowerManager.forceSetWillpower(player, 80f);
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(
                Component.literal("— You let yourself be found. —")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
            step = 3;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 4 && elapsed >= 65) {
            WillpowerManager.forceSetWillpower(player, 100f);
            player.sendSystemMessage(
                Component.literal("That was the bravest thing you've ever done.")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
            // Full light burst
            for (int i = 0; i < 16; i++) {
                level.sendParticles(ParticleTypes.END_ROD,
                    player.getX() + (level.getRandom().nextDouble() - 0.5) * 3.0,
                    player.getY() + level.getRandom().nextDouble() * 2.0,
                    player.getZ() + (level.getRandom().nextDouble() - 0.5) * 3.0,
                    1, 0.0, 0.1, 0.0, 0.02);
            }
            step = 4;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 5 && elapsed >= 90) {
            // HEART_OF_THE_HIGHLANDS as the resolution tone
            HorrorSoundUtil.playForPlayer(player, ModSounds.HEART_OF_THE_HIGHLANDS,
                SoundSource.NEUTRAL, 0.6f, 1.0f);
            step = 5;
            restPhaseStep.put(player.getUUID(), step);
        }
        if (step < 6 && elapsed >= 110) {
            // Complete the resolution — trigger the full ending
            restPhaseMap.remove(player.getUUID());
            // All three rest entries are removed before completion runs, so later tick() calls
            // return at the phase null check and the ending is granted only once.
            restPhaseBase.remove(player.getUUID());
            restPhaseStep.remove(player.getUUID());
            // Completion happens in place; unlike the fight path there is no teleport and no
            // epilogue.
            performRestCompletion(player);
        }
    }

    // =========================================================================
    // Completion
    // =========================================================================

    /**
     * Rest ending with a teleport to the player's respawn point (or world spawn)
     * and closing messages. Not called.
     */
    private static void performRestTeleport(ServerPlayer player) {
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) overworld = (ServerLevel) player.level();

        BlockPos target = player.getRespawnPosition();
        if (target == null) target = overworld.getSharedSpawnPos();

        DoppelgangerHandler.discardComfortDoppelganger(player);
        player.teleportTo(overworld,
            target.getX() + 0.5,
            target.getY() + 1,
            target.getZ() + 0.5,
            0f, 0f);

        // Full willpower
        WillpowerManager.forceSetWillpower(player, 100f);
        player.heal(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20f);

        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.SATURATION, 1200, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 1200, 0, false, false, true));

        overworld.playSound(null, player.blockPosition(),
            SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 1f);

        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(
            Component.literal("— You chose to come home. —")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        player.sendSystemMessage(
            Component.literal("That took more courage than you know.")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
        player.sendSystemMessage(
            Component.literal("Letting someone in. Letting yourself rest. That is the hardest thing.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(
            Component.literal("You are still here. That is everything.")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());

        // Systems
        ResolvedEffectsHandler.markRestEnding(player);
        ResolvedEffectsHandler.applyResolvedEffects(player);
        player.getInventory().add(createRestMemoir());
        CrystalOfResolveItem.giveKeepsake(player);
        grantAdvancement(player, "ending_rest");
        UnsentLettersHandler.tryUnlockLetter(player, 12);
        StoryProgressManager.onFinalChoiceMade(player);

        int ending = PlayerChoiceData.getWinningTrait(player.getUUID());
        PacketDistributor.sendToPlayer(player, new OpenEndingScreenPayload(ending));
    }

    /** Rest ending without teleport or messages; called from tickPhaseResolve when the timer fires. */
    private static void performRestCompletion(ServerPlayer player) {
        // Restores the player, applies 60-second buffs, then performs the same bookkeeping as the
        // fight path and finally opens the ending screen on the client.
        ServerLevel level = (ServerLevel) player.level();
        // Full heal, food 20 and saturation 20, the same restore as the fight ending.
        player.heal(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20f);
        // 1200 ticks is 60 s at 20 ticks per second; amplifier 1 is level II for regeneration,
        // resistance and saturation, and Hero of the Village uses amplifier 0 (level I).
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.SATURATION, 1200, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 1200, 0, false, false, true));
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 1f);

        // Same sequence as onBossDefeated except markRestEnding, the rest memoir, the ending_rest
        // advancement and letter 12 instead of 11.
        ResolvedEffectsHandler.markRestEnding(player);
        ResolvedEffectsHandler.applyResolvedEffects(player);
        player.getInventory().add(createRestMemoir());
        CrystalOfResolveItem.giveKeepsake(player);
        grantAdvancement(player, "ending_rest");
        UnsentLettersHandler.tryUnlockLetter(player, 12);
        StoryProgressManager.onFinalChoiceMade(player);

        // Both endings send the winning trait, not a value naming the chosen path, so the ending
        // screen shown depends on getWinningTrait alone.
        int ending = PlayerChoiceData.getWinningTrait(player.getUUID());
        // Sent last, after every item, advancement and story update has been applied on the
        // server.
        PacketDistributor.sendToPlayer(player, new OpenEndingScreenPayload(ending));
    }

    /**
     * Called when the boss is killed during the FIGHT path.
     */
    public static void onBossDefeated(ServerPlayer player) {
        // Restores the player, plays the victory sounds and lines, applies the fight-ending
        // bookkeeping, opens the ending screen and only then starts the timed epilogue.
        ServerLevel level = (ServerLevel) player.level();

        // Full willpower as recovery from the fight
        WillpowerManager.forceSetWillpower(player, 100f);
        player.heal(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20f);

        // Recovery buffs — stronger regeneration than the rest ending
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 2, false, false, true));
        // Regeneration above uses amplifier 2 (level III) against 1 for rest, and this path
        // applies no Saturation effect; each effect lasts 1200 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 1200, 0, false, false, true));

        level.playSound(null, player.blockPosition(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.4f, 1.2f);
        level.playSound(null, player.blockPosition(),
            SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 1f);

        // Inline ending messages
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(
            Component.literal("— The reflection is gone. —")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        player.sendSystemMessage(
            Component.literal("You are still here.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(
            Component.literal("You were always still here.")
                .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(
            Component.literal("It knew everything about you. Every doubt. Every fear.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(
            Component.literal("And you are still standing.")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(
            Component.literal("That was always the truth. You just had to find your way to it.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());

        // markFightEnding is called before applyResolvedEffects, the same order the rest path uses
        // with its own mark call.
        ResolvedEffectsHandler.markFightEnding(player);
        ResolvedEffectsHandler.applyResolvedEffects(player);
        player.getInventory().add(createFightMemoir());
        CrystalOfResolveItem.giveKeepsake(player);
        // Only the ending_fight advancement is granted here; grantAdvancement silently does
        // nothing if that id is not loaded.
        grantAdvancement(player, "ending_fight");
        UnsentLettersHandler.tryUnlockLetter(player, 11);
        StoryProgressManager.onFinalChoiceMade(player);

        // The ending screen opens before the epilogue, so the epilogue lines are sent while that
        // screen is up.
        int ending = PlayerChoiceData.getWinningTrait(player.getUUID());
        PacketDistributor.sendToPlayer(player, new OpenEndingScreenPayload(ending));

        // Post-death dialogue — 1100 ticks (~55 seconds) before the teleport to spawn.
        scheduleFightEpilogue(player);
    }

    // =========================================================================
    // Fight epilogue — long post-death dialogue before teleport home
    // =========================================================================
    /**
     * Tick-driven dialogue sequence that plays after the doppelganger dies.
     * The teleport to spawn happens at the very end, and HEART_OF_THE_HIGHLANDS
     * starts two ticks after it.
     *
     * Step map:
     *   1 → t=60   "...you were always going to win."
     *   2 → t=110  "It was never a fight."
     *   3 → t=165  "It was just... remembering."
     *   4 → t=280  "Most never make it this far."
     *   5 → t=380  "The voice that told you that you weren't enough —"
     *   6 → t=440  "it was never yours."
     *   7 → t=560  "You carried this alone for a long time."
     *   8 → t=660  "That's over now."
     *   9 → t=780  "You are allowed to rest."
     *  10 → t=880  "You are allowed to still be here."
     *  11 → t=1060 "— You find your way back. —"
     *  12 → t=1100 → teleport to spawn
     */
    private static final java.util.Map<java.util.UUID, Long>    fightEpilogueStart = new java.util.HashMap<>();
    /**
     * Epilogue start tick and step counter per player, the same pattern as the rest maps: a
     * missing start tick means no epilogue is running.
     */
    private static final java.util.Map<java.util.UUID, Integer> fightEpilogueStep  = new java.util.HashMap<>();

    /**
     * Calling this again for a player overwrites the start tick and resets the step, restarting
     * the dialogue from the first line.
     */
    static void scheduleFightEpilogue(ServerPlayer player) {
        // Step offsets in tickFightEpilogue are measured from this tick; e.g. started at 8000, the
        // teleport happens on the first call at or after tick 9100.
        long baseTick = player.getServer().getTickCount();
        fightEpilogueStart.put(player.getUUID(), baseTick);
        // Step 0 means no line has been sent yet; the first line waits 60 ticks.
        fightEpilogueStep.put(player.getUUID(), 0);
        // Stop the rise_again loop immediately — the fight is over.
        HorrorSoundUtil.stopSoundForPlayer(player, ModSounds.RISE_AGAIN.get(), SoundSource.NEUTRAL);
    }

    /**
     * Walks twelve timed steps like the rest phases: each check fires once, writes its step back,
     * and a late call catches up on every missed line in order.
     */
    private static void tickFightEpilogue(ServerPlayer player) {
        Long base = fightEpilogueStart.get(player.getUUID());
        // Players without a running epilogue return here, so this costs one map lookup per tick
        // for everyone else.
        if (base == null) return;
        // Elapsed ticks since scheduleFightEpilogue; e.g. an elapsed of 445 with step 5 sends "it
        // was never yours." on this call.
        long elapsed = player.getServer().getTickCount() - base;
        int step = fightEpilogueStep.getOrDefault(player.getUUID(), 0);

        // Statements share a line with the step update here, but the rule is the same as
        // elsewhere: set the local step, then store it.
        if (step < 1 && elapsed >= 60) {
            player.sendSystemMessage(Component.literal("...you were always going to win.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            step = 1; fightEpilogueStep.put(player.getUUID(), step);
        }
        if (step < 2 && elapsed >= 110) {
            player.sendSystemMessage(Component.literal("It was never a fight.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            step = 2; fightEpilogueStep.put(player.getUUID(), step);
        }
        if (step < 3 && elapsed >= 165) {
            player.sendSystemMessage(Component.literal("It was just... remembering.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            step = 3; fightEpilogueStep.put(player.getUUID(), step);
        }
        if (step < 4 && elapsed >= 280) {
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(Component.literal("Most never make it this far.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            step = 4; fightEpilogueStep.put(player.getUUID(), step);
        }
        if (step < 5 && elapsed >= 380) {
            player.sendSystemMessage(Component.literal("The voice that told you that you weren\u2019t enough \u2014")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            step = 5; fightEpilogueStep.put(player.getUUID(), step);
        }
        if (step < 6 && elapsed >= 440) {
            player.sendSystemMessage(Component.literal("it was never yours.")
                .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
            step = 6; fightEpilogueStep.put(player.getUUID(), step);
        }
        if (step < 7 && elapsed >= 560) {
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(Component.literal("You carried this alone for a long time.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            step = 7; fightEpilogueStep.put(player.getUUID(), step);
        }
        if (step < 8 && elapsed >= 660) {
            player.sendSystemMessage(Component.literal("That\u2019s over now.")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC));
            step = 8; fightEpilogueStep.put(player.getUUID(), step);
        }
        if (step < 9 && elapsed >= 780) {
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(Component.literal("You are allowed to rest.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            step = 9; fightEpilogueStep.put(player.getUUID(), step);
        }
        if (step < 10 && elapsed >= 880) {
            player.sendSystemMessage(Component.literal("You are allowed to still be here.")
                .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
            step = 10; fightEpilogueStep.put(player.getUUID(), step);
        }
        if (step < 11 && elapsed >= 1060) {
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(Component.literal("— You find your way back. —")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            step = 11; fightEpilogueStep.put(player.getUUID(), step);
        }
        // Both epilogue entries are removed before the teleport, so the final step runs once even
        // if tick() keeps being called.
        if (step < 12 && elapsed >= 1100) {
            fightEpilogueStart.remove(player.getUUID());
            fightEpilogueStep.remove(player.getUUID());
            // The music restart is scheduled after the teleport and handled by tick(), two ticks
            // later, not in this call.
            DoppelgangerHandler.teleportToSpawn(player);
            // Music returns two ticks after arrival, driven by tick().
            pendingMusicRestartTick.put(player.getUUID(),
                player.getServer().getTickCount() + 2L);
        }
    }

    // =========================================================================
    // Validation + utilities
    // =========================================================================

    private static boolean validate(ServerPlayer player) {
        // Checks in a fixed order and stops at the first failure, so a player who is both too
        // early and without a Crystal sees only the stage message.
        StoryStage stage = StoryProgressManager.getStage(player);
        // Any stage earlier than REVELATION is rejected; REVELATION itself and the stages after it
        // pass this check.
        if (stage.isBefore(StoryStage.REVELATION)) {
            player.sendSystemMessage(Component.literal("It is not yet your time to choose.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return false;
        }
        // A player whose story is already RESOLVED cannot choose again; onFinalChoiceMade in
        // either completion path feeds this stage.
        if (stage == StoryStage.RESOLVED) {
            player.sendSystemMessage(Component.literal("You have already chosen.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return false;
        }
        // Checked last, so the Crystal message only appears for a player who is otherwise allowed
        // to choose.
        if (!hasCrystal(player)) {
            player.sendSystemMessage(Component.literal("You no longer have the Crystal.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return false;
        }
        return true;
    }

    /**
     * Scans every inventory slot from 0 to getContainerSize() - 1 and returns on the first Crystal
     * found; an empty inventory returns false.
     */
    private static boolean hasCrystal(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(CalsavanMod.CRYSTAL_OF_RESOLVE.get())) return true;
        }
        return false;
    }

    /**
     * Removes a single Crystal from the first slot holding one and stops; other Crystals in the
     * inventory are untouched.
     */
    private static void consumeCrystal(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(CalsavanMod.CRYSTAL_OF_RESOLVE.get())) {
                // Shrinking a stack of one leaves an empty stack in that slot.
                stack.shrink(1);
                return;
            }
        }
    }

    /**
     * Awards every remaining criterion of the named advancement so it completes at once, whatever
     * its criteria are.
     */
    private static void grantAdvancement(ServerPlayer player, String path) {
        // Ids are resolved in the calsavan namespace, e.g. "ending_rest" becomes
        // calsavan:ending_rest.
        var rl = ResourceLocation.fromNamespaceAndPath("calsavan", path);
        var holder = player.getServer().getAdvancements().get(rl);
        // An id the server has not loaded is skipped silently instead of failing the ending.
        if (holder == null) return;
        var progress = player.getAdvancements().getOrStartProgress(holder);
        // An advancement that is already done is left alone, so a repeat call awards nothing
        // twice.
        if (!progress.isDone()) {
            // Each remaining criterion is awarded separately; once the last one is granted the
            // advancement counts as done.
            for (String criterion : progress.getRemainingCriteria()) {
                player.getAdvancements().award(holder, criterion);
            }
        }
    }

    // =========================================================================
    // Memoirs
    // =========================================================================

    private static ItemStack createFightMemoir() {
        // Builds a two-page written book whose lines are separate styled components joined with
        // newline strings.
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        var touch1 = Style.EMPTY.withColor(ChatFormatting.DARK_GRAY);
        // Each page is one component tree; the empty root carries no style, so every line takes
        // its colour from its own line() call.
        List<Filterable<Component>> pages = List.of(
            filterable(Component.empty()
                .append(line("i looked", touch1)).append("\n")
                .append(line("into it.", touch1)).append("\n").append("\n")
                .append(line("it had my face.", touch1)).append("\n")
                .append(line("my hands.", touch1)).append("\n")
                .append(line("my voice.", touch1)).append("\n").append("\n")
                .append(line("and i fought.", touch1)).append("\n").append("\n")
                .append(line("not because", touch1)).append("\n")
                .append(line("i had to.", touch1)).append("\n").append("\n")
                .append(line("because i", touch1)).append("\n")
                .append(line("chose to.", touch1))
            ),
            filterable(Component.empty()
                .append(line("it fell.", touch1)).append("\n").append("\n")
                .append(line("i am still here.", touch1)).append("\n").append("\n").append("\n")
                .append(line("— the fighter",
                    Style.EMPTY.withColor(ChatFormatting.DARK_RED).withItalic(true)))
            )
        );
        // Generation 0 marks the book as an original, and the final true marks the page components
        // as already resolved, so the game does not reprocess them when the book is opened.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
            new WrittenBookContent(Filterable.passThrough("What I Faced"), "???", 0, pages, true));
        // The custom name sets the stack's displayed name and colour separately from the book
        // title inside the content.
        book.set(DataComponents.CUSTOM_NAME,
            Component.literal("What I Faced").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return book;
    }

    private static ItemStack createRestMemoir() {
        // Same layout and book settings as the fight memoir, with different text and an aqua
        // signature split over two lines.
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        var touch1 = Style.EMPTY.withColor(ChatFormatting.DARK_GRAY);
        List<Filterable<Component>> pages = List.of(
            filterable(Component.empty()
                .append(line("someone", touch1)).append("\n")
                .append(line("told me", touch1)).append("\n")
                .append(line("it was okay.", touch1)).append("\n").append("\n")
                .append(line("i didn't", touch1)).append("\n")
                .append(line("believe them", touch1)).append("\n")
                .append(line("at first.", touch1)).append("\n").append("\n")
                .append(line("then i did.", touch1)).append("\n").append("\n")
                .append(line("that was", touch1)).append("\n")
                .append(line("the whole", touch1)).append("\n")
                .append(line("fight.", touch1))
            ),
            filterable(Component.empty()
                .append(line("i am home.", touch1)).append("\n").append("\n").append("\n")
                .append(line("— the one",
                    Style.EMPTY.withColor(ChatFormatting.AQUA).withItalic(true))).append("\n")
                .append(line("  who rested",
                    Style.EMPTY.withColor(ChatFormatting.AQUA).withItalic(true)))
            )
        );
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
            new WrittenBookContent(Filterable.passThrough("What I Chose"), "???", 0, pages, true));
        book.set(DataComponents.CUSTOM_NAME,
            Component.literal("What I Chose").withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
        return book;
    }

    /**
     * passThrough uses the same component for both the raw and the filtered form, so chat
     * filtering shows the identical text.
     */
    private static Filterable<Component> filterable(MutableComponent c) {
        return Filterable.passThrough(c);
    }

    /**
     * Wraps a literal in the given style; line breaks are appended between calls by the caller
     * rather than inside the text.
     */
    private static MutableComponent line(String text, Style style) {
        return Component.literal(text).withStyle(style);
    }

    // Delayed music restart after the fight ending — fires from tick().
    private static final java.util.Map<java.util.UUID, Long> pendingMusicRestartTick =
        new java.util.HashMap<>();

    /**
     * Empties all seven per-player maps at once, which cancels every running rest phase, epilogue
     * and pending music restart for all players.
     */
    public static void clearAll() {
        restPhaseMap.clear();
        restPhaseBase.clear();
        restPhaseStep.clear();
        restLastPos.clear();
        fightEpilogueStart.clear();
        fightEpilogueStep.clear();
        pendingMusicRestartTick.clear();
    }
}
