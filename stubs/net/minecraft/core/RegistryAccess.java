// Stand-in for Minecraft 1.21.1 registries: only what the calsavan mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.HashMap;
import java.util.Map;

/** The set of registries a level sees (data-driven ones like damage types and dimensions). */
public class RegistryAccess {
    private final Map<ResourceKey<?>, MappedRegistry<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<E> r = (Registry<E>) registries.get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key.location());
        return r;
    }

    /** Host side: the registry for key, created empty on first use, to be filled by the data loader. */
    @SuppressWarnings("unchecked")
    public <E> MappedRegistry<E> getOrCreate(ResourceKey<? extends Registry<E>> key) {
        return (MappedRegistry<E>) registries.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }
}
