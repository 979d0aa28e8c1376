// Stand-in for Minecraft 1.21.1 MoverType: only what the calsavan mod calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
