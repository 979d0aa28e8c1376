// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package com.mojang.blaze3d.platform;

// The game window: a framebuffer size and the GUI scale that divides it
public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
