// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    // An instance: its non-static @SubscribeEvent methods; a Class: its static ones.
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> T post(T event);
}
