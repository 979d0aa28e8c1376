package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModDamageTypes;
import com.calsavan.ModEntityTypes;
import com.calsavan.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ambient stalker spawner:
 *   1) Tiered random spawns: places a {@link MazeStalkerEntity} near the player
 *      in unlit areas at set willpower tiers, stalks/scares/vanishes.
 *   2) <b>Dark Stalker</b>: a single stalker that spawns after a cooldown.
 *      It approaches only when <em>not</em> being stared at. If the player looks directly,
 *      the stalker is immediately destroyed and cannot return until cooldown expires.
 *      If the stalker reaches the player without being noticed, a {@code JUMPSCARE_SCREAM}
 *      plays and the player is damaged.
 *   3) <b>Corridor Phantoms</b>: while in the Overworld, shadowy figures briefly appear
 *      away from the player's view and vanish quickly.
 *   4) <b>Soul Imprints</b>: when a phantom vanishes, soul soil briefly replaces the
 *      ground beneath its feet and reverts after 10 seconds.
 */
public final class StalkerAmbientSpawner {

    /**
     * This class holds only static state and methods and is never instantiated.
     */
    private StalkerAmbientSpawner() {}

    // ── Per-player tracking ──────────────────────────────────────────────
    private static final Map<UUID, MazeStalkerEntity> activeAmbientStalkers = new HashMap<>();
    /**
     * All per-player maps are keyed by UUID and live until cleanUp removes them.
     */
    private static final Map<UUID, Long> nextCheckTick = new HashMap<>();
    private static final Map<UUID, Integer> stareDuration = new HashMap<>();

    // ── Phantom tracking ──────────────────────────────────────────────
    /** Active lightweight phantom stalkers per player. */
    private static final Map<UUID, MazeStalkerEntity> activePhantoms = new HashMap<>();
    /** Tick at which each player's last phantom spawned. */
    private static final Map<UUID, Long> lastPhantomTick = new HashMap<>();

    // ── Lights Out tracking ─────────────────────────────────────────
    /** Torch positions the stalker has removed, restored later. Map: playerUUID -> List<{pos, original state, level}> */
    private static final Map<UUID, List<Object[]>> stolenTorches = new HashMap<>();
    /** Tick at which stolen torches should be restored. */
    private static final Map<UUID, Long> torchRestoreTick = new HashMap<>();
    /** Tick of the last Lights Out per player, used as a cooldown. */
    private static final Map<UUID, Long> lastLightsOutTick = new HashMap<>();

    // ── Soul Imprint tracking ───────────────────────────────────────────
    private static final List<Object[]> pendingImprints = new ArrayList<>();
    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    private static final int IMPRINT_DURATION = 200; // 10 seconds

    // ── Dark Stalker tracking ────────────────────────────
    /** Next tick when a dark stalker may spawn for each player. */
    private static final Map<UUID, Long> darkRespawnTick = new HashMap<>();

    private static int darkSpawnMin() { return Config.darkStalkerSpawnMin; }
    private static int darkSpawnMax() { return Config.darkStalkerSpawnMax; }
    private static double darkStalkerSpeed() { return Config.darkStalkerSpeed; }

    // ── Fixed constants ───────────────
    private static final int SPAWN_DIST_MIN = 16;
    private static final int SPAWN_DIST_MAX = 28;
    private static final double SCARE_RANGE = 3.0;
    private static final int MAX_SPAWN_ATTEMPTS = 12;
    /**
     * 600 ticks is 30 seconds.
     */
    private static final int PHANTOM_COOLDOWN = 600; // 30 seconds minimum between phantoms
    /**
     * 30 ticks is 1.5 seconds, counted by the phantom's own tickCount.
     */
    private static final int PHANTOM_LIFETIME = 30;

    // ── Values read from Config at call time ───────────────
    private static int checkInterval() { return Config.stalkerAmbientCheckIntervalTicks; }
    private static float spawnChance() { return Config.stalkerAmbientSpawnChance; }
    private static int maxLightLevel() { return Config.stalkerAmbientMaxLight; }
    private static int lifetimeTicks() { return Config.stalkerAmbientLifetimeTicks; }
    private static int stareDespawnTicks() { return Config.stalkerAmbientStareDespawnTicks; }
    private static float scareWpDrain() { return Config.stalkerAmbientWpDrain; }

    // ── public API ──────────────────────────────────────────────────────

    public static boolean isStalkerNearby(ServerPlayer player, double range) {
        MazeStalkerEntity stalker = activeAmbientStalkers.get(player.getUUID());
        // A missing or dead stalker counts as not nearby.
        return stalker != null && stalker.isAlive() && stalker.distanceTo(player) <= range;
    }

    /**
     * This can return null, or an entity that has already been removed, until tick() notices.
     */
    public static MazeStalkerEntity getActiveStalker(UUID playerId) {
        return activeAmbientStalkers.get(playerId);
    }

