package com.calsavan.horror;

import com.calsavan.CalsavanMod;
import com.calsavan.ModEntityTypes;
import com.calsavan.ModSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Expanded "Deep Horror" events for players deep underground.
 *
 *   1. The Sculk Creep — sculk veins grow on stone walls around you
 *   2. The Warden's Heartbeat — heartbeat or tapping sounds in the dark
 *   3. The Morph — stone walls become deepslate, crying obsidian or sculk
 *   4. Darkness and Fatigue — temporary darkness + mining fatigue
 *   5. The Close Whisper — sound played close by, unidentifiable source
 *   6. The Ceiling Threat — falling anvils, dripstones, gravel above
 *   7. Ores Vanish — nearby ores turn into deepslate
 *   8. The Watcher — glowing eyes behind you that vanish when looked at
 *   9. The Sound Blackout — darkness and eerie messages, broken by a sudden sound
 * The Mirror (a doppelganger that walks into a wall and disappears) is not part of the random rotation.
 */
public final class DeepHorrorEvents {

    private DeepHorrorEvents() {}

    /**
     * randomOffset draws from a 13 by 7 by 13 box around the player.
     */
    private static final int HORIZONTAL_RANGE = 6;
    private static final int VERTICAL_RANGE = 3;

    private static final Block[] ORES = {
            Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE,
            Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE,
            Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE,
            Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
            Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE,
            Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE,
            Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE,
            Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE
    };

    /**
     * get() runs during class initialisation, so these sounds must be available the first time
     * this class is loaded.
     */
    private static final SoundEvent[] HEARTBEAT_SOUNDS = {
            ModSounds.HEARTBEAT.get(), ModSounds.TAPPING.get()
    };

    /** Sounds played close to the player to startle them */
    private static final SoundEvent[] CLOSE_WHISPER_SOUNDS = {
            ModSounds.I_SEE_YOU_WHISPER.get(),
            ModSounds.DEEP_RUMBLE.get(),
            ModSounds.HAUNTING_DRONE.get(),
            ModSounds.GRUDGE_VOICE.get(),
            ModSounds.CAVE_DROPLETS.get(),
            ModSounds.DISTANT_SCREAM.get()
    };

    /** Blocks that stone can be morphed into */
    private static final Block[] MORPH_TARGETS = {
            Blocks.DEEPSLATE,
            Blocks.CRYING_OBSIDIAN,
            Blocks.SCULK
    };

