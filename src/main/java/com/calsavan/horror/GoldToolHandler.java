/*
 * Reacts to each player attack by checking the item in the main hand against two fixed groups of
 * five registered tools and giving the attacker a short buff for whichever group matches. Both
 * checks are identity comparisons against the registered item instances. The first group is tested
 * first in an if/else, so a swing never earns both rewards.
 */
package com.calsavan.horror;

import com.calsavan.CalsavanMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Player effects when attacking with golden tools and weapons.
 *
 * Goldiminion: Speed I for 5 seconds per hit.
 * Goldimite:   Strength I for 8 seconds + Willpower +2 per hit.
 */
public class GoldToolHandler {

    @SubscribeEvent
    public void onPlayerAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        Item item = player.getMainHandItem().getItem();
        if (isGoldiminion(item)) {
            // 100 ticks is five seconds, and amplifier 0 is level I. The flags make the effect
            // non-ambient with no particles, but its icon still shows.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 0, false, false, true));
        } else if (isGoldimite(item)) {
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 160, 0, false, false, true));
            // The Strength effect lasts 160 ticks, or eight seconds. The +2 Willpower needs a
            // ServerPlayer, so any other kind of Player gets only the Strength.
            if (player instanceof ServerPlayer sp) {
                WillpowerManager.addWillpower(sp, 2.0f);
            }
        }
    }

    private static boolean isGoldiminion(Item item) {
        return item == CalsavanMod.GOLDIMINION_SWORD.get()
            || item == CalsavanMod.GOLDIMINION_AXE.get()
            || item == CalsavanMod.GOLDIMINION_HOE.get()
            || item == CalsavanMod.GOLDIMINION_SHOVEL.get()
            || item == CalsavanMod.GOLDIMINION_PICKAXE.get();
    }

    private static boolean isGoldimite(Item item) {
        return item == CalsavanMod.GOLDIMITE_SWORD.get()
            || item == CalsavanMod.GOLDIMITE_AXE.get()
            || item == CalsavanMod.GOLDIMITE_HOE.get()
            || item == CalsavanMod.GOLDIMITE_SHOVEL.get()
            || item == CalsavanMod.GOLDIMITE_PICKAXE.get();
    }
}
