// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept with a block at one position. */
public class BlockEntity {
    public BlockEntity(BlockPos pos, BlockState state) {
    }

    public void setChanged() {
    }
}
