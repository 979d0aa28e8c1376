// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.biome;

/** A biome; the stand-in gives each dimension one biome, known by its key. */
public class Biome {
}
