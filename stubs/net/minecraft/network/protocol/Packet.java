// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.network.protocol;

/** A packet the server sends to a player's connection. */
public interface Packet {
}
