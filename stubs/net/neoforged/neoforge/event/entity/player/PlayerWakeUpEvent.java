// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** A player wakes up (or is woken). */
public class PlayerWakeUpEvent extends PlayerEvent {
    private final boolean wakeImmediately;

    public PlayerWakeUpEvent(Player player, boolean wakeImmediately) {
        super(player);
        this.wakeImmediately = wakeImmediately;
    }

    /** True when the player was woken before the night passed (not a full sleep). */
    public boolean wakeImmediately() {
        return wakeImmediately;
    }
}
