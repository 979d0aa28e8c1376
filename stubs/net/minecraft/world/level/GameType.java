// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level;

/** A player's game mode. */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

}
