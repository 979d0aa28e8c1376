// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A right-click with an item on a block: who, with which hand, where. */
public class UseOnContext {
    private final Player player;
    private final BlockHitResult hitResult;
    private final Level level;
    private final ItemStack itemStack;

    /**
     * Uses the hand only to fetch the held item and does not keep it, unlike Minecraft's
     * UseOnContext, which also returns it from getHand.
     */
    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this.player = player;
        this.hitResult = hitResult;
        this.level = player.level();
        this.itemStack = player.getItemInHand(hand);
    }

    public BlockPos getClickedPos() {
        return hitResult.getBlockPos();
    }

    public Direction getClickedFace() {
        return hitResult.getDirection();
    }

    public ItemStack getItemInHand() {
        return itemStack;
    }

    public Player getPlayer() {
        return player;
    }

    public Level getLevel() {
        return level;
    }
}
