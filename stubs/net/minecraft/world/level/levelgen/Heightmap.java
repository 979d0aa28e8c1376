// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block counts for this heightmap. */
        public boolean isOpaque(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE -> !state.isAir();
                // Minecraft also counts blocks holding fluid, here and below.
                case MOTION_BLOCKING -> state.blocksMotion();
                case MOTION_BLOCKING_NO_LEAVES -> state.blocksMotion() && !state.is(BlockTags.LEAVES);
            };
        }
    }
}
