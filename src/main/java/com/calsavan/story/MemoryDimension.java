/*
 * Runs a one-time story sequence in the Memory pocket dimension. After a player has entered the
 * Nether and later comes back to the overworld, triggerMemory saves their return point and a
 * per-player origin, teleports them in, and builds a two-storey house with setBlock calls. While
 * they are inside, onRightClick turns clicks on certain house blocks into note, door and
 * answering-machine packets and records read notes in a bitmask that unlocks an alcove, and tick
 * plays timed and proximity sounds. Permanent flags live in a compound read by persisted and
 * written back by savePersisted, and per-visit timers live in static UUID-keyed maps that
 * triggerMemory fills and clearSessionState empties. leaveMemory and ejectIfInMemory send the
 * player back and set the visited flag, which the Nether-return trigger checks.
 */
package com.calsavan.story;

import com.calsavan.CalsavanMod;
import com.calsavan.ModDimensions;
import com.calsavan.ModSounds;
import com.calsavan.network.OpenAnsweringMachinePayload;
import com.calsavan.network.OpenMemoryDoorPayload;
import com.calsavan.network.OpenMemoryNotePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Manages the pocket dimension "calsavan:the_memory".
 *
 * Each player gets their OWN house at a unique origin:
 *   originX = ((UUID most significant bits & 0x7fffffff) % 1000) * 32
 *   originZ = 0
 *   originY = 63
 *
 * The front door is at originX + 9, originY + 1, originZ.
 * Player spawns at (originX + 9.5, originY + 1, originZ + 2.5) facing north.
 * The return position is stored in player persisted data.
 */
public final class MemoryDimension {

    // NBT keys stored in player persistent data, under a "PlayerPersisted" sub-compound.
    static final String NBT_VISITED        = "calsavan_memory_visited";
    /**
     * Set on the first arrival in the Nether and never cleared here; the Nether-to-overworld
     * trigger requires it.
     */
    static final String NBT_NETHER_ENTERED = "calsavan_memory_nether_entered";
    /**
     * Written by onMachinePlayed.
     */
    static final String NBT_MACHINE_PLAYED = "calsavan_memory_machine_played";
    /**
     * Return coordinates are doubles, written by triggerMemory before the teleport and read back
     * by leaveMemory and ejectIfInMemory; a missing key reads as 0.
     */
    private static final String NBT_RETURN_X     = "calsavan_memory_return_x";
    private static final String NBT_RETURN_Y     = "calsavan_memory_return_y";
    private static final String NBT_RETURN_Z     = "calsavan_memory_return_z";
    /**
     * Only X and Z are stored because Y is fixed at 63; the presence of NBT_ORIGIN_X is the "has a
     * house" test used by getOrigin and onDimensionChange.
     */
    private static final String NBT_ORIGIN_X     = "calsavan_memory_origin_x";
    private static final String NBT_ORIGIN_Z     = "calsavan_memory_origin_z";
    /**
     * Bitmask where bit n is set once note n has been read, n from 0 to 9 through markNoteRead;
     * note 10 is sent without touching it.
     */
    private static final String NBT_NOTES_READ   = "calsavan_memory_notes_read";
    /**
     * Set once by markNoteRead and not cleared in this class; gates opening the alcove door and
     * reading note 10.
     */
    private static final String NBT_ALCOVE_UNLOCKED = "calsavan_memory_alcove_unlocked";

    /**
     * Compared in markNoteRead against bits 0 to 8 of the mask, so nine means notes 0 through 8
     * have all been read.
     */
    private static final int NOTES_TO_UNLOCK = 9;

    /**
     * Static-only holder; no instances.
     */
    private MemoryDimension() {}

    // SESSION-ONLY TRACKING — never persisted to disk
    // Cleared when the player leaves the Memory.
    private static final Map<UUID, Long> entryTick        = new HashMap<>();
    /**
     * Game tick and block position of the player's last block-to-block move, used by the
     * stand-still knock in tick.
     */
    private static final Map<UUID, Long> lastMoveTick     = new HashMap<>();
    private static final Map<UUID, BlockPos> lastPos      = new HashMap<>();
    /**
     * One-shot flags for the visit, set false on entry and flipped to true the first time their
     * effect plays.
     */
    private static final Map<UUID, Boolean> whisperDone   = new HashMap<>();
    private static final Map<UUID, Boolean> knockDone      = new HashMap<>();

    // ── SCARE STATE ───────────────────────────────────────────────────────
    private static final Map<UUID, Long>    lastBreathTick      = new HashMap<>();
    /**
     * Tick of the last children-playing sound; absent means it plays on the next tick.
     */
    private static final Map<UUID, Long>    lastChildrenPlayTick = new HashMap<>();
    /**
     * 648 ticks at 20 ticks per second is 32.4 seconds.
     */
    private static final long               CHILDREN_PLAY_INTERVAL = 648L; // ~32s at 20tps
    private static final Map<UUID, Boolean> musicBoxDone         = new HashMap<>();
    private static final Map<UUID, Boolean> stairCreakDone       = new HashMap<>();
    private static final Map<UUID, Long>    lastFootstepTick     = new HashMap<>();
    private static final Map<UUID, Long>    lastMirrorFlickTick  = new HashMap<>();
    /**
     * Last lit state the upper-floor candle flicker wrote; an absent entry counts as lit.
     */
    private static final Map<UUID, Boolean> mirrorFlickOn        = new HashMap<>();
    // SESSION STATE END ────────────────────────────────────────────────────

    // Public API

    public static boolean isInMemory(ServerPlayer p) {
        // True for any player whose current level is the Memory, whether or not an origin is
        // saved.
        return p.level().dimension() == ModDimensions.THE_MEMORY;
    }

    /**
     * False when the flag or the whole persisted compound is absent.
     */
    public static boolean hasVisited(ServerPlayer p) {
        return persisted(p).getBoolean(NBT_VISITED);
    }

    // Dimension transition events

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Ignores non-server player entities, since the state below is server-side persistent
        // data.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;

        // Track when the player entered the Nether.
        if (event.getTo() == Level.NETHER) {
            // The flag is written only once; later Nether arrivals find it set and skip the save.
            CompoundTag tag = persisted(p);
            if (!tag.getBoolean(NBT_NETHER_ENTERED)) {
                tag.putBoolean(NBT_NETHER_ENTERED, true);
                savePersisted(p, tag);
            }
            // Returning here means a move into the Nether never reaches the two checks below.
            return;
        }

