// Stand-in for the Curios API: only what the calsavan mod calls.
package top.theillusivec4.curios.common;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.ClasspathResources;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

// Host-internal: a server player's curio slots, as the data/*/curios/ files give players.
public final class CuriosInventory implements ICuriosItemHandler {
    /**
     * Inventories live only in this map, keyed by UUID, and are never saved. Real Curios stores a
     * wearer's curios with the entity's data, so they survive leaving and rejoining.
     */
    private static final Map<UUID, CuriosInventory> BY_PLAYER = new HashMap<>();
    private static Map<String, Integer> playerSlots;

    private LivingEntity entity;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();

    private CuriosInventory(LivingEntity entity) {
        this.entity = entity;
        playerSlots().forEach((id, size) -> handlers.put(id, new Handler(size)));
    }

    // Curios ticks each equipped curio after its wearer's tick.
    public static void setup(IEventBus gameBus) {
        ((EventBus) gameBus).addListener(PlayerTickEvent.Post.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                of(player).tick();
            }
        });
    }

    public static synchronized CuriosInventory of(LivingEntity entity) {
        // This gives null for any entity that is not a server player, so getCuriosInventory is
        // empty on the client and for mobs. Curios gives an inventory to every entity that has
        // slots.
        if (!(entity instanceof ServerPlayer)) {
            return null;
        }
        CuriosInventory inv = BY_PLAYER.computeIfAbsent(entity.getUUID(), u -> new CuriosInventory(entity));
        inv.entity = entity;
        return inv;
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(handlers.get(identifier));
    }

    public List<String> slotIds() {
        return new ArrayList<>(handlers.keySet());
    }

    // Puts stack into the first slot whose tag curios:<slot> holds the item and whose curio agrees;
    // a free index first, else the first index (the worn one comes off). Returns the slot id, or null.
    public String equip(ItemStack stack) {
        ICurioItem curio = CuriosApi.getCurio(stack.getItem());
        for (Map.Entry<String, Handler> e : handlers.entrySet()) {
            String id = e.getKey();
            TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", id));
            if (!stack.is(tag)) continue;
            Handler h = e.getValue();
            int index = 0;
            for (int i = 0; i < h.getSlots(); i++) {
                if (h.getStackInSlot(i).isEmpty()) {
                    index = i;
                    break;
                }
            }
            SlotContext ctx = new SlotContext(id, entity, index);
            if (!curio.canEquip(ctx, stack)) continue;
            ItemStack prev = h.getStackInSlot(index);
            if (!prev.isEmpty()) {
                CuriosApi.getCurio(prev.getItem()).onUnequip(ctx, stack, prev);
            }
            h.setStackInSlot(index, stack);
            curio.onEquip(ctx, prev, stack);
            return id;
        }
        return null;
    }

    // Takes every curio off; returns what came off.
    public List<ItemStack> unequipAll() {
        List<ItemStack> removed = new ArrayList<>();
        for (Map.Entry<String, Handler> e : handlers.entrySet()) {
            Handler h = e.getValue();
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack stack = h.getStackInSlot(i);
                if (stack.isEmpty()) continue;
                h.setStackInSlot(i, ItemStack.EMPTY);
                CuriosApi.getCurio(stack.getItem()).onUnequip(new SlotContext(e.getKey(), entity, i), ItemStack.EMPTY, stack);
                removed.add(stack);
            }
        }
        return removed;
    }

    public void tick() {
        for (Map.Entry<String, Handler> e : handlers.entrySet()) {
            Handler h = e.getValue();
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack stack = h.getStackInSlot(i);
                if (!stack.isEmpty()) {
                    CuriosApi.getCurio(stack.getItem()).curioTick(new SlotContext(e.getKey(), entity, i), stack);
                }
            }
        }
    }

    // Slot id -> size for players: slots named by data/*/curios/entities/*.json files that list the
    // player, sized by data/*/curios/slots/<id>.json ("size", default 1).
    private static synchronized Map<String, Integer> playerSlots() {
        if (playerSlots != null) {
            return playerSlots;
        }
        Map<String, Integer> sizes = new HashMap<>();
        for (String path : ClasspathResources.find("data", "data/[^/]+/curios/slots/[^/]+\\.json")) {
            JsonObject json = read(path);
            String id = path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length());
            if (json != null && json.has("size")) {
                sizes.put(id, json.get("size").getAsInt());
            }
        }
        Map<String, Integer> slots = new LinkedHashMap<>();
        for (String path : ClasspathResources.find("data", "data/[^/]+/curios/entities/[^/]+\\.json")) {
            JsonObject json = read(path);
            if (json == null || !json.has("entities") || !json.has("slots")) continue;
            boolean players = false;
            for (JsonElement el : json.getAsJsonArray("entities")) {
                String e = el.getAsString();
                players |= e.equals("player") || e.equals("minecraft:player");
            }
            if (!players) continue;
            for (JsonElement el : json.getAsJsonArray("slots")) {
                String id = el.getAsString();
                slots.put(id, Math.max(slots.getOrDefault(id, 0), sizes.getOrDefault(id, 1)));
            }
        }
        playerSlots = slots;
        return slots;
    }

    private static JsonObject read(String path) {
        try (InputStream in = ClasspathResources.loader().getResourceAsStream(path)) {
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Bad curios data file " + path, e);
        }
    }

    private static final class Handler implements ICurioStacksHandler, IDynamicStackHandler {
        private final ItemStack[] stacks;

        Handler(int size) {
            // Each slot holds one stack, with no cosmetic stacks, and the size is fixed at
            // construction. Curios handlers also keep cosmetic stacks and can grow or shrink when
            // slot modifiers change.
            stacks = new ItemStack[size];
            java.util.Arrays.fill(stacks, ItemStack.EMPTY);
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return this;
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }
    }
}
