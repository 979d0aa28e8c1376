package com.calsavan.story;

import com.calsavan.horror.WillpowerManager;
import com.calsavan.network.OpenMoralChoicePayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server listener that fires moral choice events based on player context.
 * No new choices are fired once the story is resolved.
 */
public class ChoiceEventTriggers {

    // Each player gets a tick offset (0–9) so the sampled tick checks of
    // different players are spread across ticks.
    private static final Map<UUID, Integer> tickOffset = new HashMap<>();
    /**
     * Tick checks run on one tick in every ten per player. The offsets drawn from
     * System.nanoTime() % SAMPLE_EVERY fall in 0..9 and pick which of the ten ticks is used.
     */
    private static final int SAMPLE_EVERY = 10;

    // Tracks previous sleep state so we can detect when sleep was interrupted
    private static final Map<UUID, Boolean> wasSleeping = new HashMap<>();

    // Tick cursor for structure proximity scan — avoids scanning every player-tick
    private static final Map<UUID, Integer> structureScanTick = new HashMap<>();
    /**
     * 120 ticks is about 6 seconds at 20 ticks per second. The scan is only reached on sampled
     * ticks, so it runs on the first sample at least 120 ticks after the previous scan.
     */
    private static final int STRUCTURE_SCAN_INTERVAL = 120; // ~6 seconds between scans

    // ── Combat triggers ──────────────────────────────────────────────────────

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        LivingEntity target = event.getEntity();
        UUID id = player.getUUID();

