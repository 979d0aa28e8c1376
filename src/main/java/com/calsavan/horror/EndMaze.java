package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModEntityTypes;
import com.calsavan.ModSounds;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Builds a small enclosed maze of end stone bricks around the player.
 * End rod beacons sit in dead ends; silencing enough of them activates an
 * exit next to the spawn cell. Silenced beacons play a shatter sound.
 * The Hollow blinks through the maze toward the player.
 *
 * Flow:
 * 1. enterMaze() builds the maze and teleports the player to the center cell
 * 2. Player finds and breaks the end rod beacons
 * 3. Once enough beacons are silenced, the exit activates
 * 4. Crouching next to the exit teleports the player back home;
 *    if the timer runs out the player is hurt and cast out
 */
public final class EndMaze {

    /**
     * Width and height read the same setting, so the grid is always square.
     */
    private static int gridW() { return Config.endMazeGridSize; }
    private static int gridH() { return Config.endMazeGridSize; }
    private static final int CELL_SIZE = 3;        // blocks per cell (2 passage + 1 wall)
    private static final int CORRIDOR_HEIGHT = 4;  // corridor height in blocks
    private static int mazeTimerTicks() { return Config.endMazeTimerTicks; }
    /**
     * Cells sit on a 3-block pitch with a wall line before each cell and a closing wall after the
     * last. A grid of 9 gives 9 * 3 + 1 = 28 blocks: cell c covers blocks 3c + 1 and 3c + 2, and
     * every index divisible by 3 is a wall line.
     */
    private static int mazeBlocksW() { return gridW() * CELL_SIZE + 1; }
    private static int mazeBlocksH() { return gridH() * CELL_SIZE + 1; }
    private static int beaconsRequired() { return Config.endMazeBeaconsRequired; }

    /** Tracks active mazes: player UUID -> those data. */
    private static final Map<UUID, BlockPos> mazeOrigins = new HashMap<>();
    /**
     * Every map here is keyed by the player UUID. enterMaze fills them together and cleanUp
     * removes them together; hollows has no entry when the entity could not be created.
     */
    private static final Map<UUID, BlockPos> savedPositions = new HashMap<>();
    private static final Map<UUID, Integer> mazeTimers = new HashMap<>();
    private static final Map<UUID, Integer> beaconsSilenced = new HashMap<>();
    private static final Map<UUID, java.util.Set<BlockPos>> beaconPositions = new HashMap<>();
    private static final Map<UUID, BlockPos> portalPositions = new HashMap<>();
    private static final Map<UUID, Boolean> portalActive = new HashMap<>();
    private static final Map<UUID, HollowEntity> hollows = new HashMap<>();

    private EndMaze() {}

    public static boolean isInMaze(ServerPlayer player) {
        return mazeOrigins.containsKey(player.getUUID());
    }

