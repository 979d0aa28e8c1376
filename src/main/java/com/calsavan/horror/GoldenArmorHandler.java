package com.calsavan.horror;

import com.calsavan.CalsavanMod;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

/**
 * Golden armour pieces and full sets, in three tiers: vanilla gold, Goldiminion, Goldimite.
 *
 * What the armour does lives with the systems it feeds:
 *   - WillpowerManager restores willpower per piece worn (Config's per-piece rates).
 *   - HorrorEventManager runs its event timer faster for a full set (tier 1 or 2).
 *   - GoldenCurseHandler starts the Pale Man countdown for a full Goldiminion/Goldimite set.
 * This handler only answers what is worn, and logs a player's full-set tier when their armour changes.
 */
public class GoldenArmorHandler {

    @SubscribeEvent
    public void onArmorChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!event.getSlot().isArmor()) return;
        CalsavanMod.LOGGER.debug("[Calsavan] {} changed armor — full golden set tier {}",
            player.getName().getString(), getFullSetTierIndex(player));
    }

    // ── Pieces ───────────────────────────────────────────────────────────────

    public static boolean isVanillaGold(Item item) {
        return item == Items.GOLDEN_HELMET
            || item == Items.GOLDEN_CHESTPLATE
            || item == Items.GOLDEN_LEGGINGS
            || item == Items.GOLDEN_BOOTS;
    }

    public static boolean isGoldiminion(Item item) {
        return item == CalsavanMod.GOLDIMINION_HELMET.get()
            || item == CalsavanMod.GOLDIMINION_CHESTPLATE.get()
            || item == CalsavanMod.GOLDIMINION_LEGGINGS.get()
            || item == CalsavanMod.GOLDIMINION_BOOTS.get();
    }

    public static boolean isGoldimite(Item item) {
        return item == CalsavanMod.GOLDIMITE_HELMET.get()
            || item == CalsavanMod.GOLDIMITE_CHESTPLATE.get()
            || item == CalsavanMod.GOLDIMITE_LEGGINGS.get()
            || item == CalsavanMod.GOLDIMITE_BOOTS.get();
    }

    // ── Full sets ────────────────────────────────────────────────────────────

    public static boolean hasFullGoldiminion(ServerPlayer player) {
        return isFullSet(player, GoldenArmorHandler::isGoldiminion);
    }

    public static boolean hasFullGoldimite(ServerPlayer player) {
        return isFullSet(player, GoldenArmorHandler::isGoldimite);
    }

    /** 0 = no full set, 1 = full Goldiminion, 2 = full Goldimite. */
    public static int getFullSetTierIndex(ServerPlayer player) {
        if (hasFullGoldimite(player)) return 2;
        if (hasFullGoldiminion(player)) return 1;
        return 0;
    }

    /** True when all four armour slots hold a piece of the tier. */
    private static boolean isFullSet(ServerPlayer player, Predicate<Item> tier) {
        for (ItemStack stack : player.getArmorSlots()) {
            if (!tier.test(stack.getItem())) return false;
        }
        return true;
    }
}
