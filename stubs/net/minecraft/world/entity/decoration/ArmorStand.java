// Stand-in for Minecraft 1.21.1 ArmorStand: only what the calsavan mod calls.
package net.minecraft.world.entity.decoration;

import java.util.Arrays;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final ItemStack[] armorItems = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return Arrays.asList(armorItems);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot.isArmor() ? armorItems[slot.getIndex()] : handItems[slot.getIndex()];
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot.isArmor()) {
            armorItems[slot.getIndex()] = stack;
        } else {
            handItems[slot.getIndex()] = stack;
        }
    }
}
