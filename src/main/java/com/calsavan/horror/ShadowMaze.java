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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Per-player maze sessions, held in static maps keyed by player UUID. enterMaze fills every map
 * and cleanUp empties every map, so a player has entries in all of them or in none.
 */
public final class ShadowMaze {

    private ShadowMaze() {
    }

    /**
     * Each cell spans 3 blocks per axis: a 2-block passage plus one shared wall line. A grid size
     * of 10 gives 10 * 3 + 1 = 31 blocks.
     */
    private static final int CELL_SIZE = 3;
    private static final int CORRIDOR_HEIGHT = 4;

    /**
     * Both dimensions read the same setting, so the maze is always square.
     */
    private static int GRID_W() { return Config.mazeGridSize; }
    private static int GRID_H() { return Config.mazeGridSize; }
    /**
     * Read on every call. tick uses the current setting for the speed ratio and elapsed time, not
     * the value the session started with.
     */
    private static int MAZE_TIMER_TICKS() { return Config.mazeTimerTicks; }

    /**
     * The extra block closes the far edge. Each cell owns the wall line on its low side, so the
     * last cell needs one more.
     */
    private static int mazeBlocksW() { return GRID_W() * CELL_SIZE + 1; }
    private static int mazeBlocksH() { return GRID_H() * CELL_SIZE + 1; }

    /**
     * Lowest-x, lowest-z corner of the maze at corridor floor level. Having an entry here is what
     * isInMaze tests.
     */
    private static final Map<UUID, BlockPos> mazeOrigins = new HashMap<>();

    private static final Map<UUID, BlockPos> buttonPositions = new HashMap<>();

    /**
     * Every exit returns to this x and z only. The y comes from the surface heightmap.
     */
    private static final Map<UUID, BlockPos> savedPositions = new HashMap<>();

    private static final Map<UUID, Integer> mazeTimers = new HashMap<>();

    private static final Map<UUID, MazeStalkerEntity> stalkers = new HashMap<>();

    /**
     * Every block in the bedrock shell's box as it was before building. cleanUp writes these back.
     */
    private static final Map<UUID, Map<BlockPos, BlockState>> savedBlocks = new HashMap<>();

