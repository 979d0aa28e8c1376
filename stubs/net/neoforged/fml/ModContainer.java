// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

// One loaded mod: its id, its own event bus, its configs and extension points.
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        for (ModConfig existing : configs) {
            if (existing.getType() == type) {
                throw new IllegalArgumentException("Mod " + modId + " already has a " + type + " config");
            }
        }
        configs.add(new ModConfig(type, spec, modId));
    }

    // Host-internal: the configs the loader loads.
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    /**
     * Any class works as the key here, while NeoForge only accepts IExtensionPoint types.
     */
    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
