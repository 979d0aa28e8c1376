// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.fml.event;

// Marks an event that is fired on a mod's own bus rather than on the game bus.
public interface IModBusEvent {
}
