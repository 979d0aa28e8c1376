/*
 * Attaches Curios behaviour to three amulet items so that, while worn, they restore willpower
 * through WillpowerManager and keep status effects topped up. Each item's curioTick runs every
 * tick but acts only when the server's shared tick count is a multiple of 20 (willpower) or 40
 * (effects), so every wearer is served on the same ticks. Effects last BUFF_DURATION ticks, which
 * outlasts the 40-tick refresh gap and keeps them continuous while the amulet is worn. The
 * soul-bound amulet also adds health and jump-strength modifiers on equip and strips them, its
 * effects and any excess health on unequip.
 */
package com.calsavan.compat;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.horror.WillpowerManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Curios API integration. Registers three amulet tiers.
 * All buff/willpower logic applied via curioTick() — no custom events subscribed.
 */
public final class CuriosCompat {

    /**
     * Only static members are used, so the constructor is private and never called.
     */
    private CuriosCompat() {}

    // ─── Attribute modifier IDs ───
    private static final ResourceLocation SOUL_BOUND_HEALTH_ID =
            ResourceLocation.fromNamespaceAndPath("calsavan", "soul_bound_health");
    /**
     * Like the health id above, this fixed id lets onEquip detect a modifier it already added and
     * lets onUnequip remove exactly that modifier.
     */
    private static final ResourceLocation SOUL_BOUND_JUMP_ID =
            ResourceLocation.fromNamespaceAndPath("calsavan", "soul_bound_jump");
    // ─── Buff duration (ticks) — slightly longer than update interval to ensure coverage ───
    private static final int BUFF_DURATION = 65;

    /**
     * Each call binds its own anonymous ICurioItem to one item, so the three amulets behave
     * independently.
     */
    public static void init() {
        registerIronWard();
        registerAmuletOfTheWaking();
        registerSoulBoundAmulet();
        CalsavanMod.LOGGER.info("[Calsavan] Curios integration loaded — 3 amulet tiers registered");
    }

    // ═══ BASIC: Iron Ward — passive willpower regen, no buffs ═══

    private static void registerIronWard() {
        // The handler keeps no state of its own; all timing comes from the server tick count.
        CuriosApi.registerCurio(CalsavanMod.IRON_WARD.get(), new ICurioItem() {
            @Override
            public void curioTick(SlotContext ctx, ItemStack stack) {
                // Only server-side players are handled; any other wearer gets nothing.
                if (!(ctx.entity() instanceof ServerPlayer player)) return;
                if (player.level().isClientSide()) return;
                // Acting once per 20 ticks, about once a second at the normal tick rate, makes the
                // config value willpower per second: a restore of 2 gives 2 each second.
                if (player.getServer().getTickCount() % 20 != 0) return;
                WillpowerManager.addWillpower(player, Config.ironWardWpRestore);
            }

            @Override
            public boolean canEquip(SlotContext ctx, ItemStack stack) {
                // Only a slot whose identifier is exactly "necklace" accepts the item.
                return "necklace".equals(ctx.identifier());
            }
        });
    }

    // ═══ MEDIUM: Amulet of the Waking — willpower + Luck buff ═══

    private static void registerAmuletOfTheWaking() {
        CuriosApi.registerCurio(CalsavanMod.AMULET_OF_THE_WAKING.get(), new ICurioItem() {
            @Override
            public void curioTick(SlotContext ctx, ItemStack stack) {
                if (!(ctx.entity() instanceof ServerPlayer player)) return;
                if (player.level().isClientSide()) return;
                long tick = player.getServer().getTickCount();

                // Passive willpower regen
                if (tick % 20 == 0) {
                    WillpowerManager.addWillpower(player, Config.wakingAmuletWpRestore);
                }

                // Luck buff refresh every 40 ticks (~2s) — lasts 65 ticks (~3.25s)
                if (tick % 40 == 0) {
                    // On tick 40 both checks pass, so willpower and Luck refresh together, while
                    // tick 60 restores willpower only. Luck I (amplifier 0) is ambient, with
                    // particles hidden and the icon shown.
                    player.addEffect(new MobEffectInstance(MobEffects.LUCK, BUFF_DURATION, 0,
                            true, false, true));
                }
            }

            @Override
            public boolean canEquip(SlotContext ctx, ItemStack stack) {
                return "necklace".equals(ctx.identifier());
            }
        });
    }

