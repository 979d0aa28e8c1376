// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

// The loaded mods: the loader adds one container per mod id; the host's own parts are listed by id.
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Set<String> hostIds = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId) || hostIds.contains(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    // Host-internal, used by the loader.
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    // Host-internal: ids provided by the host itself (minecraft, neoforge, curios when its API is present).
    public void addHostId(String modId) {
        hostIds.add(modId);
    }
}
