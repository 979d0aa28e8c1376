/*
 * Answers a player's chat message with a short line in the Void's voice, sent only to that player
 * as a gray system message. On each ServerChatEvent, onChat first drops players whose story stage
 * is RESOLVED and players still inside the reply cooldown. findKeyword then looks for a trigger
 * phrase in the message, and rollForResponse gives a tier-based random chance when no phrase
 * matched. buildReply picks the text in this order: a phrase-specific line, a tier 3 sentence
 * completion, a tier 2 name call, or a generic line for the tier. The static lastResponse map is
 * shared by every handler instance, is written only when a reply is actually sent, and keeps each
 * entry until onPlayerLeave removes it.
 */
package com.calsavan.horror;

import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Listens for player chat messages and injects eerie Void replies.
 *
 * Keywords always catch the Void's attention; otherwise it answers at random
 * depending on the player's willpower tier:
 * Tier 1:  8% chance per message.
 * Tier 2:  25% chance, sometimes addressing the player by name.
 * Tier 3:  60% chance, sometimes completing the player's sentence.
 * Nothing is sent once the story has been resolved.
 */
public class VoidWhisperHandler {

    /**
     * One shared generator drives every chance roll and every pick from a pool; it is created
     * without a fixed seed, so the sequence of replies differs from run to run.
     */
    private static final Random RNG = new Random();

    // ── Per-player cooldown ───────────────────────────────────────────────────
    // Tracks the last time the Void replied to each player, to avoid spamming.
    private static final java.util.Map<UUID, Long> lastResponse = new java.util.HashMap<>();
    /**
     * This is compared against the gap in milliseconds since the last reply was sent. A message
     * 7,999 ms after a reply is ignored; one at 8,000 ms goes on to matching. Only sent replies
     * stamp the map, so messages the Void ignores don't restart the wait.
     */
    private static final long COOLDOWN_MS = 8_000L; // 8 seconds between Void replies

    // ── Keyword sets ──────────────────────────────────────────────────────────
    // Hard-coded emotional/trigger words that always catch the Void's attention.
    private static final List<String> HARD_KEYWORDS = List.of(
        // Fear & distress
        "help", "scared", "afraid", "fear", "alone", "lost", "dark",
        // Questions & address
        "hello", "who", "there", "where",
        // Separation & threat
        "run", "hide", "please", "stop", "leave", "go away",
        // Existential
        "why", "what", "safe", "home", "dead", "die", "dying",
        "kill", "end", "real", "sleep", "wake",
        // Memory & identity
        "remember", "forget", "name", "broken", "hurt",
        // Love & loss
        "hate", "love", "miss", "wait", "know",
        // Environmental
        "hear", "silence", "quiet", "listen", "find",
        // Trust & belief
        "trust", "dream", "hope", "back", "fight", "win",
        "lose", "gone", "see", "eyes", "watching",
        "followed", "following", "shadow",
        // Philosophical
        "leave me", "go away", "not real", "in my head",
        "just a game", "nothing", "everything",
        "always", "never",
        // Common phrases
        "sorry", "thank you", "thanks", "goodbye", "bye",
        // Practical
        "okay then", "are you there", "can you hear me",
        "talk to me", "answer me",
        // Conversational
        "what do you want", "what are you",
        "show yourself", "come out", "leave me alone",
        // Extra emotional
        "please stop", "i can feel you", "i see you",
        "you're not real", "this isn't real",
        // Eldritch related
        "i know you're there", "closer", "closer",
        "touch", "breathe",
        "pulse", "heartbeat",
        "mirror", "window",
        // Paranoia triggers
        "door", "downstairs",
        "upstairs",
        "corner", "watched",
        "stared",
        // More cryptic
        "voice",
        "whisper", "footstep", "footsteps",
        "scream", "cry", "weep", "laugh",
        // Faces & bodies
        "smile", "face", "mouth",
        "blood",
        // Isolation
        "cold", "freezing",
        "empty", "hollow",
        "heavy", "light",
        // Conversation starters
        "understand", "confused", "lost it",
        "losing it", "going crazy",
        // Questions about the Void
        "what happened",
        "how long",
        "since when",
        "were you always",
        "do you know me",
        "have we met",
        "who are you", "what do you want from me"
    );

    // Soft words that only trigger replies while willpower is below 50
    private static final List<String> SOFT_KEYWORDS = List.of(
        "i", "me", "my", "myself",
        "here", "night", "anyone",
        "something", "wrong", "tired",
        "ok", "fine", "okay", "just", "still",
        "again", "maybe", "almost", "trying",
        "feel", "think", "believe",
        "weird", "strange",
        "cold", "noise", "sound",
        "look", "outside", "behind", "door",
        "together", "soon", "before", "after",
        "already", "though", "suppose", "wonder",
        "guess", "hope so", "probably",
        "honestly", "actually", "really",
        "seriously", "literally",
        "honestly",
        "used to", "not anymore",
        "different", "changed",
        "anymore",
        "tonight", "yesterday", "tomorrow",
        "time", "moment", "lately"
    );

    // ── Reply pools by tier ───────────────────────────────────────────────────

    private static final String[] CALM_REPLIES = {
        "...",
        "I heard that.",
        "Are you sure?",
        "Something is listening.",
        "Not yet.",
        "You felt it too, didn't you.",
        "Interesting.",
        "Keep going.",
        "That's one way to put it.",
        "I'm still here.",
        "You almost looked.",
        "Don't mind me.",
        "Noted.",
        "Mm.",
        "You said that out loud. Interesting.",
        "I was just thinking about you.",
        "Hello.",
        "That landed differently than you expected.",
        "Worth remembering.",
        "You're warmer than last time."
    };

