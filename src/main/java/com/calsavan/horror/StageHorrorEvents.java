/*
 * Runs per-player scare effects, each gated by the player's story stage. A caller passes each
 * player, their level, stage and a tick counter to tick, which records a once-per-second position
 * history and then calls the effect handlers whose stage-index range covers the current stage.
 * Nearly every handler keeps its own static maps keyed by player UUID: an absolute tick before
 * which it stays idle, a small per-tick random chance, and, for timed effects, a tick at which a
 * change is undone on a later call. The crafting listener corrupts item names and the tick path
 * restores them, onRevelationReached re-arms the farewell scene, and cleanUp drops a player's
 * state.
 */
package com.calsavan.horror;

import com.calsavan.ModEntityTypes;
import com.calsavan.ModSounds;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Stage-specific environmental horror events.
 */
public final class StageHorrorEvents {

    private StageHorrorEvents() {}

    // ── Record helper ──────────────────────────────────────────────────────
    private record PosSample(long tick, double x, double y, double z) {}

    // ── Position history ───────────────────────────────────────────────────
    private static final Map<UUID, ArrayDeque<PosSample>> posHistory = new HashMap<>();
    /**
     * Keeps at most 20 samples; at one sample every 20 ticks that covers about the last 20
     * seconds, enough for the 3 to 8 second look-backs used below.
     */
    private static final int MAX_HISTORY = 20;

    // ══════════════════════════════════════════════════════════════════════
    //  MAIN TICK DISPATCHER
    // ══════════════════════════════════════════════════════════════════════

    public static void tick(ServerPlayer player, ServerLevel level,
                            StoryStage stage, long gameTick) {
        // The tick counter must increase between calls, because every cooldown and revert time
        // below is stored as an absolute value of it.
        UUID id = player.getUUID();

        // Sampling starts at INTRUSION and runs only when gameTick is a multiple of 20, so samples
        // land on ticks such as 980, 1000 and 1020; before that stage there is no history and
        // look-ups return null.
        if (stage.index >= StoryStage.INTRUSION.index && gameTick % 20 == 0) {
            recordPosition(id, player, gameTick);
        }

        // The stage ranges below are inclusive and overlap. At index 3, for example, the
        // footsteps, doors, name corruption, echo, torch flicker, gravel, hunger and craft restore
        // handlers all run.
        int s = stage.index;

        if (s >= 1 && s <= 5)
            tickDoppelgangerFootsteps(player, level, id, gameTick);

        if (s >= 1 && s <= 5)
            tickDoorInteraction(player, level, id, gameTick);

        if (s >= 1 && s <= 4)
            tickNameCorruption(player, level, id, gameTick);

        if (s >= 2 && s <= 5)
            tickCaveEcho(player, level, id, gameTick);

        if (s >= 2 && s <= 5)
            tickTorchFlicker(player, level, id, gameTick);

        if (s >= 2 && s <= 3)
            tickGravelCeiling(player, level, id, gameTick);

        if (s >= 3 && s <= 5)
            tickHungerPhantom(player, id, gameTick);

        // This handler only restores names. The corruption itself happens in onItemCrafted, which
        // has its own gate based on DEFIANCE and RESOLVED rather than this index range.
        if (s >= 3 && s <= 5)
            tickCorruptedCraftRestore(player, id, gameTick);

        if (s >= 4 && s <= 5)
            tickMirrorMoment(player, level, id, gameTick);

        // Both index-5 handlers act only in the End. The dragon bar handler still clears an
        // expired bar when the player is in another dimension.
        if (s == 5)
            tickEndAmbienceCorruption(player, level, id, gameTick);

        if (s == 5)
            tickDragonBarFlicker(player, level, id, gameTick);

        // Revelation stage — farewell scene + The Answer
        if (s == 6)
            tickDoppelgangerFarewell(player, level, id, gameTick);
        // The farewell handler spawns its figure once and then drives it. The Answer only rolls on
        // every 100th tick.
        if (s == 6)
            tickTheAnswer(player, level, id, gameTick);
    }

    // ── Craft corruption event ──────────────────────────────────────────────