    /**
     * Per-player tick for the tiered ambient stalker.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        // The server tick count is one clock shared by every level, so cooldowns carry across
        // dimensions.
        long currentTick = level.getServer().getTickCount();
        RandomSource random = level.getRandom();

        // Skip if player is in a maze; skip if not in overworld
        if (ShadowMaze.isInMaze(player)) return;
        if (NetherMaze.isInMaze(player)) return;
        if (level.dimension() != Level.OVERWORLD) return;

        // Restore stolen torches if due
        tickTorchRestore(player, level, currentTick);

        // ── existing stalker — keep ticking ──
        MazeStalkerEntity stalker = activeAmbientStalkers.get(id);
        if (stalker != null) {
            // After the entry is cleared, nextCheckTick is pushed a full interval ahead, so the
            // fall-through check below returns on this same tick.
            if (stalker.isRemoved()) {
                activeAmbientStalkers.remove(id);
                stareDuration.remove(id);
                nextCheckTick.put(id, currentTick + checkInterval());
                // fall through to allow a new spawn check
            } else {
                tickAmbientStalker(player, level, stalker, currentTick);
                return; // don't spawn a new one while one exists
            }
        }

        // ── only eligible at nonzero willpower ──
        int tier = WillpowerManager.getTier(player);
        // At tier 0, nextCheckTick is neither read nor advanced.
        if (tier == 0) return;

        // ── check timing ──
        long nextCheck = nextCheckTick.computeIfAbsent(id, k -> currentTick + checkInterval());
        // On a player's first check, the first roll is scheduled a full interval ahead rather than
        // run at once.
        if (currentTick < nextCheck) return;
        // This reschedules before the chance roll, so a failed roll or a missing dark spot still
        // waits a full interval.
        nextCheckTick.put(id, currentTick + checkInterval());

        // ── calculate spawn chance ──
        float tierScale = switch (tier) {
            case 1 -> Config.stalkerTierScaleUneasy;
            case 2 -> Config.stalkerTierScaleParanoid;
            case 3 -> Config.stalkerTierScaleBroken;
            // Unknown tiers get zero chance and never spawn.
            default -> 0.0f;
        };
        float effectiveChance = spawnChance() * tierScale;

        // nextFloat is in [0,1), so a chance of 0 never spawns and 1 or more always does. For
        // example, base 0.2 times tier scale 0.5 gives 0.1, roughly one spawn per ten checks.
        if (random.nextFloat() >= effectiveChance) return;

        // ── find a dark spot near the player ──
        BlockPos spawnPos = findDarkSpawnPos(player, level, random);
        if (spawnPos == null) return;

        spawnAmbientStalker(player, level, spawnPos);
    }

    // ── per-tick management of an active ambient stalker ──────────────────

    private static void tickAmbientStalker(ServerPlayer player, ServerLevel level,
                                            MazeStalkerEntity stalker, long currentTick) {
        UUID id = player.getUUID();
        // Watched state and distance are sampled once, before any movement on this tick.
        boolean watched = stalker.isBeingWatchedBy(player);
        double dist = stalker.distanceTo(player);
        BlockPos stalkerBlock = stalker.blockPosition();

        // ── burn in sunlight ──
        if (level.canSeeSky(stalkerBlock) && level.isDay()
            && level.getMaxLocalRawBrightness(stalkerBlock) >= 13) {
            // Particles and sound telegraph the burning stalker
            level.sendParticles(ParticleTypes.SMOKE,
                stalker.getX(), stalker.getY() + 1.0, stalker.getZ(),
                25, 0.5, 1.0, 0.5, 0.05);
            level.sendParticles(ParticleTypes.FLAME,
                stalker.getX(), stalker.getY() + 0.5, stalker.getZ(),
                10, 0.3, 0.6, 0.3, 0.02);
            level.playSound(null, stalkerBlock, SoundEvents.FIRE_EXTINGUISH,
                SoundSource.HOSTILE, 0.6f, 0.3f);
            // Unlike vanishSilently and scareAndVanish, burning does not reschedule nextCheckTick.
            // If the last check time has already passed, the next tick() may spawn again straight
            // away.
            stalker.discard();
            activeAmbientStalkers.remove(id);
            stareDuration.remove(id);
            return;
        }

        // ── stalking behaviour ──
        if (watched) {
            stalker.freeze();
            // The count only grows while watched and is never reset while unwatched, so separate
            // glances add up. With stareDespawnTicks at 40, two one-second looks are enough to
            // vanish it.
            if (stareDuration.merge(id, 1, Integer::sum) >= stareDespawnTicks()) {
                vanishSilently(player, level, stalker);
                return;
            }
        } else {
            stalker.stalkToward(player);

            // ── scare check — close enough and not being watched ──
            if (stalker.isInKillRange(player)) {
                // The kill range is checked only while unwatched, so staring always prevents the
                // scare.
                scareAndVanish(player, level, stalker);
                return;
            }
        }

        // ── heartbeat system — distance-based proximity warning ──
        if (dist < 40.0) {
            int heartInterval;
            float heartVolume;
            if (dist < 10.0) {
                heartInterval = 100;  // every 5 seconds - very close
                heartVolume = 0.28f;
            } else if (dist < 20.0) {
                heartInterval = 160;  // every 8 seconds - medium
                heartVolume = 0.18f;
            } else {
                heartInterval = 240;  // every 12 seconds - far
                heartVolume = 0.10f;
            }
            // Beats fire on absolute tick multiples, so the first beat comes up to one interval
            // after entering a band. 100 ticks is 5 seconds at 20 ticks per second.
            if (currentTick % heartInterval == 0) {
                float pitch = 0.5f + player.getRandom().nextFloat() * 0.25f;
                HorrorSoundUtil.playForPlayer(player, ModSounds.HEARTBEAT.get(),
                    SoundSource.HOSTILE, heartVolume, pitch);
            }
        }

        // ── growing unease whisper system ──
        if (dist < 35.0 && currentTick % 60 == 0) {
            String name = player.getName().getString();
            String msg;
            net.minecraft.ChatFormatting[] style;
            if (dist < 8.0) {
                msg = name + "... don't turn around.";
                style = new net.minecraft.ChatFormatting[]{net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD};
            } else if (dist < 16.0) {
                msg = "I see you, " + name + "...";
                style = new net.minecraft.ChatFormatting[]{net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.ITALIC};
            } else if (dist < 25.0) {
                msg = name + "... something is following you.";
                style = new net.minecraft.ChatFormatting[]{net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC};
            } else {
                msg = "You're not alone, " + name + "...";
                style = new net.minecraft.ChatFormatting[]{net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC};
            }
            // Passing true shows the text above the hotbar instead of in chat.
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(msg)
                    .withStyle(style), true);
        }

        // ── extinguish nearby torches — stalker presses close to destroy light ──
        if (!watched && currentTick % 20 == 0) {
            // This runs on a 5×4×5 box around the stalker. Torches removed here are not recorded
            // in stolenTorches, so they are never put back.
            BlockPos stalkerPos = stalker.blockPosition();
            for (int dx = -2; dx <= 2; dx++)
            for (int dy = -1; dy <= 2; dy++)
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos tp = stalkerPos.offset(dx, dy, dz);
                BlockState ts = level.getBlockState(tp);
                if (ts.is(net.minecraft.tags.BlockTags.WALL_POST_OVERRIDE)
                    && (ts.is(net.minecraft.world.level.block.Blocks.TORCH)
                        || ts.is(net.minecraft.world.level.block.Blocks.WALL_TORCH)
                        || ts.is(net.minecraft.world.level.block.Blocks.SOUL_TORCH)
                        || ts.is(net.minecraft.world.level.block.Blocks.SOUL_WALL_TORCH))) {
                    level.setBlock(tp, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    level.playSound(null, tp, SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.HOSTILE, 0.15f, 0.3f);
                }
            }
        }

        // ── toggle doors near the stalker — adds unease ──
        if (currentTick % 40 == 0) {
            BlockPos stalkerPos = stalker.blockPosition();
            // At most one door toggles per 40 ticks: the first found in dx, dy, dz order. This
            // runs whether or not the stalker is watched.
            doorScan:
            for (int dx = -3; dx <= 3; dx++)
            for (int dy = -1; dy <= 2; dy++)
            for (int dz = -3; dz <= 3; dz++) {
                BlockPos dp = stalkerPos.offset(dx, dy, dz);
                BlockState ds = level.getBlockState(dp);
                if (ds.getBlock() instanceof net.minecraft.world.level.block.DoorBlock door) {
                    boolean open = ds.getValue(BlockStateProperties.OPEN);
                        door.setOpen(null, level, ds, dp, !open);
                        level.playSound(null, dp,
                            open ? SoundEvents.WOODEN_DOOR_CLOSE : SoundEvents.WOODEN_DOOR_OPEN,
                            SoundSource.HOSTILE, 0.4f, 0.5f + level.getRandom().nextFloat() * 0.3f);
                        break doorScan;
                }
            }
        }

        // ── window stalking — follow player through glass ──
        if (!watched && currentTick % 30 == 0 && dist > 4.0 && dist < 20.0) {
            // Window stalking only runs between 4 and 20 blocks away, while unwatched, and every
            // 1.5 seconds.
            tickWindowStalking(player, level, stalker);
        }

        // ── extinguish nearby campfires and furnaces — light denial ──
        if (!watched && currentTick % 40 == 0) {
            tickExtinguishHeatSources(level, stalker);
        }

        // ── lights out — periodic torch theft ──
        long lightsOutCooldown = lastLightsOutTick.getOrDefault(id, 0L);
        // lastLightsOutTick defaults to 0, so the first theft needs the server tick to reach 400
        // (20 seconds). The containsKey check stops a second theft from overwriting a list that
        // has not been restored yet.
        if (!watched && dist < 25.0 && currentTick - lightsOutCooldown >= 400
                && !stolenTorches.containsKey(id)) {
            tickLightsOut(player, level, currentTick);
        }

        // ── water reflection mind games ──
        tickWaterReflection(player, level, currentTick);

        // ── timeout despawn ──
        if (stalker.tickCount >= lifetimeTicks()) {
            // The lifetime is counted by the entity's own tickCount, which starts at spawn.
            vanishSilently(player, level, stalker);
        }
    }

    // ── unconditional spawn ──────────────────────────────────────

    /**
     * Spawn an ambient stalker near the player ignoring willpower tier
     * and chance rolls.
     */
    public static boolean spawnStalkerNearPlayer(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        // An entry left by a removed stalker still counts until tick() clears it.
        if (activeAmbientStalkers.containsKey(id)) return false; // already one active

        BlockPos pos = findDarkSpawnPos(player, level, level.getRandom());
        if (pos == null) {
            // fallback: 20 blocks away along the player's facing axis
            float yawRad = (float) Math.toRadians(player.getYRot());
            double bx = player.getX() + Math.sin(yawRad) * 20.0;
            double bz = player.getZ() - Math.cos(yawRad) * 20.0;
            pos = new BlockPos((int) bx, player.getBlockY(), (int) bz);
        }

        spawnAmbientStalker(player, level, pos);
        return true;
    }