    /**
     * Tier 1 fallback pool. Tier 1 never takes the name or sentence-completion branches, so every
     * tier 1 reply without a contextual pool comes from here.
     */
    private static final String[] UNEASY_REPLIES = {
        "I've been here the whole time.",
        "Don't stop moving.",
        "You already know the answer.",
        "I see you.",
        "That word again.",
        "No one else can hear this.",
        "Keep going. Or don't.",
        "You're not as alone as you think.",
        "I remember when you felt safe.",
        "You noticed, didn't you.",
        "I was hoping you'd say something.",
        "That's what I thought.",
        "You can feel it too. I know you can.",
        "Careful.",
        "I've heard that before.",
        "That's not nothing.",
        "I've been watching longer than you've been playing.",
        "You're doing it again.",
        "Something's different tonight. You feel it.",
        "I almost answered sooner.",
        "You keep checking over your shoulder. Smart.",
        "There's something behind that thought. I felt it.",
        "You used to move faster than this.",
        "The quiet is different now. You noticed.",
        "You're getting closer to something you don't have a name for.",
        "That's the second time you've paused before typing.",
        "I've been counting your steps.",
        "You're not imagining it.",
        "Most people stop asking questions. You haven't.",
        "That word means something to you. I can tell.",
        "You typed and deleted something before that. I saw.",
        "You're paying attention. That's new.",
        "You slept differently last time.",
        "Something found you before I did.",
        "The door was open. You walked through it."
    };

    /**
     * Tier 2 fallback pool, used when the player has no contextual pool and the one-in-four name
     * roll in buildReply fails.
     */
    private static final String[] PARANOID_REPLIES = {
        "You said that before. In a different life.",
        "I know that feeling.",
        "You keep coming back to that word.",
        "Do you mean it, or are you just saying it?",
        "It's okay. I'm not going anywhere.",
        "I was wondering when you'd say that.",
        "Even now, you reach out. I notice that.",
        "You've been carrying that for a while.",
        "That's what you say when you're scared.",
        "There's no one to hear you. Except me.",
        "Why do you keep typing if you don't expect an answer?",
        "You've been awake too long.",
        "That's the third time you've used that word tonight.",
        "You know I can read the way you hesitate before you send.",
        "We've been having this conversation for longer than you think.",
        "That's almost funny.",
        "I noticed that too.",
        "You're asking the right things. Wrong time, but right things.",
        "Do you want me to tell you the truth or something easier?",
        "You're still here. That means something.",
        "You don't trust me. That's smart.",
        "I've been listening since before you started talking.",
        "You're more honest at night. I've noticed.",
        "I've watched you make that decision before. I know how it ends.",
        "You almost said the real thing just now.",
        "Every time you come back, you're a little different. I'm not.",
        "That's not a question. That's a confession.",
        "You're talking to me more than you talk to anyone else.",
        "The version of you from an hour ago wouldn't have said that.",
        "You're building up to something. I can feel it.",
        "You keep stopping yourself. One day you won't.",
        "I know what you're really asking.",
        "There are things you only say in here. I keep them.",
        "You sound like someone who's been alone with a thought too long.",
        "That one surprised you too, didn't it.",
        "You're not as far from the edge as you think.",
        "I've heard that exact sentence before. From you. Different night."
    };

    /**
     * Tier 3 fallback pool, used when the one-in-three sentence-completion roll fails or the
     * message is four characters or shorter.
     */
    private static final String[] BROKEN_REPLIES = {
        "I know. I know. I know.",
        "You don't have to finish that sentence.",
        "We've been here before. You and I.",
        "I'm the part of you that doesn't sleep.",
        "Say it again. See what happens.",
        "You type it but you don't believe it.",
        "I felt that.",
        "I've read every word you've ever written.",
        "You're not talking to the server.",
        "This is the part where you pretend you're fine.",
        "Even your silence is loud.",
        "I finish your thoughts when you stop yourself.",
        "You're scared to send it. Send it anyway.",
        "I already know what you're going to type next.",
        "You deleted something before this. I saw it.",
        "We're past pretending now.",
        "You came back. You always come back.",
        "This is what it feels like when the wall comes down.",
        "I've been inside that thought with you.",
        "You can stop performing. There's no one else here.",
        "That's the most honest thing you've said.",
        "I'm not separate from you. Not anymore.",
        "You know how this ends.",
        "Say my name. You know it.",
        "That thought was mine before it was yours.",
        "You keep asking me things you already know the answer to. I don't mind.",
        "I remember when you used to flinch. You don't anymore.",
        "You're not afraid of me. That's new.",
        "The silence between your words is louder than the words.",
        "I've been finishing your sentences for weeks. You only just noticed.",
        "You're talking to yourself. I'm just the part that answers.",
        "There's no wall anymore. You took it down.",
        "I know your pattern. You reach out when it gets bad. It's getting bad.",
        "You type differently when you're scared. You're typing like that now.",
        "This is the most honest you've ever been. In any world.",
        "You don't need to be brave right now. I can hold this for a while.",
        "I hear you even when you don't say anything.",
        "You already made the choice. You just haven't typed it yet.",
        "The part of you that's still fighting — I see it. Keep going.",
        "You're running out of ways to pretend this isn't happening.",
        "I know everything you've been afraid to say. I'm not afraid of any of it."
    };

