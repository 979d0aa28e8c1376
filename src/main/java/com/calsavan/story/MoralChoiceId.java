package com.calsavan.story;

/**
 * All 20 moral choice events in Calsavan.
 *
 * Trait assignment per option:
 *   RESOLVE(0)    = engage / confront / seek the truth
 *   SUBMISSION(1) = go along with it / follow / say yes
 *   ISOLATION(2)  = block it out / close the world off
 */
public enum MoralChoiceId {

    /** WP < 80 — first noticeable crack. */
    WP_UNEASY(
        "Something moves behind the wall. It stops the moment you hear it.",
        "Investigate. You need to know.",
        "Ignore it. Keep moving.",
        "Seal it in. You don't want to know.",
        false
    ),

    /** Killing a hostile mob. */
    HOSTILE_KILL(
        "It drops at your feet. The world is a little quieter.",
        "Good. One less thing out there.",
        "You barely felt it.",
        "You step back. Something about that felt wrong.",
        false
    ),

    /** Killing a passive mob. */
    PASSIVE_KILL(
        "It didn't fight back.",
        "Necessary. You needed it.",
        "You didn't think twice.",
        "You linger a moment before walking away.",
        false
    ),

    /** First dusk in the Overworld. */
    FIRST_DUSK(
        "Darkness comes. It always comes.",
        "You face outward. Whatever's out there can find you.",
        "You let the dark in. It feels familiar.",
        "You dig a hole and seal the entrance.",
        true  // timed
    ),

    /** Descending below Y=20 in the overworld for the first time. */
    CAVE_DESCENT(
        "The light stops reaching. Something below notices.",
        "You go deeper. You want to know what's down here.",
        "Something pulls you. You follow it.",
        "You find a ledge, sit down, and wait.",
        false
    ),

    /** Coming near a structure in the Overworld. */
    STRUCTURE_FOUND(
        "Someone was here. They aren't anymore.",
        "You clear every room. You need to be sure.",
        "You take what you can find and leave quickly.",
        "You seal the entrance behind you.",
        false
    ),

    /** Crafting a sword or an axe. */
    WEAPON_CRAFTED(
        "You hold it. It's heavier than you expected.",
        "You feel more ready now.",
        "You hold it longer than you need to.",
        "You put it away immediately. Out of sight.",
        false
    ),

    /** Leaving a bed while it is still day. */
    SLEEP_INTERRUPTED(
        "You were pulled out of it. The dark was waiting.",
        "You get up and check outside. All of it.",
        "You try to sleep again.",
        "You break the bed. You won't sleep here again.",
        false
    ),

    /** Picking up a written book. */
    LORE_NOTE_FOUND(
        "Someone else wrote this. They stopped halfway through.",
        "You read every word.",
        "You carry it even though it unsettles you.",
        "You put it back and leave.",
        false
    ),

    /** Picking up a flower in a dark place. */
    FLOWER_IN_DARK(
        "A single flower. In a place that shouldn't have one.",
        "You pick it.",
        "You walk past it.",
        "You build a small wall around it. Protected.",
        false
    ),

    /** First time taking damage from a horror icon. */
    HORROR_DAMAGED(
        "It found you. For a moment it had you.",
        "You turn around and go back. This ends now.",
        "You keep running until you forget where you started.",
        "You build a wall between you and that place.",
        true  // timed
    ),

    /** Horror icon found within 12 blocks of player's spawn point. */
    BASE_BREACHED(
        "Something found your home. It knows where you sleep.",
        "You hunt it through your own home.",
        "You let it have the room. You move to another.",
        "You abandon it entirely.",
        true  // timed
    ),

    /** A doppelganger appears. */
    DOPPELGANGER(
        "Something steps out of the tree line. It has your face.",
        "You walk toward it.",
        "You wave. It waves back.",
        "You close your eyes and step away.",
        false
    ),

    /** A horror icon is watching the player. */
    WITNESS(
        "It's watching you. It hasn't moved. It's just watching.",
        "You walk toward it.",
        "You stare back. A long time passes.",
        "You build a wall between you and it. Now.",
        true  // timed
    ),

    /** WP < 50. */
    WP_PARANOID(
        "Something is wrong. You can't name it. But it's wrong.",
        "You test everything around you. If it's real, it'll react.",
        "You stop questioning. Real or not, it doesn't matter.",
        "You stop looking. Eyes on the ground.",
        false
    ),

    /** Fired by the dark event. */
    DARK_EVENT(
        "The sky is wrong. Something woke up tonight.",
        "You stand in the open. You're not hiding.",
        "You go outside. Let it find you.",
        "You pile dirt in front of your door.",
        true  // timed
    ),

    /** First entry into the Nether. */
    NETHER_ENTRY(
        "You step through. The air is wrong here.",
        "You step through with your eyes open.",
        "Something on the other side feels like home.",
        "You keep your hand on the portal frame the whole time.",
        false
    ),

    /** Items lying near the player at night, at willpower tier 2 or 3. */
    ITEM_FOUND(
        "Someone left these here. You don't know when.",
        "You take them. They'd want them used.",
        "You leave everything. It belongs here now.",
        "You bury them. Cover it all.",
        false
    ),

    /** Player escapes a maze. */
    MAZE_ESCAPED(
        "You're out. You don't know how. You're out.",
        "You want to go back in. You need to understand it.",
        "You sit outside the exit and don't move.",
        "You mark the location and never return.",
        false
    ),

    /** WP reaches 0. */
    WP_ZERO(
        "The weight is total. Something is asking you a question.",
        "Fight. You are not done yet.",
        "Rest. You are so tired.",
        "Neither. You just... stop.",
        true  // timed
    );

    /**
     * The order of constants is part of the wire format: tryFire sends choice.ordinal(), so
     * reordering or inserting constants changes which choice each index opens on the client. Each
     * option field matches a button index: optionResolve is 0, optionSubmission is 1,
     * optionIsolation is 2.
     */
    public final String prompt;
    public final String optionResolve;
    public final String optionSubmission;
    public final String optionIsolation;

    /** If true, this choice is shown with a timer. */
    public final boolean timed;

    /**
     * The five arguments are taken in order: prompt, then the RESOLVE, SUBMISSION and ISOLATION
     * option texts, then the timed flag.
     */
    MoralChoiceId(String prompt, String resolve, String submission, String isolation, boolean timed) {
        this.prompt = prompt;
        this.optionResolve = resolve;
        this.optionSubmission = submission;
        this.optionIsolation = isolation;
        this.timed = timed;
    }

    /** Converts button index (0/1/2) to a trait constant. */
    public int traitFor(int btn) {
        // The mapping is the same for every constant. Any index other than 0 or 1, including
        // negative or out-of-range values, becomes ISOLATION, so a bad button index still counts
        // as an ISOLATION choice.
        return switch (btn) {
            case 0 -> PlayerChoiceData.RESOLVE;
            case 1 -> PlayerChoiceData.SUBMISSION;
            default -> PlayerChoiceData.ISOLATION;
        };
    }
}
