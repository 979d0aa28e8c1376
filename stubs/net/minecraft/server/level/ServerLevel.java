// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Terrain;
import net.minecraft.world.level.storage.LevelData;

/** A level run by the server: it ticks its entities and scheduled block ticks. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final LevelData levelData;
    private final StructureManager structureManager = new StructureManager();
    private final List<ScheduledTick> blockTicks = new ArrayList<>();

    /** Host side: made by MinecraftServer for each dimension. */
    public ServerLevel(MinecraftServer server, LevelData levelData, ResourceKey<Level> dimension,
                       DimensionType dimensionType, Terrain terrain, ResourceKey<Biome> biome) {
        super(dimension, dimensionType, terrain, biome, false);
        this.server = server;
        this.levelData = levelData;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    @Override
    public Difficulty getDifficulty() {
        return levelData.getDifficulty();
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    // ---- time and spawn ----

    @Override
    public long getGameTime() {
        return levelData.getGameTime();
    }

    @Override
    public long getDayTime() {
        return levelData.getDayTime();
    }

    public void setDayTime(long time) {
        levelData.setDayTime(time);
    }

    public BlockPos getSharedSpawnPos() {
        return levelData.getSpawnPos();
    }

    // ---- players and entities ----

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.level() == this) list.add(p);
        }
        return list;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : allEntities()) {
            if (e.getUUID().equals(uuid)) return e;
        }
        return null;
    }

    /** A player enters this level as it joins the server. */
    public void addNewPlayer(ServerPlayer player) {
        // Only sets the player's level, whereas Minecraft's addNewPlayer also adds the player to
        // the level's entities.
        player.setLevel(this);
    }

    // ---- what a person sees ----

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        // Prints one line and counts every player in this level, ignoring distance, spread and
        // speed; Minecraft's ServerLevel sends a packet only to players within range and returns
        // how many it reached.
        printParticles(type, x, y, z, count);
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
                                                             double x, double y, double z, int count,
                                                             double xDist, double yDist, double zDist, double speed) {
        // Distance and longDistance are not checked here, unlike Minecraft, which returns false
        // for a player out of range.
        if (player.level() != this) return false;
        printParticles(type, x, y, z, count);
        return true;
    }

    private static void printParticles(ParticleOptions type, double x, double y, double z, int count) {
        System.out.println(String.format(Locale.ROOT, "[particle] %s x%d at %.1f %.1f %.1f",
                type.getType().getId(), count, x, y, z));
    }

    // ---- ticking ----

    /** Host side: the block's tick method runs after delay ticks. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + delay));
    }

    /** Host side: one tick of this level: due block ticks, then every entity that is not a player. */
    public void tick() {
        // Game time and day time are not advanced here, unlike in Minecraft's ServerLevel.tick.
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = blockTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.time <= getGameTime()) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block)) t.block.tick(state, this, t.pos);
        }
        entities.removeIf(e -> e.isRemoved() || e.level() != this);
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved() && e.level() == this) e.tick();
        }
        entities.removeIf(e -> e.isRemoved() || e.level() != this);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }

    private record ScheduledTick(BlockPos pos, Block block, long time) {
    }
}