    public static boolean isInMaze(ServerPlayer player) {
        return mazeOrigins.containsKey(player.getUUID());
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  ENTER MAZE
    // ═══════════════════════════════════════════════════════════════════════

    public static void enterMaze(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        // A second call during a session is ignored, so the first snapshot is never overwritten
        // with maze blocks.
        if (mazeOrigins.containsKey(id)) return;

        // Save original position
        savedPositions.put(id, player.blockPosition());

        // Pick a maze location near the player but underground
        int ox = player.getBlockX() - mazeBlocksW() / 2;
        // Fixed depth near the bottom of the world, wherever the player stands. The shell spans
        // min build height + 3 to + 11.
        int oy = level.getMinBuildHeight() + 5;
        int oz = player.getBlockZ() - mazeBlocksH() / 2;
        BlockPos origin = new BlockPos(ox, oy, oz);
        mazeOrigins.put(id, origin);

        // Generate maze using recursive backtracker
        boolean[][] maze = generateMaze(level.getRandom());

        // Save original blocks for restoration
        int w = mazeBlocksW();
        int h = mazeBlocksH();
        Map<BlockPos, BlockState> snapshot = new HashMap<>();
        // This box must match the bedrock box in buildMaze exactly, and the capture must happen
        // before any block is set. Otherwise restoring would either leave maze blocks behind or
        // write maze blocks back. With a grid of 10, that is 35 * 9 * 35 = 11025 positions.
        for (int x = ox - 2; x <= ox + w + 1; x++) {
            for (int y = oy - 2; y <= oy + CORRIDOR_HEIGHT + 2; y++) {
                for (int z = oz - 2; z <= oz + h + 1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    snapshot.put(pos, level.getBlockState(pos));
                }
            }
        }
        savedBlocks.put(id, snapshot);

        // Build the maze
        buildMaze(level, origin, maze);

        // ── Find all dead-end cells ─────────────────────────────────────
        List<int[]> deadEnds = findDeadEnds(maze);
        RandomSource random = level.getRandom();

        // Player spawn at center
        int playerCellX = GRID_W() / 2;
        int playerCellZ = GRID_H() / 2;
        BlockPos playerSpawn = cellToWorld(origin, playerCellX, playerCellZ);

        // Button at one of the farthest dead-ends from the player
        // Sort dead-ends by distance from player, farthest first
        deadEnds.sort((a, b) -> {
            // Manhattan distance in cells. From the center (5,5) of a 10 grid, cell (0,9) is 9
            // away.
            int distA = Math.abs(a[0] - playerCellX) + Math.abs(a[1] - playerCellZ);
            int distB = Math.abs(b[0] - playerCellX) + Math.abs(b[1] - playerCellZ);
            return Integer.compare(distB, distA); // descending
        });
        // Pick randomly from the top 3 farthest spots
        int[] btnCell = deadEnds.isEmpty() ? new int[]{0, 0}
                : deadEnds.get(random.nextInt(Math.min(3, deadEnds.size())));

        // Place torches along the maze every few cells
        placeTorches(level, origin, maze);

        // ── Stalker: spawn at a far dead-end other than the button's ──
        int[] stalkerCell = findStalkerSpawn(deadEnds, playerCellX, playerCellZ, btnCell);

        // Carve a small open room around the stalker spawn so the player can SEE it
        carveStalkerRoom(level, origin, maze, stalkerCell[0], stalkerCell[1]);

        // Order matters here. Torches are placed before the stalker room, so any torch inside the
        // room is replaced with air. The room is carved before the button, and carving marks the
        // maze array open, so placeButton never mounts on a wall the room removed. btnCell is one
        // of the three farthest dead ends, or cell (0,0) when there are none.
        BlockPos btnWorldPos = placeButton(level, origin, maze, btnCell, random);
        buttonPositions.put(id, btnWorldPos);

        BlockPos stalkerPos = cellToWorld(origin, stalkerCell[0], stalkerCell[1]);

        MazeStalkerEntity stalker = new MazeStalkerEntity(
                ModEntityTypes.MAZE_STALKER.get(), level);
        stalker.setPos(stalkerPos.getX() + 0.5, stalkerPos.getY(),
                stalkerPos.getZ() + 0.5);
        stalker.setTargetPlayerUUID(id);
        stalker.setManagedExternally(true);
        level.addFreshEntity(stalker);
        stalkers.put(id, stalker);

        CalsavanMod.LOGGER.info("[Calsavan] Stalker spawned: cell=({},{}) world=({},{},{}) origin=({},{},{})",
                stalkerCell[0], stalkerCell[1], stalkerPos.getX(), stalkerPos.getY(), stalkerPos.getZ(),
                origin.getX(), origin.getY(), origin.getZ());

        // Start timer
        mazeTimers.put(id, MAZE_TIMER_TICKS());

        // Remove debuffs that could prevent movement
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.WITHER);
        player.setTicksFrozen(0);

        // Teleport player AFTER blocks are placed and debuffs cleared
        player.teleportTo(playerSpawn.getX() + 0.5, playerSpawn.getY(),
                playerSpawn.getZ() + 0.5);

        // Sound effects for dramatic entry
        HorrorSoundUtil.playForPlayer(player,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 0.3f);
        HorrorSoundUtil.playForPlayer(player,
                ModSounds.HAUNTING_DRONE.get(), SoundSource.HOSTILE, 0.5f, 0.2f);

        player.displayClientMessage(Component.literal(
                "Something drags you into the dark. Find the way out.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);

        CalsavanMod.LOGGER.debug("[Calsavan] {} pulled into Shadow Maze at ({}, {}, {})",
                player.getName().getString(), ox, oy, oz);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  TICK
    // ═══════════════════════════════════════════════════════════════════════

    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        if (!mazeTimers.containsKey(id)) return;

        // The count drops before both checks, so a timer of N ends on the Nth call.
        int remaining = mazeTimers.get(id) - 1;
        mazeTimers.put(id, remaining);

        // Check if button has been pressed
        BlockPos btnPos = buttonPositions.get(id);
        if (btnPos != null) {
            BlockState state = level.getBlockState(btnPos);
            // The block type is checked so a broken or replaced button never counts. The button is
            // tested before the timer, so a press seen on the final tick still escapes.
            if (state.is(Blocks.POLISHED_BLACKSTONE_BUTTON)
                    && state.getValue(BlockStateProperties.POWERED)) {
                // Button pressed — escape!
                escape(player, level);
                return;
            }
        }

        // Check timer expiration
        if (remaining <= 0) {
            // Stalker catches the player
            stalkerKill(player, level, true);
            // stalkerKill only plays effects and deals damage; failedEscape ends the session.
            // savedPositions has an entry whenever mazeTimers does, which is what lets
            // failedEscape read it without a null check.
            failedEscape(player, level);
            return;
        }

        // ── Stalker AI tick ────────────────────────────────────────────
        MazeStalkerEntity stalker = stalkers.get(id);
        // Stays at MAX_VALUE when the stalker is missing or dead, which turns off every proximity
        // effect below.
        double stalkerDist = Double.MAX_VALUE;
        if (stalker != null && stalker.isAlive()) {
            stalkerDist = stalker.distanceTo(player);

            // Stalker freezes when player looks at it
            boolean watched = stalker.isBeingWatchedBy(player);

            // Speed escalation: stalker gets faster as time runs out
            int total = MAZE_TIMER_TICKS();
            // Example: total 2400, remaining 600 gives a ratio of 0.75 and speedMult 1.6.
            double timeRatio = 1.0 - ((double) remaining / (double) total); // 0→1 as time runs out
            double speedMult = 1.0 + 0.8 * timeRatio; // up to 1.8x speed at the end

            if (!watched) {
                stalker.stalkToward(player, speedMult);
                // A catch deals damage but does not end the session. The stalker is frozen and
                // ticking resumes on the next call.
                if (stalker.isInKillRange(player)) {
                    stalkerKill(player, level, false);
                    return; // don't continue ticking after kill
                }
            } else {
                // Frozen — stalker stops moving when observed
                stalker.freeze();
            }

            // Stalker ambient sounds
            RandomSource random = level.getRandom();
            // These tests use the countdown, which drops by one per call, so they fire every 60
            // and every 100 ticks.
            if (remaining % 60 == 0) {
                level.playSound(null, stalker.blockPosition(),
                        ModSounds.FOOTSTEPS_CONCRETE.get(), SoundSource.HOSTILE,
                        0.3f, 0.3f + random.nextFloat() * 0.2f);
            }
            // Occasional creepy moan from the stalker
            if (remaining % 100 == 0 && random.nextFloat() < 0.4f) {
                level.playSound(null, stalker.blockPosition(),
                        ModSounds.SCARY_MOAN.get(), SoundSource.HOSTILE,
                        0.2f, 0.4f + random.nextFloat() * 0.2f);
            }
        }

        // ── Maze atmosphere sounds ─────────────────────────────────────
        RandomSource random = level.getRandom();

        // Heartbeat — speed/volume scales with stalker proximity
        if (stalkerDist < 40) {
            // Closer bands beat faster and louder: under 8 blocks, every 12 ticks at full volume;
            // from 25 to 40 blocks, every 45 ticks at 0.3.
            int heartInterval;
            float heartVolume;
            if (stalkerDist < 8) {
                heartInterval = 12; heartVolume = 1.0f;
            } else if (stalkerDist < 16) {
                heartInterval = 20; heartVolume = 0.7f;
            } else if (stalkerDist < 25) {
                heartInterval = 30; heartVolume = 0.5f;
            } else {
                heartInterval = 45; heartVolume = 0.3f;
            }
            if (remaining % heartInterval == 0) {
                HorrorSoundUtil.playForPlayer(player,
                        ModSounds.HEARTBEAT.get(), SoundSource.HOSTILE,
                        heartVolume, 0.6f);
            }
        }

        // Threatening messages when stalker is close — every 2 seconds
        if (stalkerDist < 35 && remaining % 40 == 0) {
            // Shown on the action bar every 40 ticks, and only within 35 blocks.
            String msg;
            ChatFormatting[] style;
            if (stalkerDist < 6) {
                msg = "IT'S RIGHT BEHIND YOU";
                style = new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.OBFUSCATED};
            } else if (stalkerDist < 12) {
                msg = "It's so close...";
                style = new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD};
            } else if (stalkerDist < 20) {
                msg = "You can hear it breathing...";
                style = new ChatFormatting[]{ChatFormatting.RED, ChatFormatting.ITALIC};
            } else {
                msg = "Something is watching you...";
                style = new ChatFormatting[]{ChatFormatting.GRAY, ChatFormatting.ITALIC};
            }
            player.displayClientMessage(Component.literal(msg).withStyle(style), true);
        }

        // Random ambient footsteps
        if (remaining % 80 == 0) {
            // Play footsteps at a random location within range
            double angle = random.nextDouble() * Math.PI * 2;
            // 5 to 13 blocks away in a random horizontal direction, at the player's y.
            double dist = 5 + random.nextDouble() * 8;
            BlockPos far = BlockPos.containing(
                    player.getX() + Math.cos(angle) * dist,
                    player.getY(),
                    player.getZ() + Math.sin(angle) * dist);
            level.playSound(null, far,
                    ModSounds.FOOTSTEPS_CONCRETE.get(), SoundSource.HOSTILE,
                    0.3f, 0.3f + random.nextFloat() * 0.3f);
        }

        // Eerie ambient particles in the maze — every 10 ticks
        if (remaining % 10 == 0) {
            BlockPos origin = mazeOrigins.get(id);
            if (origin != null) {
                // Within 4 blocks either way horizontally and up to 2 blocks above the feet.
                double px = player.getX() + (random.nextDouble() * 8 - 4);
                double py = player.getY() + random.nextDouble() * 2;
                double pz = player.getZ() + (random.nextDouble() * 8 - 4);
                // Use SCULK_SOUL for eerie atmosphere
                level.sendParticles(ParticleTypes.SCULK_SOUL, px, py, pz,
                        1, 0.1, 0.1, 0.1, 0.01);
            }
        }

        // Button pulsing particles so player can find it
        if (remaining % 40 == 0) {
            if (btnPos != null) {
                // Soul fire particles around button to draw attention
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        btnPos.getX() + 0.5, btnPos.getY() + 0.5, btnPos.getZ() + 0.5,
                        3, 0.15, 0.15, 0.15, 0.01);
            }
        }