    // ── internal helpers ────────────────────────────────────────────────

    private static void spawnAmbientStalker(ServerPlayer player, ServerLevel level, BlockPos pos) {
        UUID id = player.getUUID();
        MazeStalkerEntity stalker = ModEntityTypes.MAZE_STALKER.get().create(level);
        if (stalker == null) return;

        // The +0.5 centres the entity on the block.
        stalker.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        stalker.setTargetPlayerUUID(id);
        stalker.setManagedExternally(true);
        level.addFreshEntity(stalker);

        activeAmbientStalkers.put(id, stalker);
        stareDuration.put(id, 0);

        // spawn sounds
        level.playSound(null, pos, ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 0.6f, 0.4f);
        level.playSound(null, pos, ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.4f, 0.5f);

        CalsavanMod.LOGGER.debug("[Calsavan] Ambient stalker spawned at ({}, {}, {}) near {}",
                pos.getX(), pos.getY(), pos.getZ(), player.getName().getString());
    }

    /**
     * Finds a dark spawn position 16-28 blocks from the player.
     * The position must have a solid floor, two air blocks above, and
     * a light level at or below {@link #maxLightLevel()}.
     */
    private static BlockPos findDarkSpawnPos(ServerPlayer player, ServerLevel level,
                                              RandomSource random) {
        for (int attempt = 0; attempt < MAX_SPAWN_ATTEMPTS; attempt++) {
            // random angle and distance
            double angle = random.nextDouble() * Math.PI * 2.0;
            // nextInt(13) yields 0..12, so dist ranges from 16 to 28 inclusive.
            int dist = SPAWN_DIST_MIN + random.nextInt(SPAWN_DIST_MAX - SPAWN_DIST_MIN + 1);
            // The (int) casts truncate toward zero, so the actual offset can be up to a block
            // shorter than dist.
            int x = player.getBlockX() + (int) (Math.cos(angle) * dist);
            int z = player.getBlockZ() + (int) (Math.sin(angle) * dist);

            // search a vertical range to find ground near the player's Y
            int baseY = player.getBlockY();
            // Candidates are scanned from 5 below to 5 above, and the lowest fitting spot is
            // returned.
            for (int dy = -5; dy <= 5; dy++) {
                int y = baseY + dy;
                BlockPos feet = new BlockPos(x, y, z);
                BlockPos below = feet.below();
                BlockPos head = feet.above();

                if (level.getBlockState(below).isSolid()
                    && level.getBlockState(feet).isAir()
                    && level.getBlockState(head).isAir()
                    && level.getMaxLocalRawBrightness(feet) <= maxLightLevel()) {
                    return feet;
                }
            }
        }
        return null;
    }

