// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
