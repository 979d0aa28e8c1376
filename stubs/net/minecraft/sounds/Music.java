// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

// Host (the client's music manager): which music track plays, and how long the silence after it lasts
public class Music {
    private final ResourceLocation event;
    private final int minDelay;

    public Music(ResourceLocation event, int minDelay) {
        this.event = event;
        this.minDelay = minDelay;
    }

    public ResourceLocation getEvent() {
        return event;
    }

    public int getMinDelay() {
        return minDelay;
    }
}
