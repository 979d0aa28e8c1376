package com.calsavan.horror;

import com.calsavan.CalsavanMod;

import java.util.HashMap;
import java.util.LinkedHashMap;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Surface horror events for players out in the open (y 60-120).
 * Each event plays out over the following ticks, one at a time per player:
 *
 *   1. Footprints — trampled grass and steps walk up to where you stood, then the grass heals
 *   2. The Bell — a bell tolls a few times where no village is
 *   3. A Stranger's Fire — a lit campfire appears nearby and goes out when approached
 */
public final class SurfaceHorrorEvents {

    private SurfaceHorrorEvents() {}

    private static final int FOOTPRINTS = 0;
    private static final int BELL       = 1;
    private static final int FIRE       = 2;

    private static final int FOOTPRINT_STEPS    = 8;
    private static final int FOOTPRINT_INTERVAL = 8;   // ticks between steps
    private static final int FOOTPRINT_HEAL     = 200; // 10 seconds before the grass heals
    private static final int BELL_INTERVAL      = 50;
    private static final int FIRE_LIFETIME      = 1200; // 60 seconds
    private static final double FIRE_TRIGGER_DIST_SQ = 16.0; // 4 blocks

    /** A running surface event and the blocks it changed (position → original state). */
    private static final class Scene {
        final int kind;
        final ServerLevel level;
        final BlockPos origin;
        final double dirX, dirZ;
        final Block placed;
        final long startTick;
        final Map<BlockPos, BlockState> changed = new LinkedHashMap<>();
        int step = 0;
        int count = 0;
        long nextTick;

        Scene(int kind, ServerLevel level, BlockPos origin, double dirX, double dirZ, Block placed, long now) {
            this.kind = kind;
            this.level = level;
            this.origin = origin;
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.placed = placed;
            this.startTick = now;
            this.nextTick = now + 20;
        }
    }

    private static final Map<UUID, Scene> scenes = new HashMap<>();

    // ── Entry point ───────────────────────────────────────────────────────────

    /** Starts one random surface event, unless one is already playing for the player. */
    public static void trigger(ServerPlayer player, ServerLevel level) {
        if (scenes.containsKey(player.getUUID())) return;
        RandomSource random = level.getRandom();
        switch (random.nextInt(3)) {
            case 0 -> footprints(player, level);
            case 1 -> distantBell(player, level, random);
            case 2 -> strangersFire(player, level, random);
        }
    }

    /** Advances the player's running event. */
    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        Scene scene = scenes.get(id);
        if (scene == null) return;
        long now = level.getServer().getTickCount();
        if (now < scene.nextTick) return;

