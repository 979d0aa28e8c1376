/*
 * Runs server-side horror encounters built around a mob that copies the player. There are three
 * kinds: a haunting in the Overworld, a three-phase boss fight in an arena, and a calm look-alike
 * used during the final choice. The haunting is advanced by tick for one player at a time. Once
 * WillpowerManager reports a non-zero tier, it spawns at most one doppelganger per player every
 * SPAWN_INTERVAL ticks and hands it to a per-type tick method, which moves it, checks distance and
 * lifetime, and applies a catch that hurts, drains willpower or teleports the player. The boss is
 * created by spawnFinalBoss and advanced by tickAllBosses, which also plays the scripted
 * transitions that onBossDied queues between phases. All state lives in static maps: haunting and
 * comfort entries are keyed by player UUID and most boss cooldowns by the boss entity's UUID, so
 * entries go away only through the cleanup and discard methods or when a tick notices a removed
 * entity.
 */
package com.calsavan.horror;

import com.calsavan.CalsavanMod;
import com.calsavan.ModDamageTypes;
import com.calsavan.ModEntityTypes;
import com.calsavan.ModSounds;
import com.calsavan.story.FinalChoiceHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Willpower-scaled doppelgangers with nine behaviour types and a final boss entity.
 */
public final class DoppelgangerHandler {

    private DoppelgangerHandler() {}

    /**
     * The spawner picks one of these uniformly at random. Each value has its own tick method in
     * tick and, through findSpawnPos, its own spawn placement.
     */
    public enum DoppelgangerType {
        SLOW, FAST, WATCHER, MIRROR, SHADOW, CROWD, ECHO, STALKER_VARIANT, MINER
    }

    /**
     * Cached once so the spawn roll can index an array directly; with nine values each type has a
     * 1-in-9 chance per spawn.
     */
    private static final DoppelgangerType[] ALL_TYPES = DoppelgangerType.values();

    /**
     * One live haunting per player: the entity, its behaviour and the server tick it spawned on,
     * from which every tick method derives its age to test lifetimes.
     */
    private record DoppelgangerEntry(DoppelgangerEntity mob, DoppelgangerType type, long spawnTick) {}

    /** One tick's snapshot of the player's position and yaw, used by the ECHO type. */
    private record EchoFrame(double x, double y, double z, float yRot) {}

    /**
     * Player UUID to that player's single current doppelganger. A present key blocks new spawns,
     * and each tick method removes the key as soon as the mob catches the player, vanishes or
     * times out.
     */
    private static final Map<UUID, DoppelgangerEntry> activeDoppelgangers = new HashMap<>();
    /**
     * Player UUID to the server tick at which the next random spawn may happen. It is set
     * SPAWN_INTERVAL ahead on the first eligible tick and reset after each spawn attempt.
     */
    private static final Map<UUID, Long> nextAnySpawn                     = new HashMap<>();
    /**
     * Players whose WATCHER has been looked at and is now charging; the flag stays set until the
     * charge lands or cleanUp runs.
     */
    private static final Set<UUID>       watcherCharging                   = new HashSet<>();
    /**
     * Server tick at which a player caught by SLOW is sent back; it is read together with
     * returnPos at the top of tick.
     */
    private static final Map<UUID, Long> pendingReturnTick                = new HashMap<>();
    /**
     * Block the player stood on when SLOW caught them, used as the return target.
     */
    private static final Map<UUID, BlockPos> returnPos                    = new HashMap<>();
    /**
     * Player position from the previous tick, which MIRROR needs to work out how far the player
     * moved.
     */
    private static final Map<UUID, net.minecraft.world.phys.Vec3> lastPlayerPos = new HashMap<>();
    /**
     * Per-player queue of recent EchoFrames, oldest first, which ECHO replays with a fixed delay.
     */
    private static final Map<UUID, ArrayDeque<EchoFrame>> echoHistory    = new HashMap<>();
    /**
     * Fake CROWD copies spawned around the real one. Each pops with a small drain when approached,
     * and all are cleared when the real one times out or catches the player.
     */
    private static final Map<UUID, List<DoppelgangerEntity>> crowdDecoys = new HashMap<>();

    /**
     * Ticks between random spawns; at the standard 20 ticks per second this is four minutes.
     */
    private static final int    SPAWN_INTERVAL       = 4800;
    /**
     * Movement steps in blocks per tick, applied by moveToward. SLOW at 0.08 covers 1.6 blocks per
     * second, and the WATCHER charge at 0.60 covers 12.
     */
    private static final double SLOW_SPEED           = 0.08;
    private static final double SLOW_SPEED_PHASE2    = 0.20;
    private static final double SLOW_SPEED_BROKEN    = 0.14;
    private static final double SLOW_SPEED_P2_BROKEN = 0.30;
    private static final double FAST_SPEED         = 0.28;
    private static final double WATCHER_CHARGE_SPD = 0.60;
    private static final double SHADOW_SPEED       = 0.13;
    private static final double ECHO_CHARGE_SPEED  = 0.22;
    private static final double STALKER_VAR_SPEED  = 0.08;
    private static final double MINER_SPEED        = 0.06;
    /**
     * Trigger ranges compared with Entity.distanceTo, which is the full 3D distance between the
     * mob and the player.
     */
    private static final double SLOW_TOUCH_DIST    = 2.5;
    private static final double FAST_VANISH_DIST   = 4.0;
    private static final double WATCHER_TRIGGER_DIST = 1.5;
    private static final double MIRROR_CHARGE_DIST = 5.0;
    private static final double SHADOW_TOUCH_DIST  = 2.0;
    private static final double CROWD_REAL_DIST    = 2.5;
    private static final double CROWD_DECOY_DIST   = 4.0;
    private static final double ECHO_TRIGGER_DIST  = 2.0;
    private static final double STALKER_VAR_TOUCH  = 2.0;
    private static final double MINER_TOUCH_DIST   = 2.0;
    /**
     * Lifetimes in ticks, measured from spawnTick; once one is exceeded the mob vanishes with no
     * penalty. SLOW, for example, lasts 1800 ticks, or 90 seconds.
     */
    private static final int    SLOW_LIFETIME        = 1800;
    private static final int    FAST_LIFETIME        = 600;
    private static final int    WATCHER_LIFETIME     = 900;
    private static final int    MIRROR_LIFETIME      = 1200;
    private static final int    SHADOW_LIFETIME      = 1200;
    private static final int    CROWD_LIFETIME       = 900;
    private static final int    ECHO_LIFETIME        = 1200;
    /**
     * ECHO stops replaying and starts chasing once its age passes this many ticks.
     */
    private static final int    ECHO_CHARGE_AFTER    = 600;
    private static final int    STALKER_VAR_LIFETIME = 1200;
    private static final int    MINER_LIFETIME       = 900;
    /**
     * Number of frames ECHO keeps buffered, so its replayed position trails the player by 40
     * ticks, or two seconds.
     */
    private static final int    ECHO_DELAY_TICKS     = 40;
    /**
     * MINER tries to break a block only on server ticks divisible by this, so at most once every
     * 12 ticks.
     */
    private static final int    MINER_BREAK_EVERY    = 12;
    /**
     * Willpower taken by each kind of catch, passed straight to WillpowerManager.drainWillpower.
     */
    private static final float CATCH_WP_DRAIN = 35.0f;
    private static final float SCARE_WP_DRAIN =  3.0f;
    private static final float SHADOW_WP_DRAIN = 15.0f;
    private static final float CROWD_WP_DRAIN  =  8.0f;
    private static final float STALKER_VAR_WP_DRAIN = 10.0f;
    private static final float MINER_WP_DRAIN  =  5.0f;

    /**
     * Per-player haunting step, driven by the server tick count. It first handles the dimension
     * check and any pending return from a SLOW catch, then may spawn a doppelganger, then advances
     * the active one. Outside the Overworld all of the player's haunting state is wiped through
     * cleanUp, so neither an active doppelganger nor a scheduled return survives a dimension
     * change.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        UUID id  = player.getUUID();
        long now = level.getServer().getTickCount();

        // Any dimension other than the Overworld discards the mob, any decoys and the scheduled
        // trip back.
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) {
            cleanUp(id);
            return;
        }
        // The SLOW catch teleports the player away and schedules this return. It is handled before
        // spawning, so the player is back before anything else runs this tick. The position and
        // tick are removed together; if no position was stored, only the tick is cleared.
        Long retTick = pendingReturnTick.get(id);
        if (retTick != null && now >= retTick) {
            BlockPos rp = returnPos.remove(id);
            pendingReturnTick.remove(id);
            if (rp != null) {
                // Adds 0.5 on X and Z to land in the middle of the saved block, keeping the
                // player's own facing.
                player.teleportTo(level, rp.getX() + 0.5, rp.getY(), rp.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
                level.playSound(null, rp, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 0.8f);
                player.displayClientMessage(Component.literal("You're back. But it's still out there.")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
                com.calsavan.story.StoryJournalHandler.tryNightmareUpdate(player);
            }
        }

        // Tier 0 blocks new spawns, but a doppelganger that is already active is still ticked
        // below. Tier 3 also makes SLOW faster.
        int tier = WillpowerManager.getTier(player);
        if (tier != 0 && !activeDoppelgangers.containsKey(id)) {
            // The first eligible tick only schedules a spawn: first seen at tick 10000, the
            // earliest spawn is tick 14800. After a roll the next spawn is scheduled even if this
            // one failed for lack of ground, so a failed attempt still costs a full interval.
            long next = nextAnySpawn.computeIfAbsent(id, k -> now + SPAWN_INTERVAL);
            if (now >= next) {
                DoppelgangerType type = ALL_TYPES[level.getRandom().nextInt(ALL_TYPES.length)];
                spawnDoppelganger(player, level, type);
                nextAnySpawn.put(id, now + SPAWN_INTERVAL);
            }
        }

        // With no active doppelganger, leftover CROWD decoys are still ticked so they can still
        // pop when approached.
        DoppelgangerEntry entry = activeDoppelgangers.get(id);
        if (entry == null) {
            tickCrowdDecoys(id, player, level, now);
            return;
        }
        // A mob removed some other way, such as being killed, just frees the slot without any
        // catch effect.
        if (entry.mob().isRemoved()) { activeDoppelgangers.remove(id); return; }

        // Age in ticks and the 3D distance are computed once here, before any movement, and passed
        // to the type's tick method.
        long   age  = now - entry.spawnTick();
        double dist = entry.mob().distanceTo(player);

        switch (entry.type()) {
            case SLOW           -> tickSlow(id, player, level, entry.mob(), age, dist, tier, now);
            case FAST           -> tickFast(id, player, level, entry.mob(), age, dist);
            case WATCHER        -> tickWatcher(id, player, level, entry.mob(), age, dist);
            case MIRROR         -> tickMirror(id, player, level, entry.mob(), age, dist);
            case SHADOW         -> tickShadow(id, player, level, entry.mob(), age, dist, now);
            case CROWD          -> tickCrowdReal(id, player, level, entry.mob(), age, dist, now);
            case ECHO           -> tickEcho(id, player, level, entry.mob(), age, dist, now);
            case STALKER_VARIANT -> tickStalkerVariant(id, player, level, entry.mob(), age, dist);
            case MINER          -> tickMiner(id, player, level, entry.mob(), age, dist, now);
        }
    }

    /**
     * Walks toward the player every tick and speeds up when close. Under 10 blocks it moves 0.20
     * per tick, or 0.30 at tier 3; farther out it moves 0.08, or 0.14 at tier 3. Getting within
     * 2.5 blocks triggers the full catch, which teleports the player underground; otherwise it
     * fades after 1800 ticks.
     */
    private static void tickSlow(UUID id, ServerPlayer player, ServerLevel level,
                                  DoppelgangerEntity doppel, long age, double dist, int tier, long now) {
        double speed;
        if (dist < 10) speed = (tier == 3) ? SLOW_SPEED_P2_BROKEN : 0.20;
        else           speed = (tier == 3) ? SLOW_SPEED_BROKEN     : SLOW_SPEED;
        moveToward(doppel, player, speed, level);
        // The catch test uses the distance measured before this tick's step, so a step that brings
        // it into range is only acted on next tick.
        if (dist < SLOW_TOUCH_DIST) {
            onSlowCatch(id, player, level, doppel, now);
            activeDoppelgangers.remove(id);
        } else if (age > SLOW_LIFETIME) {
            vanishSilently(doppel, level);
            activeDoppelgangers.remove(id);
        }
    }

    /**
     * Runs at 0.28 per tick and only scares. Coming within 4 blocks makes it vanish with a flash,
     * darkness and a small willpower drain, with no damage; if it never gets close it is gone
     * after 600 ticks.
     */
    private static void tickFast(UUID id, ServerPlayer player, ServerLevel level,
                                  DoppelgangerEntity doppel, long age, double dist) {
        moveToward(doppel, player, FAST_SPEED, level);
        if (dist < FAST_VANISH_DIST) {
            onFastVanish(player, level, doppel);
            activeDoppelgangers.remove(id);
        } else if (age > FAST_LIFETIME) {
            vanishSilently(doppel, level);
            activeDoppelgangers.remove(id);
        }
    }

    /**
     * Two states, tracked by watcherCharging. At first it stands still and turns to face the
     * player; once the player looks straight at it, it charges at 0.60 per tick until within 1.5
     * blocks. The lifetime is only checked while it is still watching, so age does not cut short a
     * charge that has started.
     */
    private static void tickWatcher(UUID id, ServerPlayer player, ServerLevel level,
                                     DoppelgangerEntity doppel, long age, double dist) {
        if (watcherCharging.contains(id)) {
            moveToward(doppel, player, WATCHER_CHARGE_SPD, level);
            if (dist < WATCHER_TRIGGER_DIST) {
                onWatcherCharge(player, level, doppel);
                activeDoppelgangers.remove(id);
                watcherCharging.remove(id);
            }
        } else {
            facePlayer(doppel, player);
            // Being looked at switches it to charging on this tick, but it only starts moving on
            // the next call.
            if (isPlayerLookingAt(player, doppel)) {
                watcherCharging.add(id);
            } else if (age > WATCHER_LIFETIME) {
                vanishSilently(doppel, level);
                activeDoppelgangers.remove(id);
            }
        }
    }

    /**
     * Moves the mob by the negative of the player's movement since the last tick, so walking 1
     * block east pushes it 1 block west, and then turns it to face the player. Y only changes when
     * the new foot block is solid with air above it, lifting the mob one block; unlike moveToward
     * there is no step down here.
     */
    private static void tickMirror(UUID id, ServerPlayer player, ServerLevel level,
                                    DoppelgangerEntity doppel, long age, double dist) {
        // On the first call nothing is stored, so the player's current position is used and the
        // delta is zero.
        net.minecraft.world.phys.Vec3 prev = lastPlayerPos.getOrDefault(id, player.position());
        net.minecraft.world.phys.Vec3 delta = player.position().subtract(prev);
        double newX = doppel.getX()  - delta.x;
        double newZ = doppel.getZ()  - delta.z;
        double newY = doppel.getY();
        BlockPos feet = BlockPos.containing(newX, newY, newZ);
        if (!level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir())
            newY = feet.getY() + 1;
        doppel.setPos(newX, newY, newZ);
        facePlayer(doppel, player);
        // Stored after moving, so the next tick measures only that tick's movement.
        lastPlayerPos.put(id, player.position());

        // Coming within 5 blocks ends the mirror with damage and a drain. Both exits drop the
        // stored position so a later MIRROR starts from a zero delta.
        if (dist < MIRROR_CHARGE_DIST) {
            onMirrorCharge(player, level, doppel);
            activeDoppelgangers.remove(id);
            lastPlayerPos.remove(id);
        } else if (age > MIRROR_LIFETIME) {
            vanishSilently(doppel, level);
            activeDoppelgangers.remove(id);
            lastPlayerPos.remove(id);
        }
    }

