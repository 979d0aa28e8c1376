// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SignText getFrontText() {
        return frontText;
    }

    public boolean setText(SignText text, boolean front) {
        // Back-side text is dropped here, whereas vanilla keeps a back SignText.
        if (front) frontText = text;
        setChanged();
        return true;
    }
}
