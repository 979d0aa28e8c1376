// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft;

import java.util.function.Consumer;

public final class Util {
    private Util() {}

    /** Applies the initializer to the object and returns it. */
    public static <T> T make(T object, Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }
}
