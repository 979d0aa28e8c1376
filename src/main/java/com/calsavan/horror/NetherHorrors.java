/*
 * Runs server-side Nether horror events for each player, driven by tick() with the server's tick
 * count; every per-event method keeps its own static maps keyed by player UUID that hold the
 * active mob, entity or position, the tick it began and an absolute tick at which its cooldown
 * ends. Each method handles an event already running first, and otherwise rolls a new one behind
 * willpower tier, cooldown, tick-modulus, random and location gates. trigger() instead fires one
 * of five one-shot effects at once. Basalt tremors queue broken blocks in a shared list that only
 * tickTremorRestorations puts back. cleanUp, despawn and clearAll reset this state and discard
 * spawned entities.
 */
package com.calsavan.horror;

import com.calsavan.CalsavanMod;
import com.calsavan.ModDamageTypes;
import com.calsavan.ModEntityTypes;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.phys.AABB;

/**
 * < DEMONS OF THE NETHER >
 *
 * Everything terrifying lurking in the fire.
 */
public final class NetherHorrors {

    /**
     * Only static members; never instantiated.
     */
    private NetherHorrors() {}

    // ── Possession tracking ──
    private static final Map<UUID, Mob> possessedMobs = new HashMap<>();
    /**
     * Absolute server tick before which this player cannot get a new possession; set only when a
     * possessed mob finishes draining.
     */
    private static final Map<UUID, Long> harvesterCooldowns = new HashMap<>();
    /**
     * Tick at which the current possession began, read by the 600-tick timeout.
     */
    private static final Map<UUID, Long> possessionStartTick = new HashMap<>();
    private static final int HARVESTER_COOLDOWN = 900; // 45 seconds
    /**
     * Blocks added on every side of the player's bounding box when looking for a vessel, so the
     * scan box is about 60 blocks across.
     */
    private static final int HARVESTER_RANGE = 30;

    // ──────────────────────────────────────────────
    //  1. SOUL HARVESTER
    // ──────────────────────────────────────────────

    private static void tickSoulHarvester(ServerPlayer player, ServerLevel level, long tick) {
        // Steers an existing possession each tick, or rolls for a new one. Both the drain branch
        // and the 30-second timeout release the mob by clearing its silence and glow. Only the
        // drain branch starts the 900-tick cooldown.
        UUID id = player.getUUID();
        int tier = WillpowerManager.getTier(player);
        // Tier 0 skips everything, including the handling of a possession already in progress.
        if (tier == 0) return;

        Mob possessed = possessedMobs.get(id);

        // ── Already possessed — hunt the player ──
        if (possessed != null) {
            // A dead or removed vessel is dropped, and since this branch has no return the same
            // tick goes on to the cooldown check and may possess another mob.
            if (possessed.isRemoved() || possessed.isDeadOrDying()) {
                possessedMobs.remove(id);
            } else {
                // Distance is measured before this tick's navigation order, so the drain test uses
                // the mob's current position.
                double dist = possessed.distanceTo(player);

                // Make it glow with the possession
                possessed.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false, false));
                // Glow is reapplied every tick for 40 ticks, so it stays on for as long as the mob
                // is tracked.
                possessed.setSilent(true);

                // Move toward player
                if (tick % 20 == 0) {
                    // The path is only re-issued once a second at speed 1.2, which keeps the mob
                    // from replanning on every tick.
                    possessed.getNavigation().moveTo(player, 1.2);
                }

                // Drain willpower when close
                if (dist < 3.0) {
                    // Tier 2 drains 3, tier 3 drains 5, and any other non-zero tier drains 2; the
                    // drain happens once because the mob is released in the same branch.
                    float drain = switch (tier) {
                        case 2 -> 3.0f;
                        case 3 -> 5.0f;
                        default -> 2.0f;
                    };
                    WillpowerManager.drainWillpower(player, drain);

                    // Soul particles transferring
                    level.sendParticles(ParticleTypes.SOUL,
                            possessed.getX(), possessed.getY() + 1, possessed.getZ(),
                            10, 0.3, 0.5, 0.3, 0.05);

                    // Visual message
                    player.displayClientMessage(
                            Component.literal("Its eyes burn with cold fire...")
                                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC),
                            true);

                    // After draining, unpossess and release
                    possessed.setSilent(false);
                    possessed.removeEffect(MobEffects.GLOWING);
                    possessedMobs.remove(id);
                    // After a drain the harvester waits HARVESTER_COOLDOWN ticks, 45 seconds,
                    // before it can roll again. The timeout branch below sets no cooldown.
                    harvesterCooldowns.put(id, tick + HARVESTER_COOLDOWN);

                    // The sound plays at the released mob's block position with a null player, so
                    // every nearby client hears it.
                    level.playSound(null, possessed.blockPosition(),
                            SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE,
                            0.8f, 0.3f);
                }

                // Possession lasts ~30 seconds max
                long started = possessionStartTick.getOrDefault(id, tick);
                // 600 ticks is 30 seconds. A missing start entry defaults to the current tick,
                // which counts as zero elapsed time. This check still runs on the tick a drain
                // already released the mob; repeating the release does nothing more.
                if (tick - started >= 600) {
                    possessed.setSilent(false);
                    possessed.removeEffect(MobEffects.GLOWING);
                    possessedMobs.remove(id);
                    possessionStartTick.remove(id);
                }