    /**
     * Jump-scare: play sounds for the player, particles at stalker position,
     * apply willpower damage, then discard the stalker.
     */
    private static void scareAndVanish(ServerPlayer player, ServerLevel level,
                                        MazeStalkerEntity stalker) {
        UUID id = player.getUUID();

        // jump-scare sounds
        HorrorSoundUtil.playForPlayer(player, ModSounds.JUMPSCARE_SCREAM.get(),
            SoundSource.HOSTILE, 0.7f, 0.5f);
        HorrorSoundUtil.playForPlayer(player, ModSounds.DEEP_RUMBLE.get(),
            SoundSource.HOSTILE, 0.5f, 0.3f);

        // particle burst
        level.sendParticles(ParticleTypes.SCULK_SOUL,
            stalker.getX(), stalker.getY() + 1.0, stalker.getZ(),
            20, 1.0, 1.0, 1.0, 0.1);

        // willpower damage
        WillpowerManager.drainWillpower(player, scareWpDrain());

        // vanish
        stalker.discard();
        activeAmbientStalkers.remove(id);
        stareDuration.remove(id);
        // The cast keeps the sum in long arithmetic, matching the map values.
        nextCheckTick.put(id, (long) level.getServer().getTickCount() + checkInterval());

        CalsavanMod.LOGGER.debug("[Calsavan] Ambient stalker scared {} and vanished", player.getName().getString());
    }

    /**
     * Silent vanish after lifetime expires.
     */
    private static void vanishSilently(ServerPlayer player, ServerLevel level,
                                        MazeStalkerEntity stalker) {
        UUID id = player.getUUID();

        // subtle dissipation
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
            stalker.getX(), stalker.getY() + 1.0, stalker.getZ(),
            10, 0.4, 0.8, 0.4, 0.02);

        stalker.discard();
        activeAmbientStalkers.remove(id);
        stareDuration.remove(id);
        nextCheckTick.put(id, (long) level.getServer().getTickCount() + checkInterval());

