/*
 * Runs hunger-based horror events for server players, chosen by each player's current food level.
 * tryHungerEvent picks a tier: food 0–1 starts a crisis, 2–7 runs one of five starving events, and
 * 8–13 runs one of five uneasy events on half of its calls. tick must be called for each player on
 * every server tick. It applies passive hunger effects, restores collapsed ground that has come
 * due, expires skull stands, and advances the crisis loop while a crisis entry exists. All state
 * is held in static maps keyed by player UUID, and cleanUp clears every one of them for a single
 * player.
 */
package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModDamageTypes;
import com.calsavan.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hunger-driven horror events.
 *
 * Hunger 8-13 (Uneasy): nausea, slowness or weakness, heartbeats around the player, darkness flicker.
 * Hunger 2-7 (Starving): Husks, wither touch, ground collapse,
 *                        hallucinated damage, skulls placed around the player.
 * Hunger 0-1 (Crisis): escalating willpower drain with a repeating 200-tick sequence of effects.
 */
public final class HungerHorrorEvents {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private HungerHorrorEvents() {
    }

    // ── Crisis tracking (hunger 0-1) ───────────────────────────────
    private static final Map<UUID, Integer> CRISIS_PROGRESS = new HashMap<>();
    /**
     * A UUID key in CRISIS_PROGRESS marks an active crisis, and its value counts crisis ticks
     * starting from 0. The crisis effect schedule repeats every 200 ticks.
     */
    private static final int CRISIS_LOOP_DURATION = 200;

    // ── Skull stand tracking ────────────────────────────────────────
    private record SkullStandEntry(ArmorStand stand, long spawnTick) {
    }

    /**
     * Holds the skull stands placed for each player, each with the server tick when it spawned.
     * Entries are added by surroundWithSkulls and removed by tickSkullStands or cleanUp.
     */
    private static final Map<UUID, List<SkullStandEntry>> activeSkullStands = new HashMap<>();
    /**
     * A stand is discarded once more than 600 ticks have passed since it spawned.
     */
    private static final int SKULL_STAND_LIFETIME = 600; // 30 sec

    // ── Event triggers ─────────────────────────────────────────────

    /**
     * Trigger a hunger-based horror event. Returns true if an event was triggered.
     */
    public static boolean tryHungerEvent(ServerPlayer player, ServerLevel level) {
        // Only event triggering checks this flag. The per-tick work in tick does not read it.
        if (!Config.hungerHorrorEnabled) return false;

        int food = player.getFoodData().getFoodLevel();

        // At food 0–1 the method returns true even when a crisis is already running, because
        // beginCrisis then does nothing.
        if (food <= 1) {
            beginCrisis(player, level);
            return true;

        } else if (food <= 7) {
            triggerStarving(player, level);
            return true;

        } else if (food <= 13 && level.getRandom().nextFloat() < 0.5f) {
            // This is reached only for food 8–13 when nextFloat is below 0.5, so about half the
            // calls in that range return false. Food of 14 or more always returns false.
            triggerUneasy(player, level);
            return true;
        }

        return false;
    }

