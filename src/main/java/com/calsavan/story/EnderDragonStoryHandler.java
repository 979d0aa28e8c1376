package com.calsavan.story;

import com.calsavan.CalsavanMod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Advances the story when specific boss-defeat conditions are met.
 *
 * Two paths:
 *  - Wither kill (or crafting the Goldimite Ingot)
 *  - Ender Dragon kill
 */
public class EnderDragonStoryHandler {

    /**
     * Crafting the Goldimite Ingot counts the same as killing the Wither.
     */
    @SubscribeEvent
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // is() compares only the item type. Every crafting of the ingot calls onWitherKilled
        // again.
        if (event.getCrafting().is(CalsavanMod.GOLDIMITE_INGOT.get())) {
            StoryProgressManager.onWitherKilled(player);
        }
    }

    @SubscribeEvent
    public void onEntityDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Only server-side deaths are handled, which makes the ServerLevel casts below valid.
        if (entity.level().isClientSide()) return;

        if (entity instanceof EnderDragon dragon) {
            ServerLevel level = (ServerLevel) dragon.level();
            // A dragon death advances the story for the level, whoever or whatever killed it.
            StoryProgressManager.onEnderDragonKilled(level);

        } else if (entity instanceof WitherBoss wither) {
            // Only a ServerPlayer as the last mob to hurt the Wither gets sole credit. Any other
            // last attacker, or none, falls through to the area credit.
            if (wither.getLastHurtByMob() instanceof ServerPlayer killer) {
                StoryProgressManager.onWitherKilled(killer);
            } else {
                // No player killer: credit every player within 64 blocks.
                ServerLevel level = (ServerLevel) wither.level();
                for (ServerPlayer player : level.players()) {
                    // 64 * 64 = 4096 compares squared distance, which avoids a square root. Only
                    // players in the Wither's own level are checked.
                    if (player.distanceToSqr(wither) < 64 * 64) {
                        StoryProgressManager.onWitherKilled(player);
                    }
                }
            }
        }
    }
}