        // Nether → Overworld: trigger Memory on first return if the Nether was entered.
        if (event.getFrom() == Level.NETHER && event.getTo() == Level.OVERWORLD) {
            // Checked before the Nether flag so a player who has already left the Memory is not
            // sent back, even though NBT_NETHER_ENTERED stays true.
            if (hasVisited(p)) return; // one-time only
            CompoundTag tag = persisted(p);
            // Both conditions are needed: not yet visited and the Nether flag already written by
            // the branch above.
            if (!tag.getBoolean(NBT_NETHER_ENTERED)) return;
            triggerMemory(p);
            return;
        }

        // Entering The Memory without a saved origin: send the player back to the overworld.
        if (event.getTo() == ModDimensions.THE_MEMORY) {
            // The literal matches NBT_ORIGIN_X, so any arrival without a saved origin is bounced
            // to overworld Y 64 at the same X and Z with the same rotation; no return position or
            // visited flag is touched, and if the overworld level is missing the player stays.
            CompoundTag tag = persisted(p);
            if (!tag.contains("calsavan_memory_origin_x")) {
                ServerLevel overworld = p.server.getLevel(Level.OVERWORLD);
                if (overworld != null) {
                    p.teleportTo(overworld, p.getX(), 64, p.getZ(),
                            p.getYRot(), p.getXRot());
                }
            }
        }
    }

    // Lock: prevent block breaking inside Memory
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only server levels are handled; the cancel applies to every break in the Memory
        // dimension, for every player, whether or not the block belongs to a house.
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        if (sl.dimension() == ModDimensions.THE_MEMORY) {
            event.setCanceled(true);
        }
    }

    // Door interaction + note reading
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Server side only, so packets and NBT writes happen once per click.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!isInMemory(p)) return;

        BlockPos pos = event.getPos();
        // Without a saved origin no house coordinates can be matched, so the click falls through
        // to vanilla handling.
        BlockPos origin = getOrigin(p);
        if (origin == null) return;

        // Beds are purely ambient — block all sleeping interactions.
        if (event.getLevel().getBlockState(pos).getBlock() instanceof BedBlock) {
            event.setCanceled(true);
            return;
        }

        // Exit door — front wall.
        BlockPos frontDoor = origin.offset(9, 1, 0);
        if (pos.equals(frontDoor) || pos.equals(frontDoor.above())) {
            event.setCanceled(true);
            PacketDistributor.sendToPlayer(p, new OpenMemoryDoorPayload());
            return;
        }

        // Alcove door (iron, locked). Unlocks after all notes are read.
        BlockPos lockedDoor = origin.offset(9, 1, 9);
        if (pos.equals(lockedDoor) || pos.equals(lockedDoor.above())) {
            event.setCanceled(true);
            CompoundTag tag = persisted(p);
            // Once unlocked, each click rewrites both door halves as open and places the note-10
            // lectern, so repeated clicks give the same blocks.
            if (tag.getBoolean(NBT_ALCOVE_UNLOCKED)) {
                ServerLevel sl = (ServerLevel) event.getLevel();
                // Lower and upper halves are placed as separate states with matching facing and
                // OPEN so they form one open door; flag 3 updates neighbours and syncs clients.
                sl.setBlock(lockedDoor, Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                        .setValue(BlockStateProperties.OPEN, true), 3);
                sl.setBlock(lockedDoor.above(), Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER)
                        .setValue(BlockStateProperties.OPEN, true), 3);
                // Place a lectern so note #10 can be read.
                sl.setBlock(origin.offset(9, 1, 12), Blocks.LECTERN.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), 3);
                p.playNotifySound(SoundEvents.IRON_DOOR_OPEN, p.getSoundSource(), 0.7f, 0.55f);
            } else {
                // Counts every set bit of the mask. Example: notes 0 to 5 read gives 6, so
                // remaining is 3 and the locked message shows.
                int read = Integer.bitCount(tag.getInt(NBT_NOTES_READ));
                int remaining = NOTES_TO_UNLOCK - read;
                if (remaining > 0) {
                    p.displayClientMessage(Component.literal(
                            "Locked. Something holds it shut.")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
                } else {
                    // Enough notes read
                    p.displayClientMessage(Component.literal(
                            "...It's not locked anymore.")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
                }
                // Plays after either message; the door is not changed here, and the cancelled
                // event keeps it shut.
                p.playNotifySound(SoundEvents.IRON_DOOR_CLOSE, p.getSoundSource(), 0.6f, 0.65f);
            }
            return;
        }

        // Note 10 — alcove lectern, readable only once the alcove is unlocked.
        if (pos.equals(origin.offset(9, 1, 12))) {
            CompoundTag tag = persisted(p);
            if (tag.getBoolean(NBT_ALCOVE_UNLOCKED)) {
                event.setCanceled(true);
                PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(10));
            }
            return;
        }

        // Answering machine — note block by the east wall.
        if (pos.equals(origin.offset(18, 1, 6))) {
            event.setCanceled(true);
            PacketDistributor.sendToPlayer(p, new OpenAnsweringMachinePayload());
            return;
        }

        // Notes 0–4 — ground floor.
        if (pos.equals(origin.offset(15, 1, 3))) {
            event.setCanceled(true);
            markNoteRead(p, 0);
            PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(0));
            return;
        }
        // Either the lectern at 2, 1, 5 or the block above it opens note 1.
        if (pos.equals(origin.offset(2, 1, 5)) || pos.equals(origin.offset(2, 2, 5))) {
            event.setCanceled(true);
            markNoteRead(p, 1);
            PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(1));
            return;
        }
        // Note 2 is on the nightstand barrel, next to the note-4 lectern at 16, 1, 12.
        if (pos.equals(origin.offset(17, 1, 12))) {
            event.setCanceled(true);
            markNoteRead(p, 2);
            PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(2));
            return;
        }
        // Either the note block at 1, 2, 11 or the block beneath it opens note 3.
        if (pos.equals(origin.offset(1, 2, 11)) || pos.equals(origin.offset(1, 1, 11))) {
            event.setCanceled(true);
            markNoteRead(p, 3);
            PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(3));
            return;
        }
        if (pos.equals(origin.offset(16, 1, 12))) {
            event.setCanceled(true);
            markNoteRead(p, 4);
            PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(4));
            return;
        }
        // Note 5 — lectern beside the locked door
        if (pos.equals(origin.offset(8, 1, 8))) {
            event.setCanceled(true);
            markNoteRead(p, 5);
            PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(5));
            return;
        }
        // Note 6 — upper floor, lectern on the desk
        {
            // Upper-floor floor level is origin Y plus 6, matching y2 in buildHouse; note 6's
            // lectern sits on the desk one block higher than the others, at y2base + 2.
            int y2base = origin.getY() + 6;
            if (pos.equals(new BlockPos(origin.getX() + 15, y2base + 2, origin.getZ() + 2))) {
                event.setCanceled(true);
                markNoteRead(p, 6);
                PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(6));
                return;
            }
            // Note 7 — upper floor, lectern in the west room
            if (pos.equals(new BlockPos(origin.getX() + 4, y2base + 1, origin.getZ() + 2))) {
                event.setCanceled(true);
                markNoteRead(p, 7);
                PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(7));
                return;
            }
            // Note 8 — upper floor, lectern in the partition wall
            if (pos.equals(new BlockPos(origin.getX() + 8, y2base + 1, origin.getZ() + 3))) {
                event.setCanceled(true);
                markNoteRead(p, 8);
                PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(8));
                return;
            }
            // Note 9 — upper floor, sign by the back wall
            if (pos.equals(new BlockPos(origin.getX() + 9, y2base + 1, origin.getZ() + 14))) {
                event.setCanceled(true);
                markNoteRead(p, 9);
                PacketDistributor.sendToPlayer(p, new OpenMemoryNotePayload(9));
                return;
            }
        }

        // Flower pot by the front door — atmospheric line only
        if (pos.equals(origin.offset(12, 1, 1))) {
            event.setCanceled(true);
            p.sendSystemMessage(Component.empty());
            p.sendSystemMessage(Component.literal("\u201cI kept the light on.\u201d")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            p.sendSystemMessage(Component.empty());
            return;
        }

        // Furniture interaction blocks — cancel silently
        {
            // Crafting tables and the toy chest are cancelled with no packet or message, so their
            // menus never open; the desk tables sit at upper-floor height origin Y plus 7.
            BlockPos craftTable1 = origin.offset(13, 1, 3);
            BlockPos craftTable2 = origin.offset(14, 1, 3);
            int y2sup = origin.getY() + 6;
            BlockPos deskTable1 = new BlockPos(origin.getX() + 14, y2sup + 1, origin.getZ() + 3);
            BlockPos deskTable2 = new BlockPos(origin.getX() + 15, y2sup + 1, origin.getZ() + 3);
            BlockPos toyChest   = origin.offset(1, 1, 13);
            if (pos.equals(craftTable1) || pos.equals(craftTable2)
                    || pos.equals(deskTable1) || pos.equals(deskTable2)
                    || pos.equals(toyChest)) {
                event.setCanceled(true);
            }
        }
    }

    // Helpers

    /** Sends the player into their own house in the Memory dimension, saving the return position. */
    private static void triggerMemory(ServerPlayer p) {
        // If the dimension is not registered, nothing is saved and the visited flag stays false,
        // so a later Nether return retries.
        ServerLevel memory = p.server.getLevel(ModDimensions.THE_MEMORY);
        if (memory == null) {
            CalsavanMod.LOGGER.error("[MemoryDimension] the_memory dimension not found — check data/calsavan/dimension/the_memory.json");
            return;
        }

        // Save return position
        CompoundTag tag = persisted(p);
        // Captured before the teleport so it is the overworld spot the player was standing on.
        tag.putDouble(NBT_RETURN_X, p.getX());
        tag.putDouble(NBT_RETURN_Y, p.getY());
        tag.putDouble(NBT_RETURN_Z, p.getZ());

        // Deterministic room slot from UUID (0–999 × 32 blocks apart)
        int slot = (int)((p.getUUID().getMostSignificantBits() & 0x7fffffffL) % 1000);
        int originX = slot * 32;
        int originZ = 0;
        // Stored before the teleport so the no-origin check in onDimensionChange finds it when the
        // player arrives.
        tag.putInt(NBT_ORIGIN_X, originX);
        tag.putInt(NBT_ORIGIN_Z, originZ);
        savePersisted(p, tag);

        // Y 63 must match getOrigin, which rebuilds the origin with the same constant.
        BlockPos origin = new BlockPos(originX, 63, originZ);

        // Teleport — player faces north, toward the front door
        p.teleportTo(memory,
                origin.getX() + 9.5, origin.getY() + 1.0, origin.getZ() + 2.5,
                180f, 0f);

        // The whole house is rewritten on each trigger, which also resets the alcove door to
        // closed; clicking it later reopens it when the unlock flag is set.
        buildHouse(memory, origin);

        // Initialise session tracking for this visit
        long now = memory.getGameTime();
        UUID id = p.getUUID();
        entryTick.put(id, now);
        lastMoveTick.put(id, now);
        lastPos.put(id, p.blockPosition());
        whisperDone.put(id, false);
        knockDone.put(id, false);
        musicBoxDone.put(id, false);
        stairCreakDone.put(id, false);
        p.playNotifySound(SoundEvents.AMBIENT_CAVE.value(), p.getSoundSource(), 0.35f, 0.65f);
        p.playNotifySound(SoundEvents.NOTE_BLOCK_HARP.value(), p.getSoundSource(), 0.25f, 0.45f);
    }

    /**
     * Does not check the dimension; missing return keys read as 0, so the teleport target would be
     * 0, 0, 0.
     */
    public static void leaveMemory(ServerPlayer p) {
        CompoundTag tag = persisted(p);
        double rx = tag.getDouble(NBT_RETURN_X);
        double ry = tag.getDouble(NBT_RETURN_Y);
        double rz = tag.getDouble(NBT_RETURN_Z);

        // Mark visited so the Memory is not triggered again
        tag.putBoolean(NBT_VISITED, true);
        savePersisted(p, tag);

        clearSessionState(p.getUUID());

        ServerLevel overworld = p.server.getLevel(Level.OVERWORLD);
        // With no overworld level the player stays put, though the flags are already written.
        if (overworld == null) return;
        p.teleportTo(overworld, rx, ry, rz, p.getYRot(), p.getXRot());
    }

    /** Sends a player who is still inside the Memory dimension back to the overworld. */
    public static void ejectIfInMemory(ServerPlayer p) {
        // A no-op outside the Memory, so callers may invoke it for any player.
        if (!isInMemory(p)) return;
        CompoundTag tag = persisted(p);
        double rx = tag.getDouble(NBT_RETURN_X);
        double ry = tag.getDouble(NBT_RETURN_Y);
        double rz = tag.getDouble(NBT_RETURN_Z);
        // All three coordinates being exactly 0 is taken as "no saved position"; a stored position
        // at exactly 0, 0, 0 is handled the same way.
        if (rx == 0 && ry == 0 && rz == 0) {
            // No saved return position — send to overworld spawn.
            ServerLevel overworld = p.server.getLevel(Level.OVERWORLD);
            if (overworld != null) {
                BlockPos spawn = overworld.getSharedSpawnPos();
                // Centre of the shared spawn block, yaw 0 facing south.
                p.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
            }
        } else {
            ServerLevel overworld = p.server.getLevel(Level.OVERWORLD);
            if (overworld != null) p.teleportTo(overworld, rx, ry, rz, p.getYRot(), p.getXRot());
        }
        // Also mark visited so the Memory is not triggered again.
        tag.putBoolean(NBT_VISITED, true);
        savePersisted(p, tag);
        clearSessionState(p.getUUID());
    }

    /** Sets the persisted flag that the answering machine was played. */
    public static void onMachinePlayed(ServerPlayer p) {
        // Read, set, write back, the same pattern every persisted update in this class uses.
        CompoundTag tag = persisted(p);
        tag.putBoolean(NBT_MACHINE_PLAYED, true);
        savePersisted(p, tag);
    }

    /** Called every tick for a player in the Memory dimension. */
    public static void tick(ServerPlayer p) {
        // Effects that do not need the house (children, random sounds, whisper, knock) run first;
        // those that need coordinates follow the origin check.
        long now = p.level().getGameTime();
        UUID id = p.getUUID();

        // ── Children's playing (every ~32s) ──
        long lastPlay = lastChildrenPlayTick.getOrDefault(id, -CHILDREN_PLAY_INTERVAL);
        if (now - lastPlay >= CHILDREN_PLAY_INTERVAL) {
            lastChildrenPlayTick.put(id, now);
            p.level().playSound(null, p.blockPosition(),
                    ModSounds.CHILDREN_PLAYING.get(), SoundSource.AMBIENT, 1.0f, 1.0f);
        }

        // ── Random unsettling sounds ──────────────────────────────────────
        // Creaks and steps at very low volume — keep them spooky, not torture.
        if (p.level().getRandom().nextFloat() < 0.0008f) {
            p.playNotifySound(SoundEvents.AMBIENT_CAVE.value(), p.getSoundSource(), 0.18f,
                    0.55f + p.level().getRandom().nextFloat() * 0.4f);
        }
        if (p.level().getRandom().nextFloat() < 0.0005f) {
            p.playNotifySound(SoundEvents.WOOD_STEP, p.getSoundSource(), 0.12f, 0.4f);
        }

        // Time-based whisper — 2 min in
        long entry = entryTick.getOrDefault(id, now);
        if (!whisperDone.getOrDefault(id, false) && (now - entry) > 2400) {
            whisperDone.put(id, true);
            p.sendSystemMessage(Component.literal("*You hear your name...*")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            p.playNotifySound(SoundEvents.AMBIENT_CAVE.value(), p.getSoundSource(), 0.1f, 1.6f);
        }

        // Stand still 30s — knock
        BlockPos cur = p.blockPosition();
        BlockPos prev = lastPos.getOrDefault(id, cur);
        if (cur.equals(prev)) {
            long stillSince = lastMoveTick.getOrDefault(id, now);
            if (!knockDone.getOrDefault(id, false) && (now - stillSince) > 600) {
                knockDone.put(id, true);
                BlockPos origin = getOrigin(p);
                if (origin != null) {
                    // Knock sound comes from the locked iron door
                    p.level().playSound(null, origin.offset(9, 1, 9),
                            SoundEvents.WOODEN_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.5f, 0.35f);
                }
                p.sendSystemMessage(Component.literal("*A sound from somewhere behind the walls.*")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
        } else {
            lastMoveTick.put(id, now);
            lastPos.put(id, cur);
        }

        // Everything below uses house coordinates and is skipped for a player with no saved
        // origin.
        BlockPos origin = getOrigin(p);
        if (origin == null) return;

        // ── Breathing near the locked iron door ───────────────────────────
        // Within 5 blocks of the locked door, slow breathing every 6 seconds.
        BlockPos lockedDoor = origin.offset(9, 1, 9);
        // distSqr is the squared integer distance, so < 25 means under 5 blocks. Example: 3 blocks
        // east and 4 north gives 9 + 16 = 25, which does not trigger.
        if (cur.distSqr(lockedDoor) < 25) {
            // Default 0 lets the first breath play once the game time passes 120, and then at most
            // once per 121 ticks.
            long lastBreath = lastBreathTick.getOrDefault(id, 0L);
            if (now - lastBreath > 120) {
                lastBreathTick.put(id, now);
                p.level().playSound(null, lockedDoor,
                        SoundEvents.PLAYER_BREATH, SoundSource.AMBIENT, 0.22f, 0.7f);
            }
        }

        // ── Distant footsteps on the upper floor (every 30–70s) ──────────
        if (p.getY() < origin.getY() + 5) {
            long lastFoot = lastFootstepTick.getOrDefault(id, 0L);
            long footInterval = 600L + (long)(p.level().getRandom().nextFloat() * 800);
            if (now - lastFoot > footInterval) {
                lastFootstepTick.put(id, now);
                // Sound source is a random block at x+14..17, z+10..13, one above the upper floor
                // at origin Y plus 7.
                BlockPos upstairs = origin.offset(14 + p.level().getRandom().nextInt(4), 7,
                        10 + p.level().getRandom().nextInt(4));
                p.level().playSound(null, upstairs,
                        SoundEvents.WOOD_STEP, SoundSource.AMBIENT, 0.15f, 0.5f);
            }
        }

        // ── Stair creak once when first climbing the stairs ──────────────
        if (!stairCreakDone.getOrDefault(id, false) && origin != null) {
            // Stairs occupy origin.x+16 to origin.x+17
            int stairX = origin.getX() + 16;
            int stairZ = origin.getZ() + 12;
            if (Math.abs(p.blockPosition().getX() - stairX) <= 1
                    && Math.abs(p.blockPosition().getZ() - stairZ) <= 1
                    && p.getY() > origin.getY() + 2) {
                stairCreakDone.put(id, true);
                p.playNotifySound(SoundEvents.WOOD_STEP, p.getSoundSource(), 0.4f, 0.35f);
                p.playNotifySound(SoundEvents.WOOD_STEP, p.getSoundSource(), 0.3f, 0.3f);
            }
        }

        // ── Music box proximity sting (once per visit) ────────────────────
        // When the player first comes within 4 blocks of the note block, a phantom
        // melody note plays and then stops — like they disturbed something.
        if (!musicBoxDone.getOrDefault(id, false) && origin != null) {
            // The music-box note block from buildHouse; distSqr < 16 means under 4 blocks.
            BlockPos musicBox = origin.offset(5, 1, 14);
            if (cur.distSqr(musicBox) < 16) {
                musicBoxDone.put(id, true);
                p.level().playSound(null, musicBox,
                        SoundEvents.NOTE_BLOCK_HARP.value(), SoundSource.BLOCKS, 0.6f, 1.2f);
                p.level().playSound(null, musicBox,
                        SoundEvents.NOTE_BLOCK_HARP.value(), SoundSource.BLOCKS, 0.4f, 1.5f);
                p.sendSystemMessage(Component.literal("§o*The music stops.*")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
        }

        // ── Candle flicker on the upper floor ─────────────────────────────
        // Every 3–8s within 6 blocks of the candle, toggles its lit state.
        if (origin != null && p.getY() > origin.getY() + 5) {
            // Candle is at floor Y+6+1 = y2+1, which is origin.y+7
            BlockPos candlePos = origin.offset(1, 7, 3);
            long lastFlick = lastMirrorFlickTick.getOrDefault(id, 0L);
            // The threshold is 60 to 159 ticks, about 3 to 8 seconds, redrawn each check; distSqr
            // < 36 means under 6 blocks.
            if (cur.distSqr(candlePos) < 36 && now - lastFlick > 60 + p.level().getRandom().nextInt(100)) {
                lastMirrorFlickTick.put(id, now);
                // Flip LIT state
                boolean on = mirrorFlickOn.getOrDefault(id, true);
                mirrorFlickOn.put(id, !on);
                ((ServerLevel) p.level()).setBlock(candlePos,
                        net.minecraft.world.level.block.Blocks.CANDLE
                                .defaultBlockState()
                                .setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT, !on),
                        3);
            }
        }
    }

    // House builder
    //
    // Ground floor: walls at x 0-19, z 0-15, floor at y, ceiling at y+5.
    // Upper floor: floor at y+6, ceiling at y+10.
    // All coords offset by o.getX() and o.getZ().
    // Front door at x+9 in the z=0 wall, y+1..2.
    // ──────────────────────────────────────────
    private static void buildHouse(ServerLevel level, BlockPos o) {
        // Places every block through set in statement order, so later calls overwrite earlier
        // ones: walls and ceilings are laid solid, interiors are cleared to air, then windows,
        // doors, partitions and furniture are written over them. o is the south-west floor corner;
        // the house spans x+0..19 and z+0..15, with the ground floor at y and the upper floor at
        // y+6.
        int x = o.getX(), y = o.getY(), z = o.getZ();
        // House occupies x+0..19, z+0..15

        // ── Grass ground underneath floor ─────────────────────────────────
        for (int dx = -3; dx <= 22; dx++)
            for (int dz = -3; dz <= 18; dz++) {
                set(level, x+dx, y-1, z+dz, Blocks.GRASS_BLOCK.defaultBlockState());
                set(level, x+dx, y-2, z+dz, Blocks.DIRT.defaultBlockState());
            }

        // ── Warm oak floor ─────────────────────────────────────────────────
        for (int dx = 0; dx <= 19; dx++)
            for (int dz = 0; dz <= 15; dz++)
                set(level, x+dx, y, z+dz, Blocks.OAK_PLANKS.defaultBlockState());

        // ── Walls — oak planks ────────────────────────────────────────────
        for (int dy = 1; dy <= 4; dy++) {
            // Front wall at z and back wall at z+15, four blocks high; windows and the door are
            // cut into them later.
            for (int dx = 0; dx <= 19; dx++) {
                set(level, x+dx, y+dy, z,     Blocks.OAK_PLANKS.defaultBlockState());
                set(level, x+dx, y+dy, z+15,  Blocks.OAK_PLANKS.defaultBlockState());
            }
            // West wall at x and east wall at x+19; the corners are written by both loops with the
            // same block.
            for (int dz = 0; dz <= 15; dz++) {
                set(level, x,    y+dy, z+dz, Blocks.OAK_PLANKS.defaultBlockState());
                set(level, x+19,y+dy, z+dz, Blocks.OAK_PLANKS.defaultBlockState());
            }
        }

        // ── Ceiling at y=5 ────────────────────────────────────────────────
        for (int dx = 0; dx <= 19; dx++)
            for (int dz = 0; dz <= 15; dz++)
                set(level, x+dx, y+5, z+dz, Blocks.OAK_PLANKS.defaultBlockState());

        // Clear interior (y+1..4)
        for (int dx = 1; dx <= 18; dx++)
            for (int dz = 1; dz <= 14; dz++)
                for (int dy = 1; dy <= 4; dy++)
                    set(level, x+dx, y+dy, z+dz, Blocks.AIR.defaultBlockState());

        // ── Windows ───────────────────────────────────────────────────────
        // West wall (x=0): two windows at z=5 and z=10
        set(level, x+0, y+2, z+5,  Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+0, y+3, z+5,  Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+0, y+2, z+10, Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+0, y+3, z+10, Blocks.GLASS_PANE.defaultBlockState());
        // East wall (x=19): two windows
        set(level, x+19, y+2, z+5,  Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+19, y+3, z+5,  Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+19, y+2, z+10, Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+19, y+3, z+10, Blocks.GLASS_PANE.defaultBlockState());
        // Front wall (z=0): two windows
        set(level, x+4,  y+2, z, Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+4,  y+3, z, Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+15, y+2, z, Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+15, y+3, z, Blocks.GLASS_PANE.defaultBlockState());

        // ── Front door (front wall, x+9, y+1..2) ─────────────────────────
        // Door 1: exit to overworld
        set(level, x+9, y+1, z, Blocks.AIR.defaultBlockState());
        set(level, x+9, y+2, z, Blocks.AIR.defaultBlockState());
        set(level, x+9, y+1, z, Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                .setValue(BlockStateProperties.OPEN, false));
        set(level, x+9, y+2, z, Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER)
                .setValue(BlockStateProperties.OPEN, false));

        // ══════════════════════════════════════════════════════════════════
        // ALCOVE  —  x+7 to x+12, z+9 to z+14, behind the locked iron door
        // ══════════════════════════════════════════════════════════════════

        // Partition walls (separate the alcove from the main hall)
        for (int dx = 7; dx <= 12; dx++)
            for (int dy = 1; dy <= 4; dy++)
                set(level, x+dx, y+dy, z+9, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        // Side walls at x+7 and x+12 run to z+14, with the house's back wall at z+15 closing the
        // alcove. The interior x+8..11, z+10..14 is cleared next, and the iron door at x+9, z+9
        // matches lockedDoor in onRightClick and tick.
        for (int dz = 9; dz <= 14; dz++)
            for (int dy = 1; dy <= 4; dy++) {
                set(level, x+7,  y+dy, z+dz, Blocks.DARK_OAK_PLANKS.defaultBlockState());
                set(level, x+12, y+dy, z+dz, Blocks.DARK_OAK_PLANKS.defaultBlockState());
            }
        // Clear the alcove interior
        for (int dx = 8; dx <= 11; dx++)
            for (int dz = 10; dz <= 14; dz++)
                for (int dy = 1; dy <= 4; dy++)
                    set(level, x+dx, y+dy, z+dz, Blocks.AIR.defaultBlockState());
        // Door at z+9 (iron, unlocks after the notes are read) at x+9, y+1..2
        set(level, x+9, y+1, z+9, Blocks.AIR.defaultBlockState());
        set(level, x+9, y+2, z+9, Blocks.AIR.defaultBlockState());
        set(level, x+9, y+1, z+9, Blocks.IRON_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER)
                .setValue(BlockStateProperties.OPEN, false));
        set(level, x+9, y+2, z+9, Blocks.IRON_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER)
                .setValue(BlockStateProperties.OPEN, false));

        // Soul lantern above the spawn point, hanging from the ceiling
        set(level, x+9, y+4, z+4, Blocks.SOUL_LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));

        // Bedroom lantern at x+4, y+4, z+11 (hanging)
        set(level, x+4, y+4, z+11, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));

        // Main hall middle torch
        set(level, x+18, y+2, z+9, Blocks.WALL_TORCH.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));

        // ── Fireplace ─────────────────────────────────────────────────────
        set(level, x+1, y+1, z+2, Blocks.STONE_BRICKS.defaultBlockState());
        set(level, x+2, y+1, z+2, Blocks.STONE_BRICKS.defaultBlockState());
        set(level, x+1, y+2, z+2, Blocks.STONE_BRICKS.defaultBlockState());
        set(level, x+2, y+2, z+2, Blocks.STONE_BRICKS.defaultBlockState());
        set(level, x+1, y+3, z+2, Blocks.STONE_BRICK_SLAB.defaultBlockState());
        set(level, x+2, y+3, z+2, Blocks.STONE_BRICK_SLAB.defaultBlockState());
        set(level, x+2, y+1, z+3, Blocks.CAMPFIRE.defaultBlockState()
                .setValue(BlockStateProperties.LIT, true));
        set(level, x+1, y+3, z+5, Blocks.SOUL_TORCH.defaultBlockState());

        // ── Bookshelves and lectern (note 1) ──────────────────────────────
        set(level, x+1, y+1, z+5, Blocks.BOOKSHELF.defaultBlockState());
        set(level, x+1, y+2, z+5, Blocks.BOOKSHELF.defaultBlockState());
        set(level, x+1, y+1, z+6, Blocks.BOOKSHELF.defaultBlockState());
        set(level, x+1, y+2, z+6, Blocks.BOOKSHELF.defaultBlockState());
        set(level, x+2, y+1, z+5, Blocks.LECTERN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));

        // ── Bench and rug ─────────────────────────────────────────────────
        for (int sx = 3; sx <= 5; sx++)
            set(level, x+sx, y+1, z+8, Blocks.DARK_OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.NORTH)
                    .setValue(StairBlock.SHAPE, StairsShape.STRAIGHT));
        // Red carpet row at z+7 sits in front of the dark oak stair bench at z+8.
        for (int sx = 3; sx <= 5; sx++)
            set(level, x+sx, y+1, z+7, Blocks.RED_CARPET.defaultBlockState());
        set(level, x+3, y+4, z+5, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));

        // ── Table with chairs, lectern (note 0) ───────────────────────────
        set(level, x+13, y+1, z+3, Blocks.CRAFTING_TABLE.defaultBlockState());
        set(level, x+14, y+1, z+3, Blocks.CRAFTING_TABLE.defaultBlockState());
        set(level, x+15, y+1, z+3, Blocks.LECTERN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        set(level, x+13, y+1, z+2, Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.SOUTH)
                .setValue(StairBlock.SHAPE, StairsShape.STRAIGHT));
        set(level, x+14, y+1, z+2, Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.SOUTH)
                .setValue(StairBlock.SHAPE, StairsShape.STRAIGHT));

        // ── Kitchen along the east wall; the note block is the answering machine ──
        set(level, x+18, y+1, z+2, Blocks.POTTED_DANDELION.defaultBlockState());
        set(level, x+18, y+1, z+6, Blocks.NOTE_BLOCK.defaultBlockState());
        set(level, x+18, y+1, z+1, Blocks.BARREL.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.WEST));
        // Flower pot by the front door
        set(level, x+12, y+1, z+1, Blocks.FLOWER_POT.defaultBlockState());
        set(level, x+18, y+2, z+3, Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        set(level, x+18, y+3, z+3, Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        set(level, x+18, y+1, z+5, Blocks.STONE_SLAB.defaultBlockState());
        set(level, x+18, y+2, z+5, Blocks.CAULDRON.defaultBlockState());
        set(level, x+18, y+1, z+7, Blocks.FURNACE.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                .setValue(BlockStateProperties.LIT, false));
        set(level, x+15, y+4, z+4, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));

        // ══════════════════════════════════════════════════════════════════
        // BEDROOM  —  x+1 to x+5, z+10 to z+14
        // Pink bed, toy chest, soft lighting.
        // ══════════════════════════════════════════════════════════════════

        // Dividing wall at x+6
        for (int dz = 9; dz <= 14; dz++)
            for (int dy = 1; dy <= 4; dy++)
                set(level, x+6, y+dy, z+dz, Blocks.OAK_PLANKS.defaultBlockState());
        // The bedroom interior x+1..5, z+10..14 is cleared after the x+6 divider is placed; its
        // pink bed is caught by the BedBlock check in onRightClick.
        for (int dx = 1; dx <= 5; dx++)
            for (int dz = 10; dz <= 14; dz++)
                for (int dy = 1; dy <= 4; dy++)
                    set(level, x+dx, y+dy, z+dz, Blocks.AIR.defaultBlockState());

        // Bed (pink) — foot at z+11, head at z+12
        set(level, x+2, y+1, z+11, Blocks.PINK_BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.SOUTH)
                .setValue(BedBlock.PART, BedPart.FOOT));
        set(level, x+2, y+1, z+12, Blocks.PINK_BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.SOUTH)
                .setValue(BedBlock.PART, BedPart.HEAD));

        // Toy chest
        set(level, x+1, y+1, z+13, Blocks.CHEST.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));

        // Note block (note 3) — x+1, y+2, z+11
        set(level, x+1, y+2, z+11, Blocks.NOTE_BLOCK.defaultBlockState());

        // Note block (music box)
        set(level, x+5, y+1, z+14, Blocks.NOTE_BLOCK.defaultBlockState());

        // Pink carpet area
        set(level, x+2, y+1, z+10, Blocks.PINK_CARPET.defaultBlockState());
        set(level, x+3, y+1, z+10, Blocks.PINK_CARPET.defaultBlockState());

        // Pink wool strip along the top of the z+9 wall (x+1 to x+5)
        for (int dx = 1; dx <= 5; dx++)
            set(level, x+dx, y+4, z+9, Blocks.PINK_WOOL.defaultBlockState());

        // Lantern
        set(level, x+3, y+4, z+12, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));

        // Wall at x+13, z+12 to z+14
        for (int dy = 1; dy <= 4; dy++)
            for (int dz = 12; dz <= 14; dz++)
                set(level, x+13, y+dy, z+dz, Blocks.OAK_PLANKS.defaultBlockState());

        // ══════════════════════════════════════════════════════════════════
        // MAIN BEDROOM  —  x+14 to x+17, z+10 to z+14
        // Red bedding, purple carpet, stairs to the upper floor.
        // ══════════════════════════════════════════════════════════════════
        for (int dx = 14; dx <= 17; dx++)
            for (int dz = 10; dz <= 14; dz++)
                for (int dy = 1; dy <= 4; dy++)
                    set(level, x+dx, y+dy, z+dz, Blocks.AIR.defaultBlockState());

        // Bed (red blanket) — foot at z+11, head at z+12
        set(level, x+15, y+1, z+11, Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.SOUTH)
                .setValue(BedBlock.PART, BedPart.FOOT));
        set(level, x+15, y+1, z+12, Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.SOUTH)
                .setValue(BedBlock.PART, BedPart.HEAD));

        // Nightstand barrel + lectern (notes 2 and 4)
        set(level, x+17, y+1, z+12, Blocks.BARREL.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.WEST));
        set(level, x+16, y+1, z+12, Blocks.LECTERN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));

        // Bedside candle
        set(level, x+14, y+1, z+11, Blocks.CANDLE.defaultBlockState()
                .setValue(BlockStateProperties.LIT, true));

        // Purple carpet beside the bed
        set(level, x+14, y+1, z+11, Blocks.PURPLE_CARPET.defaultBlockState()); // overrides candle spot
        set(level, x+15, y+1, z+10, Blocks.PURPLE_CARPET.defaultBlockState());

        // Lantern
        set(level, x+15, y+4, z+12, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));

        // ── Lectern and candle beside the locked door (note 5) ───────────
        set(level, x+8, y+1, z+8, Blocks.LECTERN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
        set(level, x+9, y+1, z+8, Blocks.CANDLE.defaultBlockState()
                .setValue(BlockStateProperties.LIT, true));

        // ── Stairs to the upper floor ─────────────────────────────────────
        // Opening in the ceiling above the stairs
        for (int sx = 15; sx <= 18; sx++)
            for (int sz = 10; sz <= 14; sz++)
                set(level, x+sx, y+5, z+sz, Blocks.AIR.defaultBlockState());
        // Two-wide flight at x+16..17 rising one block per step from y+1 at z+10 to y+5 at z+14,
        // with the top step inside the y+5 ceiling opening; tick's stair-creak check is centred on
        // x+16, z+12.
        for (int sx = 16; sx <= 17; sx++) {
            set(level, x+sx, y+1, z+10, Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH)
                    .setValue(StairBlock.HALF, Half.BOTTOM));
            set(level, x+sx, y+2, z+11, Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH)
                    .setValue(StairBlock.HALF, Half.BOTTOM));
            set(level, x+sx, y+3, z+12, Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH)
                    .setValue(StairBlock.HALF, Half.BOTTOM));
            set(level, x+sx, y+4, z+13, Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH)
                    .setValue(StairBlock.HALF, Half.BOTTOM));
            set(level, x+sx, y+5, z+14, Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH)
                    .setValue(StairBlock.HALF, Half.BOTTOM));
        }
        set(level, x+15, y+3, z+11, Blocks.OAK_FENCE.defaultBlockState());
        set(level, x+15, y+4, z+12, Blocks.OAK_FENCE.defaultBlockState());
        set(level, x+18, y+3, z+11, Blocks.WALL_TORCH.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));

        // ══════════════════════════════════════════════════════════════════
        // UPPER FLOOR  —  floor at y+6, ceiling at y+10
        // ══════════════════════════════════════════════════════════════════
        int y2 = y + 6;

        // Upper floor
        for (int dx = 0; dx <= 19; dx++)
            for (int dz = 0; dz <= 15; dz++)
                set(level, x+dx, y2, z+dz, Blocks.OAK_PLANKS.defaultBlockState());

        // Upper ceiling
        for (int dx = 0; dx <= 19; dx++)
            for (int dz = 0; dz <= 15; dz++)
                set(level, x+dx, y2+4, z+dz, Blocks.OAK_PLANKS.defaultBlockState());

        // Upper walls
        for (int dy = 1; dy <= 3; dy++) {
            // Upper walls are three blocks high, y2+1 to y2+3, under the ceiling at y2+4, which is
            // y+10.
            for (int dx = 0; dx <= 19; dx++) {
                set(level, x+dx, y2+dy, z,     Blocks.OAK_PLANKS.defaultBlockState());
                set(level, x+dx, y2+dy, z+15,  Blocks.OAK_PLANKS.defaultBlockState());
            }
            // West and east upper walls; the corners overlap the front and back loops.
            for (int dz = 0; dz <= 15; dz++) {
                set(level, x,    y2+dy, z+dz, Blocks.OAK_PLANKS.defaultBlockState());
                set(level, x+19,y2+dy, z+dz, Blocks.OAK_PLANKS.defaultBlockState());
            }
        }

        // Clear upper interior
        for (int dx = 1; dx <= 18; dx++)
            for (int dz = 1; dz <= 14; dz++)
                for (int dy = 1; dy <= 3; dy++)
                    set(level, x+dx, y2+dy, z+dz, Blocks.AIR.defaultBlockState());

        // Stairwell opening in the upper floor
        for (int dx = 16; dx <= 18; dx++)
            for (int dz = 12; dz <= 14; dz++)
                set(level, x+dx, y2, z+dz, Blocks.AIR.defaultBlockState());
        set(level, x+15, y2, z+12, Blocks.AIR.defaultBlockState());
        set(level, x+15, y2, z+13, Blocks.AIR.defaultBlockState());

        // ── West room: partition wall at x+8 ─────────────────────────────
        for (int dy = 1; dy <= 3; dy++) {
            // The west partition at x+8 covers z+1..3 and z+6..8, leaving z+4..5 as a doorway and
            // z+9..14 open; the note-8 lectern later replaces its block at z+3, y2+1.
            for (int dz = 1; dz <= 3; dz++)
                set(level, x+8, y2+dy, z+dz, Blocks.OAK_PLANKS.defaultBlockState());
            // Second segment of the x+8 partition, south of the doorway gap.
            for (int dz = 6; dz <= 8; dz++)
                set(level, x+8, y2+dy, z+dz, Blocks.OAK_PLANKS.defaultBlockState());
        }

        // Floor: white terracotta (x+1..7, z+1..8)
        for (int dx = 1; dx <= 7; dx++)
            for (int dz = 1; dz <= 8; dz++)
                set(level, x+dx, y2, z+dz, Blocks.WHITE_TERRACOTTA.defaultBlockState());

        // Cauldron on a slab, blackstone and iron bars beside it
        set(level, x+1, y2+1, z+1, Blocks.STONE_SLAB.defaultBlockState());
        set(level, x+1, y2+2, z+1, Blocks.CAULDRON.defaultBlockState());
        set(level, x, y2+2, z+3, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        set(level, x+1, y2+2, z+3, Blocks.IRON_BARS.defaultBlockState());

        set(level, x+3, y2+1, z+2, Blocks.OAK_TRAPDOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.OPEN, false));
        set(level, x+5, y2+1, z+1, Blocks.BARREL.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.UP));

        // Lectern (note 7)
        set(level, x+4, y2+1, z+2, Blocks.LECTERN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        // Candle that flickers while the player is nearby
        set(level, x+1, y2+1, z+3, Blocks.CANDLE.defaultBlockState()
                .setValue(BlockStateProperties.LIT, true));
        set(level, x+4, y2+3, z+5, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));

        // ── East room: partition wall at x+10 ────────────────────────────
        for (int dy = 1; dy <= 3; dy++) {
            // The east partition at x+10 leaves the same z+4..5 and z+9..14 gaps as the one at
            // x+8.
            for (int dz = 1; dz <= 3; dz++)
                set(level, x+10, y2+dy, z+dz, Blocks.OAK_PLANKS.defaultBlockState());
            // Second segment of the x+10 partition.
            for (int dz = 6; dz <= 8; dz++)
                set(level, x+10, y2+dy, z+dz, Blocks.OAK_PLANKS.defaultBlockState());
        }

        // Desk: crafting tables with a chair
        set(level, x+14, y2+1, z+3, Blocks.CRAFTING_TABLE.defaultBlockState());
        set(level, x+15, y2+1, z+3, Blocks.CRAFTING_TABLE.defaultBlockState());
        set(level, x+15, y2+1, z+4, Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH)
                .setValue(StairBlock.SHAPE, StairsShape.STRAIGHT));

        // Bookshelves along the east wall
        for (int bz = 1; bz <= 3; bz++) {
            set(level, x+18, y2+1, z+bz, Blocks.BOOKSHELF.defaultBlockState());
            set(level, x+18, y2+2, z+bz, Blocks.BOOKSHELF.defaultBlockState());
        }
        set(level, x+13, y2+2, z+3, Blocks.CANDLE.defaultBlockState()
                .setValue(BlockStateProperties.LIT, true));

        // Lectern on the desk (note 6)
        set(level, x+15, y2+2, z+2, Blocks.LECTERN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
        set(level, x+13, y2+1, z+2, Blocks.IRON_TRAPDOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.OPEN, false));
        set(level, x+14, y2+3, z+5, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));

        // ── Between the rooms ────────────────────────────────────────────
        set(level, x+9, y2+3, z+4, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));
        set(level, x+9, y2+2, z, Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));

        // Lectern in the partition wall (note 8)
        set(level, x+8, y2+1, z+3, Blocks.LECTERN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));

        // ── Back of the upper floor ──────────────────────────────────────
        set(level, x+9, y2+3, z+11, Blocks.SOUL_LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));
        set(level, x+9, y2+4, z+13, Blocks.OAK_TRAPDOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.OPEN, true));

        // Sign (note 9)
        set(level, x+9, y2+1, z+14, Blocks.OAK_SIGN.defaultBlockState()
                .setValue(BlockStateProperties.ROTATION_16, 0));
        set(level, x+17, y2+1, z+13, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, false));

        // Upper floor windows
        set(level, x,    y2+2, z+5,  Blocks.GLASS_PANE.defaultBlockState());
        set(level, x,    y2+2, z+10, Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+19, y2+2, z+5,  Blocks.GLASS_PANE.defaultBlockState());
        set(level, x+19, y2+2, z+10, Blocks.GLASS_PANE.defaultBlockState());
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        // Flag 3 triggers a block update and sends the change to clients.
        level.setBlock(new BlockPos(x, y, z), state, 3);
    }

    /**
     * ORs in the note's bit, so re-reading a note leaves the mask unchanged. Example: reading
     * notes 0 to 7 gives 0xFF, and adding note 8 gives 0x1FF with 9 bits, which unlocks.
     */
    private static void markNoteRead(ServerPlayer p, int id) {
        CompoundTag tag = persisted(p);
        int mask = tag.getInt(NBT_NOTES_READ) | (1 << id);
        tag.putInt(NBT_NOTES_READ, mask);

        // Unlock alcove when enough notes read
        if (!tag.getBoolean(NBT_ALCOVE_UNLOCKED) && Integer.bitCount(mask & 0x1FF) >= NOTES_TO_UNLOCK) {
            tag.putBoolean(NBT_ALCOVE_UNLOCKED, true);
            savePersisted(p, tag);
            p.sendSystemMessage(Component.literal(
                    "§o*Somewhere downstairs, something clicks.*")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            p.playNotifySound(SoundEvents.IRON_DOOR_OPEN, p.getSoundSource(), 0.4f, 0.3f);
        } else {
            savePersisted(p, tag);
        }
    }

    /**
     * Removes this player's entry from each of the twelve session maps, so a later visit starts
     * from triggerMemory's seeds and the tick defaults.
     */
    private static void clearSessionState(UUID id) {
        entryTick.remove(id);
        lastMoveTick.remove(id);
        lastPos.remove(id);
        whisperDone.remove(id);
        knockDone.remove(id);
        lastBreathTick.remove(id);
        lastChildrenPlayTick.remove(id);
        musicBoxDone.remove(id);
        stairCreakDone.remove(id);
        lastFootstepTick.remove(id);
        lastMirrorFlickTick.remove(id);
        mirrorFlickOn.remove(id);
    }

    // ── Persisted NBT ────────────────────────────────────────────────────────────────────────────
    // All permanent state lives inside a "PlayerPersisted" sub-compound.
    private static final String PERSISTED_KEY = "PlayerPersisted";

    /** Returns the persisted sub-compound (empty if absent). Mutations are NOT auto-saved — call savePersisted(). */
    private static CompoundTag persisted(ServerPlayer p) {
        return p.getPersistentData().getCompound(PERSISTED_KEY);
    }

    private static void savePersisted(ServerPlayer p, CompoundTag tag) {
        // put replaces the whole sub-compound, so callers must pass back the tag they read and
        // changed, or keys written elsewhere would be lost.
        p.getPersistentData().put(PERSISTED_KEY, tag);
    }

    /** Reconstructs origin BlockPos from persisted data. Returns null if no origin saved. */
    private static BlockPos getOrigin(ServerPlayer p) {
        // Y 63 is the same constant triggerMemory uses; Z reads as 0 if only X was stored.
        CompoundTag tag = persisted(p);
        if (!tag.contains(NBT_ORIGIN_X)) return null;
        return new BlockPos(tag.getInt(NBT_ORIGIN_X), 63, tag.getInt(NBT_ORIGIN_Z));
    }
}
