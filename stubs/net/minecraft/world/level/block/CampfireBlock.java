// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public CampfireBlock(Properties properties) {
        // Only LIT and facing are set here, although vanilla campfires also have SIGNAL_FIRE and
        // WATERLOGGED.
        super(properties.with(LIT, true).with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }
}
