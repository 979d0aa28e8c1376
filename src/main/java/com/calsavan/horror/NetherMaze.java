package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModEntityTypes;
import com.calsavan.ModSounds;
import com.calsavan.story.ChoiceEventTriggers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Nether maze trial.
 *
 * Builds a procedurally generated Nether-brick maze around the player. The
 * player must break the configured number of soul sand blocks, which lights
 * the soul campfire altar, then sneak next to the altar to escape. A soul
 * eater stalks the player and steals collected souls. When the timer runs
 * out the player is punished and sent back.
 */
public final class NetherMaze {

    private NetherMaze() {}

    // ── Constants ───────────────────────────────────────────────────────────

    // Maze grid size comes from the config
    private static int gridW() { return Config.netherMazeGridSize; }
    private static int gridH() { return Config.netherMazeGridSize; }
    private static final int CELL_SIZE = 3;
    private static final int CORRIDOR_HEIGHT = 4;

    private static int mazeTimerTicks() { return Config.netherMazeTimerTicks; }

    /**
     * A grid of 10 cells gives 10*3+1 = 31 blocks. Cell k's 2×2 interior is at k*3+1 and k*3+2,
     * with walls on the multiples of 3.
     */
    private static int mazeBlocksW() { return gridW() * CELL_SIZE + 1; }
    private static int mazeBlocksH() { return gridH() * CELL_SIZE + 1; }

    private static int fragmentsRequired() { return Config.netherMazeFragmentsRequired; }

    // ── Per-player maze tracking ────────────────────────────────────────────

    /** UUID → maze origin corner (minimum X, minimum Z). */
    private static final Map<UUID, BlockPos> mazeOrigins = new HashMap<>();

    /** UUID → original position to return to. */
    private static final Map<UUID, BlockPos> savedPositions = new HashMap<>();

    /** UUID → ticks remaining before forced teleport-out. */
    private static final Map<UUID, Integer> mazeTimers = new HashMap<>();

    /** UUID → number of soul fragments collected so far. */
    private static final Map<UUID, Integer> fragmentsCollected = new HashMap<>();

    /** UUID → set of soul sand fragment positions that still exist in the maze. */
    private static final Map<UUID, Set<BlockPos>> fragmentPositions = new HashMap<>();

    /** UUID → positions of soul sand fragments the player has broken. */
    private static final Map<UUID, Deque<BlockPos>> collectedPositions = new HashMap<>();

    /** UUID → altar position (soul campfire). */
    private static final Map<UUID, BlockPos> altarPositions = new HashMap<>();

    /** UUID → whether the altar has been lit. */
    private static final Map<UUID, Boolean> altarLit = new HashMap<>();

    /** UUID → the soul eater stalking this player. */
    private static final Map<UUID, SoulEaterEntity> soulEaters = new HashMap<>();

    /** Check if a player is currently in the maze. */
    public static boolean isInMaze(ServerPlayer player) {
        // Membership is keyed on mazeOrigins. enterMaze fills every per-player map and cleanUp
        // removes them all together.
        return mazeOrigins.containsKey(player.getUUID());
    }

    /**
     * Check if any position falls inside an active maze box.
     */
    public static boolean isInsideAnyMaze(BlockPos pos) {
        int w = mazeBlocksW();
        int h = mazeBlocksH();
        for (BlockPos origin : mazeOrigins.values()) {
            int ox = origin.getX();
            int oy = origin.getY();
            int oz = origin.getZ();
            // Only the carved grid counts in X and Z, not the two-block shell around it. Y runs
            // from oy up to oy+6, which includes the top shell layer, but not the floor below oy.
            if (pos.getX() >= ox && pos.getX() < ox + w
                    && pos.getY() >= oy && pos.getY() <= oy + CORRIDOR_HEIGHT + 2
                    && pos.getZ() >= oz && pos.getZ() < oz + h) {
                return true;
            }
        }
        return false;
    }

    // ── Enter / Exit maze ───────────────────────────────────────────────────

