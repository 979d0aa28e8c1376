/*
 * Counts consecutive tick calls in which a crouching player stays nearly still. After enough of
 * them, it grants Willpower, plays a chime, shows a short calming text and records a Compassion
 * Streak act. Three static maps keyed by player UUID hold the running count, the last sampled
 * position and the game tick of the last grounding, which gates a cooldown. A lit campfire or soul
 * campfire close by doubles the Willpower gain and changes the text colour. onPlayerRemoved drops
 * all three entries.
 */
package com.calsavan.horror;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Grounding — crouching still for a while restores Willpower.
 *
 * The player crouches and stands quietly. After 100 ticks of near-stillness,
 * a calming message is shown and the act counts toward the Compassion Streak.
 *
 * Cooldown: 5 minutes after grounding activates.
 *
 * Near a lit campfire: +10 Willpower
 * Not near a fire: +5 Willpower
 */
public class GroundingHandler {

    /**
     * This counts tick calls, so it is measured in game ticks only if tick runs once per game
     * tick.
     */
    private static final int  REQUIRED_TICKS  = 100;
    private static final long COOLDOWN_TICKS  = 6000L; // 5 minutes
    /**
     * 0.003 is a squared distance, so movement of up to about 0.055 blocks between two calls still
     * counts as still.
     */
    private static final double STILL_SQ      = 0.003; // max movement (blocks²) still counts as stillness

    private static final Map<UUID, Integer> sneakTicks    = new HashMap<>();
    private static final Map<UUID, Vec3>    lastPos       = new HashMap<>();
    private static final Map<UUID, Long>    lastGrounding = new HashMap<>();

    public static void tick(ServerPlayer player, ServerLevel level, long gameTick) {
        UUID id = player.getUUID();

        // Standing up clears the count and the position, so stillness has to be unbroken
        // crouching.
        if (!player.isCrouching()) {
            sneakTicks.remove(id);
            lastPos.remove(id);
            return;
        }

        // On cooldown — don't track
        long last = lastGrounding.getOrDefault(id, -COOLDOWN_TICKS);
        // With no record, the default makes the difference 6000 at gameTick 0, which is not below
        // COOLDOWN_TICKS, so a new player is never blocked. While on cooldown, the position is not
        // sampled either.
        if (gameTick - last < COOLDOWN_TICKS) return;

        // Check for movement — reset if more than tiny shifts
        Vec3 prev = lastPos.get(id);
        Vec3 curr = player.position();
        // Moving too far clears the count, so the increment below restarts it at 1 instead of
        // continuing.
        if (prev != null && curr.distanceToSqr(prev) > STILL_SQ) {
            sneakTicks.remove(id);
        }
        lastPos.put(id, curr);

        int ticks = sneakTicks.getOrDefault(id, 0) + 1;
        sneakTicks.put(id, ticks);

        // The state is cleared and the cooldown stamped before the effects run, so the next
        // activation needs a full cooldown and a fresh 100 calls.
        if (ticks >= REQUIRED_TICKS) {
            sneakTicks.remove(id);
            lastPos.remove(id);
            lastGrounding.put(id, gameTick);
            triggerGrounding(player, level);
        }
    }

    private static void triggerGrounding(ServerPlayer player, ServerLevel level) {
        // Campfire check
        boolean nearFire = isNearLitCampfire(player, level);
        // A campfire doubles the gain from 5 to 10 and raises the chime pitch from 0.9 to 1.1.
        float wpGain = nearFire ? 10f : 5f;
        WillpowerManager.addWillpower(player, wpGain);

        level.playSound(null, player.blockPosition(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
            0.6f, nearFire ? 1.1f : 0.9f);

        // An empty string in a set is printed as a blank chat line rather than as styled text.
        String[][] messages = {
            { "breathe in.", "you are here.", "you are real.", "that is enough." },
            { "five things you can see.", "four you can touch.", "you are still in it.", "good." },
            { "the world kept going.", "and so did you.", "", "notice that." },
            { "your hands are here.", "your feet are on the ground.", "nothing is coming.", "right now." },
            { "the quiet is okay.", "you don't have to fill it.", "", "just stay a moment." },
        };
        String[] chosen = messages[player.getRandom().nextInt(messages.length)];

        ChatFormatting colour = nearFire ? ChatFormatting.AQUA : ChatFormatting.GRAY;

        player.sendSystemMessage(Component.empty());
        for (String line : chosen) {
            if (line.isEmpty()) {
                player.sendSystemMessage(Component.empty());
            } else {
                player.sendSystemMessage(Component.literal(line)
                    .withStyle(colour, ChatFormatting.ITALIC));
            }
        }
        if (nearFire) {
            player.sendSystemMessage(Component.literal("(the fire is warm.)")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }
        player.sendSystemMessage(Component.empty());

        // Compassion Streak
        CompassionStreakHandler.recordAct(player,
            CompassionStreakHandler.Act.GROUNDING);
    }

    private static boolean isNearLitCampfire(ServerPlayer player, ServerLevel level) {
        BlockPos pos = player.blockPosition();
        // The inclusive box spans 3 blocks on each side horizontally and runs from 1 below to 2
        // above the player's block, which is 7 × 4 × 7 = 196 positions, stopping at the first lit
        // fire.
        for (BlockPos near : BlockPos.betweenClosed(
                pos.offset(-3, -1, -3), pos.offset(3, 2, 3))) {
            BlockState s = level.getBlockState(near);
            // hasProperty is checked before getValue, because reading a property a state lacks
            // throws.
            if ((s.is(Blocks.CAMPFIRE) || s.is(Blocks.SOUL_CAMPFIRE))
                    && s.hasProperty(BlockStateProperties.LIT)
                    && s.getValue(BlockStateProperties.LIT)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cooldown stamp is removed too, so a player whose data is cleared here can ground again
     * straight away.
     */
    public static void onPlayerRemoved(UUID id) {
        sneakTicks.remove(id);
        lastPos.remove(id);
        lastGrounding.remove(id);
    }
}