    /**
     * Check if a world position is inside any active maze's structure.
     */
    public static boolean isInsideAnyMaze(BlockPos pos) {
        // The check covers the grid columns and y from the lowest corridor layer to the obsidian
        // ceiling. With 28 blocks and oy = 5 that is x from ox to ox + 27 and y from 5 to 11. The
        // outer walls at ox - 1 and ox - 2 and the floor below oy fall outside it.
        int w = mazeBlocksW();
        int h = mazeBlocksH();
        for (BlockPos origin : mazeOrigins.values()) {
            int ox = origin.getX();
            int oy = origin.getY();
            int oz = origin.getZ();
            // Check bounds: maze area from floor level up to the ceiling
            if (pos.getX() >= ox && pos.getX() < ox + w
                    && pos.getY() >= oy && pos.getY() <= oy + CORRIDOR_HEIGHT + 2
                    && pos.getZ() >= oz && pos.getZ() < oz + h) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enter the End Maze. Builds the structure around the player,
     * places end rod beacons, spawns a Hollow.
     */
    public static void enterMaze(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        // Re-entry is ignored, so the saved return position is never overwritten with a spot
        // inside the maze.
        if (mazeOrigins.containsKey(id)) return;

        // Save position
        savedPositions.put(id, player.blockPosition());

        // Calculate origin — centered on the player horizontally, at a fixed low height
        int ox = player.getBlockX() - mazeBlocksW() / 2;
        // The maze is always built at this fixed height, whatever the player's y. The shell spans
        // oy - 2 to oy + CORRIDOR_HEIGHT + 2, here y 3 to 11.
        int oy = 5;
        int oz = player.getBlockZ() - mazeBlocksH() / 2;
        BlockPos origin = new BlockPos(ox, oy, oz);
        mazeOrigins.put(id, origin);

        // Generate the maze structure
        boolean[][] maze = generateMaze(level.getRandom());
        buildMaze(level, origin, maze);

        // Find dead ends — these are where beacons will spawn
        List<int[]> deadEnds = findDeadEnds(maze);

        // Find the player's cell position for portal placement and spawn distance
        // The player spawns at the maze center cell, which is always reachable (no walls)
        int playerCellX = gridW() / 2;
        int playerCellZ = gridH() / 2;
        BlockPos playerSpawn = cellToWorld(origin, playerCellX, playerCellZ);

        // Place the exit two blocks east of the player spawn
        BlockPos portalPos = new BlockPos(
                playerSpawn.getX() + 2,
                playerSpawn.getY(),
                playerSpawn.getZ());
        // Inactive exit: a purpur pillar two blocks high
        level.setBlock(portalPos, Blocks.PURPUR_PILLAR.defaultBlockState(), Block.UPDATE_ALL);
        // The spawn cell covers x and x + 1, so x + 2 is the wall line toward the east neighbour.
        // If that wall was carved, its opening is two blocks wide along z and the pillar fills
        // only the block at the spawn z.
        level.setBlock(portalPos.above(), Blocks.PURPUR_PILLAR.defaultBlockState(), Block.UPDATE_ALL);
        portalPositions.put(id, portalPos);
        portalActive.put(id, false);

        // Sort dead ends by distance from player spawn (far first)
        deadEnds.sort((a, b) -> {
            // Distances are in cell units. Comparing distB to distA puts the farthest dead end
            // first and the closest last.
            int distA = Math.abs(a[0] - playerCellX) + Math.abs(a[1] - playerCellZ);
            int distB = Math.abs(b[0] - playerCellX) + Math.abs(b[1] - playerCellZ);
            return Integer.compare(distB, distA);
        });

        // Place beacons at dead ends with minimum spacing for visible distance
        java.util.Set<BlockPos> beaconSet = new java.util.HashSet<>();
        int placed = 0;

        // Pass 1: strict spacing (gridW)
        for (int i = 0; i < deadEnds.size() && placed < beaconsRequired(); i++) {
            int[] cell = deadEnds.get(i);
            BlockPos worldPos = cellToWorld(origin, cell[0], cell[1]);
            boolean tooClose = false;
            for (BlockPos existing : beaconSet) {
                // Stored entries are rod positions one block above worldPos, so each distance
                // includes 1 for the height. The threshold is gridW() in blocks: with a grid of 9,
                // rods need a Manhattan gap of at least 9.
                if (existing.distManhattan(worldPos) < gridW()) { tooClose = true; break; }
            }
            if (tooClose) continue;
            level.setBlock(worldPos, Blocks.PURPUR_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(worldPos.above(), Blocks.END_ROD.defaultBlockState(), Block.UPDATE_ALL);
            beaconSet.add(worldPos.above());
            placed++;
        }

        // Pass 2: relaxed spacing (6 blocks) if not enough beacons
        if (placed < beaconsRequired()) {
            int relaxedMin = 6;
            for (int i = 0; i < deadEnds.size() && placed < beaconsRequired(); i++) {
                int[] cell = deadEnds.get(i);
                BlockPos worldPos = cellToWorld(origin, cell[0], cell[1]);
                BlockPos rodPos = worldPos.above();
                // Skips dead ends used in an earlier pass, so no cell gets two beacons.
                if (beaconSet.contains(rodPos)) continue;
                boolean tooClose = false;
                for (BlockPos existing : beaconSet) {
                    if (existing.distManhattan(rodPos) < relaxedMin) { tooClose = true; break; }
                }
                if (tooClose) continue;
                level.setBlock(worldPos, Blocks.PURPUR_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(rodPos, Blocks.END_ROD.defaultBlockState(), Block.UPDATE_ALL);
                beaconSet.add(rodPos);
                placed++;
            }
        }

        // Pass 3: no spacing requirement — place anywhere available
        if (placed < beaconsRequired()) {
            // With fewer dead ends than beaconsRequired(), all three passes end with placed below
            // that number.
            for (int i = 0; i < deadEnds.size() && placed < beaconsRequired(); i++) {
                int[] cell = deadEnds.get(i);
                BlockPos worldPos = cellToWorld(origin, cell[0], cell[1]);
                BlockPos rodPos = worldPos.above();
                if (beaconSet.contains(rodPos)) continue;
                level.setBlock(worldPos, Blocks.PURPUR_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(rodPos, Blocks.END_ROD.defaultBlockState(), Block.UPDATE_ALL);
                beaconSet.add(rodPos);
                placed++;
            }
        }

        // tick() removes entries from this set as rods disappear; beaconsSilenced counts up from
        // 0.
        beaconPositions.put(id, beaconSet);
        beaconsSilenced.put(id, 0);

        // Spawn the Hollow at the closest free dead end within the target range
        BlockPos hollowSpawn = null;
        int bestDist = Integer.MAX_VALUE;
        // Target: 15-27 blocks away (Manhattan distance from the spawn)
        int minDist = 15;
        int maxDist = 27;
        for (int[] cell : deadEnds) {
            BlockPos pos = cellToWorld(origin, cell[0], cell[1]);
            // Blocks between the two cell positions, both at origin.y + 1.
            int dist = pos.distManhattan(playerSpawn);
            // Must not overlap a beacon and be within target range
            if (beaconSet.contains(pos.above())) continue;
            if (dist >= minDist && dist <= maxDist && dist < bestDist) {
                bestDist = dist;
                hollowSpawn = pos;
            }
        }
        // Fallback: any dead end not on a beacon, at least some distance away
        if (hollowSpawn == null) {
            // This loop runs only when the first found nothing. bestDist is then still
            // Integer.MAX_VALUE, so the nearest dead end at least 9 blocks away wins.
            for (int[] cell : deadEnds) {
                BlockPos pos = cellToWorld(origin, cell[0], cell[1]);
                int dist = pos.distManhattan(playerSpawn);
                if (beaconSet.contains(pos.above())) continue;
                if (dist >= 9 && dist < bestDist) {
                    bestDist = dist;
                    hollowSpawn = pos;
                }
            }
        }
        // Last resort: the last dead end in the sorted list (closest to spawn)
        if (hollowSpawn == null) {
            // deadEnds is empty only for a 1x1 grid, and then get throws. Any larger grid carves a
            // tree with at least two dead ends. The cell chosen here may hold a beacon.
            int[] cell = deadEnds.get(deadEnds.size() - 1);
            hollowSpawn = cellToWorld(origin, cell[0], cell[1]);
        }

        // Spawn the Hollow entity
        HollowEntity hollow = ModEntityTypes.HOLLOW.get().create(level);
        // create can return null. Then no Hollow is tracked, and tick() skips the blink and attack
        // steps.
        if (hollow != null) {
            hollow.moveTo(hollowSpawn.getX() + 0.5, hollowSpawn.getY() + 0.2, hollowSpawn.getZ() + 0.5, 0, 0);
            hollow.setTargetPlayerUUID(id);
            hollow.setManagedExternally(true);
            level.addFreshEntity(hollow);
            hollows.put(id, hollow);
        }

        // Start timer
        mazeTimers.put(id, mazeTimerTicks());

        // Clear bad effects before teleporting inside
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.LEVITATION);
        player.setTicksFrozen(0);

        // Teleport player to spawn cell
        player.teleportTo(
                playerSpawn.getX() + 0.5,
                playerSpawn.getY(),
                playerSpawn.getZ() + 0.5);

        level.playSound(null, player.blockPosition(), SoundEvents.END_PORTAL_SPAWN,
                SoundSource.HOSTILE, 0.6f, 0.2f);
        level.playSound(null, player.blockPosition(), ModSounds.DEEP_RUMBLE.get(),
                SoundSource.HOSTILE, 0.8f, 0.15f);

        // 60 ticks is three seconds of darkness.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
        player.displayClientMessage(Component.literal("Reality shatters. You are sealed in glass.")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        player.displayClientMessage(Component.literal("§7[Silence the beacons to weaken the darkness and escape]")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);

        CalsavanMod.LOGGER.debug("[Calsavan] {} pulled into End Maze (Glass Prison) at ({}, {}, {})",
                player.getName().getString(), ox, oy, oz);
    }

    /**
     * Per-tick maze update.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        if (!mazeTimers.containsKey(id)) return;

        if (player.isDeadOrDying()) {
            cleanUp(id);
            return;
        }

        // The decrement comes before every check, so the first tick sees the timer minus 1 and
        // expiry fires on the tick remaining reaches 0.
        int remaining = mazeTimers.get(id) - 1;
        mazeTimers.put(id, remaining);

        // --- Check for silenced beacons ---
        java.util.Set<BlockPos> beacons = beaconPositions.get(id);
        if (beacons != null) {
            List<BlockPos> silenced = new java.util.ArrayList<>();
            for (BlockPos beaconPos : beacons) {
                // Check if the end rod is still there
                if (!level.getBlockState(beaconPos).is(Blocks.END_ROD)) {
                    // Any block other than an end rod counts, whether broken or replaced.
                    silenced.add(beaconPos);
                }
            }
            if (!silenced.isEmpty()) {
                // Removing them makes each beacon count once. The sound below plays once per tick,
                // however many went silent.
                beacons.removeAll(silenced);
                int total = beaconsSilenced.getOrDefault(id, 0) + silenced.size();
                beaconsSilenced.put(id, total);

                // Shatter sound when beacons are silenced
                level.playSound(null, player.blockPosition(), SoundEvents.GLASS_BREAK,
                        SoundSource.PLAYERS, 0.8f, 0.3f);

                // Check if all required beacons silenced — open portal
                if (total >= beaconsRequired()) {
                    player.displayClientMessage(
                            Component.literal("All beacons silenced. The prison weakens...")
                                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), true);
                    // Activate portal
                    BlockPos portal = portalPositions.get(id);
                    // The message repeats for each silencing past the target, but portalActive
                    // stops the exit from being rebuilt.
                    if (portal != null && !portalActive.getOrDefault(id, false)) {
                        // Replace the pillar with end stone topped by a beacon
                        level.setBlock(portal, Blocks.END_STONE.defaultBlockState(), Block.UPDATE_ALL);
                        level.setBlock(portal.above(), Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
                        portalActive.put(id, true);
                        level.playSound(null, portal, SoundEvents.END_PORTAL_SPAWN,
                                SoundSource.BLOCKS, 0.5f, 1.5f);
                    }
                } else {
                    player.displayClientMessage(
                            Component.literal("Beacon silenced (" + total + "/" + beaconsRequired() + ")")
                                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
                    // Only beacons short of the target add these 40 ticks of darkness.
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false, false));
                }
            }
        }

        // --- Hollow blinking ---
        HollowEntity hollow = hollows.get(id);
        if (hollow != null && hollow.isAlive()) {
            // As beacons get silenced, the Hollow blinks more often
            int silenced = beaconsSilenced.getOrDefault(id, 0);
            int blinkInterval = Config.endMazeHollowBlinkInterval;
            // Each silenced beacon shortens the blink interval (minimum 20 ticks)
            blinkInterval = Math.max(20, blinkInterval - silenced * blinkInterval / 8);
            // Integer math: with a base of 100 and 3 silenced, 100 - 300 / 8 = 63 ticks. The
            // 20-tick floor also keeps the modulus from being zero.
            if (remaining % blinkInterval == 0) {
                hollow.blinkToward(player);
            }

            if (hollow.isInRange(player) && hollow.canAttack()) {
                player.hurt(level.damageSources().fellOutOfWorld(), 3.0f);
                player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 40, 0, false, true, true));
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, true, true));
                player.displayClientMessage(Component.literal("The void reaches through you...")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.OBFUSCATED), true);
                level.playSound(null, player.blockPosition(), ModSounds.DEEP_RUMBLE.get(),
                        SoundSource.HOSTILE, 0.9f, 0.1f);
                hollow.onAttack();
                hollow.blinkAway();
            }

            // Ambient proximity drone — louder as the Hollow closes in
            double dist = hollow.distanceTo(player);
            if (remaining % 30 == 0 && dist < 25) {
                // At distance 0 the volume is 0.6 and at 20 blocks it is 0.2. Since dist is under
                // 25 it stays above 0.1, so the 0.05 floor never applies.
                float volume = (float) Math.max(0.05, 0.6 - dist / 25.0 * 0.5);
                level.playSound(null, player.blockPosition(), ModSounds.HAUNTING_DRONE.get(),
                        SoundSource.HOSTILE, volume, 0.2f);
            }
        }

        // --- Portal escape check ---
        BlockPos portal = portalPositions.get(id);
        if (portal != null && portalActive.getOrDefault(id, false)) {
            double distToPortal = player.distanceToSqr(portal.getX() + 0.5, portal.getY(), portal.getZ() + 0.5);
            // A squared distance under 4 means within 2 blocks of the centre of the lower exit
            // block.
            if (distToPortal < 4.0 && player.isShiftKeyDown()) {
                // Player crouches near portal to escape
                escape(player, level);
                // escape has already called cleanUp, so returning keeps the rest of the tick from
                // running expiry and effect checks on a finished maze.
                return;
            }
            // Portal particles once active
            if (remaining % 5 == 0) {
                level.sendParticles(ParticleTypes.END_ROD,
                        portal.getX() + 0.5, portal.getY() + 1.5, portal.getZ() + 0.5,
                        3, 0.3, 0.5, 0.3, 0.02);
            }
        }

        // --- Timer expired ---
        if (remaining <= 0) {
            // timerKill runs before the teleport, so its sounds and particles play where the
            // player stands inside the maze.
            timerKill(player, level);
            BlockPos orig = savedPositions.get(id);
            // safeReturnPos reads mazeOrigins, so it must run before cleanUp clears that map.
            if (orig != null) orig = safeReturnPos(level, id, orig);
            if (orig != null) {
                player.teleportTo(orig.getX() + 0.5, orig.getY() + 1, orig.getZ() + 0.5);
            }
            cleanUp(id);
            return;
        }

        // --- Eerie effects ---
        RandomSource random = level.getRandom();

        // Reverse portal particles — nightmare energy
        if (remaining % 6 == 0) {
            double px = player.getX() + (random.nextDouble() * 10 - 5);
            double py = player.getY() + random.nextDouble() * 3;
            double pz = player.getZ() + (random.nextDouble() * 10 - 5);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    px, py, pz, 2, 0.1, 0.1, 0.1, 0.01);
        }

        // End rod particles at beacon locations — draws attention to them
        if (remaining % 40 == 0 && beacons != null) {
            for (BlockPos beaconPos : beacons) {
                level.sendParticles(ParticleTypes.END_ROD,
                        beaconPos.getX() + 0.5, beaconPos.getY() + 0.5, beaconPos.getZ() + 0.5,
                        5, 0.3, 0.5, 0.3, 0.03);
            }
        }

        // Heartbeat that accelerates
        if (remaining < 1200) {
            // Below 1200 ticks the beat plays every 30 ticks at 0.4, below 600 every 20 at 0.7,
            // and below 300 every 12 at full volume.
            int heartInterval;
            float heartVolume;
            if (remaining < 300) {
                heartInterval = 12; heartVolume = 1.0f;
            } else if (remaining < 600) {
                heartInterval = 20; heartVolume = 0.7f;
            } else {
                heartInterval = 30; heartVolume = 0.4f;
            }
            if (remaining % heartInterval == 0) {
                level.playSound(null, player.blockPosition(), ModSounds.HEARTBEAT.get(),
                        SoundSource.HOSTILE, heartVolume, 0.4f);
            }
        }

        // Distant haunting ambience
        if (remaining % 120 == 0 && random.nextFloat() < 0.5f) {
            double angle = random.nextDouble() * Math.PI * 2;
            double d = 5 + random.nextDouble() * 10;
            BlockPos far = BlockPos.containing(
                    player.getX() + Math.cos(angle) * d, player.getY(),
                    player.getZ() + Math.sin(angle) * d);
            level.playSound(null, far, ModSounds.HAUNTING_DRONE.get(),
                    SoundSource.HOSTILE, 0.3f, 0.1f + random.nextFloat() * 0.2f);
        }

        // Warning messages
        int elapsed = mazeTimerTicks() - remaining;
        int silenced = beaconsSilenced.getOrDefault(id, 0);

        // elapsed 20 is one second after entry; the timer setting must exceed 20 for this message
        // to show.
        if (elapsed == 20) {
            player.displayClientMessage(Component.literal("The glass hums. Break the beacons to shatter the prison.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), false);
        }
        if (remaining == 1200) {
            player.displayClientMessage(Component.literal("The glass darkens. Something watches.")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
        if (remaining == 600) {
            String msg = silenced >= beaconsRequired()
                    ? "GET TO THE PORTAL!"
                    : "The void closes in... (" + silenced + "/" + beaconsRequired() + " beacons)";
            player.displayClientMessage(Component.literal(msg)
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
            level.playSound(null, player.blockPosition(), ModSounds.DEEP_RUMBLE.get(),
                    SoundSource.HOSTILE, 0.8f, 0.2f);
        }
        if (remaining == 200) {
            player.displayClientMessage(Component.literal("THE VOID CONSUMES ALL")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD, ChatFormatting.OBFUSCATED), true);
            level.playSound(null, player.blockPosition(), ModSounds.DISTANT_SCREAM.get(),
                    SoundSource.HOSTILE, 1.0f, 0.15f);
        }
        // Periodic progress reminders
        if (remaining % 600 == 0 && silenced < beaconsRequired() && elapsed > 100) {
            // elapsed > 100 keeps this reminder out of the first five seconds.
            player.displayClientMessage(Component.literal("Beacons: " + silenced + "/" + beaconsRequired())
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Returns the player to their saved position and ends the maze.
     */
    private static void escape(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        BlockPos orig = savedPositions.get(id);
        if (orig != null) orig = safeReturnPos(level, id, orig);
        if (orig != null) {
            player.teleportTo(orig.getX() + 0.5, orig.getY() + 1, orig.getZ() + 0.5);
        }
        WillpowerManager.addWillpower(player, Config.endMazeEscapeWpRestore);
        // Clear any leftover debuffs from the maze
        player.removeEffect(MobEffects.DARKNESS);
        player.removeEffect(MobEffects.LEVITATION);
        player.removeEffect(MobEffects.BLINDNESS);

        level.playSound(null, player.blockPosition(), SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS, 0.4f, 1.8f);
        player.displayClientMessage(Component.literal("The glass shatters. Reality reassembles.")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);

        if (Config.endMazeEscapeBuffs) {
            int dur = Config.endMazeEscapeBuffDurationTicks;
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, dur, 0, true, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, dur, 0, true, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, dur, 1, true, true, true));
        }
        // Full food restore — escaping the prison renews the body
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20.0f);

        // This must stay after safeReturnPos, which reads mazeOrigins; it also discards the
        // Hollow.
        cleanUp(id);
        HorrorEventManager.grantGracePeriod(player);
        CalsavanMod.LOGGER.debug("[Calsavan] {} escaped the End Maze (Glass Prison)!",
                player.getName().getString());
    }

    /**
     * Timer expired — player is cast out.
     */
    private static void timerKill(ServerPlayer player, ServerLevel level) {
        level.playSound(null, player.blockPosition(), ModSounds.JUMPSCARE_SCREAM.get(),
                SoundSource.HOSTILE, 1.0f, 0.3f);
        level.playSound(null, player.blockPosition(), ModSounds.DEEP_RUMBLE.get(),
                SoundSource.HOSTILE, 1.0f, 0.15f);
        player.displayClientMessage(Component.literal("THE VOID CLAIMS YOU.")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1,
                player.getZ(), 40, 2, 2, 2, 0.1);
        player.hurt(level.damageSources().fellOutOfWorld(), 12.0f);
        player.addEffect(new MobEffectInstance(MobEffects.WITHER, 160, 1, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0, false, false, false));
    }

    /**
     * Emergency cleanup — forcibly removes the player from the maze.
     */
    public static void emergencyEscape(ServerPlayer player, ServerLevel level) {
        // This also runs without an active maze. With no saved position there is no teleport, but
        // the effects are still removed and 15 willpower is still added.
        UUID id = player.getUUID();
        BlockPos orig = savedPositions.get(id);
        if (orig != null) orig = safeReturnPos(level, id, orig);
        if (orig != null) {
            player.teleportTo(orig.getX() + 0.5, orig.getY() + 1, orig.getZ() + 0.5);
        }
        player.removeEffect(MobEffects.DARKNESS);
        player.removeEffect(MobEffects.LEVITATION);
        player.removeEffect(MobEffects.BLINDNESS);
        WillpowerManager.addWillpower(player, 15.0f);
        cleanUp(id);
    }

    /** Returns the saved position, or the surface above it if it lies within the maze shell. */
    private static BlockPos safeReturnPos(ServerLevel level, UUID id, BlockPos orig) {
        BlockPos origin = mazeOrigins.get(id);
        if (origin == null) return orig;
        int bottom = origin.getY() - 2;
        int top = origin.getY() + CORRIDOR_HEIGHT + 2;
        // The player is placed with feet at orig.y + 1 and head at orig.y + 2, so the saved spot
        // is kept only when that two-block column lies wholly below bottom or above top. With oy =
        // 5 the shell spans y 3 to 11, so a saved y of 0 or 11 is kept and a saved y from 1 to 10
        // is moved to the surface.
        if (orig.getY() + 2 < bottom || orig.getY() + 1 > top) return orig;
        // Callers teleport one block above the returned position, so the heightmap position is
        // lowered by one; the feet then land on the first open block above the surface.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, orig).below();
    }

    /** Clean up all tracking data for a player's maze. */
    public static void cleanUp(UUID playerId) {
        mazeOrigins.remove(playerId);
        savedPositions.remove(playerId);
        mazeTimers.remove(playerId);
        beaconsSilenced.remove(playerId);
        beaconPositions.remove(playerId);
        portalPositions.remove(playerId);
        portalActive.remove(playerId);
        HollowEntity hollow = hollows.remove(playerId);
        if (hollow != null) hollow.discard();
    }

    /** Clean up all active mazes. */
    public static void clearAll() {
        // Only living Hollows are discarded; the map is cleared either way.
        hollows.values().forEach(h -> { if (h != null && h.isAlive()) h.discard(); });
        mazeOrigins.clear();
        savedPositions.clear();
        mazeTimers.clear();
        beaconsSilenced.clear();
        beaconPositions.clear();
        portalPositions.clear();
        portalActive.clear();
        hollows.clear();
    }

    // =========================================================================
    //  Maze generation
    // =========================================================================

    /**
     * Generates a maze grid where each cell is CELL_SIZE x CELL_SIZE blocks.
     * Uses recursive backtracker (DFS).
     */
    private static boolean[][] generateMaze(RandomSource random) {
        int w = mazeBlocksW();
        int h = mazeBlocksH();
        // Every block starts as wall until a carve opens it.
        boolean[][] grid = new boolean[w][h]; // true = open, false = wall

        // Cell-level visited tracking
        boolean[][] visited = new boolean[gridW()][gridH()];
        Deque<int[]> stack = new ArrayDeque<>();

        // Always start in the center cell so the player spawns in an open area
        int startX = gridW() / 2;
        int startY = gridH() / 2;
        // Cells are marked visited when pushed, so each is carved once. The result is a spanning
        // tree: any two cells are joined by exactly one path, and dead ends are its leaves.
        visited[startX][startY] = true;
        carveCellPassage(grid, startX, startY);
        stack.push(new int[]{startX, startY});

        // The second coordinate is world z.
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}}; // N, S, W, E in cell coords

        while (!stack.isEmpty()) {
            int[] current = stack.peek();
            int cx = current[0], cy = current[1];

            // Find unvisited neighbors
            List<int[]> neighbors = new java.util.ArrayList<>();
            for (int[] d : dirs) {
                int nx = cx + d[0], ny = cy + d[1];
                if (nx >= 0 && nx < gridW() && ny >= 0 && ny < gridH() && !visited[nx][ny]) {
                    neighbors.add(new int[]{nx, ny, d[0], d[1]});
                }
            }

            // Backtrack when no unvisited neighbour remains. The stack empties only after
            // returning to the start, and by then every cell is visited.
            if (neighbors.isEmpty()) {
                stack.pop();
                continue;
            }

            // Pick random neighbor
            int[] chosen = neighbors.get(random.nextInt(neighbors.size()));
            int nx = chosen[0], ny = chosen[1];
            int dx = chosen[2], dy = chosen[3];

            // Carve the wall between current and chosen
            carveWallBetween(grid, cx, cy, dx, dy);
            carveCellPassage(grid, nx, ny);

            visited[nx][ny] = true;
            stack.push(new int[]{nx, ny});
        }

        return grid;
    }

