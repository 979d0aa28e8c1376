// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept with a block at one position. */
public class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    /** Host side: the block at this position changed state but kept its block entity. */
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public void setChanged() {
    }
}
