/*
 * Turns breaking a log into felling the connected tree. On the server, after the vanilla axe runs
 * for a player breaking a log, fellTree walks breadth-first through touching logs at the same
 * height or one above. The walk is bounded sideways by reach but not upward. It then destroys the
 * found logs in that order with drops, one durability each, skipping blocks the player may not
 * touch and stopping when the axe breaks.
 */
package com.calsavan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TreeAxeItem extends AxeItem {

    /** How far (horizontally) from the broken log the felling may spread. */
    private final int reach;

    public TreeAxeItem(Tier tier, boolean wide, Item.Properties props) {
        super(tier, props);
        // Half-width of the sideways bound: 3 allows a 7×7 column, 6 allows 13×13.
        this.reach = wide ? 6 : 3;
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos center, LivingEntity entity) {
        boolean result = super.mineBlock(stack, level, state, center, entity);
        if (!level.isClientSide && entity instanceof ServerPlayer player && state.is(BlockTags.LOGS)) {
            fellTree(stack, level, center, player);
        }
        return result;
    }

    private void fellTree(ItemStack stack, Level level, BlockPos center, ServerPlayer player) {
        // Walk the logs connected to the broken one (sides, edges and corners), never
        // below it, and collect them all BEFORE destroying anything so the walk
        // isn't affected by blocks being removed mid-loop.
        List<BlockPos> targets = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        // Seeding seen with the start keeps the already broken block out of targets.
        seen.add(center);
        open.add(center);
        while (!open.isEmpty()) {
            BlockPos from = open.poll();
            for (int dx = -1; dx <= 1; dx++) {
                // dy runs only 0 to 1, so the walk never steps down and nothing below the broken
                // log is reached.
                for (int dy = 0; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos bp = from.offset(dx, dy, dz);
                        if (Math.abs(bp.getX() - center.getX()) > reach) continue;
                        if (Math.abs(bp.getZ() - center.getZ()) > reach) continue;
                        // Out-of-bound spots are skipped before this, so each in-bound spot is
                        // tested once, log or not, and queued at most once.
                        if (!seen.add(bp)) continue;
                        if (!level.getBlockState(bp).is(BlockTags.LOGS)) continue;
                        targets.add(bp);
                        open.add(bp);
                    }
                }
            }
        }

        for (BlockPos bp : targets) {
            if (stack.isEmpty()) break;
            if (!level.mayInteract(player, bp)) continue;
            level.destroyBlock(bp, true, player);
            stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        }
    }
}