    @net.neoforged.bus.api.SubscribeEvent
    public static void onItemCrafted(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.ItemCraftedEvent event) {
        // Renames the crafted output stack in place for a server player at or past DEFIANCE but
        // not RESOLVED, and queues the rename to be undone.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StoryStage stage = StoryProgressManager.getStage(player);
        if (stage.index < StoryStage.DEFIANCE.index || stage == StoryStage.RESOLVED) return;
        // Empty results are skipped, so there is always a real stack to rename.
        if (event.getCrafting().isEmpty()) return;

        // ~15% chance
        if (player.level().getRandom().nextFloat() > 0.15f) return;

        net.minecraft.world.item.ItemStack crafted = event.getCrafting();
        net.minecraft.network.chat.Component originalName =
                crafted.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        // The earlier custom name is kept so that the restore can put it back, or remove the
        // component entirely when there was none.
        boolean hadName = originalName != null;

        // Picks one of the four phrases uniformly.
        int idx = player.level().getRandom().nextInt(CORRUPT_NAMES.length);
        crafted.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    Component.literal(CORRUPT_NAMES[idx])
                             .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));

        // The revert time is 60 ticks after the server's current tick count. It is later compared
        // against the gameTick passed into tick.
        long revertAt = player.level().getServer().getTickCount() + 60L;
        // Each player has one pending entry. A second corruption before the first reverts replaces
        // it, and only the latest original name is remembered.
        craftCorrupts.put(player.getUUID(),
                new CraftCorrupt(originalName, hadName, revertAt));
    }

    /**
     * Clears the one-shot farewell flag so the scene can play again on the next Revelation tick,
     * then sends stage effect code 0 to this player's client.
     */
    public static void onRevelationReached(ServerPlayer player) {
        farewellTriggered.remove(player.getUUID());
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.calsavan.network.StageEffectPayload(0));
    }

    // ══════════════════════════════════════════════════════════════════════
    //  POSITION HISTORY
    // ══════════════════════════════════════════════════════════════════════

    private static void recordPosition(UUID id, ServerPlayer player, long gameTick) {
        // Appends the new sample and trims from the front, so the deque stays ordered oldest to
        // newest and never exceeds MAX_HISTORY.
        ArrayDeque<PosSample> history = posHistory.computeIfAbsent(id, k -> new ArrayDeque<>());
        history.addLast(new PosSample(gameTick, player.getX(), player.getY(), player.getZ()));
        while (history.size() > MAX_HISTORY) history.removeFirst();
    }

    /**
     * Returns the sample whose tick is nearest to secondsAgo seconds before gameTick, or null.
     * Example: gameTick 1010 and secondsAgo 5 give a target of 910; the samples at 900 and 920 are
     * both 10 away, and the strict comparison keeps the first, older one. If the history covers
     * only ticks 980 and 1000, the best gap is 70 and null is returned.
     */
    private static PosSample getSampleFromSecondsAgo(UUID id, long gameTick, int secondsAgo) {
        ArrayDeque<PosSample> history = posHistory.get(id);
        if (history == null || history.isEmpty()) return null;
        long target = gameTick - secondsAgo * 20L;
        PosSample best = null;
        long bestDist = Long.MAX_VALUE;
        for (PosSample s : history) {
            long d = Math.abs(s.tick() - target);
            if (d < bestDist) { bestDist = d; best = s; }
        }
        // The 30-tick tolerance is wider than the 20-tick sample spacing, so any target inside the
        // recorded span finds a match.
        return bestDist < 30 ? best : null;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  1. DOPPELGANGER FOOTSTEPS
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, Long> footstepCooldown = new HashMap<>();
    /**
     * 4800 ticks, four minutes at 20 ticks per second, between footstep plays for one player.
     */
    private static final long FOOTSTEP_INTERVAL = 2400L * 2;

    private static void tickDoppelgangerFootsteps(ServerPlayer player, ServerLevel level,
                                                    UUID id, long gameTick) {
        if (gameTick < footstepCooldown.getOrDefault(id, 0L)) return;
        // Once the cooldown has passed there is a 0.12% chance per tick, roughly one success every
        // 833 ticks.
        if (level.getRandom().nextFloat() > 0.0012f) return;

        // nextInt(6) yields 0 to 5, so the sound comes from where the player stood 3 to 8 seconds
        // ago.
        int secondsAgo = 3 + level.getRandom().nextInt(6);
        PosSample old = getSampleFromSecondsAgo(id, gameTick, secondsAgo);
        // When no sample matches, the cooldown is not set and the roll repeats on later ticks.
        if (old == null) return;

        // The casts truncate toward zero, so an x of -3.7 maps to block -3 and an x of 3.7 maps to
        // block 3.
        BlockPos pos = new BlockPos((int) old.x(), (int) old.y(), (int) old.z());
        // A null player argument means no one is excluded, so everyone nearby hears it, including
        // this player.
        level.playSound(null, pos, ModSounds.FOOTSTEPS_CONCRETE.get(),
                SoundSource.AMBIENT, 0.35f, 0.65f + level.getRandom().nextFloat() * 0.15f);

        footstepCooldown.put(id, gameTick + FOOTSTEP_INTERVAL);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  2. DOORS OPENING AT NIGHT
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, Long>     doorCooldown  = new HashMap<>();
    /**
     * Tick at which the door opened by this effect is due to close; it is paired with activeDoor.
     */
    private static final Map<UUID, Long>     doorCloseTick = new HashMap<>();
    /**
     * Position of the lower half of the door this effect opened.
     */
    private static final Map<UUID, BlockPos> activeDoor    = new HashMap<>();
    /**
     * 8400 ticks, seven minutes, between door openings.
     */
    private static final long DOOR_COOLDOWN = 2800L * 3;
    /**
     * The door stays open for 60 ticks, three seconds.
     */
    private static final long DOOR_OPEN_DURATION = 60L;

    private static void tickDoorInteraction(ServerPlayer player, ServerLevel level,
                                             UUID id, long gameTick) {
        // Outside the Overworld neither the open step nor the pending close step runs, so a
        // scheduled close waits until the player returns.
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;

        Long closeTick = doorCloseTick.get(id);
        BlockPos doorPos = activeDoor.get(id);
        // The close step runs before the night and cooldown checks, so a door opened near dawn
        // still closes on time.
        if (closeTick != null && doorPos != null && gameTick >= closeTick) {
            BlockState st = level.getBlockState(doorPos);
            // The door is closed only if it is still an open door. If it was shut or broken
            // meanwhile, nothing changes, but the tracking entries are cleared either way.
            if (st.getBlock() instanceof DoorBlock && st.getValue(BlockStateProperties.OPEN)) {
                level.setBlockAndUpdate(doorPos, st.setValue(BlockStateProperties.OPEN, false));
                // activeDoor always holds the lower half, so the upper half is one block above it.
                BlockPos other = doorPos.above();
                BlockState otherSt = level.getBlockState(other);
                if (otherSt.getBlock() instanceof DoorBlock)
                    level.setBlockAndUpdate(other, otherSt.setValue(BlockStateProperties.OPEN, false));
                level.playSound(null, doorPos, SoundEvents.WOODEN_DOOR_CLOSE,
                        SoundSource.BLOCKS, 0.5f, 0.9f);
            }
            doorCloseTick.remove(id);
            activeDoor.remove(id);
        }

        // Doors open only at night, once the cooldown has passed, with a 0.06% chance per tick.
        if (!level.isNight()) return;
        if (gameTick < doorCooldown.getOrDefault(id, 0L)) return;
        if (level.getRandom().nextFloat() > 0.0006f) return;

        BlockPos center = player.blockPosition();
        BlockPos found = null;

        outer:
        for (int dx = -15; dx <= 15; dx++)
            for (int dz = -15; dz <= 15; dz++)
                for (int dy = -3; dy <= 5; dy++) {
                    // Scans a 31 by 31 by 9 box (8649 blocks) in x, then z, then y order and takes
                    // the first closed lower door half it meets. Which door is chosen depends on
                    // that order, not on distance.
                    BlockPos check = center.offset(dx, dy, dz);
                    BlockState st = level.getBlockState(check);
                    if (st.getBlock() instanceof DoorBlock
                            && st.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                            && !st.getValue(BlockStateProperties.OPEN)) {
                        found = check;
                        break outer;
                    }
                }

        if (found == null) return;

        BlockState ds = level.getBlockState(found);
        // Both halves are opened explicitly, and the top half only if it is still a door block.
        level.setBlockAndUpdate(found, ds.setValue(BlockStateProperties.OPEN, true));
        BlockState topSt = level.getBlockState(found.above());
        if (topSt.getBlock() instanceof DoorBlock)
            level.setBlockAndUpdate(found.above(), topSt.setValue(BlockStateProperties.OPEN, true));
        level.playSound(null, found, SoundEvents.WOODEN_DOOR_OPEN,
                SoundSource.BLOCKS, 0.6f, 0.8f);

        // The door, its close tick and the cooldown are recorded together: the close is due 60
        // ticks later, and the next opening at least 8400 ticks later.
        activeDoor.put(id, found);
        doorCloseTick.put(id, gameTick + DOOR_OPEN_DURATION);
        doorCooldown.put(id, gameTick + DOOR_COOLDOWN);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  3. NAME CORRUPTION IN CHAT
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, Long> nameCorrCooldown = new HashMap<>();
    /**
     * 18000 ticks, fifteen minutes.
     */
    private static final long NAME_CORR_COOLDOWN = 6000L * 3;

    private static void tickNameCorruption(ServerPlayer player, ServerLevel level,
                                            UUID id, long gameTick) {
        if (gameTick < nameCorrCooldown.getOrDefault(id, 0L)) return;
        // 0.03% per tick, about one success every 3333 ticks once the cooldown has passed.
        if (level.getRandom().nextFloat() > 0.0003f) return;

        String name = player.getName().getString();
        // Splits the name at its middle, at least one character in. For "Robin" (5 characters) mid
        // is 2, giving "Ro", then U+0336 (combining long stroke overlay), then "bin", so the
        // stroke is drawn over the "o".
        int mid = Math.max(1, name.length() / 2);
        String corrupted = name.substring(0, mid) + "\u0336" + name.substring(mid);

        // Sent to this player alone as a system chat line.
        player.sendSystemMessage(
                Component.literal("[" + corrupted + "] is still here.")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));

        nameCorrCooldown.put(id, gameTick + NAME_CORR_COOLDOWN);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  4. CAVE ECHO
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, Long> echoCooldown = new HashMap<>();
    /**
     * 6000 ticks, five minutes.
     */
    private static final long ECHO_COOLDOWN = 3000L * 2;

    private static void tickCaveEcho(ServerPlayer player, ServerLevel level,
                                      UUID id, long gameTick) {
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;
        // Runs only at block Y 50 or lower.
        if (player.getBlockY() > 50) return;
        if (gameTick < echoCooldown.getOrDefault(id, 0L)) return;
        if (level.getRandom().nextFloat() > 0.0010f) return;

        // Looks back 3 to 5 seconds and plays the footstep sound more quietly (0.25 instead of
        // 0.35) and at a lower pitch (0.45 to 0.55 instead of 0.65 to 0.80).
        PosSample old = getSampleFromSecondsAgo(id, gameTick, 3 + level.getRandom().nextInt(3));
        if (old == null) return;

        BlockPos pos = new BlockPos((int) old.x(), (int) old.y(), (int) old.z());
        level.playSound(null, pos, ModSounds.FOOTSTEPS_CONCRETE.get(),
                SoundSource.AMBIENT, 0.25f, 0.45f + level.getRandom().nextFloat() * 0.10f);

        echoCooldown.put(id, gameTick + ECHO_COOLDOWN);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  5. BLOCK FLICKER NEAR LIGHT SOURCES
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, Long> torchFlickerCooldown = new HashMap<>();
    /**
     * 4800 ticks, four minutes.
     */
    private static final long TORCH_FLICKER_COOLDOWN = 2400L * 2;

    private static void tickTorchFlicker(ServerPlayer player, ServerLevel level,
                                          UUID id, long gameTick) {
        // Unlike its neighbours, this effect runs in any dimension.
        if (gameTick < torchFlickerCooldown.getOrDefault(id, 0L)) return;
        if (level.getRandom().nextFloat() > 0.0008f) return;

        // Scans 25 by 11 by 25 blocks (6875 positions) for floor and wall torches. Only the plain
        // torch blocks match.
        BlockPos center = player.blockPosition();
        int count = 0;

        outer:
        for (int dx = -12; dx <= 12; dx++)
            for (int dy = -4; dy <= 6; dy++)
                for (int dz = -12; dz <= 12; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState st = level.getBlockState(pos);
                    if (!st.is(Blocks.TORCH) && !st.is(Blocks.WALL_TORCH)) continue;
                    // Particles spawn at the block's horizontal centre, 0.4 above its base.
                    double tx = pos.getX() + 0.5, ty = pos.getY() + 0.4, tz = pos.getZ() + 0.5;
                    level.sendParticles(ParticleTypes.SMOKE, tx, ty, tz, 3, 0.05, 0.10, 0.05, 0.01);
                    level.sendParticles(ParticleTypes.FLAME, tx, ty, tz, 2, 0.03, 0.06, 0.03, 0.005);
                    // Stops after 20 torches, which caps the work at 40 particle sends.
                    if (++count >= 20) break outer;
                }

        // A single extinguish sound plays at the player, and only if at least one torch flickered.
        if (count > 0) {
            level.playSound(null, center, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.AMBIENT, 0.15f, 0.6f + level.getRandom().nextFloat() * 0.2f);
        }

        // The cooldown is set even when no torch was found, so a successful roll in an area
        // without torches still costs the full wait.
        torchFlickerCooldown.put(id, gameTick + TORCH_FLICKER_COOLDOWN);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  6. SLOW GRAVEL CEILING
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, Long>     lastMoveTime   = new HashMap<>();
    /**
     * Block position the player last counted as having moved to. Together with lastMoveTime it
     * measures how long they have stood still.
     */
    private static final Map<UUID, BlockPos> lastMovePos    = new HashMap<>();
    private static final Map<UUID, Long>     gravelCooldown = new HashMap<>();
    /**
     * 200 ticks, ten seconds, of standing still before gravel can appear.
     */
    private static final long STILL_THRESHOLD  = 200L;
    /**
     * 7200 ticks, six minutes.
     */
    private static final long GRAVEL_COOLDOWN  = 3600L * 2;

    private static void tickGravelCeiling(ServerPlayer player, ServerLevel level,
                                           UUID id, long gameTick) {
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;
        // Runs only in the Overworld at block Y 30 or lower.
        if (player.getBlockY() > 30) return;

        // During the cooldown this return comes before movement tracking, so stillness is later
        // measured from the last recorded move or from the gravel placement.
        if (gameTick < gravelCooldown.getOrDefault(id, 0L)) return;

        BlockPos cur  = player.blockPosition();
        BlockPos last = lastMovePos.get(id);

        // A move counts only if the squared distance exceeds 1. One block along one axis gives
        // exactly 1 and is ignored, while a diagonal step (1 + 1 = 2) or two blocks straight
        // resets the timer. Ignored moves do not update the stored position, so later distances
        // are still measured from it.
        if (last == null || cur.distSqr(last) > 1.0) {
            lastMovePos.put(id, cur);
            lastMoveTime.put(id, gameTick);
            return;
        }

        // The getOrDefault with gameTick yields 0 when no time was ever recorded.
        long stillFor = gameTick - lastMoveTime.getOrDefault(id, gameTick);
        if (stillFor < STILL_THRESHOLD) return;

        // Searches from 8 blocks above the player down to 5, and places gravel in the first air
        // block that rests on a non-air block.
        for (int up = 8; up >= 5; up--) {
            BlockPos above = cur.above(up);
            if (!level.getBlockState(above).isAir()) continue;
            if (level.getBlockState(above.below()).isAir()) continue;
            // On success the stillness timer restarts and the cooldown begins. If no spot
            // qualifies, nothing is set and the search repeats every tick while the player stays
            // still.
            level.setBlockAndUpdate(above, Blocks.GRAVEL.defaultBlockState());
            gravelCooldown.put(id, gameTick + GRAVEL_COOLDOWN);
            lastMoveTime.put(id, gameTick);
            return;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  7. HUNGER PHANTOM
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, Long>    hungerPhantomCooldown = new HashMap<>();
    /**
     * Tick at which the saved food level is written back.
     */
    private static final Map<UUID, Long>    hungerRestoreTick      = new HashMap<>();
    private static final Map<UUID, Integer> savedFoodLevel         = new HashMap<>();
    /**
     * 10800 ticks, nine minutes.
     */
    private static final long HUNGER_PHANTOM_COOLDOWN = 3600L * 3;

    private static void tickHungerPhantom(ServerPlayer player, UUID id, long gameTick) {
        Long restoreTick = hungerRestoreTick.get(id);
        // The restore runs before the cooldown gate, so the 40-tick hunger always ends on the
        // first call at or after its tick.
        if (restoreTick != null && gameTick >= restoreTick) {
            Integer saved = savedFoodLevel.remove(id);
            hungerRestoreTick.remove(id);
            // The saved value overwrites any food eaten during the two seconds.
            if (saved != null) player.getFoodData().setFoodLevel(saved);
        }

        if (gameTick < hungerPhantomCooldown.getOrDefault(id, 0L)) return;
        if (player.serverLevel().getRandom().nextFloat() > 0.0007f) return;

        int currentFood = player.getFoodData().getFoodLevel();
        savedFoodLevel.put(id, currentFood);
        // The food level is held at 0 for 40 ticks. Saturation is not touched.
        player.getFoodData().setFoodLevel(0);
        hungerRestoreTick.put(id, gameTick + 40L);
        hungerPhantomCooldown.put(id, gameTick + HUNGER_PHANTOM_COOLDOWN);

        // The true flag shows the text as an action bar message above the hotbar, not in chat.
        player.displayClientMessage(
                Component.literal("A sudden, hollow hunger.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  8. CORRUPTED CRAFT RESTORE (on-tick version)
    // ══════════════════════════════════════════════════════════════════════

    // ── Craft corruption ──────────────────────────────────────────────────
    private record CraftCorrupt(
            net.minecraft.network.chat.Component originalName,
            boolean hadName,
            long revertAt) {}
    /**
     * At most one pending corruption per player. onItemCrafted writes it and
     * tickCorruptedCraftRestore consumes it.
     */
    private static final Map<UUID, CraftCorrupt> craftCorrupts = new HashMap<>();
    /**
     * Also used as the match list on restore: any stack whose plain-text custom name equals one of
     * these counts as corrupted.
     */
    private static final String[] CORRUPT_NAMES = {
        "Something Wrong", "Not Yours", "Made of Regret", "Don't Keep This"
    };

    // ══════════════════════════════════════════════════════════════════════
    //  9. MIRROR MOMENT
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, Long> mirrorCooldown = new HashMap<>();
    /**
     * 7200 ticks, six minutes.
     */
    private static final long MIRROR_COOLDOWN = 3600L * 2;

    private static void tickMirrorMoment(ServerPlayer player, ServerLevel level,
                                          UUID id, long gameTick) {
        // Requires the raw local brightness at the player's block to be at most 5.
        int light = level.getMaxLocalRawBrightness(player.blockPosition());
        if (light > 5) return;
        if (gameTick < mirrorCooldown.getOrDefault(id, 0L)) return;
        if (level.getRandom().nextFloat() > 0.0006f) return;

        // Cos and sin of the yaw form a vector perpendicular to the facing direction (-sin, cos)
        // used elsewhere in this class. The figure therefore stands 2.5 blocks to one side of the
        // player, not ahead: at yaw 0 the offset is +2.5 in x.
        float yaw = player.getYRot();
        double rx = Math.cos(Math.toRadians(yaw));
        double rz = Math.sin(Math.toRadians(yaw));
        double bx = player.getX() + rx * 2.5;
        double by = player.getY();
        double bz = player.getZ() + rz * 2.5;

        // Figure outlined in soul fire
        // Head
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, bx, by+1.7, bz, 2, 0.10, 0.10, 0.10, 0.010);
        // Arms
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, bx+rx*0.3, by+1.35, bz+rz*0.3, 1, 0.05, 0.05, 0.05, 0.005);
        // Arm and leg points are mirrored by ±0.3 and ±0.15 along that same side vector around the
        // body's column.
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, bx-rx*0.3, by+1.35, bz-rz*0.3, 1, 0.05, 0.05, 0.05, 0.005);
        // Torso
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, bx, by+1.05, bz, 2, 0.08, 0.10, 0.08, 0.005);
        // Two torso points, at 1.05 and 0.70 above the feet, fill the gap between the arms and the
        // legs.
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, bx, by+0.70, bz, 2, 0.07, 0.08, 0.07, 0.005);
        // Legs
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, bx+rx*0.15, by+0.30, bz+rz*0.15, 1, 0.04, 0.15, 0.04, 0.005);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, bx-rx*0.15, by+0.30, bz-rz*0.15, 1, 0.04, 0.15, 0.04, 0.005);

        // The whisper plays at the player, not at the figure.
        level.playSound(null, player.blockPosition(),
                ModSounds.CREEPY_GHOST_WHISPER.get(), SoundSource.AMBIENT, 0.15f, 0.4f);
        mirrorCooldown.put(id, gameTick + MIRROR_COOLDOWN);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  10. END AMBIENCE CORRUPTION (End dimension)
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, Long> endAmbienceCooldown = new HashMap<>();
    /**
     * 10800 ticks, nine minutes.
     */
    private static final long END_AMBIENCE_COOLDOWN = 3600L * 3;

    // ── The End environmental effects ────────────────────────────────────────

    private static void tickEndAmbienceCorruption(ServerPlayer player, ServerLevel level,
                                                    UUID id, long gameTick) {
        if (level.dimension() != net.minecraft.world.level.Level.END) return;
        if (gameTick < endAmbienceCooldown.getOrDefault(id, 0L)) return;
        if (level.getRandom().nextFloat() > 0.0005f) return;

        // Sends stage effect code 1 only to this player's client. No world state changes on the
        // server.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.calsavan.network.StageEffectPayload(1));
        endAmbienceCooldown.put(id, gameTick + END_AMBIENCE_COOLDOWN);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  11. DRAGON BOSS BAR FLICKER
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, ServerBossEvent> dragonBarAdded = new HashMap<>();
    /**
     * Fake bar currently shown to the player, kept so that it can be removed again.
     */
    private static final Map<UUID, Long> dragonBarCooldown    = new HashMap<>();
    /**
     * Tick at which the fake bar is taken away.
     */
    private static final Map<UUID, Long> dragonBarRestoreTick = new HashMap<>();
    /**
     * 6000 ticks, five minutes.
     */
    private static final long DRAGON_BAR_COOLDOWN = 3000L * 2;
    /**
     * Shown for 60 ticks, three seconds.
     */
    private static final long DRAGON_BAR_DURATION = 60L;

    private static void tickDragonBarFlicker(ServerPlayer player, ServerLevel level,
                                               UUID id, long gameTick) {
        Long restoreTick = dragonBarRestoreTick.get(id);
        // Removal runs before the End check, so the bar still goes away if the player leaves the
        // End during these 60 ticks.
        if (restoreTick != null && gameTick >= restoreTick) {
            ServerBossEvent fakeBar = dragonBarAdded.remove(id);
            if (fakeBar != null) fakeBar.removePlayer(player);
            dragonBarRestoreTick.remove(id);
        }

        if (level.dimension() != net.minecraft.world.level.Level.END) return;
        if (gameTick < dragonBarCooldown.getOrDefault(id, 0L)) return;
        if (level.getRandom().nextFloat() > 0.0008f) return;

        // A new boss bar titled with the player's own name, red and full, and shown to this player
        // only.
        ServerBossEvent fakeBar = new ServerBossEvent(
                Component.literal(player.getName().getString())
                        .withStyle(ChatFormatting.DARK_RED),
                BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.PROGRESS);
        fakeBar.setProgress(1.0f);
        fakeBar.addPlayer(player);
        dragonBarAdded.put(id, fakeBar);
        dragonBarRestoreTick.put(id, gameTick + DRAGON_BAR_DURATION);
        dragonBarCooldown.put(id, gameTick + DRAGON_BAR_COOLDOWN);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  FAREWELL SCENE — Doppelganger walks away once at Revelation
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, DoppelgangerEntity> farewellDoppel     = new HashMap<>();
    /**
     * Tick at which the farewell figure spawned.
     */
    private static final Map<UUID, Long>  farewellStartTick = new HashMap<>();
    /**
     * Players whose farewell has already started. Cleared by onRevelationReached and cleanUp.
     */
    private static final Set<UUID>        farewellTriggered = new HashSet<>();
    private static final long FAREWELL_DURATION = 240L; // 12 seconds

    // ══════════════════════════════════════════════════════════════════════
    //  THE ANSWER — rare environmental message event (Revelation stage)
    //  Places a sign with a direct message, then removes it.
    // ══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, Long>       answerCooldown    = new HashMap<>();
    /**
     * Where the message sign stands. An entry here means a sign is currently up.
     */
    private static final Map<UUID, BlockPos>   answerSignPos     = new HashMap<>();
    /**
     * Block the sign replaced, put back when the sign expires.
     */
    private static final Map<UUID, BlockState> answerOrigBlock   = new HashMap<>();
    /**
     * Tick at which the sign is taken down.
     */
    private static final Map<UUID, Long>       answerRestoreAt   = new HashMap<>();
    /**
     * 30000 ticks, 25 minutes, between signs.
     */
    private static final long ANSWER_COOLDOWN  = 6000L * 5;
    private static final long ANSWER_DURATION  = 1800L;       // 90s

    /**
     * Eight three-line messages. An empty third entry becomes a blank line on the sign.
     */
    private static final String[][] ANSWER_LINES = {
        {"You built this",       "to have somewhere",    "to go back to."},
        {"The letters",          "were never sent.",      "You knew that."},
        {"You already",          "know the answer.",      ""},
        {"It was never",         "the dark",              "you feared."},
        {"You made it real",     "by running from it.",   ""},
        {"The thing you lost",   "is still here",         "with you."},
        {"You kept going.",      "Part of you",           "wanted to."},
        {"There is no version",  "where you don't",       "choose."},
    };

    private static void tickTheAnswer(ServerPlayer player, ServerLevel level,
                                       UUID id, long gameTick) {
        // The restore step sits behind this check too, so an expired sign stays until the player
        // is back in the Overworld.
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;

        // Restore expired sign first
        Long restoreAt = answerRestoreAt.get(id);
        // All three tracking entries are removed before the block is reset. Flag 3 on setBlock
        // updates neighbours and sends the change to clients.
        if (restoreAt != null && gameTick >= restoreAt) {
            BlockPos signPos = answerSignPos.remove(id);
            BlockState orig  = answerOrigBlock.remove(id);
            answerRestoreAt.remove(id);
            if (signPos != null && orig != null)
                level.setBlock(signPos, orig, 3);
        }

        if (gameTick < answerCooldown.getOrDefault(id, 0L)) return;
        // Avoid stacking two event signs
        if (answerSignPos.containsKey(id)) return;
        // Only attempt every 100 ticks
        if (gameTick % 100 != 0) return;

        // ~4% chance per 5 seconds → approx once per 2 minutes once gated by cooldown
        if (level.getRandom().nextFloat() > 0.0400f) return;

        RandomSource random = level.getRandom();

        // Try up to eight surface positions
        BlockPos signPos = null;
        BlockState origBlock = null;
        // Tries up to eight random points on a ring 6 to 12 blocks out (6 + nextInt(7)) and stops
        // at the first usable one.
        for (int attempt = 0; attempt < 8 && signPos == null; attempt++) {
            double angle = random.nextDouble() * 2.0 * Math.PI;
            double dist  = 6 + random.nextInt(7); // 6–12 blocks
            // The casts truncate toward zero, just as for the footstep positions.
            int sx = (int)(player.getX() + Math.cos(angle) * dist);
            int sz = (int)(player.getZ() + Math.sin(angle) * dist);

            // getHeightmapPos uses only x and z. It returns the position just above the highest
            // motion-blocking block in that column, ignoring leaves.
            BlockPos surface = level.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(sx, player.getBlockY(), sz));

            // Require the surface to be reasonably near player's Y
            if (Math.abs(surface.getY() - player.getBlockY()) > 5) continue;

            BlockState existing = level.getBlockState(surface);
            // Only air is accepted, so origBlock is always an air state and the restore simply
            // removes the sign.
            if (!existing.isAir()) continue;

            origBlock = existing;
            signPos   = surface;
        }

        if (signPos == null) return;

        // atan2(dx, dz) measures the angle from +z toward +x. With the player due east of the
        // sign, dx > 0 and dz = 0 give π/2, which maps to rotation 4.
        double dx = player.getX() - signPos.getX();
        double dz = player.getZ() - signPos.getZ();
        double ang = Math.atan2(dx, dz); // angle FROM sign TO player
        // Normalize to [0, 2π)
        if (ang < 0) ang += 2 * Math.PI;
        // Minecraft standing sign rotation: 16 steps around
        // The sign faces direction 0=South, 4=West, 8=North, 12=East
        int rotation = (int)Math.round((ang / (2 * Math.PI)) * 16) & 0xF;

        BlockState signState = net.minecraft.world.level.block.Blocks.OAK_SIGN
                .defaultBlockState()
                .setValue(net.minecraft.world.level.block.StandingSignBlock.ROTATION, rotation);
        // The sign is placed before its text is set, so the block entity exists when it is looked
        // up below.
        level.setBlock(signPos, signState, 3);

        // Text is written only if a sign block entity is present. The position is tracked and
        // later restored either way.
        if (level.getBlockEntity(signPos) instanceof net.minecraft.world.level.block.entity.SignBlockEntity sign) {
            int msgIdx = random.nextInt(ANSWER_LINES.length);
            String[] msg = ANSWER_LINES[msgIdx];
            net.minecraft.world.level.block.entity.SignText text = sign.getFrontText()
                    .setMessage(0, Component.literal(msg[0])
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC))
                    .setMessage(1, Component.literal(msg[1])
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC))
                    .setMessage(2, msg[2].isEmpty() ? Component.empty()
                            : Component.literal(msg[2])
                                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC))
                    .setMessage(3, Component.empty());
            // The true argument selects the front face. setChanged marks the entity for saving,
            // and sendBlockUpdated pushes the new text to clients.
            sign.setText(text, true);
            sign.setChanged();
            net.minecraft.world.level.block.state.BlockState st = level.getBlockState(signPos);
            level.sendBlockUpdated(signPos, st, st, 3);
        }

        // The tracking entries are written together: the sign comes down after 1800 ticks, and the
        // next attempt waits 30000 ticks from placement.
        answerSignPos.put(id, signPos);
        answerOrigBlock.put(id, origBlock);
        answerRestoreAt.put(id, gameTick + ANSWER_DURATION);
        answerCooldown.put(id, gameTick + ANSWER_COOLDOWN);

        level.playSound(null, signPos, ModSounds.CREEPY_GHOST_WHISPER.get(),
                SoundSource.AMBIENT, 0.15f, 0.5f);
    }

    /**
     * Once per Revelation, spawns a doppelganger five blocks ahead of the player, moves it onward
     * every tick, and removes it once FAREWELL_DURATION has passed.
     */
    private static void tickDoppelgangerFarewell(ServerPlayer player, ServerLevel level,
                                                   UUID id, long gameTick) {
        DoppelgangerEntity doppel = farewellDoppel.get(id);

        if (doppel != null) {
            // If the entity was removed some other way, tracking is cleared without the particle
            // burst. farewellTriggered stays set, so no second figure spawns.
            if (doppel.isRemoved()) {
                farewellDoppel.remove(id);
                farewellStartTick.remove(id);
                return;
            }
            long elapsed = gameTick - farewellStartTick.getOrDefault(id, gameTick);
            // The figure vanishes on the first tick where elapsed exceeds 240, that is at 241.
            if (elapsed > FAREWELL_DURATION) {
                // Vanish in a burst of soul particles
                level.sendParticles(ParticleTypes.SOUL,
                        doppel.getX(), doppel.getY() + 1.0, doppel.getZ(),
                        20, 0.4, 0.8, 0.4, 0.04);
                doppel.discard();
                farewellDoppel.remove(id);
                farewellStartTick.remove(id);
            } else {
                // Force its movement direction away from player
                float yaw = doppel.getYRot();
                // (-sin, cos) of the figure's own yaw is its facing direction. At 0.04 blocks per
                // tick it covers about 9.6 blocks in 240 ticks if its yaw does not change. moveTo
                // sets the position directly rather than adding velocity.
                double mx = -Math.sin(Math.toRadians(yaw)) * 0.04;
                double mz =  Math.cos(Math.toRadians(yaw)) * 0.04;
                doppel.moveTo(doppel.getX() + mx, doppel.getY(), doppel.getZ() + mz);
            }
            return;
        }

        // The flag is set before creation, so if create returns null the scene is not retried
        // until onRevelationReached clears the flag.
        if (farewellTriggered.contains(id)) return;
        farewellTriggered.add(id);

        // Spawn a farewell doppelgänger
        DoppelgangerEntity farewell =
                ModEntityTypes.DOPPELGANGER.get().create(level);
        if (farewell == null) return;

        float yaw = player.getYRot();
        // (-sin, cos) of the player's yaw is their look direction. The figure appears five blocks
        // ahead and gets the same yaw, so its back is turned to the player.
        double dx = -Math.sin(Math.toRadians(yaw));
        double dz =  Math.cos(Math.toRadians(yaw));
        farewell.moveTo(player.getX() + dx * 5.0, player.getY(), player.getZ() + dz * 5.0);
        farewell.setOwnerUUID(id);
        farewell.setYRot(yaw); farewell.setYHeadRot(yaw); farewell.setYBodyRot(yaw);
        // Persistence keeps the entity from despawning naturally while the scene runs.
        farewell.setPersistenceRequired();
        level.addFreshEntity(farewell);

        // Tracking starts at spawn, so the next tick takes the movement branch.
        farewellDoppel.put(id, farewell);
        farewellStartTick.put(id, gameTick);

        level.playSound(null, player.blockPosition(),
                ModSounds.CREEPY_GHOST_WHISPER.get(), SoundSource.AMBIENT, 0.3f, 0.6f);
        player.sendSystemMessage(
                Component.literal("A figure steps away from you. It does not look back.")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    // ── Corrupted craft helpers ────────────────────────────────────────────


    private static void tickCorruptedCraftRestore(ServerPlayer player, UUID id, long gameTick) {
        // Once the revert time has passed, the entry is removed first. A restore is therefore
        // tried exactly once, even when no matching stack is found, for example because the item
        // left the inventory.
        CraftCorrupt corrupt = craftCorrupts.get(id);
        if (corrupt == null || gameTick < corrupt.revertAt()) return;
        craftCorrupts.remove(id);

        // Find which slot has a corrupted name and restore it
        Set<String> corruptSet = new HashSet<>(Arrays.asList(CORRUPT_NAMES));
        // Walks the inventory from slot 0 and fixes only the first stack whose plain-text custom
        // name is in CORRUPT_NAMES. Other stacks carrying such names keep them.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            var s = player.getInventory().getItem(i);
            if (s.isEmpty()) continue;
            var name = s.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
            if (name == null || !corruptSet.contains(name.getString())) continue;
            // Restores the remembered name, or removes the component when the item had no name
            // before.
            if (corrupt.hadName()) {
                s.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, corrupt.originalName());
            } else {
                s.remove(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
            }
            return;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  CLEANUP
    // ══════════════════════════════════════════════════════════════════════

    public static void cleanUp(UUID id) {
        // Drops this player's entry from every map and set in the class. The farewell figure, if
        // it is still in the world, is also discarded.
        posHistory.remove(id);
        footstepCooldown.remove(id);
        doorCooldown.remove(id);
        doorCloseTick.remove(id);
        activeDoor.remove(id);
        nameCorrCooldown.remove(id);
        echoCooldown.remove(id);
        torchFlickerCooldown.remove(id);
        lastMovePos.remove(id);
        lastMoveTime.remove(id);
        gravelCooldown.remove(id);
        hungerPhantomCooldown.remove(id);
        hungerRestoreTick.remove(id);
        savedFoodLevel.remove(id);
        craftCorrupts.remove(id);
        mirrorCooldown.remove(id);
        endAmbienceCooldown.remove(id);
        ServerBossEvent bar = dragonBarAdded.remove(id);
        dragonBarCooldown.remove(id);
        dragonBarRestoreTick.remove(id);
        DoppelgangerEntity doppel = farewellDoppel.remove(id);
        if (doppel != null && !doppel.isRemoved()) doppel.discard();
        farewellStartTick.remove(id);
        farewellTriggered.remove(id);
        answerCooldown.remove(id);
        answerSignPos.remove(id);
        answerOrigBlock.remove(id);
        answerRestoreAt.remove(id);
    }
}
