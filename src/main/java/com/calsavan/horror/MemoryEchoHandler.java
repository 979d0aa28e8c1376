/*
 * Shows a player a short, one-time italic chat passage the first time they stand in each of twelve
 * biome groups, outside the Nether and the End. tick is the entry point: it checks a per-player
 * cooldown, classifies the biome under the player with getBiomeCategory, skips a repeat of the
 * previous category, marks the category as seen in the player's persistent NBT, and then calls
 * sendEcho to pick a message set and play a chime. Two in-memory maps keyed by player UUID hold
 * the last echo tick and the last category, and onPlayerRemoved drops a player's entries.
 */
package com.calsavan.horror;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Memory echoes.
 * The first time a player enters a biome category, they get a brief cryptic
 * message about themselves — as though the world is recognising a pattern
 * they can't quite name.
 *
 * Each echo is a sentence or two, then gone. You might miss it entirely.
 */
public class MemoryEchoHandler {

    /**
     * Compared against differences of the gameTick values passed to tick, so it is in the same
     * units as that argument.
     */
    private static final long COOLDOWN_TICKS = 3600L; // 3 minutes between echoes
    /**
     * Tick of the last echo actually sent. A missing entry counts as 0, so with gameTick 3000 and
     * no entry, 3000 - 0 < 3600 and no echo is sent.
     */
    private static final Map<UUID, Long> lastEcho = new HashMap<>();
    /**
     * Last recognised category per player. It is updated even when no echo follows because the
     * category was already seen, and it is used only to skip back-to-back repeats.
     */
    private static final Map<UUID, String> lastBiomeKey = new HashMap<>();

    public static void tick(ServerPlayer player, ServerLevel level, long gameTick) {
        // Not in the Nether or the End
        if (level.dimension() == Level.NETHER || level.dimension() == Level.END) return;

        // Cooldown gate
        long last = lastEcho.getOrDefault(player.getUUID(), 0L);
        // lastEcho is written only when an echo is sent, so the three minutes count from the last
        // echo, not from the last check.
        if (gameTick - last < COOLDOWN_TICKS) return;

        // A null category, such as plains, leaves lastBiomeKey unchanged. Going from forest to
        // plains and back to forest therefore still counts as the same category back-to-back.
        String category = getBiomeCategory(player, level);
        if (category == null) return;

        // Dedup — don't repeat same biome category back-to-back
        if (category.equals(lastBiomeKey.get(player.getUUID()))) return;
        // Stored before the NBT check, so the dedup key advances even for categories that will
        // return on the next line.
        lastBiomeKey.put(player.getUUID(), category);

        // First-time biome entry — only give echo once per category per player
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        // The flag key is built per category, for example "calsavan_echo_ocean". This gives one
        // persistent boolean for each of the twelve categories.
        String nbtKey = "calsavan_echo_" + category;
        // getBoolean yields false for an absent key, so any category not yet flagged passes.
        if (persisted.getBoolean(nbtKey)) return;
        persisted.putBoolean(nbtKey, true);
        // getCompound hands back a fresh, unattached tag when "PlayerPersisted" is missing.
        // Putting it back is what makes the flag stick on a player's first echo.
        player.getPersistentData().put("PlayerPersisted", persisted);

        lastEcho.put(player.getUUID(), gameTick);

        sendEcho(player, level, category);
    }

    /**
     * The first matching substring wins, so the order of the checks decides overlaps.
     * "frozen_ocean" becomes ocean, "frozen_peaks" becomes mountain, "snowy_taiga" becomes taiga
     * and "snowy_beach" becomes beach. Paths matching nothing return null.
     */
    private static String getBiomeCategory(ServerPlayer player, ServerLevel level) {
        BlockPos pos = player.blockPosition();
        Holder<Biome> biome = level.getBiome(pos);
        // A holder without a registry key yields the empty path, which matches no check and ends
        // as null.
        String name = biome.unwrapKey()
                .map(k -> k.location().getPath())
                .orElse("");

        if (name.contains("ocean"))      return "ocean";
        if (name.contains("forest") || name.contains("birch")) return "forest";
        if (name.contains("jungle"))     return "jungle";
        if (name.contains("mountain") || name.contains("peak") || name.contains("slope")) return "mountain";
        if (name.contains("desert"))     return "desert";
        if (name.contains("badlands"))   return "badlands";
        if (name.contains("savanna"))    return "savanna";
        if (name.contains("beach") || name.contains("shore")) return "beach";
        if (name.contains("taiga"))      return "taiga";
        if (name.contains("swamp") || name.contains("mangrove")) return "swamp";
        if (name.contains("frozen") || name.contains("snowy") || name.contains("ice")) return "frozen";
        if (name.contains("mushroom"))   return "mushroom";
        return null;
    }

