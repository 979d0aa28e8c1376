// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_HOE, properties);
    }

    /** Tills the clicked block when there is air above it: grass and dirt become farmland, coarse dirt dirt. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Block block = level.getBlockState(pos).getBlock();
        BlockState tilled;
        // Minecraft also tills dirt paths into farmland and rooted dirt into dirt, which drops
        // hanging roots; this stub handles neither.
        if (block == Blocks.GRASS_BLOCK || block == Blocks.DIRT) {
            tilled = Blocks.FARMLAND.defaultBlockState();
        } else if (block == Blocks.COARSE_DIRT) {
            tilled = Blocks.DIRT.defaultBlockState();
        } else {
            return InteractionResult.PASS;
        }
        if (context.getClickedFace() == Direction.DOWN || !level.getBlockState(pos.above()).isAir()) {
            return InteractionResult.PASS;
        }
        Player player = context.getPlayer();
        level.playSound(player, pos, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 1.0F, 1.0F);
        if (!level.isClientSide) {
            level.setBlock(pos, tilled, 11);
            if (player != null) {
                context.getItemInHand().hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            }
        }
        // Minecraft gives CONSUME on the server side instead.
        return InteractionResult.SUCCESS;
    }
}
