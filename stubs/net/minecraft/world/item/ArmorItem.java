// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;

/** A piece of armour of a material, worn in the slot of its type. */
public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    private final Type type;

    /**
     * No armour attribute modifiers are made from the material in this stub, unlike Minecraft.
     */
    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Holder<ArmorMaterial> getMaterial() {
        return material;
    }

    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    public int getDefense() {
        return material.value().getDefense(type);
    }

    public enum Type {
        /**
         * Minecraft also has a BODY type for animal armour, which this stub lacks.
         */
        HELMET(EquipmentSlot.HEAD, 11, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        BOOTS(EquipmentSlot.FEET, 13, "boots");

        private final EquipmentSlot slot;
        private final int unitDurability;
        private final String name;

        Type(EquipmentSlot slot, int unitDurability, String name) {
            this.slot = slot;
            this.unitDurability = unitDurability;
            this.name = name;
        }

        public int getDurability(int multiplier) {
            return unitDurability * multiplier;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

    }
}
