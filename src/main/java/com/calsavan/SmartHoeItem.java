/*
 * Makes a hoe till the blocks around the clicked one as well. useOn records the clicked block's
 * state and lets the vanilla hoe act. If that use went through on the server, tillArea copies the
 * block's new state onto each neighbour that was the same block, has air above and may be
 * interacted with, at one durability per block.
 */
package com.calsavan;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SmartHoeItem extends HoeItem {

    private final int radius;

    public SmartHoeItem(Tier tier, boolean wide, Item.Properties props) {
        super(tier, props);
        // Half-width of the square: 1 gives 3×3 (8 neighbours), 2 gives 5×5 (24).
        this.radius = wide ? 2 : 1;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos center = context.getClickedPos();
        // Read before super.useOn changes the block, so neighbours are matched against what the
        // clicked block was, not what it became.
        BlockState before = level.getBlockState(center);

        InteractionResult result = super.useOn(context);
        if (result.consumesAction() && !level.isClientSide && context.getPlayer() instanceof ServerPlayer player) {
            tillArea(context.getItemInHand(), level, center, before, level.getBlockState(center), player);
        }
        return result;
    }

    private void tillArea(ItemStack stack, Level level, BlockPos center, BlockState from, BlockState tilled, ServerPlayer player) {
        // The square around the tilled block, on its level: every block of the same kind
        // the target was, with room above it, becomes what the target became.
        for (int i = -radius; i <= radius; i++) {
            for (int j = -radius; j <= radius; j++) {
                if (i == 0 && j == 0) continue;
                // Checked before each block, so once hurtAndBreak has broken the hoe the rest of
                // the square is left alone.
                if (stack.isEmpty()) return;
                BlockPos bp = center.offset(i, 0, j);
                if (!level.getBlockState(bp).is(from.getBlock())) continue;
                if (!level.getBlockState(bp.above()).isAir()) continue;
                if (!level.mayInteract(player, bp)) continue;
                level.setBlock(bp, tilled, 3);
                stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            }
        }
    }
}