    /**
     * Per-tick handling for ongoing crisis, skull stand cleanup, and hunger-driven effects.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        // Hunger-driven passive effects
        tickPassiveHungerEffects(player, level);

        // Delayed ground collapse restoration
        tickPendingRestores(player, level);

        // Tick skull stand expiry
        tickSkullStands(player, level);

        // Crisis loop
        UUID id = player.getUUID();
        // Players without a crisis entry stop here, after the passive, restore and skull work
        // above has already run.
        if (!CRISIS_PROGRESS.containsKey(id)) return;

        int food = player.getFoodData().getFoodLevel();

        // Food above 1 ends the crisis. The entry is dropped and crisis Darkness and Slowness are
        // removed. At food 2–7, the passive code adds Slowness back on a later tick.
        if (food > 1) {
            CRISIS_PROGRESS.remove(id);
            player.removeEffect(MobEffects.DARKNESS);
            player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            player.displayClientMessage(Component.literal(
                            "...it retreats. For now.")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
            return;
        }

        // The first tick after beginCrisis stores 0, so progress here is 1.
        int progress = CRISIS_PROGRESS.get(id) + 1;
        // Maps progress to 1–200 within the loop. Progress 1 gives 1, 200 gives 200, and 201 gives
        // 1 again.
        int tickInLoop = ((progress - 1) % CRISIS_LOOP_DURATION) + 1;

        advanceCrisis(player, level, tickInLoop);

        // Escalating willpower drain
        int loopCount = Math.min(progress / CRISIS_LOOP_DURATION, 5);
        // The drain rises 0.05 for each full loop, capped at five loops. For example, progress 450
        // gives loopCount 2 and a drain of 0.22, and from progress 1000 it stays at 0.37. Progress
        // 200 already counts as one loop.
        float drainPerTick = 0.12f + loopCount * 0.05f;
        // Drains only on even progress values. At the base rate, 0.12 every other tick totals 1.2
        // per 20 ticks.
        if (progress % 2 == 0) {
            WillpowerManager.drainWillpower(player, drainPerTick);
        }

        // Stores progress only after the effects run, so the next call continues from this value.
        CRISIS_PROGRESS.put(id, progress);
    }

    // ── Passive hunger effects ──────────────────────────────────────

    private static final String[] HUNGER_WARNINGS = {
            "Your stomach aches...",
            "You feel weak...",
            "You need to eat.",
            "Your hands tremble...",
            "Everything feels heavy...",
            "Find food. Now.",
            "It's getting harder to move...",
            "You can hear your own heartbeat..."
    };
    /**
     * Index for each player into HUNGER_WARNINGS. It increments on every warning and is reduced
     * modulo the array length, so messages cycle in order. Only cleanUp resets it.
     */
    private static final Map<UUID, Integer> warningCounters = new HashMap<>();