        // Warning messages at key time points
        int elapsed = MAZE_TIMER_TICKS() - remaining;
        // One second after entry, at 20 ticks per second.
        if (elapsed == 20) {
            player.displayClientMessage(Component.literal(
                    "Something is in here with you.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
        }
        // Each mark fires once, since remaining passes each value only once. A mark fires only if
        // the timer is set longer than it.
        if (remaining == 20 * 60) { // 1 minute left
            player.displayClientMessage(Component.literal(
                    "Don't look away...").withStyle(ChatFormatting.DARK_RED), true);
        }
        if (remaining == 20 * 30) { // 30 seconds left
            player.displayClientMessage(Component.literal(
                    "It's getting closer...").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            HorrorSoundUtil.playForPlayer(player,
                    ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.7f, 0.3f);
        }
        if (remaining == 20 * 15) { // 15 seconds left
            player.displayClientMessage(Component.literal(
                    "YOU'RE RUNNING OUT OF TIME").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
        if (remaining == 20 * 5) { // 5 seconds
            player.displayClientMessage(Component.literal(
                    "IT'S RIGHT BEHIND YOU").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.OBFUSCATED), true);
            HorrorSoundUtil.playForPlayer(player,
                    ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 1.0f, 0.2f);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  FAILED ESCAPE
    // ═══════════════════════════════════════════════════════════════════════

    private static void failedEscape(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        // Must be read before cleanUp, which removes it.
        BlockPos orig = savedPositions.get(id);

        // Teleport to surface
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, orig.getX(), orig.getZ());
        // Uses the heightmap at the saved column rather than the saved y, and places the player
        // one block above that height.
        player.teleportTo(orig.getX() + 0.5, surfaceY + 1, orig.getZ() + 0.5);

        // Remove darkness
        player.removeEffect(MobEffects.DARKNESS);

        player.displayClientMessage(Component.literal(
                "The shadows spit you out. You weren't worthy.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);

        // Clean up maze structures
        cleanUp(id, level);

        // cleanUp runs before the hunt is ended.
        ShadowHunter.forceEndHunt(id);

        CalsavanMod.LOGGER.debug("[Calsavan] {} failed the Shadow Maze.",
                player.getName().getString());
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  ESCAPE
    // ═══════════════════════════════════════════════════════════════════════

    private static void escape(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        BlockPos orig = savedPositions.get(id);

        // Teleport back to surface
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, orig.getX(), orig.getZ());
        // Same surface placement as failedEscape. orig is read here, before cleanUp removes it.
        player.teleportTo(orig.getX() + 0.5, surfaceY + 1, orig.getZ() + 0.5);

        // Willpower restore as a reward
        WillpowerManager.addWillpower(player, Config.mazeEscapeWpRestore);

        // Remove darkness
        player.removeEffect(MobEffects.DARKNESS);

        // Play triumphant sounds
        HorrorSoundUtil.playForPlayer(player,
                SoundEvents.RESPAWN_ANCHOR_DEPLETE, SoundSource.PLAYERS, 0.8f, 1.5f);

        player.displayClientMessage(Component.literal(
                "You escaped. The light returns.")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), false);

        // Apply escape buffs
        if (Config.shadowEscapeBuffs) {
            // Amplifier 1 is level II (resistance, regeneration); 0 is level I.
            int dur = Config.shadowEscapeBuffDurationTicks;
            // Resistance: take less damage for a while
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, dur, 1, true, true, true));
            // Strength: deal more damage
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.DAMAGE_BOOST, dur, 0, true, true, true));
            // Regeneration: heal over time
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.REGENERATION, dur, 1, true, true, true));
            // Night vision
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.NIGHT_VISION, dur, 0, true, true, true));
        }
        // Also restore hunger
        player.getFoodData().setFoodLevel(20);
        // 20 is a full hunger bar. Saturation is set to the same value.
        player.getFoodData().setSaturation(20.0f);

        // Clean up
        cleanUp(id, level);

        // Force-end the shadow spirit hunt
        ShadowHunter.forceEndHunt(id);

        // Grant grace period after force-ending
        HorrorEventManager.grantGracePeriod(player);

        // ── Choice event trigger: maze escaped ──
        ChoiceEventTriggers.triggerMazeEscaped(player);

        CalsavanMod.LOGGER.debug("[Calsavan] {} escaped the Shadow Maze!",
                player.getName().getString());
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  STALKER KILL — visual/audio effect when stalker catches the player
    // ═══════════════════════════════════════════════════════════════════════

    private static void stalkerKill(ServerPlayer player, ServerLevel level, boolean timerExpired) {
        // Effects and damage only; the session continues. 8 damage is four hearts. Blindness lasts
        // 5 ticks, slowness II lasts 100 ticks.
        UUID id = player.getUUID();

        // Jumpscare sequence
        HorrorSoundUtil.playForPlayer(player,
                ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.HOSTILE, 1.0f, 0.5f);
        HorrorSoundUtil.playForPlayer(player,
                ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 1.0f, 0.3f);
        HorrorSoundUtil.playForPlayer(player,
                ModSounds.GRUDGE_VOICE.get(), SoundSource.HOSTILE, 0.5f, 0.2f);

        player.displayClientMessage(Component.literal(
                timerExpired ? "TIME'S UP." : "IT GOT YOU.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);

        // Visual effect
        level.sendParticles(ParticleTypes.SCULK_SOUL,
                player.getX(), player.getY() + 1, player.getZ(),
                30, 1.5, 1.5, 1.5, 0.1);

        // Brief blindness
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 5, 0, false, false, false));

        // Damage
        player.hurt(level.damageSources().magic(), 8.0f);

        // Slow down briefly — scared recovery
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1, false, true, true));

        // Freeze the stalker after the hit
        MazeStalkerEntity stalker = stalkers.get(id);
        if (stalker != null) {
            stalker.freeze();
        }

        CalsavanMod.LOGGER.debug("[Calsavan] {} was hit by the stalker in the Shadow Maze.",
                player.getName().getString());
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  EMERGENCY ESCAPE — gentle teleport to surface (no stalker kill)
    // ═══════════════════════════════════════════════════════════════════════

    public static void emergencyEscape(ServerPlayer player, ServerLevel level) {
        // Gives no reward and sends no message. A player without a session is handled: the
        // teleport is skipped, and cleanUp ignores absent entries.
        UUID id = player.getUUID();

        // Teleport player back to surface
        BlockPos orig = savedPositions.get(id);
        if (orig != null) {
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, orig.getX(), orig.getZ());
            player.teleportTo(orig.getX() + 0.5, surfaceY + 1, orig.getZ() + 0.5);
        }

        // Remove shadow darkness
        player.removeEffect(MobEffects.DARKNESS);

        // Clean up maze structures
        cleanUp(id, level);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  CLEAN UP
    // ═══════════════════════════════════════════════════════════════════════

    public static void cleanUp(UUID playerId) {
        // Without a level, the blocks cannot be written back. The snapshot is still removed, so
        // the maze stays in the world.
        cleanUp(playerId, null);
    }

    public static void cleanUp(UUID playerId, ServerLevel level) {
        mazeOrigins.remove(playerId);
        buttonPositions.remove(playerId);
        savedPositions.remove(playerId);
        mazeTimers.remove(playerId);

        // Remove stalker entity
        MazeStalkerEntity stalker = stalkers.remove(playerId);
        // Only a living stalker is discarded.
        if (stalker != null && stalker.isAlive()) {
            stalker.discard();
        }

        // Restore original blocks
        Map<BlockPos, BlockState> snapshot = savedBlocks.remove(playerId);
        // Flag 2 sends each change to clients without neighbour updates, the same flag used to
        // build the maze.
        if (snapshot != null && level != null) {
            for (var entry : snapshot.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), 2);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  MAZE GENERATION — Recursive Backtracker
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Generates a proper maze using recursive backtracking DFS.
     * Returns a boolean grid where true = passable, false = wall.
     */
    private static boolean[][] generateMaze(RandomSource random) {
        // Grid in blocks, where true means air. Cells and the openings between them are carved;
        // everything else is wall.
        int w = mazeBlocksW();
        int h = mazeBlocksH();

        // Start with all walls
        boolean[][] grid = new boolean[w][h];

        // Track which cells have been visited (using grid coordinates)
        boolean[][] visited = new boolean[GRID_W()][GRID_H()];

        // Stack for backtracking
        Deque<int[]> stack = new ArrayDeque<>();

        // Start at the center cell
        int startX = GRID_W() / 2;
        int startY = GRID_H() / 2;
        // The depth-first search from the center reaches every cell, so each cell joins the start
        // by exactly one path.
        visited[startX][startY] = true;
        carveCellPassage(grid, startX, startY);
        stack.push(new int[]{startX, startY});

        // Directions: N, S, W, E (in grid coordinates)
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

        while (!stack.isEmpty()) {
            int[] current = stack.peek();
            int cx = current[0];
            int cy = current[1];

            // Find unvisited neighbors
            List<int[]> neighbors = new ArrayList<>();
            for (int[] d : dirs) {
                int nx = cx + d[0];
                int ny = cy + d[1];
                // Each neighbour carries its direction so the wall between it and the current cell
                // can be opened.
                if (nx >= 0 && nx < GRID_W() && ny >= 0 && ny < GRID_H()
                        && !visited[nx][ny]) {
                    neighbors.add(new int[]{nx, ny, d[0], d[1]});
                }
            }

            if (neighbors.isEmpty()) {
                stack.pop(); // Backtrack
            } else {
                // Choose random neighbor
                int[] chosen = neighbors.get(random.nextInt(neighbors.size()));
                int nx = chosen[0];
                int ny = chosen[1];
                int dx = chosen[2];
                int dy = chosen[3];

                // Carve passage through the wall between current and chosen
                carveWallBetween(grid, cx, cy, dx, dy);

                // Carve the new cell
                carveCellPassage(grid, nx, ny);
                visited[nx][ny] = true;
                stack.push(new int[]{nx, ny});
            }
        }

        return grid;
    }

    /** Carve a cell (a 2x2 passage inside the cell in the grid). */
    private static void carveCellPassage(boolean[][] grid, int cellX, int cellY) {
        // Cell c covers blocks 3c+1 and 3c+2; cell 2 covers blocks 7 and 8. Blocks 6 and 9 are its
        // walls.
        int bx = cellX * CELL_SIZE + 1;
        int by = cellY * CELL_SIZE + 1;
        for (int x = bx; x < bx + 2 && x < grid.length; x++) {
            for (int y = by; y < by + 2 && y < grid[0].length; y++) {
                grid[x][y] = true;
            }
        }
    }

    /** Carve a wall between two adjacent cells. */
    private static void carveWallBetween(boolean[][] grid, int cx, int cy, int dx, int dy) {
        // The wall is at the boundary between cells (cx,cy) and (cx+dx, cy+dy)
        int bx, by;
        // First of the two wall blocks to open. Going east from cell 2, that is column 9, in rows
        // 3cy+1 and 3cy+2.
        if (dx == 1) { bx = cx * CELL_SIZE + CELL_SIZE; by = cy * CELL_SIZE + 1; }
        else if (dx == -1) { bx = cx * CELL_SIZE; by = cy * CELL_SIZE + 1; }
        else if (dy == 1) { bx = cx * CELL_SIZE + 1; by = cy * CELL_SIZE + CELL_SIZE; }
        else { bx = cx * CELL_SIZE + 1; by = cy * CELL_SIZE; }

        // Full 2-block wall opening for passable corridors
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

    // ═══════════════════════════════════════════════════════════════════════
    //  BUILD MAZE IN WORLD
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Carve a small open room around the stalker's spawn cell so the player
     * can see and detect it as soon as the maze appears. The room is up to
     * 9x9 blocks and 5 blocks tall, clipped to the maze interior.
     */
    private static void carveStalkerRoom(ServerLevel level, BlockPos origin,
            boolean[][] maze, int cellX, int cellZ) {
        // Writes into the maze array, so every later reader sees the room as open.
        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();
        int w = maze.length;
        int h = maze[0].length;

        // Center of the stalker cell in world coords
        int cx = ox + cellX * CELL_SIZE + 1;
        // First passage block of the cell, the same spot cellToWorld uses.
        int cz = oz + cellZ * CELL_SIZE + 1;

        // Carve a 9x9 room around the stalker spawn
        int halfW = 4; // 4 blocks each direction from center = 9 wide
        // Covers y 0 to 4 from floor level, one more than CORRIDOR_HEIGHT. The room cuts one block
        // into the ceiling, which still lies inside the shell and the snapshot.
        int roomHeight = 5; // taller ceiling so stalker is visible

        for (int dx = -halfW; dx <= halfW; dx++) {
            for (int dz = -halfW; dz <= halfW; dz++) {
                int wx = cx + dx;
                int wz = cz + dz;
                // Bounds check against the maze grid
                int gridX = wx - ox;
                int gridZ = wz - oz;
                // Skips the outermost ring of the block grid so the maze border wall stays intact.
                // Near an edge the room is clipped.
                if (gridX < 1 || gridX >= w - 1 || gridZ < 1 || gridZ >= h - 1) continue;

                // Mark as open in the maze array
                maze[gridX][gridZ] = true;

                // Carve the blocks in-world — clear all to ensure open space
                for (int y = 0; y < roomHeight; y++) {
                    // Air replaces any torch placed here earlier.
                    level.setBlock(new BlockPos(wx, oy + y, wz),
                            Blocks.AIR.defaultBlockState(), 2);
                }
                // Floor
                level.setBlock(new BlockPos(wx, oy - 1, wz),
                        Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 2);
            }
        }
    }

    /** Convert maze cell coordinates to world position (center of cell, elevated). */
    private static BlockPos cellToWorld(BlockPos origin, int cellX, int cellZ) {
        // One block above the corridor floor level held in origin.
        return new BlockPos(
                origin.getX() + cellX * CELL_SIZE + 1,
                origin.getY() + 1,
                origin.getZ() + cellZ * CELL_SIZE + 1);
    }

    private static void buildMaze(ServerLevel level, BlockPos origin, boolean[][] maze) {
        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();
        // The bedrock pass fills the whole box, then the blackstone pass overwrites all but its
        // outer layer. That leaves one bedrock layer around a blackstone shell, and passages are
        // carved only at indices 0 to w-1.
        int w = maze.length;
        int h = maze[0].length;

        // Build enclosing walls first (bedrock boundary)
        fillBox(level, ox - 2, oy - 2, oz - 2, ox + w + 1, oy + CORRIDOR_HEIGHT + 2, oz + h + 1,
                Blocks.BEDROCK.defaultBlockState());

        // Build inner walls and floor/ceiling
        fillBox(level, ox - 1, oy - 1, oz - 1, ox + w, oy + CORRIDOR_HEIGHT + 1, oz + h,
                Blocks.POLISHED_BLACKSTONE.defaultBlockState());

        // Carve passages
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                if (maze[x][z]) {
                    for (int y = 0; y < CORRIDOR_HEIGHT; y++) {
                        level.setBlock(new BlockPos(ox + x, oy + y, oz + z),
                                Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }

        // Floor
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                if (maze[x][z]) {
                    level.setBlock(new BlockPos(ox + x, oy - 1, oz + z),
                            Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 2);
                }
            }
        }
    }

    /** Place soul torches at junctions and every third cell for ambient lighting. */
    private static void placeTorches(ServerLevel level, BlockPos origin, boolean[][] maze) {
        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();

        // Place torches at junction cells (cells with 3+ open neighbors) and every third cell
        for (int cx = 0; cx < GRID_W(); cx++) {
            for (int cz = 0; cz < GRID_H(); cz++) {
                // Check how many passages this cell has
                int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
                // Counts openings by testing the first of the two wall blocks on each side.
                int openCount = 0;
                for (int[] d : dirs) {
                    int nx = cx + d[0];
                    int nz = cz + d[1];
                    if (nx >= 0 && nx < GRID_W() && nz >= 0 && nz < GRID_H()) {
                        // Check if wall between is open
                        int wx, wz;
                        if (d[0] == 1) { wx = cx * CELL_SIZE + CELL_SIZE; wz = cz * CELL_SIZE + 1; }
                        else if (d[0] == -1) { wx = cx * CELL_SIZE; wz = cz * CELL_SIZE + 1; }
                        else if (d[1] == 1) { wx = cx * CELL_SIZE + 1; wz = cz * CELL_SIZE + CELL_SIZE; }
                        else { wx = cx * CELL_SIZE + 1; wz = cz * CELL_SIZE; }
                        if (wx >= 0 && wx < maze.length && wz >= 0 && wz < maze[0].length
                                && maze[wx][wz]) {
                            openCount++;
                        }
                    }
                }

                // Place torch at junctions (3+ exits) or every 3rd cell
                if (openCount >= 3 || (cx + cz) % 3 == 0) {
                    // Floor-level spot at the cell's first passage block. The isAir test keeps
                    // torches out of solid blocks.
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

    /** Finds all dead-end cells (cells with exactly 1 open passage). */
    private static List<int[]> findDeadEnds(boolean[][] maze) {
        List<int[]> deadEnds = new ArrayList<>();
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int cx = 0; cx < GRID_W(); cx++) {
            for (int cy = 0; cy < GRID_H(); cy++) {
                int openNeighbors = 0;
                for (int[] d : dirs) {
                    int nx = cx + d[0];
                    int ny = cy + d[1];
                    if (nx >= 0 && nx < GRID_W() && ny >= 0 && ny < GRID_H()) {
                        int wx, wy;
                        if (d[0] == 1) { wx = cx * CELL_SIZE + CELL_SIZE; wy = cy * CELL_SIZE + 1; }
                        else if (d[0] == -1) { wx = cx * CELL_SIZE; wy = cy * CELL_SIZE + 1; }
                        else if (d[1] == 1) { wx = cx * CELL_SIZE + 1; wy = cy * CELL_SIZE + CELL_SIZE; }
                        else { wx = cx * CELL_SIZE + 1; wy = cy * CELL_SIZE; }
                        if (wx >= 0 && wx < maze.length && wy >= 0 && wy < maze[0].length
                                && maze[wx][wy]) {
                            openNeighbors++;
                        }
                    }
                }
                // Exactly one opening makes a dead end. With a grid size of 1, the only cell has
                // no openings.
                if (openNeighbors == 1) {
                    deadEnds.add(new int[]{cx, cy});
                }
            }
        }
        return deadEnds;
    }

    /** Find a good stalker spawn among dead-ends — prefer far from player. */
    private static int[] findStalkerSpawn(List<int[]> deadEnds, int playerCX, int playerCZ, int[] btnCell) {
        // Dead-ends arrive sorted by distance from player (descending).
        // Try progressively lower minimum distances so we always find a spawn on small mazes.
        int[] thresholds = {GRID_W() / 2, GRID_W() / 3, GRID_W() / 4, 1, 0};
        // deadEnds is sorted farthest first, so for each threshold the first non-button entry that
        // passes is the farthest one. Threshold 0 accepts any non-button entry. When the button
        // cell is the only dead end, the result is the center cell, which is also the player's
        // spawn cell.
        for (int threshold : thresholds) {
            for (int[] cell : deadEnds) {
                if (cell[0] == btnCell[0] && cell[1] == btnCell[1]) continue;
                int dist = Math.abs(cell[0] - playerCX) + Math.abs(cell[1] - playerCZ);
                if (dist >= threshold) {
                    return cell;
                }
            }
        }
        // Final fallback: any dead end not at button
        for (int[] cell : deadEnds) {
            if (cell[0] == btnCell[0] && cell[1] == btnCell[1]) continue;
            return cell;
        }
        // Absolute fallback: center of maze
        return new int[]{GRID_W() / 2, GRID_H() / 2};
    }

    /**
     * Place the escape button in a specific physical location in the maze.
     * Finds an open wall face that's NOT occupied by the maze passages.
     */
    private static BlockPos placeButton(ServerLevel level, BlockPos origin,
            boolean[][] maze, int[] cell, RandomSource random) {
        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();

        // First passage block of the cell.
        int bx = cell[0] * CELL_SIZE + 1;
        int bz = cell[1] * CELL_SIZE + 1;

        // Try to place on a wall face adjacent to this cell
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        // facings[i] points from the wall in dirs[i] back into the cell, so the north wall gets
        // SOUTH.
        Direction[] facings = {Direction.SOUTH, Direction.NORTH, Direction.EAST, Direction.WEST};

        // Tries N, S, W, E in order and uses the first wall whose tested block is closed.
        for (int i = 0; i < dirs.length; i++) {
            int dx = dirs[i][0];
            int dz = dirs[i][1];
            int wx, wz;
            if (dx == 1) { wx = cell[0] * CELL_SIZE + CELL_SIZE; wz = cell[1] * CELL_SIZE + 1; }
            else if (dx == -1) { wx = cell[0] * CELL_SIZE; wz = cell[1] * CELL_SIZE + 1; }
            else if (dz == 1) { wx = cell[0] * CELL_SIZE + 1; wz = cell[1] * CELL_SIZE + CELL_SIZE; }
            else { wx = cell[0] * CELL_SIZE + 1; wz = cell[1] * CELL_SIZE; }

            // Check this is a WALL (shouldn't be open passage)
            if (wx >= 0 && wx < maze.length && wz >= 0 && wz < maze[0].length
                    && maze[wx][wz]) {
                continue; // It's open, can't mount button here
            }

            // Place the button ON the wall
            int worldX, worldZ;
            // These offsets land on the wall block itself (east: bx + 2 = 3c + 3), so the button
            // replaces that wall block and faces into the cell.
            if (dx == 1) { worldX = ox + bx + CELL_SIZE - 1; worldZ = oz + bz; }
            else if (dx == -1) { worldX = ox + bx - 1; worldZ = oz + bz; }
            else if (dz == 1) { worldX = ox + bx; worldZ = oz + bz + CELL_SIZE - 1; }
            else { worldX = ox + bx; worldZ = oz + bz - 1; }

            // Random height for variety
            int worldY = oy + 1 + random.nextInt(Math.max(1, CORRIDOR_HEIGHT - 2));

            // worldY is oy+1 or oy+2, since nextInt(max(1, 4 - 2)) returns 0 or 1.
            BlockPos btnPos = new BlockPos(worldX, worldY, worldZ);
            Direction facing = facings[i];
            // Flag 3 also sends neighbour updates, unlike the flag 2 used for the maze blocks.
            level.setBlock(btnPos, Blocks.POLISHED_BLACKSTONE_BUTTON.defaultBlockState()
                    .setValue(FaceAttachedHorizontalDirectionalBlock.FACE, AttachFace.WALL)
                    .setValue(HorizontalDirectionalBlock.FACING, facing), 3);
            return btnPos;
        }

        // Fallback: place on floor
        BlockPos fallback = new BlockPos(ox + bx, oy, oz + bz);
        // Reached only when all four tested wall blocks are open.
        level.setBlock(fallback, Blocks.POLISHED_BLACKSTONE_BUTTON.defaultBlockState()
                .setValue(FaceAttachedHorizontalDirectionalBlock.FACE, AttachFace.FLOOR), 3);
        return fallback;
    }

    /**
     * Both corners are inclusive.
     */
    private static void fillBox(ServerLevel level, int x1, int y1, int z1,
            int x2, int y2, int z2, BlockState state) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    level.setBlock(new BlockPos(x, y, z), state, 2);
                }
            }
        }
    }
}
