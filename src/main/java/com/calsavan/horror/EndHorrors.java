/*
 * Runs a set of End-themed horror events for each player, one step per call to tick, using the
 * server tick count as the shared clock. Each event keeps static maps keyed by player UUID,
 * holding its active state and the tick before which it may not start again. Most events only roll
 * to start on ticks that are multiples of a fixed period, and only when the player's willpower
 * tier is high enough. Some events change the world for a while: they turn end stone to air, place
 * obsidian, or swap blocks for shulker boxes. They record what they changed so that the
 * restoration methods, the expiry branches and the cleanup methods can put it back. While the
 * player is in the End maze, tick hands control to the maze and none of these events run.
 */
package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModEntityTypes;
import com.calsavan.ModSounds;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder. Every event method and every map is static, so one set of state serves all
 * players.
 */
public final class EndHorrors {

    /**
     * Private constructor stops instantiation; the class is used only through its static methods.
     */
    private EndHorrors() {
    }

    // ─── The Endless Congregation State ───

    private record CongregationState(long startTick, double initialRadius, List<EnderMan> endermen) {}

    /**
     * Active congregation per player. An entry exists from a spawn of at least three endermen
     * until the ring expires, the tier drops, every enderman is gone, or cleanup runs.
     */
    private static final Map<UUID, CongregationState> congregations = new HashMap<>();
    /**
     * Server tick before which a new congregation may not start for that player. It is written
     * only when a congregation runs for its full duration.
     */
    private static final Map<UUID, Long> congregationCooldowns = new HashMap<>();
    private static final int CONGREGATION_COOLDOWN = 2400; // 2 min
    private static final int CONGREGATION_DURATION = 600;  // 30s
    /**
     * Number of spawn slots spaced evenly on the circle. Slots with no standing room are skipped,
     * so fewer endermen may appear.
     */
    private static final int CONGREGATION_COUNT = 8;

    // ─── The Endless Congregation ───

