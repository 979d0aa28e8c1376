// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.material;

/** A kind of fluid; only named as the element type of fluid tags. */
public abstract class Fluid {
}
