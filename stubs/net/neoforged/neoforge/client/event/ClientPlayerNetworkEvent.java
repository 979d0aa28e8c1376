// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    // Fired when the client leaves the server it played on
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