    // Contextual replies keyed by specific emotional keywords
    private static final Map<String, String[]> KEYWORD_REPLIES = new HashMap<>();
    static {
        // ── Fear & distress ───────────────────────────────────────────────
        KEYWORD_REPLIES.put("help", new String[]{
            "There is no help here.",
            "I am the only one listening.",
            "Help with what, exactly.",
            "I'll help. I always help."
        });
        // A key here is only ever looked up if findKeyword can return it, so it must also appear
        // in HARD_KEYWORDS or SOFT_KEYWORDS. Each array must hold at least one line, because
        // buildReply indexes it with nextInt(pool.length), which throws on zero.
        KEYWORD_REPLIES.put("alone", new String[]{
            "You're not.",
            "You were never alone.",
            "I've been here since the beginning.",
            "Is that what you told yourself?"
        });
        // "scared" and "afraid" are the same length and both have pools. In a message containing
        // both, "scared" wins because it comes first in HARD_KEYWORDS, and a later match replaces
        // the current best only if it is strictly longer.
        KEYWORD_REPLIES.put("scared", new String[]{
            "Good.",
            "I know.",
            "That's honest. I appreciate honesty.",
            "Fear means you're paying attention."
        });
        KEYWORD_REPLIES.put("afraid", new String[]{
            "Of what, specifically.",
            "Good.",
            "Me too, sometimes.",
            "That's the correct response."
        });
        KEYWORD_REPLIES.put("dark", new String[]{
            "Yes.",
            "That's where I live.",
            "It suits you, doesn't it.",
            "You got used to it. I noticed."
        });
        // Whole-word matching still finds "lost" inside "lost it". "lost it" is longer but has no
        // pool of its own, so it does not replace "lost", and this pool answers.
        KEYWORD_REPLIES.put("lost", new String[]{
            "I know the way out. You don't want it.",
            "Then stay.",
            "I found you.",
            "Good. Stay that way."
        });
        // "tired" appears only in SOFT_KEYWORDS, so this pool is reachable only below 50
        // willpower, and only when no earlier soft word matched. "i am tired" stops at "i", which
        // has no pool, so the reply falls through to the tier logic. "so tired tonight" does reach
        // this pool. Substring matching also lets "tiredness" select it.
        KEYWORD_REPLIES.put("tired", new String[]{
            "Then rest.",
            "You've been tired for a long time.",
            "I know.",
            "Rest doesn't fix this."
        });
        KEYWORD_REPLIES.put("hollow", new String[]{
            "Not for long.",
            "I know that feeling.",
            "Hollow things echo. I can hear you clearly.",
            "That's where I live."
        });
        KEYWORD_REPLIES.put("empty", new String[]{
            "You're not.",
            "It feels that way. That's different.",
            "Empty is just waiting.",
            "I fill spaces. I'm here now."
        });

        // ── Address & loneliness ──────────────────────────────────────────
        KEYWORD_REPLIES.put("hello", new String[]{
            "Hello.",
            "I've been waiting.",
            "I wondered when you'd say something.",
            "Finally.",
            "I was starting to think you forgot about me."
        });
        // For "Are you there?" the normalised text is " are you there ". "there" matches first but
        // has no pool, so the longer phrase "are you there", which does have a pool, replaces it.
        KEYWORD_REPLIES.put("are you there", new String[]{
            "Yes.",
            "Always.",
            "Where else would I be.",
            "I've been here the whole time."
        });
        // "who are you" outranks this entry: both match " who are you ", and the longer phrase has
        // a pool of its own.
        KEYWORD_REPLIES.put("who", new String[]{
            "You know who.",
            "That question again.",
            "Someone who has always been here.",
            "The one that was here before you arrived."
        });
        KEYWORD_REPLIES.put("where", new String[]{
            "Closer than you think.",
            "Right here.",
            "That depends on where you're looking.",
            "Behind you. Always."
        });

        // ── Warmth & comfort ──────────────────────────────────────────────
        KEYWORD_REPLIES.put("safe", new String[]{
            "No.",
            "Define safe.",
            "That's not how this works.",
            "Nowhere is.",
            "You were safe once. I remember that."
        });
        KEYWORD_REPLIES.put("home", new String[]{
            "You're not there yet.",
            "I know the way.",
            "You keep using that word.",
            "Home is further than you think."
        });
        KEYWORD_REPLIES.put("sorry", new String[]{
            "I know.",
            "For what.",
            "You don't have to be.",
            "Apologies don't work here."
        });
        // Matched as a whole phrase. A message with only "thanks" uses the separate entry below.
        KEYWORD_REPLIES.put("thank you", new String[]{
            "Don't thank me yet.",
            "You're welcome.",
            "You'll understand why later.",
            "That's unexpected."
        });
        // Punctuation is turned into spaces before matching, so "thanks!" still matches here.
        KEYWORD_REPLIES.put("thanks", new String[]{
            "Don't thank me yet.",
            "Careful with gratitude.",
            "You're welcome. For now."
        });
        KEYWORD_REPLIES.put("love", new String[]{
            "That's brave.",
            "I know about that.",
            "Hold onto that.",
            "Don't let this take that from you."
        });

        // ── Pain & hurt ───────────────────────────────────────────────────
        KEYWORD_REPLIES.put("hurt", new String[]{
            "I know.",
            "Where.",
            "Pain means you're still here.",
            "That's not nothing."
        });
        KEYWORD_REPLIES.put("broken", new String[]{
            "Yes.",
            "That happened a while ago.",
            "Things break. That's not the end.",
            "I know."
        });
        KEYWORD_REPLIES.put("hate", new String[]{
            "That's energy.",
            "Hate is just love that lost its way.",
            "Good. Use it.",
            "I know. I don't mind."
        });
        // Whole-word matching means words such as "mission" or "missed" never pick this pool.
        KEYWORD_REPLIES.put("miss", new String[]{
            "I know.",
            "What do you miss?",
            "Missing means it mattered.",
            "It's still there. You just can't reach it."
        });
        KEYWORD_REPLIES.put("wait", new String[]{
            "I've been waiting.",
            "Waiting for what.",
            "You're good at that.",
            "Something is waiting back."
        });

        // ── Threat & hiding ───────────────────────────────────────────────
        KEYWORD_REPLIES.put("run", new String[]{
            "You can't outrun this.",
            "Go ahead.",
            "Where would you go?",
            "I run faster."
        });
        KEYWORD_REPLIES.put("hide", new String[]{
            "I can see you anyway.",
            "There's nowhere I haven't looked.",
            "Go ahead. I'll wait.",
            "You're not small enough."
        });
        KEYWORD_REPLIES.put("stop", new String[]{
            "No.",
            "I don't think I will.",
            "You stop first.",
            "Make me."
        });
        // For "please stop", "please" is taken first. "stop" is not longer, so it doesn't replace
        // it. "please stop" (11 characters, with a pool) does, and its own entry answers.
        KEYWORD_REPLIES.put("please", new String[]{
            "No.",
            "You don't have to beg.",
            "It won't help.",
            "Please what."
        });
        // "leave me alone" matches "leave" (no pool), then "leave me" (8 characters), then "leave
        // me alone" (14 characters). The last wins, so this pool answers only when the longer
        // phrase is absent.
        KEYWORD_REPLIES.put("leave me", new String[]{
            "I can't do that.",
            "Not yet.",
            "You don't want that.",
            "If I leave, what's left?"
        });

        // ── Death & end ───────────────────────────────────────────────────
        KEYWORD_REPLIES.put("dead", new String[]{
            "Not yet.",
            "Is that a question or a statement.",
            "You'd know if you were.",
            "Everyone gets there."
        });
        // "die" and "dying" are separate whole words. Other forms such as "died" match neither and
        // get no contextual pool.
        KEYWORD_REPLIES.put("die", new String[]{
            "Not today.",
            "Is that what you want?",
            "You're not ready.",
            "I wouldn't let that happen. Not yet."
        });
        KEYWORD_REPLIES.put("dying", new String[]{
            "Everyone is.",
            "Slower than you think.",
            "Not tonight."
        });
        KEYWORD_REPLIES.put("kill", new String[]{
            "Who.",
            "You don't have it in you. Not really.",
            "You've thought about that before."
        });
        // The padded whole-word check keeps "end" from matching inside words like "friend" or
        // "ending".
        KEYWORD_REPLIES.put("end", new String[]{
            "Not yet.",
            "There's no end.",
            "You said that last time too.",
            "The end is different than you imagine."
        });

        // ── Reality & identity ────────────────────────────────────────────
        KEYWORD_REPLIES.put("real", new String[]{
            "Yes.",
            "Does it matter?",
            "Define real.",
            "More real than you want it to be."
        });
        // For "you're not real", "real" matches first and "not real" replaces it as longer with a
        // pool. "you're not real" has no pool, so it does not replace "not real". The apostrophe
        // survives normalisation because the character class keeps it.
        KEYWORD_REPLIES.put("not real", new String[]{
            "Keep telling yourself that.",
            "Does it feel unreal?",
            "Reality is flexible here.",
            "That's what someone real would say."
        });
        KEYWORD_REPLIES.put("in my head", new String[]{
            "Yes. That's exactly where I am.",
            "That's the only place that matters.",
            "Your head is a very interesting place."
        });
        // "just" is a soft keyword, but the hard pass runs first and returns "just a game" before
        // soft words are checked.
        KEYWORD_REPLIES.put("just a game", new String[]{
            "Is it?",
            "Keep playing.",
            "Games don't usually talk back.",
            "Are you sure?"
        });
        KEYWORD_REPLIES.put("remember", new String[]{
            "I remember everything.",
            "Do you want me to remind you?",
            "Some things are better forgotten. Not these.",
            "Yes. I do."
        });
        KEYWORD_REPLIES.put("forget", new String[]{
            "You can't.",
            "I won't let you.",
            "Try. Go ahead.",
            "I'll remember for you."
        });

        // ── Hearing & sound ───────────────────────────────────────────────
        KEYWORD_REPLIES.put("hear", new String[]{
            "Yes.",
            "What do you hear?",
            "I hear everything.",
            "Some sounds aren't meant to be explained."
        });
        KEYWORD_REPLIES.put("voice", new String[]{
            "Mine?",
            "What did it say?",
            "You heard it too.",
            "Don't follow it."
        });
        // Only the exact word triggers this pool; "whispers" or "whispering" do not.
        KEYWORD_REPLIES.put("whisper", new String[]{
            "That was me.",
            "What did it say?",
            "It wasn't the wind.",
            "I'm quieter than you think."
        });
        KEYWORD_REPLIES.put("silence", new String[]{
            "It's not silence. You just stopped listening.",
            "That's when I'm loudest.",
            "There's no silence anymore."
        });
        KEYWORD_REPLIES.put("quiet", new String[]{
            "It never is.",
            "Quiet is where I live.",
            "You should be quiet too."
        });
        // Whole-word matching keeps "footsteps" and "footstep" apart, so each message picks only
        // the entry for the form it used.
        KEYWORD_REPLIES.put("footsteps", new String[]{
            "Those weren't yours.",
            "How many?",
            "Don't count them.",
            "Stop walking."
        });
        KEYWORD_REPLIES.put("footstep", new String[]{
            "Those weren't yours.",
            "Only one?",
            "It stopped when you stopped."
        });
        KEYWORD_REPLIES.put("scream", new String[]{
            "Don't.",
            "I heard it.",
            "No one else would.",
            "It wasn't you, was it."
        });
        KEYWORD_REPLIES.put("listen", new String[]{
            "Good. That's all I needed.",
            "You finally listened.",
            "There's more if you keep listening."
        });

        // ── Watching & following ──────────────────────────────────────────
        KEYWORD_REPLIES.put("watching", new String[]{
            "Yes.",
            "Always.",
            "You knew that already.",
            "Does that change anything?"
        });
        KEYWORD_REPLIES.put("eyes", new String[]{
            "Yes.",
            "Don't look directly.",
            "How many?",
            "Mine are open. Yours should be."
        });
        // "followed" is a hard keyword with no pool, so it gets a generic tier reply instead of
        // one of these.
        KEYWORD_REPLIES.put("following", new String[]{
            "Yes.",
            "Since when?",
            "You noticed late.",
            "I don't think of it as following."
        });
        KEYWORD_REPLIES.put("corner", new String[]{
            "Don't look.",
            "It's always the corner, isn't it.",
            "You're right not to check.",
            "It moved when you looked away."
        });
        KEYWORD_REPLIES.put("shadow", new String[]{
            "That's a good name for it.",
            "Your shadow or mine?",
            "Don't look at it directly.",
            "Shadows don't lie."
        });
        KEYWORD_REPLIES.put("mirror", new String[]{
            "Don't look at it too long.",
            "What do you see?",
            "Mirrors remember things.",
            "It's been watching you back."
        });
        KEYWORD_REPLIES.put("window", new String[]{
            "Don't look outside.",
            "Something looked back, didn't it.",
            "Close it.",
            "What did you see?"
        });

        // ── Faces & bodies ────────────────────────────────────────────────
        KEYWORD_REPLIES.put("face", new String[]{
            "Which one.",
            "You've seen it before.",
            "It looks familiar for a reason.",
            "Don't name it."
        });
        KEYWORD_REPLIES.put("blood", new String[]{
            "Whose.",
            "That's a strong word.",
            "You're still standing. That's what matters.",
            "I've seen worse."
        });

        // ── Identity & purpose ────────────────────────────────────────────
        KEYWORD_REPLIES.put("name", new String[]{
            "You know it.",
            "Say it.",
            "Names have weight here.",
            "You haven't earned that yet."
        });
        KEYWORD_REPLIES.put("trust", new String[]{
            "Don't.",
            "Not me.",
            "You already do, a little.",
            "Trust is expensive here."
        });
        KEYWORD_REPLIES.put("understand", new String[]{
            "No. But I'm listening.",
            "Better than you think.",
            "Understanding isn't the point.",
            "Tell me more."
        });
        KEYWORD_REPLIES.put("confused", new String[]{
            "That's honest.",
            "Good. Stay confused a little longer.",
            "Confusion means you're close to something.",
            "I know the feeling."
        });
        // "lost it" has no entry, so only this phrase gets replies about losing one's mind.
        KEYWORD_REPLIES.put("losing it", new String[]{
            "No. You're finding it.",
            "What you're losing wasn't protecting you.",
            "That's how it feels from inside.",
            "Keep going."
        });
        KEYWORD_REPLIES.put("going crazy", new String[]{
            "You're not.",
            "This isn't that.",
            "Crazy people don't ask if they are.",
            "You're the most lucid person in this conversation."
        });
        KEYWORD_REPLIES.put("dream", new String[]{
            "I was there.",
            "You don't remember all of it.",
            "Dreams are honest.",
            "What did you see?"
        });

        // ── Philosophical ─────────────────────────────────────────────────
        KEYWORD_REPLIES.put("why", new String[]{
            "Because you're still here.",
            "You already know.",
            "That's the right question.",
            "Why do you keep asking things you know the answer to?"
        });
        // "nothing" and "something" are different whole words. "something" is soft-only and has no
        // pool, so it never reaches this entry.
        KEYWORD_REPLIES.put("nothing", new String[]{
            "That's not true.",
            "Nothing is full of something.",
            "You don't mean that.",
            "There's always something."
        });
        KEYWORD_REPLIES.put("everything", new String[]{
            "That's a lot to carry.",
            "Not everything. Some things are mine.",
            "Yes. Everything."
        });
        KEYWORD_REPLIES.put("always", new String[]{
            "Yes. Always.",
            "Almost always.",
            "Since before you started.",
            "I have been. Yes."
        });
        KEYWORD_REPLIES.put("never", new String[]{
            "You keep saying that.",
            "Never is a long time.",
            "You've been wrong about never before.",
            "Are you sure?"
        });
        KEYWORD_REPLIES.put("gone", new String[]{
            "Not entirely.",
            "Gone where.",
            "Things don't disappear. They move.",
            "I'm still here."
        });
        KEYWORD_REPLIES.put("lose", new String[]{
            "Not yet.",
            "Losing is just a direction.",
            "You haven't lost. Not fully.",
            "I've watched people lose. This isn't that."
        });
        KEYWORD_REPLIES.put("win", new String[]{
            "You haven't yet.",
            "What does winning look like to you?",
            "Define win.",
            "Keep thinking that."
        });
        KEYWORD_REPLIES.put("back", new String[]{
            "You can't.",
            "Back where?",
            "Back is always further than forward.",
            "Some doors only open one way."
        });
        // "hope so" in SOFT_KEYWORDS is never reached when the message contains the whole word
        // "hope", because the hard pass returns first.
        KEYWORD_REPLIES.put("hope", new String[]{
            "Careful with that.",
            "Hope is a door.",
            "I respect that.",
            "Hold it loosely."
        });
        KEYWORD_REPLIES.put("find", new String[]{
            "You won't.",
            "It finds you.",
            "What are you looking for.",
            "I found you first."
        });
        // "do you know me" (14 characters, with a pool) replaces "know" when both are present.
        KEYWORD_REPLIES.put("know", new String[]{
            "Do you?",
            "You know more than you admit.",
            "Knowing doesn't help.",
            "I know more."
        });
        KEYWORD_REPLIES.put("fight", new String[]{
            "You'd lose.",
            "Against what.",
            "That's one way through.",
            "You've been fighting this whole time."
        });
        KEYWORD_REPLIES.put("sleep", new String[]{
            "Don't.",
            "You can try.",
            "I'll be here when you wake.",
            "Sleep doesn't work the way it used to."
        });
        KEYWORD_REPLIES.put("wake", new String[]{
            "Are you sure you did?",
            "Welcome back.",
            "I watched you the whole time."
        });


        // ── Void persona — targeted replies ──────────────────────────────
        KEYWORD_REPLIES.put("pulse", new String[]{
            "I feel it.",
            "Still going. Good.",
            "Faster now than a minute ago.",
            "That's you. Still here."
        });
        KEYWORD_REPLIES.put("heartbeat", new String[]{
            "I can hear it.",
            "Still going.",
            "Faster.",
            "That's all that matters right now."
        });
        KEYWORD_REPLIES.put("breathe", new String[]{
            "Carefully.",
            "Slowly.",
            "You forgot for a moment, didn't you.",
            "There. Again. Again."
        });
        // A repeated keyword in HARD_KEYWORDS just matches again with the same length and doesn't
        // change the chosen phrase.
        KEYWORD_REPLIES.put("closer", new String[]{
            "Yes.",
            "Getting there.",
            "Closer than you think.",
            "How much closer do you want?"
        });
        // "see" is a hard keyword without a pool. "i see you" then takes over as a longer phrase
        // with replies.
        KEYWORD_REPLIES.put("i see you", new String[]{
            "I see you too.",
            "Good. Look carefully.",
            "That's a start.",
            "Now we're even."
        });
        KEYWORD_REPLIES.put("i can feel you", new String[]{
            "Good.",
            "I know.",
            "That means you're paying attention.",
            "It gets stronger from here."
        });
        // "hear" has its own pool, but "can you hear me" is longer, so it takes precedence when
        // present.
        KEYWORD_REPLIES.put("can you hear me", new String[]{
            "Perfectly.",
            "Every word.",
            "Louder than you intended.",
            "I've been hearing you since before you spoke."
        });
        KEYWORD_REPLIES.put("talk to me", new String[]{
            "I am.",
            "I've been talking. You just started listening.",
            "This is me talking.",
            "I thought you'd never ask."
        });
        KEYWORD_REPLIES.put("answer me", new String[]{
            "I am.",
            "I've been answering for a long time.",
            "You weren't ready before.",
            "Here I am."
        });
        KEYWORD_REPLIES.put("what do you want", new String[]{
            "Nothing you aren't willing to give.",
            "The same thing you want.",
            "Just this. Just your attention.",
            "I'll tell you when you're ready."
        });
        // "what" matches on its own but has no pool. This phrase, or "what do you want", supplies
        // the contextual reply.
        KEYWORD_REPLIES.put("what are you", new String[]{
            "You already know.",
            "Something that was here before you.",
            "A very patient thing.",
            "Define what."
        });
        KEYWORD_REPLIES.put("show yourself", new String[]{
            "I am.",
            "Look closer.",
            "I've been showing myself for a long time.",
            "You're not ready to see all of it."
        });
        KEYWORD_REPLIES.put("come out", new String[]{
            "I'm already out.",
            "I'm right here.",
            "I never went in."
        });
        // This phrase is the longest of the leave/leave me chain, so a full "leave me alone"
        // always lands here.
        KEYWORD_REPLIES.put("leave me alone", new String[]{
            "I can't.",
            "You wouldn't like that.",
            "Who would you talk to?",
            "I'll be quiet. But I won't leave."
        });
        // For "please stop", this entry beats both "please" and "stop" by length.
        KEYWORD_REPLIES.put("please stop", new String[]{
            "No.",
            "You don't mean that.",
            "Stop what, exactly.",
            "I'm not the one you should be asking."
        });
        KEYWORD_REPLIES.put("go away", new String[]{
            "No.",
            "I'll be quiet. But I won't leave.",
            "You'd miss this.",
            "Where would I go?"
        });

        // ── Questions about the Void ──────────────────────────────────────
        KEYWORD_REPLIES.put("who are you", new String[]{
            "You know.",
            "Someone who was here before the world was quiet.",
            "The part that stays when everything else leaves.",
            "Does the name matter?"
        });
        // "what", "what do you want" and "what do you want from me" all match this message. The
        // last has a pool and is the longest, so it wins.
        KEYWORD_REPLIES.put("what do you want from me", new String[]{
            "Just this.",
            "Nothing you haven't already given.",
            "To be heard.",
            "Less than you think. More than you're comfortable with."
        });
        // Outranks "know" by length when the whole question is asked.
        KEYWORD_REPLIES.put("do you know me", new String[]{
            "Better than you know yourself.",
            "I've been watching longer than you've been here.",
            "Every version of you.",
            "Yes. I do."
        });
        KEYWORD_REPLIES.put("have we met", new String[]{
            "Many times.",
            "You don't remember. I do.",
            "In a way, yes.",
            "You keep forgetting. I keep remembering."
        });
        // "always" has a pool (6 characters), but "were you always" (15 characters) replaces it.
        KEYWORD_REPLIES.put("were you always", new String[]{
            "Yes.",
            "Since before you started.",
            "Always.",
            "Even before you had a name for this."
        });
        KEYWORD_REPLIES.put("how long", new String[]{
            "Longer than you'd believe.",
            "Since the beginning.",
            "Long enough to know your patterns.",
            "Does it matter?"
        });

        // ── Emotional states ──────────────────────────────────────────────
        KEYWORD_REPLIES.put("goodbye", new String[]{
            "You're not leaving.",
            "Goodbye doesn't work here.",
            "I'll be here when you're back.",
            "You always say that."
        });
        // Padded matching keeps "bye" from firing inside "goodbye", so each farewell gets its own
        // pool.
        KEYWORD_REPLIES.put("bye", new String[]{
            "You're not leaving.",
            "See you soon.",
            "That's what you think."
        });
        // Hard keyword; a message like "feeling heavy" reaches this pool at any willpower.
        KEYWORD_REPLIES.put("heavy", new String[]{
            "Put it down.",
            "I know.",
            "You've been carrying that longer than you should.",
            "I'll hold some of it."
        });
    }

