// Stand-in for Minecraft 1.21.1 ItemEntity: only what the calsavan mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

// A dropped stack: falls, can be picked up by a touching player once its delay is over,
// and despawns after 6000 ticks.
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(random.nextFloat() * 360.0F);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        applyGravityAndMove();
        if (!level().isClientSide && ++age >= LIFETIME) discard();
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide || pickupDelay > 0 || isRemoved() || item.isEmpty()) return;
        // The Pre event's outcome is ignored, unlike NeoForge, where a listener can deny or force
        // the pickup.
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player));
        ItemStack before = item.copy();
        int count = item.getCount();
        if (player.getInventory().add(item)) {
            // add() takes what fits; the rest stays on the ground.
        }
        if (item.getCount() != count || item.isEmpty()) {
            NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, before));
            if (item.isEmpty()) discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The stack itself is not saved, unlike Minecraft, which writes it under Item, so a loaded
        // entity here holds ItemStack.EMPTY and is discarded on its first tick.
        tag.putInt("Age", age);
        tag.putInt("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Age")) age = tag.getInt("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getInt("PickupDelay");
    }
}
