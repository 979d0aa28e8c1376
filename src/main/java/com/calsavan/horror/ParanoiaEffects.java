package com.calsavan.horror;

import com.calsavan.CalsavanMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;

/**
 * Willpower paranoia effects, driven by {@link WillpowerManager#getTier}.
 * All effects are cosmetic and atmosphere-only: no damage, no player death.
 *
 * Tier breakdown:
 *   tier 0 — nothing fires.
 *   tier 1 — phantom sounds behind the player at rare intervals.
 *   tier 2 — adds hotbar betrayal, chat hallucinations and false block sounds.
 *   tier 3 — higher chances, a larger sound pool, camera drift and item whispers.
 */
public final class ParanoiaEffects {

    /**
     * Static holder only. Whisper state is one map shared by all players.
     */
    private ParanoiaEffects() {}

    // --- Item whisper tracking ---

    /** Records one slot that has been given a scary custom name and when to revert it. */
    private record WhisperEntry(int slot, Component originalName, boolean hadName, long revertTick, Component whisperName) {}

    /**
     * Tracks current item whispers per player so they can be reverted after ~5 seconds.
     * Keyed by player UUID. Entries are removed when reverted.
     */
    private static final Map<UUID, List<WhisperEntry>> activeWhispers = new HashMap<>();

    // --- Whisper text pools ---

    /** Chat lines that look like another player whispering nearby. */
    private static final String[] WHISPER_MESSAGES = {
        "behind you",
        "don't turn around",
        "i can see you",
        "keep digging",
        "it's too late",
        "run",
        "it knows your name",
        "you're not alone",
        "stop reading this",
        "i'm in your walls",
        "look up",
        "why did you come here",
    };

    /** Italic item-renames applied temporarily by item whispers. */
    private static final String[] ITEM_WHISPERS = {
        "It Won't Save You",
        "Stop Digging",
        "Last Meal",
        "Drop Me",
        "You Don't Deserve This",
        "She Held This Once",
        "It's Watching Through This",
        "Put Me Down",
        "This Won't Help",
        "Yours?",
        "Remember?",
        "I'm Sorry",
    };

    // --- Entry point ---

