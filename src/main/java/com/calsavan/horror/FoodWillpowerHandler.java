/*
 * Adjusts a player's willpower from four kinds of events: finishing eating an item, taking damage,
 * dying, and killing another entity. Each listener first checks that the relevant entity is a
 * server-side player, then changes willpower through WillpowerManager. Food is sorted by checking
 * membership in three item sets. Cooked food also feeds CompassionStreakHandler, while raw and
 * poisonous food also remove hunger points. The player's own death clears any ShadowMaze and
 * ShadowHunter state before WillpowerManager.onDeath runs.
 */
package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

public class FoodWillpowerHandler {

    // ── Willpower values sourced from Config ──────────────────────────
    private static float COOKED_RESTORE()      { return Config.cookedFoodWillpower; }
    /**
     * These getters read Config on every call instead of copying it into a constant, so each event
     * uses whatever values Config holds at that moment.
     */
    private static float RAW_DRAIN()           { return Config.rawFoodDrain; }
    private static float POISON_DRAIN()        { return Config.poisonFoodDrain; }
    /**
     * Subtracted from the current food level on top of what eating did, and never allowed to go
     * below zero.
     */
    private static final int   RAW_FOOD_PENALTY      = 2;   // hunger points removed from raw food
    private static final int   POISON_FOOD_PENALTY   = 3;

    /**
     * Fraction of final damage turned into willpower drain; see onDamage for the minimum.
     */
    private static final float DAMAGE_WILLPOWER_SCALE = 0.5f;

    // ── Willpower values ──────────────────────────────────────────────
    private static final float KILL_PASSIVE_DRAIN     = 3.0f;
    /**
     * Villagers are checked before the Mob category rules, so this is the only cost for killing
     * one.
     */
    private static final float KILL_VILLAGER_DRAIN    = 8.0f;
    private static final float KILL_HOSTILE_RESTORE   = 1.5f;

    // Cooked foods -- restore willpower
    private static final Set<Item> COOKED_FOODS = Set.of(
        Items.COOKED_BEEF,
        Items.COOKED_PORKCHOP,
        Items.COOKED_CHICKEN,
        Items.COOKED_MUTTON,
        Items.COOKED_COD,
        Items.COOKED_SALMON,
        Items.COOKED_RABBIT,
        Items.BAKED_POTATO,
        Items.BREAD,
        Items.BEETROOT_SOUP,
        Items.MUSHROOM_STEW,
        Items.RABBIT_STEW,
        Items.PUMPKIN_PIE,
        Items.COOKIE,
        Items.DRIED_KELP
    );

    // Raw meats -- drain willpower
    private static final Set<Item> RAW_FOODS = Set.of(
        Items.BEEF,
        Items.PORKCHOP,
        Items.CHICKEN,
        Items.MUTTON,
        Items.COD,
        Items.SALMON,
        Items.RABBIT
    );

    /**
     * An item appears in at most one of the three sets, because the if/else chain stops at the
     * first set that contains it.
     */
    private static final Set<Item> POISON_FOODS = Set.of(
        Items.SPIDER_EYE,
        Items.POISONOUS_POTATO,
        Items.ROTTEN_FLESH,
        Items.PUFFERFISH
    );

    // ── Item use finished ─────────────────────────────────────────────

    @SubscribeEvent
    public void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs for any item that has food properties, golden items included, before the
        // golden-item return below.
        if (event.getItem().getFoodProperties(player) != null) WillpowerManager.onEat(player);
        Item item = event.getItem().getItem();
        // Golden foods still reach onEat above but get no cooked, raw or poison effect.
        if (item == Items.GOLDEN_CARROT || item == Items.GOLDEN_APPLE
                || item == Items.ENCHANTED_GOLDEN_APPLE
                || item == com.calsavan.CalsavanMod.GOLDEN_BREAD.get()
                || item == com.calsavan.CalsavanMod.GOLDEN_STEW.get()) return;

