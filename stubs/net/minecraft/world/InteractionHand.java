// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