    /**
     * Every inner array is one echo whose lines are sent together. Only the choice between the
     * inner arrays is random. An unknown category maps to null and sends nothing.
     */
    private static void sendEcho(ServerPlayer player, ServerLevel level, String category) {
        // Each category has 1-3 possible messages
        // Vary tone: some are neutral, some unsettling
        String[][] sets = switch (category) {
            case "ocean" -> new String[][] {
                { "i forgot the world was this big." },
                { "below me, it keeps going.", "i wonder what else is down there." },
                { "the horizon makes me feel very small.", "i don't know if that's good." },
            };
            case "forest" -> new String[][] {
                { "i used to play in places like this." },
                { "trees that tall make everything else feel small." },
                { "something about this is familiar.", "i don't know if that's good." },
            };
            case "jungle" -> new String[][] {
                { "it's louder here than i expected." },
                { "everything is alive.", "i feel very small in here." },
                { "or maybe everything else is just very big." },
            };
            case "mountain" -> new String[][] {
                { "i can see everything from up here.", "the world doesn't look as heavy from up here." },
                { "i can see how far i've come.", "that surprised me." },
                { "the world is smaller from up here.", "i needed to see that." },
            };
            case "desert" -> new String[][] {
                { "nothing grows here.", "and yet.", "it's still here." },
                { "i understand what this place feels like." },
                { "silence this large is uncomfortable.", "and also somehow a relief." },
            };
            case "badlands" -> new String[][] {
                { "everything here looks like an old wound.", "the kind that healed but left something behind." },
                { "i know what it's like to look like this.", "from the outside." },
            };
            case "savanna" -> new String[][] {
                { "the sky is very wide here.", "no walls. no ceiling.", "just — open." },
                { "i'm not used to that much sky.", "i don't know whether i like it." },
            };
            case "beach" -> new String[][] {
                { "somewhere, someone else is standing at the edge of water right now.", "i hope they're okay." },
                { "the water keeps going regardless.", "somehow that helps." },
            };
            case "taiga" -> new String[][] {
                { "quiet, but not empty.", "these trees have been here a long time." },
                { "something about that is comforting.", "i don't know why." },
            };
            case "swamp" -> new String[][] {
                { "it feels heavy here.", "like the air is full of something unsaid." },
                { "i know this kind of place.", "i've been here before.", "not on a map." },
            };
            case "frozen" -> new String[][] {
                { "everything here is very still.", "i've had mornings like this." },
                { "cold and still.", "before i was ready to move." },
            };
            case "mushroom" -> new String[][] {
                { "this doesn't look like it belongs here.", "and yet here it is.", "just growing.", "not asking permission." },
            };
            default -> null;
        };

        if (sets == null) return;
        // Uniform pick over the sets. Ocean has three, so the index is 0 to 2. Mushroom has one,
        // so it always gets index 0.
        String[] lines = sets[level.getRandom().nextInt(sets.length)];

        // Play a soft ambient sound
        level.playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT,
                0.3f, 0.7f + level.getRandom().nextFloat() * 0.3f);

        // Send as a quiet italic line — feels like thought, not announcement
        player.sendSystemMessage(Component.empty());
        // Each line goes out as its own dark-gray italic system message. The empty messages before
        // and after set the block apart in chat.
        for (String line : lines) {
            player.sendSystemMessage(
                Component.literal(line)
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        player.sendSystemMessage(Component.empty());
    }

    /**
     * Clears only the in-memory cooldown and dedup state. The NBT flags remain, so categories
     * already echoed stay spent after the player rejoins.
     */
    public static void onPlayerRemoved(java.util.UUID id) {
        lastEcho.remove(id);
        lastBiomeKey.remove(id);
    }
}
