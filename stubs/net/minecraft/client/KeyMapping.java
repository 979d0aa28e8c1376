// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final String keyName;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.keyName = InputConstants.keyName(type, keyCode);
    }

    public String getName() {
        return name;
    }

    // Host: the bound key, e.g. "key.keyboard.v"
    public String getKeyName() {
        return keyName;
    }

    // Host: one press of the bound key
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
