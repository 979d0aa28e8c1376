// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server.network;

import java.util.Optional;

/** A text with an optional chat-filtered version. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }
}
