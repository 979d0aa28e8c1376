// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.network.syncher;

/** The kind of value an entity data slot holds. */
public interface EntityDataSerializer<T> {
}
