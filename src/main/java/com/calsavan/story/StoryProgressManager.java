package com.calsavan.story;

import com.calsavan.CalsavanMod;
import com.calsavan.horror.StageHorrorEvents;
import com.calsavan.network.StageSyncPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tracks and advances each player's story stage.
 *
 * Stage is stored per-player in the persisted player NBT (Player.getPersistentData())
 * and cached in memory while the player is online.
 */
public final class StoryProgressManager {

    /**
     * Static-only holder; stage state lives in player NBT and the cache below.
     */
    private StoryProgressManager() {}

    // -----------------------------------------------------------------------
    // NBT key
    // -----------------------------------------------------------------------
    private static final String NBT_STAGE         = "calsavan_story_stage";
    /**
     * Game time of the most recent setStage call; both the DEFIANCE timer and the aftercare delays
     * count from it.
     */
    private static final String NBT_LAST_ADVANCE  = "calsavan_story_last_advance";  // game time of last stage change
    /**
     * Number of aftercare messages already sent, 0 to 3; a missing key reads as 0.
     */
    private static final String NBT_AFTERCARE_IDX = "calsavan_aftercare_idx";       // index of next aftercare message

    // -----------------------------------------------------------------------
    // Stage read / write
    // -----------------------------------------------------------------------

    /** Returns the current stage for the player, clamping to valid range. */
    public static StoryStage getStage(ServerPlayer player) {
        // Use cached value if available to avoid NBT round-trips on hot path
        StoryStage cached = cache.get(player.getUUID());
        // Filled on first read and kept until logout, so NBT edits that bypass setStage are not
        // seen while the player is online.
        if (cached != null) return cached;

        // A missing or out-of-range stored index never fails: loadFromNbt falls back to DENIAL and
        // fromIndex clamps.
        StoryStage loaded = loadFromNbt(player);
        cache.put(player.getUUID(), loaded);
        return loaded;
    }

    public static int getStageIndex(ServerPlayer player) {
        return getStage(player).index;
    }

    public static boolean isAtLeast(ServerPlayer player, StoryStage stage) {
        return getStage(player).isAtLeast(stage);
    }

    /**
     * Advance the player to the given stage if it's ahead of their current stage.
     * Never goes backward. Announces the change, updates the journal and unlocks
     * the stage's letters.
     *
     * @return true if the stage was actually advanced
     */
    public static boolean advanceTo(ServerPlayer player, StoryStage target) {
        StoryStage current = getStage(player);
        // Only strictly later stages pass, so the current or an earlier stage returns false
        // without repeating the announcement or unlocks. Any later stage is accepted, so
        // intermediate stages can be skipped.
        if (target.isAtLeast(current) && target != current) {
            // Runs first so the cache, the stored time and the client already hold the new stage
            // when the steps below run.
            setStage(player, target);
            announceAdvancement(player, target);
            StoryJournalHandler.updateJournalInInventory(player, target);
            unlockStageLetters(player, target);
            if (target == StoryStage.REVELATION) {
                StageHorrorEvents.onRevelationReached(player);
            }
            return true;
        }
        return false;
    }

    /** Unlock all story letters that become available at the given stage. */
    private static void unlockStageLetters(ServerPlayer player, StoryStage stage) {
        // These stage-to-letter pairs must stay in step with
        // UnsentLettersHandler.unlockLettersUpTo.
        switch (stage) {
            case INTRUSION -> UnsentLettersHandler.tryUnlockLetter(player, 1);
            case DESCENT -> UnsentLettersHandler.tryUnlockLetter(player, 2);
            case DEFIANCE -> UnsentLettersHandler.tryUnlockLetter(player, 3);
            case UNRAVELING -> UnsentLettersHandler.tryUnlockLetter(player, 5);
            case DESPAIR -> UnsentLettersHandler.tryUnlockLetter(player, 7);
            case REVELATION -> UnsentLettersHandler.tryUnlockLetter(player, 10);
            default -> {}
        }
    }

    /** Directly sets the stage (admin / load / reset use). */
    public static void setStage(ServerPlayer player, StoryStage stage) {
        // Unlike advanceTo, this accepts any stage, including an earlier one, and rewrites the
        // advance time, which restarts the DEFIANCE and aftercare timers.
        cache.put(player.getUUID(), stage);
        CompoundTag data = player.getPersistentData();
        // getCompound returns a detached empty tag when the key is absent, so the tag is put back
        // below to make the first write stick. "PlayerPersisted" is the subtag NeoForge carries
        // across respawns.
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        persisted.putInt(NBT_STAGE, stage.index);
        persisted.putLong(NBT_LAST_ADVANCE, player.level().getGameTime());
        data.put("PlayerPersisted", persisted);

        // Sent on every call, even when the stage is unchanged.
        PacketDistributor.sendToPlayer(player, new StageSyncPayload(stage.index));
    }

    private static StoryStage loadFromNbt(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        // A player with no stored stage starts at DENIAL.
        if (!persisted.contains(NBT_STAGE)) return StoryStage.DENIAL;
        return StoryStage.fromIndex(persisted.getInt(NBT_STAGE));
    }

