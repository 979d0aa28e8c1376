// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/** Fired on the game bus when the server has made its levels and is about to run. */
public class ServerStartingEvent extends Event {
    public ServerStartingEvent() {
    }

}