        if (COOKED_FOODS.contains(item)) {
            WillpowerManager.addWillpower(player, COOKED_RESTORE());
            // Each cooked meal adds one to the persisted care streak. At streaks of 3, 5, 10 and
            // 20 that call also shows a message and gives extra willpower.
            CompassionStreakHandler.recordAct(
                player, CompassionStreakHandler.Act.EAT_WELL);
            CalsavanMod.LOGGER.debug(
                "[Calsavan] {} ate cooked food — +{} willpower",
                player.getName().getString(), COOKED_RESTORE());

        } else if (POISON_FOODS.contains(item)) {
            WillpowerManager.drainWillpower(player, POISON_DRAIN());
            // Remove extra hunger
            int food = player.getFoodData().getFoodLevel();
            // For example, a food level of 2 minus the penalty of 3 becomes max(0, -1) = 0.
            player.getFoodData().setFoodLevel(
                Math.max(0, food - POISON_FOOD_PENALTY));
            // The true flag sends the message to the action bar instead of chat.
            player.displayClientMessage(
                Component.literal("Your stomach churns. That was a mistake.")
                    .withStyle(ChatFormatting.DARK_GREEN,
                               ChatFormatting.ITALIC),
                true  // action bar
            );
            CalsavanMod.LOGGER.debug(
                "[Calsavan] {} ate poisonous food — -{} willpower, "
                + "-{} food", player.getName().getString(),
                POISON_DRAIN(), POISON_FOOD_PENALTY);

        } else if (RAW_FOODS.contains(item)) {
            WillpowerManager.drainWillpower(player, RAW_DRAIN());
            // Remove extra hunger points beyond normal
            int food = player.getFoodData().getFoodLevel();
            // For example, a food level of 5 becomes 3, and a level of 1 becomes 0.
            player.getFoodData().setFoodLevel(
                Math.max(0, food - RAW_FOOD_PENALTY));
            player.displayClientMessage(
                Component.literal(
                    "The raw meat doesn't sit well...")
                    .withStyle(ChatFormatting.RED,
                               ChatFormatting.ITALIC),
                true  // action bar
            );
            CalsavanMod.LOGGER.debug(
                "[Calsavan] {} ate raw food — -{} willpower, "
                + "-{} food", player.getName().getString(),
                RAW_DRAIN(), RAW_FOOD_PENALTY);
        }
    }

    // ── Damage taken ──────────────────────────────────────────────────

    @SubscribeEvent
    public void onDamage(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Uses the damage after reductions were applied, because this is the Post event.
        float damage = event.getNewDamage();

        // No willpower drain during the doppelganger boss fight
        if (DoppelgangerHandler.isBossFightActive(player)) return;

        // For example, 6 damage drains 3 willpower, while 1 damage gives 0.5, which is raised to
        // the floor of 1.
        float drain = Math.max(1f, damage * DAMAGE_WILLPOWER_SCALE);
        WillpowerManager.drainWillpower(player, drain);
    }

    // ── Death ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        // Other entities are ignored here; their deaths are handled by onMobKilled, which listens
        // to the same event.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Clean up maze and hunt state on death so it can't bleed into respawn.
        if (com.calsavan.horror.ShadowMaze.isInMaze(player)) {
            // The shadow hunt is only force-ended when the player was in the maze.
            com.calsavan.horror.ShadowMaze.cleanUp(
                player.getUUID(), player.serverLevel());
            com.calsavan.horror.ShadowHunter
                .forceEndHunt(player.getUUID());
        }
        WillpowerManager.onDeath(player);
    }

    // ── Kill someone ──────────────────────────────────────────────────

    @SubscribeEvent
    public void onMobKilled(LivingDeathEvent event) {
        // Skips the player's own death, which onDeath handles, so each death counts in only one of
        // the two listeners.
        if (event.getEntity() instanceof ServerPlayer) return;
        // getEntity is the entity responsible for the damage, such as the shooter of an arrow, so
        // indirect kills by a player also count.
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof ServerPlayer player)) return;

        Entity killed = event.getEntity();

        if (killed instanceof Villager) {
            WillpowerManager.drainWillpower(player, KILL_VILLAGER_DRAIN);
            player.displayClientMessage(
                Component.literal("What have you done...")
                    .withStyle(ChatFormatting.DARK_RED,
                               ChatFormatting.ITALIC),
                true);
            CalsavanMod.LOGGER.debug(
                "[Calsavan] {} killed a villager — -{} willpower",
                player.getName().getString(), KILL_VILLAGER_DRAIN);
            // Returning here stops a villager from also falling into the mob category checks
            // below.
            return;
        }

        if (killed instanceof Mob mob) {
            MobCategory category = mob.getType().getCategory();

            // Every passive category, on land or in water, costs the same amount.
            if (category == MobCategory.CREATURE
                || category == MobCategory.WATER_CREATURE
                || category == MobCategory.WATER_AMBIENT
                || category == MobCategory.AMBIENT) {
                WillpowerManager.drainWillpower(player, KILL_PASSIVE_DRAIN);
                CalsavanMod.LOGGER.debug(
                    "[Calsavan] {} killed passive mob — -{} willpower",
                    player.getName().getString(), KILL_PASSIVE_DRAIN);

            } else if (category == MobCategory.MONSTER) {
                WillpowerManager.addWillpower(player, KILL_HOSTILE_RESTORE);
                CalsavanMod.LOGGER.debug(
                    "[Calsavan] {} killed hostile mob — +{} willpower",
                    player.getName().getString(), KILL_HOSTILE_RESTORE);
            }
            // Other categories are ignored
        }
    }
}