    /**
     * An invisible follower at 0.13 per tick that gives itself away only through a soul particle
     * every 5 ticks and a quiet footstep every 15 ticks. A touch within 2 blocks blinds and drains
     * the player; otherwise it leaves after 1200 ticks.
     */
    private static void tickShadow(UUID id, ServerPlayer player, ServerLevel level,
                                    DoppelgangerEntity doppel, long age, double dist, long now) {
        moveToward(doppel, player, SHADOW_SPEED, level);
        // Both modulo tests use the shared server tick count, so the cues stay evenly spaced no
        // matter when the mob spawned.
        if (now % 5 == 0) {
            level.sendParticles(ParticleTypes.SCULK_SOUL, doppel.getX(), doppel.getY() + 0.5, doppel.getZ(),
                1, 0.1, 0.1, 0.1, 0.01);
        }
        if (now % 15 == 0) {
            // Footstep pitch is randomised between 0.8 and 1.2.
            level.playSound(null, doppel.blockPosition(),
                ModSounds.FOOTSTEPS_CONCRETE.get(), SoundSource.HOSTILE, 0.2f,
                0.8f + level.getRandom().nextFloat() * 0.4f);
        }
        if (dist < SHADOW_TOUCH_DIST) {
            onShadowTouch(player, level, doppel);
            activeDoppelgangers.remove(id);
        } else if (age > SHADOW_LIFETIME) {
            vanishSilently(doppel, level);
            activeDoppelgangers.remove(id);
        }
    }

    /**
     * The real member of a crowd never moves; it only turns toward the player, who has to walk up
     * to it among the decoys. Within 2.5 blocks it catches the player and clears the decoys. After
     * 900 ticks it and the decoys vanish.
     */
    private static void tickCrowdReal(UUID id, ServerPlayer player, ServerLevel level,
                                       DoppelgangerEntity doppel, long age, double dist, long now) {
        facePlayer(doppel, player);
        // Decoys are ticked from here while the real one is active, and from tick when it is not.
        tickCrowdDecoys(id, player, level, now);
        if (dist < CROWD_REAL_DIST) {
            onCrowdCatch(id, player, level, doppel);
            activeDoppelgangers.remove(id);
        } else if (age > CROWD_LIFETIME) {
            vanishSilently(doppel, level);
            activeDoppelgangers.remove(id);
            discardCrowdDecoys(id, level);
        }
    }

