/*
 * Records two story-ending choices as boolean flags inside a "PlayerPersisted" compound of the
 * player's persistent NBT, and grants matching potion effects from those flags. markFightEnding
 * and markRestEnding write a flag through setFlag. The login and respawn handlers pass server-side
 * players to applyResolvedEffects, which reads both flags independently, so a player with both set
 * gets Strength and Speed. The handlers are instance methods, so an instance must be registered on
 * an event bus for them to fire.
 */
package com.calsavan.story;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Re-applies the Resolved ending effects on every login / respawn.
 * <ul>
 *   <li>FIGHT → Strength I (permanent effect)</li>
 *   <li>REST  → Speed I (permanent effect)</li>
 * </ul>
 * Effects are non-ambient and hide their particles, but still show their icon.
 */
public class ResolvedEffectsHandler {

    public static final String NBT_FIGHT = "calsavan_resolved_fight";
    public static final String NBT_REST  = "calsavan_resolved_rest";

    /**
     * Duration in ticks; at 20 ticks per second this lasts about 3.4 years of game time.
     */
    private static final int PERMANENT = Integer.MAX_VALUE;

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) applyResolvedEffects(sp);
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn needs its own re-application because dying clears active effects.
        if (event.getEntity() instanceof ServerPlayer sp) applyResolvedEffects(sp);
    }

    public static void applyResolvedEffects(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // A missing compound comes back empty, so getBoolean yields false and players without an
        // ending get nothing.
        CompoundTag persisted = root.getCompound("PlayerPersisted");

        if (persisted.getBoolean(NBT_FIGHT)) {
            // Amplifier 0 is level I; the booleans are ambient=false, particles hidden, icon
            // shown.
            player.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_BOOST, PERMANENT, 0, false, false, true));
        }
        if (persisted.getBoolean(NBT_REST)) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SPEED, PERMANENT, 0, false, false, true));
        }
    }

    /**
     * Only sets the flag; the effect appears on the next login or respawn unless the caller also
     * calls applyResolvedEffects.
     */
    public static void markFightEnding(ServerPlayer player) {
        setFlag(player, NBT_FIGHT);
    }

    public static void markRestEnding(ServerPlayer player) {
        setFlag(player, NBT_REST);
    }

    private static void setFlag(ServerPlayer player, String key) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        persisted.putBoolean(key, true);
        // Writing the compound back is required because a missing compound is returned as a
        // detached empty tag, and the first flag would otherwise be lost.
        root.put("PlayerPersisted", persisted);
    }
}
