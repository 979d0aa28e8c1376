// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.nbt;

/** A value that a CompoundTag can hold. */
public interface Tag {
    Tag copy();
}
