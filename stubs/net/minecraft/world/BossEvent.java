// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected boolean darkenScreen;

    /**
     * Minecraft's constructor also takes an id and an overlay; this stub keeps neither.
     */
    public BossEvent(Component name, BossBarColor color) {
        this.name = name;
        this.color = color;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public BossEvent setDarkenScreen(boolean darkenScreen) {
        this.darkenScreen = darkenScreen;
        return this;
    }

    public enum BossBarColor {
        PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
    }

    public enum BossBarOverlay {
        PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20
    }
}
