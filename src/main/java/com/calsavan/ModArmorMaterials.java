/*
 * Registers two armor materials in a deferred register, each built lazily by a supplier when
 * registration runs. Both use the gold equip sound, are repaired with their matching ingot, and
 * name one texture layer under the mod namespace.
 */
package com.calsavan;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModArmorMaterials {
    private ModArmorMaterials() {}

    /**
     * Entries are supplied lazily, so each holder can only be resolved after this register has
     * run.
     */
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
        DeferredRegister.create(Registries.ARMOR_MATERIAL, "calsavan");

    public static final int GOLDIMINION_DURABILITY = 27;
    public static final int GOLDIMITE_DURABILITY   = 48;

    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> GOLDIMINION =
        ARMOR_MATERIALS.register("goldiminion", () -> new ArmorMaterial(
            Util.make(new EnumMap<>(ArmorItem.Type.class), m -> {
                // Goldiminion defense per slot adds up to 19 for a full set, with enchantability
                // 25.
                m.put(ArmorItem.Type.BOOTS,      3);
                m.put(ArmorItem.Type.LEGGINGS,   6);
                m.put(ArmorItem.Type.CHESTPLATE, 7);
                m.put(ArmorItem.Type.HELMET,     3);
            }),
            25,
            SoundEvents.ARMOR_EQUIP_GOLD,
            () -> Ingredient.of(CalsavanMod.GOLDIMINION_INGOT.get()),
            List.of(new ArmorMaterial.Layer(
                ResourceLocation.fromNamespaceAndPath("calsavan", "goldiminion"))),
            1.0F,   // toughness
            0.0F    // knockback resistance
        ));

    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> GOLDIMITE =
        ARMOR_MATERIALS.register("goldimite", () -> new ArmorMaterial(
            Util.make(new EnumMap<>(ArmorItem.Type.class), m -> {
                // Goldimite defense adds up to 23 for a full set (3+7+9+4), with enchantability
                // 30, toughness 2 and 5% knockback resistance.
                m.put(ArmorItem.Type.BOOTS,      3);
                m.put(ArmorItem.Type.LEGGINGS,   7);
                m.put(ArmorItem.Type.CHESTPLATE, 9);
                m.put(ArmorItem.Type.HELMET,     4);
            }),
            30,
            SoundEvents.ARMOR_EQUIP_GOLD,
            () -> Ingredient.of(CalsavanMod.GOLDIMITE_INGOT.get()),
            List.of(new ArmorMaterial.Layer(
                ResourceLocation.fromNamespaceAndPath("calsavan", "goldimite"))),
            2.0F,   // toughness
            0.05F   // small knockback resistance
        ));
}
