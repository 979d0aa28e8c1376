// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A generated structure (village, fortress...); the stand-in's terrain has none. */
public abstract class Structure {
}
