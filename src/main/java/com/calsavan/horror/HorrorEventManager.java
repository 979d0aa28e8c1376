package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModDimensions;
import com.calsavan.ModGameRules;
import com.calsavan.ModSounds;
import com.calsavan.story.CrystalOfResolveItem;
import com.calsavan.story.FinalChoiceHandler;
import com.calsavan.story.MemoryDimension;
import com.calsavan.story.StoryHorrorGate;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;
import com.calsavan.story.UnsentLettersHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class HorrorEventManager {

    // Players who died during the boss fight and get their crystal back on respawn
    private static final Set<UUID> restoreCrystalOnRespawn = new HashSet<>();

    private static int minDelayTicks() {
        return Config.eventMinDelayTicks;
    }

    private static int maxDelayTicks() {
        return Config.eventMaxDelayTicks;
    }

    private static int randomDelay(ServerLevel level) {
        var r = level.getRandom();
        if (r.nextFloat() < 0.12f) {
            // Rare extended silence: 4–6 minutes of nothing
            return 4800 + r.nextInt(2401);
        }
        int min = minDelayTicks();
        int max = maxDelayTicks();
        return min + r.nextInt(Math.max(1, max - min + 1));
    }

    private final Map<UUID, Integer> playerTimers = new HashMap<>();
    // Every player seen by the tick loop, used for disconnect cleanup
    private final Set<UUID> trackedPlayers = new HashSet<>();

    // --- Anticipation Cues ---
    // False alarm flag is rolled once per pending cue
    private final Map<UUID, Integer> pendingCueTimers = new HashMap<>();
    private final Map<UUID, Boolean> pendingCueFalseAlarm = new HashMap<>();
    private static final int CUE_MIN_DELAY = 60;  // 3 seconds minimum before event
    private static final int CUE_MAX_DELAY = 160; // ~8 seconds max
    private static final float FALSE_ALARM_CHANCE = 0.30f; // 30% false alarm

    // --- Event Category Variety ---
    private final Map<UUID, Set<Integer>> seenCategories = new HashMap<>();
    // 0 = psych, 1 = meta
    private final Map<UUID, Integer> lastEventCategory = new HashMap<>();
    // Track how many consecutive times the same top-level category fired
    private final Map<UUID, Integer> consecutiveCategoryCount = new HashMap<>();

    // --- Dimension Transition Tracking ---
    private final Map<UUID, ResourceKey<Level>> lastKnownDimension = new HashMap<>();

    // --- Death Grace Period ---
    private static final Map<UUID, Long> gracePeriods = new HashMap<>();
    public static final int GRACE_PERIOD_TICKS = 3600; // 3 minutes of grace

    /** Grants the player a grace period without major horror events. */
    public static void grantGracePeriod(ServerPlayer player) {
        gracePeriods.put(player.getUUID(), (long) player.server.getTickCount() + GRACE_PERIOD_TICKS);
    }

    /** Returns true if the player is still within their grace period. */
    private boolean isInGracePeriod(UUID id, long currentTick) {
        Long expiry = gracePeriods.get(id);
        if (expiry == null) return false;
        if (currentTick >= expiry) {
            gracePeriods.remove(id);
            return false;
        }
        return true;
    }

    // --- Cave Footstep Stalker ---
    // While underground, a heavy footstep sequence plays behind the player periodically.
    // Runs independently of horror event timer — it's background tension, not a jumpscare.
    private final Map<UUID, Integer> caveFootstepTimer = new HashMap<>();
    private final Map<UUID, Integer> caveFootstepActive = new HashMap<>(); // ticks remaining in active sequence
    private static final int CAVE_FOOTSTEP_INTERVAL = 3600; // start a sequence every 3 minutes
    private static final int CAVE_FOOTSTEP_DURATION = 100;  // play for 5 seconds once triggered
    private static final int CAVE_FOOTSTEP_RATE = 20;       // one step every 1s during sequence

    private static boolean isUnderground(ServerPlayer player) {
        return player.serverLevel().dimension() == Level.OVERWORLD && player.getBlockY() < 60;
    }

    private static void playBehindPlayer(ServerPlayer player, ServerLevel level) {
        // Place sound 3-6 blocks behind the player (opposite to facing direction)
        double yaw = Math.toRadians(player.getYRot());
        var random = level.getRandom();
        int bx = player.getBlockX() + (int)(Math.sin(yaw) * (3 + random.nextInt(4)));
        int bz = player.getBlockZ() - (int)(Math.cos(yaw) * (3 + random.nextInt(4)));
        BlockPos behind = new BlockPos(bx, player.getBlockY(), bz);
        level.playSound(null, behind, ModSounds.FOOTSTEPS_CONCRETE.get(),
            SoundSource.AMBIENT, 0.55F, 0.45F + random.nextFloat() * 0.25F);
    }

    // --- Ambient Minor Horror Events ---
    private final Map<UUID, Integer> minorTimers = new HashMap<>();
    // Tracks last major horror event time per player — used to suppress ambient overlap
    private final Map<UUID, Long> lastMajorEventTick = new HashMap<>();
    // Minimum ticks after a major event before ambient can fire (~30s)
    private static final int AMBIENT_POST_MAJOR_COOLDOWN = 600;

    private static int minorMinDelay() {
        return Config.ambientMinIntervalTicks;
    }

    private static int minorMaxDelay() {
        return Config.ambientMaxIntervalTicks;
    }

    private static int randomMinorDelay(ServerLevel level) {
        int min = minorMinDelay();
        int max = minorMaxDelay();
        return min + level.getRandom().nextInt(Math.max(1, max - min + 1));
    }


    // --- Player Death Handling ---

    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        ServerLevel level = player.serverLevel();

        // Clean up maze state on death
        if (ShadowMaze.isInMaze(player)) {
            // Free the slot and abort any active hunt
            ShadowMaze.cleanUp(id, level);
            ShadowHunter.forceEndHunt(id);
        }
        if (NetherMaze.isInMaze(player)) {
            NetherMaze.cleanUp(id);
        }
        if (EndMaze.isInMaze(player)) {
            EndMaze.cleanUp(id);
        }
        // Boss fight state is per-player — clean it up and reset the stage to REVELATION
        if (DoppelgangerHandler.isBossFightActive(player)) {
            // Stop the music for this player only
            HorrorSoundUtil.stopSoundForPlayer(player, ModSounds.RISE_AGAIN.get(), SoundSource.NEUTRAL);
            DoppelgangerHandler.cleanUpBossForPlayer(id);
            StoryProgressManager.setStage(player, StoryStage.REVELATION);
            restoreCrystalOnRespawn.add(id);
            player.sendSystemMessage(
                Component.literal("It's not over. You can try again.")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
            );
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        if (restoreCrystalOnRespawn.remove(id)) {
            CrystalOfResolveItem.giveCrystalTo(player);
        }
    }

    // --- Main Server Tick ---

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long gameTick = server.getTickCount();
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);

        // Master horror gate — the DO_HORROR_EVENTS game rule disables random events
        boolean horrorEnabled = overworld != null && overworld.getGameRules().getBoolean(ModGameRules.DO_HORROR_EVENTS);

        // Tick blood moon (independent of player loop)
        if (overworld != null && overworld.getGameRules().getBoolean(ModGameRules.DO_BLOOD_MOONS)
                && (BloodMoonManager.isBloodMoonActive() || StoryProgressManager.isTheDarkAllowed(server))) {
            BloodMoonManager.tick(overworld);
        }

        // Tick stalker phantom imprints — runs regardless of player loop
        if (overworld != null) StalkerAmbientSpawner.tickImprints(overworld);

        // Reflection Realm: boss fights and comfort state
        DoppelgangerHandler.tickAllBosses(server);
        DoppelgangerHandler.tickAllComfort();

        // Per-player tick loop — insight effects, Shadow Hunter, periodic horror events
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isDeadOrDying()) continue; // skip dead/respawning players

            UUID id = player.getUUID();
            trackedPlayers.add(id);
            ServerLevel level = player.serverLevel();

            // Memory Dimension: run its effects and skip everything else
            if (MemoryDimension.isInMemory(player)) {
                MemoryDimension.tick(player);
                continue;
            }

            StoryStage stage = StoryProgressManager.getStage(player);
            WillpowerManager.tick(player, level, gameTick);
            ShadowHunter.tick(player, level);
            // Emergency: if player is in maze but no hunt is running
            // they're trapped — teleport them out so they're never stuck
            if (ShadowMaze.isInMaze(player) && !ShadowHunter.isBeingHunted(player)) {
                ShadowMaze.emergencyEscape(player, level);
            }
            NetherHunter.tick(player, level);
            // Same emergency escape for Nether
            if (NetherMaze.isInMaze(player) && !NetherHunter.isBeingHunted(player.getUUID())) {
                NetherMaze.emergencyEscape(player, level);
            }
            // Same emergency escape for End — when the player is in the maze but no longer in the End
            if (EndMaze.isInMaze(player) && level.dimension() != Level.END) {
                EndMaze.emergencyEscape(player, level);
            }

            // Rescue players stuck in bedrock near the bottom of the world.
            // Not applied to players inside the maze.
            // Checked every 20 ticks (1 second) instead of every tick
            if (gameTick % 20L == 0L && !ShadowMaze.isInMaze(player)) {
                int minRoomY = level.getMinBuildHeight() + 15;
                if (player.getBlockY() <= minRoomY
                        && level.getBlockState(player.blockPosition()).is(Blocks.BEDROCK)) {
                    int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                            player.getBlockX(), player.getBlockZ());
                    player.teleportTo(player.getX(), surfaceY + 1, player.getZ());
                    player.removeEffect(MobEffects.DARKNESS);
                    CalsavanMod.LOGGER.warn("[Calsavan] Rescued {} from being trapped underground",
                        player.getName().getString());
                }
            }

            // Story progression tick
            StoryProgressManager.tick(player);

            // Final Choice is ticked before the RESOLVED `continue` below
            FinalChoiceHandler.tick(player);

            GroundingHandler.tick(player, level, gameTick);
            if (gameTick % 40L == 0L) MemoryEchoHandler.tick(player, level, gameTick);

            // Quiet Moments and golden curse (every 20 ticks)
            if (gameTick % 20L == 0L) {
                QuietMomentsHandler.tick(player, level, gameTick);
                GoldenCurseHandler.tick(player, level);
            }

            // Resolved players see a calm world — no horror events
            if (stage == StoryStage.RESOLVED) continue;

            // Stage horror events
            StageHorrorEvents.tick(player, level, stage, gameTick);

            // Hunger horror events
            HungerHorrorEvents.tick(player, level);

            // Jumpscare handler
            JumpscareHandler.tick(player, level);

            // Insight-based horror events
            PsychologicalHorrorEvents.tick(player, level);
            // Paranoia effects are stage-gated
            if (StoryHorrorGate.allowsParanoia(stage)) ParanoiaEffects.tick(player, level);
            MetaHorrorEvents.tick(player, level);

            SurfaceHorrorEvents.tick(player, level);
            CaveHorrorEvents.tick(player, level);
            if (StoryHorrorGate.allowsCaveStalker(stage)) {
                CaveStalker.tick(player, level);
            }

            // Torch corruption
            TorchCorruptionHandler.tick(player, level);
            DeepHorrorEvents.tick(player, level);
            if (StoryHorrorGate.allowsDoppelganger(stage)) {
                DoppelgangerHandler.tick(player, level);
            }
            WitnessSpawner.tick(player, level);
            ChoirHandler.tick(player, level);
            CongregationHandler.tick(player, level);

            // --- Cave Footstep Stalker (Overworld underground) ---
            if (isUnderground(player)) {
                int fActive = caveFootstepActive.getOrDefault(id, 0);
                if (fActive > 0) {
                    if (fActive % CAVE_FOOTSTEP_RATE == 0) {
                        playBehindPlayer(player, level);
                    }
                    caveFootstepActive.put(id, fActive - 1);
                } else {
                    int fTimer = caveFootstepTimer.computeIfAbsent(id, k -> CAVE_FOOTSTEP_INTERVAL);
                    fTimer--;
                    if (fTimer <= 0) {
                        // Start a new footstep sequence
                        caveFootstepActive.put(id, CAVE_FOOTSTEP_DURATION);
                        caveFootstepTimer.put(id, CAVE_FOOTSTEP_INTERVAL);
                    } else {
                        caveFootstepTimer.put(id, fTimer);
                    }
                }
            } else {
                caveFootstepActive.remove(id); // cleanup when player surfaces
            }

            // Stalker ambient sensations — player-following, NOT gated by horrorEnabled
            // so the Stalker keeps stalking even when random events are toggled off
            if (!NetherMaze.isInMaze(player) && !BloodMoonManager.isBloodMoonActive()
                    && StoryHorrorGate.allowsStalkerAmbient(stage))
                StalkerAmbientSpawner.tick(player, level);
            // Phantoms also follow the player
            if (!ShadowMaze.isInMaze(player) && !NetherMaze.isInMaze(player)
                    && StoryHorrorGate.allowsStalkerAmbient(stage))
                StalkerAmbientSpawner.tickPhantoms(player, level);

            // Dimension transition cleanup — remove stalkers when player changes dimension
            var currentDim = level.dimension();
            var prevDim = lastKnownDimension.put(id, currentDim);
            if (prevDim != null && !prevDim.equals(currentDim)) {
                StalkerAmbientSpawner.cleanUp(id);
                WitnessSpawner.cleanUp(id);
                CalsavanMod.LOGGER.debug("[Calsavan] Cleaned up stalkers for {} (dim change {} → {})",
                    player.getName().getString(), prevDim.location(), currentDim.location());
            }

            // Nether/End dimension horrors (Nether ones are skipped while in a maze)
            var dimension = level.dimension();
            if (dimension == Level.NETHER && Config.netherEventsEnabled) {
                if (!NetherMaze.isInMaze(player))
                    NetherHorrors.tick(player, level);
            } else if (dimension == Level.END && Config.endEventsEnabled) {
                EndHorrors.tick(player, level);
            } else {
                // Otherwise despawn any lingering Nether/End horrors
                NetherHorrors.despawn(player);
                EndHorrors.despawn(player);
            }

            // Ambient minor horror events — runs independently of major event timer (gated by master switch)
            // Suppressed if a major event fired within the cooldown window
            if (horrorEnabled) {
                int minorRemaining = minorTimers.computeIfAbsent(id, k -> randomMinorDelay(level));
                minorRemaining--;
                // Day pause: when it is day and the player is at or above Y=60,
                // the ambient timer does not advance
                if (player.getBlockY() >= 60 && level.isDay()) minorRemaining++;
                if (minorRemaining <= 0) {
                    long lastMajor = lastMajorEventTick.getOrDefault(id, 0L);
                    if (gameTick - lastMajor >= AMBIENT_POST_MAJOR_COOLDOWN) {
                        AmbientHorrorManager.fireMinorEvent(player, level);
                    }
                    minorRemaining = randomMinorDelay(level);
                }
                minorTimers.put(id, minorRemaining);
            }

            if (!horrorEnabled || !StoryHorrorGate.allowsMajorEvents(stage)) continue;

            int remaining = playerTimers.computeIfAbsent(id, k -> randomDelay(level));
            int preTickRemaining = remaining;
            remaining--;

            // Hunger pressure: hungry players get stalked faster
            int food = player.getFoodData().getFoodLevel();
            if (food <= 7) remaining--;        // Hungry: 2x speed
            if (food <= 3) remaining--;        // Very hungry: 3x speed

            // Underground pressure: cave dwellers run out of escape routes faster
            int y = player.getBlockY();
            if (y < 0)       remaining -= 2;   // Deep Dark: 3x speed
            else if (y < 40) remaining--;       // Below sea level: 2x speed

            // Willpower pressure: a speed multiplier above 1 makes events come faster
            float willpowerMult = WillpowerManager.getSpeedMultiplier(player);
            if (willpowerMult > 1.0f) remaining -= (int) (willpowerMult - 1.0f);

            // Blood Moon: faster events (scarier atmosphere)
            if (BloodMoonManager.isBloodMoonActive()) remaining -= 2;


            // Light: dark areas = faster events (environmental fear)
            int light = level.getMaxLocalRawBrightness(player.blockPosition());
            if      (light <= 4) remaining -= 2;  // Pitch black: 3x speed
            else if (light <= 8) remaining--;     // Dim: 2x speed

            // Luck: good fortune buys more silence
            // Luck I: +1 per tick
            // Luck II and above: +3 per tick
            if (player.hasEffect(MobEffects.LUCK)) {
                int luckAmp = player.getEffect(MobEffects.LUCK).getAmplifier();
                if (luckAmp >= 1) remaining += 3;
                else              remaining += 1;
            }

            // Full armor set tier speeds events up: tier 1 by one tick, tier 2 by two
            int armorTier = GoldenArmorHandler.getFullSetTierIndex(player);
            if (armorTier == 1) remaining--;
            if (armorTier == 2) remaining -= 2;

            // Story-stage pressure: deeper stage = more sensitive to triggers = faster events
            // These compound with all other factors above — intentional
            switch (stage) {
                case DESCENT, DEFIANCE    -> remaining--;        // -1: suspicion is high
                case UNRAVELING, DESPAIR  -> remaining -= 2;     // -2: player is destabilized
                case REVELATION           -> remaining -= 3;     // -3: near their limit
                default                   -> {}
            }

            // --- Tick Cap: never drain more than the configured cap per tick ---
            // Prevents instant events when multiple reduction factors stack simultaneously.
            int decrementThisTick = preTickRemaining - remaining;
            int decrCap = Config.eventDecrementCap;
            if (decrementThisTick > decrCap) {
                remaining = preTickRemaining - decrCap;
            }

            if (remaining <= 0) {
                // Enforce post-major cooldown before allowing any new major event to start.
                // This applies BEFORE the anticipation cue, so no cues fire during cooldown.
                long ticksSinceLastMajor = gameTick - lastMajorEventTick.getOrDefault(id, 0L);
                int postCooldown = Config.eventPostCooldownTicks;
                if (ticksSinceLastMajor < postCooldown) {
                    remaining = 1; // stay ready but delay the cue until cooldown clears
                }
                // Grace period: no cue, the timer restarts with a fresh delay
                else if (isInGracePeriod(id, server.getTickCount())) {
                    remaining = randomDelay(level);
                }
                // Don't start a new anticipation cue if one is already pending
                else if (!pendingCueTimers.containsKey(id)) {
                    startAnticipationCue(player, level);
                    remaining = randomDelay(level) + remaining;
                    if (remaining < 0) remaining = 0;
                }
            }

            // Clamp to the configured maximum delay
            int cap = maxDelayTicks();
            if (remaining > cap) remaining = cap;

            // Update anticipation cue timer
            if (pendingCueTimers.containsKey(id)) {
                int cueRemaining = pendingCueTimers.get(id) - 1;
                if (cueRemaining <= 0) {
                    pendingCueTimers.remove(id);
                    // Use the pre-rolled false alarm flag
                    boolean falseAlarm = pendingCueFalseAlarm.getOrDefault(id, false);
                    pendingCueFalseAlarm.remove(id);
                    if (!falseAlarm) {
                        triggerEvent(player, level);
                        WillpowerManager.onHorrorEvent(player);
                        lastMajorEventTick.put(id, (long) server.getTickCount()); // record for cooldown
                    }
                    // False alarm passes silently
                } else {
                    pendingCueTimers.put(id, cueRemaining);
                    // Ambient cue sounds during countdown
                    int cueTotal = CUE_MIN_DELAY + (CUE_MAX_DELAY - CUE_MIN_DELAY) / 2;
                    if (cueRemaining == cueTotal / 2 && level.getRandom().nextFloat() < 0.5f) {
                        level.playSound(null, player.blockPosition(), ModSounds.TAPPING.get(),
                            SoundSource.AMBIENT, 0.15f, 0.3f + level.getRandom().nextFloat() * 0.2f);
                    }
                }
            }

            playerTimers.put(id, remaining);
        }

        // Process restoration timers for Nether tremors and End decay / shulker boxes
        // Run once per tick, not per-player
        ServerLevel netherLevel = server.getLevel(Level.NETHER);
        if (netherLevel != null) NetherHorrors.tickTremorRestorations(netherLevel);
        ServerLevel endLevel = server.getLevel(Level.END);
        if (endLevel != null) {
            EndHorrors.tickDecayRestorations(endLevel);
            EndHorrors.tickShulkerRestorations(endLevel);
        }

        // Clean up disconnected players from all tracking maps
        Set<UUID> onlineIds = server.getPlayerList().getPlayers().stream()
            .map(p -> p.getUUID())
            .collect(Collectors.toSet());
        trackedPlayers.removeIf(playerId -> {
            boolean offline = !onlineIds.contains(playerId);
            if (offline) {

                // Clear per-player state, including maze occupancy, for the disconnected player
                HungerHorrorEvents.cleanUp(playerId);
                WillpowerManager.cleanUp(playerId);
                WillpowerManager.cleanUpTick(playerId);
                ShadowHunter.cleanUp(playerId);
                ShadowMaze.cleanUp(playerId);
                NetherHunter.cleanUp(playerId);
                SurfaceHorrorEvents.cleanUp(playerId);
                CaveHorrorEvents.cleanUp(playerId);
                CaveStalker.cleanUp(playerId);
                DeepHorrorEvents.cleanUp(playerId);
                DoppelgangerHandler.cleanUp(playerId);
                StalkerAmbientSpawner.cleanUp(playerId);
                WitnessSpawner.cleanUp(playerId);
                JumpscareHandler.cleanUp(playerId);
                ChoirHandler.cleanUp(playerId);
                CongregationHandler.cleanUp(playerId);
                PsychologicalHorrorEvents.cleanUp(playerId);
                ParanoiaEffects.cleanUp(playerId);
                MetaHorrorEvents.cleanUp(playerId);
                NetherHorrors.cleanUp(playerId);
                EndHorrors.cleanUp(playerId, server.getLevel(Level.END));
                GroundingHandler.onPlayerRemoved(playerId);
                MemoryEchoHandler.onPlayerRemoved(playerId);
                UnsentLettersHandler.cleanUp(playerId);
                StageHorrorEvents.cleanUp(playerId);
                QuietMomentsHandler.cleanUp(playerId);
                GoldenCurseHandler.cleanUp(playerId);
            }
            return offline;
        });
        playerTimers.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        minorTimers.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        pendingCueTimers.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        pendingCueFalseAlarm.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        seenCategories.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        lastEventCategory.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        consecutiveCategoryCount.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        lastKnownDimension.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        gracePeriods.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
    }

    // --- Server Stopping ---

    /**
     * Fires on server shutdown. Clears ALL tracking maps so no stale per-player
     * state survives into the next server start in the same JVM.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Clean up all per-player entity/effect state before clearing maps
        for (UUID id : trackedPlayers) {

            HungerHorrorEvents.cleanUp(id);
            WillpowerManager.cleanUp(id);
            WillpowerManager.cleanUpTick(id);
            ShadowHunter.cleanUp(id);
            ShadowMaze.cleanUp(id);
            NetherHunter.cleanUp(id);
            SurfaceHorrorEvents.cleanUp(id);
            CaveHorrorEvents.cleanUp(id);
            CaveStalker.cleanUp(id);
            DeepHorrorEvents.cleanUp(id);
            DoppelgangerHandler.cleanUp(id);
            StalkerAmbientSpawner.cleanUp(id);
            WitnessSpawner.cleanUp(id);
            JumpscareHandler.cleanUp(id);
            ChoirHandler.cleanUp(id);
            CongregationHandler.cleanUp(id);
            PsychologicalHorrorEvents.cleanUp(id);
            ParanoiaEffects.cleanUp(id);
            MetaHorrorEvents.cleanUp(id);
            NetherHorrors.cleanUp(id);
            EndHorrors.cleanUp(id, event.getServer().getLevel(Level.END));
            GroundingHandler.onPlayerRemoved(id);
            MemoryEchoHandler.onPlayerRemoved(id);
            UnsentLettersHandler.cleanUp(id);
        }
        playerTimers.clear();
        trackedPlayers.clear();
        lastMajorEventTick.clear();
        minorTimers.clear();
        pendingCueTimers.clear();
        pendingCueFalseAlarm.clear();
        seenCategories.clear();
        lastEventCategory.clear();
        consecutiveCategoryCount.clear();
        lastKnownDimension.clear();
        gracePeriods.clear();
        PsychologicalHorrorEvents.clearAll();
        ParanoiaEffects.clearAll();
        MetaHorrorEvents.clearAll();
        AmbientHorrorManager.clearAll();
        BloodMoonManager.clearAll();
        NetherHorrors.clearAll(event.getServer().getLevel(Level.NETHER));
        EndHorrors.clearAll(event.getServer().getLevel(Level.END));
        DoppelgangerHandler.clearAllBosses();
        DoppelgangerHandler.clearAllComfort();
        WitnessSpawner.clearAll();
        ChoirHandler.clearAll();
        CongregationHandler.clearAll();
        FinalChoiceHandler.clearAll();
        CalsavanMod.LOGGER.info("[Calsavan] Server stopping — all tracking maps cleared");
    }

    // --- Mining Whispers ---
    // Whisper lines shown while mining deep underground.
    private static final String[] WHISPERS = {
        "The stone whispers your name...",
        "Something moves in the wall...",
        "Distant screams echo through the rock...",
        "The blocks feel warm to the touch...",
        "You hear scratching from the other side...",
        "A voice from the depths says: \"Deeper...\"",
        "The cave breathes around you...",
        "The darkness between the cracks stares back...",
    };

    @SubscribeEvent
    public void onMobSpawn(FinalizeSpawnEvent event) {
        // Always allow our own spawns even during blood moon
        // Always allow Reflection Realm entities even during blood moon
        if (event.getEntity() instanceof MazeStalkerEntity
                || event.getEntity() instanceof DoppelgangerEntity) {
            event.setSpawnCancelled(false);
            return;
        }

        // BLOCK ALL MOB SPAWNING inside Nether maze boxes — no creatures inside the maze
        BlockPos pos = event.getEntity().blockPosition();
        if (event.getEntity().level().dimension() == Level.NETHER && NetherMaze.isInsideAnyMaze(pos)) {
            event.setSpawnCancelled(true);
            return;
        }

        // Cancel all other overworld mob spawns while a blood moon is active
        if (BloodMoonManager.isBloodMoonActive()
                && event.getEntity().level().dimension() == Level.OVERWORLD) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * If a player logs in inside the Reflection Realm, discards stale boss state
     * and moves them to the realm spawn on the next tick.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().dimension().equals(ModDimensions.REFLECTION_REALM)) {
            // Clean up any stale boss state from the previous session before the player can act
            DoppelgangerHandler.cleanUpBossForPlayer(player.getUUID());
            // Re-teleport next tick
            int tick = player.getServer().getTickCount();
            player.getServer().tell(new TickTask(tick + 1, () -> {
                if (!player.isRemoved()) {
                    DoppelgangerHandler.teleportToSpawn(player);
                }
            }));
        }
    }

    /**
     * Fires while breaking blocks in deep caves (Y < 50).
     * Whispers only for players with low willpower at a stage that allows them.
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!Config.miningWhispersEnabled) return;
        Player rawPlayer = event.getPlayer();
        if (!(rawPlayer instanceof ServerPlayer player)) return;

        // Whispers only play when deeply stressed (low willpower = broken mind = hears things)
        float wp = WillpowerManager.getWillpower(player);
        if (wp >= 50f) return;

        StoryStage mineStage = StoryProgressManager.getStage(player);
        if (!StoryHorrorGate.allowsMiningWhispers(mineStage)) return;

        // Only in the deep (Y < 50)
        if (event.getPos().getY() >= 50) return;

        var random = player.getRandom();
        float chance = (wp < 25f) ? 0.35f : 0.15f;
        if (random.nextFloat() < chance) {
            String msg = WHISPERS[random.nextInt(WHISPERS.length)];
            player.displayClientMessage(
                Component.literal(msg).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC),
                true
            );
            ServerLevel level = player.serverLevel();
            if (msg.contains("screams")) {
                level.playSound(null, event.getPos(), ModSounds.HELP_ME.get(),
                    SoundSource.AMBIENT, 0.3f, 0.7f);
            } else {
                level.playSound(null, event.getPos(), ModSounds.SCARY_MOAN.get(),
                    SoundSource.AMBIENT, 0.3f, 0.5f);
            }

            // Torment the Choir: mining in the deep = provoking them
            ChoirHandler.onBlockBreak(player, level);
        }
    }

    private void startAnticipationCue(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        var random = level.getRandom();
        StoryStage cueStage = StoryProgressManager.getStage(player);

        // Duration of the cue before the actual event fires (60–160 ticks = 3–8 seconds)
        int delay = CUE_MIN_DELAY + random.nextInt(CUE_MAX_DELAY - CUE_MIN_DELAY + 1);

        // Roll the false alarm once here; the chance depends on the story stage
        boolean falseAlarm = random.nextFloat() < StoryHorrorGate.falseAlarmChance(cueStage);

        pendingCueTimers.put(id, delay);
        pendingCueFalseAlarm.put(id, falseAlarm);

        // Fire a random ambient cue sound
        int cueType = random.nextInt(8); // 0-7: 8 cue types
        BlockPos pos = player.blockPosition();
        switch (cueType) {
            case 0 -> level.playSound(null, pos, ModSounds.HEARTBEAT.get(),
                SoundSource.AMBIENT, 0.25f, 0.4f + random.nextFloat() * 0.3f);
            case 1 -> {
                // Faint footsteps behind
                float yawRad = (float) Math.toRadians(player.getYRot());
                double bx = player.getX() + Math.sin(yawRad) * 6.0;
                double bz = player.getZ() - Math.cos(yawRad) * 6.0;
                BlockPos behind = BlockPos.containing(bx, player.getY(), bz);
                SoundEvent step = random.nextBoolean()
                    ? (SoundEvent) ModSounds.FOOTSTEPS_CONCRETE.get()
                    : (SoundEvent) ModSounds.FOOTSTEPS_SNOW.get();
                level.playSound(null, behind, step, SoundSource.AMBIENT, 0.12f, 0.5f);
            }
            case 2 -> level.playSound(null, pos, ModSounds.GROWL.get(),
                SoundSource.AMBIENT, 0.1f, 0.6f);
            case 3 -> {
                // Brief darkness flash
                if (!player.hasEffect(MobEffects.DARKNESS)) {
                    player.addEffect(new MobEffectInstance(
                        MobEffects.DARKNESS, 8, 0, false, false, false));
                }
            }
            case 4 -> level.playSound(null, pos, ModSounds.TAPPING.get(),
                SoundSource.AMBIENT, 0.1f, 0.4f);
            case 5 -> {
                // Quick flicker — disappears before it fully registers
                if (!player.hasEffect(MobEffects.DARKNESS)) {
                    player.addEffect(new MobEffectInstance(
                        MobEffects.DARKNESS, 3, 0, false, false, false));
                }
            }
            case 6 -> level.playSound(null, pos, ModSounds.CREEPY_GHOST_WHISPER.get(),
                SoundSource.AMBIENT, 0.12f, 0.5f + random.nextFloat() * 0.2f);
            case 7 -> level.playSound(null, pos, ModSounds.I_SEE_YOU_WHISPER.get(),
                SoundSource.AMBIENT, 0.15f, 0.6f);
        }

        CalsavanMod.LOGGER.debug("[Calsavan] Anticipation cue (type {}, falseAlarm={}) for {}",
            cueType, falseAlarm, player.getName().getString());
    }

    private void triggerEvent(ServerPlayer player, ServerLevel level) {
        StoryStage stage = StoryProgressManager.getStage(player);
        var random = level.getRandom();
        boolean bypass = StoryHorrorGate.randomBypass(random, stage);

        // Hunger horror: check first — hunger events take priority when applicable
        if (HungerHorrorEvents.tryHungerEvent(player, level)) return;

        // Jumpscare: only fire when player is already on edge (willpower < 25)
        float wp = WillpowerManager.getWillpower(player);
        if (wp < 25f && random.nextFloat() < 0.15f
                && (bypass || StoryHorrorGate.allowsJumpscare(stage))) {
            if (JumpscareHandler.tryJumpscare(player, level)) return;
        }

        // Dimension-aware events in the Nether and End
        // Disabled dims fall through to the overworld logic below
        var dimension = level.dimension();
        if (dimension == Level.NETHER && Config.netherEventsEnabled
                && (bypass || StoryHorrorGate.allowsNetherEvents(stage))) {
            // 15% chance of a lure/animal cave event; otherwise 40% global event, else Nether horror
            if (random.nextFloat() < 0.15f) {
                CaveHorrorEvents.triggerByName(player, level, random.nextBoolean() ? "lure" : "animal");
        } else if (random.nextFloat() < 0.40f) {
                triggerGlobalEvent(player, level, random, stage, bypass);
            } else {
                NetherHorrors.trigger(player, level);
            }
            return;
        }
        if (dimension == Level.END && Config.endEventsEnabled
                && (bypass || StoryHorrorGate.allowsEndEvents(stage))) {
            // 15% chance of a lure/animal cave event; otherwise 40% global event, else End horror
            if (random.nextFloat() < 0.15f) {
                CaveHorrorEvents.triggerByName(player, level, random.nextBoolean() ? "lure" : "animal");
        } else if (random.nextFloat() < 0.40f) {
                triggerGlobalEvent(player, level, random, stage, bypass);
            } else {
                EndHorrors.trigger(player, level);
            }
            return;
        }

        // 40% chance of a global event instead of a layer-specific one
        if (random.nextFloat() < 0.40f) {
            triggerGlobalEvent(player, level, random, stage, bypass);
            return;
        }

        // Layers: Surface (60–120), Cave (0–70), and Deep (-64 to 0).
        int y = player.getBlockY();
        if (y >= 60 && y <= 120) {
            // Surface layer
            if (Config.surfaceEventsEnabled
                    && (bypass || StoryHorrorGate.allowsSurface(stage)))
                SurfaceHorrorEvents.trigger(player, level);
            else
                triggerGlobalEvent(player, level, random, stage, bypass);
        } else if (y >= 0 && y < 70) {
            // Cave layer
            if (Config.caveEventsEnabled
                    && (bypass || StoryHorrorGate.allowsCave(stage)))
                CaveHorrorEvents.trigger(player, level);
            else
                triggerGlobalEvent(player, level, random, stage, bypass);
        } else if (y >= -64 && y < 0) {
            // Deep layer
            if (Config.deepEventsEnabled
                    && (bypass || StoryHorrorGate.allowsDeep(stage)))
                DeepHorrorEvents.trigger(player, level);
            else
                triggerGlobalEvent(player, level, random, stage, bypass);
        } else {
            // Above Y=120 or below Y=-64 — global events only
            triggerGlobalEvent(player, level, random, stage, bypass);
        }
    }

    /**
     * Fires a psychological or meta event, whichever the stage allows.
     * When both are allowed the category is picked at random; if the same
     * category fired three times in a row, the other one is forced when allowed.
     */
    private void triggerGlobalEvent(ServerPlayer player, ServerLevel level, RandomSource random,
                                     StoryStage stage, boolean bypass) {
        boolean psychAllowed = bypass || StoryHorrorGate.allowsPsychological(stage);
        boolean metaAllowed = bypass || StoryHorrorGate.allowsMeta(stage);
        if (!psychAllowed && !metaAllowed) return;

        UUID id = player.getUUID();
        int category; // 0 = psych, 1 = meta

        if (!metaAllowed) {
            category = 0;
        } else if (!psychAllowed) {
            category = 1;
        } else {
            category = random.nextInt(2);
        }

        Integer lastCat = lastEventCategory.get(id);
        int consecutive = consecutiveCategoryCount.getOrDefault(id, 0);

        if (lastCat != null && category == lastCat) {
            consecutive++;
        } else {
            consecutive = 1;
        }

        // Streak blocker: if 3+ consecutive same-category, flip
        if (consecutive >= 3 && lastCat != null) {
            int alt = (lastCat + 1) % 2;
            // If the alternate is disabled at this stage, fall back to the other
            if (alt == 1 && !metaAllowed) alt = 0;
            if (alt == 0 && !psychAllowed) alt = 1;
            category = alt;
            consecutive = 1;
        }

        // Persist tracking state
        lastEventCategory.put(id, category);
        consecutiveCategoryCount.put(id, consecutive);

        // Fire the selected event — specific events are picked internally
        switch (category) {
            case 0 -> PsychologicalHorrorEvents.trigger(player, level);
            default -> MetaHorrorEvents.trigger(player, level);
        }
    }
}
