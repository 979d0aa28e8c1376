package com.calsavan.horror;

import com.calsavan.CalsavanMod;
import com.calsavan.ModEntityTypes;
import com.calsavan.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cave-specific horror events that fire randomly when the player is underground.
 * Each event type uses a unique combination of Calsavan audio cues, block manipulation,
 * and atmosphere to create the feeling of an unseen presence in the caves.
 *
 * <p>Event types:
 * <ol>
 *   <li>Phantom Footsteps — audio-only footsteps behind the player</li>
 *   <li>Snuff Light — invisibly extinguishes a nearby torch/lantern</li>
 *   <li>Spawn Cobwebs — places cobwebs near the player</li>
 *   <li>Distant Mining — play breaking block sound off-screen</li>
 *   <li>Ceiling Drop — places a falling block above the player</li>
 *   <li>Creepy Whisper — play a random Calsavan creepy sound near the player</li>
 *   <li>Mimic Torch — spawns a misleading light source far away that scares the player if approached</li>
 *   <li>Tunnel Collapse — seals the tunnel behind the player with rumble/dust cues</li>
 *   <li>Breathing Walls — nearby stone walls creep one block toward the player, then recede</li>
 *   <li>Echo Distortion — multiple faint echoed footsteps and haunting sounds at varying distances</li>
 * </ol>
 */
public final class CaveHorrorEvents {

    private CaveHorrorEvents() {}

    /** Maximum distance (horizontal) from the player at which events may place blocks. */
    private static final int HORIZONTAL_RANGE = 8;
    /** Maximum vertical distance from the player at which events may place blocks. */
    private static final int VERTICAL_RANGE   = 4;

    // ── Sound pools ───────────────────────────────────────────────────────────

    private static final SoundEvent[] FOOTSTEP_SOUNDS = {
            SoundEvents.ZOMBIE_STEP,
            SoundEvents.SKELETON_STEP,
            SoundEvents.SPIDER_STEP,
            SoundEvents.STONE_STEP,
            ModSounds.FOOTSTEPS_CONCRETE.get(),
            ModSounds.FOOTSTEPS_SNOW.get(),
    };

    private static final SoundEvent[] WHISPER_SOUNDS = {
            ModSounds.SCARY_MOAN.get(),
            ModSounds.GRUDGE_VOICE.get(),
            ModSounds.HAUNTING_DRONE.get(),
            ModSounds.CREEPY_GIRL.get(),
            ModSounds.TAPPING.get(),
            ModSounds.CREEPY_GHOST_WHISPER.get(),
            ModSounds.DEMONIC_WHISPER.get(),
            ModSounds.I_SEE_YOU_WHISPER.get(),
    };

    private static final SoundEvent[] MINING_SOUNDS = {
            SoundEvents.STONE_BREAK,
            SoundEvents.STONE_HIT,
            SoundEvents.GRAVEL_BREAK,
            SoundEvents.DEEPSLATE_BREAK,
    };

    // ── Light block types ─────────────────────────────────────────────────────

    private static final Block[] LIGHT_BLOCKS = {
            Blocks.TORCH,
            Blocks.WALL_TORCH,
            Blocks.LANTERN,
            Blocks.SOUL_TORCH,
            Blocks.SOUL_WALL_TORCH,
            Blocks.SOUL_LANTERN,
            Blocks.CANDLE,
            Blocks.GLOWSTONE,
            Blocks.REDSTONE_TORCH,
            Blocks.REDSTONE_WALL_TORCH,
    };

    // ── Mimic Torch state ──────────────────────────────────────────────────────

    private record MimicTorch(BlockPos pos, long placedTick) {}

    /** Active mimic torches per player UUID. */
    private static final Map<UUID, List<MimicTorch>> mimicTorches = new HashMap<>();
    /** Distance within which a mimic torch triggers a scare. */
    private static final double MIMIC_TRIGGER_DIST = 4.0;
    /** Max age in ticks before an unapproached mimic torch disappears. */
    private static final int MIMIC_LIFETIME = 1200; // 60 seconds

    // ── Breathing Walls state ──────────────────────────────────────────────────

    private record BreathingWall(BlockPos pos, Block originalBlock, long placedTick) {}

    /** Breathing walls per player UUID. */
    private static final Map<UUID, List<BreathingWall>> breathingWalls = new HashMap<>();
    private static final int BREATHE_IN_DURATION  = 80;   // 4 seconds
    /** Ticks after which the breathing walls are restored. */
    private static final int BREATHE_OUT_DELAY    = 200;  // 10 seconds

    // ── Lure Villager state ────────────────────────────────────────────────────

    /** How close the player must get to the lure villager to trigger the jumpscare. */
    private static final double LURE_TRIGGER_DIST = 5.0;
    /** If player gets within this distance, it's not a real villager. */
    private static final double MIMIC_TRANSFORM_DIST = 2.0;
    /** Max age in ticks before a lure villager silently vanishes if not approached. */
    private static final int LURE_LIFETIME = 800; // 40 seconds

    /** Per-player list of active lure villagers; a mimic (half of them, rolled at spawn) lets the player come close. */
    private record LureEntry(net.minecraft.world.entity.npc.Villager villager, long spawnTick, boolean mimic) {}
    private static final Map<UUID, List<LureEntry>> lureVillagers = new HashMap<>();

    // ── Lure Animal state ──────────────────────────────────────────────────────