    /**
     * Each decoy faces the player. One that the player comes within 4 blocks of bursts into smoke,
     * drains 1.5 willpower and is dropped from the list in the same pass. Entities already removed
     * are pruned too, so after each call the list holds only decoys still in the world.
     */
    private static void tickCrowdDecoys(UUID id, ServerPlayer player, ServerLevel level, long now) {
        List<DoppelgangerEntity> decoys = crowdDecoys.get(id);
        if (decoys == null || decoys.isEmpty()) return;
        decoys.removeIf(decoy -> {
            if (decoy.isRemoved()) return true;
            facePlayer(decoy, player);
            if (decoy.distanceTo(player) < CROWD_DECOY_DIST) {
                level.sendParticles(ParticleTypes.SMOKE, decoy.getX(), decoy.getY() + 1, decoy.getZ(),
                    10, 0.3, 0.5, 0.3, 0.04);
                level.playSound(null, decoy.blockPosition(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.5f, 1.3f);
                WillpowerManager.drainWillpower(player, 1.5f);
                decoy.discard();
                return true;
            }
            return false;
        });
    }

    /**
     * Takes the list out of the map first, so the entry is gone even when the list is empty, then
     * puffs smoke at each decoy still alive and discards it.
     */
    private static void discardCrowdDecoys(UUID id, ServerLevel level) {
        List<DoppelgangerEntity> decoys = crowdDecoys.remove(id);
        if (decoys == null) return;
        for (DoppelgangerEntity d : decoys) {
            if (!d.isRemoved()) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, d.getX(), d.getY() + 1, d.getZ(),
                    6, 0.3, 0.5, 0.3, 0.03);
                d.discard();
            }
        }
    }

    /**
     * Records the player's position and yaw every tick. For the first 600 ticks of age it replays
     * the frame from 40 ticks earlier, walking the player's exact path two seconds behind. After
     * that it chases at 0.22 per tick and strikes within 2 blocks. It vanishes at 1200 ticks in
     * either mode.
     */
    private static void tickEcho(UUID id, ServerPlayer player, ServerLevel level,
                                  DoppelgangerEntity doppel, long age, double dist, long now) {
        ArrayDeque<EchoFrame> history = echoHistory.computeIfAbsent(id, k -> new ArrayDeque<>());
        history.addLast(new EchoFrame(player.getX(), player.getY(), player.getZ(), player.getYRot()));

        // Once age passes 600 ticks the chase mode holds for the rest of its life.
        boolean charging = age > ECHO_CHARGE_AFTER;
        if (charging) {
            moveToward(doppel, player, ECHO_CHARGE_SPEED, level);
            if (dist < ECHO_TRIGGER_DIST) {
                onEchoCharge(player, level, doppel);
                activeDoppelgangers.remove(id);
                echoHistory.remove(id);
            }
        } else {
            // The queue fills to 41 frames before the first poll: frames recorded at ticks 0 to 40
            // mean the tick-0 frame is applied at tick 40. From then on one frame is added and one
            // removed per tick, keeping the lag at 40 ticks. Until then the mob stays where it
            // spawned.
            if (history.size() > ECHO_DELAY_TICKS) {
                EchoFrame frame = history.pollFirst();
                doppel.setPos(frame.x(), frame.y(), frame.z());
                doppel.setYRot(frame.yRot());
                doppel.setYHeadRot(frame.yRot());
                doppel.setYBodyRot(frame.yRot());
            }
        }
        // Checked after both branches, so the lifetime applies whether it is replaying or chasing.
        if (age > ECHO_LIFETIME) {
            vanishSilently(doppel, level);
            activeDoppelgangers.remove(id);
            echoHistory.remove(id);
        }
    }

    /**
     * Creeps at 0.08 per tick while unseen and vanishes in a burst of soul particles the moment
     * the player looks straight at it. Reaching within 2 blocks unseen hurts for 3, drains 10
     * willpower and plays a scream; otherwise it fades after 1200 ticks.
     */
    private static void tickStalkerVariant(UUID id, ServerPlayer player, ServerLevel level,
                                            DoppelgangerEntity doppel, long age, double dist) {
        if (isPlayerLookingAt(player, doppel)) {
            level.sendParticles(ParticleTypes.SCULK_SOUL, doppel.getX(), doppel.getY() + 1, doppel.getZ(),
                20, 0.3, 0.5, 0.3, 0.05);
            doppel.discard();
            activeDoppelgangers.remove(id);
        } else {
            moveToward(doppel, player, STALKER_VAR_SPEED, level);
            if (dist < STALKER_VAR_TOUCH) {
                player.hurt(ModDamageTypes.source(level, ModDamageTypes.HORROR), 3.0f);
                WillpowerManager.drainWillpower(player, STALKER_VAR_WP_DRAIN);
                HorrorSoundUtil.playForPlayer(player,
                    ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 1.0f, 0.8f);
                vanishSilently(doppel, level);
                activeDoppelgangers.remove(id);
            } else if (age > STALKER_VAR_LIFETIME) {
                vanishSilently(doppel, level);
                activeDoppelgangers.remove(id);
            }
        }
    }

    /**
     * A slow digger at 0.06 per tick, holding a pickaxe. Being looked at makes it vanish at once;
     * otherwise it periodically breaks the first block on its line of sight to the player. A touch
     * within 2 blocks hurts for 2 and drains 5 willpower, and it fades after 900 ticks.
     */
    private static void tickMiner(UUID id, ServerPlayer player, ServerLevel level,
                                   DoppelgangerEntity doppel, long age, double dist, long now) {
        if (isPlayerLookingAt(player, doppel)) {
            vanishSilently(doppel, level);
            activeDoppelgangers.remove(id);
            return;
        }
        moveToward(doppel, player, MINER_SPEED, level);
        // Digging is tried on every 12th server tick, and only while the player is more than 2.5
        // blocks away.
        if (now % MINER_BREAK_EVERY == 0 && dist > 2.5) {
            net.minecraft.world.phys.Vec3 from = doppel.getEyePosition();
            net.minecraft.world.phys.Vec3 dir  = player.getEyePosition().subtract(from).normalize();
            // Samples the eye-to-eye line at 1.5, 2.5, 3.5 blocks and so on, stopping before dist
            // minus 1 or 8, whichever is smaller. At dist 5 it checks 1.5, 2.5 and 3.5; at dist 20
            // it checks up to 7.5. Only the first matching block is broken per attempt.
            for (double step = 1.5; step < Math.min(dist - 1.0, 8.0); step += 1.0) {
                BlockPos pos   = BlockPos.containing(from.x + dir.x * step, from.y + dir.y * step, from.z + dir.z * step);
                BlockState st  = level.getBlockState(pos);
                // Air, bedrock and any block with a block entity, such as a chest, are passed
                // over; destroyBlock with false drops no item.
                if (!st.isAir() && !st.is(Blocks.BEDROCK) && !st.hasBlockEntity()) {
                    level.destroyBlock(pos, false);
                    level.playSound(null, pos, ModSounds.TAPPING.get(), SoundSource.HOSTILE, 0.5f, 0.8f + level.getRandom().nextFloat() * 0.4f);
                    break;
                }
            }
        }
        if (dist < MINER_TOUCH_DIST) {
            player.hurt(ModDamageTypes.source(level, ModDamageTypes.HORROR), 2.0f);
            WillpowerManager.drainWillpower(player, MINER_WP_DRAIN);
            vanishSilently(doppel, level);
            activeDoppelgangers.remove(id);
        } else if (age > MINER_LIFETIME) {
            vanishSilently(doppel, level);
            activeDoppelgangers.remove(id);
        }
    }

    /**
     * Replaces any current haunting with the given type right away. The active mob and any crowd
     * decoys are discarded first, because spawnDoppelganger refuses to run while an entry exists.
     * The random-spawn timer in nextAnySpawn is left as it was.
     */
    public static void forceSpawn(ServerPlayer player, ServerLevel level, DoppelgangerType type) {
        UUID id = player.getUUID();
        DoppelgangerEntry existing = activeDoppelgangers.remove(id);
        if (existing != null && !existing.mob().isRemoved()) existing.mob().discard();
        discardCrowdDecoys(id, level);
        spawnDoppelganger(player, level, type);
    }

    /**
     * Removes every haunting entry for the player and discards the live mob and any decoys. A
     * pending SLOW return is dropped without teleporting the player back. Boss and comfort state
     * are not touched here.
     */
    public static void cleanUp(UUID id) {
        DoppelgangerEntry entry = activeDoppelgangers.remove(id);
        if (entry != null && !entry.mob().isRemoved()) entry.mob().discard();
        nextAnySpawn.remove(id);
        watcherCharging.remove(id);
        pendingReturnTick.remove(id);
        returnPos.remove(id);
        lastPlayerPos.remove(id);
        echoHistory.remove(id);
        List<DoppelgangerEntity> decoys = crowdDecoys.remove(id);
        if (decoys != null) {
            for (DoppelgangerEntity d : decoys) if (!d.isRemoved()) d.discard();
        }
    }

    /**
     * Does nothing if the player already has an active doppelganger. CROWD goes to its own
     * multi-spawn. Every other type gets a position from findSpawnPos and returns silently if no
     * standable ground was found. Only non-CROWD spawns notify ChoiceEventTriggers.
     */
    private static void spawnDoppelganger(ServerPlayer player, ServerLevel level, DoppelgangerType type) {
        UUID id = player.getUUID();
        if (activeDoppelgangers.containsKey(id)) return;
        long now = level.getServer().getTickCount();

        if (type == DoppelgangerType.CROWD) {
            spawnCrowd(player, level, id, now);
            return;
        }

        BlockPos spawnPos = findSpawnPos(player, level, type);
        if (spawnPos == null) return;

        DoppelgangerEntity doppel = createDoppel(player, level, spawnPos);
        if (doppel == null) return;
        // SHADOW is made invisible and MINER gets a pickaxe before the entry is stored; both are
        // visual only, and the behaviour comes from the type in the entry.
        if (type == DoppelgangerType.SHADOW) doppel.setInvisible(true);
        if (type == DoppelgangerType.MINER)
            doppel.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_PICKAXE));
        // The spawn tick stored here is what every tick method measures age from.
        activeDoppelgangers.put(id, new DoppelgangerEntry(doppel, type, now));
        com.calsavan.story.ChoiceEventTriggers.triggerDoppelganger(player);
        // Only SLOW announces itself, with a drone and a message; passing true to
        // displayClientMessage puts the text on the action bar above the hotbar.
        if (type == DoppelgangerType.SLOW) {
            level.playSound(null, spawnPos, ModSounds.HAUNTING_DRONE.get(), SoundSource.HOSTILE, 0.4f, 0.2f);
            player.displayClientMessage(Component.literal("It's Coming.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
        CalsavanMod.LOGGER.debug("[Calsavan] {} doppelganger spawned at ({},{},{}) for {}",
            type, spawnPos.getX(), spawnPos.getY(), spawnPos.getZ(), player.getName().getString());
    }

    /**
     * Places 4 to 6 identical copies evenly around the player, 50 to 60 blocks out, with up to 0.4
     * radians of jitter on each angle, and picks one index at random as the real one. With 5
     * copies the base angles are 0, 72, 144, 216 and 288 degrees.
     */
    private static void spawnCrowd(ServerPlayer player, ServerLevel level, UUID id, long now) {
        int count   = 4 + level.getRandom().nextInt(3);
        int realIdx = level.getRandom().nextInt(count);
        List<DoppelgangerEntity> decoys = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            double angle = 2.0 * Math.PI / count * i + level.getRandom().nextDouble() * 0.4;
            int d  = 50 + level.getRandom().nextInt(11);
            int cx = player.getBlockX() + (int) (Math.cos(angle) * d);
            int cz = player.getBlockZ() + (int) (Math.sin(angle) * d);
            // A spot with no ground within 8 blocks of the player's height is skipped, so fewer
            // copies than count may appear.
            BlockPos pos = findGround(level, cx, player.getBlockY(), cz);
            if (pos == null) continue;
            DoppelgangerEntity ent = createDoppel(player, level, pos);
            if (ent == null) continue;
            // If the real index's spot was skipped, no entity becomes real, and the check below
            // then discards every decoy; a failed real spot cancels the whole crowd.
            if (i == realIdx && !activeDoppelgangers.containsKey(id)) {
                activeDoppelgangers.put(id, new DoppelgangerEntry(ent, DoppelgangerType.CROWD, now));
            } else {
                decoys.add(ent);
            }
        }
        if (!activeDoppelgangers.containsKey(id)) {
            for (DoppelgangerEntity d : decoys) if (!d.isRemoved()) d.discard();
            return;
        }
        // The decoy list is stored only once the real one is registered.
        crowdDecoys.put(id, decoys);
        CalsavanMod.LOGGER.debug("[Calsavan] CROWD ({}) spawned for {}", count, player.getName().getString());
    }

    /**
     * Chooses a target column by type, then lets findGround pick a standable Y near the player's
     * height; null means no spawn. SLOW lands 30 to 40 blocks away and WATCHER exactly 30, both in
     * a random direction. MIRROR lands 30 to 40 blocks behind the player and ECHO 6 behind. All
     * other types land 20 to 30 blocks away in a random direction.
     */
    private static BlockPos findSpawnPos(ServerPlayer player, ServerLevel level, DoppelgangerType type) {
        return switch (type) {
            case SLOW -> {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                int d = 30 + level.getRandom().nextInt(11);
                yield findGround(level, player.getBlockX() + (int)(Math.cos(a)*d),
                                       player.getBlockY(),
                                       player.getBlockZ() + (int)(Math.sin(a)*d));
            }
            case WATCHER -> {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                yield findGround(level, player.getBlockX() + (int)(Math.cos(a)*30),
                                       player.getBlockY(),
                                       player.getBlockZ() + (int)(Math.sin(a)*30));
            }
            case MIRROR -> {
                // Under the game's yaw convention the horizontal look direction is (-sin yaw, cos
                // yaw), so adding (sin, -cos) times d puts the mob straight behind the player. At
                // yaw 0 the player looks toward +Z and the mob lands d blocks toward -Z.
                float yRad = player.getYRot() * (float)(Math.PI / 180.0);
                int d = 30 + level.getRandom().nextInt(11);
                yield findGround(level, player.getBlockX() + (int)(Math.sin(yRad)*d),
                                       player.getBlockY(),
                                       player.getBlockZ() - (int)(Math.cos(yRad)*d));
            }
            case ECHO -> {
                // Subtracting six times the look components also places ECHO behind the player.
                // When looking steeply up or down the horizontal components shrink, so it lands
                // closer.
                net.minecraft.world.phys.Vec3 look = player.getLookAngle();
                yield findGround(level,
                    player.getBlockX() - (int)(look.x * 6),
                    player.getBlockY(),
                    player.getBlockZ() - (int)(look.z * 6));
            }
            default -> {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                int d = 20 + level.getRandom().nextInt(11);
                yield findGround(level, player.getBlockX() + (int)(Math.cos(a)*d),
                                       player.getBlockY(),
                                       player.getBlockZ() + (int)(Math.sin(a)*d));
            }
        };
    }

    /**
     * Builds a plain doppelganger centred on the block, owned by the player, exempt from
     * despawning and already facing the player, and adds it to the world. Returns null only when
     * the entity type fails to create an instance.
     */
    private static DoppelgangerEntity createDoppel(ServerPlayer player, ServerLevel level, BlockPos pos) {
        DoppelgangerEntity d = ModEntityTypes.DOPPELGANGER.get().create(level);
        if (d == null) return null;
        d.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        d.setOwnerUUID(player.getUUID());
        d.setPersistenceRequired();
        facePlayer(d, player);
        d.setCustomName(Component.literal("§kDoppelganger"));
        d.setCustomNameVisible(false);
        level.addFreshEntity(d);
        return d;
    }

    /**
     * Steps the mob straight toward the player in the horizontal plane by speed blocks, setting
     * its position directly rather than pathfinding. Y follows the terrain: it climbs one block
     * when the new foot block is solid with air above, drops up to 4 blocks onto the first non-air
     * block below when the foot block is air, and otherwise keeps its Y.
     */
    private static void moveToward(DoppelgangerEntity doppel, ServerPlayer player, double speed, ServerLevel level) {
        double dx = player.getX() - doppel.getX();
        double dz = player.getZ() - doppel.getZ();
        double hDist = Math.sqrt(dx * dx + dz * dz);
        // Within half a block it stops, which also avoids dividing by a near-zero distance.
        if (hDist < 0.5) return;
        double nx = dx / hDist, nz = dz / hDist;
        double newX = doppel.getX() + nx * speed;
        double newZ = doppel.getZ() + nz * speed;
        double newY = doppel.getY();
        BlockPos feet = BlockPos.containing(newX, newY, newZ);
        if (!level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir()) {
            newY = feet.getY() + 1;
        } else if (level.getBlockState(feet).isAir()) {
            // Searches 1 to 4 blocks below; with no ground in that range the mob keeps its height.
            for (int drop = 1; drop <= 4; drop++) {
                BlockPos groundCheck = BlockPos.containing(newX, newY - drop, newZ);
                if (!level.getBlockState(groundCheck).isAir()) {
                    newY = groundCheck.getY() + 1.0; break;
                }
            }
        }
        doppel.setPos(newX, newY, newZ);
        facePlayer(doppel, player);
    }

    /**
     * Sets yaw, head yaw and body yaw to atan2(-dx, dz) in degrees, the game's convention in which
     * 0 faces +Z. A player due east, at dx=1 and dz=0, gives -90.
     */
    private static void facePlayer(DoppelgangerEntity doppel, ServerPlayer player) {
        double dx = player.getX() - doppel.getX();
        double dz = player.getZ() - doppel.getZ();
        float yRot = (float)(Math.atan2(-dx, dz) * (180.0 / Math.PI));
        doppel.setYRot(yRot); doppel.setYHeadRot(yRot); doppel.setYBodyRot(yRot);
    }

    /**
     * Removes the mob, records where the player stood and schedules their return 100 ticks later.
     * It then teleports them to an underground pocket up to 10 blocks away on each axis. Finally
     * it applies 6 horror damage, darkness, slowness, weakness and blindness, drains 35 willpower
     * and sends the catch messages.
     */
    private static void onSlowCatch(UUID id, ServerPlayer player, ServerLevel level,
                                     DoppelgangerEntity doppel, long now) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE, doppel.getX(), doppel.getY()+1, doppel.getZ(),
            40, 0.6, 1.0, 0.6, 0.1);
        level.sendParticles(ParticleTypes.SCULK_SOUL, doppel.getX(), doppel.getY()+1, doppel.getZ(),
            20, 0.4, 0.6, 0.4, 0.05);
        level.playSound(null, doppel.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
            SoundSource.HOSTILE, 1.2f, 0.2f);
        doppel.discard();

        // Saved before the teleport so the return lands where the catch happened; tick checks the
        // schedule at its start.
        returnPos.put(id, player.blockPosition());
        pendingReturnTick.put(id, now + 100L);

        // nextInt(21) minus 10 gives an offset from -10 to +10 blocks.
        int rx = player.getBlockX() + level.getRandom().nextInt(21) - 10;
        int rz = player.getBlockZ() + level.getRandom().nextInt(21) - 10;
        BlockPos target = findDeepDarkPosition(level, rx, rz);
        player.teleportTo(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
            player.getYRot(), player.getXRot());

        player.hurt(ModDamageTypes.source(level, ModDamageTypes.HORROR), 6.0f);
        // The three false arguments make each effect non-ambient, with no particles and no HUD
        // icon.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 300, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 1, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 1, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false, false));
        WillpowerManager.drainWillpower(player, CATCH_WP_DRAIN);

        HorrorSoundUtil.playForPlayer(player,
            ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 1.0f, 0.3f);
        HorrorSoundUtil.playForPlayer(player,
            ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 1.0f, 0.4f);

        // Blank chat lines before and after set the two messages apart.
        player.displayClientMessage(Component.empty(), false);
        player.displayClientMessage(Component.literal("It caught you.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        player.displayClientMessage(Component.literal("You feel something leave your body.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
        player.displayClientMessage(Component.empty(), false);
    }

    /**
     * A scare with no damage: particles, a teleport sound, a ScreenFlashPayload sent to the
     * player's client, brief darkness, one of seven random lines and a 3-point willpower drain.
     */
    private static void onFastVanish(ServerPlayer player, ServerLevel level, DoppelgangerEntity doppel) {
        level.sendParticles(ParticleTypes.SCULK_SOUL, doppel.getX(), doppel.getY()+1, doppel.getZ(),
            25, 0.3, 0.6, 0.3, 0.06);
        level.sendParticles(ParticleTypes.SMOKE, doppel.getX(), doppel.getY()+1, doppel.getZ(),
            15, 0.3, 0.4, 0.3, 0.04);
        level.playSound(null, doppel.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
            SoundSource.HOSTILE, 0.8f, 0.5f);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
            new com.calsavan.network.ScreenFlashPayload(8));
        // Darkness is only added when absent, so a darkness effect already on the player is not
        // replaced by this 25-tick one.
        if (!player.hasEffect(MobEffects.DARKNESS))
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 25, 0, false, false, false));
        String[] msgs = {
            "Was that... you?", "It looked just like you.", "Your reflection moved on its own.",
            "It's learning your shape.", "You can't trust your own shadow.",
            "It wore your face.", "For a moment, you saw yourself."
        };
        player.displayClientMessage(Component.literal(msgs[level.getRandom().nextInt(msgs.length)])
            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
        WillpowerManager.drainWillpower(player, SCARE_WP_DRAIN);
        doppel.discard();
    }

    /**
     * A landed WATCHER charge costs only 1 horror damage and a scream; no willpower is drained.
     */
    private static void onWatcherCharge(ServerPlayer player, ServerLevel level, DoppelgangerEntity doppel) {
        level.sendParticles(ParticleTypes.SCULK_SOUL, doppel.getX(), doppel.getY()+1, doppel.getZ(),
            25, 0.3, 0.5, 0.3, 0.06);
        HorrorSoundUtil.playForPlayer(player, ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
        player.hurt(ModDamageTypes.source(level, ModDamageTypes.HORROR), 1.0f);
        doppel.discard();
    }

    /**
     * MIRROR's catch: two sounds, 4 horror damage, an 8-point drain and a message, then the mob is
     * discarded.
     */
    private static void onMirrorCharge(ServerPlayer player, ServerLevel level, DoppelgangerEntity doppel) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE, doppel.getX(), doppel.getY()+1, doppel.getZ(),
            30, 0.5, 0.8, 0.5, 0.08);
        HorrorSoundUtil.playForPlayer(player, ModSounds.DISTANT_SCREAM.get(),  SoundSource.HOSTILE, 1.0f, 0.6f);
        HorrorSoundUtil.playForPlayer(player, ModSounds.GRUDGE_VOICE.get(),    SoundSource.HOSTILE, 0.7f, 0.5f);
        player.hurt(ModDamageTypes.source(level, ModDamageTypes.HORROR), 4.0f);
        WillpowerManager.drainWillpower(player, 8.0f);
        player.displayClientMessage(Component.literal("It was never a reflection.")
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
        doppel.discard();
    }

    /**
     * SHADOW's catch deals no damage; it blinds for 100 ticks, darkens for 160 and drains 15
     * willpower.
     */
    private static void onShadowTouch(ServerPlayer player, ServerLevel level, DoppelgangerEntity doppel) {
        HorrorSoundUtil.playForPlayer(player, ModSounds.DEMONIC_WHISPER.get(), SoundSource.HOSTILE, 1.0f, 0.5f);
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS,  160, 0, false, false, false));
        WillpowerManager.drainWillpower(player, SHADOW_WP_DRAIN);
        player.displayClientMessage(Component.literal("Something cold passed through you.")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
        doppel.discard();
    }

    /**
     * CROWD's catch hurts for 3, drains 8 and discards the real copy and every remaining decoy.
     */
    private static void onCrowdCatch(UUID id, ServerPlayer player, ServerLevel level,
                                      DoppelgangerEntity real) {
        level.sendParticles(ParticleTypes.SCULK_SOUL, real.getX(), real.getY()+1, real.getZ(),
            30, 0.4, 0.6, 0.4, 0.06);
        HorrorSoundUtil.playForPlayer(player,
            ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 1.0f, 0.7f);
        player.hurt(ModDamageTypes.source(level, ModDamageTypes.HORROR), 3.0f);
        WillpowerManager.drainWillpower(player, CROWD_WP_DRAIN);
        player.displayClientMessage(Component.literal("Which one was real?")
            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
        real.discard();
        discardCrowdDecoys(id, level);
    }

    /**
     * ECHO's catch hurts for 3 and drains 6 willpower.
     */
    private static void onEchoCharge(ServerPlayer player, ServerLevel level, DoppelgangerEntity doppel) {
        level.sendParticles(ParticleTypes.SCULK_SOUL, doppel.getX(), doppel.getY()+1, doppel.getZ(),
            20, 0.3, 0.5, 0.3, 0.05);
        HorrorSoundUtil.playForPlayer(player,
            ModSounds.CREEPY_GHOST_WHISPER.get(), SoundSource.HOSTILE, 1.0f, 0.7f);
        player.hurt(ModDamageTypes.source(level, ModDamageTypes.HORROR), 3.0f);
        WillpowerManager.drainWillpower(player, 6.0f);
        player.displayClientMessage(Component.literal("It learned your every move.")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
        doppel.discard();
    }

    /**
     * The quiet exit used for timeouts and for being looked at: a small smoke puff, then discard.
     */
    private static void vanishSilently(DoppelgangerEntity doppel, ServerLevel level) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE, doppel.getX(), doppel.getY()+1, doppel.getZ(),
            10, 0.3, 0.5, 0.3, 0.03);
        doppel.discard();
    }

    /**
     * Compares the player's look vector with the unit vector from the player's eyes to the mob's
     * eyes; a dot product above 0.9962 means the angle between them is under about 5 degrees.
     * Blocks in between are not considered, so a mob behind a wall still counts as looked at.
     */
    private static boolean isPlayerLookingAt(ServerPlayer player, DoppelgangerEntity doppel) {
        net.minecraft.world.phys.Vec3 eyePos  = player.getEyePosition();
        net.minecraft.world.phys.Vec3 lookVec = player.getLookAngle();
        net.minecraft.world.phys.Vec3 toMob   = doppel.getEyePosition().subtract(eyePos).normalize();
        return lookVec.dot(toMob) > 0.9962;
    }

    /**
     * Scans from Y -50 up to -20 for the first air pocket two blocks tall over a solid block and
     * returns its lower block. If none exists it carves one at Y -40: two air blocks, deepslate
     * directly above as a roof, and deepslate below when that block is air. Flag 3 applies block
     * updates and sends the change to clients.
     */
    private static BlockPos findDeepDarkPosition(ServerLevel level, int x, int z) {
        for (int y = -50; y <= -20; y++) {
            BlockPos feet = new BlockPos(x, y, z);
            if (level.getBlockState(feet).isAir()
                    && level.getBlockState(feet.above()).isAir()
                    && !level.getBlockState(feet.below()).isAir()
                    && level.getBlockState(feet.below()).isSolid()) return feet;
        }
        BlockPos target = new BlockPos(x, -40, z);
        level.setBlock(target,       net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(target.above(),net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(target.above(2), net.minecraft.world.level.block.Blocks.DEEPSLATE.defaultBlockState(), 3);
        if (level.getBlockState(target.below()).isAir())
            level.setBlock(target.below(), net.minecraft.world.level.block.Blocks.DEEPSLATE.defaultBlockState(), 3);
        return target;
    }

    /**
     * Searches the column from 8 below to 8 above baseY, lowest first, for an air block with air
     * above and a solid, non-air block below, and returns that air block as the standing spot, or
     * null if there is none. With baseY 64 and solid ground up to 62, the match is Y 63 unless a
     * cave pocket lies lower in the range.
     */
    private static BlockPos findGround(ServerLevel level, int x, int baseY, int z) {
        for (int dy = -8; dy <= 8; dy++) {
            BlockPos feet = new BlockPos(x, baseY + dy, z);
            if (level.getBlockState(feet).isAir()
                    && level.getBlockState(feet.above()).isAir()
                    && !level.getBlockState(feet.below()).isAir()
                    && level.getBlockState(feet.below()).isSolid()) return feet;
        }
        return null;
    }

    // =========================================================================
    // FINAL BOSS — DoppelgangerEntity with Boss modifications
    // =========================================================================

    private static final Map<UUID, DoppelgangerEntity> bossDoppelgangers  = new HashMap<>();
    /**
     * Reverse map from the boss entity's UUID to its player, used by onBossDied to find whose
     * fight ended.
     */
    private static final Map<UUID, UUID>             bossEntityToPlayer   = new HashMap<>();
    /**
     * Cooldown timestamps keyed by the boss entity's UUID. A missing entry reads as tick 0, so
     * each ability is ready as soon as the server tick count exceeds its cooldown. In phase 1 this
     * timestamp is shared by melee, lunges and archer shots.
     */
    private static final Map<UUID, Long>             lastBossAttack       = new HashMap<>();
    private static final Map<UUID, Long>             lastBossFireball     = new HashMap<>();
    private static final Map<UUID, Long>             lastBossTaunt        = new HashMap<>();
    private static final Map<UUID, Long>             lastBossSpecial      = new HashMap<>();
    private static final Map<UUID, Long>             lastBossP2Special    = new HashMap<>();
    private static final Map<UUID, Long>             lastBossP3Anchor     = new HashMap<>();
    private static final Map<UUID, Long>             lastBossP3Lance      = new HashMap<>();
    private static final Map<UUID, Long>             lastBossP3Special    = new HashMap<>();
    private static final Map<UUID, Long>             lastBossP3Dash       = new HashMap<>();
    private static final Map<UUID, Long>             lastBossP3Boom       = new HashMap<>();

    /**
     * Server tick until which the current timed action stands; bossMoveToward only switches the
     * action back to walking after it.
     */
    private static final Map<UUID, Long>             bossActionExpiry   = new HashMap<>();
    /**
     * Action ids passed to the entity's setAction; the timed ones are set with a duration through
     * setBossAction.
     */
    static final int BA_IDLE    = 0;
    static final int BA_WALK    = 1;
    static final int BA_ATTACK  = 2;
    static final int BA_FLURRY  = 3;
    static final int BA_ARCHER  = 4;
    static final int BA_LUNGE   = 5;
    static final int BA_SHRIEK  = 6;
    static final int BA_SONIC   = 7;

    /**
     * Swings left in a phase-1 flurry, counted down one per swing.
     */
    private static final Map<UUID, Integer>          bossFlurryCount        = new HashMap<>();
    /**
     * Tick of the last flurry swing, which spaces swings 6 ticks apart.
     */
    private static final Map<UUID, Long>             lastBossFlurryHit      = new HashMap<>();
    /**
     * Bosses whose phase-1 split has already happened, so it fires at most once per boss entity.
     */
    private static final java.util.Set<UUID>         bossP1SplitFired       = new HashSet<>();
    /**
     * Decoys circling the player after the phase-1 split, keyed by boss UUID.
     */
    private static final Map<UUID, List<DoppelgangerEntity>> bossP1SplitDecoys = new HashMap<>();
    /**
     * Tick the split started; the decoys are removed 300 ticks later.
     */
    private static final Map<UUID, Long>             bossP1SplitTick        = new HashMap<>();

    /**
     * Pending cutscenes between phases, keyed by player UUID. While one exists for a player,
     * tickAllBosses skips that player's boss.
     */
    private static final Map<UUID, BossTransition>   bossTransitions      = new HashMap<>();
    /**
     * One bar per player, replaced at each phase and kept in step with the boss's health ratio.
     */
    private static final Map<UUID, ServerBossEvent>  bossBars            = new HashMap<>();
    /**
     * Players whose phase-3 boss has enraged. It is keyed by player, so the flag persists until
     * cleanup or the final death.
     */
    private static final java.util.Set<UUID>         bossEnraged         = new HashSet<>();
    /**
     * Tick at which phase-1 archer mode ends; a missing entry reads as 0, meaning not in archer
     * mode.
     */
    private static final Map<UUID, Long>             bossP1ArcherEnd     = new HashMap<>();

    /**
     * Boss entities that have already used their one-time revive.
     */
    private static final java.util.Set<UUID>         bossP1TotemUsed     = new HashSet<>();

    /**
     * Where, and in which dimension, the player stood when the fight began. Written by
     * spawnFinalBoss and cleared by teleportToSpawn and the cleanup methods.
     */
    private static final Map<UUID, BlockPos>         preFightPos    = new HashMap<>();
    private static final Map<UUID, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>> preFightDim = new HashMap<>();

    /**
     * Player landing spot in the arena; Y 3 sits on the glass layer that buildArena lays at Y 2.
     */
    private static final BlockPos ARENA_SPAWN = new BlockPos(0, 3, 0);
    /**
     * Ticks between taunts, nine seconds; phases 1 and 2 both use it through lastBossTaunt.
     */
    private static final int      BOSS_TAUNT_CD = 180;

    /**
     * A queued cutscene: the phase that just died, the tick it died on, and where, which is also
     * where the next phase appears.
     */
    private record BossTransition(int fromPhase, long startTick, BlockPos pos) {}

    /**
     * Phase-1 taunts; tickBossPhase1Particles sends one at random every BOSS_TAUNT_CD ticks.
     */
    private static final String[] BOSS_P1_TAUNTS = {
        "\"You've always known something was wrong with you.\"",
        "\"I know every thought you've ever had. You can't lie to me.\"",
        "\"They see it too. They just don't say anything.\"",
        "\"Why are you still trying? You always give up eventually.\"",
        "\"You built all of this to avoid thinking about it.\"",
        "\"You could have asked for help. You chose not to.\"",
        "\"I am the part of you that knows the truth.\"",
        "\"You don't have to pretend here. Nobody's watching.\"",
        "\"Every single person you love would eventually figure it out.\"",
        "\"You've been running from this your entire life.\""
    };

    /**
     * Phase-2 taunts; tickBossPhase2 sends one at random every BOSS_TAUNT_CD ticks.
     */
    private static final String[] BOSS_P2_TAUNTS = {
        "...stop.",
        "...you're so tired.",
        "...put it down.",
        "...it doesn't have to hurt like this.",
        "...no one would blame you.",
        "...let it be quiet.",
        "...you've been carrying this for so long.",
        "...just rest.",
        "...it's okay to disappear.",
        "...you've already been gone for a while, haven't you."
    };

    /**
     * Phase-1 stats. The revive restores 25% of this health, 112.5, and the split threshold of 135
     * used by tickBossPhase1Particles equals 30% of it.
     */
    private static final double BOSS_P1_HEALTH        = 450.0;
    private static final double BOSS_P1_SPEED         = 0.32;
    private static final double BOSS_P1_ATTACK_DAMAGE = 6.0;
    private static final double BOSS_P1_ATTACK_RANGE  = 2.5;
    /**
     * Ticks between plain melee hits, used by all three phases.
     */
    private static final int    BOSS_ATTACK_COOLDOWN  = 30;

    private static final double BOSS_P2_HEALTH        = 300.0;
    private static final double BOSS_P2_SPEED         = 0.46;
    private static final double BOSS_P2_ATTACK_DAMAGE = 8.0;
    private static final double BOSS_P2_ATTACK_RANGE  = 2.5;
    /**
     * Ticks between phase-2 aimed fireballs.
     */
    private static final int    BOSS_P2_FIREBALL_CD   = 75;

    private static final double BOSS_P3_HEALTH        = 350.0;
    private static final double BOSS_P3_SPEED         = 0.20;
    private static final double BOSS_P3_ATTACK_DAMAGE = 10.0;
    private static final double BOSS_P3_ATTACK_RANGE  = 2.5;
    /**
     * Within this range the phase-3 boss adds darkness and a small drain every 20 ticks.
     */
    private static final double BOSS_P3_AURA_RANGE    = 12.0;

    /**
     * Lays an 81 by 81 square centred on the origin: black concrete at Y 0 and 1, then 1005 lit
     * candle placements of 1 to 4 candles each over Y 1, then tinted glass over the whole square
     * at Y 2. The fixed seed makes the candle layout identical on every build, and a spot drawn
     * twice keeps the last candle. UPDATE_CLIENTS sends each change to clients without neighbour
     * updates.
     */
    private static void buildArena(ServerLevel level) {
        final int RADIUS = 40;
        final long ARENA_SEED = 47334469973L;
        Random rng = new Random(ARENA_SEED);
        net.minecraft.world.level.block.state.BlockState blackConcrete =
            net.minecraft.world.level.block.Blocks.BLACK_CONCRETE.defaultBlockState();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                level.setBlock(new BlockPos(x, 0, z), blackConcrete, Block.UPDATE_CLIENTS);
                level.setBlock(new BlockPos(x, 1, z), blackConcrete, Block.UPDATE_CLIENTS);
            }
        }
        // Black appears in three of the five entries, so about 60% of candles are black and 20%
        // each are purple and white.
        net.minecraft.world.level.block.Block[] candleTypes = {
            net.minecraft.world.level.block.Blocks.BLACK_CANDLE,
            net.minecraft.world.level.block.Blocks.BLACK_CANDLE,
            net.minecraft.world.level.block.Blocks.BLACK_CANDLE,
            net.minecraft.world.level.block.Blocks.PURPLE_CANDLE,
            net.minecraft.world.level.block.Blocks.WHITE_CANDLE,
        };
        int candleCount = 1005;
        for (int i = 0; i < candleCount; i++) {
            int cx = rng.nextInt(RADIUS * 2 + 1) - RADIUS;
            int cz = rng.nextInt(RADIUS * 2 + 1) - RADIUS;
            int candlesOnBlock = rng.nextInt(4) + 1;
            net.minecraft.world.level.block.state.BlockState candleState =
                candleTypes[rng.nextInt(candleTypes.length)]
                    .defaultBlockState()
                    .setValue(net.minecraft.world.level.block.CandleBlock.LIT, true)
                    .setValue(net.minecraft.world.level.block.CandleBlock.CANDLES, candlesOnBlock);
            level.setBlock(new BlockPos(cx, 1, cz), candleState, Block.UPDATE_CLIENTS);
        }
        net.minecraft.world.level.block.state.BlockState tintedGlass =
            net.minecraft.world.level.block.Blocks.TINTED_GLASS.defaultBlockState();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                level.setBlock(new BlockPos(x, 2, z), tintedGlass, Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Clears any previous boss, remembers where the player was and teleports them to the arena in
     * REFLECTION_REALM, falling back to their current level if that dimension is not loaded.
     * Building the arena and spawning the boss are scheduled 2 ticks later on the server thread.
     * The task looks the player up again by UUID, so a disconnect in between cancels it.
     */
    public static void spawnFinalBoss(ServerPlayer player) {
        UUID pid = player.getUUID();
        discardBoss(pid);
        preFightPos.put(pid, player.blockPosition());
        preFightDim.put(pid, player.level().dimension());
        MinecraftServer srv      = player.getServer();
        ServerLevel     realm    = srv.getLevel(com.calsavan.ModDimensions.REFLECTION_REALM);
        if (realm == null) realm = (ServerLevel) player.level();
        ServerLevel finalRealm   = realm;
        player.teleportTo(finalRealm,
            ARENA_SPAWN.getX() + 0.5, ARENA_SPAWN.getY(), ARENA_SPAWN.getZ() + 0.5,
            player.getYRot(), player.getXRot());
        HorrorSoundUtil.playForPlayer(player, ModSounds.RISE_AGAIN.get(), SoundSource.NEUTRAL, 0.6f, 1.0f);
        // The task also does nothing if a boss was registered for the player in the meantime, so
        // overlapping calls do not create two bosses.
        srv.tell(new net.minecraft.server.TickTask(srv.getTickCount() + 2, () -> {
            ServerPlayer sp = srv.getPlayerList().getPlayer(pid);
            if (sp == null) return;
            if (bossDoppelgangers.containsKey(pid)) return;
            buildArena(finalRealm);
            // Offsetting by (-sin yaw, cos yaw) times 6 follows the player's look direction, so
            // the boss appears 6 blocks in front of them. Y starts one below the landing spot, and
            // createBossEntity snaps it to ground.
            float yRad = sp.getYRot() * (float)(Math.PI / 180.0);
            BlockPos bossPos = new BlockPos(
                (int)(ARENA_SPAWN.getX() - Math.sin(yRad) * 6),
                ARENA_SPAWN.getY() - 1,
                (int)(ARENA_SPAWN.getZ() + Math.cos(yRad) * 6));
            DoppelgangerEntity boss = createBossEntity(finalRealm, sp, bossPos, 1);
            if (boss == null) return;
            facePlayer(boss, sp);
            finalRealm.addFreshEntity(boss);
            bossDoppelgangers.put(pid, boss);
            bossEntityToPlayer.put(boss.getUUID(), pid);
        }));
    }

    /**
     * Sends the player to their respawn point. The Overworld is used instead when that point is in
     * REFLECTION_REALM or its level is missing, and the world spawn when no respawn position is
     * set. They land centred one block above the position with yaw and pitch reset to 0, and the
     * stored pre-fight location is forgotten.
     */
    public static void teleportToSpawn(ServerPlayer player) {
        MinecraftServer srv = player.getServer();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> spawnDim =
            player.getRespawnDimension();
        if (com.calsavan.ModDimensions.REFLECTION_REALM.equals(spawnDim))
            spawnDim = net.minecraft.world.level.Level.OVERWORLD;
        ServerLevel target = srv.getLevel(spawnDim);
        if (target == null) target = srv.getLevel(net.minecraft.world.level.Level.OVERWORLD);
        if (target == null) return;
        BlockPos spawn = player.getRespawnPosition();
        if (spawn == null) spawn = target.getSharedSpawnPos();
        preFightPos.remove(player.getUUID());
        preFightDim.remove(player.getUUID());
        player.teleportTo(target,
            spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5, 0f, 0f);
    }

    /**
     * Builds a boss for the given phase without adding it to the world; callers face it to the
     * player and add it. Health is set per phase as both maximum and current value, and the name,
     * bar colour and bar title change with the phase, phase 1 using the player's own name. The
     * player is taken off any previous bar, and a new bar replaces it in bossBars.
     */
    private static DoppelgangerEntity createBossEntity(
            ServerLevel level, ServerPlayer player, BlockPos spawnPos, int phase) {
        DoppelgangerEntity boss = ModEntityTypes.DOPPELGANGER.get().create(level);
        if (boss == null) return null;
        double spawnY = spawnPos.getY();
        // Ground snapping only changes Y; if no ground lies within 8 blocks the given Y is kept.
        BlockPos groundSnap = findGround(level, spawnPos.getX(), spawnPos.getY(), spawnPos.getZ());
        if (groundSnap != null) spawnY = groundSnap.getY();
        boss.moveTo(spawnPos.getX() + 0.5, spawnY, spawnPos.getZ() + 0.5);
        boss.setOwnerUUID(player.getUUID());
        boss.setPhase(phase);
        boss.setPersistenceRequired();
        boss.setBoss(true);
        // Any phase other than 1 or 2 is treated as phase 3.
        double hp = phase == 1 ? BOSS_P1_HEALTH : phase == 2 ? BOSS_P2_HEALTH : BOSS_P3_HEALTH;
        AttributeInstance hpAttr = boss.getAttribute(Attributes.MAX_HEALTH);
        if (hpAttr != null) hpAttr.setBaseValue(hp);
        boss.setHealth((float) hp);
        if (phase == 1) {
            boss.setCustomName(Component.literal(player.getGameProfile().getName())
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        } else if (phase == 2) {
            boss.setCustomName(Component.literal("████████")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        } else {
            boss.setCustomName(Component.literal("■■■")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD));
        }
        boss.setCustomNameVisible(true);
        ServerBossEvent oldBar = bossBars.get(player.getUUID());
        if (oldBar != null) oldBar.removePlayer(player);
        BossEvent.BossBarColor barColor = phase == 1 ? BossEvent.BossBarColor.RED
                                        : phase == 2 ? BossEvent.BossBarColor.PURPLE
                                        : BossEvent.BossBarColor.WHITE;
        Component barName = phase == 1 ? Component.literal("The Reflection").withStyle(ChatFormatting.DARK_RED)
                          : phase == 2 ? Component.literal("Your Shadow").withStyle(ChatFormatting.DARK_PURPLE)
                          : Component.literal("What You Could Have Been").withStyle(ChatFormatting.GRAY);
        ServerBossEvent bar = new ServerBossEvent(barName, barColor, BossEvent.BossBarOverlay.PROGRESS);
        bar.addPlayer(player);
        bossBars.put(player.getUUID(), bar);
        return boss;
    }

    /**
     * True only while a boss entity is registered and still in the world. During a phase
     * transition the dead boss is already unregistered, so this reads false until the next phase
     * spawns.
     */
    public static boolean isBossFightActive(ServerPlayer player) {
        DoppelgangerEntity boss = bossDoppelgangers.get(player.getUUID());
        return boss != null && !boss.isRemoved();
    }

    /**
     * Ends a player's fight entirely: discards the boss and its per-boss state, drops a pending
     * transition and the enrage flag, takes the bar away from every viewer and forgets the
     * pre-fight location.
     */
    public static void cleanUpBossForPlayer(UUID pid) {
        discardBoss(pid);
        bossTransitions.remove(pid);
        bossEnraged.remove(pid);
        ServerBossEvent bar = bossBars.remove(pid);
        if (bar != null) bar.removeAllPlayers();
        preFightPos.remove(pid);
        preFightDim.remove(pid);
    }

    /**
     * Unregisters the player's boss and clears every per-boss map keyed by its entity UUID, split
     * decoys included, then discards the entity if it is still present. Transitions, the bar and
     * the enrage flag are keyed by player and are left alone.
     */
    private static void discardBoss(UUID pid) {
        DoppelgangerEntity existing = bossDoppelgangers.remove(pid);
        if (existing != null) {
            bossEntityToPlayer.remove(existing.getUUID());
            lastBossAttack.remove(existing.getUUID());
            lastBossFireball.remove(existing.getUUID());
            lastBossTaunt.remove(existing.getUUID());
            lastBossSpecial.remove(existing.getUUID());
            lastBossP2Special.remove(existing.getUUID());
            lastBossP3Anchor.remove(existing.getUUID());
            lastBossP3Lance.remove(existing.getUUID());
            lastBossP3Special.remove(existing.getUUID());
            lastBossP3Dash.remove(existing.getUUID());
            lastBossP3Boom.remove(existing.getUUID());
            bossActionExpiry.remove(existing.getUUID());
            bossFlurryCount.remove(existing.getUUID());
            lastBossFlurryHit.remove(existing.getUUID());
            bossP1ArcherEnd.remove(existing.getUUID());
            bossP1TotemUsed.remove(existing.getUUID());
            endSplit(existing.getUUID());
            if (!existing.isRemoved()) existing.discard();
        }
    }

    /** Forgets the boss's phase-1 split and discards the decoys it left. */
    private static void endSplit(UUID bossId) {
        bossP1SplitFired.remove(bossId);
        List<DoppelgangerEntity> decoys = bossP1SplitDecoys.remove(bossId);
        if (decoys != null) {
            for (DoppelgangerEntity d : decoys) if (!d.isRemoved()) d.discard();
        }
        bossP1SplitTick.remove(bossId);
    }

    /**
     * Does two passes per call. First every queued transition advances, and those whose player is
     * gone or whose script has finished are dropped. Then each registered boss is ticked unless
     * its player has a transition running; a boss whose player left or changed level is discarded,
     * and a dead boss is just unregistered. After each tick the bar shows health over max health,
     * clamped at 0.
     */
    public static void tickAllBosses(MinecraftServer server) {
        if (!bossTransitions.isEmpty()) {
            var transIter = bossTransitions.entrySet().iterator();
            while (transIter.hasNext()) {
                var entry = transIter.next();
                UUID pid = entry.getKey();
                BossTransition trans = entry.getValue();
                ServerPlayer player = server.getPlayerList().getPlayer(pid);
                // Entries are dropped through the iterator so the map can shrink while it is being
                // walked.
                if (player == null || player.isRemoved()) {
                    transIter.remove();
                    continue;
                }
                ServerLevel level = player.serverLevel();
                if (tickBossTransition(player, level, trans)) transIter.remove();
            }
        }
        if (bossDoppelgangers.isEmpty()) return;
        var iter = bossDoppelgangers.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            UUID pid = entry.getKey();
            DoppelgangerEntity boss = entry.getValue();
            // A dead boss is only unregistered here; its cooldowns and bar are cleared in
            // onBossDied.
            if (boss.isRemoved() || !boss.isAlive()) {
                iter.remove();
                bossEntityToPlayer.remove(boss.getUUID());
                continue;
            }
            // While a transition runs, the newly spawned phase is not ticked, so it stands still
            // until the script ends.
            if (bossTransitions.containsKey(pid)) continue;
            ServerLevel level = (ServerLevel) boss.level();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(pid);
            if (player == null || player.isRemoved()) {
                boss.discard();
                iter.remove();
                continue;
            }
            // Comparing the level objects catches the player having left the arena level.
            if (player.level() != level) {
                boss.discard();
                iter.remove();
                continue;
            }
            tickBoss(player, boss, level);
            ServerBossEvent bar = bossBars.get(pid);
            if (bar != null) bar.setProgress(Math.max(0f, boss.getHealth() / boss.getMaxHealth()));
        }
    }

    /**
     * Applies hand-made gravity, turns the boss toward the player, runs any phase-1 split decoys,
     * then the phase's combat step, then its particle and taunt step. The order matters in phase
     * 1: combat may return early, but the particle step, which also triggers the split, always
     * runs afterwards.
     */
    private static void tickBoss(ServerPlayer player, DoppelgangerEntity boss, ServerLevel level) {
        long now   = level.getServer().getTickCount();
        int  phase = boss.getPhase();
        double dist  = boss.distanceTo(player);

        // Because the boss is moved with setPos, it is lowered 0.25 blocks per tick while the
        // block just under its feet is air, stopping just above the world's minimum build height.
        BlockPos feetBelow = BlockPos.containing(boss.getX(), boss.getY() - 0.1, boss.getZ());
        if (level.getBlockState(feetBelow).isAir()
                && boss.getY() > level.getMinBuildHeight() + 1) {
            boss.setPos(boss.getX(), boss.getY() - 0.25, boss.getZ());
        }
        facePlayer(boss, player);
        if (phase == 1 && bossP1SplitDecoys.containsKey(boss.getUUID())) {
            tickP1SplitDecoys(boss, player, level, now);
        }
        if (phase == 1) {
            tickBossPhase1Combat(boss, player, level, now, dist);
        } else if (phase == 2) {
            tickBossPhase2Combat(boss, player, level, now, dist);
        } else {
            tickBossPhase3Combat(boss, player, level, now, dist);
        }
        if (phase == 1) {
            tickBossPhase1Particles(boss, player, level, now);
        } else if (phase == 2) {
            tickBossPhase2(boss, player, level, now);
        } else {
            tickBossPhase3Particles(boss, player, level, now);
        }
    }

    /**
     * Chooses one behaviour per tick in priority order, returning after the first that applies.
     * The order is: the one-time revive, archer mode, an ongoing flurry, a random special move,
     * and finally walking or plain melee.
     */
    private static void tickBossPhase1Combat(DoppelgangerEntity boss, ServerPlayer player,
                                              ServerLevel level, long now, double dist) {
        final UUID bid = boss.getUUID();

        // Once per boss, health at or below 1 is reset to 112.5, a quarter of 450. The special
        // timer is reset too, so no special follows right away.
        if (!bossP1TotemUsed.contains(bid) && boss.getHealth() <= 1.0f) {
            bossP1TotemUsed.add(bid);
            boss.setHealth((float) (BOSS_P1_HEALTH * 0.25));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                boss.getX(), boss.getY() + 1.0, boss.getZ(), 80, 0.5, 1.0, 0.5, 0.15);
            level.playSound(null, boss.blockPosition(),
                net.minecraft.sounds.SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 1.2f, 0.8f);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.calsavan.network.ScreenFlashPayload(14));
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(Component.literal("Not yet.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            player.sendSystemMessage(Component.empty());
            lastBossSpecial.put(bid, now);
            return;
        }

        Long archerEnd = bossP1ArcherEnd.getOrDefault(bid, 0L);
        // Archer mode lasts 80 ticks. The boss backs away 0.32 blocks per tick while the player is
        // within 12 blocks and fires an arrow every 20 ticks.
        if (now < archerEnd) {
            if (dist < 12.0) {
                // dx and dz point from the player to the boss, so adding them moves the boss away.
                double dx = boss.getX() - player.getX(), dz = boss.getZ() - player.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                double rx = boss.getX() + (dx / len) * 0.32;
                double rz = boss.getZ() + (dz / len) * 0.32;
                BlockPos rg = findGround(level, (int)rx, boss.getBlockY(), (int)rz);
                boss.setPos(rx, rg != null ? rg.getY() : boss.getY(), rz);
            }
            final int ARCHER_CD = 20;
            Long lastAtk = lastBossAttack.getOrDefault(bid, 0L);
            if (now - lastAtk >= ARCHER_CD) {
                double ex = player.getX() - boss.getX();
                // Aims at the player's eyes with a small upward offset; shoot normalises the
                // vector and fires at speed 1.6 with inaccuracy 5.
                double ey = player.getEyeY() - boss.getEyeY() + 0.1;
                double ez = player.getZ() - boss.getZ();
                net.minecraft.world.entity.projectile.Arrow arr =
                    new net.minecraft.world.entity.projectile.Arrow(level, boss,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW), null);
                arr.shoot(ex, ey, ez, 1.6f, 5.0f);
                level.addFreshEntity(arr);
                level.playSound(null, boss.blockPosition(),
                    SoundEvents.ARROW_SHOOT, SoundSource.HOSTILE, 0.8f,
                    0.9f + level.getRandom().nextFloat() * 0.2f);
                lastBossAttack.put(bid, now);
            }
            return;
        }

        int flurry = bossFlurryCount.getOrDefault(bid, 0);
        // A flurry is four swings 6 ticks apart. A swing only hurts when the player is within 3
        // blocks but is counted either way, and the boss keeps closing in between swings.
        if (flurry > 0) {
            Long lastFlurryHit = lastBossFlurryHit.getOrDefault(bid, 0L);
            if (now - lastFlurryHit >= 6) {
                if (dist < BOSS_P1_ATTACK_RANGE + 0.5) {
                    player.hurt(level.damageSources().mobAttack(boss), 2.6999998f);
                    WillpowerManager.drainWillpower(player, 2.5f);
                    HorrorSoundUtil.playForPlayer(player,
                        net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.HOSTILE, 0.8f, 1.0f + level.getRandom().nextFloat() * 0.3f);
                }
                bossFlurryCount.put(bid, flurry - 1);
                lastBossFlurryHit.put(bid, now);
            }
            if (dist > BOSS_P1_ATTACK_RANGE) {
                bossMoveToward(boss, player, level, 1);
            }
            return;
        }

        // The cooldown is redrawn each tick between 100 and 159. Once 100 ticks have passed, each
        // tick has a growing chance to pass, and from 159 on it always passes. Rolls 0 and 2 need
        // a distance condition; when that fails nothing is reset and the movement below runs
        // instead.
        final int SPECIAL_CD = 100;
        Long lastSpecial = lastBossSpecial.getOrDefault(bid, 0L);
        int specialCd = SPECIAL_CD + level.getRandom().nextInt(60);
        if (now - lastSpecial >= specialCd) {
            int roll = level.getRandom().nextInt(4);
            // Lunge: the boss teleports along the line to the player, stopping 2 blocks short,
            // then hits for 9 and drains 10. At dist 10 it jumps 8 blocks.
            if (roll == 0 && dist > 4.0) {
                double dx = player.getX() - boss.getX(), dz = player.getZ() - boss.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                double lx = boss.getX() + (dx / len) * (dist - 2.0);
                double lz = boss.getZ() + (dz / len) * (dist - 2.0);
                BlockPos lg = findGround(level, (int)lx, boss.getBlockY(), (int)lz);
                boss.setPos(lx, lg != null ? lg.getY() : boss.getY(), lz);
                level.sendParticles(ParticleTypes.SCULK_SOUL,
                    lx, boss.getY() + 1.0, lz, 12, 0.3, 0.5, 0.3, 0.04);
                level.playSound(null, boss.blockPosition(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.7f, 1.4f);
                player.hurt(level.damageSources().mobAttack(boss), 9.0f);
                WillpowerManager.drainWillpower(player, 10.0f);
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.calsavan.network.ScreenFlashPayload(5));
                setBossAction(boss, BA_LUNGE, 20);
                lastBossSpecial.put(bid, now);
                lastBossAttack.put(bid, now);
                return;
            }
            if (roll == 1) {
                // Appears 2 blocks behind the player by subtracting twice the look vector, then
                // hits, drains 8 and whispers.
                net.minecraft.world.phys.Vec3 look = player.getLookAngle();
                double bx = player.getX() - look.x * 2.0;
                double bz = player.getZ() - look.z * 2.0;
                BlockPos bg = findGround(level, (int)bx, player.getBlockY(), (int)bz);
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    boss.getX(), boss.getY() + 1.0, boss.getZ(), 10, 0.3, 0.5, 0.3, 0.03);
                boss.setPos(bx, bg != null ? bg.getY() : player.getY(), bz);
                level.sendParticles(ParticleTypes.SCULK_SOUL,
                    bx, boss.getY() + 1.0, bz, 15, 0.2, 0.5, 0.2, 0.04);
                level.playSound(null, boss.blockPosition(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8f, 0.6f);
                player.hurt(level.damageSources().mobAttack(boss), 7.2000003f);
                WillpowerManager.drainWillpower(player, 8.0f);
                HorrorSoundUtil.playForPlayer(player,
                    ModSounds.CREEPY_GHOST_WHISPER.get(), SoundSource.HOSTILE, 0.8f, 0.7f);
                lastBossSpecial.put(bid, now);
                lastBossAttack.put(bid, now);
                return;
            }
            // A flurry only starts when the player is within 4.5 blocks; it sets four swings, the
            // first due 6 ticks later.
            if (roll == 2 && dist < BOSS_P1_ATTACK_RANGE + 2.0) {
                bossFlurryCount.put(bid, 4);
                lastBossFlurryHit.put(bid, now);
                lastBossSpecial.put(bid, now);
                setBossAction(boss, BA_FLURRY, 40);
                HorrorSoundUtil.playForPlayer(player,
                    ModSounds.JUMPSCARE.get(), SoundSource.HOSTILE, 0.5f, 1.2f);
                return;
            }
            // Archer mode for 80 ticks; the following ticks are handled by the archer branch
            // above.
            if (roll == 3) {
                bossP1ArcherEnd.put(bid, now + 80L);
                setBossAction(boss, BA_ARCHER, 80);
                level.sendParticles(ParticleTypes.SMOKE,
                    boss.getX(), boss.getY() + 1, boss.getZ(), 8, 0.3, 0.5, 0.3, 0.03);
                lastBossSpecial.put(bid, now);
                return;
            }
        }

        // Beyond 2 blocks the boss walks. Between 4 and 12 blocks there is also a 1-in-40 chance
        // per tick of a leap, with velocity 0.7 toward the player and 0.55 up; hurtMarked makes
        // the server send the new velocity to clients.
        if (dist > 2.0) {
            bossMoveToward(boss, player, level, 1);
            if (dist > 4.0 && dist < 12.0 && level.getRandom().nextInt(40) == 0) {
                double dx = player.getX() - boss.getX(), dz = player.getZ() - boss.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                boss.setDeltaMovement((dx / len) * 0.7, 0.55, (dz / len) * 0.7);
                boss.hurtMarked = true;
            }
        } else {
            // Melee within 2 blocks every 30 ticks, for 6 damage and 8 willpower.
            Long lastAtk = lastBossAttack.getOrDefault(bid, 0L);
            if (now - lastAtk >= BOSS_ATTACK_COOLDOWN) {
                player.hurt(level.damageSources().mobAttack(boss), (float) BOSS_P1_ATTACK_DAMAGE);
                HorrorSoundUtil.playForPlayer(player,
                    net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.HOSTILE, 1.0f, 0.7f);
                WillpowerManager.drainWillpower(player, 8.0f);
                setBossAction(boss, BA_ATTACK, 16);
                lastBossAttack.put(bid, now);
            }
        }
    }

    /**
     * Unlike phase 1, these steps do not exclude each other. In one tick the boss can melee or
     * walk, fire its aimed fireball every 75 ticks, and use a special every 140 to 199 ticks. The
     * special is one of four, chosen uniformly: a three-fireball spread, a pull toward the boss, a
     * willpower drain with debuffs, or a teleport behind the player.
     */
    private static void tickBossPhase2Combat(DoppelgangerEntity boss, ServerPlayer player,
                                              ServerLevel level, long now, double dist) {
        final UUID bid = boss.getUUID();

        if (dist <= BOSS_P2_ATTACK_RANGE) {
            Long lastAtk = lastBossAttack.getOrDefault(bid, 0L);
            if (now - lastAtk >= BOSS_ATTACK_COOLDOWN) {
                player.hurt(level.damageSources().mobAttack(boss), (float) BOSS_P2_ATTACK_DAMAGE);
                HorrorSoundUtil.playForPlayer(player,
                    net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.HOSTILE, 1.0f, 0.4f);
                WillpowerManager.drainWillpower(player, 8.0f);
                setBossAction(boss, BA_ATTACK, 16);
                lastBossAttack.put(bid, now);
            }
        } else {
            bossMoveToward(boss, player, level, 2);
        }

        Long lastFb = lastBossFireball.getOrDefault(bid, 0L);
        if (now - lastFb >= BOSS_P2_FIREBALL_CD) {
            shootFireballAt(boss, player, level);
            lastBossFireball.put(bid, now);
        }

        Long lastSpecial = lastBossP2Special.getOrDefault(bid, 0L);
        // Redrawn every tick, so a special is possible from 140 ticks and certain from 199.
        int specialCd = 140 + level.getRandom().nextInt(60);
        if (now - lastSpecial >= specialCd) {
            int roll = level.getRandom().nextInt(4);
            if (roll == 0) {
                // Offsets of -15, 0 and +15 degrees fan three fireballs around the direct line.
                for (int i = -1; i <= 1; i++) shootFireballSpread(boss, player, level, i * 15.0);
                level.playSound(null, boss.blockPosition(), SoundEvents.GHAST_WARN, SoundSource.HOSTILE, 1.0f, 0.5f);
                player.sendSystemMessage(Component.literal("...feel that?").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            } else if (roll == 1) {
                // The vector toward the boss is scaled to length 6; X and Z are then halved to 3
                // in total, and Y is at least 0.2 so the player is lifted off the ground while
                // pulled.
                net.minecraft.world.phys.Vec3 toBoss = boss.position().subtract(player.position()).normalize().scale(6.0);
                player.setDeltaMovement(toBoss.x * 0.5, Math.max(toBoss.y, 0.2), toBoss.z * 0.5);
                player.hurtMarked = true;
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2, false, false, false));
                level.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1, player.getZ(), 15, 0.4, 0.5, 0.4, 0.06);
                HorrorSoundUtil.playForPlayer(player, ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 1.0f, 0.5f);
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.calsavan.network.ScreenFlashPayload(4));
                player.sendSystemMessage(Component.literal("...come closer.").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            } else if (roll == 2) {
                WillpowerManager.drainWillpower(player, 15.0f);
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 1, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
                HorrorSoundUtil.playForPlayer(player, ModSounds.GRUDGE_VOICE.get(), SoundSource.HOSTILE, 1.0f, 0.4f);
                player.sendSystemMessage(Component.literal("...it's draining out of you.").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            } else {
                // Teleports the boss to the point 3 blocks behind the player along the full look
                // vector, so looking up or down moves that point vertically too.
                net.minecraft.world.phys.Vec3 behind = player.position().subtract(player.getLookAngle().scale(3.0));
                boss.teleportTo(behind.x, behind.y, behind.z);
                level.sendParticles(ParticleTypes.SQUID_INK, behind.x, behind.y + 1, behind.z, 20, 0.3, 0.6, 0.3, 0.06);
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 60, 0, false, false, false));
                HorrorSoundUtil.playForPlayer(player, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 0.6f);
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.calsavan.network.ScreenFlashPayload(5));
                setBossAction(boss, BA_LUNGE, 18);
                player.sendSystemMessage(Component.literal("...you can't watch every direction at once.").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }
            lastBossP2Special.put(bid, now);
        }
    }

    /**
     * Runs several independently timed attacks each tick, then walks or melees. Enrage fires once,
     * below about 70 health, 20% of 350. The rest each have a cooldown and range: anchor (160
     * ticks, within 8), a three-fireball lance (160, within 20), a shriek knockback (220, within
     * 14), a dash (200, between 5 and 18) and a delayed sonic boom (300, within 20).
     */
    private static void tickBossPhase3Combat(DoppelgangerEntity boss, ServerPlayer player,
                                              ServerLevel level, long now, double dist) {
        final UUID bid = boss.getUUID();
        final UUID pid = player.getUUID();

        // The enrage flag is keyed by player, while the ability cooldowns are keyed by the boss
        // entity.
        if (boss.getHealth() < BOSS_P3_HEALTH * 0.20f && !bossEnraged.contains(pid)) {
            bossEnraged.add(pid);
            net.minecraft.world.entity.ai.attributes.AttributeInstance speedAttr =
                boss.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
            // Raises the movement speed and attack damage attributes to 0.40 and 15; the bar then
            // turns yellow.
            if (speedAttr != null) speedAttr.setBaseValue(0.40);
            net.minecraft.world.entity.ai.attributes.AttributeInstance dmgAttr =
                boss.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            if (dmgAttr != null) dmgAttr.setBaseValue(15.0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                boss.getX(), boss.getY() + 1.0, boss.getZ(), 80, 0.5, 1.2, 0.5, 0.18);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                boss.getX(), boss.getY() + 1.0, boss.getZ(), 3, 0.0, 0.0, 0.0, 0.0);
            HorrorSoundUtil.playForPlayer(player,
                ModSounds.GRUDGE_VOICE.get(), SoundSource.HOSTILE, 1.4f, 0.35f);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.calsavan.network.ScreenFlashPayload(18));
            player.sendSystemMessage(Component.empty());
            player.sendSystemMessage(Component.literal("YOU CANNOT KILL WHAT YOU MADE.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            player.sendSystemMessage(Component.empty());
            ServerBossEvent bar = bossBars.get(pid);
            if (bar != null) bar.setColor(BossEvent.BossBarColor.YELLOW);
        }

        Long lastAnchor = lastBossP3Anchor.getOrDefault(bid, 0L);
        // Anchor: slowness IV and mining fatigue III for three seconds, plus a 6-point drain, when
        // the player is within 8 blocks.
        if (dist < 8.0 && now - lastAnchor >= 160L) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN,      60, 2, false, false, false));
            WillpowerManager.drainWillpower(player, 6.0f);
            level.sendParticles(ParticleTypes.SCULK_SOUL,
                player.getX(), player.getY() + 0.5, player.getZ(), 12, 0.3, 0.6, 0.3, 0.04);
            HorrorSoundUtil.playForPlayer(player,
                ModSounds.STOP_BREATHING.get(), SoundSource.HOSTILE, 1.0f, 0.5f);
            lastBossP3Anchor.put(bid, now);
        }

        Long lastLance = lastBossP3Lance.getOrDefault(bid, 0L);
        if (now - lastLance >= 160L && dist < 20.0) {
            double eyeY  = boss.getY() + boss.getEyeHeight();
            double dx = player.getX()  - boss.getX();
            double dz = player.getZ()  - boss.getZ();
            double dy = player.getY() + 1.0 - eyeY;
            double len   = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len > 0.001) {
                // Three small fireballs fanned 12 degrees apart
                for (int ang = -1; ang <= 1; ang++) {
                    // Rotates the horizontal aim by -12, 0 or +12 degrees with a 2D rotation, then
                    // normalises using the unchanged vertical component.
                    double rad = Math.toRadians(ang * 12.0);
                    double rdx = dx * Math.cos(rad) - dz * Math.sin(rad);
                    double rdz = dx * Math.sin(rad) + dz * Math.cos(rad);
                    double flen = Math.sqrt(rdx * rdx + dy * dy + rdz * rdz);
                    net.minecraft.world.entity.projectile.SmallFireball sf =
                        new net.minecraft.world.entity.projectile.SmallFireball(level, boss,
                            new net.minecraft.world.phys.Vec3(rdx / flen, dy / flen, rdz / flen));
                    sf.moveTo(boss.getX(), eyeY, boss.getZ());
                    level.addFreshEntity(sf);
                }
                level.playSound(null, boss.blockPosition(),
                    net.minecraft.sounds.SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 0.9f, 0.5f);
            }
            lastBossP3Lance.put(bid, now);
        }

        Long lastShriek = lastBossP3Special.getOrDefault(bid, 0L);
        if (now - lastShriek >= 220L && dist < 14.0) {
            // Throws the player 1.4 blocks per tick away from the boss and 0.55 up; hurtMarked
            // makes the velocity reach the client.
            net.minecraft.world.phys.Vec3 away = player.position().subtract(boss.position()).normalize().scale(1.4);
            player.setDeltaMovement(away.x, 0.55, away.z);
            player.hurtMarked = true;
            WillpowerManager.drainWillpower(player, 18.0f);
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 1, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 2, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 60, 0, false, false, false));
            setBossAction(boss, BA_SHRIEK, 30);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                boss.getX(), boss.getY() + 1.0, boss.getZ(), 40, 1.2, 1.0, 1.2, 0.12);
            HorrorSoundUtil.playForPlayer(player,
                ModSounds.GRUDGE_VOICE.get(), SoundSource.HOSTILE, 1.2f, 0.3f);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.calsavan.network.ScreenFlashPayload(8));
            player.sendSystemMessage(Component.literal("YOU ARE NOTHING.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            lastBossP3Special.put(bid, now);
        }

        Long lastDash = lastBossP3Dash.getOrDefault(bid, 0L);
        if (now - lastDash >= 200L && dist > 5.0 && dist < 18.0) {
            double ddx = player.getX() - boss.getX(), ddz = player.getZ() - boss.getZ();
            double dlen = Math.sqrt(ddx * ddx + ddz * ddz);
            // Launches the boss toward the player at 1.6 horizontally and 0.5 up. The hit applies
            // immediately, and only if the player was under 8 blocks away at launch, not when the
            // boss arrives.
            boss.setDeltaMovement((ddx / dlen) * 1.6, 0.5, (ddz / dlen) * 1.6);
            boss.hurtMarked = true;
            setBossAction(boss, BA_LUNGE, 22);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                boss.getX(), boss.getY() + 0.5, boss.getZ(), 30, 0.4, 0.6, 0.4, 0.18);
            level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 1.0f, 1.5f);
            if (dist < 8.0) {
                player.hurt(level.damageSources().mobAttack(boss), 13.0f);
                player.addEffect(new MobEffectInstance(MobEffects.WITHER,     80, 1, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, false, false));
                WillpowerManager.drainWillpower(player, 10.0f);
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.calsavan.network.ScreenFlashPayload(5));
            }
            lastBossP3Dash.put(bid, now);
        }

        Long lastBoom = lastBossP3Boom.getOrDefault(bid, 0L);
        if (now - lastBoom >= 300L && dist < 20.0) {
            // Leap away from the player, then fire a delayed sonic boom
            net.minecraft.world.phys.Vec3 awayVec = boss.position()
                .subtract(player.position()).normalize()
                .scale(10.0 + level.getRandom().nextDouble() * 4.0);
            double bx = boss.getX() + awayVec.x;
            double bz = boss.getZ() + awayVec.z;
            BlockPos landing = findGround(level, (int)bx, boss.getBlockY(), (int)bz);
            boss.teleportTo(bx, landing != null ? landing.getY() : boss.getY(), bz);
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                boss.getX(), boss.getY() + 1.0, boss.getZ(), 12, 0.3, 0.6, 0.3, 0.04);
            setBossAction(boss, BA_SONIC, 25);
            level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 1.2f, 0.55f);
            final MinecraftServer boomSrv = level.getServer();
            // The boom lands 20 ticks later through a server task, which re-reads both positions
            // then and does nothing if either entity has been removed. Particles mark 12 evenly
            // spaced points from the boss's eyes to the player's eyes, and damage applies within
            // 24 blocks with no line-of-sight check.
            boomSrv.tell(new net.minecraft.server.TickTask(boomSrv.getTickCount() + 20, () -> {
                if (boss.isRemoved() || player.isRemoved()) return;
                double fdx = player.getX()  - boss.getX();
                double fdy = player.getEyeY() - boss.getEyeY();
                double fdz = player.getZ()  - boss.getZ();
                double flen = Math.sqrt(fdx * fdx + fdy * fdy + fdz * fdz);
                if (flen < 0.001) return;
                for (int step = 1; step <= 12; step++) {
                    double t  = step / 12.0;
                    double px = boss.getX() + fdx * t;
                    double py = boss.getEyeY() + fdy * t;
                    double pz = boss.getZ() + fdz * t;
                    level.sendParticles(ParticleTypes.SONIC_BOOM,
                        px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);
                    level.sendParticles(ParticleTypes.SCULK_SOUL,
                        px, py, pz, 4, 0.25, 0.25, 0.25, 0.04);
                }
                level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.3f, 0.55f);
                if (boss.distanceTo(player) < 24.0) {
                    player.hurt(level.damageSources().sonicBoom(boss), 16.0f);
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 1, false, false, false));
                    player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1, false, false, false));
                    WillpowerManager.drainWillpower(player, 14.0f);
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                        new com.calsavan.network.ScreenFlashPayload(7));
                    player.sendSystemMessage(Component.literal("...nowhere to run.")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
                }
            }));
            lastBossP3Boom.put(bid, now);
        }

        // Phase-3 melee within 2 blocks every 30 ticks: 10 damage, 12 willpower and four debuffs.
        if (dist > 2.0) {
            bossMoveToward(boss, player, level, 3);
        } else {
            Long lastAtk = lastBossAttack.getOrDefault(bid, 0L);
            if (now - lastAtk >= BOSS_ATTACK_COOLDOWN) {
                player.hurt(level.damageSources().mobAttack(boss), (float) BOSS_P3_ATTACK_DAMAGE);
                WillpowerManager.drainWillpower(player, 12.0f);
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS,          100, 1, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60,  1, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,          60,  1, false, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION,         40,  0, false, false, false));
                HorrorSoundUtil.playForPlayer(player,
                    net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.HOSTILE, 1.0f, 0.25f);
                setBossAction(boss, BA_ATTACK, 16);
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.calsavan.network.ScreenFlashPayload(3));
                lastBossAttack.put(bid, now);
            }
        }
    }

    /**
     * Fires one large fireball from the boss's eye height toward the player's chest height, turned
     * sideways by yawOffsetDeg, with explosion power 1. Returns without firing when the direction
     * has almost zero length.
     */
    private static void shootFireballSpread(DoppelgangerEntity boss, ServerPlayer player, ServerLevel level, double yawOffsetDeg) {
        double eyeY = boss.getY() + boss.getEyeHeight();
        double dx = player.getX() - boss.getX();
        double dz = player.getZ() - boss.getZ();
        // Rotate the horizontal aim by the yaw offset
        double rad = Math.toRadians(yawOffsetDeg);
        double rdx = dx * Math.cos(rad) - dz * Math.sin(rad);
        double rdz = dx * Math.sin(rad) + dz * Math.cos(rad);
        // The player's Y plus 1 aims at about chest height.
        double dy = (player.getY() + 1.0) - eyeY;
        double len = Math.sqrt(rdx * rdx + dy * dy + rdz * rdz);
        if (len < 0.001) return;
        net.minecraft.world.entity.projectile.LargeFireball fb = new net.minecraft.world.entity.projectile.LargeFireball(
            level, boss, new net.minecraft.world.phys.Vec3(rdx / len, dy / len, rdz / len), 1);
        fb.moveTo(boss.getX(), eyeY, boss.getZ());
        level.addFreshEntity(fb);
    }

    /**
     * Besides ambient smoke and cave sounds, this step fires the one-time split below 135 health
     * and sends a random taunt every 180 ticks. The first taunt goes out on the boss's first tick,
     * because no time is stored yet.
     */
    private static void tickBossPhase1Particles(DoppelgangerEntity boss, ServerPlayer player,
                                                  ServerLevel level, long now) {

        if (!bossP1SplitFired.contains(boss.getUUID()) && boss.getHealth() < 135.0f) {
            bossP1SplitFired.add(boss.getUUID());
            triggerP1Split(boss, player, level, now);
        }
        if (level.getRandom().nextInt(20) == 0)
            level.sendParticles(ParticleTypes.SMOKE,
                boss.getX(), boss.getY() + 1.0, boss.getZ(), 3, 0.2, 0.4, 0.2, 0.0);
        if (level.getRandom().nextInt(200) == 0)
            level.playSound(null, boss.blockPosition(),
                net.minecraft.sounds.SoundEvents.AMBIENT_CAVE.value(), SoundSource.HOSTILE, 0.6f, 0.4f);
        Long lastTaunt = lastBossTaunt.get(boss.getUUID());
        if (lastTaunt == null || now - lastTaunt >= BOSS_TAUNT_CD) {
            String taunt = BOSS_P1_TAUNTS[level.getRandom().nextInt(BOSS_P1_TAUNTS.length)];
            player.sendSystemMessage(Component.literal(taunt)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
            lastBossTaunt.put(boss.getUUID(), now);
        }
    }

    /**
     * Spawns 2 or 3 plain doppelgangers 7 to 10 blocks around the player, evenly spaced with up to
     * 0.5 radians of jitter, marks them phase 1 and records them with the start tick. Where
     * findGround finds nothing, the decoy is placed at the player's block height anyway.
     */
    private static void triggerP1Split(DoppelgangerEntity boss, ServerPlayer player,
                                        ServerLevel level, long now) {
        int count = 2 + level.getRandom().nextInt(2);
        List<DoppelgangerEntity> decoys = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double angle  = 2.0 * Math.PI * i / count + level.getRandom().nextDouble() * 0.5;
            double radius = 7.0 + level.getRandom().nextDouble() * 3.0;
            int    cx     = (int)(player.getX() + Math.cos(angle) * radius);
            int    cz     = (int)(player.getZ() + Math.sin(angle) * radius);
            BlockPos pos  = findGround(level, cx, player.getBlockY(), cz);
            if (pos == null) pos = new BlockPos(cx, player.getBlockY(), cz);
            DoppelgangerEntity decoy = createDoppel(player, level, pos);
            if (decoy != null) {
                decoy.setPhase(1);
                decoys.add(decoy);
            }
        }
        bossP1SplitDecoys.put(boss.getUUID(), decoys);
        bossP1SplitTick.put(boss.getUUID(), now);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
            boss.getX(), boss.getY() + 1.0, boss.getZ(), 25, 0.4, 0.6, 0.4, 0.05);
        level.playSound(null, boss.blockPosition(),
            net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 0.5f);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
            new com.calsavan.network.ScreenFlashPayload(6));
        player.sendSystemMessage(Component.literal(
            "\"You can't kill something that lives inside you.\"")
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
    }

    /**
     * Keeps the decoys on a circle of radius 8 around the player, evenly spaced and turning 0.022
     * radians per tick, a full turn in about 286 ticks. After 300 ticks they are discarded and the
     * split ends with a message; the boss fights on throughout.
     */
    private static void tickP1SplitDecoys(DoppelgangerEntity boss, ServerPlayer player,
                                           ServerLevel level, long now) {
        List<DoppelgangerEntity> decoys = bossP1SplitDecoys.get(boss.getUUID());
        if (decoys == null) return;

        // Decoys circle the player at a fixed radius
        int count = decoys.size();
        for (int i = 0; i < count; i++) {
            DoppelgangerEntity d = decoys.get(i);
            if (d.isRemoved()) continue;
            // The index term keeps them spread out; a removed decoy keeps its slot, so its gap
            // stays in the circle.
            double angle  = 2.0 * Math.PI * i / count + now * 0.022;
            double nx = player.getX() + Math.cos(angle) * 8.0;
            double nz = player.getZ() + Math.sin(angle) * 8.0;
            BlockPos ground = findGround(level, (int)nx, player.getBlockY(), (int)nz);
            double ny  = ground != null ? ground.getY() : player.getY();
            d.setPos(nx, ny, nz);
            facePlayer(d, player);
        }

        Long splitTick = bossP1SplitTick.get(boss.getUUID());
        if (splitTick != null && now - splitTick >= 300L) {
            for (DoppelgangerEntity d : decoys) {
                if (!d.isRemoved()) {
                    level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        d.getX(), d.getY() + 1, d.getZ(), 6, 0.3, 0.5, 0.3, 0.03);
                    d.discard();
                }
            }
            bossP1SplitDecoys.remove(boss.getUUID());
            bossP1SplitTick.remove(boss.getUUID());
            player.sendSystemMessage(Component.literal("\"You chose wrong.\"")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        }
    }

    /**
     * Within 12 blocks the player gets 50 ticks of darkness and a 0.5 drain every 20 ticks, so the
     * darkness does not lapse while they stay close. Smoke, ash and soul particles and an
     * occasional whisper mark the boss.
     */
    private static void tickBossPhase3Particles(DoppelgangerEntity boss, ServerPlayer player,
                                                  ServerLevel level, long now) {
        double dist = boss.distanceTo(player);

        if (dist < BOSS_P3_AURA_RANGE && now % 20 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 1, false, false, false));
            WillpowerManager.drainWillpower(player, 0.5f);
        }

        if (now % 2 == 0)
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                boss.getX(), boss.getY() + 0.5, boss.getZ(), 1, 0.25, 0.5, 0.25, 0.005);
        if (now % 3 == 0)
            level.sendParticles(ParticleTypes.ASH,
                boss.getX(), boss.getY() + 1.2, boss.getZ(), 2, 0.3, 0.4, 0.3, 0.02);
        if (level.getRandom().nextInt(60) == 0)
            level.sendParticles(ParticleTypes.SCULK_SOUL,
                boss.getX(), boss.getY() + 1.0, boss.getZ(), 3, 0.3, 0.5, 0.3, 0.02);

        if (level.getRandom().nextInt(120) == 0)
            level.playSound(null, boss.blockPosition(), ModSounds.DEMONIC_WHISPER.get(),
                SoundSource.HOSTILE, 0.35f, 0.3f);
    }

    /**
     * Cosmetic step for phase 2: heavy smoke every tick, flames and ash at random, soul sand
     * valley ambience at 1 in 40, and a quiet taunt every 180 ticks.
     */
    private static void tickBossPhase2(DoppelgangerEntity boss, ServerPlayer player,
                                        ServerLevel level, long now) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
            boss.getX(), boss.getY() + 0.8, boss.getZ(), 4, 0.35, 0.55, 0.35, 0.01);

        if (level.getRandom().nextInt(3) == 0)
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                boss.getX(), boss.getY() + 0.5, boss.getZ(), 2, 0.3, 0.6, 0.3, 0.01);

        if (level.getRandom().nextInt(5) == 0)
            level.sendParticles(ParticleTypes.ASH,
                boss.getX(), boss.getY() + 1.2, boss.getZ(), 6, 0.4, 0.5, 0.4, 0.04);

        if (level.getRandom().nextInt(40) == 0)
            level.playSound(null, boss.blockPosition(),
                net.minecraft.sounds.SoundEvents.AMBIENT_SOUL_SAND_VALLEY_ADDITIONS.value(),
                SoundSource.HOSTILE, 0.7f, 0.5f);

        Long lastTaunt = lastBossTaunt.get(boss.getUUID());
        if (lastTaunt == null || now - lastTaunt >= BOSS_TAUNT_CD) {
            String taunt = BOSS_P2_TAUNTS[level.getRandom().nextInt(BOSS_P2_TAUNTS.length)];
            player.sendSystemMessage(Component.literal(taunt)
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            lastBossTaunt.put(boss.getUUID(), now);
        }
    }

    /**
     * Same aim as the spread shot with no yaw offset, plus a ghast shooting sound at pitch 0.6 to
     * 0.8.
     */
    private static void shootFireballAt(DoppelgangerEntity boss, ServerPlayer player, ServerLevel level) {
        double eyeY = boss.getY() + boss.getEyeHeight();
        double dx = player.getX() - boss.getX();
        double dy = (player.getY() + 1.0) - eyeY;
        double dz = player.getZ() - boss.getZ();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.001) return;
        LargeFireball fireball = new LargeFireball(level, boss,
            new net.minecraft.world.phys.Vec3(dx / len, dy / len, dz / len), 1);
        fireball.moveTo(boss.getX(), eyeY, boss.getZ());
        level.addFreshEntity(fireball);
        level.playSound(null, boss.blockPosition(),
            net.minecraft.sounds.SoundEvents.GHAST_SHOOT, SoundSource.HOSTILE,
            1.0f, 0.6f + level.getRandom().nextFloat() * 0.2f);
    }

    /**
     * Moves the boss like moveToward at the phase's speed, 0.32, 0.46 or 0.20 per tick; walkDist
     * and walkDistO are advanced by hand because position is set directly. Within 6 blocks there
     * is a 1-in-80 chance of a 2.5-block sidestep, used only if the target foot block is air.
     * Otherwise it climbs one block, or two when only the higher pair is clear, and stops when
     * neither is free. It never steps down here; the gravity in tickBoss handles that.
     */
    private static void bossMoveToward(DoppelgangerEntity boss, ServerPlayer player,
                                        ServerLevel level, int phase) {
        boss.walkDistO = boss.walkDist;
        double speed = phase == 1 ? BOSS_P1_SPEED : phase == 2 ? BOSS_P2_SPEED : BOSS_P3_SPEED;
        boss.walkDist += (float)(speed * 0.9f);

        double dx   = player.getX() - boss.getX();
        double dz   = player.getZ() - boss.getZ();
        double hDist = Math.sqrt(dx * dx + dz * dz);
        if (hDist < 0.5) return;
        double nx = dx / hDist;
        double nz = dz / hDist;

        // Occasional sidestep when close
        if (boss.distanceTo(player) < 6.0 && level.getRandom().nextInt(80) == 0) {
            double side = level.getRandom().nextBoolean() ? 1.0 : -1.0;
            // (-nz, nx) is the direction to the player turned 90 degrees, and side picks left or
            // right.
            double dodgeX = boss.getX() + (-nz * side * 2.5);
            double dodgeZ = boss.getZ() + ( nx * side * 2.5);
            BlockPos dodgeFeet = BlockPos.containing(dodgeX, boss.getY(), dodgeZ);
            if (level.getBlockState(dodgeFeet).isAir()) {
                boss.setPos(dodgeX, boss.getY(), dodgeZ);
                return;
            }
        }

        double newX = boss.getX() + nx * speed;
        double newZ = boss.getZ() + nz * speed;
        double newY = boss.getY();
        BlockPos feet = BlockPos.containing(newX, newY, newZ);
        // If the foot block is solid it checks two clear blocks above for a one-block climb, then
        // the next two for a two-block climb; with neither free the boss does not move this tick.
        if (!level.getBlockState(feet).isAir()) {
            if (level.getBlockState(feet.above()).isAir()
                    && level.getBlockState(feet.above().above()).isAir())
                newY = feet.getY() + 1;
            else if (level.getBlockState(feet.above(2)).isAir()
                    && level.getBlockState(feet.above(3)).isAir())
                newY = feet.getY() + 2;
            else
                return;
        }
        boss.setPos(newX, newY, newZ);

        // A timed action such as ATTACK or LUNGE is not replaced by WALK until its expiry tick has
        // passed.
        Long expiry = bossActionExpiry.get(boss.getUUID());
        long tick = boss.level().getServer() != null
            ? boss.level().getServer().getTickCount() : 0;
        if (expiry == null || tick >= expiry) {
            boss.setAction(BA_WALK);
        }
    }

    /**
     * Sets the action at once and stores the server tick until which bossMoveToward leaves it
     * alone; with no server the expiry counts from 0.
     */
    private static void setBossAction(DoppelgangerEntity boss, int action, int durationTicks) {
        boss.setAction(action);
        long srv = boss.level().getServer() != null
            ? boss.level().getServer().getTickCount() : 0;
        bossActionExpiry.put(boss.getUUID(), srv + durationTicks);
    }

    /**
     * Returns at once for an entity that is not a registered boss. Otherwise it unregisters the
     * boss and clears its per-boss maps. If the player is online it also drops the enrage flag and
     * the bar, then queues a transition after phase 1 or 2. After phase 3 it instead gives slow
     * falling, resistance and a flash and hands over to FinalChoiceHandler. With the player
     * offline, the bar and transition steps are skipped.
     */
    public static void onBossDied(DoppelgangerEntity boss, int phase) {
        UUID pid = bossEntityToPlayer.remove(boss.getUUID());
        if (pid == null) return;

        bossDoppelgangers.remove(pid);
        lastBossAttack.remove(boss.getUUID());
        lastBossFireball.remove(boss.getUUID());
        lastBossTaunt.remove(boss.getUUID());
        lastBossSpecial.remove(boss.getUUID());
        lastBossP2Special.remove(boss.getUUID());
        lastBossP3Anchor.remove(boss.getUUID());
        lastBossP3Lance.remove(boss.getUUID());
        lastBossP3Special.remove(boss.getUUID());
        lastBossP3Dash.remove(boss.getUUID());
        lastBossP3Boom.remove(boss.getUUID());
        bossActionExpiry.remove(boss.getUUID());
        bossFlurryCount.remove(boss.getUUID());
        lastBossFlurryHit.remove(boss.getUUID());
        endSplit(boss.getUUID());

        ServerLevel level = (ServerLevel) boss.level();
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(pid);
        if (player == null) return;

        bossEnraged.remove(pid);
        ServerBossEvent bar = bossBars.remove(pid);
        if (bar != null) bar.removePlayer(player);

        if (phase == 1 || phase == 2) {
            long now = level.getServer().getTickCount();
            // The death tick and position drive the cutscene in tickBossTransition, and the next
            // phase spawns at this position.
            bossTransitions.put(pid, new BossTransition(phase, now, boss.blockPosition()));
        } else {
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 2, false, false));
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.calsavan.network.ScreenFlashPayload(25));
            FinalChoiceHandler.onBossDefeated(player);
        }
    }

    /**
     * Plays a fixed script keyed on ticks since the death. Each step tests for an exact offset, so
     * the script depends on being called once every server tick. From phase 1 the phase-2 boss
     * appears at 65 and the script ends at 80; from phase 2 the phase-3 boss appears at 100 and it
     * ends at 120. Returns true when done, and at once for any other phase.
     */
    private static boolean tickBossTransition(ServerPlayer player, ServerLevel level, BossTransition trans) {
        long now   = level.getServer().getTickCount();
        long t     = now - trans.startTick();
        BlockPos pos = trans.pos();
        UUID     pid = player.getUUID();
        // Effects are centred on the middle of the block, one block up.
        double px  = pos.getX() + 0.5, py = pos.getY() + 1.0, pz = pos.getZ() + 0.5;

        if (trans.fromPhase() == 1) {
            if (t == 0) {
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, px, py, pz, 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.SOUL, px, py, pz, 40, 0.8, 1.0, 0.8, 0.12);
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 1.2f, 0.5f);
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.calsavan.network.ScreenFlashPayload(12));
            }
            if (t == 8)  { player.sendSystemMessage(Component.empty()); player.sendSystemMessage(Component.literal("— It isn't finished. —").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)); }
            if (t == 25) {
                level.sendParticles(ParticleTypes.SOUL, px, py, pz, 20, 1.0, 1.2, 1.0, 0.08);
                HorrorSoundUtil.playForPlayer(player, ModSounds.DEEP_RUMBLE.get(), SoundSource.HOSTILE, 1.0f, 0.3f);
            }
            if (t == 40) player.sendSystemMessage(Component.literal("Something underneath tears through.").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            if (t == 55) {
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), SoundSource.HOSTILE, 1.0f, 0.4f);
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.calsavan.network.ScreenFlashPayload(6));
            }
            if (t == 65) {
                DoppelgangerEntity phase2 = createBossEntity(level, player, pos, 2);
                // Registers the new boss in both maps, but it is not ticked until the transition
                // entry is removed at 80.
                if (phase2 != null) { facePlayer(phase2, player); level.addFreshEntity(phase2); bossDoppelgangers.put(pid, phase2); bossEntityToPlayer.put(phase2.getUUID(), pid); }
            }
            if (t == 75) HorrorSoundUtil.playForPlayer(player, ModSounds.GRUDGE_VOICE.get(), SoundSource.HOSTILE, 1.0f, 0.4f);
            return t >= 80;

        } else if (trans.fromPhase() == 2) {
            if (t == 0) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, px, py, pz, 60, 0.6, 1.0, 0.6, 0.04);
                level.sendParticles(ParticleTypes.ASH, px, py + 0.5, pz, 40, 0.8, 0.8, 0.8, 0.06);
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 0.8f, 0.3f);
            }
            if (t == 15)  { player.sendSystemMessage(Component.empty()); player.sendSystemMessage(Component.literal("...").withStyle(ChatFormatting.DARK_GRAY)); }
            if (t == 22)  player.sendSystemMessage(Component.literal("You thought you'd won.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
            if (t == 25) HorrorSoundUtil.playForPlayer(player, ModSounds.DISTANT_SCREAM.get(), SoundSource.HOSTILE, 0.3f, 0.5f);
            if (t == 35)  player.sendSystemMessage(Component.literal("This is what you buried.").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            if (t == 45)  player.sendSystemMessage(Component.literal("...it's still here.").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            if (t == 60) {
                level.sendParticles(ParticleTypes.ASH, px, py, pz, 15, 0.5, 0.8, 0.5, 0.03);
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.AMBIENT_CAVE.value(), SoundSource.HOSTILE, 0.5f, 0.3f);
            }
            if (t == 75)  player.sendSystemMessage(Component.literal("...it doesn't need to hurt you.").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            if (t == 88)  player.sendSystemMessage(Component.literal("...not anymore.").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            if (t == 95) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.calsavan.network.ScreenFlashPayload(8));
            }
            if (t == 100) {
                DoppelgangerEntity phase3 = createBossEntity(level, player, pos, 3);
                if (phase3 != null) { facePlayer(phase3, player); level.addFreshEntity(phase3); bossDoppelgangers.put(pid, phase3); bossEntityToPlayer.put(phase3.getUUID(), pid); }
            }
            if (t == 110) HorrorSoundUtil.playForPlayer(player, ModSounds.DEMONIC_WHISPER.get(), SoundSource.HOSTILE, 0.5f, 0.35f);
            return t >= 120;
        }
        return true;
    }

    /**
     * Discards every boss and phase-1 decoy, empties every bar and clears every boss map for all
     * players.
     */
    public static void clearAllBosses() {
        for (DoppelgangerEntity boss : bossDoppelgangers.values()) {
            if (!boss.isRemoved()) boss.discard();
        }
        for (ServerBossEvent bar : bossBars.values()) {
            bar.removeAllPlayers();
        }
        bossBars.clear();
        bossEnraged.clear();
        preFightPos.clear();
        preFightDim.clear();
        bossDoppelgangers.clear();
        bossEntityToPlayer.clear();
        lastBossAttack.clear();
        lastBossFireball.clear();
        lastBossTaunt.clear();
        lastBossSpecial.clear();
        lastBossP2Special.clear();
        lastBossP3Anchor.clear();
        lastBossP3Lance.clear();
        lastBossP3Special.clear();
        lastBossP3Dash.clear();
        lastBossP3Boom.clear();
        bossActionExpiry.clear();
        bossFlurryCount.clear();
        lastBossFlurryHit.clear();
        bossP1SplitFired.clear();
        for (List<DoppelgangerEntity> decoys : bossP1SplitDecoys.values()) {
            for (DoppelgangerEntity d : decoys) if (!d.isRemoved()) d.discard();
        }
        bossP1SplitDecoys.clear();
        bossP1SplitTick.clear();
        bossTransitions.clear();
    }

    /**
     * The calm doppelganger for each player, keyed by player UUID.
     */
    private static final Map<UUID, DoppelgangerEntity> comfortDoppelgangers = new HashMap<>();
    /**
     * Entity-to-player mirror of comfortDoppelgangers, updated by every add and remove.
     */
    private static final Map<UUID, UUID>               comfortEntityToPlayer = new HashMap<>();
    /**
     * Set to true once the comfort copy has reached the player and FinalChoiceHandler has been
     * told, so that happens once per copy.
     */
    private static final Map<UUID, Boolean>            comfortSpoke        = new HashMap<>();

    /**
     * The comfort copy walks 0.09 blocks per tick and stops within 2.5 blocks.
     */
    private static final double COMFORT_SPEED     = 0.09;
    private static final double COMFORT_TALK_DIST = 2.5;

    /**
     * Replaces any existing comfort copy and resets its spoken flag, then spawns a new one 5
     * blocks behind the player with the player's name shown in aqua. If no ground is found there,
     * it uses the player's own block height at that offset.
     */
    public static void spawnComfortDoppelganger(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        UUID pid = player.getUUID();

        DoppelgangerEntity existing = comfortDoppelgangers.remove(pid);
        if (existing != null) {
            comfortEntityToPlayer.remove(existing.getUUID());
            if (!existing.isRemoved()) existing.discard();
        }
        comfortSpoke.remove(pid);

        float yRad = player.getYRot() * (float)(Math.PI / 180.0);
        int sx = player.getBlockX() + (int)(Math.sin(yRad) * 5);
        int sz = player.getBlockZ() - (int)(Math.cos(yRad) * 5);
        BlockPos spawnPos = findGround(level, sx, player.getBlockY(), sz);
        if (spawnPos == null)
            spawnPos = player.blockPosition().offset((int)(Math.sin(yRad) * 5), 0, -(int)(Math.cos(yRad) * 5));

        DoppelgangerEntity doppel = ModEntityTypes.DOPPELGANGER.get().create(level);
        if (doppel == null) return;

        doppel.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        doppel.setOwnerUUID(player.getUUID());
        doppel.setPersistenceRequired();
        doppel.setCustomName(Component.literal(player.getGameProfile().getName())
            .withStyle(ChatFormatting.AQUA));
        doppel.setCustomNameVisible(true);
        facePlayer(doppel, player);
        level.addFreshEntity(doppel);

        comfortDoppelgangers.put(pid, doppel);
        comfortEntityToPlayer.put(doppel.getUUID(), pid);
    }

    /**
     * For each comfort copy, it drops the entry if the entity is dead or removed and discards the
     * copy if its player left. It then applies the same 0.25-per-tick gravity as the boss and
     * faces the player. Until it has spoken it walks toward the player with occasional green
     * sparkles; on reaching 2.5 blocks it calls FinalChoiceHandler.onComfortFacing once and then
     * stands still.
     */
    public static void tickAllComfort() {
        if (comfortDoppelgangers.isEmpty()) return;

        java.util.Iterator<Map.Entry<UUID, DoppelgangerEntity>> iter =
            comfortDoppelgangers.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            UUID             pid   = entry.getKey();
            DoppelgangerEntity doppel = entry.getValue();

            if (doppel.isRemoved() || !doppel.isAlive()) {
                iter.remove();
                comfortEntityToPlayer.remove(doppel.getUUID());
                comfortSpoke.remove(pid);
                continue;
            }

            ServerLevel level    = (ServerLevel) doppel.level();
            ServerPlayer player  = level.getServer().getPlayerList().getPlayer(pid);

            if (player == null || player.isRemoved()) {
                doppel.discard();
                iter.remove();
                comfortEntityToPlayer.remove(doppel.getUUID());
                comfortSpoke.remove(pid);
                continue;
            }

            BlockPos feetBelow = BlockPos.containing(doppel.getX(), doppel.getY() - 0.1, doppel.getZ());
            if (level.getBlockState(feetBelow).isAir() && doppel.getY() > level.getMinBuildHeight() + 1) {
                doppel.setPos(doppel.getX(), doppel.getY() - 0.25, doppel.getZ());
            }
            facePlayer(doppel, player);

            double dist = doppel.distanceTo(player);

            // After speaking it only keeps facing the player and falling.
            if (Boolean.TRUE.equals(comfortSpoke.get(pid))) continue;

            if (dist > COMFORT_TALK_DIST) {
                moveToward(doppel, player, COMFORT_SPEED, level);
                if (level.getRandom().nextInt(10) == 0)
                    level.sendParticles(
                        net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                        doppel.getX(), doppel.getY() + 1.2, doppel.getZ(),
                        1, 0.3, 0.4, 0.3, 0.01);
            } else {
                comfortSpoke.put(pid, true);
                FinalChoiceHandler.onComfortFacing(player);
            }
        }
    }

    /**
     * Removes the player's comfort copy without effects and resets its spoken flag.
     */
    public static void discardComfortDoppelganger(ServerPlayer player) {
        UUID pid = player.getUUID();
        DoppelgangerEntity d = comfortDoppelgangers.remove(pid);
        if (d != null) {
            comfortEntityToPlayer.remove(d.getUUID());
            if (!d.isRemoved()) d.discard();
        }
        comfortSpoke.remove(pid);
    }

    /**
     * Plays light and chime effects at the copy only; nothing is removed or changed.
     */
    public static void extendComfortHand(ServerPlayer player) {
        DoppelgangerEntity doppel = comfortDoppelgangers.get(player.getUUID());
        if (doppel == null || doppel.isRemoved()) return;
        ServerLevel level = (ServerLevel) doppel.level();
        level.sendParticles(
            net.minecraft.core.particles.ParticleTypes.END_ROD,
            doppel.getX(), doppel.getY() + 1.2, doppel.getZ(),
            25, 0.4, 0.2, 0.4, 0.04);
        level.playSound(null, doppel.blockPosition(),
            net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    /**
     * Unregisters the copy first, so the maps are cleared even if the entity was already removed,
     * then plays a burst of light and sound at it and discards it.
     */
    public static void mergeComfortIntoPlayer(ServerPlayer player) {
        DoppelgangerEntity doppel = comfortDoppelgangers.remove(player.getUUID());
        if (doppel == null) return;
        comfortEntityToPlayer.remove(doppel.getUUID());
        comfortSpoke.remove(player.getUUID());
        if (doppel.isRemoved()) return;

        ServerLevel level = (ServerLevel) doppel.level();
        level.sendParticles(
            net.minecraft.core.particles.ParticleTypes.END_ROD,
            doppel.getX(), doppel.getY() + 1.0, doppel.getZ(),
            50, 0.5, 0.7, 0.5, 0.09);
        level.sendParticles(
            net.minecraft.core.particles.ParticleTypes.FLASH,
            doppel.getX(), doppel.getY() + 1.0, doppel.getZ(),
            1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, doppel.blockPosition(),
            net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
            SoundSource.PLAYERS, 1.5f, 1.2f);
        doppel.discard();
    }

    /**
     * Discards every comfort copy and empties all three comfort maps.
     */
    public static void clearAllComfort() {
        for (DoppelgangerEntity d : comfortDoppelgangers.values()) {
            if (!d.isRemoved()) d.discard();
        }
        comfortDoppelgangers.clear();
        comfortEntityToPlayer.clear();
        comfortSpoke.clear();
    }
}
