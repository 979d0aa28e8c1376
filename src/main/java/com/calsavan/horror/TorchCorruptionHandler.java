/*
 * Breaks torches near a player on the server, scaled by the player's willpower tier. Each call
 * returns early unless the feature is enabled, the server tick is a multiple of the configured
 * interval, and the tier is nonzero. It then records every bed in a wide box before walking a
 * 49×17×49 box around the player. In that box, each standing or wall torch that is not within 20
 * blocks of a recorded bed is destroyed by a random roll, with a sound, smoke and a debug log. No
 * state is kept between calls.
 */
package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModSounds;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Breaks torches around the player at random while their willpower tier is low.
 *
 * Torches close to a bed are never broken. The chance per torch grows with the tier:
 *   tier 1: 5%
 *   tier 2: 15%
 *   tier 3: 25%
 */
public final class TorchCorruptionHandler {
    private TorchCorruptionHandler() {}

    private static final int SCAN_RADIUS = 24;

    public static void tick(ServerPlayer player, ServerLevel level) {
        if (!Config.torchCorruptionEnabled) return;
        long gameTick = level.getServer().getTickCount();
        int interval = Config.torchCorruptionIntervalTicks;
        // A non-positive interval disables the feature and also avoids a modulo by zero. With an
        // interval of 100, only ticks 0, 100, 200 and so on continue.
        if (interval <= 0 || gameTick % interval != 0L) return;

        RandomSource random = level.getRandom();
        BlockPos center = player.blockPosition();
        int tier = WillpowerManager.getTier(player);
        if (tier == 0) return;

        // Higher fear tiers break torches more often
        float chance = switch (tier) {
            case 2 -> 0.15F;
            case 3 -> 0.25F;
            // Tier 1 falls here, and so does any tier other than 2 or 3, so it gets 5%.
            default -> 0.05F;
        };

        // Collect beds that could protect a torch inside the scan area
        Set<Long> bedPositions = new HashSet<>();
        int BED_SAFE_RADIUS = 20;
        // The bed box reaches 44 blocks horizontally, so a torch at the 24-block edge can still be
        // protected by a bed 20 blocks further out. Both boxes span only ±8 vertically, so beds
        // more than 8 blocks above or below the player are not found.
        int BED_SCAN = SCAN_RADIUS + BED_SAFE_RADIUS;
        for (int bx = -BED_SCAN; bx <= BED_SCAN; bx++) {
            for (int by = -8; by <= 8; by++) {
                for (int bz = -BED_SCAN; bz <= BED_SCAN; bz++) {
                    BlockPos bp = center.offset(bx, by, bz);
                    if (level.getBlockState(bp).getBlock() instanceof BedBlock) {
                        bedPositions.add(bp.asLong());
                    }
                }
            }
        }

        // Scan for torches and break some of them
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dy = -8; dy <= 8; dy++) {
                for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    Block block = state.getBlock();
                    boolean isTorch = block == Blocks.TORCH || block == Blocks.WALL_TORCH;
                    if (!isTorch) continue;

                    // Torches near a bed are safe
                    boolean nearBed = false;
                    // Each torch is checked against every recorded bed, so the cost grows with
                    // torches times beds.
                    for (Long bedLong : bedPositions) {
                        BlockPos bedPos = BlockPos.of(bedLong);
                        // A bed exactly 20 blocks away does not protect, because the distance test
                        // is strict.
                        if (pos.closerThan(bedPos, BED_SAFE_RADIUS)) {
                            nearBed = true;
                            break;
                        }
                    }
                    if (nearBed) continue;

                    // A torch breaks only when the roll in [0, 1) is below the chance. With 0.15,
                    // a roll of 0.10 breaks it and 0.15 leaves it.
                    if (random.nextFloat() >= chance) continue;

                    // The false argument destroys the torch without dropping an item.
                    level.destroyBlock(pos, false);

                    // Tapping sound and smoke where the torch was
                    level.playSound(null, pos,
                            ModSounds.TAPPING.get(), SoundSource.BLOCKS, 0.3F, 0.4F);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE,
                            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            8, 0.2, 0.3, 0.2, 0.02);

                    CalsavanMod.LOGGER.debug("[Calsavan] Torch broke at ({}, {}, {}) for {}",
                            pos.getX(), pos.getY(), pos.getZ(), player.getName().getString());
                }
            }
        }
    }
}
