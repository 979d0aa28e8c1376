// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item;

public class WrittenBookItem extends Item {
    public WrittenBookItem(Properties properties) {
        super(properties);
    }
}
