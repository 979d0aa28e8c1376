// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package com.mojang.blaze3d.platform;

import java.util.Locale;

public class InputConstants {
    // GLFW key codes: letters are their upper-case ASCII code
    public static final int KEY_V = 86;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    // Host: the key's translation name as the game writes it ("key.keyboard.v"); letters and digits only
    public static String keyName(Type type, int keyCode) {
        if (type == Type.KEYSYM && (keyCode >= 'A' && keyCode <= 'Z' || keyCode >= '0' && keyCode <= '9')) {
            return "key.keyboard." + String.valueOf((char) keyCode).toLowerCase(Locale.ROOT);
        }
        return "key." + type.name().toLowerCase(Locale.ROOT) + "." + keyCode;
    }
}
