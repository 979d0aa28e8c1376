/*
 * Defines two tool tiers as anonymous Tier implementations that supply durability, speed, damage
 * bonus, harvest limits, enchantability and repair item. The repair ingredient is built on each
 * call, so the ingot holder is resolved only then.
 */
package com.calsavan;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * Custom tool tiers for the Calsavan mod.
 */
public final class ModToolTiers {
    private ModToolTiers() {}

    public static final Tier GOLDIMINION = new Tier() {
        // Number of uses before the tool breaks; the area tools also spend one of these per extra
        // block they destroy.
        @Override public int getUses()                         { return 800; }
        @Override public float getSpeed()                      { return 8.0f; }
        @Override public float getAttackDamageBonus()          { return 3.0f; }
        // Blocks in this tag drop nothing when mined, so this tier harvests the same blocks an
        // iron tool can.
        @Override public TagKey<Block> getIncorrectBlocksForDrops()
                                                               { return BlockTags.INCORRECT_FOR_IRON_TOOL; }
        @Override public int getEnchantmentValue()             { return 25; }
        // Only resolves correctly once the ingot item has been registered.
        @Override public Ingredient getRepairIngredient()      { return Ingredient.of(CalsavanMod.GOLDIMINION_INGOT.get()); }
    };

    public static final Tier GOLDIMITE = new Tier() {
        @Override public int getUses()                         { return 1800; }
        @Override public float getSpeed()                      { return 10.0f; }
        @Override public float getAttackDamageBonus()          { return 4.0f; }
        // Matches diamond harvesting: blocks in the diamond-incorrect tag, such as those needing
        // netherite, drop nothing.
        @Override public TagKey<Block> getIncorrectBlocksForDrops()
                                                               { return BlockTags.INCORRECT_FOR_DIAMOND_TOOL; }
        @Override public int getEnchantmentValue()             { return 30; }
        @Override public Ingredient getRepairIngredient()      { return Ingredient.of(CalsavanMod.GOLDIMITE_INGOT.get()); }
    };
}
