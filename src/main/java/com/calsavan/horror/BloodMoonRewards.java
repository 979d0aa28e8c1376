package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

/**
 * Grants bonus XP and loot during the Blood Moon event as an incentive
 * to engage with the horror. Players who dare to fight during the Blood Moon
 * are rewarded with double XP drops and bonus items.
 *
 * This creates a risk-reward tension: hide and stay safe, or fight and
 * earn rewards while draining your willpower.
 */
public class BloodMoonRewards {

    private static final ResourceKey<LootTable> BLOOD_MOON_BONUS =
            ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.fromNamespaceAndPath("calsavan", "gameplay/blood_moon_bonus"));

    /**
     * Mobs killed during the Blood Moon drop 2x XP to reward the bravery.
     */
    @SubscribeEvent
    public void onXPDrop(LivingExperienceDropEvent event) {
        if (!Config.darkDoubleXP) return;
        if (!BloodMoonManager.isBloodMoonActive()) return;
        // A null attacking player means no player is credited with the kill, so the XP is left
        // unchanged.
        if (event.getAttackingPlayer() == null) return;

        // Double the XP drop on Blood Moon kills
        int original = event.getDroppedExperience();
        // For example, 7 XP becomes 14.
        event.setDroppedExperience(original * 2);
        CalsavanMod.LOGGER.debug("[Calsavan] The Dark: doubled XP drop {} → {}", original, original * 2);
    }

    /**
     * Mobs killed by a player during the Blood Moon drop bonus items
     * from the blood_moon_bonus loot table.
     */
    @SubscribeEvent
    public void onMobDrops(LivingDropsEvent event) {
        if (!Config.darkBonusLoot) return;
        if (!BloodMoonManager.isBloodMoonActive()) return;
        // getEntity is the responsible entity, so a kill by a projectile a player shot also
        // counts.
        if (!(event.getSource().getEntity() instanceof ServerPlayer)) return;

        var entity = event.getEntity();
        // Drop events are collected on the server side, where the level is a ServerLevel.
        ServerLevel level = (ServerLevel) entity.level();

        // Roll the blood moon bonus loot table
        var lootTable = level.getServer().reloadableRegistries().getLootTable(BLOOD_MOON_BONUS);
        // An unknown key yields LootTable.EMPTY rather than null. The warning is logged on every
        // qualifying kill while the table is absent.
        if (lootTable == LootTable.EMPTY) {
            CalsavanMod.LOGGER.warn("[Calsavan] Blood Moon loot table missing!");
            return;
        }

        // The EMPTY parameter set gives the table no killer, position or victim, so table
        // conditions cannot depend on them.
        LootParams params = new LootParams.Builder(level)
                .create(LootContextParamSets.EMPTY);
        List<ItemStack> bonusItems = lootTable.getRandomItems(params);

        for (ItemStack stack : bonusItems) {
            if (stack.isEmpty()) continue;
            // Spawn the bonus item at the mob's death position
            ItemEntity itemEntity = new ItemEntity(
                    level,
                    entity.getX(),
                    entity.getY() + 0.5,
                    entity.getZ(),
                    stack
            );
            // Uses the same default pickup delay as normal drops.
            itemEntity.setDefaultPickUpDelay();
            // Added to the event's drop list rather than spawned directly, so the items drop with
            // the rest and other handlers see them.
            event.getDrops().add(itemEntity);
            CalsavanMod.LOGGER.debug("[Calsavan] Blood Moon bonus drop: {}", stack.getItem());
        }
    }
}