        boolean done = switch (scene.kind) {
            case FOOTPRINTS -> tickFootprints(player, scene, now);
            case BELL       -> tickBell(player, scene, now);
            default         -> tickFire(player, scene, now);
        };
        if (done) scenes.remove(id);
    }

    /** Drops the player's running event and puts back the blocks it changed. */
    public static void cleanUp(UUID playerId) {
        Scene scene = scenes.remove(playerId);
        if (scene != null) restore(scene);
    }

    // ═══════════════════════════════════════════════════════════════
    // #1 — FOOTPRINTS
    // Steps come up from behind, pressing the grass flat, and stop
    // where the player stood. The grass heals a little later.
    // ═══════════════════════════════════════════════════════════════

    private static void footprints(ServerPlayer player, ServerLevel level) {
        double yaw = Math.toRadians(player.getYRot());
        Scene scene = new Scene(FOOTPRINTS, level, player.blockPosition(),
                Math.sin(yaw), -Math.cos(yaw), Blocks.COARSE_DIRT, level.getServer().getTickCount());
        scenes.put(player.getUUID(), scene);
        CalsavanMod.LOGGER.debug("[Calsavan] Footprints behind {}", player.getName().getString());
    }

    private static boolean tickFootprints(ServerPlayer player, Scene scene, long now) {
        if (scene.step >= FOOTPRINT_STEPS) {
            restore(scene);
            return true;
        }
        double dist = 12.0 - scene.step * 1.4; // 12 blocks out, down to ~2
        BlockPos column = scene.origin.offset((int) Math.round(scene.dirX * dist), 0, (int) Math.round(scene.dirZ * dist));
        BlockPos ground = scene.level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column).below();
        BlockState state = scene.level.getBlockState(ground);
        if (state.is(Blocks.GRASS_BLOCK)) {
            scene.changed.put(ground, state);
            scene.level.setBlock(ground, Blocks.COARSE_DIRT.defaultBlockState(), 3);
        }
        float volume = 0.2f + scene.step * 0.08f;
        HorrorSoundUtil.playForPlayer(player, SoundEvents.GRASS_STEP, SoundSource.AMBIENT, volume, 0.6f);

        scene.step++;
        scene.nextTick = now + FOOTPRINT_INTERVAL;
        if (scene.step == FOOTPRINT_STEPS) {
            player.displayClientMessage(Component.literal("The steps stopped. Right where you stood.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
            WillpowerManager.drainWillpower(player, 3.0f);
            scene.nextTick = now + FOOTPRINT_HEAL;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════
    // #2 — THE BELL
    // A bell tolls, far away, three to five times.
    // ═══════════════════════════════════════════════════════════════

    private static void distantBell(ServerPlayer player, ServerLevel level, RandomSource random) {
        Scene scene = new Scene(BELL, level, player.blockPosition(), 0, 0, null, level.getServer().getTickCount());
        scene.count = 3 + random.nextInt(3);
        scenes.put(player.getUUID(), scene);
        CalsavanMod.LOGGER.debug("[Calsavan] Distant bell ({} tolls) for {}", scene.count, player.getName().getString());
    }

    private static boolean tickBell(ServerPlayer player, Scene scene, long now) {
        HorrorSoundUtil.playForPlayer(player, SoundEvents.BELL_RESONATE, SoundSource.AMBIENT, 0.25f, 0.45f);
        scene.step++;
        scene.nextTick = now + BELL_INTERVAL;
        if (scene.step < scene.count) return false;

        player.displayClientMessage(Component.literal("There is no village for miles.")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
        WillpowerManager.drainWillpower(player, 2.0f);
        return true;
    }

    // ═══════════════════════════════════════════════════════════════
    // #3 — A STRANGER'S FIRE
    // A lit campfire 12-18 blocks away. Nobody tends it. Walk up to
    // it and it goes out; leave it and it is gone within a minute.
    // ═══════════════════════════════════════════════════════════════

    private static void strangersFire(ServerPlayer player, ServerLevel level, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2;
        int dist = 12 + random.nextInt(7);
        BlockPos column = player.blockPosition().offset((int) (Math.cos(angle) * dist), 0, (int) (Math.sin(angle) * dist));
        BlockPos spot = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        if (!level.getBlockState(spot).isAir() || !level.getBlockState(spot.below()).isSolid()) return;

        Scene scene = new Scene(FIRE, level, spot, 0, 0, Blocks.CAMPFIRE, level.getServer().getTickCount());
        scene.changed.put(spot, level.getBlockState(spot));
        level.setBlock(spot, Blocks.CAMPFIRE.defaultBlockState().setValue(BlockStateProperties.LIT, true), 3);
        scenes.put(player.getUUID(), scene);

        player.displayClientMessage(Component.literal("You smell smoke.")
            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        CalsavanMod.LOGGER.debug("[Calsavan] Stranger's fire at {} for {}", spot, player.getName().getString());
    }

    private static boolean tickFire(ServerPlayer player, Scene scene, long now) {
        BlockPos pos = scene.origin;
        scene.nextTick = now + 5;
        boolean near = player.level() == scene.level
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5) < FIRE_TRIGGER_DIST_SQ;
        if (near) {
            restore(scene);
            scene.level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.8f, 0.6f);
            scene.level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 12, 0.3, 0.4, 0.3, 0.02);
            player.displayClientMessage(Component.literal("The embers are still warm. Nobody is here.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
            WillpowerManager.drainWillpower(player, 3.0f);
            return true;
        }
        if (now - scene.startTick > FIRE_LIFETIME) {
            restore(scene); // never approached — gone without a sound
            return true;
        }
        return false;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Puts back each changed block that still holds what the event placed there. */
    private static void restore(Scene scene) {
        if (scene.placed == null) return;
        for (Map.Entry<BlockPos, BlockState> e : scene.changed.entrySet()) {
            if (scene.level.getBlockState(e.getKey()).is(scene.placed)) {
                scene.level.setBlock(e.getKey(), e.getValue(), 3);
            }
        }
        scene.changed.clear();
    }
}