    // -----------------------------------------------------------------------
    // Transition announcements
    // -----------------------------------------------------------------------

    private static void announceAdvancement(ServerPlayer player, StoryStage stage) {
        var level = (Level) player.level();
        // Low cave ambience followed by a quiet bell tone
        level.playSound(null, player.blockPosition(),
            SoundEvents.AMBIENT_CAVE.value(),
            SoundSource.AMBIENT, 0.6f, 0.6f);

        // Both sounds pass a null player, so every nearby client hears them, the advancing player
        // included.
        level.playSound(null, player.blockPosition(),
            SoundEvents.BELL_RESONATE,
            SoundSource.AMBIENT, 0.5f, 0.5f);

        // The empty components are blank chat lines framing the announcement.
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal("— " + stage.displayName + " —")
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal(stage.description)
            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal("(Your journal has updated.)")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());
    }

    // -----------------------------------------------------------------------
    // Tick — check trigger conditions for the NEXT stage
    // -----------------------------------------------------------------------

    public static void tick(ServerPlayer player) {
        StoryStage stage = getStage(player);
        var level = (ServerLevel) player.level();

        // DENIAL → INTRUSION: nightfall
        if (stage == StoryStage.DENIAL) {
            // Day time keeps growing across days, so it is reduced to the position within the
            // current day; e.g. 37500 becomes 13500, which is inside the night window.
            long dayTime = level.getDayTime() % 24000L;
            // Both bounds are exclusive: 13001 to 22999 count as night.
            if (dayTime > 13000L && dayTime < 23000L) {
                // It's night — trigger intrusion
                advanceTo(player, StoryStage.INTRUSION);
                // Re-read after each advance so later checks in the same tick see the new stage.
                stage = getStage(player);
            }
        }

        // INTRUSION → DESCENT: player reaches y < 30 in overworld
        if (stage.isBefore(StoryStage.DESCENT) && level.dimension() == Level.OVERWORLD) {
            if (player.getY() < 30) {
                // A player still in DENIAL, e.g. underground by day, passes through INTRUSION
                // first so that stage's announcement and letter are not skipped.
                if (stage == StoryStage.DENIAL) {
                    advanceTo(player, StoryStage.INTRUSION);
                }
                advanceTo(player, StoryStage.DESCENT);
                stage = getStage(player);
            }
        }

        // DESCENT → DEFIANCE: player enters the Nether
        if (stage.isBefore(StoryStage.DEFIANCE) && level.dimension() == Level.NETHER) {
            // Entering the Nether from any earlier stage jumps straight to DEFIANCE.
            advanceTo(player, StoryStage.DEFIANCE);
            stage = getStage(player);
        }

        // DEFIANCE → UNRAVELING: 24000 ticks (one full in-game day) in DEFIANCE without killing Wither
        if (stage == StoryStage.DEFIANCE) {
            CompoundTag data = player.getPersistentData();
            CompoundTag persisted = data.getCompound("PlayerPersisted");
            long lastAdvance = persisted.getLong(NBT_LAST_ADVANCE);
            // Counted from the DEFIANCE transition, when setStage wrote the time; e.g. entering
            // DEFIANCE at 100000 advances on the first tick after 124000.
            long ticksSince = level.getGameTime() - lastAdvance;
            if (ticksSince > 24000L) {
                // stage is not re-read here, so the End check below still sees DEFIANCE and
                // DESPAIR can follow on the next tick at the earliest.
                advanceTo(player, StoryStage.UNRAVELING);
            }
        }

        // UNRAVELING → DESPAIR: player enters the End dimension
        if (stage.isBefore(StoryStage.DESPAIR) && level.dimension() == Level.END) {
            // Only allow once UNRAVELING has been reached
            if (stage.isAtLeast(StoryStage.UNRAVELING)) {
                advanceTo(player, StoryStage.DESPAIR);
            }
        }

        // Tick journal item hints every 40 ticks
        if (player.level().getGameTime() % 40L == 0L) {
            // 40 ticks is two seconds at the normal 20 ticks per second; this runs at every stage.
            StoryJournalHandler.tickItemHints(player);
        }

        // Post-resolution aftercare: 1 day, 3 days, 7 days after RESOLVED
        if (stage == StoryStage.RESOLVED) {
            tickAftercareMessages(player, level);
        }
    }

    private static void tickAftercareMessages(ServerPlayer player, ServerLevel level) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");

        int idx = persisted.getInt(NBT_AFTERCARE_IDX);
        // Once all three are sent, nothing more happens for this player.
        if (idx >= 3) return; // all three sent

        // Delays count from the RESOLVED transition, not from the previous message: the 3-day
        // message is due 72000 ticks after resolving.
        long lastAdvance = persisted.getLong(NBT_LAST_ADVANCE);
        long since = level.getGameTime() - lastAdvance;

        long[] delays = {24000L, 72000L, 168000L}; // 1 day, 3 days, 7 days
        // idx is 0 to 2 here, so delays[idx] is in range. At most one message goes out per tick; a
        // player returning after seven days gets all three on consecutive ticks.
        if (since < delays[idx]) return;

        // Advance pointer and send message
        persisted.putInt(NBT_AFTERCARE_IDX, idx + 1);
        // Stored before sending so each message goes out at most once.
        data.put("PlayerPersisted", persisted);

        // Rows line up with delays by index; an empty string becomes a blank chat line.
        String[][] messages = {
            // 1 day
            {"the day after.", "", "something is different.", "the world looks the same.", "but the weight is different.", "", "you did something hard.", "notice that."},
            // 3 days
            {"it doesn't go away all at once.", "", "that's not a failure.", "that's what healing actually looks like.", "", "you're still here.", "keep going."},
            // 7 days
            {"seven days.", "", "you're still here.", "you're still choosing to be here.", "", "that is not nothing.", "that is everything."}
        };

        player.sendSystemMessage(Component.empty());
        for (String line : messages[idx]) {
            if (line.isEmpty()) {
                player.sendSystemMessage(Component.empty());
            } else {
                player.sendSystemMessage(Component.literal(line)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
        player.sendSystemMessage(Component.empty());
    }

    // -----------------------------------------------------------------------
    // Event hooks
    // -----------------------------------------------------------------------

    /** The Ender Dragon has been killed in the End dimension. */
    public static void onEnderDragonKilled(ServerLevel endLevel) {
        if (endLevel.dimension() != Level.END) return;
        // Only players in the End when the dragon dies advance.
        for (ServerPlayer player : endLevel.players()) {
            StoryStage stage = getStage(player);
            // The guard keeps the crystal to one per player; later dragon kills give nothing. Any
            // earlier stage jumps straight to REVELATION.
            if (stage.isBefore(StoryStage.REVELATION)) {
                advanceTo(player, StoryStage.REVELATION);
                CrystalOfResolveItem.giveCrystalTo(player);
            }
        }
    }

    /** The Wither has been killed. */
    public static void onWitherKilled(ServerPlayer player) {
        StoryStage current = getStage(player);
        // A Wither kill only counts in DEFIANCE, where it ends the stage early instead of waiting
        // out the day timer.
        if (current == StoryStage.DEFIANCE) {
            advanceTo(player, StoryStage.UNRAVELING);
        }
    }

    /** The final moral choice has been made — transition to RESOLVED. */
    public static void onFinalChoiceMade(ServerPlayer player) {
        // Callable from any stage; a second call does nothing because advanceTo rejects the
        // current stage.
        advanceTo(player, StoryStage.RESOLVED);
    }

    // -----------------------------------------------------------------------
    // Horror stage restriction
    // -----------------------------------------------------------------------

    /**
     * Returns true if The Dark is allowed to appear in the world.
     * The Dark only appears at DESCENT or later.
     */
    public static boolean isTheDarkAllowed(MinecraftServer server) {
        // Allow if ANY online player is at DESCENT+
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // True if any online player has reached DESCENT; with nobody online it is false.
            if (getStage(p).index >= StoryStage.DESCENT.index) return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Cache management
    // -----------------------------------------------------------------------

    private static final Map<UUID, StoryStage> cache = new HashMap<>();

    /**
     * Dropping the entry makes the next getStage reload from NBT.
     */
    public static void onLogout(ServerPlayer player) {
        cache.remove(player.getUUID());
    }

    /**
     * Every player's next getStage reads NBT again.
     */
    public static void clearAll() {
        cache.clear();
    }

    // -----------------------------------------------------------------------
    // Full game reset — erases story progress on this player
    // -----------------------------------------------------------------------

    public static void fullReset(ServerPlayer player) {
        // Clear story NBT flags
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        // With the stage key gone, loadFromNbt returns DENIAL on the next read.
        persisted.remove(NBT_STAGE);
        persisted.remove(NBT_LAST_ADVANCE);
        persisted.remove("calsavan_journal_received");
        persisted.remove("calsavan_starter_received");
        persisted.remove("calsavan_resolved_fight");
        persisted.remove("calsavan_resolved_rest");
        persisted.remove("calsavan_memory_visited");
        persisted.remove("calsavan_memory_nether_entered");
        persisted.remove("calsavan_memory_machine_played");
        data.put("PlayerPersisted", persisted);

        // Clear cache
        cache.remove(player.getUUID());

        // Remove strength and speed effects
        player.removeEffect(MobEffects.DAMAGE_BOOST);
        player.removeEffect(MobEffects.MOVEMENT_SPEED);

        // Remove crystal and journal from inventory
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            // Every crystal stack in the inventory is cleared, including armor and offhand slots,
            // not just the first.
            if (!s.isEmpty() && s.is(CalsavanMod.CRYSTAL_OF_RESOLVE.get())) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        // Remove old journal so giveJournalOnFirstJoin hands out a fresh one
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (StoryJournalHandler.isJournal(player.getInventory().getItem(i))) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        StoryJournalHandler.giveJournalOnFirstJoin(player);

        PlayerChoiceData.remove(player.getUUID());
    }

}