        // The else-if means one kill can fire at most one of the two choices, and the Monster
        // check comes first.
        if (target instanceof Monster && !PlayerChoiceData.hasFired(id, MoralChoiceId.HOSTILE_KILL)) {
            tryFire(player, MoralChoiceId.HOSTILE_KILL);
        } else if (target instanceof Animal && !PlayerChoiceData.hasFired(id, MoralChoiceId.PASSIVE_KILL)) {
            tryFire(player, MoralChoiceId.PASSIVE_KILL);
        }
    }

    // ── Crafting trigger ─────────────────────────────────────────────────────

    @SubscribeEvent
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (PlayerChoiceData.hasFired(player.getUUID(), MoralChoiceId.WEAPON_CRAFTED)) return;
        if (event.getCrafting().getItem() instanceof SwordItem
                || event.getCrafting().getItem() instanceof AxeItem) {
            tryFire(player, MoralChoiceId.WEAPON_CRAFTED);
        }
    }

    // ── Item pickup triggers ─────────────────────────────────────────────────

    @SubscribeEvent
    public void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        ItemStack stack = event.getOriginalStack();

        // A written book pickup returns right away, even if tryFire dropped the choice, so the
        // same pickup never also tests FLOWER_IN_DARK.
        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.LORE_NOTE_FOUND)
                && stack.getItem() instanceof WrittenBookItem) {
            tryFire(player, MoralChoiceId.LORE_NOTE_FOUND);
            return;
        }

        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.FLOWER_IN_DARK)
                && stack.is(ItemTags.FLOWERS)) {
            // getMaxLocalRawBrightness combines sky and block light;
            // 5 or less counts as dark.
            int light = player.level().getMaxLocalRawBrightness(player.blockPosition());
            // Light runs from 0 to 15, so only the bottom six levels (0–5) qualify.
            if (light <= 5) {
                tryFire(player, MoralChoiceId.FLOWER_IN_DARK);
            }
        }
    }

    // ── Horror icon damage trigger ────────────────────────────────────────────

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        if (PlayerChoiceData.hasFired(id, MoralChoiceId.HORROR_DAMAGED)) return;
        Entity source = event.getSource().getEntity();
        // The source entity is null for damage with no causing entity, such as falling or fire,
        // and that damage never fires this choice.
        if (source != null && isHorrorEntity(source)) {
            tryFire(player, MoralChoiceId.HORROR_DAMAGED);
        }
    }

    // ── Player tick triggers ─────────────────────────────────────────────────
    // Checks are sampled every SAMPLE_EVERY ticks per player.
    // A one-line early-out handles the common case (tick%10 != 0) cheaply.
    // Structure scanning is further throttled to STRUCTURE_SCAN_INTERVAL.

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();

        // Assign a stable offset on first tick for this player.
        int offset = tickOffset.computeIfAbsent(id, k -> (int)(System.nanoTime() % SAMPLE_EVERY));
        if ((player.tickCount + offset) % SAMPLE_EVERY != 0) return;

        // Once resolved, the story is done — no further moral choices.
        if (StoryProgressManager.getStage(player) == StoryStage.RESOLVED) return;

        // Several checks below can pass on the same sampled tick. Only the first tryFire goes
        // through because it sets the pending flag. The others are tried again on later samples
        // once that choice is answered.
        float wp = WillpowerManager.getWillpower(player);
        int tier = WillpowerManager.getTier(player);
        ServerLevel level = (ServerLevel) player.level();
        ResourceKey<Level> dim = level.dimension();

        // WP thresholds — cheap float compares
        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.WP_UNEASY) && wp < 80f) {
            tryFire(player, MoralChoiceId.WP_UNEASY);
        }
        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.WP_PARANOID) && wp < 50f) {
            tryFire(player, MoralChoiceId.WP_PARANOID);
        }
        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.WP_ZERO) && wp <= 0f) {
            tryFire(player, MoralChoiceId.WP_ZERO);
        }

        // FIRST_DUSK — time of day check in the Overworld
        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.FIRST_DUSK)
                && dim == Level.OVERWORLD) {
            // getDayTime counts ticks from world start, and % 24000 gives the time within the
            // current day. The 100-tick window spans ten sampled ticks, so every offset lands in
            // it once. If time is skipped past the window, dusk is missed for that day.
            long dayTime = level.getDayTime() % 24000L;
            if (dayTime >= 12000L && dayTime < 12100L) {
                tryFire(player, MoralChoiceId.FIRST_DUSK);
            }
        }

        // CAVE_DESCENT — Y level check (one comparison)
        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.CAVE_DESCENT)
                && dim == Level.OVERWORLD && player.getBlockY() < 20) {
            tryFire(player, MoralChoiceId.CAVE_DESCENT);
        }

        // NETHER_ENTRY — dimension check (one comparison)
        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.NETHER_ENTRY)
                && dim == Level.NETHER) {
            tryFire(player, MoralChoiceId.NETHER_ENTRY);
        }

        // SLEEP_INTERRUPTED — detect wake-up transition, only during daytime
        boolean sleeping = player.isSleeping();
        // Sleep state is only read on sampled ticks, so a wake-up is the change between two
        // samples ten ticks apart.
        boolean prev = wasSleeping.getOrDefault(id, false);
        if (prev && !sleeping && !PlayerChoiceData.hasFired(id, MoralChoiceId.SLEEP_INTERRUPTED)) {
            long dayTime = level.getDayTime() % 24000L;
            // The window starts above 500 so that waking up after sleeping the night through,
            // which lands near time 0, does not count.
            if (dayTime > 500L && dayTime < 13000L) {
                tryFire(player, MoralChoiceId.SLEEP_INTERRUPTED);
            }
        }
        // This is stored on every sample, even after the choice has fired, so prev always holds
        // the last sampled state.
        wasSleeping.put(id, sleeping);

        // STRUCTURE_FOUND — throttled scan, expensive so only run every 6 seconds
        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.STRUCTURE_FOUND)
                && dim == Level.OVERWORLD) {
            int lastScan = structureScanTick.getOrDefault(id, 0);
            // With no stored value, the first scan waits until tickCount reaches 120. A tickCount
            // below the stored value means the counter restarted, so the scan runs at once instead
            // of waiting out the gap.
            if (player.tickCount - lastScan >= STRUCTURE_SCAN_INTERVAL || player.tickCount < lastScan) {
                // The scan tick is recorded whether or not a structure turns out to be close.
                structureScanTick.put(id, player.tickCount);
                BlockPos pos = player.blockPosition();
                boolean close = level.structureManager()
                        .getAllStructuresAt(pos)
                        .values().stream()
                        .anyMatch(refs -> refs.stream().anyMatch(ref -> {
                            // Each reference is a packed chunk position of the
                            // structure start; measure to that chunk's center.
                            ChunkPos cp = new ChunkPos(ref);
                            int dx = cp.getMiddleBlockX() - pos.getX();
                            int dz = cp.getMiddleBlockZ() - pos.getZ();
                            // 32 * 32 = 1024, a 32-block radius to the start chunk's center. It
                            // does not measure to the structure's own bounds.
                            return dx * dx + dz * dz <= 32 * 32;
                        }));
                if (close) {
                    tryFire(player, MoralChoiceId.STRUCTURE_FOUND);
                }
            }
        }

        // BASE_BREACHED — horror icon near spawn point
        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.BASE_BREACHED)) {
            // With no respawn point set, the world spawn is used as home.
            BlockPos spawn = player.getRespawnPosition();
            if (spawn == null) spawn = level.getSharedSpawnPos();
            final BlockPos homePos = spawn;
            // new AABB(homePos) is the single block, and inflate(12) widens it to a 25-block cube
            // around home. This check is not throttled beyond the ten-tick sampling.
            boolean breached = level.getEntitiesOfClass(Mob.class,
                    new AABB(homePos).inflate(12), e -> isHorrorEntity(e)).stream()
                    .findAny().isPresent();
            if (breached) tryFire(player, MoralChoiceId.BASE_BREACHED);
        }

        // ITEM_FOUND — willpower tier 2 or 3 at night: items lying nearby
        if (!PlayerChoiceData.hasFired(id, MoralChoiceId.ITEM_FOUND)
                && (tier == 2 || tier == 3) && dim == Level.OVERWORLD) {
            long dayTime = level.getDayTime() % 24000L;
            // The night window wraps past the end of the day, so it needs OR: from 12500 to 23999,
            // then from 0 to 499.
            if (dayTime > 12500L || dayTime < 500L) {
                List<ItemEntity> nearby = level.getEntitiesOfClass(ItemEntity.class,
                        player.getBoundingBox().inflate(5));
                if (!nearby.isEmpty()) {
                    tryFire(player, MoralChoiceId.ITEM_FOUND);
                }
            }
        }
    }

    // ── Doppelganger trigger ─────────────────────────────────────────────────

    public static void triggerDoppelganger(ServerPlayer player) {
        // These public hooks do no checks of their own. tryFire applies the once-only, pending and
        // RESOLVED rules.
        tryFire(player, MoralChoiceId.DOPPELGANGER);
    }

    // ── Witness card trigger ─────────────────────────────────────────────────

    public static void triggerWitness(ServerPlayer player) {
        tryFire(player, MoralChoiceId.WITNESS);
    }

    // ── Dark event trigger ──────────────────────────────────────────────────

    public static void triggerDarkEvent(ServerPlayer player) {
        tryFire(player, MoralChoiceId.DARK_EVENT);
    }

    // ── Maze escaped trigger ────────────────────────────────────────────────

    /** Respects the pending flag: if another choice is open, this one is silently dropped. */
    public static void triggerMazeEscaped(ServerPlayer player) {
        tryFire(player, MoralChoiceId.MAZE_ESCAPED);
    }

    // ── Core fire helper ─────────────────────────────────────────────────────

    /**
     * Sends the moral choice payload to the player's client and marks the event
     * as pending. Checks:
     * <ul>
     *   <li>The choice has not been fired before (per-choice lifetime check).</li>
     *   <li>No other choice is currently pending for this player.</li>
     *   <li>The story has not already reached {@link StoryStage#RESOLVED}.</li>
     * </ul>
     */
    public static void tryFire(ServerPlayer player, MoralChoiceId choice) {
        UUID id = player.getUUID();
        // This RESOLVED check covers callers that never check the stage themselves, such as the
        // death, pickup, craft and damage handlers and the public hooks.
        if (PlayerChoiceData.hasFired(id, choice)) return;
        if (PlayerChoiceData.isPending(id)) return;
        if (StoryProgressManager.getStage(player) == StoryStage.RESOLVED) return;
        // Pending is set before sending. In PlayerChoiceData it is cleared only by markFired,
        // recordChoice and remove, so no other choice fires for this player until one of those
        // runs.
        PlayerChoiceData.setPending(id, true);
        // The payload carries only the ordinal, so the receiving side must use the same constant
        // order as MoralChoiceId.
        PacketDistributor.sendToPlayer(player, new OpenMoralChoicePayload(choice.ordinal()));
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static boolean isHorrorEntity(Entity e) {
        // Any entity type registered under the "calsavan" namespace counts, whatever its behavior.
        return e.getType().builtInRegistryHolder().key().location().getNamespace().equals("calsavan");
    }

    /**
     * This clears only the tick bookkeeping kept here. Scores, fired choices and the pending flag
     * stay in PlayerChoiceData.
     */
    public static void onPlayerLeave(UUID id) {
        tickOffset.remove(id);
        wasSleeping.remove(id);
        structureScanTick.remove(id);
    }
}
