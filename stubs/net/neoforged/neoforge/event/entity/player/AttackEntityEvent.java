// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

/** A player is about to attack an entity; cancelling stops the attack. */
public class AttackEntityEvent extends PlayerEvent implements ICancellableEvent {
    public AttackEntityEvent(Player player, Entity target) {
        super(player);
    }

}