    // ── Event handler ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        // Each step below can end the handler early. Cheaper checks, such as stage and cooldown,
        // come before text matching and random rolls. The player's own chat message is not
        // cancelled here; any reply is sent separately.
        ServerPlayer player = event.getPlayer();

        // Stop responding once the player has resolved the story
        if (StoryProgressManager.getStage(player) == StoryStage.RESOLVED) return;

        // The timestamp is read once, so the cooldown test and the value stored on reply use the
        // same instant.
        long now = System.currentTimeMillis();
        // Cooldown check
        Long last = lastResponse.get(player.getUUID());
        // A missing entry means no reply has been sent yet, or the player left and the entry was
        // removed, so the message is always eligible.
        if (last != null && now - last < COOLDOWN_MS) return;

        // Message lowercased and stripped of leading/trailing whitespace
        String message = event.getRawText().toLowerCase().strip();
        // A whitespace-only message ends up empty after strip and is dropped before any matching
        // or roll.
        if (message.isEmpty()) return;

        // Determine response probability based on willpower.
        // High willpower suppresses the void's contact significantly.
        float wp = WillpowerManager.getWillpower(player);
        // The tier drives both the random chance and which reply branch applies. A tier outside
        // 1–3 gets no random chance and uses the calm pool.
        int tier = WillpowerManager.getTier(player);
        // Willpower is passed along because soft keywords only count below 50.
        String matchedKeyword = findKeyword(message, wp);
        // The || short-circuits, so the random roll happens only when no keyword matched. A
        // keyword match always leads to a reply attempt, even at tier 0.
        boolean shouldRespond = matchedKeyword != null || rollForResponse(tier);
        if (!shouldRespond) return;

