package com.calsavan.horror;

import com.calsavan.CalsavanMod;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Summons a fake congregation of real mobs around the player late
 * each night once the story reaches Despair.
 *
 * How it works:
 *   - Between MIDNIGHT_START and MIDNIGHT_END, whenever no congregation
 *     is active and we're past the rearm cooldown, every ROLL_EVERY
 *     ticks there is a 20% chance to spawn one.
 *   - Up to MOB_COUNT mobs are spawned in a ring around the player,
 *     each tagged "calsavan_congregation".
 *   - All mobs have AI disabled so they stand completely still.
 *   - Each tick, every mob is rotated to face the player directly —
 *     so everyone is always looking at you.
 *   - Mobs disperse at dawn, after MAX_DURATION ticks of standing
 *     vigil, or when cleanUp() is called.
 */
public final class CongregationHandler {

    private CongregationHandler() {}

    // ── Config ────────────────────────────────────────────────────────

    /** Number of fake mobs in the congregation. */
    private static final int    MOB_COUNT    = 8;

    /** Blocks from the player each mob stands. */
    private static final int    RING_RADIUS  = 10;

    /**
     * Maximum ticks a congregation stays before dispersing on its own.
     * 20 ticks/sec — 12 000 = 10 minutes.
     */
    private static final long   MAX_DURATION = 12_000L;

    /**
     * Ticks after a congregation leaves before the next one can
     * spawn. 24000 = one full in-game day.
     */
    private static final long   COOLDOWN     = 24_000L;

    /** In-game tick when we first consider rolling (15000 = about 21:00). */
    private static final long   MIDNIGHT_START = 15_000L;

    /** In-game tick after which rolls stop for the night (18000 = midnight). */
    private static final long   MIDNIGHT_END   = 18_000L;

    /** How often to roll a spawn (every N server ticks) during midnight. */
    private static final int    ROLL_EVERY     = 600;

    /** Chance each roll fires (0.0–1.0). */
    private static final float  SPAWN_CHANCE = 0.20f;