        CalsavanMod.LOGGER.debug("[Calsavan] Ambient stalker vanished for {}", player.getName().getString());
    }

    /**
     * Clean up all spawner state for a player.
     */
    public static void cleanUp(UUID playerId) {
        MazeStalkerEntity stalker = activeAmbientStalkers.remove(playerId);
        if (stalker != null && stalker.isAlive()) {
            stalker.discard();
        }
        MazeStalkerEntity phantom = activePhantoms.remove(playerId);
        if (phantom != null && phantom.isAlive()) {
            phantom.discard();
        }
        stareDuration.remove(playerId);
        nextCheckTick.remove(playerId);
        lastPhantomTick.remove(playerId);
        lastLightsOutTick.remove(playerId);
        darkRespawnTick.remove(playerId);
        // Any pending stolen torches go back immediately rather than waiting out the restore
        // delay. Soul imprints are global and not keyed by player, so they are left to
        // tickImprints.
        restoreTorchesNow(playerId);
    }

    // ── Lights Out: stalker steals nearby torches ───────────────────────

    private static void tickLightsOut(ServerPlayer player, ServerLevel level, long currentTick) {
        BlockPos center = player.blockPosition();

        List<Object[]> removed = new ArrayList<>();
        // This scans a 17×9×17 box around the player, 2601 block reads.
        for (int dx = -8; dx <= 8; dx++)
        for (int dy = -4; dy <= 4; dy++)
        for (int dz = -8; dz <= 8; dz++) {
            BlockPos pos = center.offset(dx, dy, dz);
            BlockState state = level.getBlockState(pos);
            if (isTorch(state)) {
                // The level is stored with each entry so that restoreTorchesNow can run from
                // cleanUp without a player or level at hand.
                removed.add(new Object[]{pos, state, level});
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
        }

        // When no torch is found, no cooldown is recorded, so the 17×9×17 scan runs again on every
        // tick while the conditions at the call site hold.
        if (removed.isEmpty()) return;

        UUID id = player.getUUID();
        stolenTorches.put(id, removed);
        // 100 ticks is 5 seconds.
        torchRestoreTick.put(id, currentTick + 100); // restore after 5 seconds
        lastLightsOutTick.put(id, currentTick);

        level.playSound(null, center, SoundEvents.FIRE_EXTINGUISH,
            SoundSource.HOSTILE, 0.5f, 0.2f);

        CalsavanMod.LOGGER.debug("[Calsavan] Lights out! Removed {} torches near {}",
            removed.size(), player.getName().getString());
    }

    private static void tickTorchRestore(ServerPlayer player, ServerLevel level, long currentTick) {
        UUID id = player.getUUID();
        Long restoreAt = torchRestoreTick.get(id);
        if (restoreAt == null) return;
        if (currentTick >= restoreAt) {
            restoreTorchesNow(id);
            level.playSound(null, player.blockPosition(),
                SoundEvents.FIRE_AMBIENT, SoundSource.AMBIENT, 0.3f, 0.8f);
        }
    }

    private static void restoreTorchesNow(UUID playerId) {
        List<Object[]> torches = stolenTorches.remove(playerId);
        torchRestoreTick.remove(playerId);
        if (torches == null) return;
        for (Object[] entry : torches) {
            BlockPos pos = (BlockPos) entry[0];
            BlockState original = (BlockState) entry[1];
            ServerLevel lvl = (ServerLevel) entry[2];
            // Entries whose chunk is unloaded, or whose position is no longer air, are dropped for
            // good, because the list was already removed from the map.
            if (lvl.isLoaded(pos) && lvl.getBlockState(pos).isAir()) {
                lvl.setBlock(pos, original, 3);
            }
        }
    }

    private static boolean isTorch(BlockState state) {
        return state.is(net.minecraft.world.level.block.Blocks.TORCH)
            || state.is(net.minecraft.world.level.block.Blocks.WALL_TORCH)
            || state.is(net.minecraft.world.level.block.Blocks.SOUL_TORCH)
            || state.is(net.minecraft.world.level.block.Blocks.SOUL_WALL_TORCH)
            || state.is(net.minecraft.world.level.block.Blocks.REDSTONE_TORCH)
            || state.is(net.minecraft.world.level.block.Blocks.REDSTONE_WALL_TORCH);
    }

    // ── Window Stalking: follow player through glass ────────────────────

    private static void tickWindowStalking(ServerPlayer player, ServerLevel level,
                                            MazeStalkerEntity stalker) {
        // Raycast from stalker toward player to detect glass between them
        Vec3 stalkerEye = new Vec3(stalker.getX(), stalker.getY() + 1.5, stalker.getZ());
        Vec3 playerEye = player.getEyePosition();
        Vec3 dir = playerEye.subtract(stalkerEye).normalize();

        // Check for glass blocks along the vector
        for (int step = 1; step <= 15; step++) {
            // The probe takes 1-block steps for up to 15 blocks. It stops at the first glass or
            // solid block, so glass behind a wall is never reached.
            Vec3 probe = stalkerEye.add(dir.scale(step));
            BlockPos probePos = BlockPos.containing(probe);
            BlockState probeState = level.getBlockState(probePos);
            if (isGlassBlock(probeState)) {
                // Teleport to the stalker's side of the glass
                BlockPos outsidePos = probePos.relative(Direction.getNearest(
                    (float) -dir.x, 0, (float) -dir.z));
                // getNearest on the reversed horizontal direction picks the glass face turned
                // toward the stalker. The stalker moves there only if that block and the one above
                // it are air.
                if (level.getBlockState(outsidePos).isAir()
                    && level.getBlockState(outsidePos.above()).isAir()) {
                    stalker.teleportTo(outsidePos.getX() + 0.5, outsidePos.getY(),
                        outsidePos.getZ() + 0.5);
                    stalker.freeze();
                    // Set yaw toward player
                    double dx = player.getX() - stalker.getX();
                    double dz = player.getZ() - stalker.getZ();
                    // This converts atan2 to a Minecraft yaw, where 0 faces +Z. For a player
                    // straight along +Z (dx 0, dz 1), atan2 gives 90° and the yaw comes out as 0.
                    float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                    stalker.setYRot(yaw);
                    stalker.setYHeadRot(yaw);
                    stalker.setYBodyRot(yaw);

                    level.playSound(null, probePos, SoundEvents.GLASS_HIT,
                        SoundSource.HOSTILE, 0.15f, 0.3f);
                    return;
                }
            } else if (probeState.isSolid()) {
                return; // wall between stalker and player
            }
        }
    }

    private static boolean isGlassBlock(BlockState state) {
        return state.is(net.minecraft.world.level.block.Blocks.GLASS)
            || state.is(net.minecraft.world.level.block.Blocks.TINTED_GLASS)
            || state.is(net.minecraft.world.level.block.Blocks.GLASS_PANE)
            || state.is(net.minecraft.tags.BlockTags.IMPERMEABLE);
    }

    // ── Extinguish Heat Sources: campfires and furnaces ─────────────────

    private static void tickExtinguishHeatSources(ServerLevel level, MazeStalkerEntity stalker) {
        BlockPos stalkerPos = stalker.blockPosition();
        // This scans a 7×4×7 box and returns after the first block it changes, so at most one
        // campfire or furnace goes out per call.
        for (int dx = -3; dx <= 3; dx++)
        for (int dy = -1; dy <= 2; dy++)
        for (int dz = -3; dz <= 3; dz++) {
            BlockPos tp = stalkerPos.offset(dx, dy, dz);
            BlockState ts = level.getBlockState(tp);

            // Campfires
            if (ts.getBlock() instanceof net.minecraft.world.level.block.CampfireBlock
                && ts.hasProperty(BlockStateProperties.LIT)
                && ts.getValue(BlockStateProperties.LIT)) {
                // Only the LIT property flips; the block itself stays the same.
                level.setBlock(tp, ts.setValue(BlockStateProperties.LIT, false), 3);
                level.playSound(null, tp, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.HOSTILE, 0.2f, 0.3f);
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    tp.getX() + 0.5, tp.getY() + 0.5, tp.getZ() + 0.5,
                    8, 0.3, 0.3, 0.3, 0.02);
                return; // one per check
            }

            // Furnaces (smelting)
            if (ts.hasProperty(BlockStateProperties.LIT)
                && ts.getValue(BlockStateProperties.LIT)
                && (ts.is(net.minecraft.world.level.block.Blocks.FURNACE)
                    || ts.is(net.minecraft.world.level.block.Blocks.SMOKER)
                    || ts.is(net.minecraft.world.level.block.Blocks.BLAST_FURNACE))) {
                level.setBlock(tp, ts.setValue(BlockStateProperties.LIT, false), 3);
                level.playSound(null, tp, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.HOSTILE, 0.15f, 0.4f);
                level.sendParticles(ParticleTypes.SMOKE,
                    tp.getX() + 0.5, tp.getY() + 0.8, tp.getZ() + 0.5,
                    5, 0.2, 0.2, 0.2, 0.01);
                return;
            }
        }
    }

    // ── Phantom stalker — brief flash near the player ──────────────────

    /**
     * Manages the player's phantom and rolls for a new one.
     * If a phantom exists, it stays frozen until its lifetime ends, then leaves
     * a soul imprint and vanishes. If none exists, roll for spawn based on willpower tier.
     */
    public static void tickPhantoms(ServerPlayer player, ServerLevel level) {
        // Only in Overworld
        if (level.dimension() != Level.OVERWORLD) return;

        UUID id = player.getUUID();
        long currentTick = level.getServer().getTickCount();
        RandomSource random = level.getRandom();

        // Manage existing phantom
        MazeStalkerEntity phantom = activePhantoms.get(id);
        if (phantom != null) {
            if (phantom.isRemoved()) {
                activePhantoms.remove(id);
            } else if (phantom.tickCount >= PHANTOM_LIFETIME) {
                // Phantom fade — spawn a shadow imprint then vanish
                leaveShadowImprint(level, phantom.blockPosition());
                level.sendParticles(ParticleTypes.SCULK_SOUL,
                    phantom.getX(), phantom.getY() + 1.0, phantom.getZ(),
                    8, 0.3, 0.6, 0.3, 0.05);
                phantom.discard();
                activePhantoms.remove(id);
            } else {
                phantom.freeze();
            }
            // Every path with a tracked phantom returns here, so a new roll can happen only on the
            // next call.
            return;
        }

        // Roll for phantom spawn based on willpower tier
        int tier = WillpowerManager.getTier(player);
        if (tier == 0) return;

        long lastSpawn = lastPhantomTick.getOrDefault(id, 0L);
        // The 600-tick cooldown is measured from spawn, not from vanish. With no record the
        // default is 0, so the first phantom can appear once the server tick reaches 600.
        if (currentTick - lastSpawn < PHANTOM_COOLDOWN) return;

        float baseChance = switch (tier) {
            // These are per-call chances once the cooldown has passed. For example, tier 2 gives
            // an 8% chance on each call.
            case 1 -> 0.03f;
            case 2 -> 0.08f;
            case 3 -> 0.15f;
            default -> 0.0f;
        };
        float chance = baseChance;

        if (random.nextFloat() >= chance) return;

        // Spawn position: 12-20 blocks away, half a turn from the player's yaw
        float yawRad = (float) Math.toRadians(player.getYRot());
        // The centre angle is π + yaw, used as a plain math angle with x = cos and z = sin. With
        // yaw 0 (facing +Z) that points to -X, at right angles to the look direction. The jitter
        // spans ±45°.
        double angle = Math.PI + yawRad + (random.nextDouble() - 0.5) * Math.PI * 0.5; // ±45° jitter
        int dist = 12 + random.nextInt(9);
        int x = player.getBlockX() + (int) (Math.cos(angle) * dist);
        int z = player.getBlockZ() + (int) (Math.sin(angle) * dist);
        int baseY = player.getBlockY();

        BlockPos spawnPos = null;
        // Candidates are scanned from lowest to highest, so the lowest fitting spot wins. There is
        // no light check here, unlike the ambient stalker.
        for (int dy = -3; dy <= 3; dy++) {
            BlockPos feet = new BlockPos(x, baseY + dy, z);
            if (level.getBlockState(feet.below()).isSolid()
                && level.getBlockState(feet).isAir()
                && level.getBlockState(feet.above()).isAir()) {
                spawnPos = feet;
                break;
            }
        }
        if (spawnPos == null) return;

        MazeStalkerEntity newPhantom = ModEntityTypes.MAZE_STALKER.get().create(level);
        if (newPhantom == null) return;

        newPhantom.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        newPhantom.setTargetPlayerUUID(id);
        newPhantom.setManagedExternally(true);
        // The phantom is frozen before it is added, so it never takes a step.
        newPhantom.freeze(); // phantoms don't move — they flash into existence
        level.addFreshEntity(newPhantom);

        activePhantoms.put(id, newPhantom);
        lastPhantomTick.put(id, currentTick);

        // Eerie phantom spawn sound
        level.playSound(null, spawnPos, ModSounds.CREEPY_GHOST_WHISPER.get(),
            SoundSource.HOSTILE, 0.3f, 0.4f);

        CalsavanMod.LOGGER.debug("[Calsavan] Phantom stalker spawned at ({}, {}, {}) behind {}",
                spawnPos.getX(), spawnPos.getY(), spawnPos.getZ(), player.getName().getString());
    }

    // ── Soul Imprint: temporary soul soil after phantom fade ────────────

    /** Replace the ground under a position with soul soil for {@link #IMPRINT_DURATION} ticks. */
    private static void leaveShadowImprint(ServerLevel level, BlockPos center) {
        // 200 ticks ahead is 10 seconds.
        long restoreTick = level.getServer().getTickCount() + IMPRINT_DURATION;
        BlockPos ground = center.below(); // block beneath the phantom feet

        // Place soul soil in a small 3×3 area under where the phantom stood
        for (int dx = -1; dx <= 1; dx++)
        for (int dz = -1; dz <= 1; dz++) {
            BlockPos pos = ground.offset(dx, 0, dz);
            BlockState original = level.getBlockState(pos);
            // Only replace solid blocks that aren't already soul soil or special blocks
            if (original.isSolid()
                && !original.is(net.minecraft.world.level.block.Blocks.BEDROCK)
                && !original.is(net.minecraft.world.level.block.Blocks.SOUL_SOIL)
                && !original.is(net.minecraft.world.level.block.Blocks.OBSIDIAN)) {
                level.setBlock(pos,
                    net.minecraft.world.level.block.Blocks.SOUL_SOIL.defaultBlockState(), 3);
                // The original state is kept so tickImprints can put it back.
                pendingImprints.add(new Object[]{pos, original, restoreTick});
            }
        }
        // Soul particles rising from the imprint
        level.sendParticles(ParticleTypes.SOUL,
            center.getX() + 0.5, center.getY(), center.getZ() + 0.5,
            12, 0.8, 0.1, 0.8, 0.02);
    }

    /** Restores expired soul-soil imprints back to their original blocks. */
    public static void tickImprints(ServerLevel level) {
        long currentTick = level.getServer().getTickCount();
        // The list is shared by all players. Due entries are always removed, but a block is
        // reverted only if it is still soul soil, so a replaced block keeps its replacement.
        pendingImprints.removeIf(entry -> {
            // The restore tick is stored as a boxed Long in an Object[], so this cast unboxes it.
            long restoreTick = (long) entry[2];
            if (currentTick >= restoreTick) {
                BlockPos pos = (BlockPos) entry[0];
                BlockState original = (BlockState) entry[1];
                // Only restore if still soul soil (player hasn't replaced it)
                if (level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.SOUL_SOIL)) {
                    level.setBlock(pos, original, 3);
                }
                return true;
            }
            return false;
        });
    }

    // ── Water Reflection Mind Games ─────────────────────────────────────

    private static void tickWaterReflection(ServerPlayer player, ServerLevel level,
                                             long currentTick) {
        // Only check every 10 ticks (0.5s) for performance
        if (currentTick % 10 != 0) return;

        // Raycast from player's eye toward the direction they are looking
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(8.0));

        // With SOURCE_ONLY, the ray stops at fluid source blocks, so looking at still water
        // returns that water block as the hit.
        BlockHitResult hit = level.clip(new ClipContext(
            eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.SOURCE_ONLY, player));

        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos hitPos = hit.getBlockPos();
            BlockState hitState = level.getBlockState(hitPos);

            // Water reflection happens when looking at a water source block
            if (hitState.getFluidState().isSource()
                && hitState.getFluidState().is(net.minecraft.tags.FluidTags.WATER)) {

                // Spawn fake reflection particles around the water surface
                double wx = hitPos.getX() + 0.5;
                double wy = hitPos.getY() + 0.9;
                double wz = hitPos.getZ() + 0.5;
                RandomSource random = level.getRandom();

                // Dark figure in the water — vertical shadow outline
                for (int i = 0; i < 6; i++) {
                    double ox = (random.nextDouble() - 0.5) * 0.6;
                    double oy = random.nextDouble() * 1.8;
                    double oz = (random.nextDouble() - 0.5) * 0.6;
                    level.sendParticles(ParticleTypes.SCULK_CHARGE_POP,
                        wx + ox, wy + oy, wz + oz,
                        1, 0.0, 0.0, 0.0, 0.0);
                }
                // Two glowing eyes in the water
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    wx - 0.15, wy + 1.5, wz,
                    1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    wx + 0.15, wy + 1.5, wz,
                    1, 0.0, 0.0, 0.0, 0.0);

                // Eerie water sound
                if (currentTick % 60 == 0) {
                    level.playSound(null, hitPos, ModSounds.CREEPY_GHOST_WHISPER.get(),
                        SoundSource.HOSTILE, 0.2f, 0.3f);
                    player.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("Something stares back from the water...")
                        .withStyle(net.minecraft.ChatFormatting.DARK_AQUA, net.minecraft.ChatFormatting.ITALIC), true);
                }
            }
        }
    }

    // ── Dark Stalker — persistent threat in the dark ─────────

    /**
     * Manages a single persistent dark stalker that approaches the player
     * but must not be stared at directly. If stared at, it vanishes and
     * disappears for 25-40 seconds before potentially respawning.
     */
    public static void tickDarkStalker(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        long currentTick = level.getServer().getTickCount();
        RandomSource random = level.getRandom();

        // ── existing dark stalker state machine ──
        MazeStalkerEntity stalker = activeAmbientStalkers.get(id);
        // This reads the same per-player slot that tick() fills with the tiered stalker, so only
        // one stalker of either kind is tracked per player at a time.
        if (stalker != null) {
            if (stalker.isRemoved()) {
                activeAmbientStalkers.remove(id);
                stareDuration.remove(id);
                // A stalker removed from outside this method still starts the cooldown.
                // nextInt(16) yields 0..15, so the delay is 25..40 seconds, or 500..800 ticks; the
                // 20L makes the product a long.
                darkRespawnTick.put(id, currentTick + (25 + random.nextInt(16)) * 20L);
            } else {
                // Check if player is looking directly at the stalker
                boolean watched = stalker.isDirectlyStaredAt(player);
                if (watched) {
                    // Vanish — cannot chase while watched
                    level.sendParticles(ParticleTypes.SCULK_SOUL,
                        stalker.getX(), stalker.getY() + 1.0, stalker.getZ(),
                        12, 0.4, 0.6, 0.4, 0.05);
                    stalker.discard();
                    activeAmbientStalkers.remove(id);
                    stareDuration.remove(id);
                    // Set cooldown (25-40 seconds)
                    long respawnDelay = (25 + random.nextInt(16)) * 20L;
                    darkRespawnTick.put(id, currentTick + respawnDelay);
                } else {
                    // Move toward player slowly
                    stalker.stalkToward(player, darkStalkerSpeed());
                    // Check if it reaches the player without being noticed
                    if (stalker.isInKillRange(player)) {
                        HorrorSoundUtil.playForPlayer(player,
                            ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.HOSTILE, 0.6f, 0.5f);
                        level.sendParticles(ParticleTypes.SCULK_SOUL,
                            stalker.getX(), stalker.getY() + 1.0, stalker.getZ(),
                            20, 0.5, 0.8, 0.5, 0.08);
                        // Jumpscare damage
                        player.hurt(ModDamageTypes.source(level, ModDamageTypes.HORROR), 4.0f);
                        WillpowerManager.drainWillpower(player, scareWpDrain());
                        stalker.discard();
                        activeAmbientStalkers.remove(id);
                        stareDuration.remove(id);
                        // Respawn cooldown
                        long respawnDelay = (25 + random.nextInt(16)) * 20L;
                        darkRespawnTick.put(id, currentTick + respawnDelay);
                    }
                }
                // Both the watched and unwatched branches return, so a replacement is considered
                // only on a later call.
                return;
            }
        }

        // ── no active stalker — check if we can spawn a new one ──
        long nextSpawn = darkRespawnTick.getOrDefault(id, 0L);
        // While a dark stalker is active, its spawn entry holds Long.MAX_VALUE, so this check
        // always returns until one of the exits above writes a real cooldown. cleanUp and
        // clearDarkState remove the entry instead, which makes the default 0 and allows a spawn on
        // the next call.
        if (currentTick < nextSpawn) return;

        // Find a spawn position in the configured distance range
        BlockPos spawnPos = findDarkEventSpawnPos(player, level, random);
        if (spawnPos == null) return;

        MazeStalkerEntity newStalker = ModEntityTypes.MAZE_STALKER.get().create(level);
        if (newStalker == null) return;

        newStalker.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        newStalker.setTargetPlayerUUID(id);
        newStalker.setManagedExternally(true);
        level.addFreshEntity(newStalker);

        activeAmbientStalkers.put(id, newStalker);
        stareDuration.put(id, 0);

        // Set next respawn far in the future — will be reset when this stalker leaves
        darkRespawnTick.put(id, Long.MAX_VALUE);
    }

    /**
     * Find a spawn position at the configured distance range.
     */
    private static BlockPos findDarkEventSpawnPos(ServerPlayer player, ServerLevel level,
                                                    RandomSource random) {
        for (int attempt = 0; attempt < MAX_SPAWN_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Math.max keeps the nextInt bound at least 1, since a zero or negative bound throws.
            // For example, min 20 and max 30 give 20..30, while min 30 and max 20 always give 30.
            int dist = darkSpawnMin() + random.nextInt(
                Math.max(1, darkSpawnMax() - darkSpawnMin() + 1));
            int x = player.getBlockX() + (int) (Math.cos(angle) * dist);
            int z = player.getBlockZ() + (int) (Math.sin(angle) * dist);
            int baseY = player.getBlockY();

            // Unlike findDarkSpawnPos, there is no light check, so a lit spot qualifies.
            for (int dy = -4; dy <= 4; dy++) {
                int y = baseY + dy;
                BlockPos feet = new BlockPos(x, y, z);
                BlockPos below = feet.below();
                BlockPos head = feet.above();

                if (level.getBlockState(below).isSolid()
                    && level.getBlockState(feet).isAir()
                    && level.getBlockState(head).isAir()) {
                    return feet;
                }
            }
        }
        // Fallback — a spot along the player's facing axis
        float yawRad = (float) Math.toRadians(player.getYRot() + 180.0f);
        // Adding 180° and negating cos gives (-sin yaw, cos yaw), the look direction. With yaw 0
        // the player faces +Z, so this spot lies dist blocks in front. It is returned without any
        // floor, air or light check.
        int dist = darkSpawnMin() + random.nextInt(
            Math.max(1, darkSpawnMax() - darkSpawnMin() + 1));
        int fx = player.getBlockX() + (int) (Math.sin(yawRad) * dist);
        int fz = player.getBlockZ() + (int) (-Math.cos(yawRad) * dist);
        return new BlockPos(fx, player.getBlockY(), fz);
    }

    /**
     * Clears dark stalker state for a player.
     */
    public static void clearDarkState(UUID id) {
        // This only clears the cooldown; a tracked stalker is not discarded here.
        darkRespawnTick.remove(id);
    }
}
