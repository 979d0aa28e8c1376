// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A reference to an object a DeferredRegister creates during its registry event; get() fails before that.
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key.location());
        }
        return value;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    public ResourceLocation getId() {
        return key.location();
    }

    // Host-internal: the DeferredRegister binds the created object.
    @SuppressWarnings("unchecked")
    void bind(Object created) {
        this.value = (T) created;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key.location() + "}";
    }
}