    /**
     * Pull a player into the Nether maze.
     * Generates a maze structure around their current position.
     */
    public static void enterMaze(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        // A repeat call would overwrite the saved return position with a spot inside the maze, so
        // it returns before anything is saved.
        if (mazeOrigins.containsKey(id)) {
            return; // Already in maze
        }

        // Save return position
        savedPositions.put(id, player.blockPosition());

        // Build maze centered on the player horizontally, at a fixed low Y
        int ox = player.getBlockX() - (mazeBlocksW() / 2);
        // With oy fixed at 5, the corridors are air from Y 5 to 8, the floor is at Y 4 and the
        // shell goes down to Y 3.
        int oy = 5;
        int oz = player.getBlockZ() - (mazeBlocksH() / 2);
        BlockPos origin = new BlockPos(ox, oy, oz);
        // The origin is registered before any block is placed, so isInsideAnyMaze already reports
        // this box while it is being built.
        mazeOrigins.put(id, origin);

        // Generate maze grid (recursive backtracker)
        boolean[][] maze = generateMaze(level.getRandom());

        // Build the maze structure from Nether bricks
        buildMaze(level, origin, maze);

        // Find dead-ends for item placement
        List<int[]> deadEnds = findDeadEnds(maze);
        RandomSource random = level.getRandom();

        // Place altar near player spawn (center of maze)
        int playerCellX = gridW() / 2;
        int playerCellZ = gridH() / 2;
        BlockPos playerSpawn = cellToWorld(origin, playerCellX, playerCellZ);
        BlockPos altarPos = new BlockPos(playerSpawn.getX(), playerSpawn.getY(), playerSpawn.getZ());
        // Place altar 2 blocks from player spawn
        BlockPos actualAltar = new BlockPos(altarPos.getX() + 2, altarPos.getY(), altarPos.getZ());
        // The altar sits two blocks east of the spawn corner, on column cx*3+3: the wall or gap
        // between the centre cell and its east neighbour. setBlock replaces whatever is there,
        // brick or air.
        level.setBlock(actualAltar, Blocks.SOUL_CAMPFIRE.defaultBlockState()
                .setValue(CampfireBlock.LIT, false), 3);
        altarPositions.put(id, actualAltar);
        altarLit.put(id, false);

        // Place soul sand fragments in dead-ends, farthest from player spawn first
        deadEnds.sort((a, b) -> {
            // This orders by Manhattan distance in cells from the centre cell, so the first pass
            // places fragments in the farthest dead-ends first.
            int distA = Math.abs(a[0] - playerCellX) + Math.abs(a[1] - playerCellZ);
            int distB = Math.abs(b[0] - playerCellX) + Math.abs(b[1] - playerCellZ);
            return Integer.compare(distB, distA); // farthest first
        });

        Set<BlockPos> fragSet = new HashSet<>();
        int placed = 0;
        // All three passes stop at deadEnds.size(), so the number placed never exceeds the number
        // of dead-ends.
        for (int i = 0; i < deadEnds.size() && placed < fragmentsRequired(); i++) {
            int[] cell = deadEnds.get(i);
            BlockPos worldPos = cellToWorld(origin, cell[0], cell[1]);
            // Check minimum distance from existing fragments
            boolean tooClose = false;
            for (BlockPos existing : fragSet) {
                // The spacing is in blocks, while cells are 3 apart. With a grid of 10, two
                // fragments must be at least 10 blocks apart, about four cell steps.
                if (existing.distManhattan(worldPos) < gridW()) {
                    tooClose = true;
                    break;
                }
            }
            if (!tooClose) {
                level.setBlock(worldPos, Blocks.SOUL_SAND.defaultBlockState(), 3);
                fragSet.add(worldPos);
                placed++;
            }
        }
        // Not enough placed — retry with a relaxed separation
        if (placed < fragmentsRequired()) {
            // This is a fixed 6 blocks, two cell steps, whatever the grid size.
            int relaxedMin = 6;
            for (int i = 0; i < deadEnds.size() && placed < fragmentsRequired(); i++) {
                int[] cell = deadEnds.get(i);
                BlockPos worldPos = cellToWorld(origin, cell[0], cell[1]);
                if (!fragSet.contains(worldPos)) {
                    boolean tooClose = false;
                    for (BlockPos existing : fragSet) {
                        if (existing.distManhattan(worldPos) < relaxedMin) {
                            tooClose = true;
                            break;
                        }
                    }
                    if (!tooClose) {
                        level.setBlock(worldPos, Blocks.SOUL_SAND.defaultBlockState(), 3);
                        fragSet.add(worldPos);
                        placed++;
                    }
                }
            }
        }
        // Last resort — just fill remaining slots anywhere
        if (placed < fragmentsRequired()) {
            for (int i = 0; i < deadEnds.size() && placed < fragmentsRequired(); i++) {
                int[] cell = deadEnds.get(i);
                BlockPos worldPos = cellToWorld(origin, cell[0], cell[1]);
                if (!fragSet.contains(worldPos)) {
                    level.setBlock(worldPos, Blocks.SOUL_SAND.defaultBlockState(), 3);
                    fragSet.add(worldPos);
                    placed++;
                }
            }
        }
        fragmentPositions.put(id, fragSet);
        fragmentsCollected.put(id, 0);

        // Place torches at intersections and a regular pattern of cells for lighting
        placeTorches(level, origin, maze);

        // Place magma block patches in corridors
        placeMagmaPatches(level, origin, maze, random);

        // Spawn soul eater at a dead-end a moderate distance from the player spawn
        BlockPos soulEaterSpawn = null;
        // This picks the nearest free dead-end within 12 to 24 blocks of the spawn corner.
        int bestDist = Integer.MAX_VALUE;
        int minDist = 12; // must be at least this far from player spawn
        int maxDist = 24; // but not absurdly far
        for (int i = 0; i < deadEnds.size(); i++) {
            int[] cell = deadEnds.get(i);
            BlockPos pos = cellToWorld(origin, cell[0], cell[1]);
            int dist = pos.distManhattan(playerSpawn);
            if (fragSet.contains(pos)) continue; // don't overlap with a soul fragment
            if (dist >= minDist && dist <= maxDist && dist < bestDist) {
                bestDist = dist;
                soulEaterSpawn = pos;
            }
        }
        // Fallback: pick the nearest free dead-end at least 9 blocks away
        if (soulEaterSpawn == null) {
            for (int i = 0; i < deadEnds.size(); i++) {
                int[] cell = deadEnds.get(i);
                BlockPos pos = cellToWorld(origin, cell[0], cell[1]);
                int dist = pos.distManhattan(playerSpawn);
                if (fragSet.contains(pos)) continue;
                if (dist >= 9 && dist < bestDist) {
                    bestDist = dist;
                    soulEaterSpawn = pos;
                }
            }
        }
        // Last resort: use the last dead-end in the sorted list
        if (soulEaterSpawn == null) {
            // deadEnds is sorted farthest first, so the last entry is the dead-end nearest the
            // centre cell. This step skips the fragment check and may share a fragment's block. A
            // spanning tree of two or more cells always has at least two leaves, so the list is
            // empty only for a one-cell grid, where get would throw.
            int[] cell = deadEnds.get(deadEnds.size() - 1);
            soulEaterSpawn = cellToWorld(origin, cell[0], cell[1]);
        }

        SoulEaterEntity eater =
                ModEntityTypes.SOUL_EATER.get().create(level);
        // The eater is only tracked, and later discarded by cleanUp, if create returned one.
        if (eater != null) {
            eater.moveTo(soulEaterSpawn.getX() + 0.5, soulEaterSpawn.getY() + 0.2,
                    soulEaterSpawn.getZ() + 0.5, 0f, 0f);
            eater.setTargetPlayerUUID(id);
            eater.setManagedExternally(true);
            level.addFreshEntity(eater);
            soulEaters.put(id, eater);
        }

        // Set timer
        mazeTimers.put(id, mazeTimerTicks());

        // Clear some debuffs before the maze starts
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.WITHER);
        player.setTicksFrozen(0);