    /**
     * Triggers one random deep horror event for a player.
     */
    public static void trigger(ServerPlayer player, ServerLevel level) {
        RandomSource random = level.getRandom();

        // Uniform 0..8. Adding an event means changing this bound, the switch, EVENT_NAMES and
        // triggerByName together.
        int choice = random.nextInt(9); // 0-8

        switch (choice) {
            case 0 -> sculkCreep(player, level, random);
            case 1 -> wardenHeartbeat(player, level, random);
            case 2 -> stoneMorph(player, level, random);
            case 3 -> darknessAndFatigue(player, level, random);
            case 4 -> closeWhisper(player, level, random);
            case 5 -> ceilingThreat(player, level, random);
            case 6 -> oresVanish(player, level, random);
            case 7 -> theWatcher(player, level, random);
            case 8 -> soundBlackout(player, level, random);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // #1 — THE SCULK CREEP
    // Sculk veins grow onto nearby stone/deepslate blocks
    // ═══════════════════════════════════════════════════════════════

    private static void sculkCreep(ServerPlayer player, ServerLevel level, RandomSource random) {
        int placed = 0;
        int toPlace = 2 + random.nextInt(5); // 2-6 blocks

        // Capped at 30 tries, so in solid rock or open caves fewer than toPlace may grow, possibly
        // none.
        for (int attempt = 0; attempt < 30 && placed < toPlace; attempt++) {
            BlockPos target = randomOffset(player.blockPosition(), random);
            BlockState state = level.getBlockState(target);

            // Only on stone-type blocks that have air adjacent
            if (isStoneType(state) && hasAdjacentAir(level, target)) {
                // Direction.values() runs DOWN, UP, NORTH, SOUTH, WEST, EAST; only the first air
                // neighbour gets a vein. The face is the opposite direction so the vein attaches
                // to the target block: air found UP gives a DOWN face, lying on top of the stone.
                for (Direction dir : Direction.values()) {
                    BlockPos airPos = target.relative(dir);
                    if (level.getBlockState(airPos).isAir()) {
                        level.setBlock(airPos, Blocks.SCULK_VEIN.defaultBlockState()
                                .setValue(MultifaceBlock.getFaceProperty(dir.getOpposite()), true), 3);
                        break;
                    }
                }
                // hasAdjacentAir guarantees the loop above placed a vein, so the count matches the
                // veins placed.
                placed++;
            }
        }

        if (placed > 0) {
            level.playSound(null, player.blockPosition(),
                    ModSounds.TAPPING.get(), SoundSource.AMBIENT, 0.4f, 0.5f);
            CalsavanMod.LOGGER.debug("[Calsavan] Sculk crept onto {} blocks near {}",
                    placed, player.getName().getString());
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // #2 — THE WARDEN'S HEARTBEAT
    // Low-pitched heartbeat or tapping sounds in the darkness
    // ═══════════════════════════════════════════════════════════════

    private static void wardenHeartbeat(ServerPlayer player, ServerLevel level, RandomSource random) {
        SoundEvent sound = HEARTBEAT_SOUNDS[random.nextInt(HEARTBEAT_SOUNDS.length)];
        BlockPos offset = randomOffset(player.blockPosition(), random);

        // A null player sends the sound to every nearby listener, including this player. Pitch is
        // 0.4..0.6.
        level.playSound(null, offset, sound, SoundSource.HOSTILE, 0.7f, 0.4f + random.nextFloat() * 0.2f);

        CalsavanMod.LOGGER.debug("[Calsavan] Warden heartbeat near {} at {}",
                player.getName().getString(), offset);
    }

    // ═══════════════════════════════════════════════════════════════
    // #3 — THE MORPH
    // Stone walls become deepslate, crying obsidian or sculk
    // ═══════════════════════════════════════════════════════════════

    private static void stoneMorph(ServerPlayer player, ServerLevel level, RandomSource random) {
        int morphed = 0;
        int toMorph = 3 + random.nextInt(6); // 3-8 blocks

        for (int attempt = 0; attempt < 40 && morphed < toMorph; attempt++) {
            BlockPos target = randomOffset(player.blockPosition(), random);
            BlockState state = level.getBlockState(target);

            // No air check, so hidden blocks inside walls can change too. DEEPSLATE counts as
            // stone, so deepslate results can be re-morphed by a later call; sculk and crying
            // obsidian cannot.
            if (isStoneType(state)) {
                // Replace with a random morph target
                Block morphTarget = MORPH_TARGETS[random.nextInt(MORPH_TARGETS.length)];
                level.setBlock(target, morphTarget.defaultBlockState(), 3);
                morphed++;
            }
        }

        if (morphed > 0) {
            CalsavanMod.LOGGER.debug("[Calsavan] Morphed {} stone blocks near {}",
                    morphed, player.getName().getString());
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // #4 — DARKNESS AND FATIGUE
    // Temporary darkness + mining fatigue
    // ═══════════════════════════════════════════════════════════════

    private static void darknessAndFatigue(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Darkness effect for 8-15 seconds
        int darknessDuration = (8 + random.nextInt(8)) * 20; // ticks
        // Arguments after amplifier are ambient, visible particles, show icon. (8..15) * 20 gives
        // 160..300 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, darknessDuration, 0, false, false, true));

        // Mining fatigue for 4-8 seconds
        int fatigueDuration = (4 + random.nextInt(5)) * 20;
        // Amplifier 1 is level II; (4..8) * 20 gives 80..160 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, fatigueDuration, 1, false, false, true));

        // Eerie rumble
        level.playSound(null, player.blockPosition(),
                ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.2f, 0.3f);

        CalsavanMod.LOGGER.debug("[Calsavan] Darkness + fatigue applied to {}", player.getName().getString());
    }

    // ═══════════════════════════════════════════════════════════════
    // #5 — THE CLOSE WHISPER
    // Sound played very close to the player — source unidentifiable
    // ═══════════════════════════════════════════════════════════════

    private static void closeWhisper(ServerPlayer player, ServerLevel level, RandomSource random) {
        SoundEvent sound = CLOSE_WHISPER_SOUNDS[random.nextInt(CLOSE_WHISPER_SOUNDS.length)];

        // Play very close to the player (within 1 block horizontally)
        BlockPos close = player.blockPosition().offset(
                random.nextInt(3) - 1, 0, random.nextInt(3) - 1);

        level.playSound(null, close, sound, SoundSource.AMBIENT,
                0.5f, 0.2f + random.nextFloat() * 0.3f);

        CalsavanMod.LOGGER.debug("[Calsavan] Close whisper ({}) at {} on {}",
                sound.getLocation(), close, player.getName().getString());
    }

    // ═══════════════════════════════════════════════════════════════
    // #6 — THE CEILING THREAT
    // Place a dripstone, anvil, or gravel block above the player that
    // will fall — a warning then danger
    // ═══════════════════════════════════════════════════════════════

    private static void ceilingThreat(ServerPlayer player, ServerLevel level, RandomSource random) {
        // Find a position 3-5 blocks above the player
        int dx = random.nextInt(3) - 1;
        int dz = random.nextInt(3) - 1;
        // Y offset 3..5, X and Z each -1..1. Flag 3 notifies neighbours and sends the change to
        // clients.
        BlockPos above = player.blockPosition().offset(dx, 3 + random.nextInt(3), dz);

        // Only place if the spot is actually air
        if (level.getBlockState(above).isAir()) {
            // 33% anvil, 33% pointed dripstone, 33% gravel
            int pick = random.nextInt(3);
            Block falling = pick == 0 ? Blocks.ANVIL
                    : pick == 1 ? Blocks.POINTED_DRIPSTONE : Blocks.GRAVEL;

            level.setBlock(above, falling.defaultBlockState(), 3);

            CalsavanMod.LOGGER.debug("[Calsavan] Ceiling threat ({}) at {} above {}",
                    falling.getName().getString(), above, player.getName().getString());
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // #7 — ORES VANISH
    // Nearby ores silently turn into deepslate (gaslighting)
    // ═══════════════════════════════════════════════════════════════

    private static void oresVanish(ServerPlayer player, ServerLevel level, RandomSource random) {
        int vanished = 0;

        // At most 3 ores per call, within 40 tries. Only the ores listed in ORES are touched, and
        // all become deepslate whatever layer they came from.
        for (int attempt = 0; attempt < 40 && vanished < 3; attempt++) {
            BlockPos target = randomOffset(player.blockPosition(), random);
            BlockState state = level.getBlockState(target);

            for (Block ore : ORES) {
                if (state.is(ore)) {
                    // Replace with deepslate — no restoration
                    // The "restoration" is the player's paranoia
                    level.setBlock(target, Blocks.DEEPSLATE.defaultBlockState(), 3);
                    vanished++;

                    // Quiet ambient sound to confirm something changed
                    level.playSound(null, target, ModSounds.TAPPING.get(),
                            SoundSource.BLOCKS, 0.3f, 0.6f);
                    break;
                }
            }
        }

        if (vanished > 0) {
            CalsavanMod.LOGGER.debug("[Calsavan] {} ores vanished near {}",
                    vanished, player.getName().getString());
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════════════════════

    private static boolean isStoneType(BlockState state) {
        return state.is(Blocks.STONE)
                || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.COBBLED_DEEPSLATE)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.ANDESITE)
                || state.is(Blocks.DIORITE)
                || state.is(Blocks.GRANITE);
    }

    private static boolean hasAdjacentAir(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos.north()).isAir()
                || level.getBlockState(pos.south()).isAir()
                || level.getBlockState(pos.east()).isAir()
                || level.getBlockState(pos.west()).isAir()
                || level.getBlockState(pos.above()).isAir()
                || level.getBlockState(pos.below()).isAir();
    }

    private static BlockPos randomOffset(BlockPos centre, RandomSource random) {
        int dx, dy, dz;
        do {
            // Each axis is uniform over -range..+range: dx and dz in -6..6, dy in -3..3.
            dx = random.nextInt(HORIZONTAL_RANGE * 2 + 1) - HORIZONTAL_RANGE;
            dy = random.nextInt(VERTICAL_RANGE * 2 + 1) - VERTICAL_RANGE;
            dz = random.nextInt(HORIZONTAL_RANGE * 2 + 1) - HORIZONTAL_RANGE;
        } while (Math.abs(dx) + Math.abs(dz) < 2); // at least 2 blocks away horizontally
        return centre.offset(dx, dy, dz);
    }

    // ═══════════════════════════════════════════════════════════════
    // #8 — THE WATCHER
    // A pair of glowing eyes appears far behind the player
    // in darkness. If the player turns toward it, it vanishes.
    // If they never look, it fades after 15 seconds.
    // ═══════════════════════════════════════════════════════════════

    /** Tracks active watchers: player UUID → spawn info */
    private static final java.util.Map<UUID, WatcherEntry> activeWatchers = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Long> watcherCooldowns = new java.util.HashMap<>();
    /**
     * Server ticks at 20 per second.
     */
    private static final int WATCHER_COOLDOWN = 200; // 10 seconds between watchers
    private static final int WATCHER_LIFETIME = 300; // 15 seconds before it fades
    /** Eye particle interval in ticks and dot product for "looking at it" (~23°). */
    private static final int WATCHER_PARTICLE_INTERVAL = 5;
    private static final double WATCHER_LOOK_DOT = 0.92;
    /** Watcher spawns 12-29 blocks behind the player. */
    private static final double WATCHER_MIN_DIST = 12.0;
    private static final double WATCHER_MAX_DIST = 30.0;

    private record WatcherEntry(BlockPos pos, long spawnTick) {}

    private static void theWatcher(ServerPlayer player, ServerLevel level, RandomSource random) {
        UUID id = player.getUUID();

        // Still active? Skip.
        if (activeWatchers.containsKey(id)) return;

        // Cooldown
        Long cooldownExpiry = watcherCooldowns.get(id);
        // Uses the server tick count, the same clock stored in spawnTick and passed to tick().
        // Mixing in level game time would break cooldowns and lifetimes.
        if (cooldownExpiry != null && level.getServer().getTickCount() < cooldownExpiry) return;

        // Spawn BEHIND the player (relative to their facing)
        double yaw = Math.toRadians(player.getYRot());
        // Behind = opposite of facing direction
        int dist = (int)(WATCHER_MIN_DIST + random.nextInt((int)(WATCHER_MAX_DIST - WATCHER_MIN_DIST)));

        // Try to find a position in darkness behind the player
        for (int attempt = 0; attempt < 10; attempt++) {
            // (0..1 - 0.5) * 1.2 spans about ±0.6 rad, roughly ±34° either side of straight
            // behind.
            double angleOffset = (random.nextDouble() - 0.5) * 1.2; // ±35° spread behind
            double finalAngle = yaw + Math.PI + angleOffset;        // behind direction + spread
            // Minecraft yaw 0 faces +Z, and the look vector is (-sin yaw, cos yaw), hence the
            // minus on X and plus on Z. Adding PI flips it to behind: at yaw 0 with dist 20,
            // finalAngle is PI, so wx stays and wz = z - 20.
            int wx = player.getBlockX() - (int)(Math.sin(finalAngle) * dist);
            int wz = player.getBlockZ() + (int)(Math.cos(finalAngle) * dist);

            // Scan ±3 blocks vertically for a dark air block
            for (int dy = -3; dy <= 3; dy++) {
                BlockPos watchPos = new BlockPos(wx, player.getBlockY() + dy, wz);
                if (level.getBlockState(watchPos).isAir() &&
                    level.getMaxLocalRawBrightness(watchPos) <= 2) {

                    activeWatchers.put(id, new WatcherEntry(watchPos, level.getServer().getTickCount()));

                    // Faint eerie sound
                    level.playSound(null, watchPos,
                            ModSounds.I_SEE_YOU_WHISPER.get(), SoundSource.HOSTILE, 0.15f, 0.2f);

                    CalsavanMod.LOGGER.debug("[Calsavan] The Watcher spawned at {} for {}",
                            watchPos, player.getName().getString());
                    return;
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // #9 — THE MIRROR
    // A zombie with the player's skin appears ahead of them.
    // It looks normal. Once the player comes close, it walks
    // directly INTO a wall, then vanishes.
    // ═══════════════════════════════════════════════════════════════

    /** Tracks active Mirror events: player UUID → data */
    private static final java.util.Map<UUID, MirrorEntry> activeMirrors = new java.util.HashMap<>();
    /**
     * Compared against distanceTo, a 3D distance. The spawn is 15-25 blocks ahead, so the player
     * must close at least a few blocks first.
     */
    private static final int MIRROR_APPROACH_DIST = 12;  // player within 12 blocks starts the walk
    private static final int MIRROR_LIFETIME = 400;       // 20 seconds max
    private static final double MIRROR_WALK_SPEED = 0.06; // very slow — creepy

    private record MirrorEntry(DoppelgangerEntity zombie, net.minecraft.core.BlockPos wallTarget, long spawnTick, boolean walking) {}

    private static void theMirror(ServerPlayer player, ServerLevel level, RandomSource random) {
        UUID id = player.getUUID();
        if (activeMirrors.containsKey(id)) return;

        // Spawn in front of the player
        double yaw = Math.toRadians(player.getYRot());
        int dist = 15 + random.nextInt(11); // 15-25 blocks ahead
        int mx = player.getBlockX() - (int)(Math.sin(yaw) * dist);
        int mz = player.getBlockZ() + (int)(Math.cos(yaw) * dist);

        // The floor is searched at the block straight ahead, 5 below to 5 above the player's Y.
        net.minecraft.core.BlockPos spawnPos = findFloor(level, mx, player.getBlockY(), mz);
        if (spawnPos == null) return;

        // Find a wall to walk into
        net.minecraft.core.BlockPos wallTarget = findNearbyWall(level, spawnPos);
        if (wallTarget == null) return;

        // Summon the doppelganger zombie
        DoppelgangerEntity zombie = ModEntityTypes.DOPPELGANGER.get().create(level);
        if (zombie == null) return;
        // +0.5 centres it on the block, so the distance to a wall 3 or 4 blocks out along an axis
        // is exactly 3.0 or 4.0.
        zombie.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        zombie.setOwnerUUID(player.getUUID());
        // Keeps the entity from despawning naturally; removal happens only through tickMirror's
        // discard calls or cleanUp.
        zombie.setPersistenceRequired();

        // Face the player
        double dx = player.getX() - spawnPos.getX();
        double dz = player.getZ() - spawnPos.getZ();
        // Inverse of the sin/cos convention above. If the player is straight along +Z from the
        // spawn (dx 0, dz > 0), yRot is 0, facing +Z.
        float yRot = (float) (Math.atan2(-dx, dz) * (180.0 / Math.PI));
        zombie.setYRot(yRot);
        zombie.setYHeadRot(yRot);
        zombie.setYBodyRot(yRot);

        // No visible name (the skin does the work)
        zombie.setCustomName(net.minecraft.network.chat.Component.literal("§kMirror"));
        zombie.setCustomNameVisible(false);

        level.addFreshEntity(zombie);

        // Start in idle phase — wait for the player to come close
        activeMirrors.put(id, new MirrorEntry(zombie, wallTarget, level.getServer().getTickCount(), false));
        CalsavanMod.LOGGER.debug("[Calsavan] The Mirror spawned at {} for {}",
                spawnPos, player.getName().getString());
    }

    /**
     * Called each tick — manages the Mirror's two-phase behavior:
     * 1. IDLE: zombie stands still until the player comes within range
     * 2. WALK INTO WALL: once within range, zombie turns and walks into wall → vanishes
     * If it is still around after its lifetime, it despawns.
     */
    private static void tickMirror(ServerPlayer player, ServerLevel level, UUID id, long currentTick) {
        MirrorEntry entry = activeMirrors.get(id);
        if (entry == null) return;

        DoppelgangerEntity zombie = entry.zombie;
        // Entity killed or removed elsewhere: drop the entry without the vanish effects.
        if (zombie.isRemoved()) {
            activeMirrors.remove(id);
            return;
        }

        long age = currentTick - entry.spawnTick;
        double dist = zombie.distanceTo(player);

        if (!entry.walking) {
            // IDLE PHASE — wait for the player to come close
            if (dist < MIRROR_APPROACH_DIST) {
                // Close enough — turn and walk to wall!
                net.minecraft.core.BlockPos wall = entry.wallTarget;
                double dx = (wall.getX() + 0.5) - zombie.getX();
                double dz = (wall.getZ() + 0.5) - zombie.getZ();
                float yRot = (float) (Math.atan2(-dx, dz) * (180.0 / Math.PI));
                zombie.setYRot(yRot);
                zombie.setYHeadRot(yRot);
                zombie.setYBodyRot(yRot);

                // Records are immutable, so the entry is replaced. spawnTick is carried over, so
                // the lifetime still counts from spawn, and walking=true makes the message fire
                // only once.
                activeMirrors.put(id, new MirrorEntry(zombie, wall, entry.spawnTick, true));
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "Is that... you?")
                    .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC), false);
            }
        } else {
            // WALK INTO WALL PHASE — move toward the wall
            net.minecraft.core.BlockPos wall = entry.wallTarget;
            double dx = (wall.getX() + 0.5) - zombie.getX();
            double dz = (wall.getZ() + 0.5) - zombie.getZ();
            double walkDist = Math.sqrt(dx * dx + dz * dz);

            // Horizontal distance only; Y is ignored, and the wall block centre is the target.
            if (walkDist < 1.0) {
                // Reached the wall — it vanishes into the block
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        zombie.getX(), zombie.getY() + 1, zombie.getZ(),
                        20, 0.3, 0.5, 0.3, 0.05);
                level.playSound(null, zombie.blockPosition(),
                        net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.4f, 0.3f);
                zombie.discard();
                activeMirrors.remove(id);

                // Drop player head
                net.minecraft.world.item.ItemStack headStack =
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PLAYER_HEAD);
                // Gives the head this player's profile so it renders with their skin.
                headStack.set(net.minecraft.core.component.DataComponents.PROFILE,
                        new net.minecraft.world.item.component.ResolvableProfile(player.getGameProfile()));
                level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                        level, zombie.getX(), zombie.getY(), zombie.getZ(), headStack));

                // Cheap jumpscare for the player
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.DARKNESS, 60, 0, false, false, false));
                String[] msgs = {"It had your face.", "You just watched yourself walk into a wall.", "That was you. Wasn't it?", "Your reflection doesn't obey you here."};
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        msgs[level.getRandom().nextInt(msgs.length)])
                    .withStyle(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.ITALIC), false);
                WillpowerManager.drainWillpower(player, 5.0f);

                CalsavanMod.LOGGER.debug("[Calsavan] The Mirror walked into wall for {}", player.getName().getString());
                return;
            }

            // Walk toward wall at slow speed
            double nx = dx / walkDist;
            double nz = dz / walkDist;
            // setPos moves the entity directly, bypassing collision and pathing, which is what
            // lets it enter the solid wall block. At 0.06 per tick, a wall 3 or 4 blocks from the
            // centred spawn is reached (<1.0) after about 34 or 50 ticks.
            zombie.setPos(zombie.getX() + nx * MIRROR_WALK_SPEED,
                          zombie.getY(),
                          zombie.getZ() + nz * MIRROR_WALK_SPEED);
        }

        // Despawn if too old
        if (age > MIRROR_LIFETIME) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    zombie.getX(), zombie.getY() + 1, zombie.getZ(), 10, 0.3, 0.5, 0.3, 0.03);
            zombie.discard();
            activeMirrors.remove(id);
        }
    }

    /** Finds a solid block 3 or 4 blocks away in a cardinal direction (for wall detection). */
    private static net.minecraft.core.BlockPos findNearbyWall(ServerLevel level, net.minecraft.core.BlockPos from) {
        // Distance 3 is tried in all four directions before distance 4, and the first solid block
        // in that order is used. Returns null if none is solid.
        net.minecraft.core.BlockPos[] candidates = {
                from.north(3), from.south(3), from.east(3), from.west(3),
                from.north(4), from.south(4), from.east(4), from.west(4)
        };
        for (net.minecraft.core.BlockPos candidate : candidates) {
            if (level.getBlockState(candidate).isSolid()) {
                return candidate;
            }
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════════════
    // #10 — THE SOUND BLACKOUT
    // 5-10 seconds of darkness and eerie messages.
    // After the blackout, a sudden loud sound hits close by.
    // ═══════════════════════════════════════════════════════════════

    /** Tracks active sound blackouts: player UUID → data */
    private static final java.util.Map<UUID, BlackoutEntry> activeBlackouts = new java.util.HashMap<>();

    private record BlackoutEntry(long startTick, int silenceDuration) {}

    /** Sounds that play as the "jumpscare" after the blackout breaks. */
    private static final SoundEvent[] BLACKOUT_BREAK_SOUNDS = {
            ModSounds.HEARTBEAT.get(),
            ModSounds.DEEP_RUMBLE.get(),
            ModSounds.I_SEE_YOU_WHISPER.get(),
            ModSounds.DISTANT_SCREAM.get(),
            ModSounds.GRUDGE_VOICE.get()
    };

    /**
     * Starts a sound blackout for the player. The tick handler keeps it
     * going and fires a sudden loud event at the end.
     */
    private static void soundBlackout(ServerPlayer player, ServerLevel level, RandomSource random) {
        UUID id = player.getUUID();
        // A second call would otherwise overwrite startTick and restart the countdown.
        if (activeBlackouts.containsKey(id)) return;

        // (5..10) * 20 gives 100..200 ticks.
        int silenceTicks = (5 + random.nextInt(6)) * 20; // 5-10 seconds

        activeBlackouts.put(id, new BlackoutEntry(level.getServer().getTickCount(), silenceTicks));

        // Effect: darkness during blackout for atmosphere
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 10, 0, false, false, false));

        // Message
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "The silence is deafening.")
            .withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC), true);

        CalsavanMod.LOGGER.debug("[Calsavan] Sound blackout started for {} ({}s)",
                player.getName().getString(), silenceTicks / 20);
    }

    /**
     * Called each tick — manages the sound blackout.
     * During the blackout, applies brief Darkness effects to simulate
     * "sensory deprivation". At the end, fires a massive jumpscare sound.
     */
    private static void tickBlackout(ServerPlayer player, ServerLevel level, UUID id, long currentTick) {
        BlackoutEntry entry = activeBlackouts.get(id);
        if (entry == null) return;

        long age = currentTick - entry.startTick;

        // The first tick with age at or past silenceDuration fires the break exactly once, because
        // the entry is removed at the end of that branch.
        if (age < entry.silenceDuration) {
            // Still in blackout — maintain darkness and sensory deprivation
            if (age % 40 == 0) { // every 2 seconds refresh darkness
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 45, 0, false, false, false));
            }

            // Escalating eeriness — messages at 3 seconds, the midpoint and shortly before the end
            long midpoint = entry.silenceDuration / 2;
            // Checks are exact-tick and chained with else-if. Tick must run once per server tick
            // or a message is skipped, and when two targets coincide (silence of 100 or 120 ticks
            // puts one on tick 60) only the earlier branch shows.
            if (age == 60) {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "Your ears ring. All sound fades...")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC), true);
            } else if (age == midpoint) {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "...nothing. Just nothing.")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC), true);
            } else if (age == entry.silenceDuration - 40) {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "Wait\u2014 did you hear that?")
                    .withStyle(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.ITALIC), true);
            }
        } else {
            // Blackout ended — fire the jumpscare
            RandomSource random = level.getRandom();
            SoundEvent breakSound = BLACKOUT_BREAK_SOUNDS[random.nextInt(BLACKOUT_BREAK_SOUNDS.length)];

            // Play loud, close to player
            BlockPos close = player.blockPosition().offset(
                    random.nextInt(3) - 1, 0, random.nextInt(3) - 1);
            level.playSound(null, close, breakSound, SoundSource.HOSTILE, 0.9f, 0.2f);

            // Blindness flash for impact
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 5, 0, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false, false));

            String[] msgs = {"It was always there.", "The silence was listening.", "Something breathed in the dark.", "You were never alone."};
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    msgs[random.nextInt(msgs.length)])
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC), false);
            WillpowerManager.drainWillpower(player, 4.0f);

            activeBlackouts.remove(id);
            CalsavanMod.LOGGER.debug("[Calsavan] Sound blackout broke for {}", player.getName().getString());
        }
    }

    /**
     * Called each tick to manage multi-phase events.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id = player.getUUID();
        long currentTick = level.getServer().getTickCount();

        // ── Manage active Watchers ──
        tickWatcher(player, level, id, currentTick);

        // ── Manage active Mirrors ──
        tickMirror(player, level, id, currentTick);

        // ── Manage active Sound Blackouts ──
        tickBlackout(player, level, id, currentTick);
    }

    /**
     * Watcher: shows glowing eye particles at the spawn point. If the player
     * looks at it, it vanishes; otherwise it fades silently after its lifetime.
     */
    private static void tickWatcher(ServerPlayer player, ServerLevel level, UUID id, long currentTick) {
        WatcherEntry entry = activeWatchers.get(id);
        if (entry == null) return;

        long age = currentTick - entry.spawnTick;

        // Check if the player is looking at the spawn point
        if (isPlayerLookingAt(player, entry.pos)) {
            // PLAYER LOOKED — the Watcher reacts by vanishing
            level.sendParticles(ParticleTypes.SCULK_SOUL,
                    entry.pos.getX() + 0.5, entry.pos.getY() + 1.5, entry.pos.getZ() + 0.5,
                    8, 0.2, 0.2, 0.2, 0.05);
            level.playSound(null, entry.pos,
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.2f, 0.3f);
            activeWatchers.remove(id);
            // A cooldown is only recorded here, when the player looks at it. A watcher that fades
            // on its lifetime leaves no cooldown.
            watcherCooldowns.put(id, currentTick + WATCHER_COOLDOWN);
            WillpowerManager.drainWillpower(player, 2.0f);

            // 40% chance it tries to come back
            if (level.getRandom().nextFloat() < 0.4f) {
                theWatcher(player, level, level.getRandom());
            }

            CalsavanMod.LOGGER.debug("[Calsavan] The Watcher vanished (looked at) for {}",
                    player.getName().getString());
            return;
        }

        // Keep pulsing particles so the glowing eyes are visible
        if (currentTick % WATCHER_PARTICLE_INTERVAL == 0) {
            double eyeY = entry.pos.getY() + 1.6;
            // Two bright points at eye height
            level.sendParticles(ParticleTypes.END_ROD,
                    entry.pos.getX() + 0.3, eyeY, entry.pos.getZ() + 0.5,
                    1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD,
                    entry.pos.getX() + 0.7, eyeY, entry.pos.getZ() + 0.5,
                    1, 0, 0, 0, 0);
        }

        // Lifetime expired — fades silently
        if (age > WATCHER_LIFETIME) {
            activeWatchers.remove(id);
        }
    }

    /** Checks via dot product whether the player's look direction points at the Watcher position. */
    private static boolean isPlayerLookingAt(ServerPlayer player, BlockPos pos) {
        double dx = pos.getX() + 0.5 - player.getX();
        // Height matches the vanish burst (+1.5); the eye particles sit at +1.6. Horizontal terms
        // use the feet position, vertical uses eye height.
        double dy = pos.getY() + 1.5 - player.getEyeY();
        double dz = pos.getZ() + 0.5 - player.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Keeps the division below from dividing by zero when the player stands on the spot.
        if (dist < 0.1) return true; // too close — auto-look

        // Normalise the direction vector
        dx /= dist; dy /= dist; dz /= dist;

        // Player's full look vector, vertical component included
        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        double dot = look.x * dx + look.y * dy + look.z * dz;

        // acos(0.92) is about 23°, so the target must sit inside that cone around the look vector.
        // There is no line-of-sight test, so looking toward it through solid blocks also counts.
        return dot >= WATCHER_LOOK_DOT;
    }

    /** Cleans up cooldowns and active entries for a player. */
    public static void cleanUp(UUID playerId) {
        // All per-player state is keyed by UUID and lives until the event finishes or this runs.
        activeWatchers.remove(playerId);
        watcherCooldowns.remove(playerId);
        MirrorEntry mirror = activeMirrors.remove(playerId);
        // The entity is persistent, so dropping only the map entry would leave it standing in the
        // world.
        if (mirror != null && !mirror.zombie.isRemoved()) {
            mirror.zombie.discard();
        }
        activeBlackouts.remove(playerId);
    }

    /** Finds the first solid-floor air position starting near (x,y,z). */
    private static net.minecraft.core.BlockPos findFloor(ServerLevel level, int x, int baseY, int z) {
        // Lowest qualifying spot in an 11-block column wins. It needs air for feet and head and a
        // solid, non-air floor, and returns null if none is found.
        for (int dy = -5; dy <= 5; dy++) {
            net.minecraft.core.BlockPos feet = new net.minecraft.core.BlockPos(x, baseY + dy, z);
            if (level.getBlockState(feet).isAir() &&
                level.getBlockState(feet.above()).isAir() &&
                !level.getBlockState(feet.below()).isAir() &&
                level.getBlockState(feet.below()).isSolid()) {
                return feet;
            }
        }
        return null;
    }

    /** Names of all deep-underground horror events. */
    public static final java.util.List<String> EVENT_NAMES = java.util.List.of(
            "sculk", "heartbeat", "morph", "darkness", "whisper",
            "ceiling", "ores", "watcher", "blackout");

    /**
     * Trigger a specific deep-horror event by name.
     * Returns true if the event was fired.
     */
    public static boolean triggerByName(ServerPlayer player, ServerLevel level, String name) {
        RandomSource random = level.getRandom();
        // Locale.ROOT keeps case-folding independent of the server locale. Returns true even when
        // the event itself did nothing, such as a watcher already active.
        switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "sculk"     -> sculkCreep(player, level, random);
            case "heartbeat" -> wardenHeartbeat(player, level, random);
            case "morph"     -> stoneMorph(player, level, random);
            case "darkness"  -> darknessAndFatigue(player, level, random);
            case "whisper"   -> closeWhisper(player, level, random);
            case "ceiling"   -> ceilingThreat(player, level, random);
            case "ores"      -> oresVanish(player, level, random);
            case "watcher"   -> theWatcher(player, level, random);
            case "blackout"  -> soundBlackout(player, level, random);
            default          -> { return false; }
        }
        return true;
    }
}
