// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.bus.api;

// Listeners run from HIGHEST to LOWEST (declaration order).
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
