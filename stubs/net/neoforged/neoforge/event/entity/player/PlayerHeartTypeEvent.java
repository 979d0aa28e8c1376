// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.client.gui.Gui;
import net.minecraft.world.entity.player.Player;

// Fired on the client when the health bar picks the look of the player's hearts
public class PlayerHeartTypeEvent extends PlayerEvent {
    private Gui.HeartType type;

    public PlayerHeartTypeEvent(Player player, Gui.HeartType type) {
        super(player);
        this.type = type;
    }

    public Gui.HeartType getType() {
        return type;
    }

    public void setType(Gui.HeartType type) {
        this.type = type;
    }
}