    /** Carve a 2x2 passage at cell position. Grid starts at (1,1) so borders stay as walls. */
    private static void carveCellPassage(boolean[][] grid, int cellX, int cellY) {
        // Cell c starts at block 3c + 1 because index 0 is the outer wall. The bound checks never
        // cut a valid cell: the last passage block is 3(g - 1) + 2 = 3g - 1, inside 3g + 1.
        int bx = cellX * CELL_SIZE + 1;
        int by = cellY * CELL_SIZE + 1;
        // For CELL_SIZE=3, this carves a 2x2 passage within each cell (1 wall block between cells)
        for (int x = bx; x < bx + 2 && x < grid.length; x++) {
            for (int y = by; y < by + 2 && y < grid[0].length; y++) {
                grid[x][y] = true;
            }
        }
    }

    /** Carve the wall between two adjacent cells. */
    private static void carveWallBetween(boolean[][] grid, int cx, int cy, int dx, int dy) {
        // Locate the wall line between the current cell and its neighbor
        int bx, by;
        if (dx == 1) {
            // The east wall of cell cx is at 3cx + 3 and the west wall at 3cx. The opening starts
            // at the cell's first passage row, so it lines up with the 2x2 passages on both sides.
            bx = cx * CELL_SIZE + CELL_SIZE;
            by = cy * CELL_SIZE + 1;
        } else if (dx == -1) {
            bx = cx * CELL_SIZE;
            by = cy * CELL_SIZE + 1;
        } else if (dy == 1) {
            bx = cx * CELL_SIZE + 1;
            by = cy * CELL_SIZE + CELL_SIZE;
        } else {
            bx = cx * CELL_SIZE + 1;
            by = cy * CELL_SIZE;
        }
        // 2-wide passage through the wall
        if (dx != 0) {
            for (int y = by; y < by + 2 && y < grid[0].length; y++) {
                if (bx >= 0 && bx < grid.length) grid[bx][y] = true;
            }
        } else {
            for (int x = bx; x < bx + 2 && x < grid.length; x++) {
                if (by >= 0 && by < grid[0].length) grid[x][by] = true;
            }
        }
    }

