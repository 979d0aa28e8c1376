// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.network.chat;

public interface Component {
    /** Plain text of this component and its siblings. */
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return new MutableComponent("", null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
