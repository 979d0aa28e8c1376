// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level;

/** A 16x16 column of the world, also known by a packed long (x low 32 bits, z high 32 bits). */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >> 32));
    }

    public int getMiddleBlockX() {
        return (x << 4) + 8;
    }

    public int getMiddleBlockZ() {
        return (z << 4) + 8;
    }
}