        // Teleport player to maze spawn
        player.teleportTo(playerSpawn.getX() + 0.5, playerSpawn.getY(), playerSpawn.getZ() + 0.5);
        level.playSound(null, player.blockPosition(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 0.3f);
        level.playSound(null, player.blockPosition(),
                ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.8f, 0.2f);
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
        player.displayClientMessage(Component.literal("The Nether swallows you whole. Collect the souls to escape.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        player.displayClientMessage(
                Component.literal("§7[Find and break " + fragmentsRequired() + " soul sand blocks, then light the altar]")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);

        CalsavanMod.LOGGER.debug("[Calsavan] {} pulled into Nether Maze at ({}, {}, {})",
                player.getName().getString(), ox, oy, oz);
    }

    // ── Maze tick ───────────────────────────────────────────────────────────

    /**
     * Tick the maze state for a player. Checks for fragment collection and timer.
     * Called every server tick while the player is in the maze.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        if (!mazeTimers.containsKey(id)) {
            return;
        }

        // The timer is decremented before anything else, so every modulo and threshold check below
        // sees the post-decrement value. A timer of 6000 gives 5999 on the first tick.
        int remaining = mazeTimers.get(id) - 1;
        mazeTimers.put(id, remaining);

        // ── Check for soul fragment collection ──────────────────────────
        Set<BlockPos> frags = fragmentPositions.get(id);
        if (frags != null) {
            List<BlockPos> collected = new ArrayList<>();
            for (BlockPos fragPos : frags) {
                // Any state other than soul sand counts as collected, whether the block was broken
                // or replaced. Several fragments can be counted in one tick.
                if (!level.getBlockState(fragPos).is(Blocks.SOUL_SAND)) {
                    collected.add(fragPos);
                }
            }
            if (!collected.isEmpty()) {
                frags.removeAll(collected);
                collectedPositions.computeIfAbsent(id, k -> new ArrayDeque<>()).addAll(collected);
                int totalCollected = fragmentsCollected.getOrDefault(id, 0) + collected.size();
                fragmentsCollected.put(id, totalCollected);

                level.playSound(null, player.blockPosition(),
                        SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0f, 0.5f);

                if (totalCollected >= fragmentsRequired()) {
                    player.displayClientMessage(
                            Component.literal("All souls collected. The altar awaits...")
                                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
                    // Light the altar
                    BlockPos altar = altarPositions.get(id);
                    // The altar is only lit on a tick where something new was collected, and
                    // altarLit stops it being set again on later collections.
                    if (altar != null && !altarLit.getOrDefault(id, false)) {
                        level.setBlock(altar, Blocks.SOUL_CAMPFIRE.defaultBlockState()
                                .setValue(CampfireBlock.LIT, true), 3);
                        altarLit.put(id, true);
                        level.playSound(null, altar, SoundEvents.BLAZE_SHOOT,
                                SoundSource.BLOCKS, 1f, 0.3f);
                    }
                } else {
                    player.displayClientMessage(
                            Component.literal("Soul collected (" + totalCollected + "/" + fragmentsRequired() + ")")
                                    .withStyle(ChatFormatting.AQUA), true);
                }
            }
        }

        // ── Soul eater stalking + attack ────────────────────────────────
        SoulEaterEntity eater = soulEaters.get(id);
        if (eater != null && eater.isAlive()) {
            eater.stalkToward(player);

            // Attack when in range and cooldown expired
            if (eater.isInRange(player) && eater.canAttack()) {
                int collected = fragmentsCollected.getOrDefault(id, 0);
                if (collected > 0) {
                    // Eater steals a fragment — -1 souls
                    fragmentsCollected.put(id, collected - 1);
                    // The stolen soul returns to the maze as soul sand
                    Deque<BlockPos> taken = collectedPositions.get(id);
                    // addAll appends at the tail and poll takes the head, so stolen souls go back
                    // in the order they were collected, oldest first.
                    BlockPos back = taken != null ? taken.poll() : null;
                    if (back != null && frags != null) {
                        level.setBlock(back, Blocks.SOUL_SAND.defaultBlockState(), 3);
                        // This is the same set scanned at the top of tick, so the restored block
                        // can be collected again from the next tick on.
                        frags.add(back);
                    }
                    // If altar was lit and player no longer has enough, unlight it
                    if (altarLit.getOrDefault(id, false) && (collected - 1) < fragmentsRequired()) {
                        // Reached only when the count drops below fragmentsRequired(), so one
                        // theft after reaching exactly the required count unlights the altar.
                        BlockPos altar = altarPositions.get(id);
                        if (altar != null) {
                            level.setBlock(altar, Blocks.SOUL_CAMPFIRE.defaultBlockState()
                                    .setValue(CampfireBlock.LIT, false), 3);
                            altarLit.put(id, false);
                        }
                    }
                    player.displayClientMessage(
                            Component.literal("A soul was torn from you! (" + (collected - 1) + "/" + fragmentsRequired() + ")")
                                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
                    level.playSound(null, player.blockPosition(),
                            SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1f, 0.2f);
                } else {
                    // No souls to steal — damage the player instead
                    player.hurt(level.damageSources().wither(), 4.0f);
                    player.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0, false, true, true));
                    player.displayClientMessage(
                            Component.literal("It feeds on your essence...")
                                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
                }
                // Called after either branch, so the eater's own handling runs whether a soul was
                // taken or the player was hurt.
                eater.stealOrAttack(player);
            }

            // Whispers that grow louder with proximity
            double dist = eater.distanceTo(player);
            if (remaining % 40 == 0 && dist < 30.0) {
                // The volume never goes below 0.1. At 15 blocks the volume is 0.5 and the pitch
                // 0.95. At 0 blocks they are 1.0 and 1.2.
                float volume = (float) Math.max(0.1, 1.0 - dist / 30.0);
                float pitch = 0.7f + (float)(1.0 - dist / 30.0) * 0.5f;
                level.playSound(null, player.blockPosition(),
                        ModSounds.NETHER_WHISPER.get(), SoundSource.HOSTILE, volume, pitch);
            }
            // Soul particles around eater's position
            if (remaining % 4 == 0) {
                level.sendParticles(ParticleTypes.SOUL,
                        eater.getX(), eater.getY() + 1.0, eater.getZ(),
                        2, 0.3, 0.5, 0.3, 0.02);
            }
        }

        // ── Altar trigger (can we escape?) ──────────────────────────────
        BlockPos altar = altarPositions.get(id);
        if (altar != null && altarLit.getOrDefault(id, false)) {
            double distToAltar = player.distanceToSqr(altar.getX() + 0.5, altar.getY(), altar.getZ() + 0.5);
            // A squared distance below 4.0 means within 2 blocks of the point at the centre of the
            // altar's X/Z and at its base Y.
            if (distToAltar < 4.0 && player.isShiftKeyDown()) {
                // Player sneaks near the altar — they escaped!
                escape(player, level);
                return;
            }
            // Particles around the lit altar
            if (remaining % 5 == 0) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        altar.getX() + 0.5, altar.getY() + 1.0, altar.getZ() + 0.5,
                        3, 0.3, 0.5, 0.3, 0.02);
            }
        }

        // ── Timer expired? ──────────────────────────────────────────────
        if (remaining <= 0) {
            // Punish the player when time runs out, then send them back
            timerKill(player, level);
            // timerKill runs before the teleport, so the damage and effects are applied while the
            // player is still in the maze.
            BlockPos orig = savedPositions.get(id);
            if (orig != null) {
                player.teleportTo(orig.getX() + 0.5, orig.getY() + 1, orig.getZ() + 0.5);
            }
            player.removeEffect(MobEffects.DARKNESS);
            // Removing the timer makes later tick calls return at once. cleanUp places no blocks,
            // so the built maze stays in the world.
            cleanUp(id);
            return;
        }

        // ── Lava drip particles on ceiling ──────────────────────────────
        RandomSource random = level.getRandom();
        if (remaining % 8 == 0) {
            double px = player.getX() + (random.nextDouble() * 10 - 5);
            double pz = player.getZ() + (random.nextDouble() * 10 - 5);
            BlockPos origin = mazeOrigins.get(id);
            if (origin != null) {
                // At oy+3.5 this sits in the top air layer, just under the ceiling at oy+4.
                level.sendParticles(ParticleTypes.DRIPPING_LAVA,
                        px, origin.getY() + CORRIDOR_HEIGHT - 0.5, pz, 1, 0, 0, 0, 0);
            }
        }

        // ── Soul particles near player ──────────────────────────────────
        if (remaining % 12 == 0) {
            double px = player.getX() + (random.nextDouble() * 8 - 4);
            double py = player.getY() + random.nextDouble() * 2;
            double pz = player.getZ() + (random.nextDouble() * 8 - 4);
            level.sendParticles(ParticleTypes.SOUL, px, py, pz, 1, 0.1, 0.1, 0.1, 0.01);
        }

        // ── Particles around uncollected fragments (helps player find them) ──
        if (remaining % 30 == 0 && frags != null) {
            for (BlockPos fragPos : frags) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        fragPos.getX() + 0.5, fragPos.getY() + 0.5, fragPos.getZ() + 0.5,
                        5, 0.2, 0.3, 0.2, 0.02);
            }
        }

        // ── Heartbeat — starts below 1200 ticks remaining, accelerates toward 0 ──
        if (remaining < 1200) {
            int heartInterval;
            float heartVolume;
            // Below 300 ticks the beat is every 12 ticks. From 300 to 599 it is every 20, and from
            // 600 to 1199 every 30.
            if (remaining < 300) {
                heartInterval = 12; heartVolume = 1.0f;
            } else if (remaining < 600) {
                heartInterval = 20; heartVolume = 0.7f;
            } else {
                heartInterval = 30; heartVolume = 0.4f;
            }
            if (remaining % heartInterval == 0) {
                level.playSound(null, player.blockPosition(),
                        ModSounds.HEARTBEAT.get(), SoundSource.HOSTILE,
                        heartVolume, 0.6f);
            }
        }

        // ── Ambient growls and moans (occasional, distant) ──────────────
        if (remaining % 100 == 0 && random.nextFloat() < 0.5f) {
            // Pick a random direction 5-15 blocks away
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = 5.0 + random.nextDouble() * 10.0;
            BlockPos far = BlockPos.containing(
                    player.getX() + Math.cos(angle) * dist,
                    player.getY(),
                    player.getZ() + Math.sin(angle) * dist);
            level.playSound(null, far,
                    random.nextFloat() < 0.5f
                            ? ModSounds.GROWL.get()
                            : ModSounds.SCARY_MOAN.get(),
                    SoundSource.HOSTILE, 0.3f, 0.3f + random.nextFloat() * 0.3f);
        }

        // ── Warning messages ────────────────────────────────────────────
        int elapsed = mazeTimerTicks() - remaining;
        // elapsed is based on the current config timer, so a timer changed in the config during a
        // run shifts these checks.
        int collected = fragmentsCollected.getOrDefault(id, 0);

        if (elapsed == 20) {
            player.displayClientMessage(
                    Component.literal("The heat is suffocating. Find the souls.")
                            .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC), false);
        }
        if (remaining == 1200) {
            player.displayClientMessage(
                    Component.literal("The walls are closing in...")
                            .withStyle(ChatFormatting.DARK_RED), true);
        }
        if (remaining == 600) {
            String msg = collected >= fragmentsRequired()
                    ? "GET TO THE ALTAR!"
                    : "Hurry! (" + collected + "/" + fragmentsRequired() + " souls)";
            player.displayClientMessage(
                    Component.literal(msg)
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            level.playSound(null, player.blockPosition(),
                    ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.7f, 0.3f);
        }
        if (remaining == 200) {
            player.displayClientMessage(
                    Component.literal("THE NETHER RECLAIMS YOU")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.OBFUSCATED), true);
            level.playSound(null, player.blockPosition(),
                    ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 1.0f, 0.2f);
        }
        // Periodic soul count reminder
        if (remaining % 600 == 0 && collected < fragmentsRequired() && elapsed > 100) {
            // elapsed > 100 stops a reminder on the opening ticks when the timer is a multiple of
            // 600.
            player.displayClientMessage(
                    Component.literal("Souls: " + collected + "/" + fragmentsRequired())
                            .withStyle(ChatFormatting.GRAY), true);
        }
    }

    // ── Escape ──────────────────────────────────────────────────────────────

    private static void escape(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();

        // Teleport back
        BlockPos orig = savedPositions.get(id);
        if (orig != null) {
            // The return is to one block above the block position saved on entry.
            player.teleportTo(orig.getX() + 0.5, orig.getY() + 1, orig.getZ() + 0.5);
        }

        // Restore willpower
        WillpowerManager.addWillpower(player, Config.netherMazeEscapeWpRestore);

        // Clean up effects
        player.removeEffect(MobEffects.DARKNESS);

        // Sound + visual
        level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.8f, 1.5f);
        player.displayClientMessage(
                Component.literal("The flames release you. You survived the Nether's trial.")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);

        // Give escape buffs if enabled
        if (Config.netherMazeEscapeBuffs) {
            int dur = Config.netherMazeEscapeBuffDurationTicks;
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, dur, 0, true, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, dur, 0, true, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, dur, 1, true, true, true));
        }

        // Restore hunger
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20.0f);

        // Clean up
        cleanUp(id);
        // Abort any active hunt
        NetherHunter.forceEndHunt(id);
        // Grace period before any new horror event
        HorrorEventManager.grantGracePeriod(player);

        // Notify the story system that the maze was escaped
        ChoiceEventTriggers.triggerMazeEscaped(player);

        CalsavanMod.LOGGER.debug("[Calsavan] {} escaped the Nether Maze!", player.getName().getString());
    }

    /**
     * Punish the player when the maze timer runs out: scream and rumble
     * sounds, a soul-fire particle burst, a brief blindness flash, fire
     * damage and wither. The caller then teleports the player back out.
     */
    private static void timerKill(ServerPlayer player, ServerLevel level) {
        level.playSound(null, player.blockPosition(),
                ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.HOSTILE,
                1.0f, 0.5f);
        level.playSound(null, player.blockPosition(),
                ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE,
                1.0f, 0.3f);
        player.displayClientMessage(
                Component.literal("THE NETHER CONSUMES YOU.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        // Soul-fire burst around player
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                player.getX(), player.getY() + 1.0, player.getZ(), 30, 1.5, 1.5, 1.5, 0.1);
        // Brief blindness flash
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 5, 0, false, false, false));
        // Damage + wither for impact
        player.hurt(level.damageSources().onFire(), 10f);
        player.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1, false, true, true));
    }

    /**
     * Emergency escape — returns the player and clears maze state without the trial rewards.
     */
    public static void emergencyEscape(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        BlockPos orig = savedPositions.get(id);
        if (orig != null) {
            player.teleportTo(orig.getX() + 0.5, orig.getY() + 1, orig.getZ() + 0.5);
        }
        player.removeEffect(MobEffects.DARKNESS);
        // Still give some willpower for surviving
        WillpowerManager.addWillpower(player, 15f);
        // Unlike escape, this gives a fixed 15 willpower, no buffs or food, and sends no story
        // trigger.
        cleanUp(id);
    }

    /**
     * This clears the maps and discards the eater only. The built blocks are left in place.
     */
    public static void cleanUp(UUID playerId) {
        mazeOrigins.remove(playerId);
        savedPositions.remove(playerId);
        mazeTimers.remove(playerId);
        fragmentsCollected.remove(playerId);
        fragmentPositions.remove(playerId);
        collectedPositions.remove(playerId);
        altarPositions.remove(playerId);
        altarLit.remove(playerId);
        // Despawn the soul eater so it doesn't remain in the world
        SoulEaterEntity eater = soulEaters.remove(playerId);
        if (eater != null) {
            eater.discard();
        }
    }

    // ── Maze generation: recursive backtracker ──────────────────────────────

    /** Returns a boolean[][] of size [mazeBlocksW][mazeBlocksH] where true = passable. */
    private static boolean[][] generateMaze(RandomSource random) {
        int w = mazeBlocksW();
        int h = mazeBlocksH();
        boolean[][] grid = new boolean[w][h];

        // Cell-based DFS
        boolean[][] visited = new boolean[gridW()][gridH()];
        // An explicit stack keeps the depth-first search from running into a recursion limit on
        // large grids.
        Deque<int[]> stack = new ArrayDeque<>();

        int startX = gridW() / 2;
        int startY = gridH() / 2;
        // Starting at the centre cell makes sure the spawn cell is carved. Each cell is visited
        // once, so the result is a spanning tree: every cell is reachable and there are no loops.
        visited[startX][startY] = true;
        carveCellPassage(grid, startX, startY);
        stack.push(new int[]{startX, startY});

        // The second index of the grid is the world Z axis, so N/S here mean -Z/+Z.
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}}; // N S W E

        while (!stack.isEmpty()) {
            int[] current = stack.peek();
            int cx = current[0], cy = current[1];

            // Find unvisited neighbors
            List<int[]> neighbors = new ArrayList<>();
            for (int[] d : dirs) {
                int nx = cx + d[0], ny = cy + d[1];
                if (nx >= 0 && nx < gridW() && ny >= 0 && ny < gridH() && !visited[nx][ny]) {
                    neighbors.add(new int[]{nx, ny, d[0], d[1]});
                }
            }

            if (neighbors.isEmpty()) {
                // A cell with no unvisited neighbours is finished, and the search backtracks to
                // the previous cell.
                stack.pop();
            } else {
                int[] chosen = neighbors.get(random.nextInt(neighbors.size()));
                int nx = chosen[0], ny = chosen[1];
                int dx = chosen[2], dy = chosen[3];

                // Carve wall between current and neighbor
                carveWallBetween(grid, cx, cy, dx, dy);
                // Carve neighbor cell
                carveCellPassage(grid, nx, ny);
                visited[nx][ny] = true;
                stack.push(new int[]{nx, ny});
            }
        }

        return grid;
    }

    private static void carveCellPassage(boolean[][] grid, int cellX, int cellY) {
        // This indexes blocks: cell 2 covers blocks 7 and 8.
        int bx = cellX * CELL_SIZE + 1;
        int by = cellY * CELL_SIZE + 1;
        // Carve a 2x2 area for the cell interior
        for (int x = bx; x < bx + 2 && x < grid.length; x++) {
            for (int y = by; y < by + 2 && y < grid[0].length; y++) {
                grid[x][y] = true;
            }
        }
    }

    private static void carveWallBetween(boolean[][] grid, int cx, int cy, int dx, int dy) {
        int bx, by;
        if (dx == 1) { // East
            // The wall east of cell cx is column (cx+1)*3. For cx = 2 that is 9, between blocks
            // 7-8 and 10-11.
            bx = cx * CELL_SIZE + CELL_SIZE;
            by = cy * CELL_SIZE + 1;
        } else if (dx == -1) { // West
            bx = cx * CELL_SIZE;
            by = cy * CELL_SIZE + 1;
        } else if (dy == 1) { // South
            bx = cx * CELL_SIZE + 1;
            by = cy * CELL_SIZE + CELL_SIZE;
        } else { // North
            bx = cx * CELL_SIZE + 1;
            by = cy * CELL_SIZE;
        }
        // Carve the wall gap (2 blocks wide)
        if (dx != 0) {
            for (int y = by; y < by + 2 && y < grid[0].length; y++) {
                // The gap is two blocks wide, which matches the 2×2 cell interior.
                if (bx >= 0 && bx < grid.length) grid[bx][y] = true;
            }
        } else {
            for (int x = bx; x < bx + 2 && x < grid.length; x++) {
                if (by >= 0 && by < grid[0].length) grid[x][by] = true;
            }
        }
    }

    private static List<int[]> findDeadEnds(boolean[][] maze) {
        List<int[]> deadEnds = new ArrayList<>();
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

        for (int cx = 0; cx < gridW(); cx++) {
            for (int cy = 0; cy < gridH(); cy++) {
                // Count open exits from this cell
                int openNeighbors = 0;
                for (int[] d : dirs) {
                    int nx = cx + d[0], ny = cy + d[1];
                    // Only neighbours inside the grid are counted, so the closed outer border
                    // never adds an exit.
                    if (nx >= 0 && nx < gridW() && ny >= 0 && ny < gridH()) {
                        // Check if wall between is open
                        int wx, wy;
                        // This must use the same wall coordinates as carveWallBetween. If it
                        // differs, walls are read at the wrong spot and dead-ends are miscounted.
                        if (d[0] == 1) { wx = cx * CELL_SIZE + CELL_SIZE; wy = cy * CELL_SIZE + 1; }
                        else if (d[0] == -1) { wx = cx * CELL_SIZE; wy = cy * CELL_SIZE + 1; }
                        else if (d[1] == 1) { wx = cx * CELL_SIZE + 1; wy = cy * CELL_SIZE + CELL_SIZE; }
                        else { wx = cx * CELL_SIZE + 1; wy = cy * CELL_SIZE; }

                        if (wx >= 0 && wx < maze.length && wy >= 0 && wy < maze[0].length && maze[wx][wy]) {
                            openNeighbors++;
                        }
                    }
                }
                if (openNeighbors == 1) {
                    deadEnds.add(new int[]{cx, cy});
                }
            }
        }
        return deadEnds;
    }

    private static BlockPos cellToWorld(BlockPos origin, int cellX, int cellZ) {
        // This returns the cell's minimum-X, minimum-Z interior block, one block above the
        // corridor's lowest air layer.
        return new BlockPos(
                origin.getX() + cellX * CELL_SIZE + 1,
                origin.getY() + 1,
                origin.getZ() + cellZ * CELL_SIZE + 1
        );
    }

    // ── World building ──────────────────────────────────────────────────────

    private static void buildMaze(ServerLevel level, BlockPos origin, boolean[][] maze) {
        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();
        // The first array index is world X and the second is world Z.
        int w = maze.length;
        int h = maze[0].length;

        // Outer gilded blackstone shell
        fillBox(level, ox - 2, oy - 2, oz - 2, ox + w + 1, oy + CORRIDOR_HEIGHT + 2, oz + h + 1,
                Blocks.GILDED_BLACKSTONE.defaultBlockState());

        // Solid nether brick core (walls, floor, ceiling)
        fillBox(level, ox - 1, oy - 1, oz - 1, ox + w, oy + CORRIDOR_HEIGHT + 1, oz + h,
                Blocks.NETHER_BRICKS.defaultBlockState());

        // Carve corridors from wall cells
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                if (maze[x][z]) {
                    // Carve vertically through the corridor height
                    for (int y = 0; y < CORRIDOR_HEIGHT; y++) {
                        // Flag 2 sends the change to clients without neighbour updates. The altar
                        // and fragments use 3, which also updates neighbours.
                        level.setBlock(new BlockPos(ox + x, oy + y, oz + z),
                                Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }

        // Place nether-aesthetic floor blocks throughout
        RandomSource floorRandom = RandomSource.create(origin.hashCode());
        // The seed comes from the origin, so a maze built at the same origin gets the same floor
        // pattern. About 30% of the tiles are red nether bricks.
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                if (maze[x][z]) {
                    // Random floor variation: red nether bricks or nether bricks
                    BlockState floor;
                    float r = floorRandom.nextFloat();
                    if (r < 0.3f) floor = Blocks.RED_NETHER_BRICKS.defaultBlockState();
                    else floor = Blocks.NETHER_BRICKS.defaultBlockState();
                    level.setBlock(new BlockPos(ox + x, oy - 1, oz + z), floor, 2);
                }
            }
        }
    }

    private static void placeTorches(ServerLevel level, BlockPos origin, boolean[][] maze) {
        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();

        // Place soul torches at intersections and every cell where (cx + cz) % 4 == 0
        for (int cx = 0; cx < gridW(); cx++) {
            for (int cz = 0; cz < gridH(); cz++) {
                // Count open exits to detect intersections (3+ open exits)
                int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
                int openCount = 0;
                for (int[] d : dirs) {
                    int nx = cx + d[0], nz = cz + d[1];
                    if (nx >= 0 && nx < gridW() && nz >= 0 && nz < gridH()) {
                        int wx, wz;
                        if (d[0] == 1) { wx = cx * CELL_SIZE + CELL_SIZE; wz = cz * CELL_SIZE + 1; }
                        else if (d[0] == -1) { wx = cx * CELL_SIZE; wz = cz * CELL_SIZE + 1; }
                        else if (d[1] == 1) { wx = cx * CELL_SIZE + 1; wz = cz * CELL_SIZE + CELL_SIZE; }
                        else { wx = cx * CELL_SIZE + 1; wz = cz * CELL_SIZE; }
                        if (wx >= 0 && wx < maze.length && wz >= 0 && wz < maze[0].length && maze[wx][wz]) {
                            openCount++;
                        }
                    }
                }
                // Cells with three or more open exits get a torch, and so does every cell where
                // (cx + cz) % 4 == 0.
                if (openCount >= 3 || (cx + cz) % 4 == 0) {
                    // The torch goes on the cell's corner block at oy, which is the same X/Z as
                    // cellToWorld, one block below a fragment in that cell.
                    int tx = ox + cx * CELL_SIZE + 1;
                    int tz = oz + cz * CELL_SIZE + 1;
                    BlockPos torchPos = new BlockPos(tx, oy, tz);
                    if (level.getBlockState(torchPos).isAir()) {
                        level.setBlock(torchPos, Blocks.SOUL_TORCH.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    /**
     * Place small patches of magma block on the floor in random corridors.
     * Magma blocks damage entities that stand on them.
     */
    private static void placeMagmaPatches(ServerLevel level, BlockPos origin, boolean[][] maze,
                                           RandomSource random) {
        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();
        int w = maze.length;
        int h = maze[0].length;

        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                // Each passable block has an 8% chance, and wall gaps count too. This uses the
                // level random, so unlike the floor it differs on every build.
                if (maze[x][z] && random.nextFloat() < 0.08f) {
                    BlockPos floorPos = new BlockPos(ox + x, oy - 1, oz + z);
                    // Only place where there is air above the floor
                    if (level.getBlockState(floorPos.above()).isAir()) {
                        // This replaces the floor tile chosen in buildMaze.
                        level.setBlock(floorPos, Blocks.MAGMA_BLOCK.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    private static void fillBox(ServerLevel level, int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        // Both corners are inclusive. For a 31-block maze the shell box is 35×9×35 = 11025 blocks
        // and the core 33×7×33 = 7623, all written one by one.
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    level.setBlock(new BlockPos(x, y, z), state, 2);
                }
            }
        }
    }
}
