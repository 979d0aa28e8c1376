// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * A player's inventory: slots 0-35 (0-8 the hotbar), 36-39 armour (feet, legs, chest, head),
 * 40 the offhand, and the selected hotbar slot.
 */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;

    public final List<ItemStack> items = filled(INVENTORY_SIZE);
    public final List<ItemStack> armor = filled(4);
    public final List<ItemStack> offhand = filled(1);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    private static List<ItemStack> filled(int size) {
        ItemStack[] slots = new ItemStack[size];
        Arrays.fill(slots, ItemStack.EMPTY);
        return Arrays.asList(slots);
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    private List<ItemStack> compartment(int slot) {
        if (slot < items.size()) return items;
        if (slot < items.size() + armor.size()) return armor;
        return offhand;
    }

    private int indexIn(int slot) {
        if (slot < items.size()) return slot;
        if (slot < items.size() + armor.size()) return slot - items.size();
        return slot - items.size() - armor.size();
    }

    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return compartment(slot).get(indexIn(slot));
    }

    public void setItem(int slot, ItemStack stack) {
        compartment(slot).set(indexIn(slot), stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    /**
     * Puts the stack into the inventory: first onto stacks of the same item, then into free slots.
     * What fits is taken out of the given stack; true when anything was taken.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        if (stack.isStackable()) {
            if (isHotbarSlot(selected)) {
                mergeInto(selected, stack);
            }
            for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
                mergeInto(i, stack);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) break;
            int n = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.copyWithCount(n));
            stack.shrink(n);
        }
        return stack.getCount() < before;
    }

    private void mergeInto(int slot, ItemStack stack) {
        ItemStack there = items.get(slot);
        if (there.isEmpty() || !ItemStack.isSameItemSameComponents(there, stack)) return;
        int room = there.getMaxStackSize() - there.getCount();
        if (room <= 0) return;
        int n = Math.min(room, stack.getCount());
        there.grow(n);
        stack.shrink(n);
    }

    /** Ticks every stack in the inventory (Item.inventoryTick), the selected one marked as such. */
    public void tick() {
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                stack.inventoryTick(player.level(), player, i, selected == i);
            }
        }
        for (int i = 0; i < armor.size(); i++) {
            ItemStack stack = armor.get(i);
            if (!stack.isEmpty()) {
                stack.inventoryTick(player.level(), player, i, false);
            }
        }
        ItemStack off = offhand.get(0);
        if (!off.isEmpty()) {
            off.inventoryTick(player.level(), player, 0, false);
        }
    }

    /** Takes every stack out of the inventory (a dead player's items fall to the ground). */
    public List<ItemStack> removeAllItems() {
        List<ItemStack> all = new ArrayList<>();
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) {
                all.add(stack);
                setItem(i, ItemStack.EMPTY);
            }
        }
        return all;
    }
}
