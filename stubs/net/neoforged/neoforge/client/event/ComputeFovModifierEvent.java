// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ComputeFovModifierEvent extends Event {
    private float newFovModifier;

    /**
     * Carries no player, unlike the game's event.
     */
    public ComputeFovModifierEvent(float fovModifier) {
        this.newFovModifier = fovModifier;
    }

    public float getNewFovModifier() {
        return newFovModifier;
    }

    public void setNewFovModifier(float newFovModifier) {
        this.newFovModifier = newFovModifier;
    }
}
