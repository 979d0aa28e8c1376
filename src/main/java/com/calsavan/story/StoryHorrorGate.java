/*
 * Decides which horror event categories a story stage permits, comparing the stage's numeric index
 * against inclusive ranges, and supplies per-stage tuning values. Most categories open at index 1
 * and close after 6. The stricter ones start at 2 or 3, end at 5, or, for End events, cover only 5
 * and 6. The modifier methods switch over every StoryStage constant with no default, and
 * randomBypass adds a flat 10% roll outside two stages.
 */
package com.calsavan.story;

import net.minecraft.util.RandomSource;

/**
 * Per stage horror permissions, checked against the stage index.
 * Returns false → the event is not allowed in that stage.
 */
public final class StoryHorrorGate {

    private StoryHorrorGate() {}

    /* ---------- enable flags ---------- */

    public static boolean allowsMajorEvents(StoryStage s) {
        // Unlike the other flags this has no lower bound, so index 0 allows major events while
        // every other category rejects it.
        return s.index < 7;
    }

    public static boolean allowsMiningWhispers(StoryStage s) {
        return s.index >= 1 && s.index < 7;
    }

    public static boolean allowsSurface(StoryStage s) {
        return s.index >= 1
                && s.index <= 6;
    }

    public static boolean allowsCave(StoryStage s) {
        return s.index >= 1
                && s.index <= 6;
    }

    public static boolean allowsDeep(StoryStage s) {
        return s.index >= 1
                && s.index <= 6;
    }

    public static boolean allowsPsychological(StoryStage s) {
        return s.index >= 1
                && s.index <= 6;
    }

    public static boolean allowsMeta(StoryStage s) {
        return s.index >= 3 && s.index <= 6;
    }

    public static boolean allowsJumpscare(StoryStage s) {
        // Jumpscares close one stage before meta events, so index 6 allows meta but not
        // jumpscares.
        return s.index >= 3 && s.index <= 5;
    }

    public static boolean allowsDoppelganger(StoryStage s) {
        return s.index >= 1
                && s.index <= 5;
    }

    public static boolean allowsStalkerAmbient(StoryStage s) {
        return s.index >= 1
                && s.index <= 6;
    }

    public static boolean allowsCaveStalker(StoryStage s) {
        return s.index >= 2 && s.index <= 6;
    }

    public static boolean allowsParanoia(StoryStage s) {
        return s.index >= 3 && s.index <= 6;
    }

    public static boolean allowsTheDark(StoryStage s) {
        return s.index >= 2 && s.index <= 5;
    }

    public static boolean allowsNetherEvents(StoryStage s) {
        return s.index >= 3 && s.index <= 6;
    }

    public static boolean allowsEndEvents(StoryStage s) {
        return s.index >= 5 && s.index <= 6;
    }

    /* ---------- per-stage modifiers ---------- */

    /** Per-stage event speed modifier. */
    public static int eventSpeedBonus(StoryStage s) {
        // With no default branch, adding a StoryStage constant stops compilation until it gets a
        // case here and in falseAlarmChance.
        return switch (s) {
            case DENIAL      -> -1;
            case INTRUSION   ->  0;
            case DESCENT     ->  0;
            case DEFIANCE    ->  1;
            case UNRAVELING  ->  2;
            case DESPAIR     ->  3;
            case REVELATION  -> -1;
            case RESOLVED    -> -99;
        };
    }

    /** Per-stage false alarm chance, from 0 to 1. */
    public static float falseAlarmChance(StoryStage s) {
        return switch (s) {
            case DENIAL      -> 0.90f;
            case INTRUSION   -> 0.65f;
            case DESCENT     -> 0.45f;
            case DEFIANCE    -> 0.30f;
            case UNRAVELING  -> 0.20f;
            case DESPAIR     -> 0.10f;
            case REVELATION  -> 0.55f;
            case RESOLVED    -> 1.0f;
        };
    }

    /* ---------- convenience: rolled bypass ---------- */

    public static boolean randomBypass(RandomSource random, StoryStage s) {
        // Returning early skips nextFloat, so these two stages leave the random source's sequence
        // unadvanced.
        if (s == StoryStage.DENIAL || s == StoryStage.RESOLVED) return false;
        // nextFloat is uniform in [0, 1), so about one call in ten returns true.
        return random.nextFloat() < 0.10f;
    }
}