    // ── Mob pool ──────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private static final EntityType<? extends Mob>[] POOL = new EntityType[]{
        EntityType.ZOMBIE,
        EntityType.SKELETON,
        EntityType.ENDERMAN,
        EntityType.PILLAGER,
        EntityType.WITCH
    };

    // ── Per-player state ──────────────────────────────────────────────

    private record CongregationEntry(List<Mob> mobs, long spawnTick) {}

    /**
     * At most one congregation per player. Both maps use server tick counts, not day time.
     */
    private static final Map<UUID, CongregationEntry> active      = new HashMap<>();
    private static final Map<UUID, Long>              cooldownEnd = new HashMap<>();

    /** Congregation mobs that were in unloaded chunks when they dispersed. */
    private static final Set<UUID>                    strays      = new HashSet<>();

    // ── Entry point ───────────────────────────────────────────────────

    public static void tick(ServerPlayer player, ServerLevel level) {
        // While the player is in another dimension, an active congregation neither turns, expires
        // nor disperses.
        if (level.dimension() != Level.OVERWORLD) return;

        // A stray can only be discarded once its chunk is loaded again and getEntity finds it.
        // Until then it stays in the set. This runs before the stage check, so any overworld
        // player's tick can clear strays.
        if (!strays.isEmpty()) {
            strays.removeIf(mobId -> {
                Entity stray = level.getEntity(mobId);
                if (stray == null) return false;
                stray.discard();
                return true;
            });
        }

        StoryStage stage = StoryProgressManager.getStage(player);
        if (!stage.isAtLeast(StoryStage.DESPAIR)) return;

        UUID id = player.getUUID();
        // Server ticks keep counting while day time jumps, so age and cooldown are real elapsed
        // ticks.
        long now = level.getServer().getTickCount();

        // ── Active congregation ───────────────────────────────────────
        CongregationEntry entry = active.get(id);
        if (entry != null) {
            long    age     = now - entry.spawnTick();
            // getDayTime keeps growing across days, so the modulo gives the time within the
            // current day.
            long    dayTime = level.getDayTime() % 24_000L;
            boolean isDawn  = level.isDay() && dayTime < 2_000L;
            boolean expired = age > MAX_DURATION;

            // A congregation lasts at most 12 000 ticks, or until morning (day and time below
            // 2000), whichever comes first.
            if (isDawn || expired) {
                disperse(id);
                // The one-day cooldown is measured from dispersal, not from spawning.
                cooldownEnd.put(id, now + COOLDOWN);
                return;
            }

            // Face every mob toward the player
            for (Mob mob : entry.mobs()) {
                // Dead or unloaded mobs stay in the list and are just skipped here.
                if (!mob.isAlive() || mob.isRemoved()) continue;
                double dx  = player.getX() - mob.getX();
                double dz  = player.getZ() - mob.getZ();
                // Minecraft yaw: 0 = south (+Z), 90 = west (-X)
                float  yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                mob.setYRot(yaw);
                mob.setYHeadRot(yaw);
                mob.yBodyRot = yaw;
            }
            return;
        }

        // ── Cooldown ──────────────────────────────────────────────────
        Long end = cooldownEnd.get(id);
        // No entry means no cooldown.
        if (end != null && now < end) return;

        // ── Roll for spawn during midnight window ─────────────────────
        if (level.isDay()) return;

        long dayTime = level.getDayTime() % 24_000L;
        // The window is 15000..18000 inclusive. Roll ticks are aligned to the server tick count,
        // giving about five 20% rolls per night.
        if (dayTime < MIDNIGHT_START || dayTime > MIDNIGHT_END) return;

        // Throttle to once per ROLL_EVERY ticks so we don't auto-check
        // every single server tick of the midnight window
        if (now % ROLL_EVERY != 0) return;

        if (level.getRandom().nextFloat() > SPAWN_CHANCE) return;

        spawn(player, level, id, now);
    }

    // ── Spawn ─────────────────────────────────────────────────────────

    private static void spawn(ServerPlayer player, ServerLevel level,
                               UUID id, long now) {
        List<Mob> mobs = new ArrayList<>();

        for (int i = 0; i < MOB_COUNT; i++) {
            // Evenly spaced around the full ring so they surround you
            double angle = 2 * Math.PI * i / (double) MOB_COUNT;
            double rx    = player.getX() + RING_RADIUS * Math.cos(angle);
            double rz    = player.getZ() + RING_RADIUS * Math.sin(angle);

            // Find the ground near the player's Y level
            BlockPos ground = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(rx, player.getY(), rz));

            // Skip if ground is too far above/below the player
            if (Math.abs(ground.getY() - player.getBlockY()) > 8) continue;

            // Skipped positions leave gaps, so a ring can hold fewer than MOB_COUNT mobs.
            EntityType<? extends Mob> type =
                POOL[level.getRandom().nextInt(POOL.length)];
            Mob mob = type.create(level);
            if (mob == null) continue;

            mob.setPos(rx, ground.getY(), rz);

            // No AI — they stand perfectly still
            mob.setNoAi(true);

            // Persist so they don't despawn mid-vigil
            mob.setPersistenceRequired();

            // Tag so cleanup can find them
            mob.addTag("calsavan_congregation");

            // Face the player immediately on spawn
            double dx = player.getX() - rx;
            double dz = player.getZ() - rz;
            float  yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            mob.setYRot(yaw);
            mob.setYHeadRot(yaw);
            mob.yBodyRot = yaw;

            level.addFreshEntity(mob);
            mobs.add(mob);
        }

        // If nothing spawned, no entry or cooldown is recorded and the next roll can try again.
        if (mobs.isEmpty()) return;

        active.put(id, new CongregationEntry(mobs, now));

        CalsavanMod.LOGGER.debug("[Calsavan] Congregation of {} gathered around {}",
            mobs.size(), player.getName().getString());
    }

    // ── Dispersal ─────────────────────────────────────────────────────

    private static void disperse(UUID id) {
        // The entry is removed first, so calling this again for the same player does nothing.
        CongregationEntry entry = active.remove(id);
        if (entry == null) return;
        for (Mob mob : entry.mobs()) {
            // Unloaded mobs cannot be discarded now, so their UUID is kept for tick to remove
            // later. Mobs removed for other reasons are simply dropped.
            if (!mob.isRemoved()) mob.discard();
            else if (mob.getRemovalReason() == Entity.RemovalReason.UNLOADED_TO_CHUNK)
                strays.add(mob.getUUID());
        }
    }

    // ── Cleanup ───────────────────────────────────────────────────────

    /** Disperses the player's congregation and clears their cooldown. */
    public static void cleanUp(UUID playerId) {
        disperse(playerId);
        cooldownEnd.remove(playerId);
    }

    public static void clearAll() {
        // Disperse all active congregations before wiping the map
        for (UUID id : new ArrayList<>(active.keySet())) disperse(id);
        cooldownEnd.clear();
    }
}
