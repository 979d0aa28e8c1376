/*
 * Runs a per-player check, driven by repeated tick calls, that can spawn a Pale Man entity near a
 * player who holds gold. Once the story stage reaches REVELATION, no Pale Man is spawned. A full
 * armor set counts a randomised countdown down and then spawns a hunting Pale Man. Without a full
 * set, any inventory item whose id contains "gold" triggers a random roll, and a hit spawns a
 * staring Pale Man followed by a fixed cooldown. Both paths share one map from player to spawned
 * entity, so a living stalker from either path blocks the other. cleanUp must be called to drop a
 * player's entries from the static maps.
 */
package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.ModEntityTypes;
import com.calsavan.ModSounds;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Gold presence draws the Pale Man, until the story reaches the Revelation stage.
 *
 * ── Full golden armor ──────────────────────────────────────────────────────
 * Wearing a full Goldiminion or Goldimite set starts a countdown (lengths from
 * Config). When it runs out, a Pale Man spawns at a distance and targets the
 * player. Goldimite is the intense variant: louder heartbeat, red messages.
 *
 * ── Gold Carrying ──────────────────────────────────────────────────────────
 * Without a full set, carrying any item with "gold" in its id gives a random
 * chance of a Pale Man appearing in staring mode, followed by a cooldown.
 *
 * Only one Pale Man stalks a player at a time.
 */
public final class GoldenCurseHandler {

    private GoldenCurseHandler() {}

    // ── Armor stalk state ──────────────────────────────────────────────────
    private static final Map<UUID, Integer> countdown      = new HashMap<>();
    /**
     * Maps a player UUID to the UUID of the Pale Man spawned for them. Both paths read and write
     * it, and a dead or missing entity is removed lazily on the next check.
     */
    private static final Map<UUID, UUID>    activePaleMan  = new HashMap<>();

    private static final String[] GOLDIMINION_MSGS = {
        "something noticed the gold.",
        "the glow called to it.",
        "it could feel you.",
        "you are visible to things that should not see.",
        "it came for the light.\nnot for you.",
        "the warmth drew it close.",
        "the gold shines too bright.\nin the wrong places.",
        "something is coming."
    };

    private static final String[] GOLDIMITE_MSGS = {
        "it found you again.",
        "divine metal.\ndivine attention.",
        "the armor is a door.\nand something walked through.",
        "you built a beacon.\nnow something answers.",
        "every piece of that metal\nis a scream to things beyond.",
        "it was waiting for you\nto think you were safe.",
        "it can smell the divinity.",
        "it is already close."
    };

    // ── Gold-carry stalk state ─────────────────────────────────────────────
    private static final Map<UUID, Integer> carryCountdown = new HashMap<>();

    private static final String[] GOLD_CARRY_MSGS = {
        "you have something.\nit has noticed.",
        "gold in the dark\nacts like a torch.",
        "it can feel the weight of it.",
        "you should not be.\ncarrying that.",
        "the gold has a voice.\nyou just cannot hear it.",
        "somewhere nearby\nsomething stops moving.",
        "it found you\nbefore you found it."
    };

    // ─────────────────────────────────────────────────────────────────────────

