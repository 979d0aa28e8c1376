// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
