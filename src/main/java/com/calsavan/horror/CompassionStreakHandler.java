package com.calsavan.horror;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks the player choosing to take care of themselves.
 * Each meaningful act of self-care adds to a streak stored in the
 * player's persisted data that resets on death. No numbers, no
 * labels, nothing the player can see directly. It just exists.
 *
 * The story acknowledges it occasionally. Otherwise it is there,
 * quietly, accruing.
 */
public class CompassionStreakHandler {

    /**
     * Both keys live inside the "PlayerPersisted" compound, not at the top level of the persistent
     * data.
     */
    private static final String NBT_STREAK =
        "calsavan_care_streak";
    private static final String NBT_TOTAL =
        "calsavan_care_total";

    /**
     * recordAct ignores which Act was passed. Every act counts the same.
     */
    public enum Act {
        SLEEP,
        EAT_WELL,               // Ate cooked food
        GROUNDING,
        RECOVERED_FROM_BROKEN
    }

    // ── Public API ────────────────────────────────────────────────────

    public static void recordAct(ServerPlayer player, Act act) {
        CompoundTag persisted = getPersisted(player);
        // A missing key reads as 0, so the first act makes the streak 1.
        int streak = persisted.getInt(NBT_STREAK) + 1;
        int total  = persisted.getInt(NBT_TOTAL)  + 1;
        persisted.putInt(NBT_STREAK, streak);
        persisted.putInt(NBT_TOTAL,  total);
        save(player, persisted);
        // The streak grows by exactly one per act, so each milestone fires at most once between
        // deaths.
        checkMilestone(player, streak);
    }

    /**
     * Resets the streak on death only.
     * Total acts persisted.
     */
    public static void onDeath(ServerPlayer player) {
        // Only the streak is zeroed. The total keeps counting across deaths.
        CompoundTag persisted = getPersisted(player);
        persisted.putInt(NBT_STREAK, 0);
        save(player, persisted);
    }

    // ── Milestone moments ─────────────────────────────────────────────

    private static void checkMilestone(ServerPlayer player,
                                        int streak) {
        // Only acknowledged at specific milestones
        // Never announced numerically. The story speaks instead.
        String msg = switch(streak) {
            case 3  -> "three times now.\n"
                     + "you've chosen to take care of yourself "
                     + "three times.\n"
                     + "i notice that.";
            case 5  -> "five.\n"
                     + "you keep coming back to this.\n"
                     + "you have yourself, at least.\n"
                     + "that's not nothing.";
            case 10 -> "ten.\n"
                     + "you keep choosing this.\n"
                     + "i don't think you realize what "
                     + "that means.\n"
                     + "but it means something.";
            case 20 -> "you've been at this a while now.\n"
                     + "silently doing the work.\n"
                     + "no one may see it.\n"
                     + "but you are not nothing.";
            default -> null;
        };

        if (msg == null) return;

        // Small willpower acknowledgement
        float boost = streak <= 5  ? 5.0f
                    : streak <= 10 ? 8.0f
                    : 12.0f;
        WillpowerManager.addWillpower(player, boost);

        // Green. Italic. No heavy glitch or jumpscare audio.
        player.sendSystemMessage(Component.empty());
        // Each line goes out as its own chat message, framed by the blank messages before and
        // after.
        for (String line : msg.split("\\n")) {
            player.sendSystemMessage(
                Component.literal(line)
                    .withStyle(
                        ChatFormatting.GREEN,
                        ChatFormatting.ITALIC));
        }
        player.sendSystemMessage(Component.empty());
    }

    // ── NBT helpers ───────────────────────────────────────────────────

    private static CompoundTag getPersisted(ServerPlayer player) {
        // When the compound is absent, this returns an empty one that is not attached, so changes
        // only stick once save puts it back.
        return player.getPersistentData()
            .getCompound("PlayerPersisted");
    }

    private static void save(ServerPlayer player,
                               CompoundTag persisted) {
        player.getPersistentData().put(
            "PlayerPersisted", persisted);
    }
}
