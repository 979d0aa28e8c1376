// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    private final boolean openByHand;

    public DoorBlock(boolean openByHand, Properties properties) {
        // Vanilla doors also have HINGE and POWERED properties, which are not added here.
        super(properties.with(FACING, Direction.NORTH).with(OPEN, false).with(HALF, DoubleBlockHalf.LOWER));
        this.openByHand = openByHand;
    }

    /** Opens or closes both halves of the door. */
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        // No open or close sound and no game event happen here, although vanilla setOpen produces
        // both.
        level.setBlock(pos, state.setValue(OPEN, open), UPDATE_ALL);
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState otherState = level.getBlockState(other);
        if (otherState.is(this)) level.setBlock(other, otherState.setValue(OPEN, open), UPDATE_ALL);
    }

    @Override
    public boolean useWithoutItem(BlockState state, Level level, BlockPos pos, Player player) {
        if (!openByHand) return false;
        setOpen(player, level, state, pos, !state.getValue(OPEN));
        return true;
    }
}
