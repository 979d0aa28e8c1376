/*
 * The shovel counterpart of the area pickaxe: after a normal server-side break by a player, it
 * also breaks the square of blocks around it in the plane facing the player. Unlike the pickaxe,
 * it keeps the tier's own mining speed. mineArea gathers all positions first, then breaks each one
 * the shovel is effective on, dropping loot only when the player could harvest it and taking one
 * durability per block.
 */
package com.calsavan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class AreaShovelItem extends ShovelItem {

    /**
     * Half-width of the square; radius 1 breaks up to 8 extra blocks and radius 2 up to 24, while
     * 0 or less adds none.
     */
    private final int radius;

    public AreaShovelItem(Tier tier, int radius, Item.Properties props) {
        super(tier, props);
        this.radius = radius;
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos center, LivingEntity entity) {
        boolean result = super.mineBlock(stack, level, state, center, entity);
        // Only a ServerPlayer on the server triggers the extra breaks.
        if (!level.isClientSide && entity instanceof ServerPlayer player) {
            mineArea(stack, level, center, player);
        }
        return result;
    }

    private void mineArea(ItemStack stack, Level level, BlockPos center, ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        // The dominant absolute look component picks the plane, with ties resolved X, then Y, then
        // Z.
        double ax = Math.abs(look.x), ay = Math.abs(look.y), az = Math.abs(look.z);

        // Collect all neighbor positions before destroying so iteration isn't
        // affected by blocks being removed mid-loop.
        List<BlockPos> targets = new ArrayList<>();
        for (int i = -radius; i <= radius; i++) {
            for (int j = -radius; j <= radius; j++) {
                // Skips the center, which super.mineBlock has already handled.
                if (i == 0 && j == 0) continue;
                BlockPos bp;
                if (ax >= ay && ax >= az) {
                    bp = center.offset(0, i, j);       // looking along X
                } else if (ay >= ax && ay >= az) {
                    bp = center.offset(i, 0, j);       // looking along Y
                } else {
                    bp = center.offset(i, j, 0);       // looking along Z
                }
                targets.add(bp);
            }
        }

        for (BlockPos bp : targets) {
            // Ends the loop as soon as durability loss has emptied the stack.
            if (stack.isEmpty()) break;
            BlockState bs = level.getBlockState(bp);
            if (bs.isAir()) continue;
            if (bs.getDestroySpeed(level, bp) < 0) continue;
            // A speed of 1.0 or less means the shovel is not effective on this block, such as
            // stone, so the block is left in place.
            if (super.getDestroySpeed(stack, bs) <= 1.0F) continue;
            if (!level.mayInteract(player, bp)) continue;
            // These values are captured before removal, since the block state and block entity are
            // gone once destroyBlock runs.
            BlockEntity be = level.getBlockEntity(bp);
            boolean canDrop = player.hasCorrectToolForDrops(bs);
            level.destroyBlock(bp, false, player);
            if (canDrop) Block.dropResources(bs, level, bp, be, player, stack);
            // Each extra block costs one durability, so a full radius-1 swing uses up to 9 in
            // total.
            stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        }
    }
}
