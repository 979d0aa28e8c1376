/*
 * Applies bonuses when a server player finishes using one of five foods: three built-in golden
 * foods and two registered by the mod. Each match adds extra saturation, a Luck effect, Willpower
 * and a debug log line. Some foods also give Night Vision. Matching is by item identity, and
 * anything else is ignored.
 */
package com.calsavan.horror;

import com.calsavan.CalsavanMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * Golden food items provide Courage buffs (Luck), extra saturation and Willpower.
 * Apples and stew also grant Night Vision.
 */
public class GoldenFoodHandler {

    @SubscribeEvent
    public void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        // Only ServerPlayer instances get bonuses. Other living entities and non-server players
        // return here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        Item item = event.getItem().getItem();

        // The branches are exclusive, so one finished item gets exactly one bonus set.
        if (item == Items.GOLDEN_CARROT) {
            // The bonus is added to the player's current saturation level through setSaturation,
            // not through the normal eating path.
            player.getFoodData().setSaturation(player.getFoodData().getSaturationLevel() + 6.0f);
            // Courage I — 2 minutes
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 2400, 0, false, true, true));
            // The Luck effect is non-ambient and shows both particles and an icon. Its duration is
            // in ticks, at 20 per second, so 2400 is two minutes.
            WillpowerManager.addWillpower(player, 10f);
            CalsavanMod.LOGGER.debug("[Calsavan] Golden carrot eaten by {} — Courage I, +6 sat, +10 willpower",
                player.getName().getString());

        } else if (item == Items.GOLDEN_APPLE) {
            player.getFoodData().setSaturation(player.getFoodData().getSaturationLevel() + 10.0f);
            // Courage I — 4 minutes
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 4800, 0, false, true, true));
            // Night vision — 60 seconds
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1200, 0, false, true, true));
            WillpowerManager.addWillpower(player, 20f);
            CalsavanMod.LOGGER.debug("[Calsavan] Golden apple eaten by {} — Courage I, +10 sat, +20 willpower",
                player.getName().getString());

        } else if (item == Items.ENCHANTED_GOLDEN_APPLE) {
            player.getFoodData().setSaturation(player.getFoodData().getSaturationLevel() + 20.0f);
            // Courage II — 8 minutes
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 9600, 1, false, true, true));
            // Night vision — 3 minutes
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0, false, true, true));
            WillpowerManager.addWillpower(player, 30f);
            CalsavanMod.LOGGER.debug("[Calsavan] Enchanted golden apple eaten by {} — Courage II, +20 sat, +30 willpower",
                player.getName().getString());

        } else if (item == CalsavanMod.GOLDEN_BREAD.get()) {
            player.getFoodData().setSaturation(player.getFoodData().getSaturationLevel() + 4.0f);
            // Courage I — 90 seconds
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 1800, 0, false, true, true));
            WillpowerManager.addWillpower(player, 8f);
            CalsavanMod.LOGGER.debug("[Calsavan] Golden bread eaten by {} — Courage I (90s), +4 sat, +8 willpower",
                player.getName().getString());

        } else if (item == CalsavanMod.GOLDEN_STEW.get()) {
            // The stew gives 12 saturation, which is less than the enchanted apple's 20, but its
            // Luck lasts 6000 ticks, the second longest of the five foods.
            player.getFoodData().setSaturation(player.getFoodData().getSaturationLevel() + 12.0f);
            // Courage I — 5 minutes
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 6000, 0, false, true, true));
            // Night vision — 2 minutes
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 2400, 0, false, true, true));
            WillpowerManager.addWillpower(player, 25f);
            CalsavanMod.LOGGER.debug("[Calsavan] Golden stew eaten by {} — Courage I (5min), NV (2min), +12 sat, +25 willpower",
                player.getName().getString());
        }
    }
}
