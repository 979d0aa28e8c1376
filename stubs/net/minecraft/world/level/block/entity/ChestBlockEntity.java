// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public void setItem(int slot, ItemStack stack) {
        // Vanilla setItem first unpacks any pending loot table, which this stub does not.
        items[slot] = stack;
        setChanged();
    }
}