    public static void tick(ServerPlayer player, ServerLevel level) {
        // A dead or dying player changes no state, so any countdown freezes until they are alive
        // again.
        if (player.isDeadOrDying()) return;
        StoryStage stage = StoryProgressManager.getStage(player);
        // Reaching the stage clears the armor countdown and the stalker link. carryCountdown is
        // left in place.
        if (stage.index >= StoryStage.REVELATION.index) {
            countdown.remove(player.getUUID());
            activePaleMan.remove(player.getUUID());
            return;
        }

        boolean fullGoldiminion = GoldenArmorHandler.hasFullGoldiminion(player);
        boolean fullGoldimite   = GoldenArmorHandler.hasFullGoldimite(player);

        // Taking off the full set discards the armor countdown, so putting it back on draws a
        // fresh random one.
        if (!fullGoldiminion && !fullGoldimite) {
            countdown.remove(player.getUUID());
            // Still run gold-carry even without full armor
            tickGoldCarry(player, level);
            return;
        }

        // Full armor path — the carry stalk is not run here
        UUID id = player.getUUID();

        // Verify active stalker still exists
        UUID activeId = activePaleMan.get(id);
        // While the tracked stalker is alive, the method returns before the countdown is touched,
        // so the countdown pauses for the whole stalk.
        if (activeId != null) {
            Entity existing = level.getEntity(activeId);
            if (existing instanceof PaleManEntity pm && pm.isAlive()) return;
            activePaleMan.remove(id);
        }

        // Start or tick countdown
        if (!countdown.containsKey(id)) {
            // The first full-armor call only seeds the countdown. Counting starts on the next
            // call.
            countdown.put(id, nextCooldown(level, fullGoldimite));
            return;
        }

        // Each call takes 20 off. A seed of 60 becomes 40, then 20, and on the third call it
        // reaches 0 and a Pale Man spawns.
        int remaining = countdown.get(id) - 20;
        if (remaining > 0) {
            countdown.put(id, remaining);
            return;
        }

        spawnPaleMan(player, level, fullGoldimite);
        // The countdown is reseeded even when spawnPaleMan gave up because the entity could not be
        // created.
        countdown.put(id, nextCooldown(level, fullGoldimite));
    }

    private static void spawnPaleMan(ServerPlayer player, ServerLevel level, boolean intense) {
        RandomSource rng = level.getRandom();

        // Spawn on the surface 10–18 blocks away
        double angle = rng.nextDouble() * Math.PI * 2;
        // A uniform angle plus a distance between 10 and 18 places the spawn on a ring around the
        // player.
        double dist  = 10.0 + rng.nextDouble() * 8.0;
        double spawnX = player.getX() + Math.cos(angle) * dist;
        double spawnZ = player.getZ() + Math.sin(angle) * dist;
        // The heightmap lookup replaces the Y value with the top motion-blocking surface at that
        // column, ignoring leaves. The player's Y only fills the constructor.
        BlockPos spawnPos = level.getHeightmapPos(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            new BlockPos((int) spawnX, (int) player.getY(), (int) spawnZ)
        );

        PaleManEntity paleMan = ModEntityTypes.PALE_MAN.get().create(level);
        // If creation fails, nothing is added and no activePaleMan entry is written.
        if (paleMan == null) return;
        // Adding 0.5 centres the entity on the block.
        paleMan.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, 0f, 0f);
        paleMan.setTargetPlayer(player.getUUID());

        level.addFreshEntity(paleMan);
        // Recording the new entity here is what makes the alive check in tick and tickGoldCarry
        // hold off further spawns.
        activePaleMan.put(player.getUUID(), paleMan.getUUID());

        // The heartbeat plays at the player's position, at volume 0.9 for the intense set or 0.65
        // otherwise, with pitch chosen between 0.75 and 0.95.
        level.playSound(null, player.blockPosition(),
            ModSounds.HEARTBEAT.get(), SoundSource.AMBIENT,
            intense ? 0.9f : 0.65f, 0.75f + rng.nextFloat() * 0.2f);

        String[] pool = intense ? GOLDIMITE_MSGS : GOLDIMINION_MSGS;
        String   msg  = pool[rng.nextInt(pool.length)];
        player.sendSystemMessage(Component.empty());
        // Each newline-separated part of a message becomes its own chat line, and empty messages
        // before and after frame the block.
        for (String line : msg.split("\\n"))
            player.sendSystemMessage(Component.literal(line)
                .withStyle(intense ? ChatFormatting.RED : ChatFormatting.DARK_GRAY,
                           ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());
    }

    // ── Gold-carry stalk ──────────────────────────────────────────────────