                // Returning here means a possession that continues never also rolls for a new
                // vessel on the same tick.
                return;
            }
        }

        // ── Check cooldown ──
        long cooldown = harvesterCooldowns.getOrDefault(id, 0L);
        // With no stored entry the cooldown reads as 0, so a player's first roll is never blocked.
        if (tick < cooldown) return;

        // ── Try to possess a nearby mob ──
        float chance = switch (tier) {
            case 2 -> 0.04f;
            case 3 -> 0.08f;
            default -> 0.02f;
        };

        // The random roll happens on every tick, before the modulus gate. Only ticks divisible by
        // 40 can pass both, so tier 3, for example, gets an 8% chance once every 40 ticks.
        if (level.getRandom().nextFloat() >= chance) return;
        if (tick % 40 != 0) return;

        AABB scanBox = player.getBoundingBox().inflate(HARVESTER_RANGE);
        List<Mob> candidates = new ArrayList<>();

        for (Mob mob : level.getEntitiesOfClass(Mob.class, scanBox)) {
            // Only piglins or hoglins as vessels
            if (!(mob instanceof Piglin) && !(mob instanceof Hoglin)) continue;
            // Skipping glowing mobs keeps out a vessel another player already holds, and also any
            // mob glowing for some other reason.
            if (!mob.isAlive() || mob.hasEffect(MobEffects.GLOWING)) continue;
            candidates.add(mob);
        }

        // With no piglin or hoglin in range the tick ends without using up the cooldown.
        if (candidates.isEmpty()) return;

        // Pick is uniform among the valid candidates.
        Mob target = candidates.get(level.getRandom().nextInt(candidates.size()));
        // Storing the start tick together with the mob arms the 600-tick timeout for this
        // possession.
        possessedMobs.put(id, target);
        possessionStartTick.put(id, tick);

        // Possession visual — soul fire around the mob
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                target.getX(), target.getY() + 1, target.getZ(),
                20, 0.5, 0.8, 0.5, 0.05);

        level.playSound(null, target.blockPosition(),
                ModSounds.DEMONIC_WHISPER.get(), SoundSource.HOSTILE, 0.6f, 0.3f);

        // The overlay flag is false, so this line goes to chat and not to the action bar.
        player.displayClientMessage(
                Component.literal("Something takes hold of the creature...")
                        .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC),
                false);

        CalsavanMod.LOGGER.debug("[Calsavan] Soul Harvester possessed {} near {}",
                target.getType().getDescriptionId(), player.getName().getString());
    }

    // ──────────────────────────────────────────────
    //  2. LAVA MIRAGE
    // ──────────────────────────────────────────────

    private static final Map<UUID, Long> mirageCooldowns = new HashMap<>();
    /**
     * 1200 ticks, counted from when the mirage starts, so the 160-tick display is part of the
     * 60-second wait.
     */
    private static final int MIRAGE_COOLDOWN = 1200;
    /**
     * Position of the lava block that the mirage hovers over.
     */
    private static final Map<UUID, net.minecraft.core.BlockPos> activeMirages = new HashMap<>();
    private static final Map<UUID, Long> mirageStartTicks = new HashMap<>();
    /**
     * The expiry test uses a strict greater-than, so the mirage is shown on ticks start+1 through
     * start+160 and cleared on start+161.
     */
    private static final int MIRAGE_DURATION = 160;

    /**
     * While a mirage is active, draws it, plays its sound and drains willpower while the player
     * looks at it. Otherwise, every 60 ticks off cooldown, rolls a tier chance and searches up to
     * 10 random columns within 8 blocks for lava with air above.
     */
    private static void tickLavaMirage(ServerPlayer player, ServerLevel level, long tick) {
        UUID id = player.getUUID();
        int tier = WillpowerManager.getTier(player);
        // Tier 0 stops an active mirage from displaying, but the mirage is not cleared.
        if (tier == 0) return;

        // ── Active mirage ongoing ──
        net.minecraft.core.BlockPos miragePos = activeMirages.get(id);
        if (miragePos != null) {
            // A missing start tick counts as now, so elapsed time reads as zero.
            long started = mirageStartTicks.getOrDefault(id, tick);
            if (tick - started > MIRAGE_DURATION) {
                // Mirage expires
                activeMirages.remove(id);
                mirageStartTicks.remove(id);
                return;
            }

            // Show ghostly particles at mirage position
            double mx = miragePos.getX() + 0.5;
            // The +0.5 offsets center on the block, and y+1 is the air block above the lava.
            double my = miragePos.getY() + 1.0;
            double mz = miragePos.getZ() + 0.5;

            var random = level.getRandom();
            // Four single soul particles a tick, each jittered up to 0.4 blocks sideways and up to
            // 1.5 blocks upward.
            for (int i = 0; i < 4; i++) {
                level.sendParticles(ParticleTypes.SOUL,
                        mx + (random.nextDouble() - 0.5) * 0.8,
                        my + random.nextDouble() * 1.5,
                        mz + (random.nextDouble() - 0.5) * 0.8,
                        1, 0.0, 0.05, 0.0, 0.01);
            }
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    mx, my + 0.5, mz, 2, 0.3, 0.3, 0.3, 0.02);

            // Creepy sound
            if ((tick - started) % 40 == 0) {
                // The timing is relative to the start, so the sound plays at 40, 80, 120 and 160
                // ticks into the mirage.
                level.playSound(null, miragePos, ModSounds.HELP_ME.get(),
                        SoundSource.HOSTILE, 0.5f, 0.4f);
            }

            // Watching it — if player looks at it, they go cray
            var eye = player.getEyePosition();
            var look = player.getLookAngle();
            var toMirage = new net.minecraft.world.phys.Vec3(mx, my + 0.5, mz).subtract(eye).normalize();
            // Both vectors are unit length, so the dot product is the cosine of the angle between
            // the gaze and the mirage.
            double dot = look.dot(toMirage);

            // A cosine above 0.85 means the gaze is within about 32 degrees of the mirage.
            // Draining 0.15 each tick adds up to 3 willpower a second.
            if (dot > 0.85) {
                WillpowerManager.drainWillpower(player, 0.15f);
                // The message uses the absolute tick and not the mirage-relative one, so its phase
                // does not match the sound.
                if (tick % 40 == 0) {
                    player.displayClientMessage(
                            Component.literal("Is that... you? Drowning in the lava?")
                                    .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC),
                            true);
                }
            }

            return;
        }

        // ── Check cooldown ──
        long cd = mirageCooldowns.getOrDefault(id, 0L);
        if (tick < cd) return;
        // The cooldown is tested before the 60-tick gate, and both come before the random roll.
        if (tick % 60 != 0) return;

        // ── Try to find lava to mirage ──
        float chance = switch (tier) {
            case 2 -> 0.05f;
            case 3 -> 0.10f;
            default -> 0.02f;
        };

        if (level.getRandom().nextFloat() >= chance) return;

        var playerPos = player.blockPosition();

        // Search for lava blocks nearby (1 of them with air above)
        for (int attempt = 0; attempt < 10; attempt++) {
            // nextInt(17) - 8 gives offsets from -8 to 8 inclusive.
            int dx = level.getRandom().nextInt(17) - 8;
            int dz = level.getRandom().nextInt(17) - 8;

            // Scanning from dy = -4 upward picks the lowest qualifying lava in the column.
            for (int dy = -4; dy <= 4; dy++) {
                var check = playerPos.offset(dx, dy, dz);

                // The air above is the block where the particles and the gaze target sit.
                if (level.getBlockState(check).is(net.minecraft.world.level.block.Blocks.LAVA)
                        && level.getBlockState(check.above()).isAir()) {
                    activeMirages.put(id, check);
                    mirageStartTicks.put(id, tick);
                    // The cooldown is set only when lava is found. A failed search of 10 columns
                    // by 9 heights sets none, so the next 60-tick slot can roll again.
                    mirageCooldowns.put(id, tick + MIRAGE_COOLDOWN);

                    level.playSound(null, check,
                            ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE,
                            0.7f, 0.3f);

                    player.displayClientMessage(
                            Component.literal("You see something moving in the lava...")
                                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC),
                            false);

                    return;
                }
            }
        }
    }

    // ──────────────────────────────────────────────
    //  3. FORTRESS WARDEN
    // ──────────────────────────────────────────────

    private static final Map<UUID, MazeStalkerEntity> activeWardens = new HashMap<>();
    private static final Map<UUID, Long> wardenCooldowns = new HashMap<>();
    private static final int WARDEN_COOLDOWN = 1800;
    /**
     * Compared against the entity's own tickCount, so the limit is 1200 ticks, 60 seconds, from
     * when the entity first ticked.
     */
    private static final int WARDEN_LIFETIME = 1200;
    private static final double WARDEN_PHASE_RANGE = 30.0;
    /**
     * At or within 3 blocks an unwatched warden attacks; teleporting stops once it is within 4
     * blocks.
     */
    private static final double WARDEN_KILL_RANGE = 3.0;

    /**
     * Drives this player's warden: it freezes while watched, jumps closer every 40 ticks while
     * unwatched, attacks and vanishes within 3 blocks, and expires after its lifetime. With no
     * warden, it spawns one every 100 ticks by chance, only near nether bricks.
     */
    private static void tickFortressWarden(ServerPlayer player, ServerLevel level, long tick) {
        UUID id = player.getUUID();
        int tier = WillpowerManager.getTier(player);
        if (tier == 0) return;

        MazeStalkerEntity warden = activeWardens.get(id);

        // ── Warden active ──
        if (warden != null) {
            // Only removal ends tracking here; the lifetime and attack branches below discard the
            // entity themselves.
            if (warden.isRemoved()) {
                activeWardens.remove(id);
                return;
            }

            // Whether the player is watching comes from the entity's own check, evaluated once per
            // tick.
            boolean watched = warden.isBeingWatchedBy(player);
            double dist = warden.distanceTo(player);

            // In melee range — hurt the player (JUMP SCARE!)
            if (!watched && dist <= WARDEN_KILL_RANGE) {
                // 10 damage of the mod's horror type, plus Wither II for 200 ticks and Darkness
                // for 100, with particles and icons hidden.
                player.hurt(ModDamageTypes.source(level, ModDamageTypes.HORROR), 10f);
                WillpowerManager.drainWillpower(player, 15f);
                player.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false, false));
                level.playSound(null, player.blockPosition(),
                        ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.HOSTILE,
                        0.8f, 0.3f);
                player.displayClientMessage(
                        Component.literal("THE WARDEN FOUND YOU")
                                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.OBFUSCATED),
                        true);

                // Poof — vanishes after the attack
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                        warden.getX(), warden.getY() + 1, warden.getZ(), 30, 0.5, 1, 0.5, 0.1);
                warden.discard();
                activeWardens.remove(id);
                // Only an attack starts the 1800-tick cooldown. Expiry by lifetime sets none, so a
                // new warden can roll at the next 100-tick slot.
                wardenCooldowns.put(id, tick + WARDEN_COOLDOWN);
                return;
            }

            // Warden freezes when watched
            if (watched) {
                warden.freeze();
                // Soul flames flicker on the Warden while watched
                if (tick % 10 == 0) {
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                            warden.getX(), warden.getY() + 1.5, warden.getZ(),
                            3, 0.2, 0.3, 0.2, 0.01);
                }
            } else {
                // Phasing — teleport closer while not watched
                if (tick % 40 == 0 && dist > WARDEN_KILL_RANGE + 1) {
                    // Teleport toward player
                    var dir = player.position().subtract(warden.position()).normalize();
                    // The jump is 40% of the gap capped at 10 blocks, for example 12 blocks away
                    // gives 4.8 and 30 away gives 10. The gate above allows a jump only when the
                    // warden is more than 4 blocks away.
                    double jumpDist = Math.min(dist * 0.4, 10.0);
                    double nx = warden.getX() + dir.x * jumpDist;
                    double nz = warden.getZ() + dir.z * jumpDist;
                    // The warden's height is taken from the player's Y, not its own.
                    double ny = player.getY();

                    // The (int) casts truncate toward zero, so -3.7 becomes -3 rather than -4.
                    BlockPos target = new BlockPos((int) nx, (int) ny, (int) nz);
                    // Heights from -3 to 3 are tried bottom-up for two air blocks over a solid
                    // one; if none fits, the warden stays put this jump.
                    for (int dy = -3; dy <= 3; dy++) {
                        BlockPos check = target.offset(0, dy, 0);
                        if (level.getBlockState(check).isAir()
                                && level.getBlockState(check.above()).isAir()
                                && level.getBlockState(check.below()).isSolid()) {
                            warden.moveTo(check.getX() + 0.5, check.getY(), check.getZ() + 0.5);
                            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                                    warden.getX(), warden.getY() + 1, warden.getZ(),
                            8, 0.3, 0.5, 0.3, 0.03);
                            break;
                        }
                    }
                }
            }

            // Heartbeat scales with distance
            if (dist < 20.0 && tick % 30 == 0) {
                // Volume falls off linearly and is floored at 0.2, so at 4 blocks it is 0.8 and at
                // 18 blocks 0.1 is raised to 0.2. The sound plays at the player, not at the
                // warden.
                float vol = (float) Math.max(0.2, 1.0 - dist / 20.0);
                level.playSound(null, player.blockPosition(),
                        ModSounds.HEARTBEAT.get(), SoundSource.HOSTILE,
                        vol, 0.4f);
            }

            // This is checked after the movement code, so a warden can move and expire on the same
            // tick.
            if (warden.tickCount >= WARDEN_LIFETIME) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                        warden.getX(), warden.getY() + 1, warden.getZ(), 15, 0.3, 0.5, 0.3, 0.05);
                warden.discard();
                activeWardens.remove(id);
            }
            return;
        }

        // ── Check if it should spawn ──
        long cd = wardenCooldowns.getOrDefault(id, 0L);
        if (tick < cd) return;
        if (tick % 100 != 0) return;

        // Only spawn inside Nether Fortresses
        boolean inFortress = false;
        // Samples 27 points, with offsets of -5, 0 and 5 on x and z and -2, 0 and 2 on y. Any
        // nether bricks block counts as being in a fortress, and the flag breaks out of all three
        // loops.
        BlockPos pp = player.blockPosition();
        for (int dx = -5; dx <= 5; dx += 5) {
            for (int dy = -2; dy <= 2; dy += 2) {
                for (int dz = -5; dz <= 5; dz += 5) {
                    if (level.getBlockState(pp.offset(dx, dy, dz)).is(net.minecraft.world.level.block.Blocks.NETHER_BRICKS)) {
                        inFortress = true;
                        break;
                    }
                }
                if (inFortress) break;
            }
            if (inFortress) break;
        }
        if (!inFortress) return;

        float chance = switch (tier) {
            case 2 -> 0.06f;
            case 3 -> 0.12f;
            default -> 0.03f;
        };

        if (level.getRandom().nextFloat() >= chance) return;

        // Looks for open ground 15 to 25 blocks from the player; a null result skips the spawn
        // without starting a cooldown.
        BlockPos spawnPos = findSpawnPos(player, level, 15, 25);
        if (spawnPos == null) return;

        // create can return null, and then nothing is spawned or tracked.
        MazeStalkerEntity wardenEntity = ModEntityTypes.MAZE_STALKER.get().create(level);
        if (wardenEntity == null) return;

        wardenEntity.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        // Set up before addFreshEntity, so the entity joins the world already bound to this
        // player.
        wardenEntity.setTargetPlayerUUID(id);
        wardenEntity.setManagedExternally(true);
        level.addFreshEntity(wardenEntity);
        activeWardens.put(id, wardenEntity);

        level.playSound(null, spawnPos, ModSounds.DEEP_RUMBLE.get(),
                SoundSource.HOSTILE, 0.5f, 0.2f);

        player.displayClientMessage(
                Component.literal("The fortress stirs. Something patrols its halls.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
                false);

        CalsavanMod.LOGGER.debug("[Calsavan] Fortress Warden spawned near {}",
                player.getName().getString());
    }

    // ──────────────────────────────────────────────
    //  4. FOG CORRIDORS
    // ──────────────────────────────────────────────

    private static final Map<UUID, Boolean> inFogCorridor = new HashMap<>();
    /**
     * Absolute tick before which a new corridor cannot start; it is set when a corridor begins.
     */
    private static final Map<UUID, Long> fogCorridorCooldowns = new HashMap<>();
    /**
     * Ticks left in the current corridor, decremented once per call.
     */
    private static final Map<UUID, Integer> fogCorridorDuration = new HashMap<>();
    private static final int FOG_COOLDOWN = 1600;
    private static final int FOG_MAX_DURATION = 200;
    /**
     * 0.3% per tick gives about a 45% chance of a teleport over a full 200-tick corridor; tier 3
     * doubles it to 0.6%, or about 70%.
     */
    private static final float FOG_TELEPORT_CHANCE = 0.003f;

    /**
     * While a corridor is active, blinds the player, whispers every 40 ticks and may teleport them
     * 20 to 40 blocks away. The corridor ends on a teleport roll or when the countdown hits zero.
     * Otherwise, every 100 ticks off cooldown, a tier chance starts one if the two blocks above
     * head height are open.
     */
    private static void tickFogCorridors(ServerPlayer player, ServerLevel level, long tick) {
        UUID id = player.getUUID();
        int tier = WillpowerManager.getTier(player);
        if (tier == 0) return;

        // ── In a fog corridor ──
        if (inFogCorridor.getOrDefault(id, false)) {
            // A missing duration reads as 0 and becomes -1, so such a corridor ends on this same
            // tick.
            int remaining = fogCorridorDuration.getOrDefault(id, 0) - 1;
            fogCorridorDuration.put(id, remaining);

            // Blindness and darkness effects
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false, false));
            // Blindness is refreshed every tick but Darkness only every fifth tick; both last 30
            // ticks, so neither lapses.
            if (tick % 5 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0, false, false, false));
            }

            // Fog sounds
            if (tick % 40 == 0) {
                String[] whispers = {
                        "Follow my voice...",
                        "You can't find your way...",
                        "The fog remembers your name...",
                        "Turn around... or don't.",
                        "Something breathes next to you...",
                };
                // Uniform pick among the five lines.
                String msg = whispers[level.getRandom().nextInt(whispers.length)];
                player.displayClientMessage(
                        Component.literal(msg)
                                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                        true);

                level.playSound(null, player.blockPosition(),
                        ModSounds.CREEPY_GHOST_WHISPER.get(), SoundSource.HOSTILE,
                        0.4f, 0.3f);
            }

            // Random teleportation
            float teleChance = FOG_TELEPORT_CHANCE * (tier == 3 ? 2.0f : 1.0f);
            // The teleport roll comes before the expiry check, so it can still fire on the
            // corridor's last tick.
            if (level.getRandom().nextFloat() < teleChance) {
                // Teleport player somewhere else now
                double angle = level.getRandom().nextDouble() * Math.PI * 2;
                // The distance is 20 to 40 blocks in a random direction.
                int dist = 20 + level.getRandom().nextInt(21);
                int nx = player.getBlockX() + (int) (Math.cos(angle) * dist);
                int nz = player.getBlockZ() + (int) (Math.sin(angle) * dist);

                // Checks 21 heights bottom-up. The spot needs two air blocks over a solid floor
                // that is not lava or magma, and no lava two blocks down.
                for (int dy = -10; dy <= 10; dy++) {
                    BlockPos target = new BlockPos(nx, player.getBlockY() + dy, nz);
                    var belowState = level.getBlockState(target.below());

                    if (level.getBlockState(target).isAir()
                            && level.getBlockState(target.above()).isAir()
                            && belowState.isSolid()
                            && !belowState.is(net.minecraft.world.level.block.Blocks.LAVA)
                            && !belowState.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                            && !level.getBlockState(target.below(2)).is(net.minecraft.world.level.block.Blocks.LAVA)) {

                        player.teleportTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
                        level.playSound(null, target, SoundEvents.ENDERMAN_TELEPORT,
                                SoundSource.HOSTILE, 0.8f, 0.3f);

                        player.displayClientMessage(
                                Component.literal("The fog spits you out somewhere else.")
                                        .withStyle(ChatFormatting.DARK_RED),
                                false);

                        // Willpower drains only when a spot was found and the teleport happened.
                        WillpowerManager.drainWillpower(player, 5.0f);
                        break;
                    }
                }

                // End the corridor after teleport
                inFogCorridor.put(id, false);
                // The corridor ends after a successful teleport roll even if no spot was found.
                // The cooldown was already set when it started.
                fogCorridorDuration.remove(id);
                return;
            }

            // End the corridor when duration expires
            if (remaining <= 0) {
                inFogCorridor.put(id, false);
                fogCorridorDuration.remove(id);

                // This goes to the action bar, since the overlay flag is true.
                player.displayClientMessage(
                        Component.literal("The fog lifts... you're somewhere else now.")
                                .withStyle(ChatFormatting.GRAY),
                        true);
            }

            return;
        }

        // ── Try to start a fog corridor ──
        long cd = fogCorridorCooldowns.getOrDefault(id, 0L);
        if (tick < cd) return;
        // Cooldown, then the 100-tick gate, then the random roll.
        if (tick % 100 != 0) return;

        float chance = switch (tier) {
            case 2 -> 0.03f;
            case 3 -> 0.06f;
            default -> 0.01f;
        };

        if (level.getRandom().nextFloat() >= chance) return;

        // Only start in open areas
        BlockPos pp = player.blockPosition();
        // Checks two and three blocks above the feet, not the whole sky.
        boolean openArea = level.getBlockState(pp.above(2)).isAir()
                && level.getBlockState(pp.above(3)).isAir();

        if (!openArea) return;

        inFogCorridor.put(id, true);
        fogCorridorDuration.put(id, FOG_MAX_DURATION);
        // The cooldown counts from the start, so a full 200-tick corridor leaves 1400 ticks before
        // the next can start.
        fogCorridorCooldowns.put(id, tick + FOG_COOLDOWN);

        // Dramatic fog entrance
        level.playSound(null, pp,
                ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE,
                0.6f, 0.2f);

        player.displayClientMessage(
                Component.literal("A thick crimson fog rolls in around you...")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                false);

        // Particle cloud
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                player.getX(), player.getY(), player.getZ(),
                30, 3.0, 1.0, 3.0, 0.01);
    }

    // ──────────────────────────────────────────────
    //  5. BASALT DELTA TREMORS.
    // ──────────────────────────────────────────────

    private static final List<Object[]> pendingTremors = new ArrayList<>();
    /**
     * Absolute tick before which the player cannot get another tremor; it is consumed even when no
     * block ends up broken.
     */
    private static final Map<UUID, Long> tremorCooldowns = new HashMap<>();
    /**
     * 600 ticks is 30 seconds between tremors.
     */
    private static final int TREMOR_COOLDOWN = 600;
    /**
     * Broken floor blocks come back 100 ticks, 5 seconds, later.
     */
    private static final int TREMOR_RESTORE_DELAY = 100;

    /**
     * Every 60 ticks off cooldown, in a Basalt Deltas biome with three blocks of air above the
     * feet, a tier chance plays rumbles and knocks a 3x3 hole in the floor near the player. Each
     * broken block is queued for restoration by tickTremorRestorations.
     */
    private static void tickBasaltTremors(ServerPlayer player, ServerLevel level, long tick) {
        UUID id = player.getUUID();
        int tier = WillpowerManager.getTier(player);
        if (tier == 0) return;

        long cd = tremorCooldowns.getOrDefault(id, 0L);
        if (tick < cd) return;
        if (tick % 60 != 0) return;

        // Only in Basalt Deltas
        BlockPos pp = player.blockPosition();
        // The biome is read at the player's block position only.
        var biome = level.getBiome(pp);
        boolean inBasaltDelta = biome.is(net.minecraft.world.level.biome.Biomes.BASALT_DELTAS);
        if (!inBasaltDelta) return;

        // Only if player is standing in open space
        boolean openArea = true;
        // All three blocks above the feet must be air.
        for (int h = 1; h <= 3; h++) {
            if (!level.getBlockState(pp.above(h)).isAir()) {
                openArea = false;
                break;
            }
        }
        if (!openArea) return;

        float chance = switch (tier) {
            case 2 -> 0.08f;
            case 3 -> 0.15f;
            default -> 0.03f;
        };

        if (level.getRandom().nextFloat() >= chance) return;

        // The cooldown is stored before the hole is made, so a roll that breaks nothing still
        // waits the full 600 ticks.
        tremorCooldowns.put(id, tick + TREMOR_COOLDOWN);

        // Rumble sound
        level.playSound(null, pp,
                SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE,
                0.7f, 0.2f);
        level.playSound(null, pp,
                ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE,
                0.8f, 0.15f);

        player.displayClientMessage(
                Component.literal("The ground trembles beneath you...")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                true);

        // Create hole — break a 3x3 area in the floor near the player
        int offsetX = level.getRandom().nextInt(7) - 3;
        // Offsets run from -3 to 3 on each axis. Forcing x to 2 when both are zero keeps the
        // hole's center off the block under the player.
        int offsetZ = level.getRandom().nextInt(7) - 3;
        if (offsetX == 0 && offsetZ == 0) offsetX = 2;
        // y-1 is the floor layer under the feet. A center one block away still puts the block
        // under the player inside the 3x3 area.
        BlockPos center = pp.offset(offsetX, -1, offsetZ);

        long restoreTick = tick + TREMOR_RESTORE_DELAY;
        int holesCreated = 0;

        // Only solid, non-bedrock blocks are broken. Flag 3 sends the change to clients and
        // updates neighbors.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = center.offset(dx, 0, dz);
                var original = level.getBlockState(pos);
                if (original.isSolid() && !original.is(net.minecraft.world.level.block.Blocks.BEDROCK)) {
                    level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    // Each entry is a position, the original state and the restore tick boxed as a
                    // Long. The entries carry no level or player.
                    pendingTremors.add(new Object[]{pos, original, restoreTick});
                    holesCreated++;
                }
            }
        }

        // Particles and the freeze nudge happen only if at least one block was broken.
        if (holesCreated > 0) {
            // Dust particles
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
                    center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5,
                    15, 1.0, 0.5, 1.0, 0.05);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                    center.getX() + 0.5, center.getY() + 1, center.getZ() + 0.5,
                    10, 1.0, 0.5, 1.0, 0.03);

            // Shake the screen (apply small motion inconsistencies)
            player.setTicksFrozen(Math.min(player.getTicksFrozen() + 20, 60));
        }
    }

    /**
     * Process pending tremor restorations.
     */
    public static void tickTremorRestorations(net.minecraft.server.level.ServerLevel level) {
        // Uses the same server tick clock as tick(), so the restore ticks stored by tremors
        // compare directly.
        long currentTick = level.getServer().getTickCount();
        pendingTremors.removeIf(entry -> {
            // entry[2] must hold a Long for this cast to unbox; clearAll writes 0L, which keeps
            // that true.
            long restoreTick = (long) entry[2];
            if (currentTick >= restoreTick) {
                net.minecraft.core.BlockPos pos = (net.minecraft.core.BlockPos) entry[0];
                var original = (net.minecraft.world.level.block.state.BlockState) entry[1];
                // A block is put back only if the spot is still air. Anything placed there since
                // is kept, and the saved state is dropped.
                if (level.getBlockState(pos).isAir()) {
                    level.setBlock(pos, original, 3);
                }
                // Due entries leave the list whether or not they were restored.
                return true;
            }
            return false;
        });
    }

    // ──────────────────────────────────────────────
    //  6. WILD SOUL EATER
    // ──────────────────────────────────────────────

    private static final Map<UUID, SoulEaterEntity> wildSoulEaters = new HashMap<>();
    private static final Map<UUID, Long> soulEaterCooldowns = new HashMap<>();
    /**
     * Spawn rolls happen only on ticks divisible by 100.
     */
    private static final int SOUL_EATER_ROLL_INTERVAL = 100;
    /**
     * A flat 5% per roll, independent of willpower tier.
     */
    private static final float SOUL_EATER_SPAWN_CHANCE = 0.05f;
    private static final int SOUL_EATER_COOLDOWN = 1200;
    /**
     * Compared against the entity's tickCount, so the limit is 1800 ticks, 90 seconds, from when
     * it first ticked.
     */
    private static final int SOUL_EATER_LIFETIME = 1800;

    /**
     * Unlike the other events there is no tier gate. With an eater tracked, it only handles death
     * or removal and lifetime expiry, and both start the 1200-tick cooldown. Otherwise, every 100
     * ticks off cooldown in a Soul Sand Valley and outside the maze, a 5% roll spawns one 15 to 25
     * blocks away.
     */
    private static void tickWildSoulEater(ServerPlayer player, ServerLevel level, long tick) {
        UUID id = player.getUUID();

        SoulEaterEntity eater = wildSoulEaters.get(id);

        // ── Active Soul Eater ──
        if (eater != null) {
            // Death or removal by any cause still starts the cooldown, so killing the eater does
            // not bring the next one sooner.
            if (eater.isRemoved() || eater.isDeadOrDying()) {
                wildSoulEaters.remove(id);
                soulEaterCooldowns.put(id, tick + SOUL_EATER_COOLDOWN);
                return;
            }

            if (eater.tickCount >= SOUL_EATER_LIFETIME) {
                level.sendParticles(
                        net.minecraft.core.particles.ParticleTypes.SOUL,
                        eater.getX(), eater.getY() + 1, eater.getZ(),
                        20, 0.5, 1.0, 0.5, 0.05);
                eater.discard();
                wildSoulEaters.remove(id);
                soulEaterCooldowns.put(id, tick + SOUL_EATER_COOLDOWN);
            }
            return;
        }

        // ── Check cooldown ──
        Long cooldownExpiry = soulEaterCooldowns.get(id);
        // A missing entry means no cooldown.
        if (cooldownExpiry != null && tick < cooldownExpiry) return;

        // ── Only check every N ticks ──
        if (tick % SOUL_EATER_ROLL_INTERVAL != 0) return;

        // ── Must be in Soul Sand Valley ──
        if (!level.getBiome(player.blockPosition()).is(net.minecraft.world.level.biome.Biomes.SOUL_SAND_VALLEY)) {
            // The biome is sampled at the player's block position.
            return;
        }

        // ── Don't spawn inside the maze ──
        if (NetherMaze.isInMaze(player)) return;

        // ── Roll chance ──
        if (level.getRandom().nextFloat() >= SOUL_EATER_SPAWN_CHANCE) return;

        // ── Spawn ──
        BlockPos spawnPos = findSpawnPos(player, level, 15, 25);
        // A failed spot search just waits for the next roll; no cooldown is set.
        if (spawnPos == null) return;

        SoulEaterEntity newEater = ModEntityTypes.SOUL_EATER.get().create(level);
        if (newEater == null) return;

        newEater.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        newEater.setTargetPlayerUUID(id);
        // Unlike the warden, the eater is not flagged for external control; only its target player
        // is set.
        level.addFreshEntity(newEater);

        wildSoulEaters.put(id, newEater);

        // The sound plays at the player, not at the spawn point, in the ambient category.
        level.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(),
                net.minecraft.sounds.SoundSource.AMBIENT,
                0.4f, 0.2f);

        CalsavanMod.LOGGER.debug("[Calsavan] Wild Soul Eater spawned in Soul Sand Valley for {}",
                player.getName().getString());
    }

    // ──────────────────────────────────────────────
    //  HELPERS
    // ──────────────────────────────────────────────

    /**
     * Runs every Nether horror for the given player.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        // Every timing in this class uses the server tick count. The modulus gates only fire if
        // this is called on those exact ticks, so it is meant to run once per player on every
        // tick.
        long tick = level.getServer().getTickCount();

        // Each event keeps separate state, so the order only changes how the shared random source
        // is consumed.
        tickSoulHarvester(player, level, tick);
        tickLavaMirage(player, level, tick);
        tickFortressWarden(player, level, tick);
        tickFogCorridors(player, level, tick);
        tickBasaltTremors(player, level, tick);
        tickWildSoulEater(player, level, tick);
    }

    /**
     * Pick one random Nether horror and trigger it.
     */
    public static void trigger(ServerPlayer player, ServerLevel level) {
        var random = level.getRandom();
        int tier = WillpowerManager.getTier(player);
        // Picks 0 to 4 uniformly, one per effect below.
        int event = random.nextInt(5);

        switch (event) {
            case 0 -> triggerSoulDrain(player, level, tier);
            case 1 -> triggerNetherRot(player, level);
            case 2 -> triggerGhastHallucination(player, level);
            case 3 -> triggerPiglinWhispers(player, level);
            case 4 -> triggerLavaVoices(player, level);
        }
    }

    // ── Horror effects ──

    /** Nearby netherrack and nylium convert to soul soil — soul sound, particles */
    private static void triggerSoulDrain(ServerPlayer player, ServerLevel level, int tier) {
        BlockPos pp = player.blockPosition();
        // Tier 0 gives 1 attempt, 1 gives 3, 2 gives 5 and 3 gives 7. The cap of 6 conversions
        // only binds once count is above 6.
        int count = 1 + tier * 2;
        int placed = 0;

        for (int i = 0; i < count && placed < 6; i++) {
            // Columns are chosen within 4 blocks on x and z.
            int dx = level.getRandom().nextInt(9) - 4;
            int dz = level.getRandom().nextInt(9) - 4;

            // Scans five heights bottom-up and converts at most one block per attempt.
            for (int dy = -2; dy <= 2; dy++) {
                BlockPos target = pp.offset(dx, dy, dz);
                var state = level.getBlockState(target);

                if (state.is(net.minecraft.world.level.block.Blocks.NETHERRACK)
                        || state.is(net.minecraft.world.level.block.Blocks.CRIMSON_NYLIUM)
                        || state.is(net.minecraft.world.level.block.Blocks.WARPED_NYLIUM)) {

                    level.setBlock(target, net.minecraft.world.level.block.Blocks.SOUL_SOIL.defaultBlockState(), 3);
                    level.sendParticles(ParticleTypes.SOUL,
                            target.getX() + 0.5, target.getY() + 1, target.getZ() + 0.5,
                            3, 0.3, 0.3, 0.3, 0.02);
                    placed++;
                    break;
                }
            }
        }

        // Sound and message play only if something changed.
        if (placed > 0) {
            level.playSound(null, pp,
                    net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE,
                    0.6f, 0.3f);
            player.displayClientMessage(
                    Component.literal("The ground hungers for your soul...")
                            .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC),
                    true);
        }
    }

    /** Surrounding netherrack silently turns to soul soil */
    private static void triggerNetherRot(ServerPlayer player, ServerLevel level) {
        BlockPos pp = player.blockPosition();
        int converted = 0;

        // Eight attempts within 5 blocks, each converting the lowest netherrack within 3 blocks up
        // or down.
        for (int i = 0; i < 8; i++) {
            int dx = level.getRandom().nextInt(11) - 5;
            int dz = level.getRandom().nextInt(11) - 5;

            for (int dy = -3; dy <= 3; dy++) {
                BlockPos target = pp.offset(dx, dy, dz);

                if (level.getBlockState(target).is(net.minecraft.world.level.block.Blocks.NETHERRACK)) {
                    level.setBlock(target, net.minecraft.world.level.block.Blocks.SOUL_SOIL.defaultBlockState(), 3);
                    converted++;
                    break;
                }
            }
        }

        // The message shows only if at least one block was converted; there is no sound or
        // particle.
        if (converted > 0) {
            player.displayClientMessage(
                    Component.literal("The nether rots around you...")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC),
                    true);
        }
    }

    /** Sound with no source — ghast screaming with no ghast nearby */
    private static void triggerGhastHallucination(ServerPlayer player, ServerLevel level) {
        float yawRad = (float) Math.toRadians(player.getYRot());
        // The yaw is turned by pi, plus up to half a radian either way. With yaw 0 the angle is
        // about pi, which puts the sound at about -dist on x and near 0 on z.
        double angle = Math.PI + yawRad + (level.getRandom().nextDouble() - 0.5);

        // Distance is 15 to 30 blocks.
        int dist = 15 + level.getRandom().nextInt(16);

        // containing floors the double coordinates; the height varies by -5 to 5.
        BlockPos soundPos = BlockPos.containing(
                player.getX() + Math.cos(angle) * dist,
                player.getY() + level.getRandom().nextInt(11) - 5.0,
                player.getZ() + Math.sin(angle) * dist);

        level.playSound(null, soundPos,
                net.minecraft.sounds.SoundEvents.GHAST_SCREAM, SoundSource.HOSTILE,
                0.8f, 0.4f);

        // Flame particles appear at the same point the sound comes from.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                soundPos.getX() + 0.5, soundPos.getY(), soundPos.getZ() + 0.5,
                15, 1.0, 1.0, 1.0, 0.1);

        player.displayClientMessage(
                Component.literal("Was that... real?")
                        .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC),
                true);
    }

    /** Angry piglin sound and a chat message about the piglins watching you */
    private static void triggerPiglinWhispers(ServerPlayer player, ServerLevel level) {
        String[] messages = {
                "The piglins whisper about you...",
                "They say your name in snorts and grunts...",
                "The piglins know what you've done...",
                "Something is commanding them to watch you...",
                "The herd goes silent when you pass...",
        };

        level.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.PIGLIN_ANGRY, SoundSource.HOSTILE,
                0.5f, 0.3f);

        // Chat, not action bar, since the overlay flag is false.
        player.displayClientMessage(
                Component.literal(messages[level.getRandom().nextInt(messages.length)])
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC),
                false);
    }

    /** Lava pops with a demonic whisper */
    private static void triggerLavaVoices(ServerPlayer player, ServerLevel level) {
        String[] voices = {
                "The lava whispers your name...",
                "Voices rise from the magma...",
                "Something speaks from below the fire...",
                "The heat carries words you can't understand...",
                "A voice in the lava says: \"Come closer...\"",
        };

        // Two sounds play together at the player: the whisper and a lava pop.
        level.playSound(null, player.blockPosition(),
                ModSounds.DEMONIC_WHISPER.get(), SoundSource.HOSTILE,
                0.5f, 0.2f);

        level.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.LAVA_POP, SoundSource.HOSTILE,
                0.8f, 0.3f);

        // Shown on the action bar.
        player.displayClientMessage(
                Component.literal(voices[level.getRandom().nextInt(voices.length)])
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC),
                true);
    }

    // ──────────────────────────────────────────────
    //  CLEANUP
    // ──────────────────────────────────────────────

    public static void cleanUp(UUID playerId) {
        // Soul Harvester
        Mob possessed = possessedMobs.remove(playerId);
        // An alive vessel gets its silence and glow undone before it is forgotten. Tremor entries
        // in the shared list are not keyed by player, so they still get restored later.
        if (possessed != null && possessed.isAlive()) {
            possessed.setSilent(false);
            possessed.removeEffect(MobEffects.GLOWING);
        }
        harvesterCooldowns.remove(playerId);
        possessionStartTick.remove(playerId);

        // Lava Mirage
        activeMirages.remove(playerId);
        mirageStartTicks.remove(playerId);
        mirageCooldowns.remove(playerId);

        // Fortress Warden
        MazeStalkerEntity warden = activeWardens.remove(playerId);
        // An alive warden is discarded, not left in the world untracked.
        if (warden != null && warden.isAlive()) {
            warden.discard();
        }
        wardenCooldowns.remove(playerId);

        // Fog Corridors
        inFogCorridor.remove(playerId);
        fogCorridorCooldowns.remove(playerId);
        fogCorridorDuration.remove(playerId);

        // Basalt Tremors
        tremorCooldowns.remove(playerId);

        // Wild Soul Eater
        SoulEaterEntity eater = wildSoulEaters.remove(playerId);
        // An alive eater is discarded, just like the warden above.
        if (eater != null && eater.isAlive()) {
            eater.discard();
        }
        soulEaterCooldowns.remove(playerId);
    }

    /** Removes all Nether horror state for the player. */
    public static void despawn(ServerPlayer player) {
        // Delegates to cleanUp with the player's UUID.
        cleanUp(player.getUUID());
    }

    /** Removes all Nether horror state for every player. */
    public static void clearAll(ServerLevel netherLevel) {
        possessedMobs.clear();
        harvesterCooldowns.clear();
        possessionStartTick.clear();
        activeMirages.clear();
        mirageStartTicks.clear();
        mirageCooldowns.clear();
        // Alive wardens are discarded before the map is emptied.
        activeWardens.values().forEach(w -> { if (w.isAlive()) w.discard(); });
        activeWardens.clear();
        wardenCooldowns.clear();
        inFogCorridor.clear();
        fogCorridorCooldowns.clear();
        fogCorridorDuration.clear();
        tremorCooldowns.clear();
        // Fill the tremors' holes now, not at their restore ticks
        if (netherLevel != null) {
            // Setting every restore tick to 0 makes all entries due, so the call below puts all
            // open holes back in netherLevel right away.
            pendingTremors.forEach(entry -> entry[2] = 0L);
            tickTremorRestorations(netherLevel);
        }
        // With a null level the queued holes are dropped without any block being put back.
        pendingTremors.clear();
        // Alive eaters are discarded before the map is emptied.
        wildSoulEaters.values().forEach(e -> { if (e.isAlive()) e.discard(); });
        wildSoulEaters.clear();
        soulEaterCooldowns.clear();
    }

    /**
     * Makes up to 12 random tries at a distance from minDist to maxDist. For each column it scans
     * 11 heights bottom-up around the player's Y and returns the first with air at feet and head
     * over a solid block, or null if every try fails.
     */
    private static net.minecraft.core.BlockPos findSpawnPos(ServerPlayer player, ServerLevel level,
                                                             int minDist, int maxDist) {
        var random = level.getRandom();
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // nextInt's bound must be positive, so maxDist must not be less than minDist. With 15
            // and 25 the result is 15 to 25 inclusive.
            int dist = minDist + random.nextInt(maxDist - minDist + 1);
            // The casts truncate toward zero, so the actual offset can be slightly shorter than
            // dist.
            int x = player.getBlockX() + (int) (Math.cos(angle) * dist);
            int z = player.getBlockZ() + (int) (Math.sin(angle) * dist);
            int baseY = player.getBlockY();

            for (int dy = -5; dy <= 5; dy++) {
                net.minecraft.core.BlockPos feet = new net.minecraft.core.BlockPos(x, baseY + dy, z);
                if (level.getBlockState(feet).isAir()
                        && level.getBlockState(feet.above()).isAir()
                        && level.getBlockState(feet.below()).isSolid()) {
                    return feet;
                }
            }
        }
        return null;
    }
}
