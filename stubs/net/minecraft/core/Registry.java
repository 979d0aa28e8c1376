// Stand-in for Minecraft 1.21.1 registries: only what the calsavan mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The holder registered under key; fails when no entry defines it. */
    Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);
}