    /** Per-player list of active lure animals. Uses the same thresholds as lure villagers. */
    private record LureAnimalEntry(net.minecraft.world.entity.animal.Animal animal, long spawnTick, boolean mimic) {}
    private static final Map<UUID, List<LureAnimalEntry>> lureAnimals = new HashMap<>();

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Randomly selects and executes one cave horror event for the given player.
     * Should only be called when the player is underground.
     *
     * @param player the server-side player
     * @param level  the server level the player is in
     */
    public static void trigger(ServerPlayer player, ServerLevel level) {
        RandomSource random = level.getRandom();
        // 16 event slots; some events occupy two slots.
        int choice = random.nextInt(16);

        switch (choice) {
            case 0      -> phantomFootsteps(player, level, random);
            case 1      -> snuffLight(player, level, random);
            case 2      -> spawnCobwebs(player, level, random);
            case 3      -> distantMining(player, level, random);
            case 4      -> ceilingDrop(player, level, random);
            case 5      -> creepyWhisper(player, level, random);
            case 6, 7   -> spawnLureVillager(player, level, random);
            case 8, 9   -> tunnelCollapse(player, level, random);
            case 10     -> mimicTorch(player, level, random);
            case 11, 12 -> breathingWalls(player, level, random);
            case 13     -> echoDistortion(player, level, random);
            case 14, 15 -> spawnLureAnimal(player, level, random);
            default     -> { /* should never happen */ }
        }
    }

    // ── DEBUG: Per-event triggers ────────────────────────────────────────────

    /** Ordered list of all event names. */
    public static final java.util.List<String> EVENT_NAMES = java.util.List.of(
            "footsteps", "snuff", "cobwebs", "mining", "ceiling",
            "whisper", "lure", "tunnel", "mimic",
            "breathing", "echo", "animal");