    private static void tickGoldCarry(ServerPlayer player, ServerLevel level) {
        // Dropping every gold item also discards any remaining carry cooldown, so picking gold up
        // again allows an immediate roll.
        if (!hasGoldInInventory(player)) {
            carryCountdown.remove(player.getUUID());
            return;
        }

        UUID id = player.getUUID();

        // Still on cooldown from last stalk
        if (carryCountdown.containsKey(id)) {
            // The cooldown drains by 20 per call. Once it reaches 0 or below, the entry is removed
            // and this same call goes on to the roll.
            int cd = carryCountdown.get(id) - 20;
            if (cd > 0) { carryCountdown.put(id, cd); return; }
            carryCountdown.remove(id);
        }

        // Already stalking this player (one at a time)
        UUID activeId = activePaleMan.get(id);
        // This is the same map the armor path uses, so a living stalker from either path blocks a
        // new one here.
        if (activeId != null) {
            Entity existing = level.getEntity(activeId);
            if (existing instanceof PaleManEntity pm && pm.isAlive()) return;
            activePaleMan.remove(id);
        }

        // Chance-based roll, 1 in paleManCarryChance
        if (level.getRandom().nextInt(Config.paleManCarryChance) != 0) return;

        spawnPaleManCarry(player, level);
        // The cooldown is set after the attempt, even if spawnPaleManCarry returned early.
        carryCountdown.put(id, Config.paleManCarryCooldownTicks);
    }

    private static boolean hasGoldInInventory(ServerPlayer player) {
        Inventory inv = player.getInventory();
        // Every slot index the inventory reports is scanned, and the scan stops at the first
        // match.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            // Only the path part of the registry id is used, without its namespace. For example,
            // golden_carrot contains "gold", and the substring may appear anywhere in the path.
            String path = stack.getItem().builtInRegistryHolder().key().location().getPath();
            if (path.contains("gold")) return true;
        }
        return false;
    }

    private static void spawnPaleManCarry(ServerPlayer player, ServerLevel level) {
        RandomSource rng = level.getRandom();

        // Spawn at distance — visible but not immediately on top of them
        double angle = rng.nextDouble() * Math.PI * 2;
        double dist  = 10.0 + rng.nextDouble() * 8.0;
        double spawnX = player.getX() + Math.cos(angle) * dist;
        double spawnZ = player.getZ() + Math.sin(angle) * dist;
        BlockPos spawnPos = level.getHeightmapPos(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            new BlockPos((int) spawnX, (int) player.getY(), (int) spawnZ)
        );

        PaleManEntity paleMan = ModEntityTypes.PALE_MAN.get().create(level);
        if (paleMan == null) return;
        paleMan.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, 0f, 0f);
        paleMan.setTargetPlayer(player.getUUID());
        // Unlike the armor spawn, this one sets staring mode, plays a quieter 0.55 heartbeat and
        // always uses dark gray text.
        paleMan.setStaringMode(true);

        level.addFreshEntity(paleMan);
        activePaleMan.put(player.getUUID(), paleMan.getUUID());

        level.playSound(null, player.blockPosition(),
            ModSounds.HEARTBEAT.get(), SoundSource.AMBIENT,
            0.55f, 0.75f + rng.nextFloat() * 0.2f);

        String msg = GOLD_CARRY_MSGS[rng.nextInt(GOLD_CARRY_MSGS.length)];
        player.sendSystemMessage(Component.empty());
        for (String line : msg.split("\\n"))
            player.sendSystemMessage(Component.literal(line)
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty());
    }

    // ─────────────────────────────────────────────────────────────────────────

    private static int nextCooldown(ServerLevel level, boolean intense) {
        int min = intense ? Config.paleManGoldimiteMinTicks : Config.paleManGoldiminioMinTicks;
        int max = intense ? Config.paleManGoldimiteMaxTicks : Config.paleManGoldiminioMaxTicks;
        // If max is not above min, min is returned. Otherwise the result runs from min to max
        // minus 1; for example, 1200 and 2400 give a value between 1200 and 2399.
        if (max <= min) return min;
        return min + level.getRandom().nextInt(max - min);
    }

    /**
     * Clears all three maps for the given UUID.
     */
    public static void cleanUp(UUID id) {
        countdown.remove(id);
        activePaleMan.remove(id);
        carryCountdown.remove(id);
    }
}
