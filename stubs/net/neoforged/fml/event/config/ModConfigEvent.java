// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModConfigEvent extends Event implements IModBusEvent {
    protected ModConfigEvent() {
    }

    public static class Loading extends ModConfigEvent {
        public Loading() {
            super();
        }
    }
}
