// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

// Collects suppliers by name; when its registry's RegisterEvent is fired on the mod bus it was
// registered to, it creates each object, binds its holder and puts it into the registry.
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private IEventBus bus;
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        RegistryManager.get(registryKey);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        return add(name, supplier, new DeferredHolder<>(ResourceKey.create(registryKey, idOf(name))));
    }

    ResourceLocation idOf(String name) {
        return ResourceLocation.fromNamespaceAndPath(namespace, name);
    }

    <H extends DeferredHolder<T, ? extends T>> H add(String name, Supplier<? extends T> supplier, H holder) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after its RegisterEvent has been fired");
        }
        for (DeferredHolder<T, ? extends T> existing : entries.keySet()) {
            if (existing.getId().equals(holder.getId())) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        entries.put(holder, supplier);
        return holder;
    }

    public void register(IEventBus bus) {
        if (this.bus != null) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        this.bus = bus;
        ((EventBus) bus).addListener(RegisterEvent.class, this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) {
            return;
        }
        registered = true;
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            if (value == null) {
                throw new NullPointerException("Supplier for " + e.getKey().getId() + " returned null");
            }
            RegistryManager.get(registryKey).register(e.getKey().getId(), value);
            e.getKey().bind(value);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return add(name, supplier, new DeferredItem<I>(ResourceKey.create(Registries.ITEM, idOf(name))));
        }

        public DeferredItem<Item> registerSimpleItem(String name, Item.Properties properties) {
            return register(name, () -> new Item(properties));
        }
    }

    /**
     * Blocks keeps the base register, so it hands back a plain DeferredHolder, whereas NeoForge's
     * Blocks.register returns a DeferredBlock and the class adds registerBlock and
     * registerSimpleBlock helpers.
     */
    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }
    }
}
