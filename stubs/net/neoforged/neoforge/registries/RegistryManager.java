// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

// Host-internal: the game's built-in registries (items, blocks, entity types, sounds, ...), one per key,
// made on first use. Vanilla content and DeferredRegister objects land here, so each object's id
// can be looked up: RegistryManager.get(Registries.ITEM).getKey(item).
public final class RegistryManager {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    private RegistryManager() {}

    @SuppressWarnings("unchecked")
    public static synchronized <T> MappedRegistry<T> get(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) REGISTRIES.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }

    public static synchronized List<MappedRegistry<?>> all() {
        return new ArrayList<>(REGISTRIES.values());
    }

    public static synchronized List<ResourceKey<? extends Registry<?>>> keys() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        for (MappedRegistry<?> registry : REGISTRIES.values()) {
            keys.add(registry.key());
        }
        return keys;
    }
}