    /** Find all dead-end cells (cells with exactly 1 open neighbor). */
    private static List<int[]> findDeadEnds(boolean[][] maze) {
        List<int[]> deadEnds = new java.util.ArrayList<>();
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

        for (int cx = 0; cx < gridW(); cx++) {
            for (int cy = 0; cy < gridH(); cy++) {
                // Count open passages to the 4 neighboring cells
                int openNeighbors = 0;
                for (int[] d : dirs) {
                    int nx = cx + d[0], ny = cy + d[1];
                    if (nx >= 0 && nx < gridW() && ny >= 0 && ny < gridH()) {
                        int wx, wy;
                        if (d[0] == 1) {
                            wx = cx * CELL_SIZE + CELL_SIZE;
                            wy = cy * CELL_SIZE + 1;
                        } else if (d[0] == -1) {
                            wx = cx * CELL_SIZE;
                            wy = cy * CELL_SIZE + 1;
                        } else if (d[1] == 1) {
                            wx = cx * CELL_SIZE + 1;
                            wy = cy * CELL_SIZE + CELL_SIZE;
                        } else {
                            wx = cx * CELL_SIZE + 1;
                            wy = cy * CELL_SIZE;
                        }
                        // This reads the first block of each opening, the same block
                        // carveWallBetween always sets. That one block tells a carved wall from a
                        // solid one.
                        if (wx >= 0 && wx < maze.length && wy >= 0 && wy < maze[0].length && maze[wx][wy]) {
                            openNeighbors++;
                        }
                    }
                }
                // Only a 1x1 grid yields zero. The center cell can qualify too, if the carve left
                // it through one side only.
                if (openNeighbors == 1) {
                    deadEnds.add(new int[]{cx, cy});
                }
            }
        }
        return deadEnds;
    }

