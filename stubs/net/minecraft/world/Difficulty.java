// Stand-in for Minecraft 1.21.1 Difficulty: only what the calsavan mod calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