    /**
     * DEBUG — trigger a specific cave-horror event by name.
     *
     * <p>Valid names: footsteps, snuff, cobwebs, mining, ceiling,
     * whisper, lure, tunnel, mimic, breathing, echo, animal.
     *
     * @param player the target player
     * @param level  the server level
     * @param name   one of {@link #EVENT_NAMES}
     * @return {@code true} if the event name was recognised
     */
    public static boolean triggerByName(ServerPlayer player, ServerLevel level, String name) {
        RandomSource random = level.getRandom();
        switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "footsteps" -> phantomFootsteps(player, level, random);
            case "snuff"     -> snuffLight(player, level, random);
            case "cobwebs"   -> spawnCobwebs(player, level, random);
            case "mining"    -> distantMining(player, level, random);
            case "ceiling"   -> ceilingDrop(player, level, random);
            case "whisper"   -> creepyWhisper(player, level, random);
            case "lure"      -> spawnLureVillager(player, level, random);
            case "tunnel"    -> tunnelCollapse(player, level, random);
            case "mimic"     -> mimicTorch(player, level, random);
            case "breathing" -> breathingWalls(player, level, random);
            case "echo"      -> echoDistortion(player, level, random);
            case "animal"    -> spawnLureAnimal(player, level, random);
            default          -> { return false; }
        }
        return true;
    }

    // ── Per-tick updates (lure villager proximity check) ────────────────────

    /**
     * Per-tick update for cave horror events. Checks all active entity-based events:
     * mimic torches, lure villagers and animals, and breathing walls.
     *
     * <p>Rules:
     * <ul>
     *   <li>Each lure is, 50/50, a mimic or not — player doesn't know which</li>
     *   <li>Player &lt; 2 blocks: a mimic lure becomes a mimic entity, another gives the lure jumpscare</li>
     *   <li>Player &lt; 5 blocks (not 2): the lure jumpscare, unless the lure is a mimic</li>
     *   <li>Lure older than 800 ticks and not approached: silent vanish, no jumpscare</li>
     *   <li>Breathing walls: restore blocks after 10 seconds</li>
     *   <li>Mimic torches: proximity trigger within 4 blocks, expire after 60 seconds</li>
     * </ul>
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        long currentTick = level.getServer().getTickCount();
        RandomSource random = level.getRandom();

        // ── Mimic torches (player approaches) ─────────────────────────────────
        tickMimicTorches(player, level, id, currentTick);

        // ── Breathing walls (auto-restore after timeout) ──────────────────────
        tickBreathingWalls(player, level, id, currentTick);

        // ── Lure villager (entity-based) ──────────────────────────────────────
        List<LureEntry> lures = lureVillagers.get(id);
        if (lures != null && !lures.isEmpty()) {
            Iterator<LureEntry> iter = lures.iterator();
            while (iter.hasNext()) {
                LureEntry entry = iter.next();
                if (entry.villager().isRemoved()) {
                    iter.remove();
                    continue;
                }

                double dist = entry.villager().distanceTo(player);
                long age = currentTick - entry.spawnTick();

                if (dist < MIMIC_TRANSFORM_DIST) {
                    if (entry.mimic()) {
                        spawnMimicAt(entry.villager(), player, level, random);
                    } else {
                        triggerLureJumpscare(entry.villager(), player, level);
                    }
                    iter.remove();
                } else if (dist < LURE_TRIGGER_DIST && !entry.mimic()) {
                    // Approached but not too close — lure jumpscare
                    triggerLureJumpscare(entry.villager(), player, level);
                    iter.remove();
                } else if (age > LURE_LIFETIME) {
                    // Player never approached — silent disappearance
                    silentVanishVillager(entry.villager(), level);
                    iter.remove();
                }
            }

            if (lures.isEmpty()) {
                lureVillagers.remove(id);
            }
        }

        // ── Lure animal (entity-based) — same tick logic ──────────────────────
        List<LureAnimalEntry> animals = lureAnimals.get(id);
        if (animals == null || animals.isEmpty()) return;

        Iterator<LureAnimalEntry> aiter = animals.iterator();
        while (aiter.hasNext()) {
            LureAnimalEntry entry = aiter.next();
            if (entry.animal().isRemoved()) {
                aiter.remove();
                continue;
            }

            double dist = entry.animal().distanceTo(player);
            long age = currentTick - entry.spawnTick();

            if (dist < MIMIC_TRANSFORM_DIST) {
                if (entry.mimic()) {
                    spawnMimicAt(entry.animal(), player, level, random);
                } else {
                    triggerLureAnimalJumpscare(entry.animal(), player, level);
                }
                aiter.remove();
            } else if (dist < LURE_TRIGGER_DIST && !entry.mimic()) {
                triggerLureAnimalJumpscare(entry.animal(), player, level);
                aiter.remove();
            } else if (age > LURE_LIFETIME) {
                silentVanishAnimal(entry.animal(), level);
                aiter.remove();
            }
        }

        if (animals.isEmpty()) {
            lureAnimals.remove(id);
        }
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    /**
     * Cleans up all tracked events for a player: removes lure entities and
     * forgets tracked blocks. Without a level, placed blocks cannot be removed;
     * pass the level to enable full cleanup.
     */
    public static void cleanUp(UUID playerId) {
        cleanUp(playerId, null);
    }

    /**
     * Full cleanup variant with level — also reverts breathing walls and destroys mimic torches.
     */
    public static void cleanUp(UUID playerId, net.minecraft.server.level.ServerLevel level) {
        // Lure villagers
        List<LureEntry> lures = lureVillagers.remove(playerId);
        if (lures != null) {
            for (LureEntry e : lures) {
                if (!e.villager().isRemoved()) {
                    e.villager().discard();
                }
            }
        }

        // Lure animals
        List<LureAnimalEntry> animals = lureAnimals.remove(playerId);
        if (animals != null) {
            for (LureAnimalEntry e : animals) {
                if (!e.animal().isRemoved()) {
                    e.animal().discard();
                }
            }
        }

        // Mimic torches
        List<MimicTorch> torches = mimicTorches.remove(playerId);
        if (torches != null && level != null) {
            for (MimicTorch mt : torches) {
                if (level.getBlockState(mt.pos()).is(Blocks.TORCH)) {
                    level.destroyBlock(mt.pos(), false);
                }
            }
        }

        // Breathing walls
        List<BreathingWall> walls = breathingWalls.remove(playerId);
        if (walls != null && level != null) {
            for (BreathingWall bw : walls) {
                BlockState current = level.getBlockState(bw.pos());
                if (current.isSolid() && isStoneType(current)) {
                    level.setBlock(bw.pos(), bw.originalBlock().defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    // ── Lure Villager ───────────────────────────────────────────────────────

    /**
     * Spawns a villager in the cave that stands perfectly still. If the player
     * approaches within {@link #LURE_TRIGGER_DIST} blocks, a jumpscare triggers:
     * the villager vanishes, loud Calsavan screams play, and the player is blinded.
     * A mimic lure waits instead until the player is within {@link #MIMIC_TRANSFORM_DIST} blocks.
     *
     * <p>The villager has no AI, doesn't make sounds, and stands frozen in place
     * to bait the player into getting closer.
     */
    private static void spawnLureVillager(ServerPlayer player, ServerLevel level, RandomSource random) {
        UUID id = player.getUUID();

        // Don't stack — only one lure villager at a time per player
        List<LureEntry> existing = lureVillagers.get(id);
        if (existing != null && !existing.isEmpty()) return;

        // Find a spawn position 15-25 blocks away
        int dist = 15 + random.nextInt(11);
        double angle = random.nextDouble() * Math.PI * 2;
        int vx = player.getBlockX() + (int) (Math.cos(angle) * dist);
        int vz = player.getBlockZ() + (int) (Math.sin(angle) * dist);
        BlockPos spawnPos = findCaveFloor(level, vx, player.getBlockY(), vz);
        if (spawnPos == null) return;

        Villager villager = EntityType.VILLAGER.create(level);
        if (villager == null) return;

        villager.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        villager.setNoAi(true);
        villager.setSilent(true);
        villager.setInvulnerable(true);
        villager.setPersistenceRequired();

        // Face the player so they see it coming
        double dx = player.getX() - spawnPos.getX();
        double dz = player.getZ() - spawnPos.getZ();
        float yRot = (float) (Math.atan2(-dx, dz) * (180.0 / Math.PI));
        villager.setYRot(yRot);
        villager.setYHeadRot(yRot);
        villager.setYBodyRot(yRot);

        level.addFreshEntity(villager);

        lureVillagers.computeIfAbsent(id, k -> new ArrayList<>())
                .add(new LureEntry(villager, level.getServer().getTickCount(), random.nextBoolean()));

        // Subtle cue to draw attention
        level.playSound(null, spawnPos,
                ModSounds.HELP_ME.get(), SoundSource.AMBIENT, 0.5f, 0.9f);

        CalsavanMod.LOGGER.debug("[Calsavan] Lure villager spawned at ({}, {}, {}) for {}",
                spawnPos.getX(), spawnPos.getY(), spawnPos.getZ(), player.getName().getString());
    }

    /**
     * Runs a jumpscare at the position of a lure villager.
     * The villager disappears with a puff of smoke, screams play,
     * and the player is briefly blinded.
     */
    private static void triggerLureJumpscare(Villager villager, ServerPlayer player, ServerLevel level) {
        BlockPos vPos = villager.blockPosition();

        // Vanish effect: smoke cloud + soul particles
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                villager.getX(), villager.getY() + 1.0, villager.getZ(),
                25, 0.5, 0.8, 0.5, 0.08);
        level.sendParticles(ParticleTypes.SCULK_SOUL,
                villager.getX(), villager.getY() + 1.0, villager.getZ(),
                15, 0.3, 0.5, 0.3, 0.05);

        // Layered screams
        level.playSound(null, vPos,
                ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
        level.playSound(null, vPos,
                SoundEvents.VILLAGER_DEATH, SoundSource.HOSTILE, 0.8f, 0.3f);
        level.playSound(null, vPos,
                ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 0.6f, 0.2f);

        // Blindness + darkness for the reveal
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 5, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0, false, false, false));

        // Flavor text
        String[] messages = {
                "It was never a villager.",
                "It wore their face.",
                "That wasn't human.",
                "It was mimicking them.",
                "It wanted you closer.",
        };
        String msg = messages[level.getRandom()
                .nextInt(messages.length)];
        player.displayClientMessage(Component.literal(msg)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);

        WillpowerManager.drainWillpower(player, 5.0f);

        villager.discard();

        // Also attempt a regular jumpscare
        JumpscareHandler.tryJumpscare(player, level);

        CalsavanMod.LOGGER.debug("[Calsavan] Lure villager jumpscare triggered for {}",
                player.getName().getString());
    }

    /** Silently removes a lure villager with smoke particles only. */
    private static void silentVanishVillager(Villager villager, ServerLevel level) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                villager.getX(), villager.getY() + 1.0, villager.getZ(),
                10, 0.3, 0.5, 0.3, 0.03);
        villager.discard();
    }

    // ── Lure Animal ─────────────────────────────────────────────────────────

    /**
     * Spawns a farm animal (pig, sheep, cow, chicken, or horse) that stands perfectly still
     * in the cave. If the player approaches, a jumpscare triggers similar to the lure villager.
     * Uses the same distance thresholds as lure villagers.
     */
    private static void spawnLureAnimal(ServerPlayer player, ServerLevel level, RandomSource random) {
        UUID id = player.getUUID();

        List<LureAnimalEntry> existing = lureAnimals.get(id);
        if (existing != null && !existing.isEmpty()) return;

        int dist = 15 + random.nextInt(11);
        double angle = random.nextDouble() * Math.PI * 2;
        int vx = player.getBlockX() + (int) (Math.cos(angle) * dist);
        int vz = player.getBlockZ() + (int) (Math.sin(angle) * dist);
        BlockPos spawnPos = findCaveFloor(level, vx, player.getBlockY(), vz);
        if (spawnPos == null) return;

        // Pick a random farm animal
        net.minecraft.world.entity.animal.Animal animal = switch (random.nextInt(5)) {
            case 0 -> (net.minecraft.world.entity.animal.Pig)     EntityType.PIG.create(level);
            case 1 -> (net.minecraft.world.entity.animal.Sheep)   EntityType.SHEEP.create(level);
            case 2 -> (net.minecraft.world.entity.animal.Cow)     EntityType.COW.create(level);
            case 3 -> (net.minecraft.world.entity.animal.Chicken) EntityType.CHICKEN.create(level);
            default -> (net.minecraft.world.entity.animal.horse.Horse) EntityType.HORSE.create(level);
        };
        if (animal == null) return;

        animal.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        animal.setNoAi(true);
        animal.setSilent(true);
        animal.setInvulnerable(true);
        animal.setPersistenceRequired();

        double dx = player.getX() - spawnPos.getX();
        double dz = player.getZ() - spawnPos.getZ();
        float yRot = (float) (Math.atan2(-dx, dz) * (180.0 / Math.PI));
        animal.setYRot(yRot);
        animal.setYHeadRot(yRot);
        animal.setYBodyRot(yRot);

        level.addFreshEntity(animal);

        lureAnimals.computeIfAbsent(id, k -> new ArrayList<>())
                .add(new LureAnimalEntry(animal, level.getServer().getTickCount(), random.nextBoolean()));

        SoundEvent bait = switch (animal) {
            case net.minecraft.world.entity.animal.Pig p     -> SoundEvents.PIG_AMBIENT;
            case net.minecraft.world.entity.animal.Sheep s   -> SoundEvents.SHEEP_AMBIENT;
            case net.minecraft.world.entity.animal.Cow c     -> SoundEvents.COW_AMBIENT;
            case net.minecraft.world.entity.animal.Chicken ch -> SoundEvents.CHICKEN_AMBIENT;
            default                                          -> SoundEvents.HORSE_AMBIENT;
        };
        level.playSound(null, spawnPos,
                bait, SoundSource.AMBIENT, 0.6f, 0.85f);

        CalsavanMod.LOGGER.debug("[Calsavan] Lure animal ({}) spawned at ({}, {}, {}) for {}",
                animal.getType().toShortString(),
                spawnPos.getX(), spawnPos.getY(), spawnPos.getZ(), player.getName().getString());
    }

    private static void triggerLureAnimalJumpscare(
            net.minecraft.world.entity.animal.Animal animal,
            ServerPlayer player, ServerLevel level) {
        BlockPos aPos = animal.blockPosition();

        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                animal.getX(), animal.getY() + 1.0, animal.getZ(),
                25, 0.5, 0.8, 0.5, 0.08);
        level.sendParticles(ParticleTypes.SCULK_SOUL,
                animal.getX(), animal.getY() + 1.0, animal.getZ(),
                15, 0.3, 0.5, 0.3, 0.05);

        level.playSound(null, aPos,
                ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
        level.playSound(null, aPos,
                ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 0.6f, 0.2f);

        SoundEvent deathSound = switch (animal) {
            case net.minecraft.world.entity.animal.Pig p     -> SoundEvents.PIG_DEATH;
            case net.minecraft.world.entity.animal.Sheep s   -> SoundEvents.SHEEP_DEATH;
            case net.minecraft.world.entity.animal.Cow c     -> SoundEvents.COW_DEATH;
            case net.minecraft.world.entity.animal.Chicken ch -> SoundEvents.CHICKEN_DEATH;
            default                                          -> SoundEvents.HORSE_DEATH;
        };
        level.playSound(null, aPos,
                deathSound, SoundSource.HOSTILE, 0.9f, 0.2f);

        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 5, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0, false, false, false));

        String[] messages = {
                "Animals don't stand like that.",
                "It was watching you the whole time.",
                "That wasn't an animal.",
                "Something was wearing that skin.",
                "It turned its head. Too far.",
                "Animals don't have eyes like that.",
                "Why was it down here?",
        };
        player.displayClientMessage(Component.literal(
                messages[level.getRandom().nextInt(messages.length)])
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);

        WillpowerManager.drainWillpower(player, 5.0f);

        animal.discard();
        JumpscareHandler.tryJumpscare(player, level);

        CalsavanMod.LOGGER.debug("[Calsavan] Lure animal jumpscare triggered for {}",
                player.getName().getString());
    }

    private static void silentVanishAnimal(
            net.minecraft.world.entity.animal.Animal animal, ServerLevel level) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                animal.getX(), animal.getY() + 1.0, animal.getZ(),
                10, 0.3, 0.5, 0.3, 0.03);
        animal.discard();
    }

    // ── Mimic Entity Transform ─────────────────────────────────────────────────

    /**
     * Replaces a lure villager or animal with a {@link MimicEntity} at the same
     * position, targeting the player. The original villager/animal is discarded.
     */
    private static void spawnMimicAt(
            net.minecraft.world.entity.LivingEntity lure, ServerPlayer player,
            ServerLevel level, RandomSource random) {
        double x = lure.getX();
        double y = lure.getY();
        double z = lure.getZ();

        // Transformation effects — the lure's skin tears to reveal the mimic
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                x, y + 1.0, z, 20, 0.4, 0.6, 0.4, 0.05);
        level.sendParticles(ParticleTypes.SOUL,
                x, y + 1.0, z, 8, 0.3, 0.5, 0.3, 0.02);

        // Layered screams at the player's position
        level.playSound(null, player.blockPosition(),
                ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.AMBIENT,
                0.9f, 0.85f + random.nextFloat() * 0.3f);
        level.playSound(null, player.blockPosition(),
                ModSounds.DISTANT_SCREAM.get(), SoundSource.AMBIENT, 0.6f, 1.0f);

        lure.discard();

        MimicEntity mimic = ModEntityTypes.MIMIC.get().create(level);
        if (mimic == null) return;

        mimic.moveTo(x, y, z,
                (float) Math.toDegrees(Math.atan2(player.getX() - x, player.getZ() - z)),
                0.0f);
        mimic.setTarget(player);
        level.addFreshEntity(mimic);
    }

    // ── Event implementations ─────────────────────────────────────────────────

    /**
     * Finds a walkable position at the given (x,z) — searching up/down from baseY for an
     * air block with a solid floor and room above. Returns null if no cave spot is found.
     */
    private static BlockPos findCaveFloor(ServerLevel level, int x, int baseY, int z) {
        for (int dy = -5; dy <= 5; dy++) {
            BlockPos feet = new BlockPos(x, baseY + dy, z);
            BlockPos below = feet.below();
            if (level.getBlockState(feet).isAir()
                    && level.getBlockState(feet.above()).isAir()
                    && !level.getBlockState(below).isAir()
                    && level.getBlockState(below).isSolid()) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Plays a footstep sound from a position 3–7 blocks behind the player.
     * Purely audio — no entity is spawned.
     */
    private static void phantomFootsteps(ServerPlayer player, ServerLevel level, RandomSource random) {
        SoundEvent sound = FOOTSTEP_SOUNDS[random.nextInt(FOOTSTEP_SOUNDS.length)];

        // Place sound behind the player based on their facing direction
        double yaw = Math.toRadians(player.getYRot());
        int bx = player.getBlockX() + (int) (Math.sin(yaw) * (3 + random.nextInt(5)));
        int bz = player.getBlockZ() - (int) (Math.cos(yaw) * (3 + random.nextInt(5)));

        BlockPos behind = new BlockPos(bx, player.getBlockY(), bz);
        level.playSound(null, behind, sound, SoundSource.AMBIENT, 0.6f, 0.5f + random.nextFloat() * 0.3f);

        CalsavanMod.LOGGER.debug("[Calsavan] Phantom footsteps behind {} at {}", player.getName().getString(), behind);
    }

    /**
     * Finds a nearby light source within {@link #HORIZONTAL_RANGE} blocks and extinguishes it
     * with a fizz sound, making the cave suddenly darker.
     */
    private static void snuffLight(ServerPlayer player, ServerLevel level, RandomSource random) {
        BlockPos centre = player.blockPosition();
        for (int attempt = 0; attempt < 30; attempt++) {
            BlockPos target = randomOffset(centre, random);
            BlockState state = level.getBlockState(target);

            for (Block light : LIGHT_BLOCKS) {
                if (state.is(light)) {
                    level.destroyBlock(target, false);
                    level.playSound(null, target, SoundEvents.FIRE_EXTINGUISH,
                            SoundSource.BLOCKS, 0.5f, 1.8f + random.nextFloat() * 0.4f);
                    CalsavanMod.LOGGER.debug("[Calsavan] Snuffed light {} at {} near {}",
                            light.getName().getString(), target, player.getName().getString());
                    return;
                }
            }
        }
        // No light found — play a whisper instead
        creepyWhisper(player, level, random);
    }

    /**
     * Places 1–3 cobwebs in random air blocks within {@link #HORIZONTAL_RANGE} blocks
     * of the player. Gives the cave an abandoned, spooky feel.
     */
    private static void spawnCobwebs(ServerPlayer player, ServerLevel level, RandomSource random) {
        int placed  = 0;
        int toPlace = 1 + random.nextInt(3);

        for (int attempt = 0; attempt < 20 && placed < toPlace; attempt++) {
            BlockPos target = randomOffset(player.blockPosition(), random);
            if (level.getBlockState(target).isAir()) {
                level.setBlock(target, Blocks.COBWEB.defaultBlockState(), Block.UPDATE_ALL);
                placed++;
            }
        }

        if (placed > 0) {
            CalsavanMod.LOGGER.debug("[Calsavan] Placed {} cobwebs near {}", placed, player.getName().getString());
        }
    }

    /**
     * Plays a breaking-block sound from a location 8–14 blocks away from the player on each
     * horizontal axis, as if someone is mining somewhere out of sight in the caves.
     */
    private static void distantMining(ServerPlayer player, ServerLevel level, RandomSource random) {
        SoundEvent sound = MINING_SOUNDS[random.nextInt(MINING_SOUNDS.length)];

        // Random direction, 8–14 blocks away on each horizontal axis
        int dx = (random.nextBoolean() ? 1 : -1) * (8 + random.nextInt(7));
        int dz = (random.nextBoolean() ? 1 : -1) * (8 + random.nextInt(7));
        BlockPos distant = player.blockPosition().offset(dx, random.nextInt(5) - 2, dz);

        level.playSound(null, distant, sound, SoundSource.BLOCKS, 0.7f, 0.7f + random.nextFloat() * 0.3f);
        CalsavanMod.LOGGER.debug("[Calsavan] Distant mining sound near {} at {}",
                player.getName().getString(), distant);
    }

    /**
     * Finds a ceiling block above the player (within 2 blocks horizontally) and places
     * a falling gravel or sand block beneath it, as if it just came loose. Only fires
     * if the block above is not air and the space directly beneath it is air.
     */
    private static void ceilingDrop(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Offset slightly from directly overhead to make it feel less mechanical
        int dx = random.nextInt(5) - 2;
        int dz = random.nextInt(5) - 2;
        BlockPos base = player.blockPosition().offset(dx, 0, dz);

        // Scan upward from just above player's head
        for (int y = 2; y < 15; y++) {
            BlockPos check = base.above(y);
            if (!level.getBlockState(check).isAir()) {
                // Found a solid ceiling — place a block one below it into the air gap
                BlockPos dropPos = check.below();
                if (level.getBlockState(dropPos).isAir()) {
                    Block fallingBlock = random.nextBoolean() ? Blocks.GRAVEL : Blocks.SAND;
                    level.setBlock(dropPos, fallingBlock.defaultBlockState(), Block.UPDATE_ALL);
                    CalsavanMod.LOGGER.debug("[Calsavan] Ceiling drop ({}) at {} near {}",
                            fallingBlock.getName().getString(), dropPos, player.getName().getString());
                    return;
                }
            }
        }
    }

    /**
     * Plays a random Calsavan creepy whisper sound at a quiet volume with a random
     * pitch shift. Uses {@link SoundSource#AMBIENT} so it follows the ambient volume setting.
     */
    private static void creepyWhisper(ServerPlayer player, ServerLevel level, RandomSource random) {
        SoundEvent sound = WHISPER_SOUNDS[random.nextInt(WHISPER_SOUNDS.length)];
        BlockPos offset  = randomOffset(player.blockPosition(), random);

        level.playSound(null, offset, sound, SoundSource.AMBIENT,
                0.35f, 0.3f + random.nextFloat() * 0.4f);

        CalsavanMod.LOGGER.debug("[Calsavan] Creepy whisper ({}) near {} at {}",
                sound.getLocation(), player.getName().getString(), offset);
    }

    // ── Tunnel Collapse ───────────────────────────────────────────────────────

    /**
     * Seals the tunnel behind the player by placing gravel and cobblestone blocks
     * in the space behind them. Plays a heavy rumble with dust/particle cues to
     * sell the sense of escape being cut off while exploring.
     */
    private static void tunnelCollapse(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Compute position 4–7 blocks behind the player
        double yaw = Math.toRadians(player.getYRot());
        int dist  = 4 + random.nextInt(4);
        int bx    = player.getBlockX() + (int) (Math.sin(yaw) * dist);
        int bz    = player.getBlockZ() - (int) (Math.cos(yaw) * dist);
        int by    = player.getBlockY();

        int placed  = 0;
        int toPlace = 3 + random.nextInt(3); // 3–5 blocks

        for (int dy = 0; dy < toPlace && placed < toPlace; dy++) {
            BlockPos target = new BlockPos(bx, by + dy, bz);
            if (level.getBlockState(target).isAir()) {
                Block rubble = random.nextFloat() < 0.6f ? Blocks.GRAVEL : Blocks.COBBLESTONE;
                level.setBlock(target, rubble.defaultBlockState(), Block.UPDATE_ALL);
                placed++;
            }
        }

        // Place a few random gravel blocks around the collapse
        if (placed > 0) {
            for (int i = 0; i < 2; i++) {
                int ox = bx + random.nextInt(3) - 1;
                int oz = bz + random.nextInt(3) - 1;
                BlockPos adj = new BlockPos(ox, by + random.nextInt(2), oz);
                if (level.getBlockState(adj).isAir()) {
                    level.setBlock(adj, Blocks.GRAVEL.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }

        if (placed > 0) {
            // Heavy rumble at the collapse position
            level.playSound(null, new BlockPos(bx, by, bz),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.5f, 0.4f);
            level.playSound(null, new BlockPos(bx, by, bz),
                    SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 0.8f, 0.6f);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    bx + 0.5, by + 1.5, bz + 0.5, 20, 0.8, 0.5, 0.8, 0.03);

            // Warning message
            String[] msgs = {
                "The tunnel collapses behind you.",
                "Rubble seals the way back.",
                "The cave doesn't want you to leave.",
                "Your escape route just vanished.",
            };
            player.displayClientMessage(Component.literal(msgs[random.nextInt(msgs.length)])
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);

            CalsavanMod.LOGGER.debug("[Calsavan] Tunnel collapse behind {} at ({}, {}, {})",
                    player.getName().getString(), bx, by, bz);
        }
    }

    // ── Mimic Torch ───────────────────────────────────────────────────────────

    /**
     * Places a torch far away from the player that appears to be a normal light source.
     * When the player approaches within 4 blocks, the torch vanishes and a scare triggers.
     * The torch disappears after 60 seconds if not investigated.
     */
    private static void mimicTorch(ServerPlayer player, ServerLevel level, RandomSource random) {
        UUID id = player.getUUID();

        // Don't stack — only one mimic torch at a time per player
        List<MimicTorch> existing = mimicTorches.get(id);
        if (existing != null && !existing.isEmpty()) return;

        // Find a spot 10–20 blocks in front of the player
        double yaw = Math.toRadians(player.getYRot());
        int dist = 10 + random.nextInt(11);
        int tx = player.getBlockX() - (int) (Math.sin(yaw) * dist);
        int tz = player.getBlockZ() + (int) (Math.cos(yaw) * dist);

        for (int attempt = 0; attempt < 15; attempt++) {
            int ox = tx + random.nextInt(5) - 2;
            int oz = tz + random.nextInt(5) - 2;
            for (int dy = -2; dy <= 2; dy++) {
                BlockPos target = new BlockPos(ox, player.getBlockY() + dy, oz);
                if (level.getBlockState(target).isAir() && level.getMaxLocalRawBrightness(target) <= 3) {
                    // Need an adjacent non-air block for the torch to attach to
                    boolean hasWall = !level.getBlockState(target.north()).isAir()
                            || !level.getBlockState(target.south()).isAir()
                            || !level.getBlockState(target.east()).isAir()
                            || !level.getBlockState(target.west()).isAir();
                    if (hasWall || !level.getBlockState(target.below()).isAir()) {
                        level.setBlock(target, Blocks.TORCH.defaultBlockState(), Block.UPDATE_ALL);
                        mimicTorches.computeIfAbsent(id, k -> new ArrayList<>())
                                .add(new MimicTorch(target, level.getServer().getTickCount()));
                        CalsavanMod.LOGGER.debug("[Calsavan] Mimic torch placed at {} for {}",
                                target, player.getName().getString());
                        return;
                    }
                }
            }
        }
    }

    /** Checks mimic torch proximity and lifetime for the given player. */
    private static void tickMimicTorches(ServerPlayer player, ServerLevel level, UUID id, long currentTick) {
        List<MimicTorch> torches = mimicTorches.get(id);
        if (torches == null || torches.isEmpty()) return;

        Iterator<MimicTorch> iter = torches.iterator();
        while (iter.hasNext()) {
            MimicTorch mt = iter.next();
            double dist = player.blockPosition().distSqr(mt.pos());
            long age = currentTick - mt.placedTick();

            if (dist < MIMIC_TRIGGER_DIST * MIMIC_TRIGGER_DIST) {
                // Player approached — trigger the scare and remove torch
                if (level.getBlockState(mt.pos()).is(Blocks.TORCH)) {
                    level.destroyBlock(mt.pos(), false);
                }

                level.playSound(null, mt.pos(), SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.BLOCKS, 0.7f, 0.3f);
                level.playSound(null, mt.pos(), ModSounds.TAPPING.get(),
                        SoundSource.HOSTILE, 0.5f, 0.2f);
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        mt.pos().getX() + 0.5, mt.pos().getY() + 0.5, mt.pos().getZ() + 0.5,
                        15, 0.3, 0.3, 0.3, 0.05);

                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false, false));
                String[] msgs = {
                    "That torch wasn't yours.",
                    "The light was a lie.",
                    "Who put that there?",
                    "It wanted you closer.",
                    "Never trust the light down here.",
                };
                player.displayClientMessage(Component.literal(
                    msgs[level.getRandom().nextInt(msgs.length)])
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
                WillpowerManager.drainWillpower(player, 3.0f);

                iter.remove();
                CalsavanMod.LOGGER.debug("[Calsavan] Mimic torch triggered at {} for {}",
                        mt.pos(), player.getName().getString());
            } else if (age > MIMIC_LIFETIME) {
                // Torch expired — remove it quietly
                if (level.getBlockState(mt.pos()).is(Blocks.TORCH)) {
                    level.destroyBlock(mt.pos(), false);
                    level.playSound(null, mt.pos(), SoundEvents.FIRE_EXTINGUISH,
                            SoundSource.BLOCKS, 0.3f, 1.5f);
                }
                iter.remove();
            }
        }

        if (torches.isEmpty()) {
            mimicTorches.remove(id);
        }
    }

    // ── Breathing Walls ───────────────────────────────────────────────────────

    /**
     * Searches the four cardinal directions (up to 5 blocks, at feet and head height)
     * for stone-type walls and extends each wall one block toward the player. After
     * {@link #BREATHE_OUT_DELAY} ticks the added blocks are removed again, making the
     * walls feel alive.
     */
    private static void breathingWalls(ServerPlayer player, ServerLevel level, RandomSource random) {
        UUID id = player.getUUID();

        // Don't stack
        List<BreathingWall> existing = breathingWalls.get(id);
        if (existing != null && !existing.isEmpty()) return;

        BlockPos pos = player.blockPosition();
        List<BreathingWall> walls = new ArrayList<>();
        long tick = level.getServer().getTickCount();

        // Search in 4 cardinal directions, up to 5 blocks deep
        int[][] directions = {{0, -1}, {0, 1}, {1, 0}, {-1, 0}};
        for (int yOff = 0; yOff <= 1; yOff++) {
            for (int[] dir : directions) {
                for (int dist = 1; dist <= 5; dist++) {
                    BlockPos check = pos.offset(dir[0] * dist, yOff, dir[1] * dist);
                    BlockState state = level.getBlockState(check);
                    if (state.isSolid() && isStoneType(state)) {
                        // Copy the wall block one step toward the player
                        BlockPos inward = pos.offset(dir[0] * (dist - 1), yOff, dir[1] * (dist - 1));
                        if (dist > 1 && level.getBlockState(inward).isAir()) {
                            level.setBlock(inward, state.getBlock().defaultBlockState(), Block.UPDATE_ALL);
                            walls.add(new BreathingWall(inward, Blocks.AIR, tick));
                        }
                        break; // Only one wall per direction
                    }
                    if (!state.isAir()) break; // Hit non-air, non-stone block — stop
                }
            }
        }

        if (!walls.isEmpty()) {
            breathingWalls.put(id, walls);
            level.playSound(null, pos, SoundEvents.STONE_PLACE,
                    SoundSource.BLOCKS, 0.4f, 0.3f);
            level.playSound(null, pos, SoundEvents.GRAVEL_STEP,
                    SoundSource.BLOCKS, 0.3f, 0.4f);

            CalsavanMod.LOGGER.debug("[Calsavan] Breathing walls ({} blocks) around {}",
                    walls.size(), player.getName().getString());
        }
    }

    /** Restores breathing walls after {@link #BREATHE_OUT_DELAY} ticks. */
    private static void tickBreathingWalls(ServerPlayer player, ServerLevel level, UUID id, long currentTick) {
        List<BreathingWall> walls = breathingWalls.get(id);
        if (walls == null || walls.isEmpty()) return;

        long age = currentTick - walls.get(0).placedTick();
        if (age >= BREATHE_OUT_DELAY) {
            // Restore all breathing walls
            for (BreathingWall bw : walls) {
                BlockState current = level.getBlockState(bw.pos());
                if (current.isSolid() && isStoneType(current)) {
                    level.setBlock(bw.pos(), bw.originalBlock().defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            level.playSound(null, player.blockPosition(), SoundEvents.STONE_BREAK,
                    SoundSource.BLOCKS, 0.3f, 0.5f);
            breathingWalls.remove(id);

            CalsavanMod.LOGGER.debug("[Calsavan] Breathing walls restored for {}",
                    player.getName().getString());
        }
    }

    // ── Echo Distortion ───────────────────────────────────────────────────────

    /** Footstep-like sounds for echo variety. */
    private static final SoundEvent[] ECHO_SOUNDS = {
            SoundEvents.STONE_STEP,
            SoundEvents.GRAVEL_STEP,
            SoundEvents.DEEPSLATE_STEP,
            SoundEvents.ZOMBIE_STEP,
            SoundEvents.SKELETON_STEP,
    };

    /**
     * Plays a burst of 2-4 faint, echoed footstep sounds at random positions around
     * the player, each with a random pitch and volume. With a 30% chance, adds a
     * haunting ambient sound (vex, moan, or cave ambience) for disorientation.
     */
    private static void echoDistortion(ServerPlayer player, ServerLevel level, RandomSource random) {
        BlockPos pos = player.blockPosition();
        int echoCount = 2 + random.nextInt(3); // 2-4 echoes

        for (int i = 0; i < echoCount; i++) {
            SoundEvent sound = ECHO_SOUNDS[random.nextInt(ECHO_SOUNDS.length)];

            // Random position 3-12 blocks from the player in any direction
            double angle = random.nextDouble() * Math.PI * 2;
            int dist = 3 + random.nextInt(10);
            int ex = pos.getX() + (int) (Math.cos(angle) * dist);
            int ez = pos.getZ() + (int) (Math.sin(angle) * dist);
            int ey = pos.getY() + random.nextInt(5) - 2;

            BlockPos echoPos = new BlockPos(ex, ey, ez);

            // Echoes are quiet, faint, and heavily pitch-shifted
            float pitch = 0.2f + random.nextFloat() * 0.5f;
            float volume = 0.2f + random.nextFloat() * 0.3f;

            level.playSound(null, echoPos, sound, SoundSource.AMBIENT, volume, pitch);
        }

        // Occasionally add a haunting ambient layer — 30% chance
        if (random.nextFloat() < 0.3f) {
            float creepyRoll = random.nextFloat();
            SoundEvent creepy = creepyRoll < 0.33f
                    ? SoundEvents.VEX_AMBIENT
                    : creepyRoll < 0.66f
                    ? ModSounds.SCARY_MOAN.get()
                    : SoundEvents.AMBIENT_CAVE.value();

            double angle2 = random.nextDouble() * Math.PI * 2;
            int dist2 = 5 + random.nextInt(8);
            BlockPos creepyPos = new BlockPos(
                    pos.getX() + (int) (Math.cos(angle2) * dist2), pos.getY(),
                    pos.getZ() + (int) (Math.sin(angle2) * dist2)
            );
            level.playSound(null, creepyPos, creepy, SoundSource.AMBIENT, 0.25f, 0.3f);
        }

        CalsavanMod.LOGGER.debug("[Calsavan] Echo distortion ({} echoes) for {}",
                echoCount, player.getName().getString());
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    /**
     * Returns true if the block is stone, deepslate, cobbled deepslate, tuff, andesite,
     * diorite, granite, or cobblestone.
     */
    private static boolean isStoneType(BlockState state) {
        return state.is(Blocks.STONE)
                || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.COBBLED_DEEPSLATE)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.ANDESITE)
                || state.is(Blocks.DIORITE)
                || state.is(Blocks.GRANITE)
                || state.is(Blocks.COBBLESTONE);
    }

    /**
     * Returns a random {@link BlockPos} within {@link #HORIZONTAL_RANGE} horizontal
     * and {@link #VERTICAL_RANGE} vertical blocks of {@code centre}, with a horizontal
     * (Manhattan) distance of at least 3 blocks.
     */
    private static BlockPos randomOffset(BlockPos centre, RandomSource random) {
        int dx, dy, dz;
        do {
            dx = random.nextInt(HORIZONTAL_RANGE * 2 + 1) - HORIZONTAL_RANGE;
            dy = random.nextInt(VERTICAL_RANGE   * 2 + 1) - VERTICAL_RANGE;
            dz = random.nextInt(HORIZONTAL_RANGE * 2 + 1) - HORIZONTAL_RANGE;
        } while (Math.abs(dx) + Math.abs(dz) < 3); // keep a minimum distance

        return centre.offset(dx, dy, dz);
    }
}