    /** Convert cell coordinates to world block position (first block of the 2x2 passage). */
    private static BlockPos cellToWorld(BlockPos origin, int cellX, int cellZ) {
        // The returned y is origin.y + 1. Carved air starts at origin.y and the floor is at
        // origin.y - 1, so every position from here is one block above the lowest open layer.
        return new BlockPos(
                origin.getX() + cellX * CELL_SIZE + 1,
                origin.getY() + 1,
                origin.getZ() + cellZ * CELL_SIZE + 1);
    }

    /** Build the maze structure from the generated grid. */
    private static void buildMaze(ServerLevel level, BlockPos origin, boolean[][] maze) {
        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();
        // w and h are in blocks. With 28 each, the obsidian fill covers 32 x 9 x 32 blocks and the
        // brick fill 30 x 7 x 30.
        int w = maze.length;
        int h = maze[0].length;

        // Fill the entire volume with obsidian (outer shell)
        fillBox(level, ox - 2, oy - 2, oz - 2, ox + w + 1, oy + CORRIDOR_HEIGHT + 2, oz + h + 1,
                Blocks.OBSIDIAN.defaultBlockState());

        // Fill the interior with end stone bricks
        fillBox(level, ox - 1, oy - 1, oz - 1, ox + w, oy + CORRIDOR_HEIGHT + 1, oz + h,
                Blocks.END_STONE_BRICKS.defaultBlockState());

        // Clear air where maze is open
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                if (maze[x][z]) {
                    // Air fills oy to oy + 3. Bricks at oy + 4 and oy + 5 and obsidian at oy + 6
                    // form the ceiling, and the purpur below replaces bricks at oy - 1.
                    for (int y = 0; y < CORRIDOR_HEIGHT; y++) {
                        level.setBlock(new BlockPos(ox + x, oy + y, oz + z), Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }

        // Purpur floor under open cells
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                if (maze[x][z]) {
                    level.setBlock(new BlockPos(ox + x, oy - 1, oz + z), Blocks.PURPUR_BLOCK.defaultBlockState(), 2);
                }
            }
        }

        // Scatter some tinted glass on inner walls for atmosphere
        RandomSource random = RandomSource.create(origin.hashCode());
        // Seeding from the origin's hash makes the glass pattern repeat for the same origin.
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                if (!maze[x][z]) {
                    // Check if this wall block borders an air cell
                    boolean bordersAir = false;
                    // Outer boundary walls count too when they border an open block.
                    if (x > 0 && maze[x - 1][z]) bordersAir = true;
                    if (x < w - 1 && maze[x + 1][z]) bordersAir = true;
                    if (z > 0 && maze[x][z - 1]) bordersAir = true;
                    if (z < h - 1 && maze[x][z + 1]) bordersAir = true;

                    if (bordersAir && random.nextFloat() < 0.25f) {
                        // Glass goes only at oy + 1 and oy + 2, so the lowest and top corridor
                        // layers keep their bricks.
                        for (int y = 1; y <= 2; y++) {
                            level.setBlock(new BlockPos(ox + x, oy + y, oz + z),
                                    Blocks.TINTED_GLASS.defaultBlockState(), 2);
                        }
                    }
                }
            }
        }
    }

    /** Fill a rectangular volume with a block state. Flags=2 avoids block update cascades. */
    private static void fillBox(ServerLevel level, int x1, int y1, int z1, int x2, int y2, int z2,
                                BlockState state) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    level.setBlock(new BlockPos(x, y, z), state, 2);
                }
            }
        }
    }
}
