// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private Tooltip() {
    }

    public static Tooltip create(Component message) {
        return new Tooltip();
    }

}