    // ═══ Soul-Bound Amulet — HP boost + jump boost + effects ═══

    private static void registerSoulBoundAmulet() {
        CuriosApi.registerCurio(CalsavanMod.SOUL_BOUND_AMULET.get(), new ICurioItem() {
            @Override
            public void curioTick(SlotContext ctx, ItemStack stack) {
                if (!(ctx.entity() instanceof ServerPlayer player)) return;
                if (player.level().isClientSide()) return;
                long tick = player.getServer().getTickCount();

                // Passive willpower regen
                if (tick % 20 == 0) {
                    WillpowerManager.addWillpower(player, Config.soulBoundWpRestore);
                }

                // Effect refresh every 40 ticks (~2s), slightly longer duration for safety
                if (tick % 40 == 0) {
                    // Re-adding the effect every 40 ticks resets its remaining time to 65, so it
                    // never drops below 25 ticks before the next refresh.
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,
                            BUFF_DURATION, 0, true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
                            BUFF_DURATION, 0, true, false, true));
                    // Damage reduction: Resistance II
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                            BUFF_DURATION, 1, true, false, true));
                    // Remove Wither if somehow applied
                    if (player.hasEffect(MobEffects.WITHER)) {
                        // Wither is checked only on refresh ticks, so it can act for up to 39
                        // ticks before being cleared.
                        player.removeEffect(MobEffects.WITHER);
                    }

                    // Jump Boost via effect (no particles) — amplifier 3 = Level 4
                    player.addEffect(new MobEffectInstance(MobEffects.JUMP,
                            BUFF_DURATION, 3, true, false, true));
                }
            }

            @Override
            public void onEquip(SlotContext ctx, ItemStack prevStack, ItemStack stack) {
                if (!(ctx.entity() instanceof ServerPlayer player)) return;
                if (player.level().isClientSide()) return;
                // Flat +20 max health (10 hearts) and +0.5 jump strength attribute
                var attr = player.getAttribute(Attributes.MAX_HEALTH);
                // Adding only when the id is absent keeps a second equip from stacking another +20
                // max health.
                if (attr != null && attr.getModifier(SOUL_BOUND_HEALTH_ID) == null) {
                    attr.addPermanentModifier(new AttributeModifier(
                            SOUL_BOUND_HEALTH_ID, 20.0,
                            AttributeModifier.Operation.ADD_VALUE));
                }
                var jumpAttr = player.getAttribute(Attributes.JUMP_STRENGTH);
                // The same absence check stops the +0.5 jump strength from stacking.
                if (jumpAttr != null && jumpAttr.getModifier(SOUL_BOUND_JUMP_ID) == null) {
                    jumpAttr.addPermanentModifier(new AttributeModifier(
                            SOUL_BOUND_JUMP_ID, 0.5,
                            AttributeModifier.Operation.ADD_VALUE));
                }
            }

            @Override
            public void onUnequip(SlotContext ctx, ItemStack newStack, ItemStack stack) {
                if (!(ctx.entity() instanceof ServerPlayer player)) return;
                if (player.level().isClientSide()) return;

                var attr = player.getAttribute(Attributes.MAX_HEALTH);
                if (attr != null) attr.removeModifier(SOUL_BOUND_HEALTH_ID);
                var jumpAttr = player.getAttribute(Attributes.JUMP_STRENGTH);
                if (jumpAttr != null) jumpAttr.removeModifier(SOUL_BOUND_JUMP_ID);
                // Removing the modifier lowers max health by 20, so health is cut to match: 35 of
                // 40 becomes 20 of 20.
                if (player.getHealth() > player.getMaxHealth()) {
                    player.setHealth(player.getMaxHealth());
                }

                // Remove all buff effects immediately
                player.removeEffect(MobEffects.MOVEMENT_SPEED);
                // These effects go at once instead of running out their remaining duration, and
                // each is removed whatever applied it.
                player.removeEffect(MobEffects.FIRE_RESISTANCE);
                player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
                player.removeEffect(MobEffects.JUMP);
            }

            @Override
            public boolean canEquip(SlotContext ctx, ItemStack stack) {
                // Same necklace-only slot rule as the other two amulets.
                return "necklace".equals(ctx.identifier());
            }
        });
    }
}