    /**
     * Rolls the paranoia effects once every 20 server ticks and reverts
     * expired item whispers.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        // Tier 0 returns before revertWhispers. Whispers made at a higher tier stay on the items
        // until the tier rises above 0 again.
        int tier = WillpowerManager.getTier(player);
        if (tier == 0) return;

        RandomSource rng = level.getRandom();
        // One server-wide counter, so every player rolls on the same tick boundary. Whisper revert
        // ticks are compared against this counter.
        long ticks = level.getServer().getTickCount();

        // Only evaluate chance on the 20-tick boundary
        if (ticks % 20 != 0) {
            // Reverts still run on every tick, so a whisper ends on its exact due tick.
            revertWhispers(player, ticks);
            return;
        }

        // Rolled once per 20 ticks, so these are chances per second. 0.015 fires about once every
        // 67 s, 0.04 every 25 s, 0.07 about every 14 s. The default covers tier 1 and any other
        // non-zero tier.
        float soundChance = switch (tier) {
            case 2 -> 0.04f;  // common
            case 3 -> 0.07f;  // pervasive
            default -> 0.015f; // rare
        };

        if (rng.nextFloat() < soundChance) {
            phantomSound(player, level, rng, tier);
        }

        // Each effect rolls independently, so several can land in the same second.
        if (tier >= 2) {
            float betrayChance = tier == 3 ? 0.05f : 0.02f;
            if (rng.nextFloat() < betrayChance) {
                hotbarBetray(player, rng);
            }
        }

        if (tier >= 2) {
            float chatChance = tier == 3 ? 0.015f : 0.005f;
            if (rng.nextFloat() < chatChance) {
                chatHallucination(player, level, rng);
            }
        }

        if (tier >= 2) {
            float blockChance = tier == 3 ? 0.08f : 0.03f;
            if (rng.nextFloat() < blockChance) {
                falseBlockSound(player, level, rng);
            }
        }

        // 3% per second, about once every 33 s.
        if (tier == 3 && rng.nextFloat() < 0.03f) {
            cameraDrift(player, level, rng);
        }

        // 1% per second, about once every 100 s.
        if (tier == 3 && rng.nextFloat() < 0.01f) {
            itemWhisper(player, rng, ticks);
        }

        // Runs after the rolls. A whisper made this tick has its revertTick 100 ahead, so it is
        // left alone.
        revertWhispers(player, ticks);
    }

    // --- Effect implementations ---

    /**
     * A mob sound played at a randomized position behind the player.
     */
    private static void phantomSound(ServerPlayer player, ServerLevel level, RandomSource rng, int tier) {
        // Compute a position behind the player with some lateral spread
        float yawRad = (float) Math.toRadians(player.getYRot());
        double dist = 4.0 + rng.nextDouble() * 4.0; // 4–8 blocks away
        double lateral = (rng.nextDouble() - 0.5) * 4.0; // ±2 blocks perpendicular

        // The look vector is (-sin yaw, cos yaw), so (sin, -cos) points behind and (cos, sin)
        // points sideways. Example: at yaw 0 the player faces +Z, so the sound lands at z - dist,
        // shifted along X by lateral.
        double behindX = player.getX() + Math.sin(yawRad) * dist + Math.cos(yawRad) * lateral;
        double behindZ = player.getZ() - Math.cos(yawRad) * dist + Math.sin(yawRad) * lateral;

        // The height stays at the player's feet.
        BlockPos pos = BlockPos.containing(behindX, player.getY(), behindZ);

        // Volume 0.15–0.35 and pitch 0.6–1.0, before any per-sound scaling.
        float volume = 0.15f + rng.nextFloat() * 0.20f;
        float pitch  = 0.6f  + rng.nextFloat() * 0.4f;

        // Tier 3 draws from a larger pool
        int pool = (tier == 3) ? rng.nextInt(9) : rng.nextInt(6);
        // Cases 6–8 are reachable only at tier 3, and the wither and ghast sounds use fixed low
        // pitches. A null player sends the sound to every player in range, not only this one.
        switch (pool) {
            case 0 -> level.playSound(null, pos, SoundEvents.CREEPER_PRIMED,        SoundSource.HOSTILE, volume, pitch);
            case 1 -> level.playSound(null, pos, SoundEvents.ENDERMAN_STARE,        SoundSource.HOSTILE, volume * 0.5f, pitch);
            case 2 -> level.playSound(null, pos, SoundEvents.ZOMBIE_AMBIENT,        SoundSource.HOSTILE, volume, pitch);
            case 3 -> level.playSound(null, pos, SoundEvents.SKELETON_AMBIENT,      SoundSource.HOSTILE, volume, pitch);
            case 4 -> level.playSound(null, pos, SoundEvents.SPIDER_AMBIENT,        SoundSource.HOSTILE, volume, pitch);
            case 5 -> level.playSound(null, pos, SoundEvents.PHANTOM_AMBIENT,       SoundSource.HOSTILE, volume * 0.7f, pitch);
            // Tier 3 extras — atmospheric, low, wrong
            case 6 -> level.playSound(null, pos, SoundEvents.WITHER_SPAWN,          SoundSource.HOSTILE, volume * 0.3f, 0.3f);
            case 7 -> level.playSound(null, pos, SoundEvents.ELDER_GUARDIAN_CURSE,  SoundSource.HOSTILE, volume * 0.4f, pitch);
            case 8 -> level.playSound(null, pos, SoundEvents.GHAST_WARN,            SoundSource.HOSTILE, volume * 0.5f, 0.4f);
        }

        CalsavanMod.LOGGER.debug("[Calsavan] Phantom sound (pool {}) behind {}", pool, player.getName().getString());
    }

    /**
     * Swaps two random non-selected hotbar slots.
     * Only swaps items — armor, offhand, and the selected slot are untouched.
     */
    private static void hotbarBetray(ServerPlayer player, RandomSource rng) {
        Inventory inv = player.getInventory();

        // Collect non-empty hotbar slots except the currently held one
        List<Integer> candidates = new ArrayList<>();
        // The held slot is excluded, so the item in hand never changes.
        int selected = inv.selected;
        for (int i = 0; i < 9; i++) {
            if (i == selected) continue;
            if (!inv.getItem(i).isEmpty()) candidates.add(i);
        }

        // Two distinct slots are needed. This also guarantees the retry loop below ends.
        if (candidates.size() < 2) return;

        int idx1 = candidates.get(rng.nextInt(candidates.size()));
        int idx2;
        do {
            idx2 = candidates.get(rng.nextInt(candidates.size()));
        } while (idx2 == idx1);

        // Copies give each slot its own stack instance after the swap.
        ItemStack temp = inv.getItem(idx1).copy();
        inv.setItem(idx1, inv.getItem(idx2).copy());
        inv.setItem(idx2, temp);

        CalsavanMod.LOGGER.debug("[Calsavan] Hotbar betrayal: swapped slots {} and {} for {}",
            idx1, idx2, player.getName().getString());
    }