    private static void tickCongregation(ServerPlayer player, ServerLevel level, long tick) {
        // With an active state, this moves the ring of endermen inward and escalates messages
        // until the duration ends; otherwise it may try to start a new ring. A tier below 2 tears
        // down any active ring at once and blocks starting.
        UUID id = player.getUUID();
        int tier = WillpowerManager.getTier(player);
        if (tier < 2) {
            cleanupCongregation(id);
            return;
        }

        CongregationState state = congregations.get(id);
        if (state != null) {
            // Elapsed is counted from the start tick. The ring ends on the first tick where
            // elapsed exceeds 600, that is elapsed 601.
            long elapsed = tick - state.startTick();
            if (elapsed > CONGREGATION_DURATION) {
                // Duration expired — teleport to void edge
                teleportToVoidEdge(player, level);
                cleanupCongregation(id);
                // The cooldown starts after the player has been thrown out, so the next ring can
                // begin no earlier than 2400 ticks after expiry.
                congregationCooldowns.put(id, tick + CONGREGATION_COOLDOWN);
                return;
            }

            // Compress formation as duration passes
            double progress = elapsed / (double) CONGREGATION_DURATION; // 0→1
            // With an initial radius of 15, halfway through (progress 0.5) gives 15 * (1 - 0.425)
            // = 8.625. At the end it gives 15 * 0.15 = 2.25, which the floor below lifts to 2.5.
            double radius = state.initialRadius() * (1.0 - progress * 0.85); // shrink to ~15% of original
            radius = Math.max(radius, 2.5);

            int alive = 0;
            for (int i = 0; i < state.endermen().size(); i++) {
                EnderMan e = state.endermen().get(i);
                if (e == null || e.isRemoved()) {
                    continue;
                }
                alive++;
                // Spacing uses the size of the list of endermen actually spawned, not
                // CONGREGATION_COUNT, so five spawned endermen sit 72 degrees apart. Index i keeps
                // each enderman in a fixed slot even after others have been removed.
                double angle = 2.0 * Math.PI / state.endermen().size() * i;
                double tx = player.getX() + Math.cos(angle) * radius;
                double tz = player.getZ() + Math.sin(angle) * radius;
                double ty = player.getY();
                // Only teleport every 20 ticks
                if (tick % 20 == 0) {
                    // The target is truncated to block coordinates and searched from three below
                    // to three above for two air blocks over a solid one. If none fits, the
                    // enderman stays put but still turns to face the player.
                    BlockPos targetPos = new BlockPos((int) tx, (int) ty, (int) tz);
                    for (int dy = -3; dy <= 3; dy++) {
                        BlockPos check = targetPos.offset(0, dy, 0);
                        if (level.getBlockState(check).isAir()
                                && level.getBlockState(check.above()).isAir()
                                && level.getBlockState(check.below()).isSolid()) {
                            e.moveTo(check.getX() + 0.5, check.getY(), check.getZ() + 0.5);
                            break;
                        }
                    }
                    // Face the player every teleport cycle
                    e.getLookControl().setLookAt(player);
                }
                // Reapplied every tick, not only at spawn, so silence and the cleared target hold
                // for the whole ring.
                e.setSilent(true);
                e.setTarget(null);
            }

            // If every enderman has been removed, the ring ends early with no teleport and no
            // cooldown.
            if (alive == 0) {
                cleanupCongregation(id);
                return;
            }

            // Escalating pressure narrative
            if (tick % 60 == 0) {
                // Stages by progress: for the first 180 ticks there is only a message; up to tick
                // 360 one willpower is drained per 60 ticks; after that two are drained, with a
                // drone sound.
                if (progress < 0.3) {
                    player.displayClientMessage(Component.literal("The endermen stare in silence...")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
                } else if (progress < 0.6) {
                    player.displayClientMessage(Component.literal("They're getting closer...")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
                    WillpowerManager.drainWillpower(player, 1.0f);
                } else {
                    player.displayClientMessage(Component.literal("THE CIRCLE IS CLOSING")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.OBFUSCATED), true);
                    WillpowerManager.drainWillpower(player, 2.0f);
                    level.playSound(null, player.blockPosition(),
                            ModSounds.HAUNTING_DRONE.get(), SoundSource.HOSTILE, 0.5f, 0.3f);
                }
            }

            // Periodic portal particles
            if (tick % 10 == 0) {
                // Walks the full list and skips removed or null entries, the same as the movement
                // loop.
                for (EnderMan e : state.endermen()) {
                    if (e != null && !e.isRemoved()) {
                        level.sendParticles(ParticleTypes.PORTAL,
                                e.getX(), e.getY() + 1.5, e.getZ(),
                                3, 0.2, 0.3, 0.2, 0.01);
                    }
                }
            }
            // Returning here keeps the start logic below from running while a ring is active.
            return;
        }

        // Chance to start
        long cd = congregationCooldowns.getOrDefault(id, 0L);
        // A missing cooldown reads as 0, so a player never seen before can start at once. Start
        // rolls only happen on multiples of 200 ticks.
        if (tick < cd) {
            return;
        }
        if (tick % 200 != 0) {
            return;
        }

        // Tier 3 doubles the chance per roll. With one roll every 200 ticks, that averages one
        // start per 2500 ticks at tier 3 and one per 5000 at tier 2.
        float chance = tier == 3 ? 0.08f : 0.04f;
        if (level.getRandom().nextFloat() >= chance) {
            return;
        }

        // The radius is stored in the state and shrunk later, so this value sets the ring's
        // starting size.
        double radius = 12.0 + level.getRandom().nextInt(6); // 12-17 blocks
        List<EnderMan> endermen = new ArrayList<>();
        int spawned = 0;
        for (int i = 0; i < CONGREGATION_COUNT; i++) {
            // pi/4 times i for i from 0 to 7 covers the whole circle in eight 45 degree steps.
            double angle = Math.PI / 4.0 * i;
            double sx = player.getX() + Math.cos(angle) * radius;
            double sz = player.getZ() + Math.sin(angle) * radius;
            int sy = player.getBlockY();
            BlockPos spawnPos = null;
            for (int dy = -3; dy <= 3; dy++) {
                // Each slot takes the lowest cell, from three below to three above the player's
                // block Y, with two air blocks over a solid one.
                BlockPos check = new BlockPos((int) sx, sy + dy, (int) sz);
                if (level.getBlockState(check).isAir()
                        && level.getBlockState(check.above()).isAir()
                        && level.getBlockState(check.below()).isSolid()) {
                    spawnPos = check;
                    break;
                }
            }
            if (spawnPos == null) {
                continue;
            }

            // create can return null; that slot is then skipped.
            EnderMan enderman = EntityType.ENDERMAN.create(level);
            if (enderman == null) {
                continue;
            }

            enderman.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
            enderman.setSilent(true);
            enderman.setTarget(null);
            // Persistence stops the game from despawning the enderman by distance while the ring
            // runs; cleanupCongregation discards them.
            enderman.setPersistenceRequired();
            // The enderman is added to the world before being recorded; if the start fails, the
            // loop below discards it again.
            level.addFreshEntity(enderman);
            endermen.add(enderman);
            spawned++;
        }

        // A ring needs at least three endermen. With fewer, any that spawned are discarded and no
        // cooldown is set, so another roll can come 200 ticks later.
        if (spawned >= 3) {
            congregations.put(id, new CongregationState(tick, radius, endermen));
            level.playSound(null, player.blockPosition(),
                    ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.5f, 0.15f);
            player.displayClientMessage(Component.literal("You feel watched from every direction...")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
            CalsavanMod.LOGGER.debug("[Calsavan] Congregation started for {} with {} endermen",
                    player.getName().getString(), spawned);
        } else {
            // Not enough spawned — cleanup
            for (EnderMan orphan : endermen) {
                if (orphan.isAlive()) {
                    orphan.discard();
                }
            }
        }
    }

    /**
     * Sends the player 30 to 50 blocks in a random direction, onto the top surface of that column.
     * If the reported surface is below Y 1, a fixed Y of 50 is used instead.
     */
    private static void teleportToVoidEdge(ServerPlayer player, ServerLevel level) {
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        int dist = 30 + level.getRandom().nextInt(21);
        int tx = player.getBlockX() + (int) (Math.cos(angle) * dist);
        int tz = player.getBlockZ() + (int) (Math.sin(angle) * dist);
        // MOTION_BLOCKING gives the position just above the highest block that blocks movement or
        // holds fluid, so the player lands standing on top.
        BlockPos target = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(tx, 0, tz));
        if (target.getY() < 1) {
            target = new BlockPos(tx, 50, tz);
        }

        player.teleportTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
        level.playSound(null, target, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 0.2f);
        level.playSound(null, target, ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.HOSTILE, 0.6f, 0.3f);
        // Five seconds of Darkness with ambient, particles and icon all hidden, plus a drain of 20
        // willpower.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false, false));
        WillpowerManager.drainWillpower(player, 20.0f);
        player.displayClientMessage(Component.literal("THE CONGREGATION HAS DECIDED YOUR FATE")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
    }

    /**
     * Removes the state first, so a second call does nothing. It then clears the silent flag on
     * each enderman still alive and discards it. Cooldowns are left untouched.
     */
    private static void cleanupCongregation(UUID playerId) {
        CongregationState state = congregations.remove(playerId);
        if (state != null) {
            for (EnderMan e : state.endermen()) {
                if (e != null && e.isAlive()) {
                    e.setSilent(false);
                    e.discard();
                }
            }
        }
    }

    // ─── End Island Decay ───

    private static final List<Object[]> decayedBlocks = new ArrayList<>(); // [BlockPos, BlockState, restoreTick]
    /**
     * Decayed blocks are kept in one list shared by all players; only this cooldown is per player.
     */
    private static final Map<UUID, Long> decayCooldowns = new HashMap<>();
    private static final int DECAY_COOLDOWN = 900; // 45s
    private static final int DECAY_RESTORE_DELAY = 300; // 15s
    /**
     * Largest ring index of the spread. The shape reached is every cell with |dx| + |dz| <= 5
     * inside a 9 by 9 square.
     */
    private static final int DECAY_SPREAD_RADIUS = 4; // spreading 4-block radius

    /**
     * Every 80 ticks at tier 1 or higher, rolls a tier-scaled chance to hollow out the end stone
     * around and under the player's feet. Each removed block is recorded for timed restoration. It
     * only fires when the block directly under the player is end stone.
     */
    private static void tickIslandDecay(ServerPlayer player, ServerLevel level, long tick) {
        UUID id = player.getUUID();
        int tier = WillpowerManager.getTier(player);
        if (tier < 1) {
            return;
        }

        long cd = decayCooldowns.getOrDefault(id, 0L);
        if (tick < cd) {
            return;
        }

        // Rolls only on multiples of 80, with a chance of 2%, 6% or 12% per roll for tiers 1, 2
        // and 3.
        if (tick % 80 != 0) {
            return;
        }

        float chance = switch (tier) {
            case 1 -> 0.02f;
            case 2 -> 0.06f;
            case 3 -> 0.12f;
            default -> 0.02f;
        };
        if (level.getRandom().nextFloat() >= chance) {
            return;
        }

        BlockPos below = player.blockPosition().below();
        if (!level.getBlockState(below).is(Blocks.END_STONE)) {
            return;
        }

        // The cooldown is set before the spread, from the same tick. Since the block below is end
        // stone, at least that block always decays.
        decayCooldowns.put(id, tick + DECAY_COOLDOWN);
        long restoreTick = tick + DECAY_RESTORE_DELAY;
        int decayed = 0;
        // Spread using a diamond-shaped pattern
        for (int r = 0; r <= DECAY_SPREAD_RADIUS; r++) {
            // Each ring r walks the full square of side 2r+1 again, so inner cells are revisited.
            // Each is taken only once, because the first visit turns it to air and the END_STONE
            // check then fails. Example: (0,0) goes at r=0, while (1,0) and (1,1) first qualify at
            // r=1 (sums 1 and 2, limit 2), so both restore 10 ticks after the base.
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Diamond shape: |dx| + |dz| <= r + 1
                    if (Math.abs(dx) + Math.abs(dz) <= r + 1) {
                        BlockPos target = below.offset(dx, 0, dz);
                        BlockState original = level.getBlockState(target);
                        if (original.is(Blocks.END_STONE)) {
                            // Farther blocks restore later, so restoration spreads outward
                            long blockRestore = restoreTick + (r * 10L);
                            // Each entry is an Object[] holding position, original state and
                            // restore tick, read back by index and cast in tickDecayRestorations,
                            // so the three slots must stay in this order. Restore ticks run from
                            // base + 0 at r=0 to base + 40 at r=4.
                            decayedBlocks.add(new Object[]{target, original, blockRestore});
                            // Flag 3 notifies neighbours and sends the change to clients.
                            level.setBlock(target, Blocks.AIR.defaultBlockState(), 3);
                            decayed++;
                            // Particles at each decayed block
                            level.sendParticles(ParticleTypes.END_ROD,
                                    target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5,
                                    2, 0.3, 0.3, 0.3, 0.02);
                        }
                    }
                }
            }
        }

        if (decayed > 0) {
            level.playSound(null, player.blockPosition(),
                    SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.6f, 0.3f);
            player.displayClientMessage(Component.literal("The ground crumbles beneath you!")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), true);
            // Particle shower at player
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    player.getX(), player.getY() - 0.5, player.getZ(),
                    20, 2.0, 0.2, 2.0, 0.05);
            CalsavanMod.LOGGER.debug("[Calsavan] Island Decay: {} blocks decayed near {}",
                    decayed, player.getName().getString());
        }
    }

    /**
     * Restores due entries across all players, using the same server tick clock as tick. A block
     * is put back only if its spot is still air. A due entry is dropped either way, so anything
     * placed there in the meantime stays.
     */
    public static void tickDecayRestorations(ServerLevel level) {
        long currentTick = level.getServer().getTickCount();
        decayedBlocks.removeIf(entry -> {
            // Slot 2 holds a boxed Long, unboxed by the cast; the slot order must match the writer
            // in tickIslandDecay.
            long restoreTick = (long) entry[2];
            if (currentTick >= restoreTick) {
                BlockPos pos = (BlockPos) entry[0];
                BlockState original = (BlockState) entry[1];
                if (level.getBlockState(pos).isAir()) {
                    level.setBlock(pos, original, 3);
                    // Restoration particles (soft glow)
                    level.sendParticles(ParticleTypes.END_ROD,
                            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            3, 0.3, 0.3, 0.3, 0.01);
                }
                return true;
            }
            return false;
        });
    }

    // ─── The Architect ───

    private record ArchitectState(long startTick, BlockPos center) {}

    /**
     * Active build per player. The center is the player's block at activation and stays fixed,
     * while blocks are placed around wherever the player stands now.
     */
    private static final Map<UUID, ArchitectState> architects = new HashMap<>();
    /**
     * Set at activation, so the next build can start 1800 ticks after the previous one began,
     * about 1400 ticks after a full-length build ends.
     */
    private static final Map<UUID, Long> architectCooldowns = new HashMap<>();
    private static final int ARCHITECT_COOLDOWN = 1800; // 90s
    private static final int ARCHITECT_DURATION = 400;  // 20s
    private static final int ARCHITECT_BUILD_INTERVAL = 15; // place a block every 0.75s
    /**
     * Every position this build placed a block at, used to take the blocks down at the end or in
     * cleanUp.
     */
    private static final Map<UUID, List<BlockPos>> architectBlocks = new HashMap<>();

    private static void tickArchitect(ServerPlayer player, ServerLevel level, long tick) {
        // An active build keeps running even if the player's tier falls below 2; that drop is
        // handled below as an early end. Without an active build, a tier of 2 or more is needed to
        // roll for one.
        UUID id = player.getUUID();
        int tier = WillpowerManager.getTier(player);
        if (tier < 2 && !architects.containsKey(id)) return;

        ArchitectState state = architects.get(id);
        if (state != null) {
            long elapsed = tick - state.startTick();
            // On expiry or a tier drop, each recorded spot is cleared only if it still holds
            // obsidian or crying obsidian, so blocks the player has since mined or replaced are
            // left alone.
            if (elapsed > ARCHITECT_DURATION || tier < 2) {
                // Remove all placed blocks
                architects.remove(id);
                List<BlockPos> blocks = architectBlocks.get(id);
                if (blocks != null) {
                    for (BlockPos pos : blocks) {
                        if (level.getBlockState(pos).is(Blocks.OBSIDIAN) || level.getBlockState(pos).is(Blocks.CRYING_OBSIDIAN)) {
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                                    3, 0.3, 0.3, 0.3, 0.02);
                        }
                    }
                    architectBlocks.remove(id);
                }
                return;
            }

            // Build logic: place blocks around player, check for gaze
            if (tick % ARCHITECT_BUILD_INTERVAL != 0) return;

            // Only build when player is not looking (gaze direction check)
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            // toCenter points from the eyes to the middle of the center block. The dot product of
            // two unit vectors is the cosine of the angle between them, so dot > 0.5 means the
            // player looks within 60 degrees of the center, and building pauses.
            Vec3 toCenter = Vec3.atCenterOf(state.center()).subtract(eye).normalize();
            double dot = look.dot(toCenter);
            if (dot > 0.5) {
                // Player is looking at build center — pause building (show message occasionally)
                if (tick % 60 == 0) {
                    player.displayClientMessage(Component.literal("You feel watched. The building pauses.")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
                }
                return;
            }

            // Build blocks around the player's feet and surroundings (cage around player)
            List<BlockPos> blocks = architectBlocks.computeIfAbsent(id, k -> new ArrayList<>());
            // Elapsed 0 to 199 gives ring 0 or 1 (walls); 200 to 400 gives rings 2 to 4 (ceiling).
            int ring = (int) (elapsed / 100);

            BlockPos playerPos = player.blockPosition();

            // Place blocks at walls, ceiling, and sides AROUND the player to trap them
            int cageSize = 3; // 7x7 area around player
            BlockPos placed = null;

            // First ring: walls around player
            if (ring <= 1) {
                // Pick a random spot on the cage perimeter at or above player level
                for (int attempt = 0; attempt < 5; attempt++) {
                    // Up to five random perimeter cells are tried. If none is air, this cycle
                    // places nothing.
                    int side = level.getRandom().nextInt(4); // 0=+X,1=-X,2=+Z,3=-Z
                    int h = level.getRandom().nextInt(4); // 0-3 blocks above player feet
                    // nextInt(7) - 3 gives -3 to 3 along the chosen wall.
                    int along = level.getRandom().nextInt(cageSize * 2 + 1) - cageSize;

                    BlockPos pos = switch (side) {
                        case 0 -> playerPos.offset(cageSize, h, along);
                        case 1 -> playerPos.offset(-cageSize, h, along);
                        case 2 -> playerPos.offset(along, h, cageSize);
                        default -> playerPos.offset(along, h, -cageSize);
                    };

                    if (level.getBlockState(pos).isAir()) {
                        placed = pos;
                        break;
                    }
                }
            } else {
                // Ceiling — above player
                for (int attempt = 0; attempt < 5; attempt++) {
                    // Ceiling cells cover the full 7 by 7 square at height 3, again with at most
                    // five tries.
                    int dx = level.getRandom().nextInt(cageSize * 2 + 1) - cageSize;
                    int dz = level.getRandom().nextInt(cageSize * 2 + 1) - cageSize;
                    BlockPos ceilPos = playerPos.offset(dx, 3, dz);
                    if (level.getBlockState(ceilPos).isAir()) {
                        placed = ceilPos;
                        break;
                    }
                }
            }

            if (placed != null) {
                // About one block in five is crying obsidian; both kinds are recognised when the
                // cage is taken down.
                BlockState block = level.getRandom().nextFloat() < 0.2f
                        ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                        : Blocks.OBSIDIAN.defaultBlockState();
                level.setBlock(placed, block, 3);
                // Only positions that were actually filled are recorded, so teardown looks only at
                // spots this build changed.
                blocks.add(placed);
                level.playSound(null, placed, SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 0.3f, 0.3f);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        placed.getX() + 0.5, placed.getY() + 0.5, placed.getZ() + 0.5,
                        3, 0.3, 0.3, 0.3, 0.02);
            }

            // Warning at intervals
            if (tick % 80 == 0) {
                // Reached only on ticks that are multiples of both 15 and 80, that is every 240
                // ticks, and only while the player is not looking at the center.
                String[] messages = {
                    "Something is building around you...",
                    "Blocks appear where you weren't looking...",
                    "The Architect is at work...",
                    "Walls grow from nothing behind you...",
                    "You're being boxed in..."
                };
                player.displayClientMessage(Component.literal(messages[level.getRandom().nextInt(messages.length)])
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
                level.playSound(null, player.blockPosition(),
                        ModSounds.TAPPING.get(), SoundSource.HOSTILE, 0.3f, 0.3f);
            }
            return;
        }

        // Cooldown / random activation
        long cd = architectCooldowns.getOrDefault(id, 0L);
        if (tick < cd) return;
        if (tick % 200 != 0) return;

        // Per 200-tick roll: 3% at tier 2 and 8% at tier 3; lower tiers without an active build
        // never get here.
        float chance = tier == 3 ? 0.08f : 0.03f;
        if (level.getRandom().nextFloat() >= chance) return;

        // State and cooldown are written together, both from the start tick.
        architects.put(id, new ArchitectState(tick, player.blockPosition()));
        architectCooldowns.put(id, tick + ARCHITECT_COOLDOWN);
        level.playSound(null, player.blockPosition(), ModSounds.TAPPING.get(), SoundSource.HOSTILE, 0.4f, 0.2f);
        player.displayClientMessage(Component.literal("You hear the sound of stone on stone...")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
        CalsavanMod.LOGGER.debug("[Calsavan] The Architect activated for {}", player.getName().getString());
    }

    // ─── Shulker Box Mimicry ───

    private static final Map<UUID, Long> shulkerCooldowns = new HashMap<>();
    private static final int SHULKER_COOLDOWN = 1200; // 60s
    /**
     * Each entry holds position, replaced block state and expiry tick, in that order, read back by
     * index in tickShulkerRestorations and checkShulkerMimicInteraction. The list is shared by all
     * players.
     */
    private static final List<Object[]> shulkerMimics = new ArrayList<>(); // [BlockPos, originalBlock, expiryTick]

    /**
     * Every 100 ticks at tier 1 or higher, rolls a chance to swap nearby end stone or purpur
     * blocks for shulker boxes, but only near End City blocks. Each swap is recorded so it can be
     * undone after 600 ticks or when the player interacts with it.
     */
    private static void tickShulkerMimicry(ServerPlayer player, ServerLevel level, long tick) {
        UUID id = player.getUUID();
        int tier = WillpowerManager.getTier(player);
        if (tier < 1) return;

        long cd = shulkerCooldowns.getOrDefault(id, 0L);
        if (tick < cd) return;
        if (tick % 100 != 0) return;

        float chance = switch (tier) {
            case 1 -> 0.02f;
            case 2 -> 0.05f;
            case 3 -> 0.10f;
            default -> 0.02f;
        };
        if (level.getRandom().nextFloat() >= chance) return;

        // Check if player is near an End City (purpur blocks nearby)
        BlockPos pp = player.blockPosition();
        boolean nearEndCity = false;
        // The End City check samples a coarse grid every 4 blocks: five X values, three Y values
        // and five Z values, 75 positions in all. The first hit ends all three loops through the
        // breaks.
        for (int dx = -8; dx <= 8; dx += 4) {
            for (int dy = -4; dy <= 4; dy += 4) {
                for (int dz = -8; dz <= 8; dz += 4) {
                    BlockState state = level.getBlockState(pp.offset(dx, dy, dz));
                    if (state.is(Blocks.PURPUR_BLOCK) || state.is(Blocks.PURPUR_PILLAR) || state.is(Blocks.PURPUR_STAIRS) || state.is(Blocks.END_STONE_BRICKS)) {
                        nearEndCity = true;
                        break;
                    }
                }
                if (nearEndCity) break;
            }
            if (nearEndCity) break;
        }

        if (!nearEndCity) return;

        // Place 1-3 mimic shulker boxes near the player
        shulkerCooldowns.put(id, tick + SHULKER_COOLDOWN);
        // The cooldown is already set by this point, so a roll that finds nothing to replace still
        // waits 1200 ticks. count is 1 to 3, and up to 20 random columns within -5 to 5 are tried.
        int count = 1 + level.getRandom().nextInt(3);
        int placed = 0;
        for (int attempt = 0; attempt < 20 && placed < count; attempt++) {
            int dx = level.getRandom().nextInt(11) - 5;
            int dz = level.getRandom().nextInt(11) - 5;
            // Within a column, the lowest cell from -2 to 2 that is end stone or purpur block is
            // replaced, and then the column loop stops.
            for (int dy = -2; dy <= 2; dy++) {
                BlockPos target = pp.offset(dx, dy, dz);
                BlockState original = level.getBlockState(target);
                if (original.is(Blocks.END_STONE) || original.is(Blocks.PURPUR_BLOCK)) {
                    level.setBlock(target, Blocks.SHULKER_BOX.defaultBlockState(), 3);
                    // The replaced state is kept so the same block comes back later.
                    shulkerMimics.add(new Object[]{target, original, tick + 600}); // 30s lifetime
                    placed++;
                    level.sendParticles(ParticleTypes.PORTAL,
                            target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5,
                            5, 0.3, 0.3, 0.3, 0.02);
                    break;
                }
            }
        }

        if (placed > 0) {
            player.displayClientMessage(Component.literal("Those shulker boxes... were they always there?")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), false);
            level.playSound(null, pp, SoundEvents.SHULKER_BOX_OPEN, SoundSource.HOSTILE, 0.4f, 0.3f);
        }
    }

    /**
     * Undoes mimics whose expiry tick is due, on the server tick clock. The original is put back
     * only if a shulker box still stands there; due entries are dropped either way.
     */
    public static void tickShulkerRestorations(ServerLevel level) {
        long currentTick = level.getServer().getTickCount();
        shulkerMimics.removeIf(entry -> {
            long restoreTick = (long) entry[2];
            if (currentTick >= restoreTick) {
                BlockPos pos = (BlockPos) entry[0];
                BlockState original = (BlockState) entry[1];
                if (level.getBlockState(pos).is(Blocks.SHULKER_BOX)) {
                    level.setBlock(pos, original, 3);
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Looks up pos among the active mimics. On a match it drains 8 willpower, plays the scare,
     * restores the original block at once, drops the entry and returns true; otherwise it returns
     * false. The entry is removed while the list is being iterated, and the return right after
     * keeps the loop from going on past that change.
     */
    public static boolean checkShulkerMimicInteraction(ServerPlayer player, BlockPos pos) {
        for (Object[] entry : shulkerMimics) {
            BlockPos mimicPos = (BlockPos) entry[0];
            if (mimicPos.equals(pos)) {
                // Player interacted with a mimic!
                WillpowerManager.drainWillpower(player, 8.0f);
                player.displayClientMessage(Component.literal("IT'S EMPTY. IT WAS NEVER REAL.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.OBFUSCATED), true);
                ServerLevel level = player.serverLevel();
                level.playSound(null, pos, ModSounds.JUMPSCARE.get(), SoundSource.HOSTILE, 0.6f, 0.3f);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        20, 0.5, 0.5, 0.5, 0.1);
                // Restore original block
                BlockState original = (BlockState) entry[1];
                level.setBlock(pos, original, 3);
                shulkerMimics.remove(entry);
                return true;
            }
        }
        return false;
    }

    // ─── The End Stalker ───

    private static final Map<UUID, MazeStalkerEntity> endStalkers = new HashMap<>();
    /**
     * Each player has at most one stalker in the map. The cooldown is set only when the stalker
     * reaches the player, not when it times out.
     */
    private static final Map<UUID, Long> stalkerCooldowns = new HashMap<>();
    private static final int STALKER_COOLDOWN = 3600; // 3 minutes
    private static final int STALKER_LIFETIME = 900;   // 45s
    /**
     * An unwatched stalker closer than this counts as having reached the player.
     */
    private static final double STALKER_SCARE_RANGE = 3.5;

    /**
     * An existing stalker freezes while watched and moves toward the player otherwise; reaching
     * the player ends it with a scare and may pull the player into the End maze. With no stalker,
     * any tier other than 0 may roll every 100 ticks to spawn one 25 to 35 blocks away.
     */
    private static void tickEndStalker(ServerPlayer player, ServerLevel level, long tick) {
        UUID id = player.getUUID();
        int tier = WillpowerManager.getTier(player);
        if (tier == 0) return;

        MazeStalkerEntity stalker = endStalkers.get(id);
        if (stalker != null) {
            // A stalker removed by other means is forgotten without setting a cooldown.
            if (stalker.isRemoved()) {
                endStalkers.remove(id);
                return;
            }

            boolean watched = stalker.isBeingWatchedBy(player);
            double dist = stalker.distanceTo(player);

            if (watched) {
                stalker.freeze();
                // Freeze particles when being watched
                if (tick % 15 == 0) {
                    level.sendParticles(ParticleTypes.PORTAL,
                            stalker.getX(), stalker.getY() + 1.5, stalker.getZ(),
                            5, 0.2, 0.3, 0.2, 0.01);
                }
            } else {
                stalker.stalkToward(player, 1.0);
            }

            // Jumpscare when not-watched and close enough
            if (!watched && dist < STALKER_SCARE_RANGE) {
                level.playSound(null, player.blockPosition(),
                        ModSounds.JUMPSCARE_SCREAM.get(), SoundSource.HOSTILE, 0.8f, 0.2f);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        stalker.getX(), stalker.getY() + 1.0, stalker.getZ(),
                        30, 0.5, 1.0, 0.5, 0.08);
                player.displayClientMessage(Component.literal("IT TOUCHED YOU. THE VOID OPENS.")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
                // The stalker is discarded and forgotten before the pull, so this player enters
                // the maze with no stalker.
                stalker.discard();
                endStalkers.remove(id);
                stalkerCooldowns.put(id, tick + STALKER_COOLDOWN);
                // Bonus: trigger End Maze pull
                if (!EndMaze.isInMaze(player)) {
                    pullIntoEndMaze(player, level);
                }
                return;
            }

            // Heartbeat when stalker is approaching (within 20 blocks)
            if (dist < 20 && tick % 25 == 0) {
                // Volume falls linearly with distance, with a floor of 0.2: at 10 blocks it is
                // 0.5, and at 18 blocks the 0.1 is lifted to 0.2.
                float vol = (float) Math.max(0.2, 1.0 - dist / 20.0);
                level.playSound(null, player.blockPosition(),
                        ModSounds.HEARTBEAT.get(), SoundSource.HOSTILE, vol, 0.5f);
            }

            // Lifetime expiry — vanish
            if (stalker.tickCount >= STALKER_LIFETIME) {
                // Lifetime uses the entity's own tick count. Vanishing sets no cooldown, so
                // another stalker may spawn on the next eligible roll.
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        stalker.getX(), stalker.getY() + 1.0, stalker.getZ(),
                        15, 0.3, 0.5, 0.3, 0.05);
                stalker.discard();
                endStalkers.remove(id);
            }
            return;
        }

        // Cooldown / random activation
        long cd = stalkerCooldowns.getOrDefault(id, 0L);
        if (tick < cd) return;
        if (tick % 100 != 0) return;

        // Per 100-tick roll: 0.8%, 1.5% or 3% for tiers 1, 2 and 3, which is about one spawn per
        // 3333 ticks at tier 3, ignoring the cooldown.
        float chance = switch (tier) {
            case 1 -> 0.008f;
            case 2 -> 0.015f;
            case 3 -> 0.03f;
            default -> 0.008f;
        };
        if (level.getRandom().nextFloat() >= chance) return;

        // Find spawn position far from player
        BlockPos spawnPos = findSpawnPos(player, level, 25, 35);
        // If no standing spot is found, nothing spawns this roll and no cooldown is set.
        if (spawnPos == null) return;

        MazeStalkerEntity newStalker = ModEntityTypes.MAZE_STALKER.get().create(level);
        if (newStalker == null) return;

        newStalker.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        // The target UUID and the externally-managed flag are set before the entity is added to
        // the world; from then on this class drives it through freeze and stalkToward.
        newStalker.setTargetPlayerUUID(id);
        newStalker.setManagedExternally(true);
        level.addFreshEntity(newStalker);
        endStalkers.put(id, newStalker);
        level.playSound(null, spawnPos, ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.3f, 0.15f);
        CalsavanMod.LOGGER.debug("[Calsavan] End Stalker spawned near {}", player.getName().getString());
    }

    // ─── Main Tick ───

    public static void tick(ServerPlayer player, ServerLevel level) {
        // Every event uses this server tick count, the same clock as the restoration methods, so
        // stored start, cooldown and restore ticks compare directly.
        long tick = level.getServer().getTickCount();

        // While in the maze, only the maze is stepped and none of the events below run for this
        // player.
        if (EndMaze.isInMaze(player)) {
            EndMaze.tick(player, level);
            return;
        }

        // Events run in a fixed order each tick; the stalker's scare can start a maze pull before
        // tickEndMazePull runs in the same tick.
        tickCongregation(player, level, tick);
        tickIslandDecay(player, level, tick);
        tickArchitect(player, level, tick);
        tickShulkerMimicry(player, level, tick);
        tickEndStalker(player, level, tick);

        // End Maze pull mechanic
        tickEndMazePull(player, level, tick);
    }

    // ─── Ambient trigger ───

    public static void trigger(ServerPlayer player, ServerLevel level) {
        // Picks one of five one-shot ambient effects with equal chance; none of them keep state.
        RandomSource random = level.getRandom();
        int tier = WillpowerManager.getTier(player);

        int event = random.nextInt(5);
        switch (event) {
            case 0 -> triggerVoidGaze(player, level, tier);
            case 1 -> triggerRealityTear(player, level);
            case 2 -> triggerEndSilence(player, level);
            case 3 -> triggerPortalWhispers(player, level);
            case 4 -> triggerGravityFlicker(player, level);
        }
    }

    private static void triggerVoidGaze(ServerPlayer player, ServerLevel level, int tier) {
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false, false));
        // The drain grows by two per tier: 3 at tier 0, up to 9 at tier 3.
        WillpowerManager.drainWillpower(player, 3.0f + tier * 2);
        level.playSound(null, player.blockPosition(),
                ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.7f, 0.1f);

        player.displayClientMessage(Component.literal("The void gazes back into you...")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);

        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                player.getX(), player.getY() + 1.0, player.getZ(),
                30, 1.0, 1.0, 1.0, 0.05);
    }

    private static void triggerRealityTear(ServerPlayer player, ServerLevel level) {
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        // The tear stands 5 to 10 blocks away horizontally. It is 20 particles spaced 0.3 apart,
        // rising from the player's feet height to 5.7 above, each shifted by up to 0.2 in X and Z.
        double dist = 5 + level.getRandom().nextInt(6);
        double cx = player.getX() + Math.cos(angle) * dist;
        double cz = player.getZ() + Math.sin(angle) * dist;

        for (int i = 0; i < 20; i++) {
            double py = player.getY() + i * 0.3;
            level.sendParticles(ParticleTypes.END_ROD,
                    cx + level.getRandom().nextFloat() * 0.2, py,
                    cz + level.getRandom().nextFloat() * 0.2,
                    1, 0.0, 0.0, 0.0, 0.01);
        }

        level.playSound(null, player.blockPosition(),
                SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.5f, 0.2f);

        player.displayClientMessage(Component.literal("Reality tears at the seams...")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), true);
    }

    private static void triggerEndSilence(ServerPlayer player, ServerLevel level) {
        // Three seconds of Darkness and a bare ellipsis in the action bar.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
        player.displayClientMessage(Component.literal("...")
                .withStyle(ChatFormatting.DARK_GRAY), true);
        WillpowerManager.drainWillpower(player, 2.0f);
    }

    private static void triggerPortalWhispers(ServerPlayer player, ServerLevel level) {
        String[] whispers = {
                "The portal remembers you...",
                "You can never truly leave...",
                "This place was waiting for you...",
                "The dragon's death changed nothing...",
                "The End is patient..."
        };
        // The whisper is picked with equal chance from the five lines and sent to chat, not the
        // action bar.
        level.playSound(null, player.blockPosition(),
                ModSounds.CREEPY_GHOST_WHISPER.get(), SoundSource.HOSTILE, 0.5f, 0.2f);
        player.displayClientMessage(Component.literal(whispers[level.getRandom().nextInt(whispers.length)])
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
    }

    private static void triggerGravityFlicker(ServerPlayer player, ServerLevel level) {
        // Level 0 Levitation for 60 ticks lifts the player for three seconds.
        player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 60, 0, false, false, false));
        level.playSound(null, player.blockPosition(),
                SoundEvents.SHULKER_SHOOT, SoundSource.HOSTILE, 0.5f, 0.2f);
        player.displayClientMessage(Component.literal("Gravity forgets about you for a moment...")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), true);
    }

    // ─── Cleanup ───

    public static void cleanUp(UUID playerId, ServerLevel endLevel) {
        // Drops every per-player entry and removes what the player owns: congregation endermen,
        // the stalker, and architect blocks that still hold obsidian or crying obsidian. Architect
        // blocks come down only when endLevel is given. Decayed blocks and mimics are not per
        // player and stay queued for their restore ticks.
        cleanupCongregation(playerId);
        congregationCooldowns.remove(playerId);
        decayCooldowns.remove(playerId);
        architects.remove(playerId);
        architectCooldowns.remove(playerId);
        List<BlockPos> blocks = architectBlocks.remove(playerId);
        if (blocks != null && endLevel != null) {
            for (BlockPos pos : blocks) {
                if (endLevel.getBlockState(pos).is(Blocks.OBSIDIAN) || endLevel.getBlockState(pos).is(Blocks.CRYING_OBSIDIAN)) {
                    endLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        shulkerCooldowns.remove(playerId);
        MazeStalkerEntity stalker = endStalkers.remove(playerId);
        if (stalker != null && stalker.isAlive()) {
            stalker.discard();
        }
        stalkerCooldowns.remove(playerId);
        endMazePullCooldowns.remove(playerId);
        EndMaze.cleanUp(playerId);
    }

    public static void despawn(ServerPlayer player) {
        // Looks up the End level from the server and passes it to cleanUp; maze state is cleared
        // by cleanUp and then again here.
        cleanUp(player.getUUID(), player.getServer().getLevel(Level.END));
        EndMaze.cleanUp(player.getUUID());
    }

    public static void clearAll(ServerLevel endLevel) {
        // Discards every congregation enderman and every stalker across all players, then empties
        // every map and list.
        congregations.values().forEach(state -> state.endermen().forEach(e -> {
            if (e != null && e.isAlive()) e.discard();
        }));
        congregations.clear();
        congregationCooldowns.clear();
        // Put back the decayed end stone and the mimic shulker boxes now, not at their restore ticks
        if (endLevel != null) {
            // Setting each restore tick to 0 makes every entry due on any server tick, so one
            // restoration pass both restores and empties each list. Without an End level, the
            // lists are cleared and no blocks are put back.
            decayedBlocks.forEach(entry -> entry[2] = 0L);
            tickDecayRestorations(endLevel);
            shulkerMimics.forEach(entry -> entry[2] = 0L);
            tickShulkerRestorations(endLevel);
        }
        decayedBlocks.clear();
        decayCooldowns.clear();
        architects.clear();
        architectCooldowns.clear();
        architectBlocks.clear();
        shulkerCooldowns.clear();
        shulkerMimics.clear();
        endStalkers.values().forEach(s -> {
            if (s.isAlive()) s.discard();
        });
        endStalkers.clear();
        stalkerCooldowns.clear();
        endMazePullCooldowns.clear();
        EndMaze.clearAll();
    }

    // ─── End Maze Pull Mechanic ───

    private static final Map<UUID, Long> endMazePullCooldowns = new HashMap<>();

    /**
     * Decides each tick whether to pull the player into the End maze, gated by story stage,
     * willpower and tier. At zero willpower the pull is forced, at most once per 40 ticks.
     * Otherwise a roll happens once per interval, which shrinks as willpower drops, with a chance
     * set by tier.
     */
    private static void tickEndMazePull(ServerPlayer player, ServerLevel level, long tick) {
        UUID id = player.getUUID();

        int tier = WillpowerManager.getTier(player);
        float wp = WillpowerManager.getWillpower(player);

        // Do not trigger during Revelation or later
        StoryStage stage = StoryProgressManager.getStage(player);
        // Stages are compared by index, so REVELATION and every later stage turn the pull off.
        if (stage.index >= StoryStage.REVELATION.index) {
            return;
        }

        // Only active below the configured threshold
        if (wp > Config.endMazePullThreshold) {
            return;
        }

        // Must be in End tier 1+
        if (tier < 1) {
            return;
        }

        // Force-pull at 0% Willpower
        if (wp <= 0.0f) {
            // The same map holds the last roll tick for both the forced pull and the timed rolls.
            Long lastRoll = endMazePullCooldowns.get(id);
            if (lastRoll != null && tick - lastRoll < 40L) {
                return; // 2-second cooldown even for force-pull to prevent spam
            }
            endMazePullCooldowns.put(id, tick);
            pullIntoEndMaze(player, level);
            return;
        }

        // Rolling cooldown decreases as willpower approaches 0%
        float wpRatio = Math.min(1.0f, wp / Config.endMazePullThreshold);
        // Only reached with 0 < wp <= threshold, so the threshold is positive and the division is
        // defined. The interval scales from 25% to 100% of the configured roll interval, with a
        // floor of 60 ticks. If that setting were 1200, a ratio of 0.5 gives 1200 * 0.625 = 750
        // ticks, and a ratio near 0 gives 300.
        int interval = Math.max(
                60,
                (int) (Config.endMazeRollIntervalTicks * (0.25f + 0.75f * wpRatio))
        );
        Long lastRoll = endMazePullCooldowns.get(id);
        if (lastRoll != null && tick - lastRoll < interval) {
            return;
        }
        // The roll time is stored before rolling, so a failed roll still waits a full interval.
        endMazePullCooldowns.put(id, tick);

        // Chance scales with tier: T1=15%, T2=30%, T3=50%
        float chance = switch (tier) {
            case 2 -> 0.30f;
            case 3 -> 0.50f;
            default -> 0.15f;
        };

        if (level.getRandom().nextFloat() < chance) {
            pullIntoEndMaze(player, level);
        }
    }

    /**
     * Used by both the stalker's scare and the willpower roll: plays the warning effects at the
     * player's current spot, then hands the player to EndMaze.enterMaze.
     */
    private static void pullIntoEndMaze(ServerPlayer player, ServerLevel level) {
        // Ambient warning
        player.displayClientMessage(Component.literal("The void fractures around you...")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
        level.playSound(null, player.blockPosition(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 0.5f, 0.15f);
        level.playSound(null, player.blockPosition(),
                ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 0.9f, 0.10f);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                player.getX(), player.getY() + 1.0, player.getZ(),
                40, 1.5, 1.5, 1.5, 0.1);
        // Three seconds of Darkness, applied just before entering the maze.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));

        EndMaze.enterMaze(player, level);
    }

    /**
     * Finds a safe standing position near the player's Y level within the given XZ distance range.
     */
    private static BlockPos findSpawnPos(ServerPlayer player, ServerLevel level, int minDist, int maxDist) {
        // Tries 12 random directions, each at a whole-number distance from minDist to maxDist. In
        // each column it scans from 5 below to 5 above the player's Y and returns the lowest cell
        // with air at feet and head over a solid block, or null if all tries fail. maxDist must be
        // at least minDist for nextInt; for 25 and 35 the distance is 25 + nextInt(11).
        RandomSource random = level.getRandom();
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            int dist = minDist + random.nextInt(maxDist - minDist + 1);
            int x = player.getBlockX() + (int) (Math.cos(angle) * dist);
            int z = player.getBlockZ() + (int) (Math.sin(angle) * dist);
            int baseY = player.getBlockY();
            for (int dy = -5; dy <= 5; dy++) {
                BlockPos feet = new BlockPos(x, baseY + dy, z);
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
