// Stand-in for Minecraft 1.21.1 RelativeMovement: only what the calsavan mod calls.
package net.minecraft.world.entity;

// Which parts of a teleport are relative to where the entity is.
public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