    /**
     * Sends the player a fake chat line that looks like a whisper, a death message,
     * or an advancement message.  Only visible to them.
     */
    private static void chatHallucination(ServerPlayer player, ServerLevel level, RandomSource rng) {
        String name = player.getName().getString();
        // 0 to 2, one value per case.
        int type = rng.nextInt(3);

        switch (type) {
            case 0 -> {
                // Fake whisper with italic styling
                String msg = WHISPER_MESSAGES[rng.nextInt(WHISPER_MESSAGES.length)];
                // A system message to this player only; no one else sees it.
                player.sendSystemMessage(
                    Component.literal("<")
                        .withStyle(ChatFormatting.DARK_GRAY)
                        .append(Component.literal("???").withStyle(ChatFormatting.OBFUSCATED, ChatFormatting.DARK_RED))
                        .append(Component.literal("> ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(msg).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC))
                );
            }
            case 1 -> {
                // Fake death message — subtly wrong
                String[] deaths = {
                    name + " was slain by " + name,
                    name + " fell out of the world",
                    name + " withered away",
                    name + " was killed by [Intentional Game Design]",
                    name + " didn't want to live in the same world as " + name,
                };
                player.sendSystemMessage(
                    Component.literal(deaths[rng.nextInt(deaths.length)]).withStyle(ChatFormatting.GRAY)
                );
            }
            case 2 -> {
                // Fake advancement
                String[] advancements = {
                    "has made the advancement [How Did We Get Here?]",
                    "has completed the challenge [Give Up]",
                    "has reached the goal [It Sees You]",
                    "has made the advancement [There Is No Escape]",
                };
                player.sendSystemMessage(
                    Component.literal(name + " " + advancements[rng.nextInt(advancements.length)])
                        .withStyle(ChatFormatting.GREEN)
                );
            }
        }

        CalsavanMod.LOGGER.debug("[Calsavan] Chat hallucination (type {}) for {}", type, name);
    }

    /**
     * Plays a block-break sound at a nearby position.
     * There is no block change — just an auditory fake.
     */
    private static void falseBlockSound(ServerPlayer player, ServerLevel level, RandomSource rng) {
        // Any direction around the player at 3–8 blocks horizontally. nextInt(5) - 2 spreads y
        // from -2 to +2.
        float angle = rng.nextFloat() * (float)(Math.PI * 2);
        double dist = 3.0 + rng.nextDouble() * 5.0;
        double x = player.getX() + Math.cos(angle) * dist;
        double z = player.getZ() + Math.sin(angle) * dist;
        double y = player.getY() + rng.nextInt(5) - 2; // slight vertical spread

        BlockPos pos = BlockPos.containing(x, y, z);

        // Choose among a set of believable "block in distress" sounds
        var soundType = switch (rng.nextInt(4)) {
            case 0 -> SoundType.STONE.getBreakSound();
            case 1 -> SoundType.WOOD.getBreakSound();
            case 2 -> SoundType.GRAVEL.getBreakSound();
            default -> SoundType.DEEPSLATE.getBreakSound();
        };

        // A null player makes the sound audible to every player nearby.
        level.playSound(null, pos, soundType, SoundSource.BLOCKS,
            0.3f + rng.nextFloat() * 0.3f,
            0.5f + rng.nextFloat() * 0.5f);

        CalsavanMod.LOGGER.debug("[Calsavan] False block sound near {}", player.getName().getString());
    }

    /**
     * Subtly shifts the player's camera yaw/pitch by a tiny random amount.
     * Magnitude is intentionally small — enough to cause doubt, not disorientation.
     */
    private static void cameraDrift(ServerPlayer player, ServerLevel level, RandomSource rng) {
        float driftYaw   = (rng.nextFloat() - 0.5f) * 3.0f; // ±1.5 degrees
        float driftPitch = (rng.nextFloat() - 0.5f) * 1.5f; // ±0.75 degrees

        float newYaw   = player.getYRot() + driftYaw;
        // Pitch is clamped to the vertical look limits of -90 to 90. Yaw is left unwrapped.
        float newPitch = Math.max(-90.0f, Math.min(90.0f, player.getXRot() + driftPitch));

        // The empty relative set makes every value absolute. The position is re-sent unchanged and
        // only the rotation differs.
        player.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(),
            Set.of(), newYaw, newPitch);

        CalsavanMod.LOGGER.debug("[Calsavan] Camera drift ({}, {}) for {}",
            driftYaw, driftPitch, player.getName().getString());
    }

    /**
     * Picks one random non-empty inventory slot and renames it with a creepy phrase.
     * Schedules a revert after ~5 seconds (100 ticks).
     */
    private static void itemWhisper(ServerPlayer player, RandomSource rng, long currentTick) {
        Inventory inv = player.getInventory();

        // Collect candidate slots: non-empty hotbar slots first
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            if (!inv.getItem(i).isEmpty()) candidates.add(i);
        }
        // With one or zero hotbar items, the search widens to slots 9 up to getContainerSize,
        // which in the player Inventory includes armor and offhand. A lone hotbar item stays a
        // candidate.
        if (candidates.size() < 2) {
            // Fall back to the rest of the inventory if the hotbar is sparse
            for (int i = 9; i < inv.getContainerSize(); i++) {
                if (!inv.getItem(i).isEmpty()) candidates.add(i);
            }
        }
        if (candidates.isEmpty()) return;

        // The live stack is renamed in place, not a copy.
        int slot = candidates.get(rng.nextInt(candidates.size()));
        ItemStack stack = inv.getItem(slot);

        // Save original name state before overwriting
        Component originalName = stack.get(DataComponents.CUSTOM_NAME);
        // A null CUSTOM_NAME means no custom name. The revert then removes the component instead
        // of restoring one.
        boolean hadName = originalName != null;

        String whisper = ITEM_WHISPERS[rng.nextInt(ITEM_WHISPERS.length)];
        Component whisperName = Component.literal(whisper).withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC);
        stack.set(DataComponents.CUSTOM_NAME, whisperName);

