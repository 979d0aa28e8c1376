package com.calsavan.horror;

import com.calsavan.CalsavanMod;
import com.calsavan.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Snatches the player away from death before they can die.
 *
 * Two listeners:
 *   LivingDamageEvent.Pre (HIGHEST) -- fires BEFORE damage is
 *      applied, after armour and effects have reduced it.
 *      If the hit would reduce health to SAFETY_THRESHOLD
 *      or below, the damage is intercepted entirely. HP never drops.
 *   LivingDeathEvent (HIGHEST) -- fallback for deaths that get past
 *      the incoming damage check.
 *
 * In both cases:
 *   - Cancel the event (or zero its damage). Set HP to SAFETY_THRESHOLD.
 *   - Hand the teleport to server.execute().
 *   - On arrival: full heal, -25 willpower, severe disorientation.
 *
 * Creative and spectator players are left alone.
 */
public class DeathPreventionHandler {

    private static final float SAFETY_THRESHOLD = 1.0f;

    /**
     * Primary interception point -- fires before damage is applied.
     * Using Pre so we act on the damage after armour and effects have
     * reduced it, before Minecraft has reduced the player's health.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onIncomingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.isCreative() || player.isSpectator()) return;

        float currentHealth = player.getHealth();
        float incoming      = event.getNewDamage();
        float remaining     = currentHealth - incoming;

        // Safe -- let damage proceed normally
        if (remaining > SAFETY_THRESHOLD) return;

        // Lethal -- intercept before damage is applied
        event.setNewDamage(0);
        player.setHealth(SAFETY_THRESHOLD);

        MinecraftServer server = player.getServer();
        if (server == null) return;

        server.execute(() -> snatchHome(player));
    }

    /**
     * Fallback for deaths that get past the incoming damage check.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.isCreative() || player.isSpectator()) return;

        event.setCanceled(true);
        player.setHealth(SAFETY_THRESHOLD);

        MinecraftServer server = player.getServer();
        if (server == null) return;

        server.execute(() -> snatchHome(player));
    }

    // ── Shared snatch logic ────────────────────────────────────────────

    private static void snatchHome(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        ServerLevel target = server.getLevel(Level.OVERWORLD);
        if (target == null) target = (ServerLevel) player.level();

        BlockPos spawn = player.getRespawnPosition();
        if (spawn == null || player.getRespawnDimension() != Level.OVERWORLD) {
            spawn = target.getSharedSpawnPos();
        }

        // Jumpscare audio before teleport
        ServerLevel sourceLevel = (ServerLevel) player.level();
        sourceLevel.playSound(
            null, player.blockPosition(),
            ModSounds.JUMPSCARE_SCREAM.get(),
            SoundSource.HOSTILE, 1.0f, 1.0f);

        // Teleport to the respawn point
        player.teleportTo(
            target,
            spawn.getX() + 0.5,
            spawn.getY() + 1,
            spawn.getZ() + 0.5,
            0.0f, 0.0f);

        target.playSound(
            null, spawn,
            ModSounds.JUMPSCARE_SCREAM.get(),
            SoundSource.HOSTILE, 1.0f, 1.0f);

        // Full heal
        player.heal(player.getMaxHealth());

        // Restore hunger so they don't starve immediately
        player.getFoodData().setFoodLevel(
            Math.max(player.getFoodData().getFoodLevel(), 10));

        // Brief invincibility window to breathe
        player.removeAllEffects();
        player.addEffect(new MobEffectInstance(
            MobEffects.DAMAGE_RESISTANCE, 100, 4, false, false, true));
        player.addEffect(new MobEffectInstance(
            MobEffects.REGENERATION, 100, 1, false, false, true));

        // Severe willpower cost
        WillpowerManager.drainWillpower(player, 25f);

        // Disorienting message
        String[] messages = {
            "That didn't happen." + " You're still here.",
            "Your hands are shaking." + " You are still here.",
            "Back. You are back." + " It wasn't real.",
            "Breathe." + " You are still in it."
                + " That is what matters.",
            "You are here."
                + " That is enough for right now.",
            "It tried."
                + " You stayed.",
            "Not yet. Not today.",
            "Hold on."
        };

        String msg = messages[
            player.getRandom().nextInt(messages.length)];

        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(
            Component.literal(msg)
                .withStyle(
                    ChatFormatting.DARK_RED,
                    ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());

        CalsavanMod.LOGGER.debug(
            "[Calsavan] {} was snatched home from near-death.",
            player.getName().getString());
    }
}