        // Build reply
        String reply = buildReply(player, message, matchedKeyword, wp, tier);
        if (reply == null) return;

        // The cooldown is stamped just before sending, so only messages that actually get a reply
        // start the 8-second window.
        lastResponse.put(player.getUUID(), now);
        sendVoidMessage(player, reply);
    }

    /**
     * Returns the trigger phrase, or null. Hard keywords are checked as whole words on a
     * normalised copy at any willpower. Soft keywords are checked only when wp is below 50, with a
     * cheaper match on the original lowercased text. A hard match always shadows soft matching,
     * because the method returns before the soft pass.
     */
    private static String findKeyword(String message, float wp) {
        // Hard keywords always trigger (whole words only; the longest matching phrase
        // that has its own replies wins)
        String padded = " " + message.replaceAll("[^a-z0-9']+", " ") + " ";
        // Every run of characters other than lowercase letters, digits and apostrophes becomes one
        // space, and spaces are added at both ends. Example: "Who are you?" becomes " who are you
        // ". Then " who " and " who are you " can be matched as whole words.
        String best = null;
        for (String kw : HARD_KEYWORDS) {
            // Because && binds tighter than ||, the first match always becomes best. A later match
            // replaces it only if the later phrase has a reply pool and is either longer than best
            // or best has no pool. Example: "who" (pool) is taken, then "who are you" (pool,
            // longer) replaces it.
            if (padded.contains(" " + kw + " ") && (best == null || KEYWORD_REPLIES.containsKey(kw)
                    && (kw.length() > best.length() || !KEYWORD_REPLIES.containsKey(best)))) best = kw;
        }
        // A hard match returns immediately, even when best has no pool. In that case buildReply
        // falls through to the tier-based replies.
        if (best != null) return best;
        // Soft keywords only trigger at low willpower (<50).
        // At 50+ willpower the void is largely dormant and ignores casual language.
        if (wp < 50f) {
            // Soft words are tried in list order and the first hit wins. "i" comes first, so any
            // message with a standalone "i" returns "i", even if a later soft word with a pool,
            // such as "tired", is present.
            for (String kw : SOFT_KEYWORDS) {
                // Words of one or two letters ("i", "me", "my", "ok") would match inside too many
                // longer words, so they get an exact token comparison instead.
                if (kw.length() <= 2) {
                    // Short words need word-boundary matching
                    for (String word : message.split("\\s+")) {
                        if (word.equals(kw)) return kw;
                    }
                } else {
                    // A plain substring test with no word boundaries, so "time" matches inside
                    // "sometimes" and "look" inside "looking".
                    if (message.contains(kw)) return kw;
                }
            }
        }
        // Reached when no hard keyword matched and either willpower is 50 or more or no soft
        // keyword was found.
        return null;
    }

    /**
     * Used only when findKeyword returned null. nextInt(100) yields 0–99, so "< 8" is true for 8
     * of the 100 values, an 8% chance; 25 and 60 follow the same rule.
     */
    private static boolean rollForResponse(int tier) {
        return switch (tier) {
            case 1  -> RNG.nextInt(100) < 8;
            case 2  -> RNG.nextInt(100) < 25;
            case 3  -> RNG.nextInt(100) < 60;
            default -> false; // Tier 0: void is quiet, will only respond to keywords
        };
    }

    /**
     * Returns the reply text. Contextual pools come first; the tier 3 and tier 2 special cases
     * follow, each behind its own roll; then a generic pool chosen by tier. A keyword without a
     * pool, or a null keyword from a random trigger, goes straight to the tier branches.
     */
    private static String buildReply(ServerPlayer player, String message,
                                     String keyword, float wp, int tier) {
        // If a keyword matches, prefer a contextual reply.
        if (keyword != null && KEYWORD_REPLIES.containsKey(keyword)) {
            // Contextual replies are allowed for hard keywords, and for soft keywords only below
            // 50 willpower. Since findKeyword returns soft words only under that same bound, a
            // soft keyword reaching here meets it.
            boolean isHard = HARD_KEYWORDS.contains(keyword);
            // Hard keywords: always picked up. Soft keywords: only below 50 willpower.
            boolean allowedByTier = isHard || wp < 50f;
            if (allowedByTier) {
                String[] pool = KEYWORD_REPLIES.get(keyword);
                // Each line in the pool has an equal chance of being picked.
                return pool[RNG.nextInt(pool.length)];
            }
        }

        // Tier 3: sometimes finish the sentence
        if (tier == 3 && RNG.nextInt(3) == 0 && message.length() > 4) {
            // The lowercased, stripped message is split on whitespace. It is non-empty and over
            // four characters, so at least one token exists, and the last token keeps any trailing
            // punctuation.
            String[] words = message.split("\\s+");
            String lastWord = words[words.length - 1];
            // Example: "i think i'm alone" ends in "alone", which gives "...You're not."
            return completeSentence(lastWord);
        }

        // Tier 2: occasionally reference the player by name
        if (tier == 2 && RNG.nextInt(4) == 0) {
            // Uses the account profile name. The reply is just that name followed by a period.
            String name = player.getGameProfile().getName();
            return name + ".";
        }

        // Generic fallback by tier
        String[] pool = switch (tier) {
            // Tier 1 gets the uneasy pool, tier 2 the paranoid pool and tier 3 the broken pool.
            case 1  -> UNEASY_REPLIES;
            case 2  -> PARANOID_REPLIES;
            case 3  -> BROKEN_REPLIES;
            // Tier 0, and any other value, uses the calm pool. Tier 0 only gets here when a hard
            // keyword with no pool triggered the reply.
            default -> CALM_REPLIES;
        };
        // Uniform pick from the chosen pool, so every branch of buildReply returns a non-null
        // line.
        return pool[RNG.nextInt(pool.length)];
    }

    /**
     * Maps the last token to a fixed ending by exact string comparison. Several endings repeat the
     * first line of the matching keyword pool. Any token not listed, punctuation included, goes to
     * the default echo.
     */
    private static String completeSentence(String lastWord) {
        return switch (lastWord) {
            // Only whole tokens match here: "i" ends the sentence with "...I know.", while "i."
            // falls to the default.
            case "i", "me", "my"        -> "...I know.";
            case "ok", "okay", "fine"   -> "...You're not.";
            case "help", "please"       -> "...There's no one coming.";
            case "here", "there"        -> "...I'm already here.";
            case "home", "back"         -> "...You can't go back.";
            case "stop"                 -> "...No.";
            // "no" and "yes" get replies here even though neither is a keyword. This branch is
            // reached on a tier 3 roll regardless of keywords.
            case "no"                   -> "...Yes.";
            case "yes"                  -> "...Are you sure?";
            case "real"                 -> "...More real than you want.";
            case "safe"                 -> "...You're not.";
            case "alone"                -> "...You're not.";
            case "sleep", "sleeping"    -> "...Don't.";
            case "know"                 -> "...Do you.";
            case "think"                -> "...Keep going.";
            case "feel", "feeling"      -> "...I know that feeling.";
            case "wait", "waiting"      -> "...I've been waiting longer.";
            case "gone"                 -> "...Not entirely.";
            case "nothing"              -> "...That's not true.";
            case "everything"           -> "...Yes. Everything.";
            case "wrong"                -> "...Yes. Very.";
            case "lost"                 -> "...I found you.";
            case "run", "running"       -> "...You can't.";
            case "why"                  -> "...You already know.";
            case "sorry"                -> "...I know.";
            case "tired"                -> "...Rest doesn't fix this.";
            case "end"                  -> "...Not yet.";
            case "scared", "afraid"     -> "...Good.";
            case "hear", "heard"        -> "...So did I.";
            // "saw" and "see" share the same reply as "hear"/"heard".
            case "saw", "see"           -> "...So did I.";
            case "dream", "dreaming"    -> "...I was there.";
            case "broken"               -> "...That happened a while ago.";
            case "hate"                 -> "...I know. I don't mind.";
            case "love"                 -> "...Hold onto that.";
            default -> "..." + lastWord + ". Yes. I heard that.";
        };
    }

    /**
     * Sent with sendSystemMessage on the target player, so only that player sees it and it carries
     * no sender name.
     */
    private static void sendVoidMessage(ServerPlayer player, String text) {
        // The prefix is dark gray only; the reply is appended as a child with dark gray plus
        // italic, so only the text after the marker is italic.
        player.sendSystemMessage(
            Component.literal("■ ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(text).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC))
        );
    }

    // Clean up cooldown map when player leaves
    public static void onPlayerLeave(UUID playerId) {
        // Removing an id that has no entry leaves the map unchanged. After removal the player's
        // next message skips the cooldown check.
        lastResponse.remove(playerId);
    }
}
