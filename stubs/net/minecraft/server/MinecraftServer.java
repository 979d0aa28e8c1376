// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Queue;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.Terrain;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.fml.loading.ClasspathResources;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;

/**
 * The integrated server: the overworld, the nether, the end and every data/(ns)/dimension/(path).json
 * on the class path; the data the mod reads back; the tick.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static MinecraftServer running;

    private final Thread serverThread = Thread.currentThread();
    private final LevelData levelData = new LevelData();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final Queue<TickTask> tasks = new ArrayDeque<>();
    private Commands commands;
    private int tickCount;
    private boolean stopped;

    /**
     * Host side: starts the server. Makes the levels, reads the data files, becomes the running
     * server and fires ServerStartingEvent.
     */
    public MinecraftServer() {
        addLevel(Level.OVERWORLD, new DimensionType(true, OptionalLong.empty(), -64, 384), Terrain.OVERWORLD, Biomes.PLAINS);
        addLevel(Level.NETHER, new DimensionType(false, OptionalLong.of(18000L), 0, 256), Terrain.NETHER, Biomes.NETHER_WASTES);
        addLevel(Level.END, new DimensionType(false, OptionalLong.of(6000L), 0, 256), Terrain.END, Biomes.THE_END);
        loadDimensions();
        loadDamageTypes();
        loadAdvancements();
        loadLootTables();
        ServerLevel overworld = overworld();
        // The spawn is simply the top motion-blocking block above 0,0, whereas the game searches
        // near the origin for a suitable spawn spot when a world is first made.
        levelData.setSpawn(overworld.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO));
        running = this;
        commands = new Commands();
        LOGGER.info("Server started with levels {}", levels.keySet().stream().map(k -> k.location().toString()).toList());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
    }

    /** Host side: the server that is running, or null. */
    public static MinecraftServer getRunning() {
        return running;
    }

    // ---- levels ----

    private void addLevel(ResourceKey<Level> key, DimensionType type, Terrain terrain, ResourceKey<Biome> biome) {
        levels.put(key, new ServerLevel(this, levelData, key, type, terrain, biome));
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public int getTickCount() {
        return tickCount;
    }

    // ---- work for the server thread ----

    /** Runs the task now when called on the server thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread && !stopped) task.run();
        else tell(new TickTask(tickCount, task));
    }

    /** Queues a task; queued tasks run in the task part of the next tick. */
    public void tell(TickTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    private void runTasks() {
        while (true) {
            TickTask task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    // ---- the tick ----

    /**
     * Host side: one server tick: ServerTickEvent.Pre, each level ticks its entities, each player
     * (PlayerTickEvent.Pre, tick, PlayerTickEvent.Post), queued tasks, time +1, ServerTickEvent.Post.
     */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick();
        }
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        // In the game, queued tasks run between ticks while the server waits for the next one, not
        // at this fixed point after the players have ticked.
        runTasks();
        levelData.advance();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Host side: stops the server: fires ServerStoppingEvent; it is no longer the running server. */
    public void stopServer() {
        // Unlike the game's stopServer, this saves nothing, disconnects no player and closes no
        // level. It only marks the server as stopped and no longer running, and tickServer can
        // still be called afterwards.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        stopped = true;
        if (running == this) running = null;
    }

    // ---- data files ----

    private static JsonObject readJson(String path) {
        try (InputStream in = ClasspathResources.loader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing data file " + path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The files data/(ns)/(dir)/(path).json, by id ns:path. */
    private static Map<ResourceLocation, String> dataFiles(String dir) {
        Map<ResourceLocation, String> files = new LinkedHashMap<>();
        String prefix = "data/";
        String suffix = ".json";
        for (String path : ClasspathResources.find("data", "data/[^/]+/" + dir + "/.+\\.json")) {
            String rest = path.substring(prefix.length(), path.length() - suffix.length());
            int slash = rest.indexOf('/');
            String ns = rest.substring(0, slash);
            String id = rest.substring(slash + 1 + dir.length() + 1);
            files.put(ResourceLocation.fromNamespaceAndPath(ns, id), path);
        }
        return files;
    }

    private void loadDimensions() {
        for (Map.Entry<ResourceLocation, String> file : dataFiles("dimension").entrySet()) {
            ResourceLocation id = file.getKey();
            JsonObject json = readJson(file.getValue());
            ResourceLocation typeId = ResourceLocation.parse(json.get("type").getAsString());
            DimensionType type = dimensionType(typeId);
            JsonObject generator = json.getAsJsonObject("generator");
            String genType = generator.get("type").getAsString();
            Terrain terrain = Terrain.VOID;
            ResourceKey<Biome> biome = Biomes.THE_VOID;
            JsonObject settings = generator.has("settings") && generator.get("settings").isJsonObject()
                    ? generator.getAsJsonObject("settings") : null;
            if (genType.equals("minecraft:flat")) {
                if (settings != null && settings.has("layers") && !settings.getAsJsonArray("layers").isEmpty()) {
                    LOGGER.warn("Dimension {}: flat layers are not made by the stand-in; it stays empty", id);
                }
                if (settings != null && settings.has("biome")) {
                    biome = ResourceKey.create(Registries.BIOME, ResourceLocation.parse(settings.get("biome").getAsString()));
                }
            } else if (genType.equals("minecraft:noise")) {
                JsonElement s = generator.get("settings");
                String preset = s != null && s.isJsonPrimitive() ? s.getAsString() : "minecraft:overworld";
                switch (preset) {
                    case "minecraft:nether" -> { terrain = Terrain.NETHER; biome = Biomes.NETHER_WASTES; }
                    case "minecraft:end" -> { terrain = Terrain.END; biome = Biomes.THE_END; }
                    default -> { terrain = Terrain.OVERWORLD; biome = Biomes.PLAINS; }
                }
            } else {
                LOGGER.warn("Dimension {}: generator {} is not made by the stand-in; it stays empty", id, genType);
            }
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            if (levels.containsKey(key)) levels.remove(key);
            addLevel(key, type, terrain, biome);
        }
    }

    private DimensionType dimensionType(ResourceLocation typeId) {
        if (typeId.getNamespace().equals("minecraft")) {
            ServerLevel vanilla = switch (typeId.getPath()) {
                case "overworld", "overworld_caves" -> levels.get(Level.OVERWORLD);
                case "the_nether" -> levels.get(Level.NETHER);
                case "the_end" -> levels.get(Level.END);
                default -> null;
            };
            if (vanilla != null) return vanilla.dimensionType();
        }
        JsonObject t = readJson("data/" + typeId.getNamespace() + "/dimension_type/" + typeId.getPath() + ".json");
        OptionalLong fixed = t.has("fixed_time") ? OptionalLong.of(t.get("fixed_time").getAsLong()) : OptionalLong.empty();
        // Only skylight, fixed time, minimum y and height are read here. The game's dimension type
        // codec reads many more fields, such as ceiling and ambient light.
        return new DimensionType(t.get("has_skylight").getAsBoolean(), fixed, t.get("min_y").getAsInt(), t.get("height").getAsInt());
    }

    private void loadDamageTypes() {
        var registry = registryAccess.getOrCreate(Registries.DAMAGE_TYPE);
        for (Map.Entry<ResourceLocation, String> file : dataFiles("damage_type").entrySet()) {
            JsonObject json = readJson(file.getValue());
            // A file without exhaustion is read here as 0, whereas the game's damage type codec
            // requires that field, along with scaling, which this stub does not read.
            registry.register(file.getKey(), new DamageType(json.get("message_id").getAsString(),
                    json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
        }
    }

    private void loadAdvancements() {
        for (Map.Entry<ResourceLocation, String> file : dataFiles("advancement").entrySet()) {
            advancements.add(new AdvancementHolder(file.getKey(), Advancement.fromJson(readJson(file.getValue()))));
        }
    }

    private void loadLootTables() {
        for (Map.Entry<ResourceLocation, String> file : dataFiles("loot_table").entrySet()) {
            reloadableRegistries.addLootTable(file.getKey(), readJson(file.getValue()));
        }
    }
}
