package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.ModEntityTypes;
import com.calsavan.story.ChoiceEventTriggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Handles Witness spawning at peripheral positions when night is active,
 * willpower is low and no witness is currently active near the player.
 */
public final class WitnessSpawner {
    private WitnessSpawner() {}

    // player UUID → entity ids of that player's active witnesses
    private static final Map<UUID, List<Integer>> activeWitnesses = new HashMap<>();
    // player UUID → spawn cooldown remaining
    private static final Map<UUID, Integer> spawnCooldowns = new HashMap<>();

    public static void tick(ServerPlayer player, ServerLevel level) {
        // Only spawn Witnesses in the Overworld — they have no part in the Nether or End
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;
        // Witnesses are an overworld-at-night mechanic; suppress during maze pursuits
        if (ShadowMaze.isInMaze(player) || NetherMaze.isInMaze(player)) return;
        UUID id = player.getUUID();

        // Clean up dead entity references
        activeWitnesses.computeIfPresent(id, (k, list) -> {
            list.removeIf(eid -> {
                Entity e = level.getEntity(eid);
                return e == null || e.isRemoved();
            });
            return list.isEmpty() ? null : list;
        });

        float wp = WillpowerManager.getWillpower(player);
        // Night is day-cycle ticks 13001–23999. The modulo folds day time that keeps growing
        // across days.
        boolean night = (level.getDayTime() % 24000L) > 13000L;

        // Only spawn if night and willpower is low
        if (!night || wp > 60f) return;
        if (activeWitnesses.containsKey(id)) return; // already have one

        // Cooldown check
        int cooldown = spawnCooldowns.getOrDefault(id, 0);
        if (cooldown > 0) {
            spawnCooldowns.put(id, cooldown - 1);
            return;
        }

        // Random spawn chance based on willpower level
        double spawnChance;
        // Per-tick chance once off cooldown: on average one spawn every 250, 500 or 1000 ticks.
        if (wp < 20f) spawnChance = 0.004;
        else if (wp < 40f) spawnChance = 0.002;
        else spawnChance = 0.001;

        if (level.random.nextDouble() > spawnChance) return;

        // Low willpower → chance for crowd
        boolean isCrowd = wp < 20f && level.random.nextFloat() < 0.2f;

        // Variant: variant 1 (twin) only possible when very fearful
        int variant = wp < 40f && level.random.nextBoolean()
            ? WitnessEntity.VARIANT_TWIN : WitnessEntity.VARIANT_HOLLOW;

        if (isCrowd) {
            spawnCrowd(player, level);
        } else {
            spawnSingle(player, level, variant);
        }

        // Paranoid players use their own cooldown setting
        int baseCooldown = wp < 25f ? Config.witnessSpawnCooldownParanoidTicks : Config.witnessSpawnCooldownTicks;
        // Applied even when spawnSingle found no position and placed nothing. The paranoid
        // threshold of 25 is separate from the 20/40 chance bands.
        spawnCooldowns.put(id, baseCooldown);
    }

    private static void spawnSingle(ServerPlayer player, ServerLevel level, int variant) {
        // Peripheral positions: 80–170° from player's look direction (out of center of vision)
        BlockPos spawnPos = findPeripheralPosition(player, level, 35, 55);
        if (spawnPos == null) return;

        WitnessEntity witness = ModEntityTypes.WITNESS.get().create(level);
        if (witness == null) return;

        witness.setVariant(variant);
        witness.setTarget(player);
        witness.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        level.addFreshEntity(witness);

        activeWitnesses.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(witness.getId());

        // Clue line
        ChoiceEventTriggers.triggerWitness(player);
    }

    private static void spawnCrowd(ServerPlayer player, ServerLevel level) {
        // Witnesses are spread evenly around the player with up to 0.3 rad of jitter, 25–40 blocks
        // out. With count 4 they sit near 0°, 90°, 180° and 270°.
        int count = 3 + level.random.nextInt(3); // 3–5
        List<Integer> ids = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            double angle = (2 * Math.PI / count) * i + level.random.nextDouble() * 0.3;
            double dist = 25 + level.random.nextDouble() * 15;
            int dx = (int)(Math.sin(angle) * dist);
            int dz = (int)(Math.cos(angle) * dist);

            BlockPos base = player.blockPosition().offset(dx, 0, dz);
            BlockPos spawnPos = findGroundAt(level, base);
            // Without ground, the witness is placed at the player's own Y.
            if (spawnPos == null) spawnPos = base;

            WitnessEntity witness = ModEntityTypes.WITNESS.get().create(level);
            if (witness != null) {
                // Alternates starting with Hollow: count 3 gives Hollow, Twin, Hollow.
                witness.setVariant(i % 2 == 0 ? WitnessEntity.VARIANT_HOLLOW : WitnessEntity.VARIANT_TWIN);
                witness.setTarget(player);
                witness.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                level.addFreshEntity(witness);
                ids.add(witness.getId());
            }
        }

