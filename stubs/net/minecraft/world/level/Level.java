// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.Terrain;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A world of one dimension: block states kept per position over plain terrain made on demand,
 * block entities, light, and the entities living in it.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private static final int WORLD_LIMIT = 30_000_000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Terrain terrain;
    private final Holder<Biome> biome;
    private final Map<ResourceKey<Biome>, Holder<Biome>> biomes = new HashMap<>();
    /** Placed blocks by column (x, z), then by y; everything else is the terrain. */
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    /** Positions holding a placed block that gives off light. */
    private final Map<Long, BlockPos> lightSources = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, Terrain terrain,
                    ResourceKey<Biome> biome, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.terrain = terrain;
        this.biome = new Holder.Reference<>(biome, new Biome());
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    // ---- what the level is ----

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RandomSource getRandom() {
        return random;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public abstract RegistryAccess registryAccess();

    public abstract GameRules getGameRules();

    public abstract Difficulty getDifficulty();

    public DamageSources damageSources() {
        return damageSources;
    }

    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    public int getMaxBuildHeight() {
        return dimensionType.minY() + dimensionType.height();
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    /**
     * Any position with x and z within 30,000,000 counts as loaded here, at any height; Minecraft
     * also asks whether its chunk is loaded.
     */
    public boolean isLoaded(BlockPos pos) {
        return Math.abs(pos.getX()) < WORLD_LIMIT && Math.abs(pos.getZ()) < WORLD_LIMIT;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        ResourceKey<Biome> key = terrain.biomeAt(pos.getX(), pos.getZ());
        return key == null ? biome : biomes.computeIfAbsent(key, k -> new Holder.Reference<>(k, new Biome()));
    }

    // ---- time ----

    public abstract long getGameTime();

    public abstract long getDayTime();

    /** How far the sky is darkened by the time of day: 0 at noon, 11 at midnight. */
    public int getSkyDarken() {
        // Computed from the day time on each call with no weather term, unlike Minecraft's
        // per-tick value: time 0 gives darken 1, 6000 gives 0, 18000 gives 11.
        long time = dimensionType.fixedTime().orElse(getDayTime());
        double sun = Math.sin(2.0 * Math.PI * Math.floorMod(time, 24000L) / 24000.0);
        double brightness = Math.max(0.0, Math.min(1.0, 0.5 + 2.0 * (sun + 0.2)));
        return (int) ((1.0 - brightness) * 11.0);
    }

    public boolean isDay() {
        return !dimensionType.hasFixedTime() && getSkyDarken() < 4;
    }

    public boolean isNight() {
        return !dimensionType.hasFixedTime() && !isDay();
    }

    /**
     * Weather never happens here: both checks give false, while Minecraft reads the level's rain
     * and thunder strength.
     */
    public boolean isRaining() {
        return false;
    }

    public boolean isThundering() {
        return false;
    }

    // ---- blocks ----

    private static long columnKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        TreeMap<Integer, BlockState> column = columns.get(columnKey(pos.getX(), pos.getZ()));
        if (column != null) {
            BlockState placed = column.get(pos.getY());
            if (placed != null) return placed;
        }
        return terrain.blockAt(pos.getX(), pos.getY(), pos.getZ(), getMinBuildHeight());
    }

    /**
     * The flags are ignored: there are no neighbour or shape updates, no onPlace or onRemove calls
     * and nothing is sent to clients, unlike Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos) || !isLoaded(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        pos = pos.immutable();
        columns.computeIfAbsent(columnKey(pos.getX(), pos.getZ()), k -> new TreeMap<>()).put(pos.getY(), state);
        long key = pos.asLong();
        if (state.getLightEmission() > 0) lightSources.put(key, pos);
        else lightSources.remove(key);
        BlockEntity be = blockEntities.get(key);
        if (be != null && !old.is(state.getBlock())) {
            blockEntities.remove(key);
            be = null;
        }
        if (state.hasBlockEntity() && be == null) {
            blockEntities.put(key, state.getBlock().properties().blockEntity.apply(pos, state));
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Breaks the block; with dropBlock its item falls as an item entity. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && !isClientSide) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        }
        // No break particles or sound are made, and the block always becomes air, where Minecraft
        // leaves the block of any fluid it held.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Whether the player may change the block; a single-player world has no spawn protection. */
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** Tells clients the block changed; the stand-in's client shares this level, so nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The y just above the highest block counted by the heightmap type (the bottom if none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = scanStart(x, z); y >= getMinBuildHeight(); y--) {
            if (type.isOpaque(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** The highest y of the column that may hold a block (placed or terrain). */
    private int scanStart(int x, int z) {
        TreeMap<Integer, BlockState> column = columns.get(columnKey(x, z));
        int highest = terrain.top(getMinBuildHeight());
        if (column != null && !column.isEmpty()) highest = Math.max(highest, column.lastKey());
        return Math.min(getMaxBuildHeight() - 1, highest);
    }

    // ---- light ----

    /** True when no block above pos stops the light of the sky. */
    public boolean canSeeSky(BlockPos pos) {
        // Only blocks that can occlude stop the sky here; Minecraft asks whether the sky light at
        // pos is full, so blocks that only dim light count there too.
        for (int y = scanStart(pos.getX(), pos.getZ()); y > pos.getY(); y--) {
            if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).canOcclude()) return false;
        }
        return true;
    }

    /** Light from light-giving blocks: each gives its level, one less per block of distance. */
    public int getBlockLight(BlockPos pos) {
        // Only distance counts, so light here passes through walls instead of spreading block by
        // block as in Minecraft: a torch (14) three steps away behind stone still gives 11.
        int best = 0;
        for (BlockPos source : lightSources.values()) {
            int emitted = getBlockState(source).getLightEmission();
            int light = emitted - source.distManhattan(pos);
            if (light > best) best = light;
        }
        return best;
    }

    /** Sky light (15 under open sky, darkened by the time of day) or block light, whichever is more. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        // Sky light is all or nothing here; in Minecraft it also spreads sideways under overhangs,
        // so such spots get a partial level rather than 0.
        int sky = dimensionType.hasSkyLight() && canSeeSky(pos) ? Math.max(0, 15 - getSkyDarken()) : 0;
        return Math.max(sky, getBlockLight(pos));
    }

    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // The ray is sampled every 0.05 blocks against whole cells, ignoring block shapes, where
        // Minecraft walks the cells exactly and tests their shapes.
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        BlockPos previous = BlockPos.containing(from);
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            if (context.stopsAt(getBlockState(pos))) {
                return new BlockHitResult(at, faceEntered(previous, pos, delta), pos, false);
            }
            previous = pos;
        }
        Vec3 dir = delta.normalize();
        return BlockHitResult.miss(to, Direction.getNearest((float) dir.x, (float) dir.y, (float) dir.z), BlockPos.containing(to));
    }

    private static Direction faceEntered(BlockPos previous, BlockPos pos, Vec3 delta) {
        if (previous.getX() != pos.getX()) return previous.getX() < pos.getX() ? Direction.WEST : Direction.EAST;
        if (previous.getY() != pos.getY()) return previous.getY() < pos.getY() ? Direction.DOWN : Direction.UP;
        if (previous.getZ() != pos.getZ()) return previous.getZ() < pos.getZ() ? Direction.NORTH : Direction.SOUTH;
        return Direction.getNearest((float) -delta.x, (float) -delta.y, (float) -delta.z);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (!entities.contains(entity)) entities.add(entity);
        Vec3 p = entity.position();
        // Prints a line for each spawn, which Minecraft does not do.
        System.out.println(String.format(Locale.ROOT, "[entity] spawned %s at %.1f %.1f %.1f",
                entity.getType().getId(), p.x, p.y, p.z));
        return true;
    }

    /** Players of this level. */
    public abstract List<? extends Player> players();

    /** The living entities of this level, players included. */
    protected List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved() && e.level() == this) all.add(e);
        }
        for (Player p : players()) {
            if (!p.isRemoved() && !all.contains(p)) all.add(p);
        }
        return all;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) found.add(t);
            }
        }
        return found;
    }

    public Entity getEntity(int id) {
        for (Entity e : allEntities()) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (p.getUUID().equals(uuid)) return p;
        }
        return null;
    }

    /** The nearest player within maxDistance of the entity (any distance when maxDistance < 0). */
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isRemoved() || p == entity) continue;
            double d = p.distanceToSqr(entity);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    // ---- what a person hears ----

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        // Only prints: the except player and the source are ignored, where Minecraft plays the
        // sound to nearby players other than except.
        System.out.println(String.format(Locale.ROOT, "[sound] %s at %.1f %.1f %.1f vol %.2f pitch %.2f",
                sound.getLocation(), x, y, z, volume, pitch));
    }
}