    /**
     * The food tiers stack. At food 3, the ≤10, ≤7 and ≤3 blocks all run in the same tick. Food
     * above 16 does nothing.
     */
    private static void tickPassiveHungerEffects(ServerPlayer player, ServerLevel level) {
        int food = player.getFoodData().getFoodLevel();
        if (food > 16) return;

        // Schedules use the shared server tick count, so every affected player gets the periodic
        // sounds and messages on the same ticks.
        long tick = level.getServer().getTickCount();

        // Hunger 11-16: extra exhaustion every other tick
        // Simulate by constantly adding exhaustion
        if (food <= 16 && food > 10 && tick % 2 == 0) {
            // Adds 0.02 on even ticks for food 11–16, which is 0.2 exhaustion per 20 ticks.
            player.getFoodData().addExhaustion(0.02f);
        }

        // Hunger 10 and below: Weakness (1.5s, refreshed), exhaustion every other tick
        if (food <= 10) {
            // The 30-tick Weakness is added only when none is active. It gets re-added once it
            // expires, which keeps it close to continuous without replacing a longer Weakness from
            // an uneasy event.
            if (!player.hasEffect(MobEffects.WEAKNESS)) {
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, false, false, true));
            }
            if (tick % 2 == 0) {
                player.getFoodData().addExhaustion(0.03f);
            }
            // Warning message every 10 seconds
            if (tick % 200 == 0) {
                // Picks the next message in the cycle. For example, idx 9 gives 9 % 8 = 1, which
                // is "You feel weak...".
                UUID id = player.getUUID();
                int idx = warningCounters.getOrDefault(id, 0);
                player.displayClientMessage(Component.literal(
                                HUNGER_WARNINGS[idx % HUNGER_WARNINGS.length])
                        .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC), true);
                warningCounters.put(id, idx + 1);
            }
        }

        // Hunger 7 and below: muscle ache (Slowness I + Fatigue)
        if (food <= 7) {
            // Uses the same add-only-when-absent pattern, giving near-continuous Slowness and
            // Mining Fatigue.
            if (!player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0, false, false, true));
            }
            if (!player.hasEffect(MobEffects.DIG_SLOWDOWN)) {
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 30, 0, false, false, true));
            }
            // Unlike the tiers above, this adds exhaustion on every tick, not every other tick.
            player.getFoodData().addExhaustion(0.05f);
        }

        // Hunger 3 and below: Slowness II + Weakness II + heartbeat every 3s
        if (food <= 3) {
            // The ≤7 block may have just added Slowness I. The amplifier test lets a level-II
            // instance replace a level-I one in the same tick.
            if (!player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) || player.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier() < 1) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false, true));
            }
            if (!player.hasEffect(MobEffects.WEAKNESS) || player.getEffect(MobEffects.WEAKNESS).getAmplifier() < 1) {
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 1, false, false, true));
            }
            // Heartbeat every 3 seconds
            if (tick % 60 == 0) {
                // Plays on server ticks divisible by 60, which is every 3 seconds.
                HorrorSoundUtil.playIrregularHeartbeat(player, level, 0.6f, 0.1f);
            }
            player.getFoodData().addExhaustion(0.08f);
            // Strong warning every 5 seconds
            if (tick % 100 == 0) {
                // Ticks divisible by 200 also match this 100-tick test, so this message is sent
                // after the cycled warning on those ticks.
                player.displayClientMessage(Component.literal("EAT. NOW.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            }
        }
    }

    /**
     * Clean up all event tracking for a player.
     */
    public static void cleanUp(UUID playerId) {
        // Drops all tracking maps for the player. Pending collapse entries are removed here
        // without setting those blocks back.
        CRISIS_PROGRESS.remove(playerId);
        warningCounters.remove(playerId);
        pendingRestores.remove(playerId);
        List<SkullStandEntry> skulls = activeSkullStands.remove(playerId);
        if (skulls != null) {
            for (SkullStandEntry e : skulls) {
                // Discards only the stands still in the world, since some may already be removed.
                if (!e.stand.isRemoved()) {
                    e.stand.discard();
                }
            }
        }
    }

    // ── Uneasy events (hunger 8-13) ────────────────────────────────

    private static void triggerUneasy(ServerPlayer player, ServerLevel level) {
        RandomSource random = level.getRandom();
        // Each of the five cases has a one-in-five chance.
        int choice = random.nextInt(5);

        switch (choice) {
            case 0 -> {
                // Nausea
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0,
                        false, false, false));
                // A null player argument makes the sound audible to every nearby player, including
                // the target.
                level.playSound(null, player.blockPosition(),
                        SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.3f, 0.2f);
                CalsavanMod.LOGGER.debug("[Calsavan] Uneasy: Nausea on {}", player.getName().getString());
            }
            case 1 -> {
                // Sudden Slowness flicker
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 0,
                        false, false, false));
                player.displayClientMessage(Component.literal(
                                "Your legs feel heavy...")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                CalsavanMod.LOGGER.debug("[Calsavan] Uneasy: Slowness on {}", player.getName().getString());
            }
            case 2 -> {
                // Sudden Weakness
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0,
                        false, false, false));
                player.displayClientMessage(Component.literal(
                                "You feel weak...")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                CalsavanMod.LOGGER.debug("[Calsavan] Uneasy: Weakness on {}", player.getName().getString());
            }
            case 3 -> {
                // 3 heartbeats around player at different positions
                for (int i = 0; i < 3; i++) {
                    // Each offset is −1, 0 or +1 on x and z at the player's height, so a heartbeat
                    // can land on the player's own block.
                    BlockPos pos = player.blockPosition().offset(
                            random.nextInt(3) - 1, 0, random.nextInt(3) - 1);
                    // Volume rises over the three beats: 0.3, 0.45 and 0.6.
                    HorrorSoundUtil.playIrregularHeartbeatAt(level, pos, 0.3f + i * 0.15f, 0.15f);
                }
                CalsavanMod.LOGGER.debug("[Calsavan] Uneasy: Heartbeats around {}", player.getName().getString());
            }
            case 4 -> {
                // Darkness flicker (3 sec)
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0,
                        false, false, false));
                level.playSound(null, player.blockPosition(),
                        ModSounds.HAUNTING_DRONE.get(), SoundSource.AMBIENT, 0.4f, 0.3f);
                CalsavanMod.LOGGER.debug("[Calsavan] Uneasy: Darkness flicker on {}", player.getName().getString());
            }
        }
    }

    // ── Starving events (hunger 2-7) ───────────────────────────────

    private static void triggerStarving(ServerPlayer player, ServerLevel level) {
        RandomSource random = level.getRandom();
        // Each of the five starving events has a one-in-five chance.
        int choice = random.nextInt(5);

        switch (choice) {
            case 0 -> spawnStarvingHusks(player, level, random);

            case 1 -> witherTouch(player, level, random);

            case 2 -> groundCollapse(player, level, random);

            case 3 -> hallucinationDamage(player, level, random);

            case 4 -> surroundWithSkulls(player, level, random);
        }
    }

    /**
     * 1-3 Husks spawned 5-10 blocks away from the player.
     */
    private static void spawnStarvingHusks(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Spawns 1 to 3 husks.
        int count = 1 + random.nextInt(3);
        for (int i = 0; i < count; i++) {
            // Each axis offset has a magnitude of 5–10 and a random sign, so husks land about 7 to
            // 14 blocks away horizontally, at the player's feet height. The target block is not
            // checked.
            int dx = (random.nextBoolean() ? 1 : -1) * (5 + random.nextInt(6));
            int dz = (random.nextBoolean() ? 1 : -1) * (5 + random.nextInt(6));
            BlockPos pos = player.blockPosition().offset(dx, 0, dz);

            Husk husk = EntityType.HUSK.create(level, null, pos,
                    MobSpawnType.EVENT, true, false);
            // create can return null, and null husks are skipped without being counted out of
            // count.
            if (husk != null) {
                husk.setCustomName(Component.literal("The Starving")
                        .withStyle(ChatFormatting.DARK_RED));
                husk.setCustomNameVisible(true);
                // Required persistence keeps the husks from despawning naturally.
                husk.setPersistenceRequired();
                level.addFreshEntity(husk);
            }
        }
        // The message and the logged count do not depend on how many husks were actually created.
        player.displayClientMessage(Component.literal("They smell your hunger.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        CalsavanMod.LOGGER.debug("[Calsavan] Starving: {} husks spawned near {}",
                count, player.getName().getString());
    }

    /**
     * Wither 5-10s + Darkness on the player.
     */
    private static void witherTouch(ServerPlayer player, ServerLevel level, RandomSource random) {
        // The duration is 100–200 ticks. For example, nextInt returning 3 gives 8 × 20 = 160.
        int duration = (5 + random.nextInt(6)) * 20; // 5-10 seconds
        // The last constructor flag shows the Wither icon. Darkness is applied with its icon
        // hidden.
        player.addEffect(new MobEffectInstance(MobEffects.WITHER, duration, 0,
                false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, duration, 0,
                false, false, false));
        player.displayClientMessage(Component.literal(
                        "Your body is consuming itself...")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        level.playSound(null, player.blockPosition(),
                ModSounds.HAUNTING_DRONE.get(), SoundSource.HOSTILE, 0.5f, 0.3f);
        CalsavanMod.LOGGER.debug("[Calsavan] Starving: Wither on {}", player.getName().getString());
    }

    // ── Ground collapse ─────────────────────────────────────────────

    private record CollapsedBlock(BlockPos pos, BlockState originalState, long restoreTick) {
    }

    /**
     * Blocks removed by groundCollapse for each player, waiting to be put back.
     * tickPendingRestores drains the list, and cleanUp drops it.
     */
    private static final Map<UUID, List<CollapsedBlock>> pendingRestores = new HashMap<>();

    /**
     * Collapse a 3x3 area below the player for 3 seconds, then restore.
     */
    private static final int COLLAPSE_RESTORE_DELAY = 60; // 3 sec

    /**
     * Clears the 3×3 layer directly beneath the player's feet. Each removed block state is saved
     * with a restore tick of now plus 60.
     */
    private static void groundCollapse(ServerPlayer player, ServerLevel level, RandomSource random) {
        BlockPos below = player.blockPosition().below();

        // Record blocks and schedule restore
        long restoreTick = level.getServer().getTickCount() + COLLAPSE_RESTORE_DELAY;
        List<CollapsedBlock> collapsed = new ArrayList<>();

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos target = below.offset(dx, 0, dz);
                BlockState state = level.getBlockState(target);
                // Air is skipped because there is nothing to restore, and bedrock is left in
                // place.
                if (!state.isAir() && !state.is(Blocks.BEDROCK)) {
                    collapsed.add(new CollapsedBlock(target, state, restoreTick));
                    // Flag 3 notifies neighbours and sends the change to clients. Only the
                    // BlockState is recorded, not any block entity data.
                    level.setBlock(target, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // Appends to any earlier collapse for the same player. Each entry keeps its own restore
        // tick.
        if (!collapsed.isEmpty()) {
            pendingRestores.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).addAll(collapsed);
        }

        // Collapse sound
        level.playSound(null, below, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 0.6f, 0.5f);
        player.displayClientMessage(Component.literal("The ground gives way!")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);

        CalsavanMod.LOGGER.debug("[Calsavan] Starving: Ground collapse under {}", player.getName().getString());
    }

    /**
     * Restores every block whose time has come and removes the player's map entry once the list is
     * empty.
     */
    private static void tickPendingRestores(ServerPlayer player, ServerLevel level) {
        List<CollapsedBlock> blocks = pendingRestores.get(player.getUUID());
        if (blocks == null || blocks.isEmpty()) return;

        long currentTick = level.getServer().getTickCount();
        var iter = blocks.iterator();
        while (iter.hasNext()) {
            CollapsedBlock cb = iter.next();
            // Uses >= so any overdue entry is restored on the next call. For example, a collapse
            // at server tick 1000 restores at 1060 or the first call after it.
            if (currentTick >= cb.restoreTick) {
                // Writes the saved state back regardless of what now occupies that position.
                level.setBlock(cb.pos, cb.originalState, 3);
                iter.remove();
            }
        }
        if (blocks.isEmpty()) {
            pendingRestores.remove(player.getUUID());
        }
    }

    // ── Hallucination damage ────────────────────────────────────────

    /**
     * Hallucinated damage — player takes 3-6 damage with no attacker.
     * The hallucination is convincing: "Something claws at you from the dark!"
     */
    private static void hallucinationDamage(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Damage falls in the range [3, 6). For example, nextFloat of 0.5 gives 4.5.
        float damage = 3.0f + random.nextFloat() * 3.0f; // 3-6 damage

        // Uses the mod's HORROR damage source, which involves no attacking entity.
        player.hurt(ModDamageTypes.source(level, ModDamageTypes.HORROR), damage);

        player.displayClientMessage(Component.literal(
                        "Something claws at you from the dark!")
                .withStyle(ChatFormatting.DARK_RED), true);
        level.playSound(null, player.blockPosition(),
                SoundEvents.PHANTOM_BITE, SoundSource.HOSTILE, 0.7f, 0.5f);

        CalsavanMod.LOGGER.debug("[Calsavan] Starving: Hallucination damage ({}) on {}",
                damage, player.getName().getString());
    }

    // ── Surround with skulls ────────────────────────────────────────

    /**
     * Skull stands placed around the player for 30 seconds.
     * "They're watching." Despawn with smoke after expiry.
     */
    private static void surroundWithSkulls(ServerPlayer player, ServerLevel level, RandomSource random) {
        int placed = 0;
        // The eight positions are the corners and edge midpoints of a square two blocks out from
        // the player.
        int[][] offsets = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {-2, -2}, {2, -2}, {-2, 2}};

        for (int[] off : offsets) {
            BlockPos target = player.blockPosition().offset(off[0], 0, off[1]);
            // Only place if target position is air and the block below is not air (ground level)
            if (level.getBlockState(target).isAir() && !level.getBlockState(target.below()).isAir()) {
                // The stand is centred on the block horizontally and stands on its floor.
                ArmorStand stand = new ArmorStand(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5);

                // Face the player
                double dx = player.getX() - (target.getX() + 0.5);
                double dz = player.getZ() - (target.getZ() + 0.5);
                // Yaw 0 faces +Z. A stand two blocks east of the player has dx = −2 and dz = 0, so
                // atan2(2, 0) gives 90°, which faces west toward the player.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                stand.setYRot(yaw);
                stand.setYHeadRot(yaw);

                // Silent, invulnerable and invisible, so only the worn skull is seen.
                stand.setSilent(true);
                stand.setInvulnerable(true);
                stand.setInvisible(true); // Just the skull, not armor stand model

                // Place wither skeleton skull on head
                stand.setItemSlot(EquipmentSlot.HEAD,
                        new ItemStack(Items.WITHER_SKELETON_SKULL));

                // The spawn tick is stored with the stand for the lifetime check in
                // tickSkullStands.
                level.addFreshEntity(stand);
                activeSkullStands.computeIfAbsent(player.getUUID(), k -> new ArrayList<>())
                        .add(new SkullStandEntry(stand, level.getServer().getTickCount()));

                placed++;
            }
        }

        // The sound and message play only when at least one stand was placed.
        if (placed > 0) {
            level.playSound(null, player.blockPosition(),
                    SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.3f, 0.2f);
            player.displayClientMessage(Component.literal("They're watching.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            CalsavanMod.LOGGER.debug("[Calsavan] Starving: {} skull stands around {}",
                    placed, player.getName().getString());
        }
    }

    /**
     * Expires this player's skull stands and drops tracking for stands that are already gone.
     */
    private static void tickSkullStands(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        List<SkullStandEntry> entries = activeSkullStands.get(id);
        if (entries == null || entries.isEmpty()) return;

        long currentTick = level.getServer().getTickCount();
        var iter = entries.iterator();
        while (iter.hasNext()) {
            SkullStandEntry entry = iter.next();
            // Stands removed some other way are dropped from tracking without smoke.
            if (entry.stand.isRemoved()) {
                iter.remove();
                continue;
            }
            // The test is strictly greater than. A stand spawned at tick 1000 is removed on the
            // first call at tick 1601 or later.
            if (currentTick - entry.spawnTick > SKULL_STAND_LIFETIME) {
                // Despawn with smoke
                level.sendParticles(ParticleTypes.SMOKE,
                        entry.stand.getX(), entry.stand.getY() + 1.0, entry.stand.getZ(),
                        8, 0.3, 0.5, 0.3, 0.02);
                entry.stand.discard();
                iter.remove();
            }
        }
        // Removing the emptied list means later get calls return null and exit early.
        if (entries.isEmpty()) {
            activeSkullStands.remove(id);
        }
    }

    // ── Crisis (hunger 0-1) ────────────────────────────────────────

    private static void beginCrisis(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        // A crisis already under way is not reset, so repeated triggers keep the current progress
        // and drain level.
        if (CRISIS_PROGRESS.containsKey(id)) return;

        // Starting at 0 means the next tick gives progress 1, so the loop's first effects fire
        // right away.
        CRISIS_PROGRESS.put(id, 0);
        CalsavanMod.LOGGER.info("[Calsavan] Starvation crisis started for {} — rapid willpower drain",
                player.getName().getString());
    }

    /**
     * Advance crisis loop at tick offset (1-200 within the current loop).
     */
    private static void advanceCrisis(ServerPlayer player, ServerLevel level, int tick) {
        // tick is the 1–200 offset from tick(). Each branch below fires at fixed offsets in every
        // loop.
        BlockPos pos = player.blockPosition();

        // Every 10 seconds: apply/refresh Darkness and Slowness
        if (tick == 1) {
            // Darkness and Slowness II last 240 ticks, longer than the 200-tick loop, so tick 1 of
            // the next loop refreshes them before they run out.
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 240, 1,
                    false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 240, 1,
                    false, false, false));
            level.playSound(null, pos, ModSounds.DEEP_RUMBLE.get(),
                    SoundSource.HOSTILE, 1.0f, 0.1f);
            player.displayClientMessage(Component.literal("Your mind is crumbling...")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }

        // Heartbeat sequence
        if (tick == 20) {
            // A single heartbeat one second into the loop.
            level.playSound(null, pos, ModSounds.HEARTBEAT.get(),
                    SoundSource.HOSTILE, 1.2f, 0.3f);
        }
        if (tick == 40) {
            player.displayClientMessage(Component.literal("Your mind is slipping.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            level.playSound(null, pos, ModSounds.TAPPING.get(),
                    SoundSource.HOSTILE, 1.0f, 0.2f);
        }

        if (tick == 60) {
            level.playSound(null, pos, ModSounds.DISTANT_SCREAM.get(),
                    SoundSource.HOSTILE, 0.8f, 0.3f);
            // "EAT SOMETHING."
            player.displayClientMessage(Component.literal("EAT SOMETHING.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            // Soul fire in a ring around the player
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos firePos = pos.offset(dx, 0, dz);
                    // Only air positions among the eight neighbours at foot level are turned into
                    // soul fire.
                    if (level.getBlockState(firePos).isAir()) {
                        level.setBlock(firePos, Blocks.SOUL_FIRE.defaultBlockState(), 3);
                    }
                }
            }
        }

        // Persistent soul particles near player
        if (tick >= 80 && tick % 20 == 0) {
            // Soul particles burst at offsets 80, 100 and so on up to 200, seven bursts per loop.
            level.sendParticles(ParticleTypes.SCULK_SOUL,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    15, 0.5, 0.5, 0.5, 0.05);
        }

        if (tick == 100) {
            // Escalation message
            player.displayClientMessage(Component.literal(
                            "You should have eaten.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.ITALIC), true);
            level.playSound(null, pos, ModSounds.DISTANT_SCREAM.get(),
                    SoundSource.HOSTILE, 1.0f, 0.3f);
        }

        if (tick == 140) {
            level.playSound(null, pos, ModSounds.HAUNTING_DRONE.get(),
                    SoundSource.HOSTILE, 0.8f, 0.2f);
        }

        if (tick == 160) {
            // Final warning (fire ring was at tick 60)
            player.displayClientMessage(Component.literal(
                            "Feed. Or the Shadow takes you.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            level.playSound(null, pos, ModSounds.DEEP_RUMBLE.get(),
                    SoundSource.HOSTILE, 1.0f, 0.2f);
        }

        // Progressive heartbeat pattern — gets louder and higher over the loop
        if (tick % 25 == 0 && tick > 20) {
            // Beats fall at offsets 25, 50 and so on up to 200, eight per loop. Volume is 0.5 +
            // tick/200 × 0.8, giving 0.6 at 25 and 1.3 at 200. Pitch rises from 0.35 to 0.7.
            level.playSound(null, pos, ModSounds.HEARTBEAT.get(),
                    SoundSource.HOSTILE, 0.5f + (tick / 200.0f) * 0.8f, 0.3f + (tick / 200.0f) * 0.4f);
        }
    }
}
