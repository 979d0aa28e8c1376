// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** A player touches an item entity: Pre before anything is taken, Post after. */
public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;

    protected ItemEntityPickupEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public static class Pre extends ItemEntityPickupEvent {
        public Pre(Player player) {
            super(player);
        }
    }

    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack originalStack;

        public Post(Player player, ItemStack originalStack) {
            super(player);
            this.originalStack = originalStack;
        }

        /** A copy of the stack as it was before the player took from it. */
        public ItemStack getOriginalStack() {
            return originalStack.copy();
        }
    }
}
