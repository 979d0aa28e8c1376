// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

/** The advancements read from data/<ns>/advancement/*.json. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    /** The advancement with this id, or null when no data file defines it. */
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    /** Host side: adds one advancement read from the data files. */
    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }
}
