// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A button: pressing it powers it for a while. */
public class ButtonBlock extends FaceAttachedHorizontalDirectionalBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    private final int ticksToStayPressed;

    public ButtonBlock(int ticksToStayPressed, Properties properties) {
        super(properties.with(POWERED, false));
        this.ticksToStayPressed = ticksToStayPressed;
    }

    @Override
    public boolean useWithoutItem(BlockState state, Level level, BlockPos pos, Player player) {
        if (state.getValue(POWERED)) return true;
        // Pressing here only sets POWERED and schedules the release, whereas vanilla also plays
        // the press sound and emits a game event.
        level.setBlock(pos, state.setValue(POWERED, true), UPDATE_ALL);
        if (level instanceof ServerLevel sl) sl.scheduleTick(pos, this, ticksToStayPressed);
        return true;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos) {
        if (state.getValue(POWERED)) level.setBlock(pos, state.setValue(POWERED, false), UPDATE_ALL);
    }
}
