// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.Input;
import net.neoforged.bus.api.Event;

public class MovementInputUpdateEvent extends Event {
    private final Input input;

    public MovementInputUpdateEvent(Input input) {
        this.input = input;
    }

    public Input getInput() {
        return input;
    }
}
