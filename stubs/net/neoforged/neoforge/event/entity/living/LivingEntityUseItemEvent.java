// Stand-in for NeoForge 21.1 LivingEntityUseItemEvent: only what the calsavan mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

// Fired while an entity uses an item (eating, drinking); Finish when the use completes.
public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item) {
        super(entity);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public static class Finish extends LivingEntityUseItemEvent {
        private ItemStack result;

        public Finish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
            super(entity, item);
            this.result = result;
        }

        public ItemStack getResultStack() {
            return result;
        }

    }
}