        if (!ids.isEmpty()) {
            activeWitnesses.put(player.getUUID(), ids);
        }
    }

    /**
     * Finds a position 80–170° from player's look direction, at distance [minDist, maxDist].
     * This keeps the Witness out of the direct center of view.
     */
    private static BlockPos findPeripheralPosition(ServerPlayer player, ServerLevel level, int minDist, int maxDist) {
        Vec3 look = player.getLookAngle();
        // Only the horizontal look is used. atan2(x, z) pairs with the sin/cos offsets below.
        double lookYaw = Math.atan2(look.x, look.z);

        // Up to 20 random tries; returns null if none finds ground.
        for (int attempt = 0; attempt < 20; attempt++) {
            // Offset from look direction by 80–170° (on either side)
            double offsetAngle = Math.toRadians(80 + level.random.nextDouble() * 90);
            // Randomly left or right
            if (level.random.nextBoolean()) offsetAngle = -offsetAngle;

            double spawnAngle = lookYaw + offsetAngle;
            double dist = minDist + level.random.nextDouble() * (maxDist - minDist);

            // The int cast truncates toward zero, so offsets never exceed dist.
            int dx = (int)(Math.sin(spawnAngle) * dist);
            int dz = (int)(Math.cos(spawnAngle) * dist);

            BlockPos base = player.blockPosition().offset(dx, 0, dz);
            BlockPos ground = findGroundAt(level, base);
            if (ground != null) return ground;
        }
        return null;
    }

    private static BlockPos findGroundAt(ServerLevel level, BlockPos base) {
        // Scans top down from 5 above to 8 below, so the highest fit wins. It needs three air
        // blocks over a solid-rendering block.
        for (int dy = 5; dy >= -8; dy--) {
            BlockPos check = base.above(dy);
            // isLoaded keeps the scan from touching unloaded chunks.
            if (level.isLoaded(check)
                    && level.getBlockState(check).isAir()
                    && level.getBlockState(check.above()).isAir()
                    && level.getBlockState(check.above(2)).isAir()) {
                BlockPos below = check.below();
                if (level.getBlockState(below).isSolidRender(level, below)) return check;
            }
        }
        return null;
    }

    /**
     * Force-spawns a Witness behind the player, regardless of the normal probability roll.
     */
    public static void forceSpawn(ServerPlayer player, ServerLevel level, int variant) {
        // Spawn approximately behind the player
        Vec3 look = player.getLookAngle();
        double lookYaw = Math.atan2(look.x, look.z);
        // Behind: look direction + 180° ± small jitter
        double angle = lookYaw + Math.PI + (level.random.nextDouble() * 0.6 - 0.3);
        // Distance is 20–27 blocks.
        int dist = 20 + level.random.nextInt(8);
        int dx = (int)(Math.sin(angle) * dist);
        int dz = (int)(Math.cos(angle) * dist);
        BlockPos base = player.blockPosition().offset(dx, 0, dz);
        BlockPos spawnPos = findGroundAt(level, base);
        if (spawnPos == null) spawnPos = player.blockPosition().offset(dx, 0, dz);

        WitnessEntity witness = ModEntityTypes.WITNESS.get().create(level);
        if (witness == null) return;

        witness.setVariant(variant);
        witness.setTarget(player);
        witness.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        level.addFreshEntity(witness);

        // Skips the active-witness check, so it can add to an existing list.
        activeWitnesses.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(witness.getId());
        // Clear any pending spawn cooldown
        spawnCooldowns.remove(player.getUUID());
    }

    /**
     * Force-spawns a full Witness crowd, even while other witnesses are active,
     * and clears the player's spawn cooldown.
     */
    public static void forceCrowd(ServerPlayer player, ServerLevel level) {
        spawnCrowd(player, level);
        spawnCooldowns.remove(player.getUUID());
    }

    /**
     * Stops tracking only; witnesses already in the world are not removed.
     */
    public static void cleanUp(UUID playerId) {
        activeWitnesses.remove(playerId);
        spawnCooldowns.remove(playerId);
    }

    public static void clearAll() {
        activeWitnesses.clear();
        spawnCooldowns.clear();
    }
}
