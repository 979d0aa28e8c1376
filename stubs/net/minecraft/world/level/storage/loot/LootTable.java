// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A loot table of plain item pools: each pool rolls its entries by weight. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    public List<ItemStack> getRandomItems(LootParams params) {
        RandomSource random = params.getLevel().getRandom();
        List<ItemStack> out = new ArrayList<>();
        for (Pool pool : pools) {
            int rolls = pool.minRolls + (pool.maxRolls > pool.minRolls ? random.nextInt(pool.maxRolls - pool.minRolls + 1) : 0);
            for (int r = 0; r < rolls; r++) {
                Entry entry = pool.pick(random);
                if (entry == null || entry.item == Items.AIR) continue;
                int count = entry.minCount + (entry.maxCount > entry.minCount ? random.nextInt(entry.maxCount - entry.minCount + 1) : 0);
                // Each entry becomes one stack; the game splits a count above the item's max stack
                // size into several stacks.
                out.add(new ItemStack(entry.item, count));
            }
        }
        return out;
    }

    /** Host side: reads data/<ns>/loot_table/<path>.json; fails on an item no registry knows, as the game's loading does. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement p : json.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                // Only rolls is read; the game also applies bonus_rolls, pool and entry
                // conditions, and entry quality.
                int[] rolls = range(pool.get("rolls"), 1);
                List<Entry> entries = new ArrayList<>();
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    String type = entry.get("type").getAsString();
                    int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                    Item item = Items.AIR;
                    if (type.equals("minecraft:item") || type.equals("item")) {
                        ResourceLocation id = ResourceLocation.parse(entry.get("name").getAsString());
                        item = BuiltInRegistries.ITEM.get(id);
                        if (item == null) throw new IllegalStateException("Unknown item in loot table: " + id);
                    } else if (!type.equals("minecraft:empty") && !type.equals("empty")) {
                        throw new IllegalStateException("Unsupported loot entry type: " + type);
                    }
                    int[] count = {1, 1};
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) {
                            JsonObject fn = f.getAsJsonObject();
                            // Only set_count is applied, and its add flag is ignored; the game
                            // runs every item function listed.
                            if (fn.get("function").getAsString().endsWith("set_count")) count = range(fn.get("count"), 1);
                        }
                    }
                    entries.add(new Entry(item, weight, count[0], count[1]));
                }
                pools.add(new Pool(rolls[0], rolls[1], entries));
            }
        }
        return new LootTable(pools);
    }

    /** A number provider: a constant or a {min, max} uniform range. */
    private static int[] range(JsonElement e, int fallback) {
        if (e == null) return new int[] {fallback, fallback};
        if (e.isJsonPrimitive()) {
            int v = (int) e.getAsFloat();
            return new int[] {v, v};
        }
        JsonObject o = e.getAsJsonObject();
        if (o.has("value")) {
            int v = (int) o.get("value").getAsFloat();
            return new int[] {v, v};
        }
        // A binomial provider, with no min, max or value, fails here; the game supports it.
        return new int[] {(int) o.get("min").getAsFloat(), (int) o.get("max").getAsFloat()};
    }

    private record Entry(Item item, int weight, int minCount, int maxCount) {
    }

    private record Pool(int minRolls, int maxRolls, List<Entry> entries) {
        Entry pick(RandomSource random) {
            int total = 0;
            for (Entry e : entries) total += e.weight;
            if (total <= 0) return null;
            int roll = random.nextInt(total);
            for (Entry e : entries) {
                roll -= e.weight;
                if (roll < 0) return e;
            }
            return null;
        }
    }
}
