// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.RegistryManager;

/** The vanilla armour materials that the vanilla armour in Items is made of. */
public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = register("leather", 1, 2, 3, 1, 15,
        SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(Items.LEATHER));
    public static final Holder<ArmorMaterial> GOLD = register("gold", 1, 3, 5, 2, 25,
        SoundEvents.ARMOR_EQUIP_GOLD, () -> Ingredient.of(Items.GOLD_INGOT));

    private static Holder<ArmorMaterial> register(String name, int boots, int leggings, int chestplate, int helmet,
                                                  int enchantmentValue, Holder<SoundEvent> equipSound,
                                                  Supplier<Ingredient> repair) {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.BOOTS, boots);
        defense.put(ArmorItem.Type.LEGGINGS, leggings);
        defense.put(ArmorItem.Type.CHESTPLATE, chestplate);
        defense.put(ArmorItem.Type.HELMET, helmet);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // Each material gets one layer in this stub; Minecraft gives leather a second, overlay
        // layer for dyed armour.
        return RegistryManager.get(Registries.ARMOR_MATERIAL).register(id, new ArmorMaterial(defense,
            enchantmentValue, equipSound, repair, List.of(new ArmorMaterial.Layer(id)), 0.0F, 0.0F));
    }
}
