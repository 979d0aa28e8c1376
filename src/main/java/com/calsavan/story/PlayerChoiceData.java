/*
 * Keeps per-player moral state in static maps keyed by UUID: a three-slot trait tally, the set of
 * choices already shown, and a pending flag. Callers check hasFired and isPending before sending a
 * choice and set pending when one is sent; markFired or recordChoice then record the choice and
 * clear pending, and remove drops all three entries.
 */
package com.calsavan.story;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks per-player moral trait scores and which choice events have fired.
 * All state is in-memory — resets on server restart.
 */
public final class PlayerChoiceData {

    public static final int RESOLVE = 0;
    public static final int SUBMISSION = 1;
    public static final int ISOLATION = 2;

    private PlayerChoiceData() {}

    private static final Map<UUID, int[]> scores = new HashMap<>(); // [RESOLVE, SUBMISSION, ISOLATION]
    private static final Map<UUID, Set<MoralChoiceId>> fired = new HashMap<>();
    private static final Set<UUID> pending = new HashSet<>();

    public static boolean hasFired(UUID id, MoralChoiceId choice) {
        Set<MoralChoiceId> set = fired.get(id);
        return set != null && set.contains(choice);
    }

    public static boolean isPending(UUID id) {
        return pending.contains(id);
    }

    public static int[] getScores(UUID id) {
        // Returns a copy, so callers cannot change the stored tally; an unknown player gets zeros.
        return scores.getOrDefault(id, new int[3]).clone();
    }

    public static int getWinningTrait(UUID id) {
        int[] s = scores.getOrDefault(id, new int[3]);
        // Ties go to the earlier trait: {2,2,1} gives RESOLVE, {0,3,3} gives SUBMISSION, and all
        // zeros give RESOLVE.
        if (s[RESOLVE] >= s[SUBMISSION] && s[RESOLVE] >= s[ISOLATION]) return RESOLVE;
        if (s[SUBMISSION] >= s[ISOLATION]) return SUBMISSION;
        return ISOLATION;
    }

    public static void setPending(UUID id, boolean value) {
        if (value) pending.add(id); else pending.remove(id);
    }

    /** Marks a choice as fired without assigning a trait. */
    public static void markFired(UUID id, MoralChoiceId choice) {
        fired.computeIfAbsent(id, k -> EnumSet.noneOf(MoralChoiceId.class)).add(choice);
        pending.remove(id);
    }

    /** Marks a choice as fired and counts the chosen trait. */
    public static void recordChoice(UUID id, MoralChoiceId choice, int trait) {
        fired.computeIfAbsent(id, k -> EnumSet.noneOf(MoralChoiceId.class)).add(choice);
        // A trait outside 0–2 still marks the choice fired and clears pending, but adds no score.
        if (trait >= 0 && trait <= 2) {
            scores.computeIfAbsent(id, k -> new int[3])[trait]++;
        }
        pending.remove(id);
    }

    public static void remove(UUID id) {
        scores.remove(id);
        fired.remove(id);
        pending.remove(id);
    }
}
