/*
 * Defines eight ordered story stages, each with a numeric index, a display name and a one-line
 * description. Comparisons use the index field, and fromIndex turns a stored integer back into a
 * stage.
 */
package com.calsavan.story;

/**
 * Ordered story stages — each advancement is one-way and never regresses.
 * These are tracked per-player.
 */
public enum StoryStage {

    DENIAL(        0,  "Denial",
        "Nothing is wrong. I'm fine. (I keep saying that.)"),

    INTRUSION(     1,  "Intrusion",
        "It followed me inside. I don't know when it started."),

    DESCENT(       2,  "Descent",
        "The deeper I go, the quieter the world gets above me."),

    DEFIANCE(      3,  "Defiance",
        "I won't stop moving. If I stop, I have to feel it."),

    UNRAVELING(    4,  "Unraveling",
        "I don't know when it stopped being the world that felt wrong."),

    DESPAIR(       5,  "Despair",
        "This is where I end up when I'm honest with myself."),

    REVELATION(    6,  "Revelation",
        "The thing I came here to fight was myselft all along."),

    RESOLVED(      7,  "Resolved",
        "I chose. That was always the only thing I had to do.");

    /**
     * Ordering key used by isAtLeast and isBefore; the constants declare it 0 to 7 in declaration
     * order, so it matches each constant's position in values().
     */
    public final int index;
    public final String displayName;
    public final String description;

    StoryStage(int index, String displayName, String description) {
        this.index = index;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Looks up by array position and clamps out-of-range input instead of throwing: -3 gives
     * DENIAL, 12 gives RESOLVED, 4 gives UNRAVELING.
     */
    public static StoryStage fromIndex(int idx) {
        StoryStage[] values = values();
        if (idx < 0) return values[0];
        if (idx >= values.length) return values[values.length - 1];
        return values[idx];
    }

    /**
     * Inclusive, so a stage is at least itself; isBefore is its strict complement.
     */
    public boolean isAtLeast(StoryStage other) {
        return this.index >= other.index;
    }

    public boolean isBefore(StoryStage other) {
        return this.index < other.index;
    }
}