        // Due 100 ticks later, 5 s at 20 ticks/s. The exact whisper component is kept so the stack
        // can be found after it moves.
        activeWhispers
            .computeIfAbsent(player.getUUID(), k -> new ArrayList<>())
            .add(new WhisperEntry(slot, originalName, hadName, currentTick + 100, whisperName));

        CalsavanMod.LOGGER.debug("[Calsavan] Item whisper '{}' on slot {} for {}",
            whisper, slot, player.getName().getString());
    }

    /**
     * Checks all active item whispers for this player and reverts any that have expired.
     */
    private static void revertWhispers(ServerPlayer player, long currentTick) {
        UUID id = player.getUUID();
        List<WhisperEntry> entries = activeWhispers.get(id);
        if (entries == null || entries.isEmpty()) return;

        Iterator<WhisperEntry> it = entries.iterator();
        while (it.hasNext()) {
            WhisperEntry entry = it.next();
            if (currentTick < entry.revertTick) continue;

            // If no stack is found (dropped, stored or renamed), the entry is still removed and
            // nothing is restored.
            ItemStack stack = findWhispered(player.getInventory(), entry);
            if (stack != null) {
                if (entry.hadName) {
                    stack.set(DataComponents.CUSTOM_NAME, entry.originalName);
                } else {
                    stack.remove(DataComponents.CUSTOM_NAME);
                }
            }
            it.remove();
        }

        // Empty lists are dropped so the map only holds players with pending whispers.
        if (entries.isEmpty()) activeWhispers.remove(id);
    }

    /** Finds the stack still carrying this entry's whisper name, preferring its original slot. */
    private static ItemStack findWhispered(Inventory inv, WhisperEntry entry) {
        ItemStack stack = inv.getItem(entry.slot);
        // Matches the exact component, style included, so a player's own rename is left alone. The
        // full scan finds items moved, for example by hotbarBetray.
        if (entry.whisperName.equals(stack.get(DataComponents.CUSTOM_NAME))) return stack;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            stack = inv.getItem(i);
            if (entry.whisperName.equals(stack.get(DataComponents.CUSTOM_NAME))) return stack;
        }
        return null;
    }

    /** Drops the stored whisper state of one player. */
    public static void cleanUp(UUID playerId) {
        // Drops pending reverts without restoring names; whispered items keep their whisper name.
        activeWhispers.remove(playerId);
    }

    /** Removes all stored whisper state. */
    public static void clearAll() {
        // Same as cleanUp, for every player at once.
        activeWhispers.clear();
    }
}
