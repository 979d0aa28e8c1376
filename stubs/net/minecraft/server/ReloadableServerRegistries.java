// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;
import org.slf4j.Logger;

public class ReloadableServerRegistries {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The data the server loaded from data/ folders that can be reloaded: loot tables. */
    public static class Holder {
        private final Map<ResourceLocation, JsonObject> lootTableJson = new LinkedHashMap<>();
        private final Map<ResourceLocation, LootTable> lootTables = new HashMap<>();

        /** Host side: a loot table file read from data/<ns>/loot_table/<path>.json. */
        public void addLootTable(ResourceLocation id, JsonObject json) {
            lootTableJson.put(id, json);
        }

        /** The table with this key, or LootTable.EMPTY when no data file defines it. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            ResourceLocation id = key.location();
            LootTable table = lootTables.get(id);
            if (table == null) {
                JsonObject json = lootTableJson.get(id);
                try {
                    table = json == null ? LootTable.EMPTY : LootTable.fromJson(json);
                } catch (RuntimeException e) {
                    LOGGER.error("Couldn't parse loot table {}: {}", id, e.getMessage());
                    table = LootTable.EMPTY;
                }
                lootTables.put(id, table);
            }
            return table;
        }
    }
}
